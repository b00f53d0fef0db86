package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.wv.WV;
import org.xmlpull.v1.XmlPullParser;

/**
 * One transaction of a WBXML WV CSP reply, decoded with kxml2 and the WV tag tables. code is the
 * short code of the primitive; every element below it is put under its short code (or its full
 * name) with a String for a leaf and a Vector of the children's values otherwise. copy() gives the
 * next transaction of the same reply, or null after the last one.
 */
final class BinaryCspMessage extends CspMessage {

    // Element name (or "Parent/Element") -> short code; names not listed keep their full name.
    private static final Hashtable CODES = new Hashtable();

    static {
        String[] pairs = {
            "Login-Response", "RL", "ClientCapability-Response", "PC", "Service-Response", "QS",
            "GetList-Response", "LG", "ListManage-Response", "ML", "KeepAlive-Response", "AK",
            "Status", "ST", "Disconnect", "DI", "PresenceNotification-Request", "PN",
            "GetPresence-Response", "PG", "NewMessage", "NM", "PresenceAuth-Request", "PR",
            "GetBlockedList-Response", "BG", "Search-Response", "SR",
            "Result", "ST", "SessionID", "SI", "UserID", "UI", "Login-Response/UserID", "UID",
            "KeepAliveTime", "KA", "AgreedCapabilityList", "AP", "SupportedCIRMethod", "SC",
            "TCPAddress", "TA", "TCPPort", "TP", "DefaultContactList", "DC", "NickList", "UN",
            "Presence", "PR", "OnlineStatus", "OS", "UserAvailability", "UA", "Alias", "AI",
            "StatusText", "ST", "ClientType", "CT", "Sender", "SE", "ScreenName", "SN",
            "ContentData", "MC", "MessageID", "MI", "BlockList/EntityList", "BL", "SearchResult", "SR",
            "ExtBlock", "EXT", "Description", "DS", "URL", "UR"};
        for (int i = 0; i < pairs.length; i += 2) {
            CODES.put(pairs[i], pairs[i + 1]);
        }
    }

    private final int index;
    private boolean hasNext;
    private String transactionId;
    private String sessionId;

    /**
     * Decodes transaction number index of data. Data that kxml2 cannot read, or an index past the
     * last transaction, leaves code null, which makes the session drop the reply.
     */
    BinaryCspMessage(byte[] data, int index) {
        super(null, (short) 0);
        this.data = data;
        this.index = index;
        try {
            this.decode(this.read(data));
        } catch (Exception e) {
        }
    }

    // An element: name, text, child elements; parent is the parent's name.
    private static final class Node {
        String name;
        String parent;
        StringBuffer text = new StringBuffer();
        Vector children = new Vector();

        Node child(String name) {
            for (int i = 0; i < children.size(); ++i) {
                Node child = (Node) children.elementAt(i);
                if (child.name.equals(name)) {
                    return child;
                }
            }
            return null;
        }

        String text(String name) {
            Node child = this.child(name);
            return child == null ? null : child.text.toString();
        }

