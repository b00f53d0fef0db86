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
        CspNode response = call(req).get(0);
        sessionId = response.text("SessionID");
        if (sessionId == null) {
            throw new IOException("login refused: " + response);
        }
        contactList = call(new CspNode("GetList-Request")).get(0).text("DefaultContactList");
        return response;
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
        CspNode response = call(req).get(0);
        subscribe(who);
        return response;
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
        for (CspNode incoming : exchange("Request", Integer.toString(++transaction), new CspNode("Polling-Request"))) {
            CspNode primitive = ImpsService.primitive(incoming);
            String tx = incoming.text("TransactionDescriptor/TransactionID");
            if (primitive == null || !"Request".equals(incoming.text("TransactionDescriptor/TransactionMode"))) {
                continue;
            }
            got.add(primitive);
            if (primitive.name.equals("NewMessage")) {
                exchange("Response", tx, new CspNode("MessageDelivered").add("MessageID", primitive.text("MessageInfo/MessageID")));
            } else if (!primitive.name.equals("Disconnect")) {
                exchange("Response", tx, new CspNode("Status").add(new CspNode("Result").addInt("Code", 200)));
            } else {
                sessionId = null;
            }
        }
        received.addAll(got);
        return got;
    }

    public CspNode logout() throws IOException {
        CspNode response = call(new CspNode("Logout-Request")).get(0);
        sessionId = null;
        return response;
    }

    /** Texts of the NewMessages received so far, as "sender: text". */
    public List<String> messages() {
        List<String> out = new ArrayList<>();
        for (CspNode primitive : received) {
            if (primitive.name.equals("NewMessage")) {
                out.add(primitive.text("MessageInfo/Sender/User/UserID") + ": " + primitive.text("ContentData"));
            }
        }
        return out;
    }

    // ---- transport ----

    /** Sends one request primitive; returns the primitives of the reply (responses and anything queued). */
    public List<CspNode> call(CspNode primitive) throws IOException {
        String tx = Integer.toString(++transaction);
        List<CspNode> out = new ArrayList<>();
        for (CspNode incoming : exchange("Request", tx, primitive)) {
            CspNode answer = ImpsService.primitive(incoming);
            if (answer == null) {
                continue;
            }
            if (tx.equals(incoming.text("TransactionDescriptor/TransactionID")) && "Response".equals(incoming.text("TransactionDescriptor/TransactionMode"))) {
                out.add(0, answer);
            } else {
                out.add(answer);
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
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", CspServer.CSP_TYPE);
        byte[] body = message.toWbxml();
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        byte[] data;
        try (InputStream in = connection.getInputStream()) {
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
        OtherUser user = new OtherUser(Integer.parseInt(args[0]), args[1]);
        List<String> commands = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
        if (!isCommand(commands.get(0))) {
            System.err.println("unknown command " + commands.get(0));
            System.exit(2);
        }
        if (!commands.get(0).equals("login")) {
            commands.add(0, "login");
        }
        while (!commands.isEmpty()) {
            String cmd = commands.remove(0);
            CspNode response;
            switch (cmd) {
                case "login": response = user.login(); break;
                case "send": response = user.send(commands.remove(0), commands.remove(0)); break;
                case "add": response = user.add(commands.remove(0), commands.isEmpty() || isCommand(commands.get(0)) ? null : commands.remove(0)); break;
                case "remove": response = user.remove(commands.remove(0)); break;
                case "presence": response = user.presence(commands.remove(0), commands.isEmpty() || isCommand(commands.get(0)) ? null : commands.remove(0)); break;
                case "accept": response = user.authorize(commands.remove(0), true); break;
                case "decline": response = user.authorize(commands.remove(0), false); break;
                case "block": response = user.block(commands.remove(0), true); break;
                case "unblock": response = user.block(commands.remove(0), false); break;
                case "search": response = user.search(commands.remove(0)); break;
                case "logout": response = user.logout(); break;
                case "poll":
                    print(user.poll());
                    continue;
                case "wait":
                    long end = System.currentTimeMillis() + 1000L * Integer.parseInt(commands.remove(0));
                    while (System.currentTimeMillis() < end) {
                        print(user.poll());
                        Thread.sleep(1000);
                    }
                    continue;
                default:
                    throw new IllegalArgumentException("unknown command " + cmd);
            }
            StringBuilder line = new StringBuilder(cmd + ": " + response.name + " " + (response.text("Result/Code") != null ? response.text("Result/Code") : ""));
            if (cmd.equals("search") || cmd.equals("add") || cmd.equals("remove")) {
                for (CspNode id : response.deep("UserID")) {
                    line.append(' ').append(id.text);
                }
            }
            System.out.println(line);
        }
    }

    private static boolean isCommand(String word) {
        return List.of("login", "send", "add", "remove", "presence", "accept", "decline", "block", "unblock",
                "search", "poll", "wait", "logout").contains(word);
    }

    private static void print(List<CspNode> got) {
        for (CspNode primitive : got) {
            switch (primitive.name) {
                case "NewMessage":
                    System.out.println("message from " + primitive.text("MessageInfo/Sender/User/UserID") + ": " + primitive.text("ContentData"));
                    break;
                case "PresenceAuth-Request":
                    System.out.println("authorization request from " + primitive.text("UserID") + " (answer: accept|decline " + primitive.text("UserID") + ")");
                    break;
                case "PresenceNotification-Request":
                    for (CspNode presence : primitive.all("Presence")) {
                        StringBuilder sb = new StringBuilder("presence of " + presence.text("UserID") + ":");
                        for (CspNode attr : presence.child("PresenceSubList").children) {
                            String value = attr.text("PresenceValue");
                            sb.append(' ').append(attr.name).append('=').append(value != null ? value : attr.find("PresenceValue/ReferredContent") != null
                                    ? attr.text("PresenceValue/ReferredContent") : "");
                        }
                        System.out.println(sb);
                    }
                    break;
                case "Disconnect":
                    System.out.println("disconnected by the server");
                    break;
                default:
                    System.out.print(primitive);
            }
        }
    }
}
