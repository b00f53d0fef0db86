package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import standin.ImpsService;

/**
 * J15 Super SMS account (menu 1115) and the 920/921 path. The account stand-in answers unpaid and
 * the program keeps its billing check: nothing here makes it pass.
 */
public class AccountTest extends PhoneTestCase {

    static MenuScreen mainList() throws Exception {
        if (AppController.current.contactList == null) {
            registerAndLogIn();
        }
        waitFor("the contact list", () -> screen() == AppController.current.contactList.getScreen());
        return screen();
    }

    static DialogScreen dialog(int kind) throws Exception {
        waitFor("dialog " + kind, () -> screen() != null && screen().listener instanceof DialogScreen
                && ((DialogScreen) screen().listener).kind == kind);
        return (DialogScreen) screen().listener;
    }

    static String text(MenuScreen s) {
        StringBuilder sb = new StringBuilder();
        for (UiItem i = s.firstItem; i != null; i = i.next) {
            if (i instanceof FormItem && ((FormItem) i).getText() != null) {
                sb.append(((FormItem) i).getText());
            }
        }
        return sb.toString();
    }

    @Test
    public void accountMenuAsksTheAccountServerAndShowsNoAccount() throws Exception {
        MenuScreen list = mainList();
        command(list.getCommandAtIndex(3));
        dialog(6);
        String noAccount = Localization.getString(1130) + Localization.getString(1131) + Localization.getString(1132);
        assertTrue(text(screen()), text(screen()).contains(noAccount));
        assertFalse(ImpsClient.current.isSubscriptionActive());
        // "no" to buying: the program's own notice, then back to the list
        command(MenuScreen.cmdNo);
        dialog(4);
        leftSoftKey();
        waitFor("the contact list", () -> screen() == list);
        assertFalse(ImpsClient.current.isSubscriptionActive());
    }

    /** A CSP reply with the given status, as the transport hands it over (no subscription headers). */
    static ImageLoader reply(String code) {
        byte[] wbxml = ImpsService.message(ImpsClient.getStringSetting((short) 3), Collections.singletonList(
                ImpsService.transaction("Response", "1", ImpsService.status(code, "charged service")))).toWbxml();
        return ImageLoader.create(wbxml, null, new String[] {CspMessage.contentType, null, null, null});
    }

    @Test
    public void status920And921HoldTheRequestUntilTheUnpaidAnswerIsClosed() throws Exception {
        MenuScreen list = mainList();
        assertEquals(1, ImpsClient.getIntConfig((short) 45)); // 921: ask the charge first
        for (String code : new String[] {"920", "921"}) {
            AtomicInteger status = new AtomicInteger(-1);
            ImageFetchTask held = new ImageFetchTask(new ImageFetcher[] {
                    new Request((short) 6, new String[] {"3600"}, null, null, null)},
                    (s, url, answer, payload) -> status.set(s), new Integer(77), null, AppController.current.session);
            assertEquals(code, 2, ImpsClient.current.handleResult(reply(code), held));
            // one flow at a time: a second charged reply meanwhile is passed on
            assertEquals(code, 0, ImpsClient.current.handleResult(reply(code), held));
            // the account stand-in answers the charge inquiry unpaid: the program's error, request held
            dialog(0);
            assertEquals(code, -1, status.get());
            leftSoftKey();
            waitFor("the held request's answer", () -> status.get() == 3000);
            waitFor("the screen the user was on", () -> screen() == list);
        }
    }
}
