package unnamed;

public final class ChannelTask extends ConnectionThread {

    private final SessionTransport transport;

    public ChannelTask(SessionTransport transport, int mode) {
        super(mode);
        this.transport = transport;
    }

    /**
     * Mode 1 runs the sender loop, mode 2 the receiver loop; other modes do nothing and exceptions
     * end the task quietly.
     */
    public final void run() {
        try {
            if(mode == 1) {
                SessionTransport.runSender(transport, this);
                return;
            }
            if(mode == 2) {
                SessionTransport.runReceiver(transport, this);
            }
            return;
        } catch(Exception e) {
            return;
        }
    }
}
