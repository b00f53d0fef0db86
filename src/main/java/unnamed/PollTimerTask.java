package unnamed;

import java.util.TimerTask;

/**
 * Timer callback that acts only while the transport marks it as scheduled. It sets the fired flag,
 * closes any open connection, then clears scheduled, so a later run does nothing until it is
 * rescheduled.
 */
public final class PollTimerTask extends TimerTask {

    private final SessionTransport transport;

    public PollTimerTask(SessionTransport sessionTransport) {
        transport = sessionTransport;
    }

    public final void run() {
        if(SessionTransport.isTimerScheduled(transport)) {
            SessionTransport.setTimerFired(transport, true);
            if(SessionTransport.hasConnection(transport)) {
                SessionTransport.closeConnection(transport);
            }
            SessionTransport.setTimerScheduled(transport, false);
        }
    }
}
