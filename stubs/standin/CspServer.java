/*
 * Stand-in for the operator's servers, in one small HTTP server on 127.0.0.1 (default port 18080):
 *  - POST /csp      the IMPS / Wireless Village CSP 1.2 server (WBXML; the work is in ImpsService);
 *  - GET /aoc       the Super SMS account (billing) server, ?action=inquiry|getaoc|subscribe:
 *                   a plain stand-in that answers "no account, not paid";
 *  - GET /gallery/  the avatar gallery: <n>/index.jpg for n = 1..6 (JPEG pictures drawn at startup),
 *                   as GalleryScreen reads them; anything else is 404 with an empty body;
 *  - GET /avatar/   avatars uploaded in UpdatePresence, at the URL given in presence.
 * Optional TCP CIR (push) listener when a CIR port is given (second argument).
 * Start: java -cp <classes>:kxml2-2.3.0.jar standin.CspServer [port] [cirPort]
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CspServer {
    public static final String CSP_TYPE = "application/vnd.wv.csp.wbxml";

    public final int port;
    public final ImpsService service;
    private final HttpServer http;
    private final Map<String, byte[]> gallery = new LinkedHashMap<>();
    private ServerSocket cirSocket;
    private final Map<String, OutputStream> cirClients = new ConcurrentHashMap<>();
    public boolean verbose = true;

    private CspServer(int port, int cirPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, port), 0);
        this.port = http.getAddress().getPort();
        service = new ImpsService("http://127.0.0.1:" + this.port);
        makeGallery();
        http.createContext("/csp", this::csp);
        http.createContext("/aoc", this::aoc);
        http.createContext("/gallery/", ex -> picture(ex, gallery.get(ex.getRequestURI().getPath().substring("/gallery/".length()))));
        http.createContext("/avatar/", ex -> picture(ex, service.avatar(ex.getRequestURI().getPath().substring("/avatar/".length()))));
        http.setExecutor(Executors.newCachedThreadPool());
        if (cirPort > 0) {
            startCir(local, cirPort);
        }
    }

    /** Starts a server (port 0 = any free port; see {@link #port}). */
    public static CspServer start(int port) throws IOException {
        return start(port, 0);
    }

    public static CspServer start(int port, int cirPort) throws IOException {
        CspServer server = new CspServer(port, cirPort);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        try {
            if (cirSocket != null) {
                cirSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int cir = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        CspServer server = start(port, cir);
        System.out.println("stand-in server on " + server.url() + "  (/csp, /aoc, /gallery/, /avatar/"
                + (cir > 0 ? ", TCP CIR on 127.0.0.1:" + cir : "") + ")");
    }

    // ---- /csp ----

    private void csp(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        CspNode request;
        try {
            request = CspNode.fromWbxml(body);
        } catch (IOException e) {
            log("csp: undecodable request (" + body.length + " bytes): " + e.getMessage());
            send(ex, 400, "text/plain", ("not a WBXML WV-CSP message: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        CspNode reply = service.handle(request);
        if (verbose) {
            log("csp: " + summary(request) + " -> " + summary(reply));
        }
        send(ex, 200, CSP_TYPE, reply.toWbxml());
    }

    private static String summary(CspNode message) {
        StringBuilder sb = new StringBuilder();
        CspNode session = message.child("Session");
        if (session == null) {
            return message.name;
        }
        sb.append('[').append(session.text("SessionDescriptor/SessionID")).append(']');
        for (CspNode transaction : session.all("Transaction")) {
            CspNode primitive = ImpsService.primitive(transaction);
            sb.append(' ').append(primitive == null ? "?" : primitive.name);
            String code = primitive == null ? null : primitive.text("Result/Code");
            if (code != null) {
                sb.append(' ').append(code);
            }
            if (primitive != null && primitive.name.startsWith("Login-")) {
                sb.append(" user=").append(primitive.text("UserID"));
            }
            sb.append('#').append(transaction.text("TransactionDescriptor/TransactionID"));
            if (transaction.text("TransactionDescriptor/Poll") != null) {
                sb.append(" Poll=").append(transaction.text("TransactionDescriptor/Poll"));
            }
        }
        return sb.toString();
    }

    // ---- /aoc: Super SMS account server stand-in ----

    private void aoc(HttpExchange ex) throws IOException {
        // Every action (inquiry, getaoc, subscribe) gets result code 4040 on line 0: no account.
        // The program reports it as "no account" for an inquiry and as an error otherwise; the
        // headers it reads say no time left, no credit and no auto-renewal.
        String body = "4040\n";
        ex.getResponseHeaders().add("X-Expiry-Minutes", "0");
        ex.getResponseHeaders().add("X-Credits", "0");
        ex.getResponseHeaders().add("X-Auto-Renew", "F");
        log("aoc: " + ex.getRequestURI().getRawQuery() + " -> " + body.trim());
        send(ex, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    // ---- pictures ----

    private static final Color[] COLORS = { new Color(0x2e86de), new Color(0xee5253), new Color(0x10ac84),
        new Color(0xff9f43), new Color(0x8854d0), new Color(0x576574) };

    /** Draws the gallery: <n>/index.jpg for n = 1..6, a 64x64 face each. */
    private void makeGallery() throws IOException {
        for (int i = 0; i < COLORS.length; i++) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 64, 64);
            g.setColor(COLORS[i]);
            g.fillOval(4, 4, 56, 56);
            g.setColor(Color.WHITE);
            g.fillOval(20, 20, 8, 8);
            g.fillOval(36, 20, 8, 8);
            g.setStroke(new java.awt.BasicStroke(3));
            int h = 24 - 6 * (i % 4);
            g.drawArc(18, 44 - h / 2, 28, h, 200, 140);
            g.dispose();
            gallery.put((i + 1) + "/index.jpg", jpeg(img));
        }
    }

    private static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private void picture(HttpExchange ex, byte[] data) throws IOException {
        log("get " + ex.getRequestURI() + (data == null ? " -> 404" : " -> " + data.length + " bytes"));
        if (data == null) {
            // empty body: the gallery reads an empty answer as "no more pictures"
            ex.sendResponseHeaders(404, -1);
            ex.close();
        } else {
            send(ex, 200, "image/jpeg", data);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }

    // ---- optional TCP CIR ----

    /**
     * The client connects to the TCPAddress/TCPPort agreed in ClientCapability-Response and sends one
     * line "HELO <SessionID>"; when something is queued for that session the server writes
     * "WVCI 1.2 <SessionID>" and the client polls.
     */
    private void startCir(InetAddress local, int cirPort) throws IOException {
        cirSocket = new ServerSocket(cirPort, 10, local);
        service.cirPort = cirSocket.getLocalPort();
        service.onPending = a -> wake(a.sessionId);
        Thread acceptor = new Thread(() -> {
            while (!cirSocket.isClosed()) {
                try {
                    Socket socket = cirSocket.accept();
                    new Thread(() -> cirClient(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "cir");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void cirClient(Socket socket) {
        String session = null;
        try (socket) {
            InputStream in = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (c == '\n') {
                    String[] words = line.toString().trim().split("\\s+");
                    if (words.length >= 2 && words[0].equalsIgnoreCase("HELO")) {
                        session = words[1];
                        cirClients.put(session, socket.getOutputStream());
                        log("cir: session " + words[1] + " connected");
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException e) {
            // client gone
        }
        if (session != null) {
            cirClients.remove(session);
        }
    }

    private void wake(String sessionId) {
        OutputStream out = sessionId == null ? null : cirClients.get(sessionId);
        if (out != null) {
            try {
                out.write(("WVCI 1.2 " + sessionId + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                cirClients.remove(sessionId);
            }
        }
    }
}
