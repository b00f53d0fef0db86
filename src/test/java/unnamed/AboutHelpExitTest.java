package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import standin.CspNode;
import standin.ImpsService;

/**
 * J18 help texts, J17 web links, J19 exit and the resumed session, J16 about and the update offer
 * (in this order: the update ends the program).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AboutHelpExitTest extends PhoneTestCase {
    /** URLs the program handed to the phone (MicroEmulator's headless platformRequest reports them). */
    static final List<String> requested = new CopyOnWriteArrayList<>();
    static ImpsService.Account me;

    @BeforeClass
    public static void listenForPlatformRequests() {
        Message.addListener((level, title, text, e) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                requested.add(text.substring(prefix.length()));
            }
        });
    }

    /** The main list, after the first start's registration when the program has not logged in yet. */
    static MenuScreen mainList() throws Exception {
        if (me == null) {
            me = server.service.find(registerAndLogIn());
        }
        waitFor("the contact list", () -> AppController.current.contactList != null
                && screen() == AppController.current.contactList.getScreen());
        return screen();
    }

    @Test
    public void a_helpOnAListItemShowsItsText() throws Exception {
        MenuScreen list = mainList();
        FileBrowserScreen main = AppController.current.contactList;
        Object offline = field(main, "unavailableItem");
        for (int i = 0; i < 12 && list.currentItem != offline; i++) {
            key(-2);
        }
        assertTrue(list.currentItem == offline);
        command((Command) field(main, "listHelpCmd"));
        MenuScreen help = next(list);
        String title = null;
        String text = null;
        for (UiItem i = help.firstItem; i != null; i = i.next) {
            text = ((FormItem) i).getText();
            title = title == null && text.length() > 0 ? text : title;
        }
        assertEquals(Localization.getString(1116), title);
        assertEquals(Localization.getFormattedString(1119, new String[] {ImpsClient.getSuperSmsName()}), text);
        backKey();
        waitFor("the contact list", () -> screen() == list);
    }

    @Test
    public void b_webLinkGoesToThePhone() throws Exception {
        MenuScreen list = mainList();
        command(list.getCommandAtIndex(5));
        next(list);
        leftSoftKey();
        waitFor("the platform request", () -> !requested.isEmpty());
        assertEquals("http://" + Localization.getString(1215), requested.remove(0));
        waitFor("the contact list", () -> screen() == list);
    }

    @Test
    public void c_exitSendsPresenceAndTheNextStartResumesTheSession() throws Exception {
        MenuScreen list = mainList();
        String session = ImpsClient.getStringSetting((short) 3);
        assertEquals(session, me.sessionId);
        exitWithClose(list);
        synchronized (server.service) {
            assertEquals("DISCREET", me.presence.get("UserAvailability").text("PresenceValue"));
        }
        startAgain();
        assertEquals(session, ImpsClient.getStringSetting((short) 3));
        assertEquals("no new login", session, me.sessionId);
    }

    @Test
    public void d_aboutShowsTheVersionAndTheAnnouncedUpdateIsOffered() throws Exception {
        MenuScreen list = mainList();
        command(list.getCommandAtIndex(6));
        MenuScreen about = next(list);
        assertEquals("1.0.0", AppController.midlet.getAppProperty("MIDlet-Version"));
        boolean version = false;
        for (UiItem i = about.firstItem; i != null; i = i.next) {
            version |= i instanceof FormItem && Localization.getFormattedString(61, new String[] {"1.0.0"}).equals(((FormItem) i).getText());
        }
        assertTrue(version);
        backKey();
        waitFor("the contact list", () -> screen() == list);

        // the server announces a new version in a message from the upgrade sender
        String url = server.url() + "/ota/MobileClient.jad";
        CspNode nm = new CspNode("NewMessage");
        CspNode info = nm.add("MessageInfo");
        info.add("MessageID", "upd1");
        info.add("ContentType", "text/plain");
        info.add("Recipient").add("User").add("UserID", me.id);
        info.add("Sender").add("User").add("UserID", "software.upgrade@vendor.example");
        nm.add("ContentData", "new version");
        CspNode ext = nm.add("ExtBlock");
        ext.add("lt-version", "1.1.0");
        ext.add("lt-upgradetype", "optional");
        nm.add("Description", "Version 1.1.0 is out");
        nm.add("URL", url);
        server.service.queue(me, nm);
        waitFor("the update notice", () -> screen() != null && screen().listener == AppController.current
                && AppController.current.screenState == 49);
        MenuScreen notice = screen();
        assertEquals("1.1.0", ImpsClient.getOtauPending()[0]);
        command(AppController.updateCommand);
        next(notice);
        command(MenuScreen.cmdDismiss);
        waitFor("the platform request", () -> !requested.isEmpty());
        assertEquals(url, requested.remove(0));
        waitFor("the program's end", () -> MIDletBridge.getMIDletContext().isLauncher());
    }
}
