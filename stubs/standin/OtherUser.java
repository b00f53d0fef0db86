/*
 * Stand-in for a second phone: another IMPS user that talks to the stand-in CSP server like a
 * client (WV-CSP 1.2 in WBXML over HTTP POST /csp), as a command and as a Java API for tests.
 *
 * java -cp <classes>:kxml2-2.3.0.jar standin.OtherUser <port> <user> <command>...
 *   login | send <to> <text> | add <who> [nickname] | remove <who> | presence <AVAILABLE|NOT_AVAILABLE|DISCREET> [text]
 *   | accept <who> | decline <who> | block <who> | unblock <who> | search <number> | poll | wait <seconds> | logout
 * Commands run in order after a login (done first unless the first command is login); the user
 * stays logged in afterwards unless logout is given.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class OtherUser {
    public final String userId;
    private final String url;
    public String sessionId;
    public String contactList;
    private int transaction;
    /** Every server-initiated primitive received by polling (NewMessage, PresenceNotification-Request, ...). */
    public final List<CspNode> received = new ArrayList<>();

    public OtherUser(int port, String userId) {
        this.url = "http://127.0.0.1:" + port + "/csp";
        this.userId = userId;
    }

    // ---- the requests ----

    /** Login, then GetList (the default contact list id is kept in contactList). Returns the Login-Response. */
    public CspNode login() throws IOException {
        CspNode req = new CspNode("Login-Request").add("UserID", userId);
        req.add("ClientID").add("URL", "standin.OtherUser");
        req.add("Password", "secret").addInt("TimeToLive", 1800);
        CspNode r = call(req).get(0);
        sessionId = r.text("SessionID");
        if (sessionId == null) {
            throw new IOException("login refused: " + r);
        }
        contactList = call(new CspNode("GetList-Request")).get(0).text("DefaultContactList");
        return r;
    }

    public CspNode send(String to, String text) throws IOException {
        CspNode req = new CspNode("SendMessage-Request");
        req.add("DeliveryReport", "F");
        CspNode info = req.add("MessageInfo");
        info.add("ContentType", "text/plain");
        info.addInt("ContentSize", text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
        info.add("Recipient").add("User").add("UserID", to);
        info.add("Sender").add("User").add("UserID", userId);
        req.add("ContentData", text);
        return call(req).get(0);
    }

    /** Adds a contact to the default list (the other user gets a presence-authorization request). */
    public CspNode add(String who, String nickname) throws IOException {
        CspNode req = new CspNode("ListManage-Request").add("ContactList", contactList);
        req.add("AddNickList").add("NickName").add("Name", nickname).add("UserID", who);
        req.add("ReceiveList", "T");
        CspNode r = call(req).get(0);
        subscribe(who);
        return r;
    }

    public CspNode remove(String who) throws IOException {
        CspNode req = new CspNode("ListManage-Request").add("ContactList", contactList);
        req.add("RemoveNickList").add("UserID", who);
        req.add("ReceiveList", "T");
        return call(req).get(0);
    }

    /** The members of the default list (ListManage with nothing to change). */
    public CspNode members() throws IOException {
        return call(new CspNode("ListManage-Request").add("ContactList", contactList).add("ReceiveList", "T")).get(0);
    }

    public CspNode subscribe(String who) throws IOException {
        CspNode req = new CspNode("SubscribePresence-Request");
        req.add("User").add("UserID", who);
        req.add("PresenceSubList").add("OnlineStatus").add("UserAvailability").add("Alias").add("StatusText");
        req.add("Auto-Subscribe", "T");
        return call(req).get(0);
    }

    /** availability AVAILABLE / NOT_AVAILABLE / DISCREET, text the status text (may be null). */
    public CspNode presence(String availability, String text) throws IOException {
        CspNode req = new CspNode("UpdatePresence-Request");
        CspNode sub = req.add("PresenceSubList");
        sub.add("UserAvailability").add("Qualifier", "T").add("PresenceValue", availability);
        sub.add("Alias").add("Qualifier", "T").add("PresenceValue", userId);
        if (text != null) {
            sub.add("StatusText").add("Qualifier", "T").add("PresenceValue", text);
        }
        return call(req).get(0);
    }

    public CspNode getPresence(String who) throws IOException {
        CspNode req = new CspNode("GetPresence-Request");
        req.add("User").add("UserID", who);
        return call(req).get(0);
    }

    /** Answers a presence-authorization request from who. */
    public CspNode authorize(String who, boolean accept) throws IOException {
        return call(new CspNode("PresenceAuth-User").add("UserID", who).add("Acceptance", accept ? "T" : "F")).get(0);
    }

    public CspNode block(String who, boolean on) throws IOException {
        CspNode req = new CspNode("BlockEntity-Request");
        CspNode bl = req.add("BlockList");
        bl.add("InUse", "T");
        bl.add(on ? "AddList" : "RemoveList").add("UserID", who);
        return call(req).get(0);
    }

    public CspNode search(String number) throws IOException {
        CspNode req = new CspNode("Search-Request");
        req.add("SearchPairList").add("SearchElement", "USER_MOBILE_NUMBER").add("SearchString", number);
        req.addInt("SearchLimit", 10).addInt("SearchIndex", 0);
        return call(req).get(0);
    }

    /** Polls once; returns what arrived (also added to received) and answers it as the program does. */
    public List<CspNode> poll() throws IOException {
        List<CspNode> got = new ArrayList<>();
        for (CspNode t : exchange("Request", Integer.toString(++transaction), new CspNode("Polling-Request"))) {
            CspNode p = ImpsService.primitive(t);
            String tx = t.text("TransactionDescriptor/TransactionID");
            if (p == null || !"Request".equals(t.text("TransactionDescriptor/TransactionMode"))) {
                continue;
            }
            got.add(p);
            if (p.name.equals("NewMessage")) {
                exchange("Response", tx, new CspNode("MessageDelivered").add("MessageID", p.text("MessageInfo/MessageID")));
            } else if (!p.name.equals("Disconnect")) {
                exchange("Response", tx, new CspNode("Status").add(new CspNode("Result").addInt("Code", 200)));
            } else {
                sessionId = null;
            }
        }
        received.addAll(got);
        return got;
    }

    public CspNode logout() throws IOException {
        CspNode r = call(new CspNode("Logout-Request")).get(0);
        sessionId = null;
        return r;
    }

    /** Texts of the NewMessages received so far, as "sender: text". */
    public List<String> messages() {
        List<String> out = new ArrayList<>();
        for (CspNode p : received) {
            if (p.name.equals("NewMessage")) {
                out.add(p.text("MessageInfo/Sender/User/UserID") + ": " + p.text("ContentData"));
            }
        }
        return out;
    }

    // ---- transport ----

    /** Sends one request primitive; returns the primitives of the reply (responses and anything queued). */
    public List<CspNode> call(CspNode primitive) throws IOException {
        String tx = Integer.toString(++transaction);
        List<CspNode> out = new ArrayList<>();
        for (CspNode t : exchange("Request", tx, primitive)) {
            CspNode p = ImpsService.primitive(t);
            if (p == null) {
                continue;
            }
            if (tx.equals(t.text("TransactionDescriptor/TransactionID")) && "Response".equals(t.text("TransactionDescriptor/TransactionMode"))) {
                out.add(0, p);
            } else {
                out.add(p);
            }
        }
        if (out.isEmpty()) {
            throw new IOException("empty reply to " + primitive.name);
        }
        return out;
    }

    /** One HTTP exchange: a message with one transaction; returns the reply's transactions. */
    private List<CspNode> exchange(String mode, String tx, CspNode primitive) throws IOException {
        CspNode message = ImpsService.message(sessionId, List.of(ImpsService.transaction(mode, tx, primitive)));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", CspServer.CSP_TYPE);
        byte[] body = message.toWbxml();
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        if (c.getResponseCode() != 200) {
            throw new IOException("HTTP " + c.getResponseCode());
        }
        byte[] data;
        try (InputStream in = c.getInputStream()) {
            data = in.readAllBytes();
        }
        CspNode session = CspNode.fromWbxml(data).child("Session");
        return session == null ? List.of() : session.all("Transaction");
    }

    // ---- command ----

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: OtherUser <port> <user> login | send <to> <text> | add <who> [nickname] | remove <who>"
                    + " | presence <AVAILABLE|NOT_AVAILABLE|DISCREET> [text] | accept <who> | decline <who> | block <who>"
                    + " | unblock <who> | search <number> | poll | wait <seconds> | logout ...");
            System.exit(2);
        }
        OtherUser u = new OtherUser(Integer.parseInt(args[0]), args[1]);
        List<String> a = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
        if (!isCommand(a.get(0))) {
            System.err.println("unknown command " + a.get(0));
            System.exit(2);
        }
        if (!a.get(0).equals("login")) {
            a.add(0, "login");
        }
        while (!a.isEmpty()) {
            String cmd = a.remove(0);
            CspNode r;
            switch (cmd) {
                case "login": r = u.login(); break;
                case "send": r = u.send(a.remove(0), a.remove(0)); break;
                case "add": r = u.add(a.remove(0), a.isEmpty() || isCommand(a.get(0)) ? null : a.remove(0)); break;
                case "remove": r = u.remove(a.remove(0)); break;
                case "presence": r = u.presence(a.remove(0), a.isEmpty() || isCommand(a.get(0)) ? null : a.remove(0)); break;
                case "accept": r = u.authorize(a.remove(0), true); break;
                case "decline": r = u.authorize(a.remove(0), false); break;
                case "block": r = u.block(a.remove(0), true); break;
                case "unblock": r = u.block(a.remove(0), false); break;
                case "search": r = u.search(a.remove(0)); break;
                case "logout": r = u.logout(); break;
                case "poll":
                    print(u.poll());
                    continue;
                case "wait":
                    long end = System.currentTimeMillis() + 1000L * Integer.parseInt(a.remove(0));
                    while (System.currentTimeMillis() < end) {
                        print(u.poll());
                        Thread.sleep(1000);
                    }
                    continue;
                default:
                    throw new IllegalArgumentException("unknown command " + cmd);
            }
            StringBuilder line = new StringBuilder(cmd + ": " + r.name + " " + (r.text("Result/Code") != null ? r.text("Result/Code") : ""));
            if (cmd.equals("search") || cmd.equals("add") || cmd.equals("remove")) {
                for (CspNode id : r.deep("UserID")) {
                    line.append(' ').append(id.text);
                }
            }
            System.out.println(line);
        }
    }

    private static boolean isCommand(String s) {
        return List.of("login", "send", "add", "remove", "presence", "accept", "decline", "block", "unblock",
                "search", "poll", "wait", "logout").contains(s);
    }

    private static void print(List<CspNode> got) {
        for (CspNode p : got) {
            switch (p.name) {
                case "NewMessage":
                    System.out.println("message from " + p.text("MessageInfo/Sender/User/UserID") + ": " + p.text("ContentData"));
                    break;
                case "PresenceAuth-Request":
                    System.out.println("authorization request from " + p.text("UserID") + " (answer: accept|decline " + p.text("UserID") + ")");
                    break;
                case "PresenceNotification-Request":
                    for (CspNode pr : p.all("Presence")) {
                        StringBuilder sb = new StringBuilder("presence of " + pr.text("UserID") + ":");
                        for (CspNode attr : pr.child("PresenceSubList").children) {
                            String v = attr.text("PresenceValue");
                            sb.append(' ').append(attr.name).append('=').append(v != null ? v : attr.find("PresenceValue/ReferredContent") != null
                                    ? attr.text("PresenceValue/ReferredContent") : "");
                        }
                        System.out.println(sb);
                    }
                    break;
                case "Disconnect":
                    System.out.println("disconnected by the server");
                    break;
                default:
                    System.out.print(p);
            }
        }
    }
}
