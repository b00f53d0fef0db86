package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.OtherUser;

/** J05 chat: open, send, receive; J06 close a chat and save its transcript in HST; their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest extends PhoneTestCase {
    /** Back to the main list with the chat's back key. */
    static FileBrowserScreen mainList() throws InterruptedException {
        final FileBrowserScreen main = AppController.current.contactList;
        if (screen() != (MenuScreen) main.screen && screen().listener instanceof DocumentPage) {
            backKey();
        }
        waitFor("the main list", () -> screen() == (MenuScreen) main.screen && screen().visible);
        return main;
    }

    /** Opens a chat with key as the main list's row commands do (the typed-address path). */
    static DocumentPage openChat(String key) throws InterruptedException {
        FileBrowserScreen main = mainList();
        onEventThread(() -> AppController.mainInstance.dispatch(AppController.buildArgs(key, key, false, AppController.buildQuitRequest(), false)));
        return chatScreen((MenuScreen) main.screen);
    }

    private static DocumentPage chatScreen(MenuScreen from) throws InterruptedException {
        MenuScreen s = from.listener instanceof FileBrowserScreen ? next(from) : from;
        if (s.listener instanceof MessageDialog) {
            // the first chat asks for the input mode: the phone's own keypad entry (the first one)
            key(-1);
            key(-5);
            s = next(s);
        }
        final DocumentPage chat = (DocumentPage) s.listener;
        // keys typed before prepare() has set up the input field would be cleared by it
        waitFor("the chat prepared", () -> chat.screen == chat.form && screen() == chat.form && screen().visible
                && screen().currentItem != null && screen().currentItem.isFocusable());
        return chat;
    }

    /** The text of the chat lines shown on s. */
    static String lines(MenuScreen s) {
        StringBuilder b = new StringBuilder();
        try {
            java.lang.reflect.Field pieces = TextLine.class.getDeclaredField("items");
            pieces.setAccessible(true);
            for (UiItem i = s.firstItem; i != null; i = i.next) {
                if (i instanceof TextLine && pieces.get(i) != null) {
                    for (Object piece : (Vector<?>) pieces.get(i)) {
                        if (piece instanceof FormItem) {
                            b.append(((FormItem) piece).getText());
                        }
                    }
                    b.append('\n');
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return b.toString();
    }

    @Test
    public void a_chatFromAContactRowSendsAndReceives() throws Exception {
        String user = me();
        OtherUser bob = otherUser("5552001@127.0.0.1");
        ContactOperationsTest.addByAddress("5552001");
        MenuScreen first = ContactOperationsTest.rowCommand("offlineItem", "5552001@127.0.0.1", "chatCmd");
        DocumentPage chat = chatScreen(first);
        assertEquals("5552001@127.0.0.1", chat.key);
        type("2345");
        // bob's presence is not known (offline): sending asks first
        assertTrue(chat.locked);
        command(chat.openCommand);
        MenuScreen confirm = next(chat.form);
        assertTrue(confirm.listener instanceof MessageDialog);
        leftSoftKey();
        assertTrue(server.service.await(() -> !server.service.sentBy(user).isEmpty(), 10000));
        assertEquals("5552001@127.0.0.1", server.service.sentBy(user).get(0).to);
        bob.poll();
        assertEquals(Arrays.asList("wv:" + user + ": Adgj"), bob.messages());
        assertEquals("", chat.getText());
        // an incoming message shows in the open chat
        bob.send(user, "hello phone");
        ContactOperationsTest.pollNow(); // the keep-alive poll that brings it is 30 s apart
        waitFor("the reply in the open chat", () -> lines(chat.form).contains("hello phone"));
        assertTrue(lines(chat.form), lines(chat.form).startsWith("Adgj\n"));
    }

    @Test
    public void b_closingAChatSavesItsTranscript() throws Exception {
        String user = me();
        otherUser("wv:carol@127.0.0.1");
        DocumentPage chat = openChat("carol@127.0.0.1");
        type("2345");
        command(chat.openCommand);
        waitFor("the sent line", () -> ChannelManager.getLines("carol@127.0.0.1").length == 1);
        command(chat.removeCommand);
        MenuScreen confirm = next(chat.form);
        leftSoftKey();
        MenuScreen prompt = next(confirm);
        String name = ((FormItem) prompt.currentItem).getText();
        assertTrue(name, name.startsWith("carol_"));
        leftSoftKey();
        String saved = ImpsClient.getStringSetting((short) 106) + "_" + name;
        waitFor("the saved transcript", () -> SavedListPage.store.contains(saved));
        String[] transcript = SavedListPage.store.getStrings(saved);
        assertTrue(Arrays.toString(transcript), transcript[0].endsWith("Adgj"));
        assertEquals(7, transcript.length);
        waitFor("the chat closed", () -> !Arrays.asList(ChannelManager.getChannels()).contains("carol@127.0.0.1"));
        assertTrue(server.service.isLoggedIn(user));
    }

    @Test
    public void d_aNewChatAtTheOpenChatLimitReplacesTheLeastRecentlyUsedOne() throws Exception {
        me();
        mainList();
        int max = ImpsClient.getIntConfig((short) 145);
        for (String key : ChannelManager.getChannels()) {
            ChannelManager.store.remove(key);
        }
        for (int i = 0; i < max; i++) {
            ChannelManager.store.add("u" + i + "@127.0.0.1", new String[] {"hi"});
            Thread.sleep(5);
        }
        ChannelManager.store.add("u0@127.0.0.1", new String[] {"again"});
        assertTrue(ChannelManager.storeEntry("new@127.0.0.1", "hello") > 0);
        java.util.List<String> open = Arrays.asList(ChannelManager.getChannels());
        assertEquals(open.toString(), max, open.size());
        assertTrue(open.contains("new@127.0.0.1"));
        assertTrue(open.contains("u0@127.0.0.1"));
        assertFalse(open.contains("u1@127.0.0.1"));
        // a message for an open chat at the limit only adds the line
        assertEquals(3, ChannelManager.storeEntry("u0@127.0.0.1", "more"));
        assertEquals(max, ChannelManager.getChannels().length);
    }

    @Test
    public void e_savingRefusesATakenNameAndAFullHistory() throws Exception {
        me();
        ChannelManager.store.add("erin@127.0.0.1", new String[] {"hi"});
        FileBrowserScreen main = mainList();
        ChannelStore history = new ChannelStore("HST2", 1, 10, true);
        String prefix = ImpsClient.getStringSetting((short) 106);
        assertTrue(ChannelManager.verifyAndCreate("erin@127.0.0.1", "one", main, history));
        assertEquals(Arrays.asList(prefix + "_one"), Arrays.asList(history.keys()));
        // the same name again is refused and the first stays
        assertFalse(ChannelManager.verifyAndCreate("erin@127.0.0.1", "one", main, history));
        // the history holds one transcript: a second name is refused
        assertFalse(ChannelManager.verifyAndCreate("erin@127.0.0.1", "two", main, history));
        assertEquals(Arrays.asList(prefix + "_one"), Arrays.asList(history.keys()));
        history.clear();
    }
}
