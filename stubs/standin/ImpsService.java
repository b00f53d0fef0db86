/*
 * Stand-in for the operator's IMPS / Wireless Village CSP 1.2 server (the work behind POST /csp):
 * accounts, login sessions, contact lists, presence, presence authorization, messages, search,
 * block list, polling, keep-alive and logout, all kept in memory. Answers are computed from the
 * requests and this state (WV-CSP 1.2 element names).
 */
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ImpsService {

    /** One message as the server saw it. */
    public static final class Message {
        public final String id, from, to, contentType, text;
        public final long time = System.currentTimeMillis();
        public volatile boolean delivered;

        Message(String id, String from, String to, String contentType, String text) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.contentType = contentType;
            this.text = text;
        }

        @Override
        public String toString() {
            return from + " -> " + to + ": " + text;
        }
    }

    /**
     * One user; created on first login (any id, any password), or as a placeholder (registered
     * false) when another user names it first: what is queued for it waits for its first login.
     */
    public static final class Account {
        public final String id;
        public boolean registered;
        public String sessionId;
        public boolean online;
        boolean disconnecting;
        /** Contact lists: list id -> (member id -> nickname). The first one is the default list. */
        public final Map<String, Map<String, String>> lists = new LinkedHashMap<>();
        public final Set<String> blocked = new LinkedHashSet<>();
        /** Users this one allowed to see its presence / refused. */
        public final Set<String> granted = new LinkedHashSet<>();
        public final Set<String> declined = new LinkedHashSet<>();
        /** Users subscribed to this one's presence. */
        public final Set<String> watchers = new LinkedHashSet<>();
        /** Presence attributes as last published (element name -> element), OnlineStatus kept by the server. */
        public final Map<String, CspNode> presence = new LinkedHashMap<>();
        /** Server-initiated transactions waiting for this user's next poll. */
        public final List<CspNode> pending = new ArrayList<>();

        Account(String id) {
            this.id = id;
        }

        public String defaultList() {
            return lists.keySet().iterator().next();
        }

        public Map<String, String> contacts() {
            return lists.get(defaultList());
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    private final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    private int counter = 10000;
    private final String baseUrl;
    /** TCP CIR port offered in ClientCapability-Response (0 = no CIR, the default). */
    public int cirPort;
    /** Called after something is queued for a user (the TCP CIR listener uses it). */
    public java.util.function.Consumer<Account> onPending = a -> { };

    public ImpsService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ---- ids and accounts ----

    /** "wv:Alice@x" and "alice@x" are the same user. */
    public static String key(String id) {
        String k = id.trim().toLowerCase();
        return k.startsWith("wv:") ? k.substring(3) : k;
    }

    public synchronized Account account(String id) {
        Account a = accounts.get(key(id));
        if (a == null) {
            a = new Account(id.trim());
            a.lists.put("wv:" + key(id) + "/~pep1.0_privatelist", new LinkedHashMap<>());
            accounts.put(key(id), a);
        }
        return a;
    }

    public synchronized Account find(String id) {
        return id == null ? null : accounts.get(key(id));
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    private synchronized String next() {
        return Integer.toString(++counter);
    }

    public byte[] avatar(String name) {
        return avatars.get(name);
    }

    // ---- message envelope ----

    /** A whole WV-CSP-Message holding the given transactions. */
    public static CspNode message(String sessionId, List<CspNode> transactions) {
        CspNode root = new CspNode("WV-CSP-Message");
        CspNode session = root.add("Session");
        CspNode sd = session.add("SessionDescriptor");
        sd.add("SessionType", sessionId == null ? "Outband" : "Inband");
        sd.add("SessionID", sessionId);
        for (CspNode t : transactions) {
            session.add(t);
        }
        return root;
    }

    /** One Transaction: mode "Request" or "Response", the TransactionID, the primitive. */
    public static CspNode transaction(String mode, String transactionId, CspNode primitive) {
        CspNode t = new CspNode("Transaction");
        CspNode td = t.add("TransactionDescriptor");
        td.add("TransactionMode", mode);
        td.add("TransactionID", transactionId);
        t.add("TransactionContent").add(primitive);
        return t;
    }

    public static CspNode result(String code, String description) {
        CspNode r = new CspNode("Result");
        r.add("Code", code);
        r.add("Description", description);
        return r;
    }

    public static CspNode status(String code, String description) {
        return new CspNode("Status").add(result(code, description));
    }

    public static CspNode primitive(CspNode transaction) {
        CspNode content = transaction.child("TransactionContent");
        return content == null || content.children.isEmpty() ? null : content.children.get(0);
    }

    // ---- requests ----

    /** Handles one decoded request message and builds the reply message. */
    public synchronized CspNode handle(CspNode request) {
        CspNode session = request.child("Session");
        String sessionId = session == null ? null : session.text("SessionDescriptor/SessionID");
        List<CspNode> replies = new ArrayList<>();
        Account user = sessionId == null ? null : sessions.get(sessionId);
        for (CspNode t : session == null ? List.<CspNode>of() : session.all("Transaction")) {
            String txId = t.text("TransactionDescriptor/TransactionID");
            CspNode p = primitive(t);
            if (p == null) {
                continue;
            }
            CspNode answer;
            if (p.name.equals("Login-Request")) {
                answer = login(p);
                user = sessions.get(answer.text("SessionID") == null ? "" : answer.text("SessionID"));
                sessionId = user == null ? sessionId : user.sessionId;
            } else if (user == null) {
                answer = status("604", "Invalid session");
            } else {
                answer = dispatch(user, p, replies);
                if (p.name.equals("Logout-Request")) {
                    user = null;
                }
            }
            if (answer != null) {
                replies.add(transaction("Response", txId, answer));
            }
        }
        if (user != null && !user.pending.isEmpty()) {
            for (CspNode r : replies) {
                r.child("TransactionDescriptor").add("Poll", "T");
            }
        }
        notifyAll();
        return message(sessionId, replies);
    }

    /** Answer to one primitive of a logged-in user (null = none); Polling adds the queued ones itself. */
    private CspNode dispatch(Account me, CspNode p, List<CspNode> replies) {
        switch (p.name) {
            case "ClientCapability-Request": return capability(p);
            case "Service-Request": return service(p);
            case "KeepAlive-Request": return keepAlive(p);
            case "Logout-Request": return logout(me);
            case "Polling-Request":
                replies.addAll(me.pending);
                me.pending.clear();
                if (me.disconnecting) {
                    endSession(me);
                }
                return replies.isEmpty() ? status("200", null) : null;
            case "GetList-Request": return getList(me);
            case "ListManage-Request": return listManage(me, p);
            case "UpdatePresence-Request": return updatePresence(me, p);
            case "GetPresence-Request": return getPresence(me, p);
            case "SubscribePresence-Request": return subscribe(me, p, true);
            case "UnsubscribePresence-Request": return subscribe(me, p, false);
            case "PresenceAuth-User": return presenceAuth(me, p);
            case "GetBlockedList-Request": return getBlocked(me);
            case "BlockEntity-Request": return block(me, p);
            case "Search-Request": return search(p);
            case "SendMessage-Request": return sendMessage(me, p);
            case "MessageDelivered": return delivered(me, p);
            case "Status": return status("200", null); // a client's acknowledgement of a queued transaction
            default: return status("405", "Service not supported: " + p.name);
        }
    }

    private CspNode login(CspNode p) {
        String userId = p.text("UserID");
        if (userId == null || userId.trim().isEmpty()) {
            // No user id: the network would know the phone's number; the stand-in hands out a new one.
            userId = "wv:+1555" + next() + "@127.0.0.1";
        }
        Account a = account(userId);
        if (a.sessionId != null) {
            sessions.remove(a.sessionId);
        }
        a.registered = true;
        a.sessionId = "S" + next() + Long.toHexString(System.nanoTime() & 0xffffff);
        sessions.put(a.sessionId, a);
        setOnline(a, true);
        if (!a.pending.isEmpty()) {
            onPending.accept(a);
        }
        CspNode r = new CspNode("Login-Response");
        r.add("UserID", a.id);
        r.add(result("200", null));
        r.add("SessionID", a.sessionId);
        r.add("KeepAliveTime", keepAliveTime(p.text("TimeToLive")));
        return r;
    }

    private CspNode logout(Account me) {
        endSession(me);
        return new CspNode("Disconnect").add(result("200", null));
    }

    private void endSession(Account me) {
        sessions.remove(me.sessionId);
        me.sessionId = null;
        me.disconnecting = false;
        // messages and authorization requests wait for the next login; the rest is dropped
        me.pending.removeIf(t -> !primitive(t).name.equals("NewMessage") && !primitive(t).name.equals("PresenceAuth-Request"));
        setOnline(me, false);
    }

    /** Ends a user's session from the server side: a Disconnect is queued; the session ends once it is polled. */
    public synchronized void disconnect(String userId) {
        Account a = find(userId);
        if (a != null && a.sessionId != null) {
            a.disconnecting = true;
            queue(a, new CspNode("Disconnect").add(result("200", "Disconnected by the server")));
        }
    }

    private CspNode capability(CspNode p) {
        CspNode r = new CspNode("ClientCapability-Response");
        CspNode agreed = r.add("AgreedCapabilityList");
        CspNode asked = p.child("CapabilityList");
        boolean tcpAsked = false;
        if (asked != null) {
            for (CspNode c : asked.children) {
                if (c.name.equals("SupportedCIRMethod")) {
                    tcpAsked |= "STCP".equals(c.text);
                } else if (!c.name.equals("TCPAddress") && !c.name.equals("TCPPort") && !c.name.equals("UDPPort")) {
                    agreed.add(c);
                }
            }
        }
        if (cirPort > 0 && tcpAsked) {
            agreed.add("SupportedCIRMethod", "STCP");
            agreed.add("TCPAddress", "127.0.0.1");
            agreed.add("TCPPort", Integer.toString(cirPort));
        }
        return r;
    }

    private static final String[] FEATURES = { "FundamentalFeat", "PresenceFeat", "IMFeat" };

    private CspNode service(CspNode p) {
        CspNode r = new CspNode("Service-Response").add(result("200", null));
        CspNode functions = r.add("Functions").add("WVCSPFeat");
        CspNode asked = p.find("Functions/WVCSPFeat");
        for (String f : FEATURES) {
            if (asked == null || asked.child(f) != null) {
                functions.add(f);
            }
        }
        if ("T".equals(p.text("AllFunctionsRequest"))) {
            CspNode all = r.add("AllFunctions").add("WVCSPFeat");
            for (String f : FEATURES) {
                all.add(f);
            }
        }
        return r;
    }

    private CspNode keepAlive(CspNode p) {
        return new CspNode("KeepAlive-Response").add(result("200", null)).add("KeepAliveTime", keepAliveTime(p.text("TimeToLive")));
    }

    /** The time to live the client asked for, within what the client accepts (301..604799 s); 1800 when not given. */
    private static String keepAliveTime(String ttl) {
        long t;
        try {
            t = Long.parseLong(ttl);
        } catch (NumberFormatException | NullPointerException e) {
            t = 1800;
        }
        return Long.toString(Math.max(301, Math.min(604799, t)));
    }

    // ---- contact lists ----

    private CspNode getList(Account me) {
        CspNode r = new CspNode("GetList-Response");
        r.add(result("200", null));
        for (String id : me.lists.keySet()) {
            r.add("ContactList", id);
        }
        r.add("DefaultContactList", me.defaultList());
        return r;
    }

    /** A contact list by id; like user ids, list ids match with or without "wv:" and in any case. */
    private static Map<String, String> list(Account me, String listId) {
        for (Map.Entry<String, Map<String, String>> e : me.lists.entrySet()) {
            if (key(e.getKey()).equals(key(listId))) {
                return e.getValue();
            }
        }
        return null;
    }

    private CspNode listManage(Account me, CspNode p) {
        String listId = p.text("ContactList");
        Map<String, String> members = listId == null ? me.contacts() : list(me, listId);
        if (members == null) {
            return new CspNode("ListManage-Response").add(result("700", "Contact list does not exist"));
        }
        CspNode add = p.child("AddNickList");
        for (CspNode n : add == null ? List.<CspNode>of() : add.all("NickName")) {
            String id = n.text("UserID");
            if (id == null) {
                continue;
            }
            Account other = account(id);
            boolean isNew = !members.containsKey(other.id);
            members.put(other.id, n.text("Name") != null ? n.text("Name") : "");
            if (isNew && other != me && !other.granted.contains(me.id) && !other.blocked.contains(me.id)) {
                queue(other, new CspNode("PresenceAuth-Request").add("UserID", me.id));
            }
        }
        CspNode remove = p.child("RemoveNickList");
        for (CspNode u : remove == null ? List.<CspNode>of() : remove.all("UserID")) {
            Account other = find(u.text);
            members.remove(other == null ? u.text : other.id);
        }
        CspNode r = new CspNode("ListManage-Response").add(result("200", null));
        CspNode nicks = r.add("NickList");
        for (Map.Entry<String, String> e : members.entrySet()) {
            nicks.add("NickName").add("Name", e.getValue()).add("UserID", e.getKey());
        }
        return r;
    }

    // ---- presence ----

    private void setOnline(Account a, boolean online) {
        a.online = online;
        CspNode os = new CspNode("OnlineStatus");
        os.add("Qualifier", "T").add("PresenceValue", online ? "T" : "F");
        a.presence.put("OnlineStatus", os);
        notifyWatchers(a);
    }

    /** May watcher see who's presence? Oneself always; others once who accepted them. */
    private static boolean allowed(Account who, Account watcher) {
        return who == watcher || (who.granted.contains(watcher.id) && !who.blocked.contains(watcher.id));
    }

    private CspNode presenceOf(Account a) {
        CspNode pr = new CspNode("Presence");
        pr.add("UserID", a.id);
        CspNode sub = pr.add("PresenceSubList");
        for (CspNode attr : a.presence.values()) {
            sub.add(attr);
        }
        return pr;
    }

    private void notifyWatchers(Account a) {
        for (String w : a.watchers) {
            Account watcher = find(w);
            if (watcher != null && watcher.sessionId != null && allowed(a, watcher)) {
                queue(watcher, new CspNode("PresenceNotification-Request").add(presenceOf(a)));
            }
        }
    }

    private CspNode updatePresence(Account me, CspNode p) {
        CspNode sub = p.child("PresenceSubList");
        if (sub != null) {
            for (CspNode attr : sub.children) {
                if (attr.name.equals("StatusContent") && attr.child("DirectContent") != null) {
                    CspNode picture = picture(me, attr);
                    if (picture != null) {
                        me.presence.put(picture.name, picture);
                    }
                } else if (!attr.name.equals("OnlineStatus")) {
                    me.presence.put(attr.name, attr);
                }
            }
        }
        notifyWatchers(me);
        return status("200", null);
    }

    /**
     * A picture sent inline (StatusContent/DirectContent, base64) is kept, served at /avatar/<name>,
     * and published as PicturePresence with that URL (what the client reads).
     */
    private CspNode picture(Account me, CspNode statusContent) {
        byte[] data;
        try {
            String text = statusContent.text("DirectContent");
            data = Base64.getMimeDecoder().decode(text == null ? "" : text);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (data.length == 0) {
            return null;
        }
        String name = key(me.id).replaceAll("[^a-z0-9._-]", "_") + "-" + next() + ".jpg";
        avatars.put(name, data);
        String type = statusContent.text("ContentType");
        CspNode pp = new CspNode("PicturePresence").add("Qualifier", "T");
        pp.add("PresenceValue").add("ReferredContent", baseUrl + "/avatar/" + name).add("ContentType", type != null ? type : "image/jpeg");
        return pp;
    }

    /** The users a presence request names: User/UserID elements, or the members of ContactList elements. */
    private List<Account> targets(Account me, CspNode p) {
        List<Account> out = new ArrayList<>();
        for (CspNode u : p.deep("UserID")) {
            if (u.text != null) {
                out.add(account(u.text));
            }
        }
        for (CspNode l : p.all("ContactList")) {
            Map<String, String> members = l.text == null ? null : list(me, l.text);
            for (String id : members == null ? Set.<String>of() : members.keySet()) {
                out.add(account(id));
            }
        }
        return out;
    }

    private CspNode getPresence(Account me, CspNode p) {
        CspNode r = new CspNode("GetPresence-Response").add(result("200", null));
        for (Account a : targets(me, p)) {
            if (allowed(a, me)) {
                r.add(presenceOf(a));
            } else {
                r.add("Presence").add("UserID", a.id).add("PresenceSubList");
            }
        }
        return r;
    }

    private CspNode subscribe(Account me, CspNode p, boolean on) {
        for (Account a : targets(me, p)) {
            if (on) {
                a.watchers.add(me.id);
                if (allowed(a, me)) {
                    queue(me, new CspNode("PresenceNotification-Request").add(presenceOf(a)));
                }
            } else {
                a.watchers.remove(me.id);
            }
        }
        return status("200", null);
    }

    private CspNode presenceAuth(Account me, CspNode p) {
        String who = p.text("UserID");
        if (who == null) {
            return status("400", "UserID missing");
        }
        Account other = account(who);
        if ("T".equals(p.text("Acceptance"))) {
            me.granted.add(other.id);
            me.declined.remove(other.id);
            if (other.sessionId != null && me.watchers.contains(other.id)) {
                queue(other, new CspNode("PresenceNotification-Request").add(presenceOf(me)));
            }
        } else {
            me.granted.remove(other.id);
            me.declined.add(other.id);
        }
        return status("200", null);
    }

    // ---- block list, search ----

    private CspNode getBlocked(Account me) {
        CspNode r = new CspNode("GetBlockedList-Response").add(result("200", null));
        CspNode bl = r.add("BlockList");
        bl.add("InUse", "T");
        CspNode list = bl.add("EntityList");
        for (String id : me.blocked) {
            list.add("UserID", id);
        }
        return r;
    }

    private CspNode block(Account me, CspNode p) {
        CspNode bl = p.child("BlockList");
        if (bl != null) {
            CspNode add = bl.child("AddList");
            for (CspNode u : add == null ? List.<CspNode>of() : add.all("UserID")) {
                me.blocked.add(account(u.text).id);
            }
            CspNode remove = bl.child("RemoveList");
            for (CspNode u : remove == null ? List.<CspNode>of() : remove.all("UserID")) {
                Account other = find(u.text);
                me.blocked.remove(other == null ? u.text : other.id);
            }
        }
        return status("200", null);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private CspNode search(CspNode p) {
        List<String> found = new ArrayList<>();
        for (CspNode pair : p.all("SearchPairList")) {
            String element = pair.text("SearchElement");
            String value = pair.text("SearchString");
            if (value == null || value.isEmpty()) {
                continue;
            }
            for (Account a : accounts.values()) {
                String local = key(a.id).split("@")[0];
                boolean match;
                if ("USER_MOBILE_NUMBER".equals(element)) {
                    // the same number, with or without a country code in front
                    String dl = digits(local), dv = digits(value);
                    match = !dv.isEmpty() && (dl.equals(dv) || (dv.length() >= 7 && dl.endsWith(dv)) || (dl.length() >= 7 && dv.endsWith(dl)));
                } else {
                    match = key(a.id).contains(key(value));
                }
                if (match && a.registered && !found.contains(a.id)) {
                    found.add(a.id);
                }
            }
        }
        CspNode r = new CspNode("Search-Response").add(result("200", null));
        r.add("SearchID", next());
        r.add("SearchFindings", Integer.toString(found.size()));
        r.add("CompletionFlag", "T");
        if (!found.isEmpty()) {
            CspNode sr = r.add("SearchResult");
            for (String id : found) {
                sr.add("User").add("UserID", id);
            }
        }
        return r;
    }

    // ---- messages ----

    private CspNode sendMessage(Account me, CspNode p) {
        CspNode info = p.child("MessageInfo");
        if (info == null) {
            return new CspNode("SendMessage-Response").add(result("400", "MessageInfo missing"));
        }
        String text = p.text("ContentData");
        String type = info.text("ContentType") != null ? info.text("ContentType") : "text/plain";
        CspNode recipients = info.child("Recipient");
        List<CspNode> to = recipients == null ? List.of() : recipients.deep("UserID");
        if (to.isEmpty()) {
            return new CspNode("SendMessage-Response").add(result("531", "Unknown recipient"));
        }
        String id = next();
        String code = "200";
        for (CspNode u : to) {
            Account other = account(u.text);
            Message m = new Message(id, me.id, other.id, type, text);
            messages.add(m);
            if (other.blocked.contains(me.id)) {
                code = "532";
                continue;
            }
            CspNode nm = new CspNode("NewMessage");
            CspNode mi = nm.add("MessageInfo");
            mi.add("MessageID", id);
            mi.add("ContentType", type);
            mi.add("ContentSize", Integer.toString(text == null ? 0 : text.length()));
            mi.add("Recipient").add("User").add("UserID", other.id);
            mi.add("Sender").add("User").add("UserID", me.id);
            mi.add("DateTime", java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                    .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
            nm.add("ContentData", text);
            queue(other, nm);
        }
        return new CspNode("SendMessage-Response").add(result(code, code.equals("532") ? "Blocked by the recipient" : null)).add("MessageID", id);
    }

    private CspNode delivered(Account me, CspNode p) {
        String id = p.text("MessageID");
        for (Message m : messages) {
            if (m.id.equals(id) && key(m.to).equals(key(me.id))) {
                m.delivered = true;
            }
        }
        return status("200", null);
    }

    /** Queues a server-initiated transaction for the user's next poll. */
    public synchronized void queue(Account a, CspNode primitive) {
        a.pending.add(transaction("Request", next(), primitive));
        onPending.accept(a);
    }

    // ---- for tests (read Account fields under synchronized (service), or use these copies) ----

    /** Messages sent by the user, oldest first. */
    public synchronized List<Message> sentBy(String userId) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages) {
            if (key(m.from).equals(key(userId))) {
                out.add(m);
            }
        }
        return out;
    }

    /** A copy of the user's default contact list (member id -> nickname); empty for an unknown user. */
    public synchronized Map<String, String> contactsOf(String userId) {
        Account a = find(userId);
        return a == null ? Map.of() : new LinkedHashMap<>(a.contacts());
    }

    /** A copy of the user's block list. */
    public synchronized List<String> blockedBy(String userId) {
        Account a = find(userId);
        return a == null ? List.of() : new ArrayList<>(a.blocked);
    }

    /** Ids of the users with a session now. */
    public synchronized List<String> loggedIn() {
        List<String> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.sessionId != null) {
                out.add(a.id);
            }
        }
        return out;
    }

    /** Waits (up to timeoutMs) until cond holds; cond is checked after every request the server handles. */
    public synchronized boolean await(java.util.function.BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(Math.min(left, 200));
        }
        return true;
    }

    public synchronized boolean isLoggedIn(String userId) {
        Account a = find(userId);
        return a != null && a.sessionId != null;
    }
}
