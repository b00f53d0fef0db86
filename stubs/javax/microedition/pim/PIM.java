/*
 * Stand-in (not phone code) for javax.microedition.pim.PIM of JSR-75 (PIM Optional Package), which
 * MicroEmulator lacks. Only the members the program calls. The one contact list is read from the
 * plain text file named by the system property "pim.contacts" (format: see FilePIM).
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new FilePIM();
        }
        return instance;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
