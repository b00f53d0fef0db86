package unnamed;

public final class ChannelTask extends ConnectionThread {

    private final SessionTransport transport;

    public ChannelTask(SessionTransport transport, int mode) {
        super(mode);
        this.transport = transport;
    }

    /**
     * Mode 1 runs the primary task, mode 2 the secondary; other modes do nothing and exceptions
     * end the task quietly.
     */
    public final void run() {
        try {
            if(mode == 1) {
                SessionTransport.runPrimaryTask(transport, this);
                return;
            }
            if(mode == 2) {
                SessionTransport.runSecondaryTask(transport, this);
            }
            return;
        } catch(Exception e) {
            return;
        }
    }
}
