package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import standin.OtherUser;

public class ContactOperationsTest extends PhoneTestCase {
    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void dump(String what) {
        MenuScreen s = screen();
        System.out.println("== " + what + ": " + s + " listener " + (s == null ? null : s.listener));
        if (s != null) {
            for (UiItem i = s.firstItem; i != null; i = i.getNextItem()) {
                System.out.println("   item kind " + i.kind + " text " + i.text + (i == s.currentItem ? "  <== current" : "")
                        + (i instanceof FormItem ? " value " + ((FormItem) i).getText() : ""));
            }
        }
    }

    @Test
    public void explore() throws Exception {
        server.verbose = true;
        String me = registerAndLogIn();
        OtherUser alice = otherUser("+15550001@127.0.0.1");
        FileBrowserScreen main = AppController.current.stateMachine;
        dump("main");
        MenuScreen m = screen();
        command((javax.microedition.lcdui.Command) field(main, "okCmd"));
        MenuScreen prompt = next(m);
        dump("prompt");
        leftSoftKey();
        MenuScreen form = next(prompt);
        dump("form");
        Thread.sleep(1000);
    }
}
