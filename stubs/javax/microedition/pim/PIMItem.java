/*
 * Stand-in (not phone code) for javax.microedition.pim.PIMItem of JSR-75 (PIM Optional Package).
 * Only the members the program calls.
 */
package javax.microedition.pim;

public interface PIMItem {
    PIMList getPIMList();

    int countValues(int field);

    String getString(int field, int index);

    int getAttributes(int field, int index);
}
