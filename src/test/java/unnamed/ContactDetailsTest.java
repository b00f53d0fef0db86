package unnamed;

import static org.junit.Assert.*;
import static unnamed.ContactOperationsTest.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** J12 contact details: nickname change and colour (SiteMenuScreen with a contact key). */
public class ContactDetailsTest extends PhoneTestCase {

    /** Moves the focus with the up and down keys to the details screen's item held in the given field. */
    static void focus(SiteMenuScreen details, String itemField) throws Exception {
        UiItem item = (UiItem) field(details, itemField);
        for (int i = 0; i < 24 && screen().currentItem != item; i++) {
            key(i < 12 ? -1 : -2);
        }
        assertSame(item, screen().currentItem);
    }

    @Test
    public void renamesAContactOnTheServerAndKeepsItsColour() throws Exception {
        String me = me();
        otherUser("5557890@127.0.0.1");
        addByAddress("5557890");
        String key = "5557890@127.0.0.1";

        MenuScreen detailsScreen = rowCommand(listOf(key), key, "detailsCmd");
        SiteMenuScreen details = (SiteMenuScreen) detailsScreen.listener;
        Command edit = (Command) field(details, "editCommand");

        focus(details, "nicknameItem"); // nickname
        command(edit);
        next(detailsScreen); // the nickname editor
        enterNumber("4711");
        leftSoftKey();
        waitFor("the details again", () -> screen() == detailsScreen && screen().visible);
        assertEquals("4711", server.service.contactsOf(me).get(key));
        assertEquals("4711", store().getListNicknameByName(key));

        focus(details, "colorItem"); // colour
        command(edit);
        MenuScreen colours = next(detailsScreen);
        key(-2);
        int chosen = Integer.parseInt(colours.currentItem.text);
        assertNotEquals(store().getCounterByName(key), chosen);
        command(MenuScreen.cmdSelect);
        waitFor("the details again", () -> screen() == detailsScreen && screen().visible);
        assertEquals(chosen, store().getCounterByName(key));

        backKey();
        showMain();
        assertEquals(chosen, store().getCounterByName(key));
    }
}
