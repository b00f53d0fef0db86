package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import standin.CspServer;
import standin.OtherUser;

/**
 * Starts the stand-in server and the program in the headless emulator (one per test class: surefire
 * forks a JVM for each class), and drives the program with keys and commands on its screens.
 */
public abstract class PhoneTestCase {
    protected static CspServer server;
    protected static int port;

    @BeforeClass
    public static void startPhone() throws Exception {
        if (server != null) {
            return;
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = CspServer.start(port);
        server.verbose = Boolean.getBoolean("verbose");
        File jad = File.createTempFile("MobileClient", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("src/main/jad/MobileClient.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replace("127.0.0.1:18080", "127.0.0.1:" + port).getBytes("UTF-8"));
        System.setProperty("pim.contacts", new File("stubs/phonebook.txt").getAbsolutePath());
        final String[] args = {"--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(),
                "com.oz.mobile.libraries.application.MobileClient"};
        Thread t = new Thread(() -> org.microemu.app.Headless.main(args));
        t.setDaemon(true);
        t.start();
        waitFor("the first screen", () -> ImpsClient.getCurrentScreen() instanceof MenuScreen);
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                MenuScreen s = screen();
                throw new AssertionError("timed out waiting for " + what + "; showing " + s
                        + (s == null ? "" : " item " + s.currentItem + " title " + s.titleItem + " of " + s.listener));
            }
            Thread.sleep(50);
        }
    }

    protected static MenuScreen screen() {
        BaseCanvas c = ImpsClient.getCurrentScreen();
        return c instanceof MenuScreen ? (MenuScreen) c : null;
    }

    /** Waits until a screen other than the given one is shown, and returns it. */
    protected static MenuScreen next(final MenuScreen from) throws InterruptedException {
        waitFor("a new screen", () -> screen() != null && screen() != from && !isProgress(screen()));
        return screen();
    }

    static boolean isProgress(MenuScreen s) {
        return MenuScreen.progressBar != null && MenuScreen.progressBar.owner == s;
    }

    /** Presses and releases a key on the phone, on the emulator's event thread as a button does. */
    protected static void key(final int code) throws InterruptedException {
        waitFor("a shown screen", () -> screen() != null && screen().visible);
        final MainCanvas canvas = (MainCanvas) ImpsClient.getCanvas();
        onEventThread(() -> {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        });
    }

    /** Runs r where MicroEmulator runs key events and paints, after the pending ones. */
    protected static void onEventThread(Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(AppController.midlet).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        done.await(20, TimeUnit.SECONDS);
    }

    protected static void leftSoftKey() throws InterruptedException {
        key(-6);
    }

    protected static void rightSoftKey() throws InterruptedException {
        key(-7);
    }

    /** The phone's back key, which holds each screen's back command. */
    protected static void backKey() throws InterruptedException {
        key(-11);
    }

    /** Picks a command from the current screen's menu. */
    protected static void command(final Command c) throws InterruptedException {
        final MenuScreen s = screen();
        onEventThread(() -> s.dispatchCommand(c));
    }

    /** Types text into the focused field with the phone's keypad. */
    protected static void type(String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            key(text.charAt(i));
        }
    }

    /**
     * The first start as a user goes through it: the notice, the terms, the offered number, the
     * status text and the avatar; ends on the main contact list. Returns the user's id.
     */
    protected static String registerAndLogIn() throws InterruptedException {
        MenuScreen notice = screen();
        leftSoftKey();
        MenuScreen terms = next(notice);
        leftSoftKey();
        MenuScreen number = next(terms);
        leftSoftKey();
        MenuScreen status = next(number);
        waitForDefaultPresence();
        leftSoftKey();
        MenuScreen avatar = next(status);
        backKey(); // no avatar
        waitFor("the contact list", () -> AppController.current.contactList != null
                && screen() == AppController.current.contactList.getScreen());
        return ImpsClient.getStringSetting((short) 101);
    }

    private static String me;

    /** The program's user, registered and logged in once per class (one program per class). */
    protected static synchronized String me() throws InterruptedException {
        if (me == null) {
            me = registerAndLogIn();
        }
        return me;
    }

    /** Moves the focus with the up/down keys to the given item. */
    protected static void focus(MenuScreen s, Object item) throws Exception {
        for (int i = 0; i < 12 && s.currentItem != item; i++) {
            key(-2);
        }
        for (int i = 0; i < 12 && s.currentItem != item; i++) {
            key(-1);
        }
        org.junit.Assert.assertTrue("focus", s.currentItem == item);
    }

    /** A private field of one of the program's objects (its commands and items are found by name). */
    protected static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Exits with the main list's close command (its last menu command) and the confirmation's close. */
    protected static void exitWithClose(MenuScreen list) throws Exception {
        command(list.getCommandAtIndex(7));
        next(list);
        command(MenuScreen.cmdClose);
        waitFor("the program's end", () -> MIDletBridge.getMIDletContext().isLauncher());
    }

    /**
     * Starts the program again on the same phone, whose record stores are kept. A new start of the
     * phone's VM would also clear the program's static fields; the display the program caches is
     * the one that matters (the rest is read again at startup).
     */
    protected static void startAgain() throws Exception {
        Field cached = ImpsClient.class.getDeclaredField("displayReady");
        cached.setAccessible(true);
        cached.setBoolean(null, false);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the contact list again", () -> !MIDletBridge.getMIDletContext().isLauncher()
                && AppController.current.contactList != null
                && screen() == AppController.current.contactList.getScreen());
    }

    /**
     * The login applies the default presence just after it shows the first form; a user's OK on
     * that form comes later than that (the form's status change starts from it).
     */
    protected static void waitForDefaultPresence() throws InterruptedException {
        waitFor("the default presence", () -> ImpsClient.getPresenceMode() != -1);
    }

    protected static OtherUser otherUser(String id) throws Exception {
        OtherUser u = new OtherUser(port, id);
        u.login();
        return u;
    }
}
