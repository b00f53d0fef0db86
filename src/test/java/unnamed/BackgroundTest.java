package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.CspServer;
import standin.OtherUser;

/** J20 background reachability (TCP CIR push), J21 system / operator messages. */
public class BackgroundTest extends PhoneTestCase {
    /** The operator offers TCP CIR here: the stand-in is started again, on the same port, with a CIR port. */
    @BeforeClass
    public static void serverWithCir() throws Exception {
        server.stop();
        int cir;
        try (ServerSocket s = new ServerSocket(0)) {
            cir = s.getLocalPort();
        }
        server = CspServer.start(port, cir);
    }

    /** The texts of the items on s, one per line. */
    static String texts(MenuScreen s) {
        StringBuilder b = new StringBuilder();
        for (UiItem i = s.firstItem; i != null; i = i.next) {
            if (i instanceof FormItem) {
                b.append(((FormItem) i).getText()).append('\n');
            }
        }
        return b.toString();
    }

    @Test
    public void pushBringsAMessageWithoutAUserAction() throws Exception {
        String user = me();
        waitFor("the CIR link", () -> PushListener.connected);
        OtherUser bob = otherUser("wv:bob@127.0.0.1");
        long sent = System.currentTimeMillis();
        bob.send(user, "pushed");
        waitFor("the pushed message", () -> ChannelManager.getLines("bob@127.0.0.1").length > 0);
        // while the CIR link is up the phone sends no keep-alive polls (30 s apart otherwise): the
        // server's WVCI made it poll
        assertTrue(System.currentTimeMillis() - sent < 5000);
        assertEquals(1, ChannelManager.getLines("bob@127.0.0.1").length);
        assertTrue(ChannelManager.getLines("bob@127.0.0.1")[0].endsWith("pushed"));
        assertTrue("marked unread", ChannelManager.isInList("bob@127.0.0.1"));
        // and a contact's presence
        OtherUser carol = otherUser("5552003@127.0.0.1");
        ContactOperationsTest.addByAddress("5552003");
        carol.authorize(user, true);
        long changed = System.currentTimeMillis();
        carol.presence("AVAILABLE", "at work");
        waitFor("carol online", () -> {
            try {
                return "folder".equals(ContactOperationsTest.listOf("5552003@127.0.0.1"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(System.currentTimeMillis() - changed < 5000);
    }

    @Test
    public void aSystemMessageShowsAnInfoScreen() throws Exception {
        String user = me();
        MenuScreen before = screen();
        OtherUser operator = otherUser("wv:system@carrier.example");
        operator.send(user, "Service window tonight");
        MenuScreen info = next(before);
        assertTrue(info.listener instanceof MessageDialog);
        assertTrue(texts(info), texts(info).contains("\nService window tonight\n"));
        // not a chat
        assertFalse(Arrays.asList(ChannelManager.getChannels()).contains("system@carrier.example"));
        leftSoftKey();
        next(info);
    }
}
