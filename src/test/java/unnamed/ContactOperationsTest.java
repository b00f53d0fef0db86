package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import standin.ImpsService;
import standin.OtherUser;

/** J08 add contact, J09 answer an add request, J10 remove, J11 block / unblock (ContactPickerScreen). */
public class ContactOperationsTest extends PhoneTestCase {

    // ---- helpers (ContactListTest and ContactDetailsTest use them too) ----

    static FileBrowserScreen main() {
        return AppController.current.contactList;
    }

    static ImpsClient store() {
        return AppController.current.session.store;
    }

    /** The main list's list item by its field name (listItem, unavailableItem, offlineItem, blockedItem) or the contact folder. */
    static FormItem list(String name) throws Exception {
        return name.equals("folder") ? ((FormItem[]) field(main(), "folderItems"))[0] : (FormItem) field(main(), name);
    }

    static void showMain() throws InterruptedException {
        waitFor("the contact list", () -> screen() == main().screen && screen().visible);
    }

    /** Picks one of the main list's commands (a field of FileBrowserScreen) and returns the screen it opens. */
    static MenuScreen mainCommand(String name) throws Exception {
        showMain();
        MenuScreen from = screen();
        command((Command) field(main(), name));
        return next(from);
    }

    /** Moves the focus with the up key to the top, then with the down key to the row of key in the given list. */
    static void focusRow(FormItem list, String key) throws Exception {
        showMain();
        Object top = field(main(), "rootItem");
        for (int i = 0; i < 60 && screen().currentItem != top; i++) {
            key(-1);
        }
        for (int i = 0; i < 40 && !(screen().currentItem == list && key.equals(list.getSelectedKey())); i++) {
            key(-2);
        }
        assertEquals(key, list.getSelectedKey());
        assertSame(list, screen().currentItem);
    }

    /** Picks a row's command (a field of FileBrowserScreen) on the contact row of key and returns the next screen. */
    static MenuScreen rowCommand(String listName, String key, String commandName) throws Exception {
        focusRow(list(listName), key);
        return mainCommand(commandName);
    }

    /** Types a number into the focused field with the keypad in digit mode ('+' is 0 pressed twice). */
    static void enterNumber(String text) throws Exception {
        FormItem f = (FormItem) screen().currentItem;
        for (int i = 0; i < 20 && f.inputMode != 3; i++) {
            key('*');
            Thread.sleep(20);
        }
        char last = 0;
        for (char c : text.toCharArray()) {
            char k = c == '+' ? '0' : c;
            if (k == last && k == '0') { // only 0 has two characters in digit mode (0 and +)
                Thread.sleep(1100);
            }
            key(k);
            if (c == '+') {
                key('0');
            }
            last = k;
        }
        assertEquals(text, f.getText());
    }

    /** Left soft key on the current screen, then waits for the next one. */
    static MenuScreen ok() throws InterruptedException {
        MenuScreen from = screen();
        leftSoftKey();
        return next(from);
    }

    /** Add contact (menu 1000): the way chosen on the first screen (0 address, 1 number search, 2 phone book). */
    static MenuScreen addContact(int way) throws Exception {
        MenuScreen prompt = mainCommand("addContactCmd");
        for (int i = 0; i < way; i++) {
            key(-2);
        }
        if (way > 0) {
            leftSoftKey();
        }
        assertTrue(((FormItem) prompt.currentItem).isSelected(way));
        return ok();
    }

    /** Adds a contact by address: the local part typed, the first offered domain (the own one). */
    static void addByAddress(String localPart) throws Exception {
        addContact(0);
        enterNumber(localPart);
        ok(); // info alert: contact added
        ok(); // back on the list
    }

    /** Lets the keep-alive period (30 s while the user is active) pass, so the program polls at its next check. */
    static void pollNow() throws Exception {
        Field f = SessionClient.class.getDeclaredField("lastCheck");
        f.setAccessible(true);
        f.setLong(null, 0L);
    }

    // ---- J08 ----

