package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import standin.CspNode;

/** Request.encode / RequestEncoder and BinaryCspMessage: the WBXML shapes of /work/tools/protocol.md. */
public class CspCodecTest extends PhoneTestCase {
    private static CspNode encode(Request r) throws Exception {
        return CspNode.fromWbxml(Request.encode(new Request[] {r}, (short) 2));
    }

    @Test
    public void loginGoesOutbandAndEveryOtherRequestCarriesItsTokenAndTheSession() throws Exception {
        ImpsClient.setStringSetting((short) 3, "sid-3");
        Request login = new Request((short) 1, new String[] {"me", "pw", "", "600"}, null, null, new Object[] {new String[0], null});
        CspNode m = encode(login);
        assertEquals("Outband", m.text("Session/SessionDescriptor/SessionType"));
        assertNull(m.find("Session/SessionDescriptor/SessionID"));
        assertEquals(login.token, m.text("Session/Transaction/TransactionDescriptor/TransactionID"));
        assertEquals("600", m.text("Session/Transaction/TransactionContent/Login-Request/TimeToLive"));
        Request ack = new Request((short) 0, new String[] {"srv9"}, null, null, null);
        m = encode(ack);
        assertEquals("sid-3", m.text("Session/SessionDescriptor/SessionID"));
        assertEquals("srv9", m.text("Session/Transaction/TransactionDescriptor/TransactionID"));
        assertEquals("Response", m.text("Session/Transaction/TransactionDescriptor/TransactionMode"));
        // the client's own decoder reads what the encoder wrote, OPAQUE integers as decimal text
        Request send = new Request((short) 19, new String[] {"me", "you", "h\u00e4llo", "text/plain", null}, null, null, null);
        CspMessage sent = CspMessage.parse(Request.encode(new Request[] {send}, (short) 2));
        assertEquals("SendMessage-Request", sent.code);
        assertEquals(send.token, sent.getType());
        assertEquals("sid-3", sent.getId());
        assertEquals("6", sent.get("ContentSize"));
        assertEquals("h\u00e4llo", sent.get("MC"));
        assertNull(sent.copy());
    }

    @Test
    public void aReplyDecodesTransactionByTransactionIntoTheKeysTheSessionReads() throws Exception {
        CspNode rl = new CspNode("Login-Response").add("UserID", "wv:me");
        rl.add("Result").addInt("Code", 200).add("Description", "fine");
        rl.add("SessionID", "s1").addInt("KeepAliveTime", 600);
        CspNode pn = new CspNode("PresenceNotification-Request");
        CspNode online = pn.add("Presence").add("UserID", "u1").add("PresenceSubList").add("OnlineStatus");
        online.add("Qualifier", "T").add("PresenceValue", "T");
        pn.add("Presence").add("UserID", "u2").add("PresenceSubList");
        CspNode ml = new CspNode("ListManage-Response");
        ml.add("Result").add("Code", "201");
        ml.add("NickList").add("NickName").add("Name", "nick").add("UserID", "u3");
        CspNode bg = new CspNode("GetBlockedList-Response");
        bg.add("BlockList").add("InUse", "T").add("EntityList");
        CspNode pc = new CspNode("ClientCapability-Response");
        pc.add("AgreedCapabilityList").add("SupportedCIRMethod", "STCP").add("TCPPort", "5000");
        CspNode reply = new CspNode("WV-CSP-Message");
        CspNode session = reply.add("Session");
        int id = 0;
        for (CspNode primitive : new CspNode[] {rl, pn, ml, bg, pc}) {
            CspNode t = session.add("Transaction");
            t.add("TransactionDescriptor").add("TransactionID", "t" + ++id);
            t.add("TransactionContent").add(primitive);
        }
        CspMessage m = CspMessage.parse(reply.toWbxml());
        assertEquals(asList("RL", "t1", "s1", "200", "fine", "wv:me", null, "600"),
                asList(m.code, m.getType(), m.getId(), m.getStatus(), m.getSecondaryStatus(), m.get("UID"), m.get("UI"), m.get("KA")));
        m = m.copy();
        assertEquals(asList("PN", "t2"), asList(m.code, m.getType()));
        assertEquals(asList(asList("u1", asList(asList("OS", "T", "T"))), asList("u2", asList())), m.get("PR"));
        m = m.copy();
        assertEquals(asList("ML", "201", null, "u3", null), asList(m.code, m.getStatus(), m.getSecondaryStatus(), m.get("UI"), m.get("UID")));
        assertEquals(asList(asList("nick", "u3")), m.get("UN"));
        m = m.copy();
        assertEquals(asList("BG", Collections.emptyList()), asList(m.code, m.get("BL")));
        m = m.copy();
        assertEquals(asList(asList("SC", "STCP"), asList("TP", "5000")), m.get("AP"));
        assertNull(m.copy());
    }
}
