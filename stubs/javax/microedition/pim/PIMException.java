/*
 * Stand-in (not phone code) for javax.microedition.pim.PIMException of JSR-75 (PIM Optional
 * Package).
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
