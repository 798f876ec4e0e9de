/*
 * Holds one persistable group of contacts in six Vectors, bucketed by contact type. Each bucket is
 * kept in case-insensitive name order. addContact and removeContact keep a running contactCount.
 * collectContacts and collectByType flatten buckets into a caller's Vector for display. Only the
 * expanded flag, key and name are written and read back, so the contacts themselves must be added
 * again after a load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ContactGroup implements Persistable {
    public final String getDescription() {
        return new StringBuffer("ContactGroup").append(VersionController.getVersionTag()).toString();
    }

    public final String getName() {
        return null;
    }

    /**
     * Always returns true. Any IOException from readState propagates instead.
     */
    public final boolean tryReadState(DataInputStream s) throws IOException {
        readState(s);
        return true;
    }

    /**
     * The read order must match writeState exactly: the boolean first, then key, then name.
     */
    public final void readState(DataInputStream s) throws IOException {
        expanded = s.readBoolean();
        key = s.readUTF();
        name = s.readUTF();
    }

    /**
     * DataOutputStream.writeUTF throws on a null String, so key and name must both be set before
     * saving.
     */
    public final void writeState(DataOutputStream s) throws IOException {
        s.writeBoolean(expanded);
        s.writeUTF(key);
        s.writeUTF(name);
    }

    public final void reset() {
    }

    public static String defaultName = "";

    private Vector[] contactsByType;

    private boolean expanded;

    /**
     * Adjusted by addContact and removeContact, but setContactCount can overwrite it, so it may
     * not equal the bucket sizes.
     */
    private int contactCount;

    private String key;
    private String name;

    public ContactGroup() {
        // Six buckets indexed by Contact2.getType(); a type outside 0..5 throws.
        contactsByType = new Vector[6];
        for (int i = 0; i < 6; i++) {
            contactsByType[i] = new Vector();
        }

        contactCount = 0;
        // New groups start expanded, so their contacts are listed straight away.
        expanded = true;
    }

    /**
     * Scans the bucket for the first name that sorts after the new one, ignoring case. If an
     * element scanned before that point has the same id, it returns without changing anything.
     * Example: bucket [alice, Carol] plus "bob": alice sorts lower, carol sorts higher, so
     * insertAt = 1 and the bucket becomes [alice, bob, Carol].
     */
    public final void addContact(Contact2 entry) {
        int insertAt = -1;
        Vector vector = contactsByType[entry.getType()];

        for (int j = 0; insertAt == -1 && j < vector.size(); j++) {
            Contact2 compare;
            if (((compare = (Contact2) vector.elementAt(j)) != null &&
                         entry != null && compare.getId() != null &&
                         compare.getId().equals(entry.getId())))
                return;
            String buddyName = compare.getName();
            String newMessageBuddyName = entry.getName();
            int compResult;

            if ((compResult = buddyName.toLowerCase()
                                      .compareTo(newMessageBuddyName.toLowerCase())) > 0)
                insertAt = j;
        }
        // No larger name was found, so the contact is appended; an empty bucket gives index 0.
        if (insertAt == -1)
            insertAt = vector.size();
        vector.insertElementAt(entry, insertAt);
        contactCount++;
    }

    /**
     * Looks only in the bucket for the entry's type and matches by id, so the entry's id must be
     * non-null. Only the first match is removed.
     */
    public final boolean removeContact(Contact2 entry) {
        int type = entry.getType();

        for (int i = 0; i < contactsByType[type].size(); i++) {
            Contact2 contact2;
            if (entry.getId().equals((contact2 = (Contact2) contactsByType[type]
                                                                  .elementAt(i)).getId())) {
                contactsByType[type].removeElementAt(i);
                contactCount--;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the same Vector it was given. When expandable, the group itself goes in first.
     * Contacts follow only while expanded, in type order. With itemsIfNotExpanded false, only
     * types 0 to 2 are included.
     */
    public final Vector collectContacts(Vector vector, boolean expandable,
                                        boolean itemsIfNotExpanded) {
        if (expandable)
            vector.addElement(this);

        if (expanded) {
            int max = 6;
            if (!itemsIfNotExpanded)
                max = 3;
            for (int i = 0; i < max; i++) {
                for (int j = 0; j < contactsByType[i].size(); j++) {
                    vector.addElement(contactsByType[i].elementAt(j));
                }
            }
        }
        return vector;
    }

    public final Vector collectByType(Vector vector,
                                      int type) {
        // Vector.contains compares with equals, so contacts already collected from another group
        // are not added twice.
        for (int i = 0; i < contactsByType[type].size(); i++)
            if (!vector.contains(contactsByType[type].elementAt(i)))
                vector.addElement(contactsByType[type].elementAt(i));
        return vector;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final void setExpanded(boolean b) {
        expanded = b;
    }

    public final boolean isOpen() {
        return isExpanded();
    }

    /**
     * With collapsed true, returns the stored total. With collapsed false, it counts types 0 to 2
     * afresh. Example: two type-0 contacts and one type-4 contact give 3 and 2.
     */
    public final int getContactCount(boolean collapsed) {
        int count = contactCount;
        if (!collapsed) {
            count = 0;
            for (int i = 0; i < 3; i++) {
                count += contactsByType[i].size();
            }
        }
        return count;
    }

    public final int getCount(boolean collapsed) {
        return getContactCount(collapsed);
    }

    public final void setContactCount(int plus) {
        contactCount = plus;
    }

    public final String getName2() {
        return name;
    }

    public final void setName(String _name) {
        name = _name;
    }

    public final String getKey() {
        return key;
    }

    public final void setKey(String _key) {
        key = _key;
    }

    /**
     * The key is the name shown for the group: the localized label of the built-in groups, or the
     * name given by the server.
     */
    public final String getDisplayName() {
        return key;
    }
}
