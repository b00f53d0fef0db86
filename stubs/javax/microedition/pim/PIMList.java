/*
 * Stand-in (not phone code) for javax.microedition.pim.PIMList of JSR-75 (PIM Optional Package).
 * Only the members the program calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedAttribute(int field, int attribute);

    void close() throws PIMException;
}
