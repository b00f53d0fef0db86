package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Command;

import org.junit.Test;

import standin.ImpsService;

/** J13 own profile: presence, nickname, status text, avatar and colour from the profile screen. */
public class ProfileTest extends PhoneTestCase {

    /**
     * Types letters with multi-tap on the keypad (consecutive letters on different keys) and returns
     * what the field holds: multi-tap depends on key timing, so callers check the field's text.
     */
    static String typeLetters(String text) throws Exception {
        waitFor("a text field", () -> screen() != null && screen().currentItem != null
                && (screen().currentItem.kind == 2 || screen().currentItem.kind == 3));
        for (char c : text.toCharArray()) {
            for (int k = 2; k <= 9; k++) {
                int i = new String(FormItem.KEY_CHARS[k]).indexOf(c);
                if (i >= 0) {
                    for (int n = 0; n <= i; n++) {
                        key('0' + k);
                    }
                    break;
                }
            }
        }
        return ((FormItem) screen().currentItem).getText();
    }

    static String presence(ImpsService.Account me, String attr) {
        synchronized (server.service) {
            return me.presence.containsKey(attr) ? me.presence.get(attr).text("PresenceValue") : null;
        }
    }

    /** Opens the profile item's editor with the screen's edit command. */
    static MenuScreen edit(MenuScreen profile, SiteMenuScreen site, String item) throws Exception {
        focus(profile, field(site, item));
        command((Command) field(site, "editCommand"));
        return next(profile);
    }

    @Test
    public void ownProfileChangesReachTheServerAndTheOwnRow() throws Exception {
        ImpsService.Account me = server.service.find(registerAndLogIn());
        FileBrowserScreen main = AppController.current.contactList;
        MenuScreen list = screen();
        command(list.getCommandAtIndex(0));
        MenuScreen profile = next(list);
        SiteMenuScreen site = (SiteMenuScreen) profile.listener;

        // presence: the second choice of the picker
        edit(profile, site, "presenceItem");
        key(-2);
        key(-5);
        server.service.await(() -> "NOT_AVAILABLE".equals(presence(me, "UserAvailability")), 10000);
        assertEquals("NOT_AVAILABLE", presence(me, "UserAvailability"));
        waitFor("the profile", () -> screen() == profile);

        // nickname
        edit(profile, site, "nicknameItem");
        String nick = typeLetters("neo");
        assertTrue(nick, nick.length() > 0);
        leftSoftKey();
        server.service.await(() -> nick.equals(presence(me, "Alias")), 10000);
        assertEquals(nick, presence(me, "Alias"));
        waitFor("the profile", () -> screen() == profile);

        // status text: typed into the "other" field of the list
        MenuScreen statusList = edit(profile, site, "statusTextItem");
        focus(statusList, field(statusList.listener, "inputField"));
        String status = typeLetters("busy");
        leftSoftKey();
        server.service.await(() -> status.equals(presence(me, "StatusText")), 10000);
        assertEquals(status, presence(me, "StatusText"));
        waitFor("the profile", () -> screen() == profile);
        Object before;
        synchronized (server.service) {
            before = me.presence.get("PicturePresence");
        }

        // avatar: the second picture of the gallery
        edit(profile, site, "pictureItem");
        key(-4);
        key(-5);
        server.service.await(() -> me.presence.get("PicturePresence") != before, 10000);
        assertTrue(me.presence.get("PicturePresence") != null && me.presence.get("PicturePresence") != before);
        waitFor("the profile", () -> screen() == profile);

        // colour: the third one
        edit(profile, site, "colorItem");
        key(-2);
        key(-2);
        key(-5);
        waitFor("the profile", () -> screen() == profile);
        assertEquals(2, ImpsClient.getIntConfig((short) 47));

        // back to the list: the own row shows the nickname, the avatar and the colour
        backKey();
        waitFor("the contact list", () -> screen() == main.getScreen());
        FormItem own = (FormItem) field(main, "rootItem");
        assertEquals(nick, own.getText());
        assertEquals(status, ImpsClient.getStringSetting((short) 130));
        assertTrue(ImpsClient.getStringSetting((short) 40), ImpsClient.getStringSetting((short) 40).endsWith("/2/index.jpg"));
        assertEquals(ImpsClient.getStringSetting((short) 40), own.imageKey);
    }
}
