package unnamed;

public final class ChannelTask extends ConnectionThread {

    private final ChannelStore store2;

    public ChannelTask(ChannelStore store2, int i) {
        super(i);
        this.store2 = store2;
    }

    /**
     * Mode 1 runs the primary task, mode 2 the secondary; other modes do nothing and exceptions
     * end the task quietly.
     */
    public final void run() {
        try {
            if(mode == 1) {
                ChannelStore.runPrimaryTask(store2, this);
                return;
            }
            if(mode == 2) {
                ChannelStore.runSecondaryTask(store2, this);
            }
            return;
        } catch(Exception e) {
            return;
        }
    }
}
