package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** J14 settings: the choices and the quick texts are kept in the CFG store across a restart. */
public class SettingsTest extends PhoneTestCase {

    /** Picks option index in the list of a settings item; back on the settings form. */
    static void choose(MenuScreen settings, AddressBookScreen book, String item, int index) throws Exception {
        focus(settings, field(book, item));
        key(-5);
        MenuScreen choice = next(settings);
        for (int i = 0; i < index; i++) {
            key(-2);
        }
        key(-5);
        // the select key on the option already chosen confirms at once; otherwise the left soft key does
        if (screen() == choice) {
            leftSoftKey();
        }
        waitFor("the settings", () -> screen() == settings);
    }

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        registerAndLogIn();
        MenuScreen list = screen();
        command(list.getCommandAtIndex(4));
        MenuScreen settings = next(list);
        AddressBookScreen book = (AddressBookScreen) settings.listener;
        choose(settings, book, "addRequestItem", 1);
        choose(settings, book, "inputModeItem", 1);
        choose(settings, book, "soundsItem", 1);
        choose(settings, book, "timestampsItem", 1);
        choose(settings, book, "backupItem", 0);

        // a new quick text, typed with multi-tap ('5' x3, '3' x2)
        focus(settings, field(book, "quickTextsItem"));
        key(-5);
        MenuScreen texts = next(settings);
        command((Command) field(book, "addCommand"));
        MenuScreen input = next(texts);
        for (char c : "55533".toCharArray()) {
            key(c);
        }
        String text = ((FormItem) input.currentItem).getText();
        assertTrue(text, text.length() > 0);
        leftSoftKey();
        // the "saved" message (it stays until OK: cmdTimeout closes no alert dialog)
        MenuScreen saved = next(input);
        assertTrue(saved != texts);
        leftSoftKey();
        waitFor("the quick texts", () -> screen() == texts);
        backKey();
        waitFor("the settings", () -> screen() == settings);
        backKey();
        waitFor("the contact list", () -> screen() == list);

        exitWithClose(list);
        startAgain();
        assertEquals(1, ImpsClient.getIntConfig((short) 11));
        assertEquals(1, ImpsClient.getIntConfig((short) 42));
        assertEquals(1, ImpsClient.getIntConfig((short) 44));
        assertEquals(1, ImpsClient.getIntConfig((short) 48));
        assertEquals(0, ImpsClient.getIntConfig((short) 45));
        String[] quick = ImpsClient.getQuickTexts();
        assertEquals(Arrays.toString(quick), text, quick[quick.length - 1]);
    }

    @Test
    public void quickTextsOverTheSizeLimitAreRefusedAndTheStoredOnesKept() throws Exception {
        waitFor("the settings store", () -> ImpsClient.getQuickTexts().length > 0);
        String[] before = ImpsClient.getQuickTexts();
        char[] line = new char[160];
        Arrays.fill(line, 'x');
        String[] tooMuch = new String[5]; // 5 x 160 bytes > MaxQuickText (750)
        Arrays.fill(tooMuch, new String(line));
        assertFalse(ImpsClient.saveQuickTexts(tooMuch));
        assertArrayEquals(before, ImpsClient.getQuickTexts());
    }
}