    @Test
    public void addsContactsByAddressByNumberSearchAndFromThePhoneBook() throws Exception {
        String me = me();
        otherUser("5551234@127.0.0.1");
        addByAddress("5551234");
        assertTrue(server.service.contactsOf(me).containsKey("5551234@127.0.0.1"));
        assertTrue(list("offlineItem").hasEntry("5551234@127.0.0.1"));

        otherUser("+15557771234@127.0.0.1");
        addContact(1);
        enterNumber("15557771234");
        waitForState(ok(), 101); // searching, then the number found
        ok(); // the first-time notice
        ok(); // adding, then the info alert
        ok();
        assertTrue(server.service.contactsOf(me).containsKey("+15557771234@127.0.0.1"));
        assertTrue(list("offlineItem").hasEntry("+15557771234@127.0.0.1"));

        otherUser("+46701112233@127.0.0.1");
        addContact(2); // reading the phone book, then its names (nickname first): Annie first
        ok(); // her number and name in the search form
        waitForState(ok(), 101); // found
        ok(); // added
        ok();
        assertEquals("Annie", server.service.contactsOf(me).get("+46701112233@127.0.0.1"));
        assertTrue(list("offlineItem").hasEntry("+46701112233@127.0.0.1"));
    }

    // ---- J09 ----

    /** Waits for the "?id" row an add request puts in the main list's chat list, and answers it. */
    static void answerAddRequest(String id, boolean accept) throws Exception {
        // The request is stored with a sound; the list shows it when it is shown again, here
        // after a look at the own profile.
        pollNow();
        waitFor("the add request of " + id, () -> ChannelManager.store.contains("?" + id));
        for (int i = 0; i < 20 && !list0().hasEntry("?" + id); i++) {
            mainCommand("profileCmd");
            backKey();
            showMain();
        }
        MenuScreen alert = rowCommand("listItem", "?" + id, "createChannelCmd");
        if (accept) {
            leftSoftKey();
        } else {
            rightSoftKey();
        }
        next(alert); // the outcome
        if (ok() != main().screen) {
            // after the first accept: how to answer later requests (config 11), "ask" preselected
            ok();
        }
        showMain();
    }

