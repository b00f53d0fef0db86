/*
 * Stand-in (not phone code) for the phone's JSR-75 address book, which MicroEmulator lacks: the
 * PIM that PIM.getInstance() returns. It has one contact list, "Contacts", read afresh from a plain
 * text file each time the list is opened. The file is named by the system property "pim.contacts"
 * (for example -Dpim.contacts=stubs/phonebook.txt); no property, no file or an empty file gives an
 * empty list.
 *
 * File format (UTF-8), one contact per line, fields separated by ';':
 *
 *     formatted name ; nickname ; number ; number ; ...
 *
 * The nickname may be left empty. A number may start with attributes and a colon, the attributes
 * separated by ',': mobile, preferred, sms (Contact.ATTR_MOBILE, ATTR_PREFERRED, ATTR_SMS), e.g.
 * "mobile,preferred:+46 70 111 22 33". Blank lines and lines starting with '#' are skipped.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

final class FilePIM extends PIM {
    static final String PROPERTY = "pim.contacts";
    static final String LIST_NAME = "Contacts";

    public String[] listPIMLists(int pimListType) {
        if (pimListType != CONTACT_LIST) {
            return new String[0];
        }
        return new String[] { LIST_NAME };
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("no such list: " + name);
        }
        return new FileContactList(System.getProperty(PROPERTY));
    }

    static final class FileContactList implements ContactList {
        private final List<FileContact> contacts = new ArrayList<FileContact>();

        FileContactList(String path) throws PIMException {
            if (path == null || path.length() == 0) {
                return;
            }
            BufferedReader in;
            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            } catch (IOException missing) {
                return;
            }
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        contacts.add(new FileContact(this, line));
                    }
                }
            } catch (IOException e) {
                throw new PIMException("cannot read " + path + ": " + e.getMessage());
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        public Enumeration items() {
            return Collections.enumeration(new ArrayList<Contact>(contacts));
        }

        public boolean isSupportedField(int field) {
            return field == Contact.FORMATTED_NAME || field == Contact.NICKNAME || field == Contact.TEL;
        }

        public boolean isSupportedAttribute(int field, int attribute) {
            return field == Contact.TEL && (attribute == Contact.ATTR_MOBILE
                    || attribute == Contact.ATTR_PREFERRED || attribute == Contact.ATTR_SMS);
        }

        /** The file was read whole when the list was opened, so nothing stays open. */
        public void close() {
        }
    }

    static final class FileContact implements Contact {
        private final FileContactList list;
        private final String formattedName;
        private final String nickname;
        private final List<String> numbers = new ArrayList<String>();
        private final List<Integer> attributes = new ArrayList<Integer>();

        FileContact(FileContactList list, String line) {
            this.list = list;
            String[] fields = line.split(";", -1);
            formattedName = fields[0].trim();
            nickname = fields.length > 1 ? fields[1].trim() : "";
            for (int i = 2; i < fields.length; i++) {
                String number = fields[i].trim();
                int attrs = 0;
                int colon = number.indexOf(':');
                if (colon >= 0) {
                    for (String word : number.substring(0, colon).split(",")) {
                        word = word.trim().toLowerCase();
                        if (word.equals("mobile")) {
                            attrs |= ATTR_MOBILE;
                        } else if (word.equals("preferred")) {
                            attrs |= ATTR_PREFERRED;
                        } else if (word.equals("sms")) {
                            attrs |= ATTR_SMS;
                        }
                    }
                    number = number.substring(colon + 1).trim();
                }
                if (number.length() > 0) {
                    numbers.add(number);
                    attributes.add(Integer.valueOf(attrs));
                }
            }
        }

        public PIMList getPIMList() {
            return list;
        }

        public int countValues(int field) {
            switch (field) {
            case FORMATTED_NAME:
                return formattedName.length() > 0 ? 1 : 0;
            case NICKNAME:
                return nickname.length() > 0 ? 1 : 0;
            case TEL:
                return numbers.size();
            default:
                return 0;
            }
        }

        public String getString(int field, int index) {
            if (index < 0 || index >= countValues(field)) {
                throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
            }
            switch (field) {
            case FORMATTED_NAME:
                return formattedName;
            case NICKNAME:
                return nickname;
            default:
                return numbers.get(index);
            }
        }

        public int getAttributes(int field, int index) {
            if (field != TEL) {
                return 0;
            }
            return attributes.get(index).intValue();
        }
    }
}
