package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.wv.WV;
import org.xmlpull.v1.XmlPullParser;

/**
 * Writes WV CSP 1.2 requests in WBXML through kxml2 with the WV tag tables.
 * Request.encode makes one encoder per request: each
 * request method returns one Transaction as a small WBXML document, and pack copies those into
 * one WV-CSP-Message.
 */
public final class RequestEncoder {

    private static final String CSP_NS = "xmlns=http://www.openmobilealliance.org/DTD/WV-CSP";
    private static final String TRC_NS = "xmlns=http://www.openmobilealliance.org/DTD/WV-TRC";

    private final String transactionId;
    // A login goes out of session (Outband); a polling request names the session it was given.
    private boolean outband;
    private String sessionId;
    private WbxmlSerializer out;
    private ByteArrayOutputStream buffer;
    private String primitive;

    public RequestEncoder(String transactionId) {
        this.transactionId = transactionId;
    }

    private static WbxmlSerializer createSerializer(ByteArrayOutputStream buffer) throws IOException {
        WbxmlSerializer serializer = new WbxmlSerializer();
        String[][] pages = {WV.tagTablePage0, WV.tagTablePage1, WV.tagTablePage2, WV.tagTablePage3,
                WV.tagTablePage4, WV.tagTablePage5, WV.tagTablePage6, WV.tagTablePage7, WV.tagTablePage8,
                WV.tagTablePage9, WV.tagTablePageA};
        for (int page = 0; page < pages.length; ++page) {
            serializer.setTagTable(page, pages[page]);
        }
        serializer.setAttrStartTable(0, WV.attrStartTable);
        serializer.setOutput(buffer, "UTF-8");
        serializer.startDocument("UTF-8", null);
        return serializer;
    }

    // Opens Transaction, TransactionDescriptor and TransactionContent, then the primitive.
    private void begin(String mode, String name) throws IOException {
        this.buffer = new ByteArrayOutputStream();
        this.out = createSerializer(this.buffer);
        this.primitive = name;
        this.out.startTag(null, "Transaction");
        this.out.startTag(null, "TransactionDescriptor");
        this.leaf("TransactionMode", mode);
        this.leaf("TransactionID", this.transactionId);
        this.out.endTag(null, "TransactionDescriptor");
        this.out.startTag(null, "TransactionContent");
        this.out.startTag(null, name);
    }

    private byte[] end() throws IOException {
        this.out.endTag(null, this.primitive);
        this.out.endTag(null, "TransactionContent");
        this.out.endTag(null, "Transaction");
        this.out.endDocument();
        return this.buffer.toByteArray();
    }

    private void open(String name) throws IOException {
        this.out.startTag(null, name);
    }

    private void close(String name) throws IOException {
        this.out.endTag(null, name);
    }

    // An element with text; null or "" gives an empty element.
    private void leaf(String name, String value) throws IOException {
        this.out.startTag(null, name);
        if (value != null && value.length() > 0) {
            this.out.text(value);
        }
        this.out.endTag(null, name);
    }

    // Leaves out an element whose value is null or "".
    private void optional(String name, String value) throws IOException {
        if (value != null && value.length() > 0) {
            this.leaf(name, value);
        }
    }

    // WV WBXML sends integers as opaque big-endian bytes; a value that is no number is left out.
    private void integer(String name, String value) throws IOException {
        long number;
        try {
            number = Long.parseLong(value.trim());
        } catch (Exception e) {
            return;
        }
        int length = 1;
        while (length < 8 && (number >>> (8 * length)) != 0) {
            ++length;
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; ++i) {
            bytes[i] = (byte) (number >>> (8 * (length - 1 - i)));
        }
        this.out.startTag(null, name);
        this.out.writeWapExtension(Wbxml.OPAQUE, bytes);
        this.out.endTag(null, name);
    }

    private void flag(String name, boolean value) throws IOException {
        this.leaf(name, value ? "T" : "F");
    }

