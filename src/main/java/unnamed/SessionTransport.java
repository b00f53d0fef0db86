package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP transport of a session. Requests are queued and sent one at a time by a sender
 * thread (ChannelTask mode 1); a receiver thread (ChannelTask mode 2) hands the replies to the
 * callbacks in the same order. A PollTimerTask ends a request that takes longer than the
 * TransactionTimeout (setting 22).
 */
public final class SessionTransport {

    /** True while the transport is stopped and its requests are being dropped. */
    public static boolean suppressErrors;

    private static final Hashtable transports = new Hashtable();
    private static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private final SessionClient session;
    private final Vector queue = new Vector();
    // replies waiting for the receiver: {task, Integer status, String url, ImageLoader reply}
    private final Vector results = new Vector();
    private Object owner;
    private boolean held;
    private ChannelTask sender;
    private ChannelTask receiver;
    private Timer timer;
    private PollTimerTask watchdog;
    private boolean timerScheduled;
    private boolean timerFired;
    private HttpConnection connection;
    private InputStream input;

    private SessionTransport(SessionClient session) {
        this.session = session;
    }

    public static synchronized SessionTransport forSession(SessionClient session) {
        SessionTransport transport = (SessionTransport) transports.get(session);
        if (transport == null) {
            transport = new SessionTransport(session);
            transports.put(session, transport);
        }
        return transport;
    }

    /**
     * A request re-sent after a hold (height 32766) goes first; all others go last.
     */
    public final void enqueue(ImageFetchTask task) {
        synchronized (queue) {
            if (task.height == 32766) {
                queue.insertElementAt(task, 0);
            } else {
                queue.addElement(task);
            }
        }
        wake(sender);
    }

