package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J01 first-run notices, J02 registration and login, J03 first-login profile setup. */
public class StartupTest extends PhoneTestCase {
    @Test
    public void firstStartRegistersLogsInAndShowsTheContactList() throws Exception {
        String user = registerAndLogIn();
        assertTrue(user, user.startsWith("+1555"));
        assertTrue(server.service.isLoggedIn(user));
        assertEquals("5", ImpsClient.getStringSetting((short) 107));
    }
}
