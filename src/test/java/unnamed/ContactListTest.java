package unnamed;

import static org.junit.Assert.*;
import static unnamed.ContactOperationsTest.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.CspNode;
import standin.OtherUser;

/** J04 the contact list with live presence, and the idle auto-away (FileBrowserScreen, SessionClient). */
public class ContactListTest extends PhoneTestCase {

    /** Waits until the program shows the contact in the given list of the main screen. */
    static void waitForRow(String key, String listName) throws Exception {
        pollNow();
        waitFor(key + " in " + listName, () -> {
            try {
                return listName.equals(listOf(key));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A contact the user already has on the server (the first number the stand-in hands out). */
    @BeforeClass
    public static void contactOnTheServer() {
        synchronized (server.service) {
            server.service.account("wv:+155510001@127.0.0.1").contacts().put("wv:5550001111@127.0.0.1", "Dora");
        }
    }

    @Test
    public void presenceChangesOnTheServerMoveTheContactBetweenTheLists() throws Exception {
        String me = me();
        assertEquals("offlineItem", listOf("5550001111@127.0.0.1")); // fetched at login, offline
        OtherUser alice = otherUser("5551234@127.0.0.1");
        addByAddress("5551234");
        String key = "5551234@127.0.0.1";
        assertEquals("offlineItem", listOf(key)); // nothing known yet: the offline list

        alice.authorize(me, true);
        alice.presence("AVAILABLE", "at work");
        waitForRow(key, "folder"); // online contacts are listed under the contact list's folder
        assertEquals("at work", store().getTag(key));

        alice.presence("NOT_AVAILABLE", null);
        waitForRow(key, "unavailableItem");

        alice.logout();
        waitForRow(key, "offlineItem");
    }

    /** The presence the server holds for the user (UserAvailability). */
    static String availability(String user) {
        synchronized (server.service) {
            CspNode ua = server.service.find(user).presence.get("UserAvailability");
            return ua == null ? null : ua.text("PresenceValue");
        }
    }

    @Test
    public void tenIdleMinutesTurnAvailableIntoAwayAndAKeyTurnsItBack() throws Exception {
        String me = me();
        showMain();
        assertEquals("AVAILABLE", availability(me));
        Field startTime = SessionClient.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(null, System.currentTimeMillis() - 601000L); // the last key press was 10 minutes ago
        assertTrue(server.service.await(() -> "DISCREET".equals(availability(me)), 20000));
        key(-1);
        assertTrue(server.service.await(() -> "AVAILABLE".equals(availability(me)), 20000));
    }
}
