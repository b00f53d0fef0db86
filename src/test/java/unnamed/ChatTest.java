package unnamed;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import standin.OtherUser;

public class ChatTest extends PhoneTestCase {
    @Test
    public void explore() throws Exception {
        server.verbose = true;
        String user = registerAndLogIn();
        OtherUser bob = otherUser("wv:bob@127.0.0.1");
        Map<String, String> list = server.service.account(user).lists.values().iterator().next();
        list.put("wv:bob@127.0.0.1", "Bob");
        System.out.println("LISTS " + server.service.account(user).lists);
        AppController.current.session.startListRequest();
        Thread.sleep(3000);
        for (UiItem i = screen().firstItem; i != null; i = i.next) {
            System.out.println("ITEM " + i + " kind " + i.kind + " text " + i.text + (i instanceof FormItem ? " bob " + ((FormItem) i).hasEntry("bob@127.0.0.1") : ""));
        }
        System.out.println("SCREEN " + screen() + " " + screen().listener);
    }
}
