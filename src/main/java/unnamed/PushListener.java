package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Listens for the server's CIR (communication initiation request, "WVCI <version> <cookie>"):
 * method 1 over a TCP link to the address and port the server gave (ConnectionThread mode 10),
 * method 2 as SMS to a port (ConnectionThread mode 12). Each CIR makes the session poll.
 */
public final class PushListener implements MessageListener {

    /** True while the TCP CIR link is up; the session does not poll then. */
    public static boolean connected;

    /** True while the TCP CIR (method 1) is subscribed. */
    public boolean tcpSubscribed;
    /** True while the SMS CIR (method 2) is subscribed. */
    public boolean smsSubscribed;

    private final SessionClient session;
    private ConnectionThread tcpThread;
    private ConnectionThread smsThread;
    private MessageConnection receiver;
    // SMS announced by the listener and not read yet
    private int unread;

    public PushListener(AppController context, SessionClient session) {
        this.session = session;
    }

    public final synchronized void subscribe(int method, String sessionId, String address, int port) {
        unsubscribe(method, sessionId, address, port);
        if (method == 1) {
            tcpThread = new ConnectionThread(this, 10);
            tcpThread.target = "socket://" + address + ":" + port;
            tcpThread.text = sessionId;
            tcpSubscribed = true;
            new Thread(tcpThread).start();
        } else if (method == 2) {
            try {
                receiver = (MessageConnection) Connector.open("sms://:" + port);
                receiver.setMessageListener(this);
                smsThread = new ConnectionThread(this, 12);
                smsThread.smsConnection = receiver;
                smsSubscribed = true;
                new Thread(smsThread).start();
            } catch (Exception e) {
                closeReceiver();
            }
        }
    }

    public final synchronized void unsubscribe(int method, String sessionId, String address, int port) {
        if (method == 1) {
            tcpSubscribed = false;
            connected = false;
            if (tcpThread != null) {
                tcpThread.stop();
                closeLink(tcpThread);
                tcpThread = null;
            }
        } else if (method == 2) {
            smsSubscribed = false;
            closeReceiver();
            if (smsThread != null) {
                smsThread.smsConnection = null;
                smsThread.stop();
                smsThread = null;
            }
        }
    }

    private void closeReceiver() {
        if (receiver != null) {
            try {
                receiver.setMessageListener(null);
                receiver.close();
            } catch (Exception e) {
            }
            receiver = null;
        }
    }

    private static void closeLink(ConnectionThread thread) {
        try {
            if (ConnectionThread.getInput(thread) != null) {
                ConnectionThread.getInput(thread).close();
            }
            if (ConnectionThread.getOutput(thread) != null) {
                ConnectionThread.getOutput(thread).close();
            }
            if (ConnectionThread.getConnection(thread) != null) {
                ConnectionThread.getConnection(thread).close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * TCP CIR loop: connects to thread.target, greets with "HELO <session id>", then reads lines
     * until the link ends; a line starting with "WVCI" makes the session poll. A link lost
     * without unsubscribe clears tcpSubscribed, so the session subscribes again later.
     */
    public static void runConnection(PushListener listener, ConnectionThread thread) {
        try {
            StreamConnection link = ConnectionThread.setConnection(thread, (StreamConnection) Connector.open(thread.target, Connector.READ_WRITE, true));
            DataOutputStream out = ConnectionThread.setOutput(thread, link.openDataOutputStream());
            DataInputStream in = ConnectionThread.setInput(thread, link.openDataInputStream());
            out.write(("HELO " + thread.text + "\r\n").getBytes());
            out.flush();
            if (!thread.stopped) {
                connected = true;
            }
            StringBuffer line = new StringBuffer();
            int c;
            while (!thread.stopped && (c = in.read()) != -1) {
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                thread.lastActivity = System.currentTimeMillis();
                if (line.toString().trim().startsWith("WVCI")) {
                    listener.session.sendPoll();
                }
                line.setLength(0);
            }
        } catch (Exception e) {
        }
        closeLink(thread);
        if (!thread.stopped) {
            connected = false;
            listener.tcpSubscribed = false;
        }
    }

    /**
     * The SMS connection the mode-12 thread serves, null once unsubscribed.
     */
    public static Object getReceiver(PushListener listener) {
        return listener.receiver;
    }

    /**
     * Reads one announced SMS; false when none is left or reading fails.
     */
    public final boolean receiveNext(ConnectionThread thread) {
        synchronized (this) {
            if (unread == 0) {
                return false;
            }
            unread--;
        }
        try {
            Message message = thread.smsConnection.receive();
            String text = null;
            if (message instanceof TextMessage) {
                text = ((TextMessage) message).getPayloadText();
            } else if (message instanceof BinaryMessage) {
                text = new String(((BinaryMessage) message).getPayloadData());
            }
            thread.lastActivity = System.currentTimeMillis();
            if (text != null && text.trim().startsWith("WVCI")) {
                session.sendPoll();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void notifyIncomingMessage(MessageConnection connection) {
        ConnectionThread thread;
        synchronized (this) {
            unread++;
            thread = smsThread;
        }
        if (thread != null) {
            thread.wakeUp();
        }
    }
}
