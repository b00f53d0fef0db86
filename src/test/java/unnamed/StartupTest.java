package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.ImpsService;

/** J01 first-run notices, J02 registration and login, J03 first-login profile setup with a gallery avatar. */
public class StartupTest extends PhoneTestCase {
    @Test
    public void firstStartRegistersLogsInAndSetsUpTheProfile() throws Exception {
        MenuScreen notice = screen();
        leftSoftKey();
        MenuScreen terms = next(notice);
        leftSoftKey();
        MenuScreen number = next(terms);
        String user = ImpsClient.getStringSetting((short) 143);
        assertTrue(user, user.startsWith("wv:+1555"));
        leftSoftKey();
        MenuScreen status = next(number);
        assertTrue(server.service.isLoggedIn(user));
        waitForDefaultPresence();
        type("1");
        leftSoftKey();
        MenuScreen avatar = next(status);
        command(AppController.current.supportCommand);
        next(avatar);
        key(-4);
        key(-5);
        waitFor("the contact list", () -> AppController.current.contactList != null
                && screen() == AppController.current.contactList.getScreen());
        ImpsService.Account me = server.service.find(user);
        server.service.await(() -> me.presence.containsKey("PicturePresence"), 10000);
        synchronized (server.service) {
            assertNotNull(me.presence.get("PicturePresence"));
        }
        assertEquals("5", ImpsClient.getStringSetting((short) 107));
    }
}
