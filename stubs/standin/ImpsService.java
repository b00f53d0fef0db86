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
    public java.util.function.Consumer<Account> onPending = account -> { };

    public ImpsService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ---- ids and accounts ----

    /** "wv:Alice@x" and "alice@x" are the same user. */
    public static String key(String id) {
        String normalized = id.trim().toLowerCase();
        return normalized.startsWith("wv:") ? normalized.substring(3) : normalized;
    }

    public synchronized Account account(String id) {
        Account account = accounts.get(key(id));
        if (account == null) {
            account = new Account(id.trim());
            account.lists.put("wv:" + key(id) + "/~pep1.0_privatelist", new LinkedHashMap<>());
            accounts.put(key(id), account);
        }
        return account;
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
        CspNode descriptor = session.add("SessionDescriptor");
        descriptor.add("SessionType", sessionId == null ? "Outband" : "Inband");
        descriptor.add("SessionID", sessionId);
        for (CspNode transaction : transactions) {
            session.add(transaction);
        }
        return root;
    }

    /** One Transaction: mode "Request" or "Response", the TransactionID, the primitive. */
    public static CspNode transaction(String mode, String transactionId, CspNode primitive) {
        CspNode transaction = new CspNode("Transaction");
        CspNode descriptor = transaction.add("TransactionDescriptor");
        descriptor.add("TransactionMode", mode);
        descriptor.add("TransactionID", transactionId);
        transaction.add("TransactionContent").add(primitive);
        return transaction;
    }

    public static CspNode result(String code, String description) {
        CspNode result = new CspNode("Result");
        result.add("Code", code);
        result.add("Description", description);
        return result;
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
        for (CspNode transaction : session == null ? List.<CspNode>of() : session.all("Transaction")) {
            String txId = transaction.text("TransactionDescriptor/TransactionID");
            CspNode primitive = primitive(transaction);
            if (primitive == null) {
                continue;
            }
            CspNode answer;
            if (primitive.name.equals("Login-Request")) {
                answer = login(primitive);
                user = sessions.get(answer.text("SessionID") == null ? "" : answer.text("SessionID"));
                sessionId = user == null ? sessionId : user.sessionId;
            } else if (user == null) {
                answer = status("604", "Invalid session");
            } else {
                answer = dispatch(user, primitive, replies);
                if (primitive.name.equals("Logout-Request")) {
                    user = null;
                }
            }
            if (answer != null) {
                replies.add(transaction("Response", txId, answer));
            }
        }
        if (user != null && !user.pending.isEmpty()) {
            for (CspNode reply : replies) {
                reply.child("TransactionDescriptor").add("Poll", "T");
            }
        }
        notifyAll();
        return message(sessionId, replies);
    }

    /** Answer to one primitive of a logged-in user (null = none); Polling adds the queued ones itself. */
    private CspNode dispatch(Account me, CspNode primitive, List<CspNode> replies) {
        switch (primitive.name) {
            case "ClientCapability-Request": return capability(primitive);
            case "Service-Request": return service(primitive);
            case "KeepAlive-Request": return keepAlive(primitive);
            case "Logout-Request": return logout(me);
            case "Polling-Request":
                replies.addAll(me.pending);
                me.pending.clear();
                if (me.disconnecting) {
                    endSession(me);
                }
                return replies.isEmpty() ? status("200", null) : null;
            case "GetList-Request": return getList(me);
            case "ListManage-Request": return listManage(me, primitive);
            case "UpdatePresence-Request": return updatePresence(me, primitive);
            case "GetPresence-Request": return getPresence(me, primitive);
            case "SubscribePresence-Request": return subscribe(me, primitive, true);
            case "UnsubscribePresence-Request": return subscribe(me, primitive, false);
            case "PresenceAuth-User": return presenceAuth(me, primitive);
            case "GetBlockedList-Request": return getBlocked(me);
            case "BlockEntity-Request": return block(me, primitive);
            case "Search-Request": return search(primitive);
            case "SendMessage-Request": return sendMessage(me, primitive);
            case "MessageDelivered": return delivered(me, primitive);
            case "Status": return status("200", null); // a client's acknowledgement of a queued transaction
            default: return status("405", "Service not supported: " + primitive.name);
        }
    }

    private CspNode login(CspNode primitive) {
        String userId = primitive.text("UserID");
        if (userId == null || userId.trim().isEmpty()) {
            // No user id: the network would know the phone's number; the stand-in hands out a new one.
            userId = "wv:+1555" + next() + "@127.0.0.1";
        }
        Account account = account(userId);
        if (account.sessionId != null) {
            sessions.remove(account.sessionId);
        }
        account.registered = true;
        account.sessionId = "S" + next() + Long.toHexString(System.nanoTime() & 0xffffff);
        sessions.put(account.sessionId, account);
        setOnline(account, true);
        if (!account.pending.isEmpty()) {
            onPending.accept(account);
        }
        CspNode response = new CspNode("Login-Response");
        response.add("UserID", account.id);
        response.add(result("200", null));
        response.add("SessionID", account.sessionId);
        response.add("KeepAliveTime", keepAliveTime(primitive.text("TimeToLive")));
        return response;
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
        me.pending.removeIf(transaction -> !primitive(transaction).name.equals("NewMessage") && !primitive(transaction).name.equals("PresenceAuth-Request"));
        setOnline(me, false);
    }

    /** Ends a user's session from the server side: a Disconnect is queued; the session ends once it is polled. */
    public synchronized void disconnect(String userId) {
        Account account = find(userId);
        if (account != null && account.sessionId != null) {
            account.disconnecting = true;
            queue(account, new CspNode("Disconnect").add(result("200", "Disconnected by the server")));
        }
    }

    private CspNode capability(CspNode primitive) {
        CspNode response = new CspNode("ClientCapability-Response");
        CspNode agreed = response.add("AgreedCapabilityList");
        CspNode asked = primitive.child("CapabilityList");
        boolean tcpAsked = false;
        if (asked != null) {
            for (CspNode child : asked.children) {
                if (child.name.equals("SupportedCIRMethod")) {
                    tcpAsked |= "STCP".equals(child.text);
                } else if (!child.name.equals("TCPAddress") && !child.name.equals("TCPPort") && !child.name.equals("UDPPort")) {
                    agreed.add(child);
                }
            }
        }
        if (cirPort > 0 && tcpAsked) {
            agreed.add("SupportedCIRMethod", "STCP");
            agreed.add("TCPAddress", "127.0.0.1");
            agreed.add("TCPPort", Integer.toString(cirPort));
        }
        return response;
    }

    private static final String[] FEATURES = { "FundamentalFeat", "PresenceFeat", "IMFeat" };

    private CspNode service(CspNode primitive) {
        CspNode response = new CspNode("Service-Response").add(result("200", null));
        CspNode functions = response.add("Functions").add("WVCSPFeat");
        CspNode asked = primitive.find("Functions/WVCSPFeat");
        for (String feature : FEATURES) {
            if (asked == null || asked.child(feature) != null) {
                functions.add(feature);
            }
        }
        if ("T".equals(primitive.text("AllFunctionsRequest"))) {
            CspNode all = response.add("AllFunctions").add("WVCSPFeat");
            for (String feature : FEATURES) {
                all.add(feature);
            }
        }
        return response;
    }

    private CspNode keepAlive(CspNode primitive) {
        return new CspNode("KeepAlive-Response").add(result("200", null)).add("KeepAliveTime", keepAliveTime(primitive.text("TimeToLive")));
    }

    /** The time to live the client asked for, within what the client accepts (301..604799 s); 1800 when not given. */
    private static String keepAliveTime(String ttl) {
        long seconds;
        try {
            seconds = Long.parseLong(ttl);
        } catch (NumberFormatException | NullPointerException e) {
            seconds = 1800;
        }
        return Long.toString(Math.max(301, Math.min(604799, seconds)));
    }

    // ---- contact lists ----

    private CspNode getList(Account me) {
        CspNode response = new CspNode("GetList-Response");
        response.add(result("200", null));
        for (String id : me.lists.keySet()) {
            response.add("ContactList", id);
        }
        response.add("DefaultContactList", me.defaultList());
        return response;
    }

    /** A contact list by id; like user ids, list ids match with or without "wv:" and in any case. */
    private static Map<String, String> list(Account me, String listId) {
        for (Map.Entry<String, Map<String, String>> entry : me.lists.entrySet()) {
            if (key(entry.getKey()).equals(key(listId))) {
                return entry.getValue();
            }
        }
        return null;
    }

    private CspNode listManage(Account me, CspNode primitive) {
        String listId = primitive.text("ContactList");
        Map<String, String> members = listId == null ? me.contacts() : list(me, listId);
        if (members == null) {
            return new CspNode("ListManage-Response").add(result("700", "Contact list does not exist"));
        }
        CspNode add = primitive.child("AddNickList");
        for (CspNode nick : add == null ? List.<CspNode>of() : add.all("NickName")) {
            String id = nick.text("UserID");
            if (id == null) {
                continue;
            }
            Account other = account(id);
            boolean isNew = !members.containsKey(other.id);
            members.put(other.id, nick.text("Name") != null ? nick.text("Name") : "");
            if (isNew && other != me && !other.granted.contains(me.id) && !other.blocked.contains(me.id)) {
                queue(other, new CspNode("PresenceAuth-Request").add("UserID", me.id));
            }
        }
        CspNode remove = primitive.child("RemoveNickList");
        for (CspNode user : remove == null ? List.<CspNode>of() : remove.all("UserID")) {
            Account other = find(user.text);
            members.remove(other == null ? user.text : other.id);
        }
        CspNode response = new CspNode("ListManage-Response").add(result("200", null));
        CspNode nicks = response.add("NickList");
        for (Map.Entry<String, String> entry : members.entrySet()) {
            nicks.add("NickName").add("Name", entry.getValue()).add("UserID", entry.getKey());
        }
        return response;
    }

    // ---- presence ----

    private void setOnline(Account account, boolean online) {
        account.online = online;
        CspNode status = new CspNode("OnlineStatus");
        status.add("Qualifier", "T").add("PresenceValue", online ? "T" : "F");
        account.presence.put("OnlineStatus", status);
        notifyWatchers(account);
    }

    /** May watcher see who's presence? Oneself always; others once who accepted them. */
    private static boolean allowed(Account who, Account watcher) {
        return who == watcher || (who.granted.contains(watcher.id) && !who.blocked.contains(watcher.id));
    }

    private CspNode presenceOf(Account account) {
        CspNode presence = new CspNode("Presence");
        presence.add("UserID", account.id);
        CspNode sub = presence.add("PresenceSubList");
        for (CspNode attr : account.presence.values()) {
            sub.add(attr);
        }
        return presence;
    }

    private void notifyWatchers(Account account) {
        for (String watcherId : account.watchers) {
            Account watcher = find(watcherId);
            if (watcher != null && watcher.sessionId != null && allowed(account, watcher)) {
                queue(watcher, new CspNode("PresenceNotification-Request").add(presenceOf(account)));
            }
        }
    }

    private CspNode updatePresence(Account me, CspNode primitive) {
        CspNode sub = primitive.child("PresenceSubList");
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
        CspNode picturePresence = new CspNode("PicturePresence").add("Qualifier", "T");
        picturePresence.add("PresenceValue").add("ReferredContent", baseUrl + "/avatar/" + name).add("ContentType", type != null ? type : "image/jpeg");
        return picturePresence;
    }

    /** The users a presence request names: User/UserID elements, or the members of ContactList elements. */
    private List<Account> targets(Account me, CspNode primitive) {
        List<Account> out = new ArrayList<>();
        for (CspNode user : primitive.deep("UserID")) {
            if (user.text != null) {
                out.add(account(user.text));
            }
        }
        for (CspNode contactList : primitive.all("ContactList")) {
            Map<String, String> members = contactList.text == null ? null : list(me, contactList.text);
            for (String id : members == null ? Set.<String>of() : members.keySet()) {
                out.add(account(id));
            }
        }
        return out;
    }

    private CspNode getPresence(Account me, CspNode primitive) {
        CspNode response = new CspNode("GetPresence-Response").add(result("200", null));
        for (Account account : targets(me, primitive)) {
            if (allowed(account, me)) {
                response.add(presenceOf(account));
            } else {
                response.add("Presence").add("UserID", account.id).add("PresenceSubList");
            }
        }
        return response;
    }

    private CspNode subscribe(Account me, CspNode primitive, boolean on) {
        for (Account account : targets(me, primitive)) {
            if (on) {
                account.watchers.add(me.id);
                if (allowed(account, me)) {
                    queue(me, new CspNode("PresenceNotification-Request").add(presenceOf(account)));
                }
            } else {
                account.watchers.remove(me.id);
            }
        }
        return status("200", null);
    }

    private CspNode presenceAuth(Account me, CspNode primitive) {
        String who = primitive.text("UserID");
        if (who == null) {
            return status("400", "UserID missing");
        }
        Account other = account(who);
        if ("T".equals(primitive.text("Acceptance"))) {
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
        CspNode response = new CspNode("GetBlockedList-Response").add(result("200", null));
        CspNode blockList = response.add("BlockList");
        blockList.add("InUse", "T");
        CspNode list = blockList.add("EntityList");
        for (String id : me.blocked) {
            list.add("UserID", id);
        }
        return response;
    }

    private CspNode block(Account me, CspNode primitive) {
        CspNode blockList = primitive.child("BlockList");
        if (blockList != null) {
            CspNode add = blockList.child("AddList");
            for (CspNode user : add == null ? List.<CspNode>of() : add.all("UserID")) {
                me.blocked.add(account(user.text).id);
            }
            CspNode remove = blockList.child("RemoveList");
            for (CspNode user : remove == null ? List.<CspNode>of() : remove.all("UserID")) {
                Account other = find(user.text);
                me.blocked.remove(other == null ? user.text : other.id);
            }
        }
        return status("200", null);
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    private CspNode search(CspNode primitive) {
        List<String> found = new ArrayList<>();
        for (CspNode pair : primitive.all("SearchPairList")) {
            String element = pair.text("SearchElement");
            String value = pair.text("SearchString");
            if (value == null || value.isEmpty()) {
                continue;
            }
            for (Account account : accounts.values()) {
                String local = key(account.id).split("@")[0];
                boolean match;
                if ("USER_MOBILE_NUMBER".equals(element)) {
                    // the same number, with or without a country code in front
                    String localDigits = digits(local), valueDigits = digits(value);
                    match = !valueDigits.isEmpty() && (localDigits.equals(valueDigits) || (valueDigits.length() >= 7 && localDigits.endsWith(valueDigits)) || (localDigits.length() >= 7 && valueDigits.endsWith(localDigits)));
                } else {
                    match = key(account.id).contains(key(value));
                }
                if (match && account.registered && !found.contains(account.id)) {
                    found.add(account.id);
                }
            }
        }
        CspNode response = new CspNode("Search-Response").add(result("200", null));
        response.add("SearchID", next());
        response.add("SearchFindings", Integer.toString(found.size()));
        response.add("CompletionFlag", "T");
        if (!found.isEmpty()) {
            CspNode results = response.add("SearchResult");
            for (String id : found) {
                results.add("User").add("UserID", id);
            }
        }
        return response;
    }

    // ---- messages ----

    private CspNode sendMessage(Account me, CspNode primitive) {
        CspNode info = primitive.child("MessageInfo");
        if (info == null) {
            return new CspNode("SendMessage-Response").add(result("400", "MessageInfo missing"));
        }
        String text = primitive.text("ContentData");
        String type = info.text("ContentType") != null ? info.text("ContentType") : "text/plain";
        CspNode recipients = info.child("Recipient");
        List<CspNode> to = recipients == null ? List.of() : recipients.deep("UserID");
        if (to.isEmpty()) {
            return new CspNode("SendMessage-Response").add(result("531", "Unknown recipient"));
        }
        String id = next();
        String code = "200";
        for (CspNode user : to) {
            Account other = account(user.text);
            Message message = new Message(id, me.id, other.id, type, text);
            messages.add(message);
            if (other.blocked.contains(me.id)) {
                code = "532";
                continue;
            }
            CspNode newMessage = new CspNode("NewMessage");
            CspNode messageInfo = newMessage.add("MessageInfo");
            messageInfo.add("MessageID", id);
            messageInfo.add("ContentType", type);
            messageInfo.add("ContentSize", Integer.toString(text == null ? 0 : text.length()));
            messageInfo.add("Recipient").add("User").add("UserID", other.id);
            messageInfo.add("Sender").add("User").add("UserID", me.id);
            messageInfo.add("DateTime", java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                    .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
            newMessage.add("ContentData", text);
            queue(other, newMessage);
        }
        return new CspNode("SendMessage-Response").add(result(code, code.equals("532") ? "Blocked by the recipient" : null)).add("MessageID", id);
    }

    private CspNode delivered(Account me, CspNode primitive) {
        String id = primitive.text("MessageID");
        for (Message message : messages) {
            if (message.id.equals(id) && key(message.to).equals(key(me.id))) {
                message.delivered = true;
            }
        }
        return status("200", null);
    }

    /** Queues a server-initiated transaction for the user's next poll. */
    public synchronized void queue(Account account, CspNode primitive) {
        account.pending.add(transaction("Request", next(), primitive));
        onPending.accept(account);
    }

    // ---- for tests (read Account fields under synchronized (service), or use these copies) ----

    /** Messages sent by the user, oldest first. */
    public synchronized List<Message> sentBy(String userId) {
        List<Message> out = new ArrayList<>();
        for (Message message : messages) {
            if (key(message.from).equals(key(userId))) {
                out.add(message);
            }
        }
        return out;
    }

    /** A copy of the user's default contact list (member id -> nickname); empty for an unknown user. */
    public synchronized Map<String, String> contactsOf(String userId) {
        Account account = find(userId);
        return account == null ? Map.of() : new LinkedHashMap<>(account.contacts());
    }

    /** A copy of the user's block list. */
    public synchronized List<String> blockedBy(String userId) {
        Account account = find(userId);
        return account == null ? List.of() : new ArrayList<>(account.blocked);
    }

    /** Ids of the users with a session now. */
    public synchronized List<String> loggedIn() {
        List<String> out = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (account.sessionId != null) {
                out.add(account.id);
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
        Account account = find(userId);
        return account != null && account.sessionId != null;
    }
}
