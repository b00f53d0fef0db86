package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** J13 own profile: presence, nickname, status text, avatar and colour from the profile screen. */
public class ProfileTest extends PhoneTestCase {

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void dump(String what) {
        MenuScreen s = screen();
        System.out.println("### " + what + ": " + s + " listener " + (s == null ? null : s.listener) + " item " + (s == null ? null : s.currentItem));
    }

    @Test
    public void ownProfileChangesReachTheServer() throws Exception {
        String user = registerAndLogIn();
        MenuScreen main = screen();
        command(main.getCommandAtIndex(0));
        MenuScreen profile = next(main);
        dump("profile");
        SiteMenuScreen site = (SiteMenuScreen) profile.listener;
        for (int i = 0; i < 10; i++) {
            System.out.println("### item " + profile.currentItem + " " + profile.currentItem.text);
            key(-2);
        }
    }
}
