package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** J07 saved chats from menu 58: list, read-only view, rename and delete persist in HST. */
public class SavedChatsTest extends PhoneTestCase {
    /** A command the program keeps in a private field of its screen (labels read "NoLang"). */
    static Command commandOf(Object screen, String field) throws Exception {
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (Command) f.get(screen);
    }

    static String prefixed(String name) {
        return ImpsClient.getStringSetting((short) 106) + "_" + name;
    }

    /** Opens menu 58 from the main list. */
    static MenuScreen savedChats() throws Exception {
        final FileBrowserScreen main = AppController.current.contactList;
        if (screen().listener instanceof SavedListPage) {
            backKey();
        }
        waitFor("the main list", () -> screen() == (MenuScreen) main.screen && screen().visible);
        command(commandOf(main, "savedChatsCmd"));
        MenuScreen list = next((MenuScreen) main.screen);
        assertTrue(list.listener instanceof SavedListPage);
        return list;
    }

    /** Focuses the row of the saved chat with that name. */
    static void focus(MenuScreen list, String name) throws InterruptedException {
        for (UiItem i = list.firstItem; i != null; i = i.next) {
            if (i instanceof FormItem && name.equals(((FormItem) i).getText())) {
                final UiItem row = i;
                onEventThread(() -> list.scrollToItem(row));
                waitFor("the row " + name, () -> list.currentItem == row && row.isFocusable());
                return;
            }
        }
        throw new AssertionError("no row " + name + " in the saved chats");
    }

    static String rows(MenuScreen list) {
        StringBuilder b = new StringBuilder();
        for (UiItem i = list.firstItem; i != null; i = i.next) {
            // the rows (kind 9), not the title
            if (i instanceof FormItem && i.kind == 9) {
                b.append(((FormItem) i).getText()).append(';');
            }
        }
        return b.toString();
    }

    /** Answers the alert shown after an action and waits for the saved-chats list again. */
    static MenuScreen dismissAlert(MenuScreen alert) throws Exception {
        assertTrue(alert.listener instanceof MessageDialog);
        leftSoftKey();
        MenuScreen list = next(alert);
        assertTrue(list.listener instanceof SavedListPage);
        return list;
    }

    @Test
    public void savedChatsListOpenRenameAndDelete() throws Exception {
        me();
        SavedListPage.store.add(prefixed("Talk"), new String[] {"line one", "line two"});
        MenuScreen list = savedChats();
        SavedListPage page = (SavedListPage) list.listener;
        assertEquals("Talk;", rows(list));
        // open: the transcript read-only, without an input field
        focus(list, "Talk");
        command(commandOf(page, "openCommand"));
        MenuScreen view = next(list);
        DocumentPage doc = (DocumentPage) view.listener;
        assertTrue(doc.readOnly);
        assertEquals("line one\nline two\n", ChatTest.lines(view));
        backKey();
        list = next(view);
        // rename: the prompt holds the name; a typed letter is added
        focus(list, "Talk");
        command(commandOf(page, "renameCommand"));
        MenuScreen prompt = next(list);
        type("2");
        assertEquals("Talka", ((FormItem) prompt.currentItem).getText());
        leftSoftKey();
        list = dismissAlert(next(prompt));
        assertEquals(Arrays.asList(prefixed("Talka")), Arrays.asList(SavedListPage.store.keys()));
        assertEquals(Arrays.asList("line one", "line two"), Arrays.asList(SavedListPage.store.getStrings(prefixed("Talka"))));
        assertEquals("Talka;", rows(list));
        // delete, after a confirmation
        focus(list, "Talka");
        command(commandOf(page, "deleteCommand"));
        MenuScreen confirm = next(list);
        leftSoftKey();
        list = dismissAlert(next(confirm));
        assertEquals(0, SavedListPage.store.keys().length);
        // kept in the record store: a fresh reader of HST sees the same
        SavedListPage.store.persist();
        assertEquals(0, new ChannelStore("HST", -1, -1, true).keys().length);
    }

    @Test
    public void renamingToATakenNameIsRefusedAndBothStay() throws Exception {
        me();
        SavedListPage.store.add(prefixed("T"), new String[] {"first"});
        SavedListPage.store.add(prefixed("Ta"), new String[] {"second"});
        MenuScreen list = savedChats();
        SavedListPage page = (SavedListPage) list.listener;
        focus(list, "T");
        command(commandOf(page, "renameCommand"));
        MenuScreen prompt = next(list);
        type("2");
        leftSoftKey();
        list = dismissAlert(next(prompt));
        assertEquals(Arrays.asList("first"), Arrays.asList(SavedListPage.store.getStrings(prefixed("T"))));
        assertEquals(Arrays.asList("second"), Arrays.asList(SavedListPage.store.getStrings(prefixed("Ta"))));
        assertEquals(2, SavedListPage.store.keys().length);
        SavedListPage.store.remove(prefixed("T"));
        SavedListPage.store.remove(prefixed("Ta"));
    }
}
