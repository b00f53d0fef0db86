package unnamed;

public final class ChannelTask extends ConnectionThread {

    private final SessionTransport store2;

    public ChannelTask(SessionTransport store2, int i) {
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
                SessionTransport.runPrimaryTask(store2, this);
                return;
            }
            if(mode == 2) {
                SessionTransport.runSecondaryTask(store2, this);
            }
            return;
        } catch(Exception e) {
            return;
        }
    }
}