    static FormItem list0() {
        try {
            return list("listItem");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void answersAddRequestsAcceptAddsDeclineBlocks() throws Exception {
        String me = me();
        otherUser("5552345@127.0.0.1").add(me, "Me");
        answerAddRequest("5552345@127.0.0.1", true);
        assertTrue(server.service.contactsOf(me).containsKey("5552345@127.0.0.1"));
        assertTrue(store().hasBuddy("5552345@127.0.0.1"));
        assertFalse(list0().hasEntry("?5552345@127.0.0.1"));

        OtherUser carol = otherUser("5553456@127.0.0.1");
        carol.add(me, "Me");
        answerAddRequest("5553456@127.0.0.1", false);
        assertTrue(server.service.blockedBy(me).contains("5553456@127.0.0.1"));
        assertFalse(server.service.contactsOf(me).containsKey("5553456@127.0.0.1"));
        assertTrue(list("blockedItem").hasEntry("5553456@127.0.0.1"));
    }

    // ---- J10, J11 ----

    /** The main list's list that shows the contact (its field name), or null. */
    static String listOf(String key) throws Exception {
        for (String name : new String[] { "folder", "unavailableItem", "offlineItem", "blockedItem" }) {
            if (list(name).hasEntry(key)) {
                return name;
            }
        }
        return null;
    }

    /** A contact row command that asks first: confirms with the left soft key, then closes the outcome alert. */
    static void confirmedRowCommand(String key, String commandName) throws Exception {
        MenuScreen confirm = rowCommand(listOf(key), key, commandName);
        leftSoftKey();
        next(confirm); // the outcome
        ok();
        showMain();
    }

    @Test
    public void removesAContact() throws Exception {
        String me = me();
        otherUser("5554567@127.0.0.1");
        addByAddress("5554567");
        confirmedRowCommand("5554567@127.0.0.1", "removeCmd");
        assertFalse(server.service.contactsOf(me).containsKey("5554567@127.0.0.1"));
        assertNull(listOf("5554567@127.0.0.1"));
        assertFalse(store().hasBuddy("5554567@127.0.0.1"));
    }

    @Test
    public void blocksAndUnblocksAContact() throws Exception {
        String me = me();
        otherUser("5556789@127.0.0.1");
        addByAddress("5556789");
        confirmedRowCommand("5556789@127.0.0.1", "blockCmd");
        assertTrue(server.service.blockedBy(me).contains("5556789@127.0.0.1"));
        assertFalse(server.service.contactsOf(me).containsKey("5556789@127.0.0.1"));
        assertEquals("blockedItem", listOf("5556789@127.0.0.1"));

        confirmedRowCommand("5556789@127.0.0.1", "unblockCmd");
        assertFalse(server.service.blockedBy(me).contains("5556789@127.0.0.1"));
        assertTrue(server.service.contactsOf(me).containsKey("5556789@127.0.0.1"));
        assertNotEquals("blockedItem", listOf("5556789@127.0.0.1"));
        assertNotNull(listOf("5556789@127.0.0.1"));
    }

    // ---- rules and error paths ----

    /**
     * Waits for the contact screen's state, which it sets just after showing its screen: 106 after
     * an error alert (error shown, nothing sent), 101 on a number found (OK adds it).
     */
    static void waitForState(MenuScreen shown, int state) throws Exception {
        waitFor("state " + state, () -> {
            try {
                return ((Short) field(shown.listener, "state")).intValue() == state;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void addRefusesAnEmptyAddressAnUnknownNumberAndAContactAlreadyListed() throws Exception {
        String me = me();
        otherUser("5550123@127.0.0.1");
        addByAddress("5550123");
        int contacts = server.service.contactsOf(me).size();

        MenuScreen form = addContact(0);
        leftSoftKey(); // nothing typed
        next(form);
        waitForState(form, 106);
        ok();

        form = addContact(1);
        enterNumber("15558642975"); // nobody has it: the server's search finds nothing
        ok();
        waitForState(form, 106);
        ok();

        form = addContact(0);
        enterNumber("5550123");
        ok();
        waitForState(form, 106);
        ok();

        showMain();
        assertEquals(contacts, server.service.contactsOf(me).size());
    }

    /** True when the alert carries the error picture (MenuScreen.createAlert's 458752). */
    static boolean isError(MenuScreen alert) {
        for (UiItem i = alert.firstItem; i != null; i = i.next) {
            if (i.indexes != null && i.indexes[0] == 458752) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRefusedRemoveAcceptOrUnblockShowsAnErrorAndChangesNothing() throws Exception {
        String me = me();
        String kept = "5557890@127.0.0.1", asking = "5558901@127.0.0.1", blocked = "5559012@127.0.0.1";
        otherUser(kept);
        addByAddress("5557890");
        otherUser(blocked);
        addByAddress("5559012");
        confirmedRowCommand(blocked, "blockCmd");
        otherUser(asking).add(me, "Me");
        // the operator drops the user's contact list: each ListManage on it is refused (700)
        ImpsService.Account account = server.service.find(me);
        String listId;
        synchronized (server.service) {
            listId = account.defaultList();
            account.lists.put("gone", account.lists.remove(listId));
        }
        try {
            MenuScreen confirm = rowCommand(listOf(kept), kept, "removeCmd");
            leftSoftKey();
            assertTrue(isError(next(confirm)));
            ok();
            showMain();
            assertTrue(store().hasBuddy(kept));

            answerAddRequest(asking, true);
            assertFalse(store().hasBuddy(asking));

            confirmedRowCommand(blocked, "unblockCmd");
            assertEquals("blockedItem", listOf(blocked));
        } finally {
            synchronized (server.service) {
                account.lists.put(listId, account.lists.remove("gone"));
            }
        }
    }

    @Test
    public void aFullContactListAndAFullBlockListRefuseMore() throws Exception {
        String me = me();
        otherUser("5552468@127.0.0.1");
        addByAddress("5552468");
        String key = "5552468@127.0.0.1";
        String slots = ImpsClient.getStringSetting((short) 133);
        String blockSlots = ImpsClient.getStringSetting((short) 151);
        try {
            // the operator's limits (config 133 contacts, 151 blocked) reached
            ImpsClient.setStringSetting((short) 133, Integer.toString(store().contactCount));
            assertTrue(store().allSlotsFilled());
            MenuScreen alert = mainCommand("addContactCmd");
            assertSame(main(), ((BaseScreen) alert.listener).parent); // an error over the list, no add screen
            ok();
            showMain();

            ImpsClient.setStringSetting((short) 133, slots);
            ImpsClient.setStringSetting((short) 151, Integer.toString(store().getBlockListEntries().length));
            rowCommand(listOf(key), key, "blockCmd");
            assertSame(main(), ((BaseScreen) screen().listener).parent);
            ok();
            showMain();
            assertFalse(server.service.blockedBy(me).contains(key));
            assertTrue(server.service.contactsOf(me).containsKey(key));
        } finally {
            ImpsClient.setStringSetting((short) 133, slots);
            ImpsClient.setStringSetting((short) 151, blockSlots);
        }
    }
}
