/*
 * Stand-in (not phone code) for javax.microedition.pim.Contact of JSR-75 (PIM Optional Package).
 * Only the fields and attributes the program reads, with their JSR-75 values.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NICKNAME = 107;
    int TEL = 115;
    int ATTR_MOBILE = 16;
    int ATTR_PREFERRED = 128;
    int ATTR_SMS = 256;
}
