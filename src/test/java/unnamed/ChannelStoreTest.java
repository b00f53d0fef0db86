package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** The RMS record store's rules, on MicroEmulator's in-memory record stores (no program running). */
public class ChannelStoreTest {
    @BeforeClass
    public static void recordStores() {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) -> "getRecordStoreManager".equals(m.getName()) ? rms : null));
    }

    @Test
    public void addKeepsTheNewestLinesAndRefusesNewEntriesPastTheLimit() {
        ChannelStore s = new ChannelStore("limits", 2, 3, true);
        assertArrayEquals(new String[0], s.getStrings("a"));
        assertEquals(2, s.add("a", new String[] {"1", "2"}));
        assertEquals(3, s.add("a", new String[] {"3", "4"}));
        assertArrayEquals(new String[] {"2", "3", "4"}, s.getStrings("a"));
        s.appendString("b", "x");
        assertEquals(-1, s.add("c", new String[] {"y"}));
        assertFalse(s.contains("c"));
        assertEquals(2, s.add("b", new String[] {"z"}));
    }

    @Test
    public void keysFollowRenameAndRemoveAndBytesStayApartFromStrings() {
        ChannelStore s = new ChannelStore("keys", -1, -1, false);
        s.putStrings("a", new String[] {"1"});
        s.putBytes("b", new byte[] {7, 8});
        s.putStrings("c", new String[] {"3"});
        s.putStrings("d", new String[] {"4"});
        s.rename("a", "c");
        s.remove("d");
        assertArrayEquals(new String[] {"c", "b"}, s.keys());
        assertArrayEquals(new String[] {"1"}, s.getStrings("c"));
        assertArrayEquals(new byte[] {7, 8}, s.getBytes("b"));
        assertArrayEquals(new String[0], s.getStrings("b"));
        assertNull(s.getBytes("c"));
        s.removeBytes("b");
        assertArrayEquals(new String[] {"c"}, s.keys());
    }

    @Test
    public void resetAndReleaseKeepTheDataAndClearWipesIt() {
        ChannelStore s = new ChannelStore("life", -1, -1, false);
        s.putStrings("a", new String[] {"1", null});
        s.putBytes("b", new byte[] {1});
        s.reset();
        s.rename("a", "z");
        s.release();
        ChannelStore again = new ChannelStore("life", -1, -1, false);
        assertArrayEquals(new String[] {"z", "b"}, again.keys());
        assertArrayEquals(new String[] {"1", null}, again.getStrings("z"));
        assertArrayEquals(new byte[] {1}, again.getBytes("b"));
        again.clear();
        assertEquals(0, again.keys().length);
        assertEquals(0, new ChannelStore("life", -1, -1, false).keys().length);
    }
}
