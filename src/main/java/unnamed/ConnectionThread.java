/*
 * Runs connection work on a thread chosen by mode. Mode 10 hands the thread to
 * PushListener.runConnection, and mode 12 waits for wake-ups and drains incoming messages. A
 * monitor with a woken flag lets other threads signal it through wakeUp and end it through stop.
 * Static accessors let collaborating classes read and set the private stream, input and output
 * fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.MessageConnection;

public class ConnectionThread implements Runnable {
    private StreamConnection connection;
    private DataOutputStream output;
    private DataInputStream input;
    public MessageConnection smsConnection;
    public long lastActivity;
    public boolean stopped;
    public String text;
    public String target;
    private PushListener pushListener;
    public int mode;
    public int attempts;
    /**
     * Records a wakeUp that arrived before the next untimed wait, so the signal is not lost. Only
     * an untimed wait clears it, and a timed wait leaves it set.
     */
    private boolean woken;

    public ConnectionThread(PushListener listener, int mode) {
        this(mode);
        pushListener = listener;
    }

    /**
     * A value of zero or less waits until wakeUp, or returns at once if woken since the last wait;
     * an interruption simply returns.
     */
    public final synchronized void waitFor(int millis) {
        try {
            if(millis <= 0) {
                if(!woken) {
                    wait();
                }
                woken = false;
                return;
            }
            wait(millis);
        } catch(InterruptedException e) {
            return;
        }
    }

    public ConnectionThread(int runMode) {
        mode = runMode;
    }
    
    /**
     * The flag is set before the wake-up so that a thread woken from waitFor(0) sees stopped when
     * its loop checks again.
     */
    public final void stop() {
        stopped = true;
        wakeUp();
    }

    public final synchronized void wakeUp() {
        woken = true;
        notify();
    }

    public void run() {
        switch(mode) {
            case 10:
                PushListener.runConnection(pushListener, this);
                break;
            case 12:
                // Each cycle blocks until woken, leaves if smsConnection has been cleared, and
                // otherwise calls receiveNext until it returns false. The loop ends once the
                // listener's receiver is gone or stop has been called.
                while(PushListener.getReceiver(pushListener) != null
						&& !stopped) {
                    waitFor(0);
                    if(smsConnection == null) {
                        break;
                    }
                    while(true == pushListener.receiveNext(this));
                }
                break;
        }
    }
    
    public static DataOutputStream getOutput(ConnectionThread thread) {
        return thread.output;
    }

    public static StreamConnection getConnection(ConnectionThread thread) {
        return thread.connection;
    }

    public static DataInputStream getInput(ConnectionThread thread) {
        return thread.input;
    }
    
    public static DataOutputStream setOutput(ConnectionThread thread, DataOutputStream output) {
        return thread.output = output;
    }

    public static StreamConnection setConnection(ConnectionThread thread, StreamConnection connection) {
        return thread.connection = connection;
    }

    public static DataInputStream setInput(ConnectionThread thread, DataInputStream input) {
        return thread.input = input;
    }
}