    /**
     * Copies the session's requests not sent yet into out and returns how many there are.
     */
    public final int fetchPending(SessionClient session, Vector out) {
        int count = 0;
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                ImageFetchTask task = (ImageFetchTask) queue.elementAt(i);
                if (task.listener == session) {
                    out.addElement(task);
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Holds normal traffic; only requests with height 32767 go out until flush.
     */
    public final void hold() {
        synchronized (queue) {
            held = true;
        }
    }

    public final void flush() {
        synchronized (queue) {
            held = false;
        }
        wake(sender);
    }

    /**
     * Starts the sender, the receiver and the timer unless they run already.
     */
    public final synchronized void load() {
        suppressErrors = false;
        if (sender == null) {
            timer = new Timer();
            sender = new ChannelTask(this, 1);
            receiver = new ChannelTask(this, 2);
            new Thread(sender).start();
            new Thread(receiver).start();
        }
    }

    /**
     * The session that gets the replies of requests sent without a callback; null drops them.
     */
    public final void setOwner(Object owner) {
        this.owner = owner;
    }

    /**
     * Ends the threads and the request under way; queued requests and undelivered replies are
     * dropped.
     */
    public final synchronized void stop() {
        suppressErrors = true;
        if (sender != null) {
            sender.stop();
            receiver.stop();
            timer.cancel();
            sender = null;
            receiver = null;
            timer = null;
        }
        synchronized (queue) {
            queue.removeAllElements();
        }
        synchronized (results) {
            results.removeAllElements();
        }
        closeConnection(this);
    }

    public final void close() {
        stop();
        synchronized (SessionTransport.class) {
            transports.remove(session);
        }
    }

    private static void wake(ChannelTask thread) {
        if (thread != null) {
            thread.wakeUp();
        }
    }

    /**
     * The first queued request that may go now, or null.
     */
    private ImageFetchTask take() {
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                ImageFetchTask task = (ImageFetchTask) queue.elementAt(i);
                if (!held || task.height == 32767) {
                    queue.removeElementAt(i);
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Sender loop (ChannelTask mode 1): sends each request, lets the task's ImpsClient slots look
     * at the reply first (2 holds it), and passes the rest to the receiver.
     */
    public static void runSender(SessionTransport transport, ChannelTask thread) {
        while (!thread.stopped) {
            ImageFetchTask task;
            synchronized (thread) {
                task = transport.take();
                if (task == null) {
                    thread.waitFor(0);
                    continue;
                }
            }
            Object[] result = transport.send(task);
            if (thread.stopped) {
                return;
            }
            ImageLoader reply = (ImageLoader) result[3];
            boolean hold = false;
            if (task.slots != null) {
                for (int i = 0; i < task.slots.length && !hold; i++) {
                    try {
                        hold = task.slots[i] != null && task.slots[i].handleResult(reply, task) == 2;
                    } catch (Exception e) {
                    }
                }
            }
            if (!hold) {
                synchronized (transport.results) {
                    transport.results.addElement(result);
                }
                wake(transport.receiver);
            }
        }
    }

    /**
     * Receiver loop (ChannelTask mode 2): calls task.sink, or the owner for a request sent
     * without a callback, with the status, the url, the reply and task.payload.
     */
    public static void runReceiver(SessionTransport transport, ChannelTask thread) {
        while (!thread.stopped) {
            Object[] result = null;
            synchronized (thread) {
                synchronized (transport.results) {
                    if (transport.results.size() > 0) {
                        result = (Object[]) transport.results.elementAt(0);
                        transport.results.removeElementAt(0);
                    }
                }
                if (result == null) {
                    thread.waitFor(0);
                    continue;
                }
            }
            ImageFetchTask task = (ImageFetchTask) result[0];
            LoadCallback sink = task.sink;
            if (sink == null && transport.owner instanceof LoadCallback) {
                sink = (LoadCallback) transport.owner;
            }
            if (sink != null) {
                try {
                    sink.onResult(((Integer) result[1]).intValue(), (String) result[2], (ImageLoader) result[3], task.payload);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * One HTTP exchange: POST of the task's body (GET when there is none) to task.url or the
     * server URL (setting 100). Status 0 comes with the reply; a failure gives 3000 plus the
     * numeric transaction id (task.title), else the HTTP status, else -1.
     */
    private Object[] send(ImageFetchTask task) {
        int status = 0;
        ImageLoader reply = null;
        String url = task.url;
        if (url == null || url.length() == 0) {
            url = ImpsClient.getStringSetting((short) 100);
        }
        HttpConnection c = null;
        try {
            AppController.setBusy(true);
            byte[] body = ImageFetcher.fetchBytes(task.entries, task.width);
            c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            startWatchdog(c);
            c.setRequestMethod(body != null ? HttpConnection.POST : HttpConnection.GET);
            if (task.label != null && task.label.length() > 0) {
                c.setRequestProperty("Content-Type", task.label);
            }
            if (body != null) {
                c.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = c.openOutputStream();
                out.write(body);
                out.close();
            }
            int code = c.getResponseCode();
            if (!ImpsClient.isHttpSuccess(code)) {
                status = code;
            } else {
                String[] headers = new String[4];
                headers[0] = c.getType();
                headers[1] = c.getHeaderField("X-Expiry-Minutes");
                headers[2] = c.getHeaderField("X-Credits");
                headers[3] = c.getHeaderField("X-Auto-Renew");
                InputStream in = c.openInputStream();
                synchronized (this) {
                    input = in;
                }
                byte[] data = read(in, -1);
                if (timerFired) {
                    status = -1;
                } else {
                    reply = ImageLoader.create(data, task.entries, headers);
                }
            }
        } catch (Exception e) {
            status = -1;
        } finally {
            stopWatchdog(c);
        }
        try {
            AppController.setBusy(false);
        } catch (Exception e) {
        }
        if (status != 0) {
            reply = null;
            try {
                status = 3000 + Integer.parseInt(task.title);
            } catch (Exception e) {
            }
        }
        return new Object[] { task, new Integer(status), url, reply };
    }

    private synchronized void startWatchdog(HttpConnection c) {
        connection = c;
        input = null;
        timerFired = false;
        timerScheduled = false;
        int timeout = ImpsClient.getIntConfig((short) 22);
        if (timer != null && timeout > 0) {
            watchdog = new PollTimerTask(this);
            timerScheduled = true;
            timer.schedule(watchdog, timeout);
        }
    }

    /**
     * Ends the timing of the request on c and closes c; a newer request is left alone.
     */
    private void stopWatchdog(HttpConnection c) {
        synchronized (this) {
            if (connection != c) {
                c = null;
            } else {
                timerScheduled = false;
                if (watchdog != null) {
                    watchdog.cancel();
                    watchdog = null;
                }
            }
        }
        if (c != null) {
            closeConnection(this);
        }
    }

    /**
     * PollTimerTask hooks: while a request is timed, the timer marks it fired and closes its
     * connection, which ends the send with a failure.
     */
    public static boolean isTimerScheduled(SessionTransport transport) {
        return transport.timerScheduled;
    }

    public static void setTimerFired(SessionTransport transport, boolean fired) {
        transport.timerFired = fired;
    }

    public static void setTimerScheduled(SessionTransport transport, boolean scheduled) {
        transport.timerScheduled = scheduled;
    }

    public static boolean hasConnection(SessionTransport transport) {
        return transport.connection != null;
    }

    public static void closeConnection(SessionTransport transport) {
        InputStream in;
        HttpConnection c;
        synchronized (transport) {
            in = transport.input;
            c = transport.connection;
            transport.input = null;
            transport.connection = null;
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads to the end of the stream; null when more than limit bytes come (limit -1: no limit).
     */
    private static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            if (limit >= 0 && out.size() > limit) {
                return null;
            }
        }
        return out.toByteArray();
    }

    /**
     * Throws SecurityException when the phone refuses network access; opening a connection to
     * the server URL triggers that check. Any other failure is ignored.
     */
    public static void checkAccess() {
        try {
            Connector.open(ImpsClient.getStringSetting((short) 100)).close();
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
        }
    }

    /**
     * HTTP GET of at most limit bytes; null on any failure or a longer body.
     */
    public static byte[] download(String url, int limit) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = c.openInputStream();
            return read(in, limit);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Base64 of data; null for null.
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuffer text = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                b |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                b |= data[i + 2] & 0xff;
            }
            text.append(BASE64[(b >> 18) & 0x3f]);
            text.append(BASE64[(b >> 12) & 0x3f]);
            text.append(i + 1 < data.length ? BASE64[(b >> 6) & 0x3f] : '=');
            text.append(i + 2 < data.length ? BASE64[b & 0x3f] : '=');
        }
        return text.toString();
    }
}
