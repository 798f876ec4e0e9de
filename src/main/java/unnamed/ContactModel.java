/*
 * Keeps one profile's contact-list state in memory and writes it to, and reads it back from, a
 * data stream through the Persistable writeState and readState methods. The state covers contacts,
 * blocked contacts, watchers, user groups, chat rooms, invitations, pending and unread messages,
 * conversations, and the user's own name, status and avatar. Every table key is passed through
 * StringUtil.normalizeKey with profileId, so lookups have to normalize the same way. A contact
 * sits in user groups through its alias list, and also in three built-in groups: online or offline
 * by status, and a conversations group while it has a conversation. Methods that change a
 * conversation take the contact out of its groups, make the change, then put it back and call
 * syncConversationGroup. A change either saves at once through RmsPersistence.saveRecord or sets
 * dirty for saveIfDirty to flush later, and the rmsSave* config flags decide which sections go
 * into the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ContactModel implements Persistable {

    /**
     * Shared placeholder value for hiddenConversations; only whether a key is present matters.
     */
    private static final Object hiddenMarker = new Object();

    /**
     * Static, so writeState and readTable on every instance take the same lock.
     */
    private static final Object saveLock = new Object();
    /**
     * Normalized key to normalized alias name, filled by setAliasEntry; written only when
     * rmsSaveTextMessages is on.
     */
    private Hashtable aliases;
    private Contact2 ownContact;
    /**
     * Passed to every normalizeKey and sameKey call and to profile config lookups. The constructor
     * runs initialize while this is still 0, so the built-in group keys are first fetched for
     * profile 0, and only a later clearAll or reloadContacts refetches them.
     */
    private int profileId;
    /**
     * Set by changes that do not save at once; saveIfDirty writes the record and clears it.
     */
    private boolean dirty;

    /**
     * Written and read only when the profile's loadOwnAvatar setting is true.
     */
    private byte[] avatar;
    /**
     * Received room invitations; getContactList shows them sorted by inviter display name.
     */
    private Vector invitations;

    /**
     * Gates every save and every dirty mark; while false, changes stay in memory only.
     */
    private boolean persistent;
    /**
     * Pending messages are matched to an address by comparing their body with sameKey.
     */
    private Vector pendingMessages;

    /**
     * Built-in groups, recreated by initialize with their display keys taken from Strings for the
     * current profileId.
     */
    private ContactGroup offlineGroup;
    private ContactGroup onlineGroup;
    private ContactGroup conversationsGroup;
    /**
     * Capped at the maxInvitationsNumber setting, with the oldest entry dropped first.
     */
    private Vector sentInvitations;
    private String statusMessage;

    /**
     * Kept alphabetical by display name when convListSortAB is on, otherwise in insertion order.
     */
    private Vector conversations;

    /**
     * Normalized address to Contact2.
     */
    private Hashtable contacts;
    /**
     * Either the same Contact2 object as in contacts, or a bare Contact2 that holds only an
     * address.
     */
    private Hashtable blockedContacts;
    private Hashtable watchers;
    /**
     * Normalized group name to ContactGroup.
     */
    private Hashtable groups;
    /**
     * Normalized room name to ChatRoomData.
     */
    private Hashtable rooms;
    /**
     * Message id as a normalized decimal string to ChatMessage; messageIds keeps those keys in
     * insertion order.
     */
    private Hashtable messagesById;
    private Vector messageIds;
    /**
     * Kind of entries in currentList: 0 means Contact2 entries, and 1 or 3 mean ChatRoomData
     * entries.
     */
    private int listType;
    /**
     * Conversations with addresses that are not in contacts, keyed by normalized address.
     */
    private Hashtable nonContactConversations;
    private Hashtable hiddenConversations;

    private String ownName;
    private String ownStatus;

    private boolean visible;
    private Vector currentList;
    /**
     * Used as a stack: getNextUnread reads and pops from the end.
     */
    private Vector unreadMessages;
    private ConfigManager settings = ConfigManager.getInstance();

    public ContactModel() {
        initialize();
    }

    public final boolean getVisible() {
        return this.visible;
    }

    public final void setVisible(boolean flag) {
        this.visible = flag;
    }

    /**
     * Resets every collection and the built-in groups. profileId, persistent, visible, listType,
     * ownStatus, currentList type and settings keep their values.
     */
    private void initialize() {
        this.contacts = new Hashtable();
        this.blockedContacts = new Hashtable();
        this.watchers = new Hashtable();
        this.nonContactConversations = new Hashtable();
        this.rooms = new Hashtable();
        this.groups = new Hashtable();
        this.messagesById = new Hashtable();
        this.messageIds = new Vector();
        this.hiddenConversations = new Hashtable();
        this.aliases = new Hashtable();
        this.unreadMessages = new Vector();
        this.pendingMessages = new Vector();
        this.invitations = new Vector();
        this.sentInvitations = new Vector();
        this.currentList = new Vector();
        this.conversations = new Vector();
        this.ownContact = new Contact2();
        this.statusMessage = "";
        this.ownName = "";
        this.dirty = false;
        this.avatar = null;
        this.conversationsGroup = new ContactGroup();
        this.conversationsGroup.setName("conversations");
        this.conversationsGroup.setKey(Strings.getString(this.profileId, Strings.CONVERSATIONS_GROUP));
        this.onlineGroup = new ContactGroup();
        this.onlineGroup.setName("online");
        this.onlineGroup.setKey(Strings.getString(this.profileId, Strings.ONLINE_GROUP));
        this.offlineGroup = new ContactGroup();
        this.offlineGroup.setName("offline");
        this.offlineGroup.setKey(Strings.getString(this.profileId, Strings.OFFLINE_GROUP));
    }

    public final Contact2 getContact(String key) {
        return lookup(key, this.contacts);
    }

    public final Contact2 getBlockedContact(String key) {
        return lookup(key, this.blockedContacts);
    }

    private Contact2 lookup(String key, Hashtable table) {
        if (key == null) return null;
        String normalized = StringUtil.normalizeKey(key, this.profileId);
        return (Contact2) table.get(normalized);
    }

    /**
     * includeCategories adds the conversations block. includeGroups2 lists user groups sorted by
     * key instead of the online and offline groups. includeWatchers2 adds the offline group and
     * the extra type passes. childFirst selects group-by-group collection over type-by-type
     * collection.
     */
    public final Vector getContactList(boolean includeWatchers2,
                                       boolean includeGroups2,
                                       boolean childFirst,
                                       boolean includeCategories) {
        Vector result = new Vector();
        Vector groupList = new Vector();
        if (includeCategories) {
            // For example, 2 pending messages, 1 conversation, 0 rooms and 1 invitation give 4;
            // the block appears and the group count is set to 4 even when the group is collapsed.
            int totalCount = this.pendingMessages.size() + this.conversations.size() 
                           + this.rooms.size() + this.invitations.size();
            if (totalCount > 0) {
                result = this.conversationsGroup.collectContacts(result, childFirst, true);
                if (this.conversationsGroup.isExpanded()) {
                    Vector pendingSorted = getPendingMessages();
                    for (int i = 0; i < pendingSorted.size(); i++) {
                        if (childFirst) {
                            // The first pending message goes to index 1 and the next to index 2,
                            // so the sorted run follows the first entry that collectContacts
                            // placed in result.
                            result.insertElementAt(pendingSorted.elementAt(i), i + 1);
                        } else {
                            result.addElement(pendingSorted.elementAt(i));
                        }
                    }
                    Vector sortedRooms = new Vector();
                    Vector roomVector = new Vector();
                    // Unflagged rooms land in the first vector and flagged rooms in the second;
                    // both are sorted by title, and the unflagged ones are listed first.
                    splitRooms(sortedRooms, roomVector);
                    for (int i = 0; i < sortedRooms.size(); i++) {
                        result.addElement(sortedRooms.elementAt(i));
                    }
                    for (int i = 0; i < roomVector.size(); i++) {
                        result.addElement(roomVector.elementAt(i));
                    }
                    Vector sortedInv = getInvitationsSorted();
                    for (int i = 0; i < sortedInv.size(); i++) {
                        result.addElement(sortedInv.elementAt(i));
                    }
                }
            }
            this.conversationsGroup.setContactCount(totalCount);
        }
        if (includeGroups2) {
            Enumeration iter = this.groups.elements();
            // The loop has no body: the update clause inserts each group into groupList sorted by
            // key.
            for (; iter.hasMoreElements(); 
                 insertSortedGroup((ContactGroup) iter.nextElement(), groupList));
        } else {
            groupList.addElement(this.onlineGroup);
            if (includeWatchers2) {
                groupList.addElement(this.offlineGroup);
            }
        }
        if (childFirst) {
            for (int i = 0; i < groupList.size(); i++) {
                ContactGroup grp = (ContactGroup) groupList.elementAt(i);
                result = grp.collectContacts(result, true, includeWatchers2);
            }
        } else {
            // j is passed to collectByType as a type index, so every group contributes its type-0
            // entries before any type-1 entries, and so on up to limit - 1.
            int limit = 6;
            if (!includeWatchers2) {
                limit = 3;
            }
            for (int j = 0; j < limit; j++) {
                for (int i = 0; i < groupList.size(); i++) {
                    ContactGroup grp = (ContactGroup) groupList.elementAt(i);
                    result = grp.collectByType(result, j);
                }
            }
        }
        return result;
    }

    private Vector getPendingMessages() {
        Vector sorted = new Vector();
        for (int i = 0; i < this.pendingMessages.size(); i++) {
            insertSortedMessage(sorted, (ChatMessage) this.pendingMessages.elementAt(i));
        }
        return sorted;
    }

    /**
     * Insertion sort by lower-cased body. The message goes before the first entry that compares
     * greater, so equal bodies keep their arrival order. For example, inserting "Carl" into
     * ["bob", "Dave"] gives index 1.
     */
    private static void insertSortedMessage(Vector list, ChatMessage msg) {
        int index = -1;
        String msgText = msg.getBody();
        int i = 0;
        while (index == -1 && i < list.size()) {
            ChatMessage existing = (ChatMessage) list.elementAt(i);
            String existText = existing.getBody();
            if (existText.toLowerCase().compareTo(msgText.toLowerCase()) > 0) {
                index = i;
            }
            i++;
        }
        if (index == -1) {
            index = list.size();
        }
        list.insertElementAt(msg, index);
    }

    /**
     * Both outputs are sorted by title. Flagged rooms go to the second vector.
     */
    private void splitRooms(Vector sorted, Vector unsorted) {
        Enumeration iter = this.rooms.elements();
        while (iter.hasMoreElements()) {
            ChatRoomData room = (ChatRoomData) iter.nextElement();
            ChatRoomData r = room;
            if (room.flagged) {
                insertSortedRoom(unsorted, r);
            } else {
                insertSortedRoom(sorted, r);
            }
        }
    }

    /**
     * Same insertion rule as insertSortedMessage, applied to room titles.
     */
    private static void insertSortedRoom(Vector list, ChatRoomData room) {
        int index = -1;
        String roomTitle = room.title;
        int i = 0;
        while (index == -1 && i < list.size()) {
            ChatRoomData existing = (ChatRoomData) list.elementAt(i);
            String existName = existing.title;
            if (existName.toLowerCase().compareTo(roomTitle.toLowerCase()) > 0) {
                index = i;
            }
            i++;
        }
        if (index == -1) {
            index = list.size();
        }
        list.insertElementAt(room, index);
    }

    private Vector getInvitationsSorted() {
        Vector sorted = new Vector();
        for (int i = 0; i < this.invitations.size(); i++) {
            insertSortedInvitation(sorted, (ChatRoomData) this.invitations.elementAt(i));
        }
        return sorted;
    }

    /**
     * The sort name is the inviter's display name when the region address belongs to a contact,
     * and the raw region string otherwise; existing entries are resolved the same way on every
     * comparison.
     */
    private void insertSortedInvitation(Vector list, ChatRoomData room) {
        int index = -1;
        String inviterAddr = room.region;
        Contact2 inviter = getContact(inviterAddr);
        String inviterName;
        if (inviter == null) {
            inviterName = inviterAddr;
        } else {
            inviterName = inviter.getDisplayName();
        }
        int i = 0;
        while (index == -1 && i < list.size()) {
            ChatRoomData existing = (ChatRoomData) list.elementAt(i);
            String existAddr = existing.region;
            Contact2 existContact = getContact(existAddr);
            String existName;
            if (existContact == null) {
                existName = existAddr;
            } else {
                existName = existContact.getDisplayName();
            }
            if (existName.toLowerCase().compareTo(inviterName.toLowerCase()) > 0) {
                index = i;
            }
            i++;
        }
        if (index == -1) {
            index = list.size();
        }
        list.insertElementAt(room, index);
    }

    /**
     * The flag is passed as getContactList's first argument, includeWatchers2, so it decides
     * whether offline contacts and the extra type passes are included.
     */
    public final Vector getContactsCopy(boolean includeGroups2) {
        Vector result = new Vector();
        Vector allContacts = getContactList(includeGroups2, false, false, false);
        for (int i = 0; i < allContacts.size(); i++) {
            Contact2 orig = (Contact2) allContacts.elementAt(i);
            // Each listed contact needs at least one alias, because elementAt(0) throws on an
            // empty alias vector.
            Contact2 copy = new Contact2(
                orig.getAddress(),
                orig.getDisplayName(),
                orig.getDomain(),
                (String) orig.getAliases().elementAt(0),
                orig.getDevice(),
                orig.isBlocked(),
                orig.getStatus()
            );
            Vector aliasVec = orig.getAliases();
            for (int j = 0; j < aliasVec.size(); j++) {
                copy.addAlias((String) aliasVec.elementAt(j), this.profileId);
            }
            copy.setConversation(orig.getConversation());
            result.addElement(copy);
        }
        return result;
    }

    /**
     * For example, 10 contacts, 3 pending messages, 1 conversation and 2 groups give 14 with both
     * flags on, 14 - 2 = 12 with only includeCategories, and 10 with neither.
     */
    public final int countContacts(boolean includeCategories, boolean includeAll) {
        int count = this.contacts.size();
        if (includeCategories) {
            count += this.pendingMessages.size() + this.conversations.size() 
                   + this.rooms.size() + this.invitations.size();
        }
        if (includeAll) {
            count += this.groups.size();
        }
        return count;
    }

    public final Vector getBlockedContacts() {
        Vector result = new Vector();
        Enumeration iter = this.blockedContacts.elements();
        while (iter.hasMoreElements()) {
            result.addElement((Contact2) iter.nextElement());
        }
        return result;
    }

    /**
     * Returns the live table, so changes made by the caller affect this model directly.
     */
    public final Hashtable getBlockedTable() {
        return this.blockedContacts;
    }

    /**
     * An unknown group gives an empty vector rather than null.
     */
    public final Vector getGroupMembers(String groupKey) {
        Vector result = new Vector();
        String normalized = StringUtil.normalizeKey(groupKey, this.profileId);
        ContactGroup grp = (ContactGroup) this.groups.get(normalized);
        if (grp != null) {
            result = grp.collectContacts(result, false, true);
        }
        return result;
    }

    public final ContactGroup getGroup(String groupKey) {
        ContactGroup grp = null;
        String normalized = StringUtil.normalizeKey(groupKey, this.profileId);
        grp = (ContactGroup) this.groups.get(normalized);
        return grp;
    }

    /**
     * Returns true only when the address was not yet a contact. For a known address, the passed
     * object is dropped, and only its new aliases are merged into the stored contact and joined to
     * their groups.
     */
    public final boolean addContact(Contact2 contact) {
        boolean added = false;
        String addr = contact.getAddress();
        String normalized = StringUtil.normalizeKey(addr, this.profileId);
        if (!this.contacts.containsKey(normalized)) {
            added = true;
            this.contacts.put(normalized, contact);
            // A blocked entry for the same address is replaced, so that the blocked and contact
            // tables share one object.
            if (this.blockedContacts.containsKey(normalized)) {
                this.blockedContacts.put(normalized, contact);
            }
            // A conversation started before the address became a contact moves onto the contact
            // and leaves the non-contact table.
            if (this.nonContactConversations.containsKey(normalized)) {
                Conversation conv = (Conversation) this.nonContactConversations.get(normalized);
                contact.setConversation(conv);
                this.nonContactConversations.remove(normalized);
            }
            Vector aliasVec = contact.getAliases();
            for (int i = 0; i < aliasVec.size(); i++) {
                String aliasName = (String) aliasVec.elementAt(i);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                if (this.groups.containsKey(key)) {
                    ContactGroup grp = (ContactGroup) this.groups.get(key);
                    if (grp != null) {
                        grp.addContact(contact);
                    }
                }
            }
        } else {
            // Takes the stored contact out of its online or offline group, so the attach after
            // this branch places it again by its current status.
            detachConversation(normalized);
            Contact2 existing = getContact(normalized);
            Vector aliasVec = contact.getAliases();
            for (int i = 0; i < aliasVec.size(); i++) {
                String aliasName = (String) aliasVec.elementAt(i);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                if (!existing.hasAlias(key, this.profileId)) {
                    existing.addAlias(key, this.profileId);
                    if (this.groups.containsKey(key)) {
                        ContactGroup grp = (ContactGroup) this.groups.get(key);
                        if (grp != null) {
                            grp.addContact(existing);
                        }
                    }
                }
            }
        }
        attachConversation(normalized);
        // Saving here only marks dirty, and only when rmsSaveContactList is on and the model is
        // persistent.
        if (ConfigManager.getInstance().getBoolean("rmsSaveContactList", false) && this.persistent) {
            try {
                this.dirty = true;
            } catch (Exception ex) {
            }
        }
        return added;
    }

    /**
     * The table key and group name are the normalized form, while the display key keeps the
     * caller's spelling, which insertSortedGroup sorts by. When persistent, it saves without
     * checking any rmsSave flag.
     */
    public final boolean addGroup(String groupName) {
        String normalized = StringUtil.normalizeKey(groupName, this.profileId);
        if (!this.groups.containsKey(normalized)) {
            ContactGroup grp = new ContactGroup();
            grp.setName(normalized);
            grp.setKey(groupName);
            this.groups.put(normalized, grp);
        }
        if (this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * When the addNonContactToBlockedList setting is true, an unknown address is blocked as a bare
     * Contact2. Otherwise only existing contacts can be blocked. The entry is stored only when
     * onlyContacts is false or that setting is true. For example, onlyContacts true with the
     * setting false stores nothing, even for a known contact. The return value is true on every
     * path.
     */
    public final boolean addBlockedContact(String address, boolean onlyContacts) {
        boolean result = true;
        Contact2 blockedContact = null;
        String normalized = StringUtil.normalizeKey(address, this.profileId);
        boolean noNonContacts = ConfigManager.getInstance().getBoolean(this.profileId,
            "addNonContactToBlockedList", false);
        if (this.contacts.containsKey(normalized)) {
            blockedContact = (Contact2) this.contacts.get(normalized);
        } else if (noNonContacts) {
            blockedContact = new Contact2();
            blockedContact.setAddress(address);
        }
        if ((!onlyContacts || noNonContacts) && blockedContact != null) {
            this.blockedContacts.put(normalized, blockedContact);
        }
        if (ConfigManager.getInstance().getBoolean("rmsSaveBlockedList", false) && this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
            }
        }
        return result;
    }

    public final boolean removeGroupMember(String contactAddr, String groupKey,
                                           boolean hideMode) {
        boolean inGroup = false;
        String normalized = StringUtil.normalizeKey(contactAddr, this.profileId);
        Contact2 contact = (Contact2) this.contacts.get(normalized);
        if (contact != null) {
            inGroup = true;
            Vector aliasVec = contact.getAliases();
            // removeAlias shrinks aliasVec while it is being iterated, so the index steps back
            // after each removal.
            for (int i = 0; i < aliasVec.size(); i++) {
                String aliasName = (String) aliasVec.elementAt(i);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                // hideMode removes every alias, not only the one matching groupKey.
                if (StringUtil.sameKey(key, groupKey, this.profileId) 
                    || hideMode) {
                    if (this.groups.containsKey(key)) {
                        ContactGroup grp = (ContactGroup) this.groups.get(key);
                        if (grp != null) {
                            grp.removeContact(contact);
                        }
                    }
                    contact.removeAlias(aliasName);
                    i--;
                }
            }
            // A contact left with no aliases, or any contact in hideMode, is dropped entirely. It
            // leaves the online or offline group, the conversations group, the contact table and
            // the conversation list.
            if (hideMode || contact.getAliases().size() == 0) {
                detachConversation(contactAddr);
                addConversationToGroup(contactAddr, contact.getConversation());
                this.contacts.remove(normalized);
                Conversation conv = contact.getConversation();
                if (conv != null) {
                    this.conversations.removeElement(conv);
                }
                boolean noNonContacts = ConfigManager.getInstance().getBoolean(this.profileId,
                    "addNonContactToBlockedList", false);
                // With the setting false, the blocked entry goes too. With it true, the entry
                // stays blocked but loses its conversation.
                if (!noNonContacts) {
                    this.blockedContacts.remove(normalized);
                } else if (this.blockedContacts.containsKey(normalized)) {
                    Contact2 blocked = (Contact2) this.blockedContacts.get(normalized);
                    if (blocked != null) {
                        blocked.clearConversation();
                    }
                }
            }
        }
        if (ConfigManager.getInstance().getBoolean("rmsSaveContactList", false) && this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
            }
        }
        // Returns true whenever the address was a contact, even if it was in no group matching
        // groupKey.
        return inGroup;
    }

    /**
     * The group must exist, because grp is dereferenced without a null check. Each member loses
     * this group's alias, and members left with no aliases are removed as contacts.
     */
    public final boolean removeGroup(String groupName) {
        String normalized = StringUtil.normalizeKey(groupName, this.profileId);
        Vector members = new Vector();
        ContactGroup grp = (ContactGroup) this.groups.get(normalized);
        Vector groupContacts = grp.collectContacts(members, false, true);
        for (int i = 0; i < groupContacts.size(); i++) {
            removeGroupMember(((Contact2) groupContacts.elementAt(i)).getAddress(), normalized, false);
        }
        this.groups.remove(normalized);
        if (ConfigManager.getInstance().getBoolean("rmsSaveContactList", false) && this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
            }
        }
        return false;
    }

    public final boolean removeConversation(String address) {
        boolean removed = false;
        boolean inGroup = false;
        String normalized = StringUtil.normalizeKey(address, this.profileId);
        Contact2 contact = (Contact2) this.contacts.get(normalized);
        if (contact != null) {
            Vector aliasVec = contact.getAliases();
            // inGroup ends up holding removeContact's result for the last alias whose group
            // exists, and that single flag decides below whether every group gets the contact
            // back.
            for (int i = 0; i < aliasVec.size(); i++) {
                String key = StringUtil.normalizeKey((String) aliasVec.elementAt(i), this.profileId);
                ContactGroup grp = (ContactGroup) this.groups.get(key);
                if (grp != null) {
                    inGroup = grp.removeContact(contact);
                }
            }
            // closeConversation marks the messages read before the conversation is detached from
            // the contact.
            closeConversation(contact.getAddress());
            detachConversation(normalized);
            Conversation conv = contact.getConversation();
            this.conversations.removeElement(conv);
            addConversationToGroup(normalized, conv);
            // The result for a contact comes from releaseConversation; for a non-contact address
            // it is true whenever a table entry existed.
            removed = contact.releaseConversation();
            for (int i = 0; i < aliasVec.size(); i++) {
                String key = StringUtil.normalizeKey((String) aliasVec.elementAt(i), this.profileId);
                ContactGroup grp = (ContactGroup) this.groups.get(key);
                if (grp != null && inGroup) {
                    grp.addContact(contact);
                }
            }
            attachConversation(normalized);
        } else if (this.nonContactConversations.containsKey(normalized)) {
            removed = true;
            Object conv = this.nonContactConversations.get(normalized);
            if (conv != null) {
                closeConversation(normalized);
                this.conversations.removeElement(conv);
            }
            this.nonContactConversations.remove(normalized);
            addConversationToGroup(normalized, (Conversation) conv);
        }
        if (ConfigManager.getInstance().getBoolean("rmsSaveConversations", false) && this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
            }
        }
        return removed;
    }

    /**
     * Contacts take precedence; otherwise the non-contact table is consulted, and null means no
     * conversation.
     */
    public final Conversation getConversation(String address) {
        String normalized = StringUtil.normalizeKey(address, this.profileId);
        Contact2 contact = (Contact2) this.contacts.get(normalized);
        if (contact != null) {
            return contact.getConversation();
        }
        return (Conversation) this.nonContactConversations.get(normalized);
    }

    /**
     * A room's Conversation is its settings field; unknown rooms give null.
     */
    private Conversation getRoomConversation(String roomKey) {
        Conversation result = null;
        String normalized = StringUtil.normalizeKey(roomKey, this.profileId);
        ChatRoomData room = (ChatRoomData) this.rooms.get(normalized);
        if (room != null) {
            result = room.settings;
        }
        return result;
    }

    public final int getConversationCount() {
        return (this.rooms == null ? 0 : this.rooms.size())
             + (this.conversations == null ? 0 : this.conversations.size());
    }

    /**
     * Returns a new Vector holding the same conversation objects, so reordering it does not touch
     * this model.
     */
    public final Vector getConversations() {
        Vector result = new Vector();
        for (int i = 0; i < this.conversations.size(); i++) {
            result.addElement(this.conversations.elementAt(i));
        }
        return result;
    }

    public final boolean addPendingMessage(ChatMessage msg) {
        boolean added = false;
        // Duplicates are detected with Vector.contains, which compares using equals.
        if (!this.pendingMessages.contains(msg)) {
            added = true;
            this.pendingMessages.addElement(msg);
        }
        if (this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
            }
        }
        return added;
    }

    /**
     * Duplicates are found by room name with sameKey against invitations only. The return value is
     * true on every path.
     */
    public final boolean addInvitation(ChatRoomData invitation) {
        boolean result = true;
        String key = invitation.name;
        boolean duplicate = false;
        int i = 0;
        while (i < this.invitations.size()) {
            ChatRoomData candidate = (ChatRoomData) this.invitations.elementAt(i);
            if (StringUtil.sameKey(candidate.name, key, this.profileId)) {
                duplicate = true;
                break;
            }
            i++;
        }
        if (!duplicate) {
            int maxInv = ConfigManager.getInstance().getInt(this.profileId, "maxInvitationsNumber", 5);
            // For example, with the default limit of 5 and 5 sent entries, the oldest is removed
            // before the new one is appended, so the count stays at 5.
            if (this.sentInvitations.size() >= maxInv) {
                this.sentInvitations.removeElementAt(0);
            }
            this.invitations.addElement(invitation);
            this.sentInvitations.addElement(invitation);
        }
        if (this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Removes and returns the first pending message whose body matches the address. When
     * persistent, it saves even if nothing matched.
     */
    public final ChatMessage removePendingMessage(String from) {
        ChatMessage result = null;
        int i = 0;
        while (i < this.pendingMessages.size()) {
            ChatMessage m = (ChatMessage) this.pendingMessages.elementAt(i);
            if (StringUtil.sameKey(from, m.getBody(), this.profileId)) {
                this.pendingMessages.removeElementAt(i);
                result = m;
                break;
            }
            i++;
        }
        if (this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
                String exMsg = new StringBuffer()
                    .append("RMS_SAVE - Error[").append(ex).append("]").toString();
            }
        }
        return result;
    }

    /**
     * Pops entries from the end that are not visible-flagged or that belong to a hidden
     * conversation, and returns the first one that passes without popping it. For example, a stack
     * [A, B] where B is not flagged and A's address is hidden ends empty and returns null.
     */
    public final ChatMessage getNextUnread() {
        ChatMessage result = null;
        ChatMessage current = null;
        while (this.unreadMessages.size() > 0) {
            current = (ChatMessage) this.unreadMessages.lastElement();
            if (current.isVisibleFlag()) {
                String key = current.getBody();
                String normalized = StringUtil.normalizeKey(key, this.profileId);
                if (!this.hiddenConversations.containsKey(normalized)) {
                    result = current;
                    break;
                }
            }
            this.unreadMessages.removeElementAt(this.unreadMessages.size() - 1);
        }
        return result;
    }

    /**
     * Calls isVisible and markOneRead for each message whose visible flag is set. It follows the
     * same take-out, change and put-back sequence around the online and offline and user groups as
     * addMessage.
     */
    public final void closeConversation(String address) {
        boolean wasChanged = false;
        boolean inGroup = false;
        Contact2 contact = getContact(address);
        Conversation conv = getConversation(address);
        if (contact != null) {
            Vector aliasVec = contact.getAliases();
            for (int i = 0; i < aliasVec.size(); i++) {
                String aliasName = (String) aliasVec.elementAt(i);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                ContactGroup grp = (ContactGroup) this.groups.get(key);
                if (grp != null) {
                    inGroup = grp.removeContact(contact);
                }
            }
            detachConversation(address);
        }
        if (conv != null) {
            addConversationToGroup(address, conv);
            Vector msgs = conv.getMessages();
            if (msgs != null) {
                int i = 0;
                while (i < msgs.size()) {
                    ChatMessage msg = (ChatMessage) msgs.elementAt(i);
                    if (msg.isVisibleFlag()) {
                        msg.isVisible();
                        conv.markOneRead();
                        wasChanged = true;
                    }
                    i++;
                }
            }
        }
        if (contact != null) {
            Vector aliasVec = contact.getAliases();
            for (int i = 0; i < aliasVec.size(); i++) {
                String aliasName = (String) aliasVec.elementAt(i);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                ContactGroup grp = (ContactGroup) this.groups.get(key);
                if (grp != null && inGroup) {
                    grp.addContact(contact);
                }
            }
            attachConversation(address);
        }
        // Puts the contact or address back into the conversations group if the conversation
        // exists.
        syncConversationGroup(address, conv);
        // clearUnread and the dirty mark happen only when persistent and at least one message was
        // flagged; conv is non-null whenever wasChanged is true.
        if (this.persistent && wasChanged) {
            conv.clearUnread();
            this.dirty = true;
        }
    }

    /**
     * Same sequence as closeConversation, but it selects messages whose getId equals msgType, and
     * it also handles the matching pending message. When persistent, it marks dirty even if no
     * message matched.
     */
    public final void closeConversationByType(String address, int msgType) {
        boolean inGroup = false;
        Contact2 contact = getContact(address);
        Conversation conv = getConversation(address);
        if (contact != null) {
            Vector aliasVec = contact.getAliases();
            for (int i = 0; i < aliasVec.size(); i++) {
                String aliasName = (String) aliasVec.elementAt(i);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                ContactGroup grp = (ContactGroup) this.groups.get(key);
                if (grp != null) {
                    inGroup = grp.removeContact(contact);
                }
            }
            detachConversation(address);
        }
        if (conv != null) {
            addConversationToGroup(address, conv);
            Vector msgs = conv.getMessages();
            if (msgs != null) {
                int i = 0;
                while (i < msgs.size()) {
                    ChatMessage msg = (ChatMessage) msgs.elementAt(i);
                    if (msg.getId() == msgType) {
                        msg.isVisible();
                        conv.markOneRead();
                    }
                    i++;
                }
            }
        }
        ChatMessage pending = findPendingMessage(address);
        if (pending != null && pending.getId() == msgType) {
            pending.isVisible();
        }
        if (contact != null) {
            Vector aliasVec = contact.getAliases();
            for (int i = 0; i < aliasVec.size(); i++) {
                String aliasName = (String) aliasVec.elementAt(i);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                ContactGroup grp = (ContactGroup) this.groups.get(key);
                if (grp != null && inGroup) {
                    grp.addContact(contact);
                }
            }
            attachConversation(address);
        }
        syncConversationGroup(address, conv);
        if (this.persistent) {
            this.dirty = true;
        }
    }

    /**
     * Handles room conversations only, looked up by room key; contact conversations go through
     * closeConversation.
     */
    public final void markRead(String address) {
        boolean anyRead = false;
        Conversation conv = getRoomConversation(address);
        if (conv != null) {
            Vector msgs = conv.getMessages();
            if (msgs != null) {
                int i = 0;
                while (i < msgs.size()) {
                    ChatMessage msg = (ChatMessage) msgs.elementAt(i);
                    if (msg.isVisibleFlag()) {
                        msg.isVisible();
                        anyRead = true;
                    }
                    i++;
                }
            }
        }
        if (this.persistent && anyRead) {
            conv.clearUnread();
            this.dirty = true;
        }
    }

    /**
     * Scans from the newest entry and returns the latest visible-flagged pending message without
     * removing it; null when none qualifies.
     */
    public final ChatMessage getLastPendingMessage() {
        ChatMessage result = null;
        if (this.pendingMessages.size() > 0) {
            ChatMessage tmp = null;
            for (int i = this.pendingMessages.size() - 1; i > -1; i--) {
                tmp = (ChatMessage) this.pendingMessages.elementAt(i);
                if (tmp.isVisibleFlag()) {
                    result = tmp;
                    break;
                }
            }
        }
        return result;
    }

    public final ChatMessage findPendingMessage(String from) {
        ChatMessage result = null;
        int i = 0;
        while (i < this.pendingMessages.size()) {
            ChatMessage m = (ChatMessage) this.pendingMessages.elementAt(i);
            if (StringUtil.sameKey(from, m.getBody(), this.profileId)) {
                result = m;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Bodies in queue order, one for each pending message.
     */
    public final String[] getPendingMessageNames() {
        String[] names = new String[this.pendingMessages.size()];
        int i = 0;
        while (i < names.length) {
            names[i] = ((ChatMessage) this.pendingMessages.elementAt(i)).getBody();
            i++;
        }
        return names;
    }

    public final Contact2 getOwnContact() {
        return this.ownContact;
    }

    /**
     * An existing non-empty name is kept unless force is true; a null or empty current name is
     * overwritten.
     */
    public final void setOwnName(String name, boolean force) {
        if (this.ownName == null || this.ownName.length() == 0 || force) {
            this.ownName = name;
        }
    }

    public final String getOwnNameValue() {
        return this.ownName;
    }

    /**
     * The key is the decimal id, normalized, so id 42 gives the key for "42". A repeated id is
     * ignored, and messageIds keeps first-arrival order. When persistent, it saves whether or not
     * the message was added.
     */
    public final boolean addMessageById(ChatMessage msg) {
        int id = msg.getId();
        boolean added = false;
        String idStr = new String(new StringBuffer().append(id).append("").toString());
        String key = StringUtil.normalizeKey(idStr, this.profileId);
        if (!this.messagesById.containsKey(key)) {
            added = true;
            this.messagesById.put(key, msg);
            this.messageIds.addElement(key);
        }
        if (this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
            }
        }
        return added;
    }

    public final ChatMessage removeMessageById(int id) {
        ChatMessage result = null;
        String idStr = new String(new StringBuffer().append(id).append("").toString());
        result = (ChatMessage) this.messagesById.get(idStr);
        if (result != null) {
            String key = StringUtil.normalizeKey(
                new StringBuffer().append(id).append("").toString(), this.profileId);
            this.messagesById.remove(key);
            int i = 0;
            // Removes only the first key in messageIds that matches.
            while (i < this.messageIds.size()) {
                String candidate = (String) this.messageIds.elementAt(i);
                if (StringUtil.sameKey(key, candidate, this.profileId)) {
                    this.messageIds.removeElementAt(i);
                    break;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * keepKeys is checked with Vector.contains, so it has to hold normalized group keys. The group
     * whose key matches "2" is kept even when it is not listed.
     */
    public final void retainContacts(Vector keepKeys) {
        Enumeration iter = this.groups.keys();
        while (iter.hasMoreElements()) {
            String key = (String) iter.nextElement();
            String normalized = StringUtil.normalizeKey(key, this.profileId);
            if (!keepKeys.contains(normalized) && 
                !StringUtil.sameKey(normalized, "2", this.profileId)) {
                this.groups.remove(normalized);
            }
        }
    }

    public final void addMessage(ChatMessage msg, String displayText) {
        boolean inGroup = false;
        String lookupKey = null;
        // Flagged messages are filed under their body, and others under their subject.
        if (msg.isFlagged()) {
            lookupKey = msg.getBody();
        } else {
            lookupKey = msg.getSubject();
        }
        Conversation conv = getConversation(lookupKey);
        Contact2 contact = getContact(lookupKey);
        if (contact != null) {
            Vector aliasVec = contact.getAliases();
            for (int i = 0; i < aliasVec.size(); i++) {
                String aliasName = (String) aliasVec.elementAt(i);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                ContactGroup grp = (ContactGroup) this.groups.get(key);
                if (grp != null) {
                    inGroup = grp.removeContact(contact);
                }
            }
            detachConversation(lookupKey);
        }
        // For an existing conversation, the entry is first taken out of the conversations group;
        // syncConversationGroup puts it back afterwards.
        if (conv != null) {
            addConversationToGroup(lookupKey, conv);
            conv.addMessage(msg, this.profileId);
        } else {
            // A new conversation goes onto the contact, or into the non-contact table, and then
            // into the conversation list at its sort position.
            conv = new Conversation();
            conv.addMessage(msg, this.profileId);
            if (contact != null) {
                contact.setConversation(conv);
            } else {
                String normalized = StringUtil.normalizeKey(lookupKey, this.profileId);
                this.nonContactConversations.put(normalized, conv);
            }
            insertConversation(conv, lookupKey);
        }
        conv.appendText(displayText);
        // Only flagged messages go onto the unread stack that getNextUnread reads.
        if (msg.isFlagged()) {
            this.unreadMessages.addElement(msg);
        }
        if (contact != null) {
            Vector aliasVec = contact.getAliases();
            for (int i = 0; i < aliasVec.size(); i++) {
                String aliasName = (String) aliasVec.elementAt(i);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                ContactGroup grp = (ContactGroup) this.groups.get(key);
                if (grp != null && inGroup) {
                    grp.addContact(contact);
                }
            }
            attachConversation(lookupKey);
        }
        syncConversationGroup(lookupKey, conv);
        // Marks dirty only when rmsSaveTextMessages is on and the model is persistent.
        if (ConfigManager.getInstance().getBoolean("rmsSaveTextMessages", false) && this.persistent) {
            this.dirty = true;
        }
    }

    /**
     * When the room is stored, the message and text go into its Conversation.
     */
    public final void addRoomMessage(ChatMessage msg, String roomName, String displayText) {
        Conversation conv = getRoomConversation(roomName);
        if (conv != null) {
            conv.addMessage(msg, this.profileId);
        } else {
            conv = new Conversation();
            conv.addMessage(msg, this.profileId);
        }
        conv.appendText(displayText);
    }

    /**
     * Only the keys of data are used. Known contacts share their Contact2 object, and other keys
     * get a bare Contact2 whose address is the raw key, while the table key is normalized.
     */
    public final void setBlockedTable(Hashtable data) {
        this.blockedContacts = new Hashtable();
        Enumeration iter = data.keys();
        while (iter.hasMoreElements()) {
            String key = (String) iter.nextElement();
            String normalized = StringUtil.normalizeKey(key, this.profileId);
            if (this.contacts.containsKey(normalized)) {
                Object existing = this.contacts.get(normalized);
                if (existing != null) {
                    this.blockedContacts.put(normalized, existing);
                }
            } else {
                Contact2 blocked = new Contact2();
                blocked.setAddress(key);
                this.blockedContacts.put(normalized, blocked);
            }
        }
        if (ConfigManager.getInstance().getBoolean("rmsSaveBlockedList", false) && this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The code argument is ignored, and the own status is always set to 1.
     */
    public final void setOwnStatusCode(int code) {
        this.ownContact.setStatus(1);
    }

    public final void clearAll() {
        initialize();
    }

    /**
     * Clears everything when the user differs from the stored own contact or persistContactLists
     * is off. For example, the same user with the setting on keeps all state.
     */
    public final void reloadContacts(String currentUser) {
        boolean save = ConfigManager.getInstance().getBoolean(this.profileId, "persistContactLists", true);
        if (!StringUtil.sameKey(currentUser, this.ownContact.getAddress(), this.profileId) || !save) {
            initialize();
        }
    }

    /**
     * Saves only when an entry was really removed. The gate is the rmsSaveContactList flag.
     */
    public final void removeBlocked(String address) {
        String normalized = StringUtil.normalizeKey(address, this.profileId);
        Object removed = this.blockedContacts.remove(normalized);
        if (removed != null && ConfigManager.getInstance().getBoolean("rmsSaveContactList", false) && this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Marks the address hidden and drops its unread messages. The index steps back after each
     * removal so that the element shifted into that slot is also checked.
     */
    public final void hideConversation(String address) {
        String normalized = StringUtil.normalizeKey(address, this.profileId);
        this.hiddenConversations.put(normalized, hiddenMarker);
        int i = 0;
        while (i < this.unreadMessages.size()) {
            ChatMessage msg = (ChatMessage) this.unreadMessages.elementAt(i);
            if (StringUtil.sameKey(normalized, msg.getBody(), this.profileId)) {
                this.unreadMessages.removeElementAt(i);
                i--;
            }
            i++;
        }
    }

    public final void unhideConversation(String address) {
        String normalized = StringUtil.normalizeKey(address, this.profileId);
        this.hiddenConversations.remove(normalized);
    }

    public final void clearHidden() {
        this.hiddenConversations.clear();
    }

    /**
     * Names come out in hashtable enumeration order, which is unspecified.
     */
    public final Vector getGroupNames() {
        Vector names = new Vector();
        Enumeration iter = this.groups.elements();
        while (iter.hasMoreElements()) {
            ContactGroup grp = (ContactGroup) iter.nextElement();
            names.addElement(grp.getName2());
        }
        return names;
    }

    /**
     * Takes the contact out of its user groups, its online or offline group and the conversations
     * group. It keeps its aliases and conversation, so unarchiveContact can put it back.
     */
    public final void archiveContact(String address) {
        Contact2 contact = getContact(address);
        Vector aliasVec = null;
        if (contact != null && (aliasVec = contact.getAliases()) != null) {
            for (int i = 0; i < aliasVec.size(); i++) {
                String aliasName = (String) aliasVec.elementAt(i);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                ContactGroup grp = (ContactGroup) this.groups.get(key);
                if (grp != null) {
                    grp.removeContact(contact);
                }
            }
            detachConversation(address);
            addConversationToGroup(address, contact.getConversation());
        }
    }

    /**
     * Reverses archiveContact. It re-adds the conversations-group entry only if the contact still
     * has a conversation.
     */
    public final void unarchiveContact(String address) {
        Contact2 contact = getContact(address);
        if (contact != null) {
            Vector aliasVec = contact.getAliases();
            for (int i = 0; i < aliasVec.size(); i++) {
                String aliasName = (String) aliasVec.elementAt(i);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                ContactGroup grp = (ContactGroup) this.groups.get(key);
                if (grp != null) {
                    grp.addContact(contact);
                }
            }
            attachConversation(address);
            syncConversationGroup(address, contact.getConversation());
        }
        if (this.persistent) {
            this.dirty = true;
        }
    }

    /**
     * Status 2 maps to the offline group, and every other status maps to the online group.
     * attachConversation must use the same rule.
     */
    public final void detachConversation(String address) {
        Contact2 contact = getContact(address);
        if (contact != null) {
            int cat = contact.getStatus();
            if (cat == 2) {
                this.offlineGroup.removeContact(contact);
            } else {
                this.onlineGroup.removeContact(contact);
            }
        }
    }

    public final void attachConversation(String address) {
        Contact2 contact = getContact(address);
        if (contact != null) {
            int cat = contact.getStatus();
            if (cat == 2) {
                this.offlineGroup.addContact(contact);
            } else {
                this.onlineGroup.addContact(contact);
            }
        }
    }

    /**
     * Presence in the conversations group is checked by exact address equality, not by normalized
     * key. Nothing is ever removed here, and with a null conversation nothing is added.
     */
    public final void syncConversationGroup(String address, Conversation conv) {
        Contact2 contact = getContact(address);
        boolean found = false;
        Vector emptyVec = new Vector();
        emptyVec = this.conversationsGroup.collectContacts(emptyVec, false, true);
        int i = 0;
        while (i < emptyVec.size() && !found) {
            Contact2 c = (Contact2) emptyVec.elementAt(i);
            if (c.getAddress().equals(address)) {
                found = true;
            }
            i++;
        }
        if (contact != null) {
            if (conv != null && !found) {
                this.conversationsGroup.addContact(contact);
            }
        } else if (conv != null && !found) {
            // An address that is not a contact gets a placeholder Contact2 that uses the address
            // as its display name.
            Contact2 anon = new Contact2();
            anon.setAddress(address);
            anon.setDisplayName(address);
            anon.setConversation(conv);
            this.conversationsGroup.addContact(anon);
        }
    }

    /**
     * Despite the name, this removes the entry from the conversations group. For a non-contact
     * address, it passes a fresh Contact2 carrying the same address and conversation to
     * removeContact.
     */
    public final void addConversationToGroup(String address, Conversation conv) {
        Contact2 contact = getContact(address);
        if (contact == null) {
            Contact2 anon = new Contact2();
            anon.setAddress(address);
            anon.setConversation(conv);
            this.conversationsGroup.removeContact(anon);
        } else if (conv != null) {
            this.conversationsGroup.removeContact(contact);
        }
    }

    /**
     * Layout: an int entry count, then for each entry a UTF key and the value. A Vector of strings
     * is an int count plus UTF strings, a String is one UTF, and anything else writes its own
     * state.
     */
    private static void writeTable(Hashtable table, DataOutputStream dos) throws IOException {
        dos.writeInt(table.size());
        try {
            Enumeration iter = table.keys();
            while (iter.hasMoreElements()) {
                String key = (String) iter.nextElement();
                dos.writeUTF(key);
                Object value = table.get(key);
                if (value instanceof Vector) {
                    Vector v = (Vector) value;
                    dos.writeInt(v.size());
                    for (int i = 0; i < v.size(); i++) {
                        String s = (String) v.elementAt(i);
                        dos.writeUTF(s);
                    }
                } else if (value instanceof String) {
                    String s = (String) value;
                    dos.writeUTF(s);
                } else {
                    Persistable p = (Persistable) value;
                    p.writeState(dos);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Layout: an int count, then each element as UTF when it is a String, or as its own state
     * otherwise.
     */
    private static void writeVector(Vector vec, DataOutputStream dos) throws IOException {
        dos.writeInt(vec.size());
        int i = 0;
        while (i < vec.size()) {
            Object v = vec.elementAt(i);
            if (v instanceof String) {
                String s = (String) v;
                dos.writeUTF(s);
            } else {
                Persistable p = (Persistable) v;
                p.writeState(dos);
            }
            i++;
        }
    }

    /**
     * The order of sections here has to match readState exactly, and both read the same config
     * flags. If a flag changes between a write and a read, the stream is misread.
     */
    public final void writeState(DataOutputStream dos) throws IOException {
        synchronized (saveLock) {
            ConfigManager cfg = ConfigManager.getInstance();
            if (cfg.getBoolean("rmsSaveContactList", false)) {
                writeTable(this.contacts, dos);
            }
            if (cfg.getBoolean("rmsSaveBlockedList", false)) {
                writeTable(this.blockedContacts, dos);
            }
            if (cfg.getBoolean("rmsSaveWatchersList", false)) {
                writeTable(this.watchers, dos);
            }
            if (cfg.getBoolean("rmsSaveNonContactConversationsList", false)) {
                writeTable(this.nonContactConversations, dos);
            }
            if (ConfigManager.getInstance().getBoolean("rmsSaveGroupsList", false)) {
                writeTable(this.groups, dos);
            }
            if (ConfigManager.getInstance().getBoolean("rmsSaveRoomsList", false)) {
                writeTable(this.rooms, dos);
            }
            if (cfg.getBoolean("rmsSaveTextMessages", false)) {
                writeVector(this.pendingMessages, dos);
                writeVector(this.invitations, dos);
                writeVector(this.sentInvitations, dos);
                writeVector(this.conversations, dos);
                writeTable(this.messagesById, dos);
                writeVector(this.messageIds, dos);
                writeTable(this.aliases, dos);
            }
            // A null status or name is written as an empty string, so readState always gets a
            // string back.
            if (this.statusMessage == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(this.statusMessage);
            }
            if (this.ownName == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(this.ownName);
            }
            dos.writeBoolean(this.visible);
            this.ownContact.writeState(dos);
            // Avatar layout: a boolean presence flag, then the int length and the raw bytes.
            boolean loadAvatar = this.settings.getBoolean(this.profileId,
                "loadOwnAvatar", false);
            if (loadAvatar) {
                if (this.avatar == null) {
                    dos.writeBoolean(false);
                } else {
                    dos.writeBoolean(true);
                    int avatarLen = this.avatar.length;
                    dos.writeInt(avatarLen);
                    int i = 0;
                    while (i < avatarLen) {
                        dos.writeByte(this.avatar[i]);
                        i++;
                    }
                }
            }
        }
    }

    /**
     * mode selects the value type: 0 Contact2, 1 Conversation, 2 ChatMessage, 3 plain UTF string,
     * 4 ContactGroup, 5 ChatRoomData. The table is cleared first, and keys are stored as read,
     * without normalizing them again.
     */
    private static void readTable(Hashtable table, DataInputStream dis, int mode) throws IOException {
        synchronized (saveLock) {
            int size = dis.readInt();
            table.clear();
            Persistable obj = null;
            int i = 0;
            while (i < size) {
                String key = dis.readUTF();
                switch (mode) {
                    case 0:
                        obj = new Contact2();
                        break;
                    case 1:
                        obj = new Conversation();
                        break;
                    case 2:
                        obj = new ChatMessage();
                        break;
                    case 3:
                        String val = dis.readUTF();
                        table.put(key, val);
                        break;
                    case 4:
                        obj = new ContactGroup();
                        break;
                    case 5:
                        obj = new ChatRoomData();
                        break;
                }
                if (mode != 3) {
                    obj.readState(dis);
                    table.put(key, obj);
                }
                i++;
            }
        }
    }

    /**
     * Same modes as readTable, except there is no group mode 4. The vector is emptied first.
     */
    private static void readVector(Vector vec, DataInputStream dis, int mode) throws IOException {
        int size = dis.readInt();
        vec.removeAllElements();
        Persistable obj = null;
        int i = 0;
        while (i < size) {
            switch (mode) {
                case 0:
                    obj = new Contact2();
                    break;
                case 1:
                    obj = new Conversation();
                    break;
                case 2:
                    obj = new ChatMessage();
                    break;
                case 3:
                    String val = dis.readUTF();
                    vec.addElement(val);
                    break;
                case 5:
                    obj = new ChatRoomData();
                    break;
            }
            if (mode != 3) {
                obj.readState(dis);
                vec.addElement(obj);
            }
            i++;
        }
    }

    /**
     * The stream holds only the enabled sections, in writeState's order. The linking loops below
     * read nothing from it, so the trailing own-name fields still line up.
     */
    public final void readState(DataInputStream dis) throws IOException {
        ConfigManager cfg = ConfigManager.getInstance();
        if (cfg.getBoolean("rmsSaveContactList", false)) {
            readTable(this.contacts, dis, 0);
        }
        if (cfg.getBoolean("rmsSaveBlockedList", false)) {
            readTable(this.blockedContacts, dis, 0);
        }
        if (cfg.getBoolean("rmsSaveWatchersList", false)) {
            readTable(this.watchers, dis, 0);
        }
        if (cfg.getBoolean("rmsSaveNonContactConversationsList", false)) {
            readTable(this.nonContactConversations, dis, 1);
        }
        if (cfg.getBoolean("rmsSaveGroupsList", false)) {
            readTable(this.groups, dis, 4);
        }
        if (ConfigManager.getInstance().getBoolean("rmsSaveRoomsList", false)) {
            readTable(this.rooms, dis, 5);
        }
        if (cfg.getBoolean("rmsSaveTextMessages", false)) {
            readVector(this.pendingMessages, dis, 2);
            readVector(this.invitations, dis, 5);
            readVector(this.sentInvitations, dis, 5);
            readVector(this.conversations, dis, 1);
            readTable(this.messagesById, dis, 2);
            readVector(this.messageIds, dis, 3);
            readTable(this.aliases, dis, 3);
        }
        // Index 0 of each conversation's names is skipped, and the entries from 1 on are treated
        // as participant addresses. Only the first participant is synced into the conversations
        // group.
        int i = 0;
        while (i < this.conversations.size()) {
            Conversation conv = (Conversation) this.conversations.elementAt(i);
            Vector names = conv.getNames();
            int j = 1;
            while (j < names.size()) {
                String addr = (String) names.elementAt(j);
                Contact2 contact = getContact(addr);
                if (contact != null) {
                    contact.setConversation(conv);
                } else if (this.nonContactConversations.containsKey(addr)) {
                    this.nonContactConversations.put(addr, conv);
                }
                if (j == 1) {
                    syncConversationGroup(addr, conv);
                }
                j++;
            }
            i++;
        }
        // Group membership and the online/offline placement are not part of the stream, so both
        // are rebuilt from each contact's aliases and status.
        Enumeration iter = this.contacts.elements();
        while (iter.hasMoreElements()) {
            Contact2 contact = (Contact2) iter.nextElement();
            Vector aliasVec = contact.getAliases();
            for (int k = 0; k < aliasVec.size(); k++) {
                String aliasName = (String) aliasVec.elementAt(k);
                String key = StringUtil.normalizeKey(aliasName, this.profileId);
                if (key != null && this.groups.containsKey(key)) {
                    ContactGroup grp = (ContactGroup) this.groups.get(key);
                    grp.addContact(contact);
                }
            }
            detachConversation(contact.getAddress());
            attachConversation(contact.getAddress());
        }
        this.statusMessage = dis.readUTF();
        this.ownName = dis.readUTF();
        this.visible = dis.readBoolean();
        this.ownContact.readState(dis);
        boolean loadAvatar = this.settings.getBoolean(this.profileId, "loadOwnAvatar", false);
        if (loadAvatar) {
            boolean hasAvatar = dis.readBoolean();
            if (hasAvatar) {
                int avatarLen = dis.readInt();
                this.avatar = new byte[avatarLen];
                int k = 0;
                while (k < avatarLen) {
                    this.avatar[k] = dis.readByte();
                    k++;
                }
            } else {
                this.avatar = null;
            }
        }
    }

    /**
     * The record name includes profileId, so each profile stores under its own name; for example,
     * profile 3 gives "DataModel_3".
     */
    public final String getName() {
        return new StringBuffer().append("DataModel_").append(this.profileId).toString();
    }

    public final void reset() {
        // No-op
    }

    /**
     * Has no effect while persistent is false.
     */
    public final void markDirty() {
        if (this.persistent) {
            this.dirty = true;
        }
    }

    public final void setProfileId(int id) {
        this.profileId = id;
    }

    public final void setPersistent(boolean flag) {
        this.persistent = flag;
    }

    /**
     * dirty is cleared after the attempt whether or not saveRecord threw.
     */
    public final void saveIfDirty() {
        if (this.dirty) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
            }
            this.dirty = false;
        }
    }

    /**
     * type has to describe the entries in list, because findInCurrentList, updateRoom and
     * updateRoomTitle cast the elements according to listType.
     */
    public final void setCurrentList(Vector list, int type) {
        this.currentList = list;
        this.listType = type;
    }

    public final Vector getCurrentList() {
        return this.currentList;
    }

    public final int getListType() {
        return this.listType;
    }

    /**
     * An invitation is looked up in currentList only when listType is 1 or 3; other rooms come
     * from the rooms table. dirty is set even when no room matched or the model is not persistent.
     */
    public final void updateRoom(boolean isInvitation, String key,
                                 boolean flagged, String description,
                                 String owner, String category, int capacity) {
        ChatRoomData roomData = null;
        boolean found = false;
        if (isInvitation) {
            if (this.listType == 1 || this.listType == 3) {
                int i = 0;
                while (i < this.currentList.size() && !found) {
                    ChatRoomData candidate = (ChatRoomData) this.currentList.elementAt(i);
                    if (StringUtil.sameKey(key, candidate.name, this.profileId)) {
                        roomData = candidate;
                        found = true;
                    }
                    i++;
                }
            }
        } else {
            key = StringUtil.normalizeKey(key, this.profileId);
            if (this.rooms.containsKey(key)) {
                roomData = (ChatRoomData) this.rooms.get(key);
            }
        }
        if (roomData != null) {
            roomData.flagged = flagged;
            // The title step uses the room's own flag, which is assigned just above, to choose
            // between a member-list title and the cleaned-up description.
            updateRoomTitle(key, description, isInvitation, false);
            roomData.owner = owner;
            roomData.category = category;
            roomData.memberCount = capacity;
        }
        this.dirty = true;
    }

    /**
     * The rooms table is checked first, then the invitations by name. It returns null when neither
     * holds the key.
     */
    public final ChatRoomData getRoom(String key) {
        ChatRoomData result = null;
        String normalized = StringUtil.normalizeKey(key, this.profileId);
        if (!this.rooms.containsKey(normalized)) {
            int i = 0;
            while (i < this.invitations.size()) {
                ChatRoomData candidate = (ChatRoomData) this.invitations.elementAt(i);
                if (StringUtil.sameKey(candidate.name, normalized, this.profileId)) {
                    result = candidate;
                    break;
                }
                i++;
            }
        } else {
            result = (ChatRoomData) this.rooms.get(normalized);
        }
        return result;
    }

    public final ChatRoomData findSentInvitation(String key) {
        ChatRoomData result = null;
        int i = 0;
        while (i < this.sentInvitations.size()) {
            ChatRoomData candidate = (ChatRoomData) this.sentInvitations.elementAt(i);
            if (StringUtil.sameKey(candidate.name, key, this.profileId)) {
                result = candidate;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * An existing room is looked up in currentList, not in the rooms table. A match absorbs the
     * incoming members and messages and is stored under the normalized name. Otherwise a new
     * ChatRoomData copies the fields, with region set to null.
     */
    public final void addRoom(ChatRoomData incoming) {
        String key = StringUtil.normalizeKey(incoming.name, this.profileId);
        boolean exists = false;
        ChatRoomData existing = null;
        int i = 0;
        while (i < this.currentList.size()) {
            ChatRoomData candidate = (ChatRoomData) this.currentList.elementAt(i);
            if (StringUtil.sameKey(candidate.name, key, this.profileId)) {
                exists = true;
                existing = candidate;
                break;
            }
            i++;
        }
        if (exists) {
            existing.addMembers(incoming.members);
            Conversation conv = existing.settings;
            Vector msgs = incoming.settings.getMessages();
            int j = 0;
            while (j < msgs.size()) {
                conv.addMessage((ChatMessage) msgs.elementAt(j), this.profileId);
                j++;
            }
            this.rooms.put(key, existing);
        } else {
            ChatRoomData newRoom = new ChatRoomData();
            newRoom.owner = incoming.owner;
            newRoom.flagged = incoming.flagged;
            newRoom.setName(incoming.name);
            newRoom.title = incoming.title;
            newRoom.category = incoming.category;
            newRoom.region = null;
            newRoom.addMembers(incoming.members);
            Conversation conv = newRoom.settings;
            Vector msgs = incoming.settings.getMessages();
            int j = 0;
            while (j < msgs.size()) {
                conv.addMessage((ChatMessage) msgs.elementAt(j), this.profileId);
                j++;
            }
            String normalized = StringUtil.normalizeKey(incoming.name, this.profileId);
            this.rooms.put(normalized, newRoom);
        }
        if (ConfigManager.getInstance().getBoolean("rmsSaveRoomsList", false)) {
            markDirty();
        }
    }

    /**
     * Saves only when a room was removed and rmsSaveRoomsList is on.
     */
    public final void removeRoom(String key) {
        String normalized = StringUtil.normalizeKey(key, this.profileId);
        if (this.rooms.containsKey(normalized)) {
            this.rooms.remove(normalized);
            if (ConfigManager.getInstance().getBoolean("rmsSaveRoomsList", false) && this.persistent) {
                try {
                    RmsPersistence.saveRecord(this);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Changes only the display key; the table key and group name stay as they are.
     */
    public final void renameGroup(String groupKey, String groupName) {
        String normalized = StringUtil.normalizeKey(groupKey, this.profileId);
        if (this.groups.containsKey(normalized)) {
            ContactGroup grp = (ContactGroup) this.groups.get(normalized);
            if (grp != null) {
                grp.setKey(groupName);
            }
        }
    }

    public final Vector getRooms() {
        Vector result = new Vector();
        Enumeration iter = this.rooms.elements();
        while (iter.hasMoreElements()) {
            result.addElement((ChatRoomData) iter.nextElement());
        }
        return result;
    }

    public final void addRoomMembers(String key, Hashtable members) {
        ChatRoomData room = getRoom(key);
        if (room != null) {
            room.addMembers(members);
            updateRoomTitle(key, room.title, false, false);
        }
    }

    /**
     * memberCount drops once for each requested member, whether or not that member was in the
     * room. Member names come from the values of the passed table.
     */
    public final void removeRoomMembers(String key, Hashtable members) {
        ChatRoomData room = getRoom(key);
        if (room != null) {
            Enumeration iter = members.elements();
            while (iter.hasMoreElements()) {
                String member = (String) iter.nextElement();
                room.members.remove(member);
                room.memberCount--;
            }
            updateRoomTitle(key, room.title, false, false);
        }
    }

    public final void clearUnreadMessages() {
        this.unreadMessages.removeAllElements();
    }

    /**
     * Invitations are matched on their notes field, not on their name. The title is passed with
     * keepTitle set, so it is only stripped of its prefix, never rebuilt from members.
     */
    public final void updateInvitation(String key, String title, String owner,
                                       String region, boolean published) {
        ChatRoomData roomData = null;
        int i = 0;
        while (i < this.invitations.size()) {
            ChatRoomData candidate = (ChatRoomData) this.invitations.elementAt(i);
            if (StringUtil.sameKey(candidate.notes, key, this.profileId)) {
                roomData = candidate;
                break;
            }
            i++;
        }
        if (roomData != null) {
            updateRoomTitle(roomData.name, title, false, true);
            roomData.owner = owner;
            roomData.region = region;
            roomData.flagged = published;
            this.dirty = true;
        }
    }

    /**
     * Returns the live vector, not a copy.
     */
    public final Vector getInvitations() {
        return this.invitations;
    }

    public final boolean hasRoom(String key) {
        String normalized = StringUtil.normalizeKey(key, this.profileId);
        return this.rooms.containsKey(normalized);
    }

    public final void setAliasEntry(String key, String aliasName) {
        String normalizedKey = StringUtil.normalizeKey(key, this.profileId);
        String normalizedAlias = StringUtil.normalizeKey(aliasName, this.profileId);
        this.aliases.put(normalizedKey, normalizedAlias);
    }

    /**
     * An empty key returns null without any lookup.
     */
    public final String getAlias(String key) {
        String result = null;
        if (!"".equals(key)) {
            String normalizedKey = StringUtil.normalizeKey(key, this.profileId);
            result = (String) this.aliases.get(normalizedKey);
        }
        return result;
    }

    /**
     * Matches on notes and removes only the first hit.
     */
    public final void removeInvitation(String key) {
        int i = 0;
        while (i < this.invitations.size()) {
            ChatRoomData inv = (ChatRoomData) this.invitations.elementAt(i);
            if (StringUtil.sameKey(inv.notes, key, this.profileId)) {
                this.invitations.removeElementAt(i);
                break;
            }
            i++;
        }
    }

    public final void clearAliases() {
        this.aliases.clear();
    }

    /**
     * Same insertion rule as insertSortedMessage, applied to each group's display key.
     */
    private static void insertSortedGroup(ContactGroup grp, Vector list) {
        int index = -1;
        int i = 0;
        while (index == -1 && i < list.size()) {
            ContactGroup existing = (ContactGroup) list.elementAt(i);
            String existKey = existing.getKey();
            String grpKey = grp.getKey();
            if (existKey.toLowerCase().compareTo(grpKey.toLowerCase()) > 0) {
                index = i;
            }
            i++;
        }
        if (index == -1) {
            index = list.size();
        }
        list.insertElementAt(grp, index);
    }

    public final Vector getSentInvitations() {
        return this.sentInvitations;
    }

    public final void removeSentInvitation(String key) {
        int i = 0;
        while (i < this.sentInvitations.size()) {
            ChatRoomData sent = (ChatRoomData) this.sentInvitations.elementAt(i);
            if (StringUtil.sameKey(sent.notes, key, this.profileId)) {
                this.sentInvitations.removeElementAt(i);
                break;
            }
            i++;
        }
    }

    public final String getStatusText() {
        return this.ownStatus;
    }

    public final void setStatusText(String status) {
        if (status == null) {
            this.ownStatus = "";
        } else {
            this.ownStatus = status;
        }
    }

    /**
     * Unknown keys count as enabled.
     */
    public final boolean isRoomEnabled(String key) {
        ChatRoomData room = getRoom(key);
        if (room != null) {
            return room.enabled;
        }
        return true;
    }

    public final void setRoomEnabled(String key, boolean flag) {
        ChatRoomData room = getRoom(key);
        if (room != null) {
            room.enabled = flag;
        }
    }

    /**
     * Starts at Long.MAX_VALUE and keeps any entry with a strictly smaller time, so the result is
     * the entry with the smallest getLastMessageTime. result[0] is "0" for a conversation, with
     * its first participant address, or "1" for a room, with its name. For example, conversation
     * times 500 and 300 and a room at 300 give the second conversation. With no entries the result
     * is ["", ""].
     */
    public final String[] getLatestActivity() {
        long latest = Long.MAX_VALUE;
        String[] result = new String[]{"", ""};
        int i = 0;
        while (i < this.conversations.size()) {
            Conversation conv = (Conversation) this.conversations.elementAt(i);
            long convTime = conv.getLastMessageTime();
            if (latest > convTime) {
                result[0] = "0";
                Conversation c = (Conversation) this.conversations.elementAt(i);
                Vector names = c.getNames();
                result[1] = (String) names.elementAt(1);
                latest = convTime;
            }
            i++;
        }
        Enumeration iter = this.rooms.elements();
        while (iter.hasMoreElements()) {
            ChatRoomData room = (ChatRoomData) iter.nextElement();
            long roomTime = room.settings.getLastMessageTime();
            if (latest > roomTime) {
                result[0] = "1";
                result[1] = room.name;
                latest = roomTime;
            }
        }
        return result;
    }

    public final String getDescription() {
        return new StringBuffer().append("DataModel").append(VersionController.getVersionTag()).toString();
    }

    /**
     * Returns true unless readState throws.
     */
    public final boolean tryReadState(DataInputStream dis) throws IOException {
        readState(dis);
        return true;
    }

    /**
     * When sorting is on, the sort name is the contact's display name, or the raw address for a
     * non-contact, and existing conversations are compared through their first participant. With
     * sorting off, the new conversation is appended.
     */
    private void insertConversation(Conversation conv, String address) {
        boolean sortAsc = ConfigManager.getInstance().getBoolean(this.profileId, "convListSortAB", false);
        Contact2 contact = getContact(address);
        if (sortAsc) {
            String keyName = address;
            if (contact != null) {
                keyName = contact.getDisplayName();
            }
            int index = -1;
            int i = 0;
            while (index == -1 && i < this.conversations.size()) {
                Conversation existing = (Conversation) this.conversations.elementAt(i);
                Vector names = existing.getNames();
                String existKey = (String) names.elementAt(1);
                Contact2 existContact = getContact(existKey);
                String existDisplay = existKey;
                if (existContact != null) {
                    existDisplay = existContact.getDisplayName();
                }
                if (existDisplay.toLowerCase().compareTo(keyName.toLowerCase()) > 0) {
                    index = i;
                }
                i++;
            }
            if (index == -1) {
                index = this.conversations.size();
            }
            this.conversations.insertElementAt(conv, index);
        } else {
            this.conversations.addElement(conv);
        }
    }

    /**
     * With sorting on, the address has to be a contact, because its conversation is read without a
     * null check.
     */
    public final void resortConversation(String address) {
        boolean sortAsc = ConfigManager.getInstance().getBoolean(this.profileId, "convListSortAB", false);
        if (sortAsc) {
            Contact2 contact = getContact(address);
            Conversation conv = contact.getConversation();
            if (conv != null) {
                this.conversations.removeElement(conv);
                insertConversation(conv, address);
            }
        }
    }

    public final void setAvatar(byte[] data) {
        this.avatar = data;
        markDirty();
    }

    public final byte[] getAvatar() {
        return this.avatar;
    }

    /**
     * The room has to be found, because room is dereferenced without a null check. inCurrentList
     * searches currentList, but only when listType is 1 or 3, and otherwise the room comes from
     * getRoom.
     */
    private void updateRoomTitle(String key, String title, boolean inCurrentList, boolean keepTitle) {
        ChatRoomData room = null;
        boolean found = false;
        if (inCurrentList) {
            if (this.listType == 1 || this.listType == 3) {
                int i = 0;
                while (i < this.currentList.size() && !found) {
                    ChatRoomData candidate = (ChatRoomData) this.currentList.elementAt(i);
                    if (StringUtil.sameKey(key, candidate.name, this.profileId)) {
                        room = candidate;
                        found = true;
                    }
                    i++;
                }
            }
        } else {
            room = getRoom(key);
        }
        String name = title;
        if (!room.flagged && !keepTitle) {
            // Unflagged rooms are titled with the member list, own name first
            Vector members = room.getMemberList();
            members.insertElementAt(this.ownContact.getDisplayName(), 0);
            // Always true after the insert above. For example, own name "Ann" with members [Bob,
            // Cy] gives "Ann,Bob,Cy,", and then the trailing comma is cut off.
            if (members.size() > 0) {
                StringBuffer sb = new StringBuffer();
                int i = 0;
                while (i < members.size()) {
                    sb.append(new StringBuffer()
                        .append(members.elementAt(i))
                        .append(",").toString());
                    i++;
                }
                name = sb.toString();
                if (name.length() > 0) {
                    name = name.substring(0, name.length() - 1);
                }
            }
        } else {
            // Drops everything up to the first colon, then one leading slash. For example,
            // "wv:/lobby" becomes "/lobby" and then "lobby".
            if (name.indexOf("wv:") != -1) {
                name = name.substring(name.indexOf(':') + 1);
            }
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
        }
        room.title = name;
    }

    /**
     * Same matching as removePendingMessage, without returning the message.
     */
    public final void removeMessageNamed(String address) {
        int i = 0;
        while (i < this.pendingMessages.size()) {
            ChatMessage msg = (ChatMessage) this.pendingMessages.elementAt(i);
            if (StringUtil.sameKey(address, msg.getBody(), this.profileId)) {
                this.pendingMessages.removeElementAt(i);
                break;
            }
            i++;
        }
        if (this.persistent) {
            try {
                RmsPersistence.saveRecord(this);
            } catch (Exception ex) {
                String exMsg = new StringBuffer()
                    .append("RMS_SAVE - Error[").append(ex).append("]").toString();
            }
        }
    }

    /**
     * Addresses in hashtable enumeration order, one for each contact.
     */
    public final String[] getContactNames() {
        String[] names = new String[this.contacts.size()];
        int i = 0;
        Enumeration iter = this.contacts.elements();
        while (iter.hasMoreElements()) {
            Contact2 c = (Contact2) iter.nextElement();
            names[i] = c.getAddress();
            i++;
        }
        return names;
    }

    /**
     * Searches only when listType is 0, and compares addresses with exact equality.
     */
    public final Contact2 findInCurrentList(String address) {
        Contact2 result = null;
        if (this.listType == 0 && this.currentList != null) {
            int i = 0;
            while (i < this.currentList.size()) {
                Contact2 candidate = (Contact2) this.currentList.elementAt(i);
                if (candidate.getAddress().equals(address)) {
                    result = candidate;
                    break;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * A stored room or invitation still marked enabled counts as a pending join request.
     */
    public final boolean hasJoinRequest(String key) {
        return getRoom(key) != null && isRoomEnabled(key);
    }

    // The names other files use for the members above.

    public final void setUserId(String user) {
        // Wipes state unless the user matches the stored own contact and persistContactLists is
        // on.
        reloadContacts(user);
    }

    public final void resetSession() {
        clearUnreadMessages();
    }

    public final void clearUnread() {
        clearUnreadMessages();
    }

    public final void setBlockList(Hashtable data) {
        setBlockedTable(data);
    }

    public final void addContact(String address) {
        // Only removes the address from the hidden set; no contact is added.
        unhideConversation(address);
    }

    public final void removeContactFromList(String address) {
        // Only hides the address and drops its unread messages; the contact stays in the contact
        // table.
        hideConversation(address);
    }

    public final Contact2 getContactsInGroup(String address) {
        // Returns the blocked-table entry for the address.
        return getBlockedContact(address);
    }

    public final Vector getContacts(boolean includeGroups2) {
        return getContactsCopy(includeGroups2);
    }

    public final Vector getGroups() {
        return getGroupNames();
    }

    public final String[] getGroupNames2() {
        // Returns the bodies of the pending messages.
        return getPendingMessageNames();
    }

    public final void setGroupVisible(String groupKey, boolean visible) {
        // Sets the own name; the boolean acts as the force flag.
        setOwnName(groupKey, visible);
    }

    public final void setGroupDisplayName(String groupKey, String groupName) {
        renameGroup(groupKey, groupName);
    }

    public final boolean setGroupMember(String contactAddr, String groupKey, boolean hideMode) {
        // Removes the contact from the group; see removeGroupMember.
        return removeGroupMember(contactAddr, groupKey, hideMode);
    }

    public final void updateConversation(String address, int msgType) {
        closeConversationByType(address, msgType);
    }

    public final int countConversations() {
        return getConversationCount();
    }

    public final int countConversations2() {
        return getConversationCount();
    }

    public final void setAlias(String key, String aliasName) {
        setAliasEntry(key, aliasName);
    }

    public final boolean isEnabled() {
        return getVisible();
    }

    public final void setEnabled(boolean flag) {
        setVisible(flag);
    }

    public final void setLimitedPresence(boolean flag) {
        setVisible(flag);
    }

    public final void updateRoomInfo(boolean isInvitation, String key, boolean flagged,
                                     String description, String owner, String category,
                                     int capacity) {
        updateRoom(isInvitation, key, flagged, description, owner, category, capacity);
    }

    public final void addRoomEntry(String key, String title, String owner, String region,
                                   boolean published) {
        updateInvitation(key, title, owner, region, published);
    }

    public final void updateRoomFields(String key, Hashtable members) {
        addRoomMembers(key, members);
    }

    public final void removeRoomKeys(String key, Hashtable members) {
        removeRoomMembers(key, members);
    }

    public final boolean hasInvitation(String key) {
        return hasRoom(key);
    }

    public final void setJoinRequested(String key, boolean flag) {
        setRoomEnabled(key, flag);
    }

    public final void setRoomEnabled(String key) {
        // Removes the invitation whose notes match the key.
        removeInvitation(key);
    }

    public final void setConversationFlag(String key, boolean flag) {
        setRoomEnabled(key, flag);
    }
}
