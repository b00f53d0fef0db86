package unnamed;

import java.util.TimerTask;

public final class PollTimerTask extends TimerTask {

    private final ChannelStore store;

    public PollTimerTask(ChannelStore channelStore) {
        store = channelStore;
    }

    public final void run() {
        // Does nothing unless a run was scheduled; the flag is cleared afterwards so one schedule
        // yields one pass.
        if(ChannelStore.isTimerScheduled(store)) {
            ChannelStore.setTimerFired(store, true);
            if(ChannelStore.hasPendingWork(store)) {
                ChannelStore.processPending(store);
            }
            ChannelStore.setTimerScheduled(store, false);
        }
    }
}