    private void clientId() throws IOException {
        this.open("ClientID");
        this.leaf("URL", ImpsClient.getStringSetting((short) 31));
        this.close("ClientID");
    }

    private void users(String userId, String[] userIds) throws IOException {
        if (userId != null && userId.length() > 0) {
            this.user(userId);
        }
        if (userIds != null) {
            for (int i = 0; i < userIds.length; ++i) {
                this.user(userIds[i]);
            }
        }
    }

    private void user(String userId) throws IOException {
        this.open("User");
        this.leaf("UserID", userId);
        this.close("User");
    }

    // One presence attribute with the qualifier T.
    private void attribute(String name, String child, String value) throws IOException {
        if (value != null && value.length() > 0) {
            this.open(name);
            this.leaf("Qualifier", "T");
            this.leaf(child, value);
            this.close(name);
        }
    }

    // Status acknowledging server transaction transactionId (the token is transactionId).
    public final byte[] statusResponse(String transactionId) {
        try {
            this.begin("Response", "Status");
            this.open("Result");
            this.integer("Code", "200");
            this.close("Result");
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * properties are (name, value) pairs sent in an ExtBlock; extras and domain are not sent, and
     * shared is not written.
     */
    public final byte[] login(String userId, String password, String[] extras, String domain, String timeToLive, String[] properties, ByteArrayOutputStream shared) {
        try {
            this.outband = true;
            this.begin("Request", "Login-Request");
            this.leaf("UserID", userId);
            this.clientId();
            this.leaf("Password", password);
            this.integer("TimeToLive", timeToLive);
            if (properties != null && properties.length > 0) {
                this.open("ExtBlock");
                for (int i = 0; i + 1 < properties.length; i += 2) {
                    this.open("Property");
                    this.optional("Name", properties[i]);
                    this.optional("Value", properties[i + 1]);
                    this.close("Property");
                }
                this.close("ExtBlock");
            }
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    public final byte[] logoutRequest(boolean keepOnline) {
        try {
            this.begin("Request", "Logout-Request");
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    public final byte[] getListRequest() {
        try {
            this.begin("Request", "GetList-Request");
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    // KeepAlive-Request; timeToLive is in seconds.
    public final byte[] keepAliveRequest(String timeToLive) {
        try {
            this.begin("Request", "KeepAlive-Request");
            this.integer("TimeToLive", timeToLive);
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    // Polling-Request in the session sessionId.
    public final byte[] pollingRequest(String sessionId) {
        try {
            this.sessionId = sessionId;
            this.begin("Request", "Polling-Request");
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    public final byte[] serviceRequest() {
        try {
            this.begin("Request", "Service-Request");
            this.clientId();
            this.open("Functions");
            this.open("WVCSPFeat");
            this.leaf("FundamentalFeat", null);
            this.leaf("PresenceFeat", null);
            this.leaf("IMFeat", null);
            this.close("WVCSPFeat");
            this.close("Functions");
            this.flag("AllFunctionsRequest", true);
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    public final byte[] capabilityRequest() {
        try {
            this.begin("Request", "ClientCapability-Request");
            this.clientId();
            this.open("CapabilityList");
            this.leaf("ClientType", "MOBILE_PHONE");
            this.leaf("InitialDeliveryMethod", "P");
            this.leaf("AcceptedContentType", "text/plain");
            this.leaf("SupportedBearer", "HTTP");
            this.leaf("SupportedCIRMethod", "STCP");
            this.leaf("SupportedCIRMethod", "SSMS");
            this.close("CapabilityList");
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    // Search-Request for element = value; the label is not sent.
    public final byte[] searchRequest(String element, String value, int limit, String label, int index) {
        try {
            this.begin("Request", "Search-Request");
            this.open("SearchPairList");
            this.leaf("SearchElement", element);
            this.leaf("SearchString", value);
            this.close("SearchPairList");
            this.integer("SearchLimit", Integer.toString(limit));
            this.integer("SearchIndex", Integer.toString(index));
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    // ListManage-Request: command "" only fetches the members, or AddNickList / RemoveNickList.
    public final byte[] listManageRequest(String command, String listId, String nickname, String userId) {
        try {
            this.begin("Request", "ListManage-Request");
            this.leaf("ContactList", listId);
            if ("AddNickList".equals(command)) {
                this.open("AddNickList");
                this.open("NickName");
                this.leaf("Name", nickname);
                this.leaf("UserID", userId);
                this.close("NickName");
                this.close("AddNickList");
            } else if ("RemoveNickList".equals(command)) {
                this.open("RemoveNickList");
                this.leaf("UserID", userId);
                this.close("RemoveNickList");
            }
            this.flag("ReceiveList", true);
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * UpdatePresence-Request in SessionClient.updatePresence's value order: online, availability,
     * alias, status text, picture url, …, client type, …, picture content (Base64) and its content
     * type. Empty values are not sent; the picture url and the flags are never set by a caller.
     */
    public final byte[] updatePresenceRequest(String online, String availability, String alias, String statusText, String pictureUrl, boolean includeInfo, String clientType, boolean includePicture, boolean includeMood, boolean includeStatus, String content, String contentType) {
        try {
            this.begin("Request", "UpdatePresence-Request");
            this.open("PresenceSubList");
            this.attribute("OnlineStatus", "PresenceValue", online);
            this.attribute("UserAvailability", "PresenceValue", availability);
            this.attribute("Alias", "PresenceValue", alias);
            this.attribute("StatusText", "PresenceValue", statusText);
            this.attribute("ClientInfo", "ClientType", clientType);
            if (content != null && content.length() > 0) {
                this.open("StatusContent");
                this.leaf("Qualifier", "T");
                this.leaf("DirectContent", content);
                this.leaf("ContentType", contentType);
                this.close("StatusContent");
            }
            this.close("PresenceSubList");
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    public final byte[] subscribeRequest(String userId, String[] userIds) {
        return this.presence("SubscribePresence-Request", userId, userIds);
    }

    public final byte[] unsubscribeRequest(String userId, String[] userIds) {
        return this.presence("UnsubscribePresence-Request", userId, userIds);
    }

    public final byte[] getPresenceRequest(String userId, String[] userIds) {
        return this.presence("GetPresence-Request", userId, userIds);
    }

    private byte[] presence(String name, String userId, String[] userIds) {
        try {
            this.begin("Request", name);
            this.users(userId, userIds);
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    // SendMessage-Request: sender, recipient, text, content type, message id (may be null).
    public final byte[] sendMessageRequest(String sender, String recipient, String content, String contentType, String messageId) {
        try {
            this.begin("Request", "SendMessage-Request");
            this.flag("DeliveryReport", false);
            this.open("MessageInfo");
            this.optional("MessageID", messageId);
            this.leaf("ContentType", contentType);
            this.integer("ContentSize", Integer.toString(content == null ? 0 : content.getBytes("UTF-8").length));
            this.open("Recipient");
            this.user(recipient);
            this.close("Recipient");
            this.open("Sender");
            this.user(sender);
            this.close("Sender");
            this.close("MessageInfo");
            this.leaf("ContentData", content);
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    public final byte[] getBlockedListRequest() {
        try {
            this.begin("Request", "GetBlockedList-Request");
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    // BlockEntity-Request: add is true to block userId, false to unblock it.
    public final byte[] blockEntityRequest(boolean inUse, boolean add, String userId) {
        try {
            this.begin("Request", "BlockEntity-Request");
            this.open("BlockList");
            this.flag("InUse", inUse);
            String list = add ? "AddList" : "RemoveList";
            this.open(list);
            this.leaf("UserID", userId);
            this.close(list);
            this.close("BlockList");
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    // MessageDelivered answering NewMessage transactionId (the token is transactionId).
    public final byte[] messageDelivered(String transactionId, String messageId) {
        try {
            this.begin("Response", "MessageDelivered");
            this.optional("MessageID", messageId);
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    // PresenceAuth-User: accept or deny the presence authorization userId asked for.
    public final byte[] presenceAuthUser(String userId, boolean accept) {
        try {
            this.begin("Request", "PresenceAuth-User");
            this.leaf("UserID", userId);
            this.flag("Acceptance", accept);
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    // SubscribePresence-Request for users and contact lists, with Auto-Subscribe.
    public final byte[] autoSubscribeRequest(String[] userIds, String[] listIds, boolean autoSubscribe) {
        try {
            this.begin("Request", "SubscribePresence-Request");
            this.users(null, userIds);
            if (listIds != null) {
                for (int i = 0; i < listIds.length; ++i) {
                    this.leaf("ContactList", listIds[i]);
                }
            }
            this.flag("Auto-Subscribe", autoSubscribe);
            return this.end();
        } catch (IOException e) {
            return null;
        }
    }

    // Types 3, 10, 11, 12, 14, 28, 29 and 34 have no builder in the program: nothing is sent.
    public final byte[] profile(String s0, boolean f0) {
        return null;
    }

    public final byte[] getAccountRegForm(String s0) {
        return null;
    }

    public final byte[] registerAccount(String s0, String s1, String s2, String[] o0, String s3) {
        return null;
    }

    public final byte[] registerIcqUin(String s0, String s1, String s2, String s3, boolean f0) {
        return null;
    }

    public final byte[] unregisterAccount(String s0) {
        return null;
    }

    public final byte[] generateAlphanumericAimUin(String s0) {
        return null;
    }

    public final byte[] generateAlphanumericIrcUin(String s0, String s1, String[] o0) {
        return null;
    }

    public final byte[] getIrcChannelProfile(boolean f0, boolean f1, boolean f2, boolean f3, String[] userIds, String[] listIds, boolean f4) {
        return null;
    }

    /**
     * The whole WV-CSP-Message: the session descriptor (Outband for a login, otherwise the session
     * id of key 3 or the one a polling request was given) and the transactions in order; null
     * slots are left out. shared is not used.
     */
    public final byte[] pack(byte[][] transactions, byte[] shared) {
        try {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            WbxmlSerializer serializer = createSerializer(message);
            serializer.startTag(null, "WV-CSP-Message");
            serializer.attribute(null, CSP_NS, "1.2");
            serializer.startTag(null, "Session");
            serializer.startTag(null, "SessionDescriptor");
            String session = this.sessionId != null ? this.sessionId : ImpsClient.getStringSetting((short) 3);
            serializer.startTag(null, "SessionType");
            serializer.text(this.outband ? "Outband" : "Inband");
            serializer.endTag(null, "SessionType");
            if (!this.outband && session != null && session.length() > 0) {
                serializer.startTag(null, "SessionID");
                serializer.text(session);
                serializer.endTag(null, "SessionID");
            }
            serializer.endTag(null, "SessionDescriptor");
            for (int i = 0; i < transactions.length; ++i) {
                if (transactions[i] == null) {
                    continue;
                }
                WbxmlParser parser = WV.createParser();
                parser.setInput(new ByteArrayInputStream(transactions[i]), null);
                for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
                    if (event == XmlPullParser.START_TAG) {
                        serializer.startTag(null, parser.getName());
                        if ("TransactionContent".equals(parser.getName())) {
                            serializer.attribute(null, TRC_NS, "1.2");
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        serializer.endTag(null, parser.getName());
                    } else if (event == XmlPullParser.TEXT) {
                        serializer.text(parser.getText());
                    } else if (event == WbxmlParser.WAP_EXTENSION) {
                        serializer.writeWapExtension(parser.getWapCode(), parser.getWapExtensionData());
                    }
                }
            }
            serializer.endTag(null, "Session");
            serializer.endTag(null, "WV-CSP-Message");
            serializer.endDocument();
            return message.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