        // First element with this name below this one.
        Node find(String name) {
            for (int i = 0; i < children.size(); ++i) {
                Node child = (Node) children.elementAt(i);
                Node found = child.name.equals(name) ? child : child.find(name);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    private Node read(byte[] data) throws Exception {
        WbxmlParser parser = WV.createParser();
        parser.setInput(new ByteArrayInputStream(data), null);
        Vector stack = new Vector();
        Node root = null;
        for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
            Node top = stack.isEmpty() ? null : (Node) stack.lastElement();
            if (event == XmlPullParser.START_TAG) {
                Node node = new Node();
                node.name = parser.getName();
                if (top == null) {
                    root = node;
                } else {
                    node.parent = top.name;
                    top.children.addElement(node);
                }
                stack.addElement(node);
            } else if (event == XmlPullParser.END_TAG) {
                stack.removeElementAt(stack.size() - 1);
            } else if (top != null && event == XmlPullParser.TEXT) {
                top.text.append(parser.getText());
            } else if (top != null && event == WbxmlParser.WAP_EXTENSION && parser.getWapExtensionData() instanceof byte[]) {
                // OPAQUE integer, big-endian
                byte[] bytes = (byte[]) parser.getWapExtensionData();
                long number = 0;
                for (int i = 0; i < bytes.length; ++i) {
                    number = (number << 8) | (bytes[i] & 0xff);
                }
                top.text.append(number);
            }
        }
        return root;
    }

    private void decode(Node root) {
        Node session = root.child("Session");
        this.sessionId = session.child("SessionDescriptor") == null ? null : session.child("SessionDescriptor").text("SessionID");
        Vector transactions = new Vector();
        for (int i = 0; i < session.children.size(); ++i) {
            Node child = (Node) session.children.elementAt(i);
            if (child.name.equals("Transaction")) {
                transactions.addElement(child);
            }
        }
        if (this.index >= transactions.size()) {
            return;
        }
        this.hasNext = this.index + 1 < transactions.size();
        Node transaction = (Node) transactions.elementAt(this.index);
        Node descriptor = transaction.child("TransactionDescriptor");
        if (descriptor != null) {
            this.transactionId = descriptor.text("TransactionID");
            this.flagged = "T".equals(descriptor.text("Poll"));
        }
        Node content = transaction.child("TransactionContent");
        if (content == null || content.children.isEmpty()) {
            return;
        }
        Node primitive = (Node) content.children.elementAt(0);
        // A Login-Response carries the new session id itself.
        if (this.sessionId == null && primitive.find("SessionID") != null) {
            this.sessionId = primitive.find("SessionID").text.toString();
        }
        this.text = primitive.name;
        this.flatten(primitive);
        this.code = key(primitive);
    }

    private static String key(Node node) {
        String code = (String) CODES.get(node.parent + "/" + node.name);
        if (code == null) {
            code = (String) CODES.get(node.name);
        }
        return code == null ? node.name : code;
    }

    /**
     * Puts every element below node under its key. Presence elements are gathered into one PR
     * Vector (even a single one) and not walked into.
     */
    private void flatten(Node node) {
        for (int i = 0; i < node.children.size(); ++i) {
            Node child = (Node) node.children.elementAt(i);
            String key = key(child);
            if (key.equals("PR")) {
                Vector presences = (Vector) this.get("PR");
                if (presences == null) {
                    presences = new Vector();
                    this.put("PR", presences);
                }
                presences.addElement(value(child));
                continue;
            }
            this.put(key, value(child));
            this.flatten(child);
        }
    }

    /**
     * A leaf is its text, except that PresenceSubList, AgreedCapabilityList, NickList, EntityList
     * and SearchResult are always a Vector, even when empty. Result is [code] or [code,
     * [description]]. The children of PresenceSubList, AgreedCapabilityList and of a PresenceValue
     * with elements are named: [key, value] each, or [key, values of its children...]. Any other
     * element is the Vector of its children's values.
     */
    private static Object value(Node node) {
        boolean named = node.name.equals("PresenceSubList") || node.name.equals("AgreedCapabilityList");
        boolean list = named || node.name.equals("NickList") || node.name.equals("EntityList") || node.name.equals("SearchResult");
        if (node.children.isEmpty() && !list) {
            return node.text.toString();
        }
        Vector values = new Vector();
        if (node.name.equals("Result")) {
            values.addElement(node.text("Code"));
            if (node.child("Description") != null) {
                Vector description = new Vector();
                description.addElement(node.text("Description"));
                values.addElement(description);
            }
            return values;
        }
        named = named || node.name.equals("PresenceValue");
        for (int i = 0; i < node.children.size(); ++i) {
            Node child = (Node) node.children.elementAt(i);
            if (!named) {
                values.addElement(value(child));
                continue;
            }
            Vector pair = new Vector();
            pair.addElement(key(child));
            if (child.children.isEmpty()) {
                pair.addElement(child.text.toString());
            }
            for (int j = 0; j < child.children.size(); ++j) {
                pair.addElement(value((Node) child.children.elementAt(j)));
            }
            values.addElement(pair);
        }
        return values;
    }

    public final String getType() {
        return this.transactionId;
    }

    public final String getId() {
        return this.sessionId;
    }

    public final CspMessage copy() {
        if (!this.hasNext) {
            return null;
        }
        return new BinaryCspMessage(this.data, this.index + 1);
    }
}
