package unnamed;

import java.util.TimerTask;

public final class PollTimerTask extends TimerTask {

    private final SessionTransport store;

    public PollTimerTask(SessionTransport channelStore) {
        store = channelStore;
    }

    public final void run() {
        // Does nothing unless a run was scheduled; the flag is cleared afterwards so one schedule
        // yields one pass.
        if(SessionTransport.isTimerScheduled(store)) {
            SessionTransport.setTimerFired(store, true);
            if(SessionTransport.hasConnection(store)) {
                SessionTransport.closeConnection(store);
            }
            SessionTransport.setTimerScheduled(store, false);
        }
    }
}
