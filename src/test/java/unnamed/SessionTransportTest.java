package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.CspNode;
import standin.CspServer;

/**
 * The session transport against a small local HTTP server: paths under /missing answer 404, /920
 * answers a CSP Status 920 (the subscription hold), anything else 200 with the path as the body.
 */
public class SessionTransportTest extends PhoneTestCase {
    static String base;
    static final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    // per delivered reply: {path (the task's payload), Integer status, ImageLoader reply}
    static final List<Object[]> got = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void localServer() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.add(path);
            byte[] body = path.getBytes("UTF-8");
            if (path.endsWith("/920")) {
                CspNode m = new CspNode("WV-CSP-Message");
                CspNode t = m.add("Session").add("Transaction");
                t.add("TransactionContent").add("Status").add("Result").addInt("Code", 920);
                body = m.toWbxml();
            }
            ex.getResponseHeaders().add("Content-Type", path.endsWith("/920") ? CspServer.CSP_TYPE : "text/plain");
            ex.sendResponseHeaders(path.contains("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    static ImageFetchTask task(SessionClient s, String path, int height, String title) {
        ImageFetchTask t = new ImageFetchTask(new ImageFetcher[] {new ByteBlock(null)},
                (status, url, reply, payload) -> got.add(new Object[] {payload, status, reply}), path, title, s);
        t.configure(path.startsWith("http") ? path : base + path, (short) 0, (short) 0, (short) height, (short) 0, "text/plain");
        return t;
    }

    static List<Object> delivered(String prefix, int field) {
        List<Object> out = new ArrayList<>();
        synchronized (got) {
            for (Object[] g : got) {
                if (((String) g[0]).startsWith(prefix)) {
                    out.add(g[field]);
                }
            }
        }
        return out;
    }

    @Test
    public void whileHeldOnly32767GoesAndAfterFlushA32766RequestGoesFirst() throws Exception {
        SessionClient s = new SessionClient(AppController.current);
        SessionTransport transport = SessionTransport.forSession(s);
        transport.hold();
        ImageFetchTask a = task(s, "/q/a", 0, null), b = task(s, "/q/b", 0, null), d = task(s, "/q/d", 32766, null);
        transport.enqueue(a);
        transport.enqueue(b);
        transport.enqueue(task(s, "/q/c", 32767, null));
        transport.enqueue(d);
        waitFor("the 32767 request", () -> delivered("/q/", 0).size() == 1);
        Vector pending = new Vector();
        assertEquals(3, transport.fetchPending(s, pending));
        assertEquals(asList(d, a, b), pending);
        transport.flush();
        waitFor("all four", () -> delivered("/q/", 0).size() == 4);
        assertEquals(asList("/q/c", "/q/d", "/q/a", "/q/b"), delivered("/q/", 0));
        assertEquals(asList(0, 0, 0, 0), delivered("/q/", 1));
        ImageLoader reply = (ImageLoader) delivered("/q/a", 2).get(0);
        assertEquals("/q/a", new String(reply.data, "UTF-8"));
        assertEquals("text/plain", reply.headers[0]);
    }

    @Test
    public void failuresReport3000PlusTheTransactionIdElseTheHttpStatus() throws Exception {
        SessionTransport transport = SessionTransport.forSession(new SessionClient(AppController.current));
        transport.enqueue(task(null, "/missing/7", 0, "7"));
        transport.enqueue(task(null, "/missing/x", 0, null));
        transport.enqueue(task(null, "http://127.0.0.1:1/down", 0, null));
        waitFor("three failures", () -> delivered("/missing/", 1).size() + delivered("http", 1).size() == 3);
        assertEquals(asList(3007, 404, -1), asList(delivered("/missing/7", 1).get(0),
                delivered("/missing/x", 1).get(0), delivered("http", 1).get(0)));
        assertEquals(asList(null, null), delivered("/missing/", 2));
        assertNull(SessionTransport.download(base + "/missing/img", 100));
        assertNull(SessionTransport.download(base + "/big", 3));
        assertArrayEquals("/img".getBytes(), SessionTransport.download(base + "/img", 100));
        for (byte[] data : new byte[][] {{}, {-1}, {1, -2}, {0, 127, -128}, {5, 6, 7, 8}}) {
            assertEquals(Base64.getEncoder().encodeToString(data), SessionTransport.encode(data));
        }
    }

    @Test
    public void aReplyTheClientHoldsIsReportedAs3000WhenTheUserClosesTheAccountError() throws Exception {
        SessionClient s = new SessionClient(AppController.current);
        SessionTransport transport = SessionTransport.forSession(s);
        ImageFetchTask held = task(s, "/h/920", 0, null);
        held.slots = new ImpsClient[] {ImpsClient.current};
        MenuScreen before = screen();
        transport.enqueue(held);
        transport.enqueue(task(s, "/h/after", 0, null));
        // the 920 holds the transport; the account request (32767) still goes and its error is shown
        next(before);
        assertEquals(1, ImpsClient.current.state);
        assertEquals(asList(), delivered("/h/", 0));
        leftSoftKey();
        waitFor("both replies", () -> delivered("/h/", 0).size() == 2);
        assertEquals(asList(3000), delivered("/h/920", 1));
        assertEquals("920", ((CspMessage) delivered("/h/920", 2).get(0)).getStatus());
        assertEquals(asList(0), delivered("/h/after", 1));
        assertEquals(-1, ImpsClient.current.state);
        assertSame(before, screen());
    }
}
