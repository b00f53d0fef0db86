/*
 * Stand-in (not phone code) for javax.microedition.pim.ContactList of JSR-75 (PIM Optional
 * Package). The program only casts to it.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
