/*
 * Stand-in for the phone book API (JSR-75 PIM), which MicroEmulator lacks: only the members this
 * application calls. The phone has one contact list, filled from the file named by the system
 * property "pim.contacts" (a line a contact: "name;number;number...") and by a test's own
 * addContact calls.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {

    public static final int CONTACT_LIST = 1;

    public static final int READ_ONLY = 1;

    public static final int READ_WRITE = 3;

    private static final Book book = new Book();

    public static PIM getInstance() {
        return book;
    }

    /** Adds a contact with a formatted name and its mobile numbers. */
    public static void addContact(String name, String[] numbers) {
        book.contacts.addElement(new Entry(name, numbers));
    }

    public abstract String[] listPIMLists(int type);

    public abstract PIMList openPIMList(int type, int mode, String name) throws PIMException;

    static final class Book extends PIM implements ContactList {

        final Vector contacts = new Vector();

        private boolean loaded;

        public String[] listPIMLists(int type) {
            return type == CONTACT_LIST ? new String[] {"Contacts"} : new String[0];
        }

        public PIMList openPIMList(int type, int mode, String name) throws PIMException {
            if (type != CONTACT_LIST || !"Contacts".equals(name)) {
                throw new PIMException("no such list: " + name);
            }
            synchronized (this) {
                String file = System.getProperty("pim.contacts");
                if (!loaded && file != null) {
                    loaded = true;
                    try {
                        BufferedReader in = new BufferedReader(new FileReader(file));
                        for (String line; (line = in.readLine()) != null;) {
                            int sep = line.indexOf(';');
                            if (sep > 0) {
                                addContact(line.substring(0, sep), line.substring(sep + 1).split(";"));
                            }
                        }
                        in.close();
                    } catch (IOException e) {
                        throw new PIMException(e.getMessage());
                    }
                }
            }
            return this;
        }

        public Enumeration items() {
            return ((Vector) contacts.clone()).elements();
        }

        public boolean isSupportedField(int field) {
            return field == Contact.TEL || field == Contact.FORMATTED_NAME;
        }

        public int[] getSupportedAttributes(int field) {
            return new int[] {Contact.ATTR_MOBILE};
        }

        public String getAttributeLabel(int attribute) {
            return attribute == Contact.ATTR_MOBILE ? "Mobile" : null;
        }

        public void close() {
        }
    }

    static final class Entry implements Contact {

        private final String name;

        private final String[] numbers;

        Entry(String name, String[] numbers) {
            this.name = name;
            this.numbers = numbers;
        }

        public int countValues(int field) {
            return field == TEL ? numbers.length : field == FORMATTED_NAME ? 1 : 0;
        }

        public int getAttributes(int field, int index) {
            return field == TEL ? ATTR_MOBILE : 0;
        }

        public String getString(int field, int index) {
            return field == TEL ? numbers[index] : field == FORMATTED_NAME ? name : null;
        }

        public String[] getStringArray(int field, int index) {
            throw new IllegalArgumentException("unsupported field " + field);
        }
    }
}
