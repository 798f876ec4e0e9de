/*
 * Sits between a UI controller and a TransactionManager for one community, using a ContactModel as
 * the local store of contacts, rooms and messages. Request methods check their input against the
 * model, the address format or a configured contact limit, then delegate to the transaction
 * manager; a result of -1 is recorded through ErrorCodes with this community's id. Callback
 * methods go the other way and forward transaction events to the CommunityController, sometimes
 * updating the model or clearing the busy flag first. bind, setView and configure must run before
 * most other methods, because the model, the manager, the controller and the community id start
 * unset. As a Persistable it stores the login name and a flag, and shutdown saves the model, this
 * handler and the transaction manager in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Persistable requires getName, readState and writeState; getName includes the community id, so
 * each community keeps its own record.
 */
public final class CommunityUIHandler implements Persistable {
    /**
     * Stays 0 until configure runs; it keys every ConfigManager lookup, every error report and the
     * record name.
     */
    private int communityId;

    /**
     * Written by sendStatus with the password argument and by readState, but writeState stores an
     * empty string in its slot, so it is not restored across a save and reload.
     */
    private String statusMessage = "";
    /**
     * Normalized login name; sendStatus compares a new login against it to decide whether the
     * tainted flag survives, and connect passes it to rebindSession.
     */
    private String userName = "";
    /**
     * Receives every forwarded callback; it is null until setView, so any callback before then
     * throws.
     */
    private CommunityController uiHandler;

    /**
     * Local contact, room and message store; persisted as its own record alongside this handler.
     */
    private ContactModel sessionRoot;
    /**
     * Created in the constructor; each report carries a transaction id (-1 for local checks), a
     * code, text and the community id.
     */
    private ErrorCodes errorCodes;
    private TransactionManager transactionManager;

    /**
     * Busy flag exposed by isBusy(); set only when a login starts in sendStatus and cleared by
     * logout, failure and shutdown paths.
     */
    private boolean active = false;
    /**
     * Fixed 50-slot buffer for queuePresence; failedCount gives how many leading slots are filled
     * and drops back to 0 on each flush, so it stays below 50 between calls.
     */
    private String[] failedNotices = new String[50];
    private int failedCount = 0;
    /**
     * Persisted flag handed to startSession; shutdown sets it true before saving, and sendStatus
     * keeps it only when the same user logs in again.
     */
    private boolean tainted;
    /**
     * Static, so one value is shared by every instance; handleEvent sets it to whether an
     * authorization request's sender is already a contact.
     */
    public static boolean showErrorFlag = false;
    /**
     * Holds the last result of requestPublicProfile from updateContactStatus.
     */
    private int validHs = -1;

    /**
     * Only the error log is created here; the model, manager and controller arrive later through
     * bind and setView.
     */
    public CommunityUIHandler() {
        errorCodes = new ErrorCodes();
    }

    public final void bind(ContactModel model, TransactionManager manager) {
        sessionRoot = model;
        transactionManager = manager;
    }

    public final void setView(CommunityController controller) {
        uiHandler = controller;
    }

    /**
     * Expects an Integer under "communityID": a missing key throws NullPointerException on
     * intValue, and any other type throws ClassCastException.
     */
    public final void configure(Hashtable config) {
        communityId = ((Integer) config.get("communityID")).intValue();
    }

    public final int getCommunityId() {
        return communityId;
    }

    private boolean isValidAddress(String address) {
        // indexOf(64) searches for the character '@'.
        int atIndex = address.indexOf(64);

        // With no '@', atIndex + 1 is 0 and domain is the whole address, which is why emptyDomain
        // also tests atIndex != -1; for "bob@" atIndex is 3 and domain is "", so the address is
        // rejected.
        String domain = address.substring(atIndex + 1);
        boolean emptyDomain = false;
        if (atIndex != -1 && "".equals(domain)) {
            emptyDomain = true;
        }

        if (address != null && !"".equals(address) && atIndex != 0 && !emptyDomain) {
            return true;
        } else {
            reportError(-1, ErrorCodes.INVALID_ADDRESS);
            return false;
        }
    }

    /**
     * mustExist true requires the address to already be a contact, and false requires it to be
     * absent. The equality on the next line compares found with wanted; for a known address with
     * mustExist false it gives false and reports CONTACT_ALREADY_EXISTS.
     */
    private boolean validateContact(String address, boolean mustExist) {
        if (!this.isValidAddress(address)) {
            return false;
        } else {
            boolean matches = (this.getContact(address) != null) == mustExist;
            if (!matches) {
                reportError(-1, mustExist ? ErrorCodes.CONTACT_NOT_FOUND : ErrorCodes.CONTACT_ALREADY_EXISTS);
            }

            return matches;
        }
    }

    /**
     * Compares the current contact count plus added against maxContactsNumber (default 150) with a
     * strict greater-than and reports CONTACT_LIMIT_REACHED when exceeded. With the default, 148
     * contacts and added 3 give 151 > 150, so the add is refused; callers that pass 0 are refused
     * only once the count itself exceeds the limit.
     */
    private boolean exceedsContactLimit(int added) {
        boolean exceeded = false;
        int maxContacts = ConfigManager.getInstance().getInt(this.communityId, "maxContactsNumber", 150);
        if (this.filterContacts(true, false, false, false).size() + added > maxContacts) {
            exceeded = true;
            reportError(-1, ErrorCodes.CONTACT_LIMIT_REACHED);
        }

        return exceeded;
    }

    /**
     * Local checks pass -1 as the transaction id; the attached text is always empty.
     */
    private void reportError(int transactionId, int code) {
        errorCodes.report(transactionId, code, "", this.communityId);
    }

    private void reportErrorWithText(int transactionId, int code, String text) {
        errorCodes.report(transactionId, code, text, this.communityId);
    }

    /**
     * Copies the model's group names into an array and asks for their contact status; when there
     * are no groups, no request is made.
     */
    public final void submitQueuedContacts() {
        Vector groups;
        if ((groups = sessionRoot.getGroupNames()).size() > 0) {
            String[] names = new String[groups.size()];

            for (int i = 0; i < names.length; ++i) {
                names[i] = (String) groups.elementAt(i);
            }

            sessionRoot.getRooms();
            this.transactionManager.requestContactStatus(names);
        }
    }

    /**
     * Starts a login and returns the transaction id, or -1. The name, password and busy flag are
     * stored before the connection check, so a call made while already syncing still marks the
     * handler busy before it reports ALREADY_CONNECTED.
     */
    public final int sendStatus(String name, String password, int status, boolean flag) {
        int result = -1;
        String normalized = StringUtil.normalizeName(name, this.communityId);
        // Must be computed before userName is overwritten two lines below, or the comparison would
        // always match.
        boolean sameUser = userName.equals(normalized);
        statusMessage = password;
        userName = normalized;
        active = true;
        if (this.transactionManager.isSyncing()) {
            reportError(-1, ErrorCodes.ALREADY_CONNECTED);
        } else {
            ConfigManager.getInstance();
            // A status that findStatusIndex maps to 0 is replaced with 1 before the session
            // starts.
            if (ConfigManager.findStatusIndex(this.communityId, status) == 0) {
                status = 1;
            }

            try {
                // Load failures are ignored, so the login continues with whatever the model
                // already holds.
                RmsPersistence.loadRecord(this.sessionRoot);
            } catch (Exception e) {
            }

            Vector groups = this.sessionRoot.getGroupNames();
            // Example: with "alice" stored and tainted true, a login as "bob" passes tainted false
            // to startSession and leaves it false.
            tainted = sameUser && tainted;
            if ((result = this.transactionManager.startSession(normalized, password, status, flag, tainted,
                    groups)) == -1) {
                reportError(result, ErrorCodes.LOGIN_FAILED);
            }
        }

        return result;
    }

    /**
     * The flag is ignored; this is a logout with both options false.
     */
    public final int publishStatus(boolean flag) {
        return this.updatePresence(false, false);
    }

    /**
     * The model is made non-persistent and its aliases are cleared before the connection check, so
     * both happen even when NOT_CONNECTED is reported.
     */
    public final int updatePresence(boolean first, boolean second) {
        sessionRoot.setPersistent(false);
        int result = -1;
        sessionRoot.clearAliases();
        if (!this.transactionManager.isSyncing()) {
            reportError(-1, ErrorCodes.NOT_CONNECTED);
        } else if ((result = this.transactionManager.logout(false, first, second)) == -1) {
            reportError(result, ErrorCodes.LOGOUT_FAILED);
        }

        return result;
    }

    /**
     * Clears the busy flag before forwarding the event, whatever the event's result.
     */
    public final boolean changeStatus(int transactionId, boolean notify) {
        active = false;
        return this.transactionManager.onEvent(transactionId, notify);
    }

    /**
     * Requires a valid address that is not yet a contact and room for it under the limit; the
     * current contact names go along with the single-element address and group arrays.
     */
    public final int addContactToGroup(String address, String group, String nickname) {
        int result = -1;
        if (!this.validateContact(address, false)) {
            return result;
        } else if (this.exceedsContactLimit(0)) {
            return result;
        } else {
            String[] contactNames = sessionRoot.getContactNames();
            if ((result = this.transactionManager.addContacts(
                    new String[]{address}, new String[]{group}, nickname, true, -1, contactNames)) == -1) {
                reportError(result, ErrorCodes.ADD_CONTACT_FAILED);
            }

            return result;
        }
    }

    /**
     * Returns the result of bulkAddContacts, or -1 when the limit would be exceeded; addresses are
     * not format-checked here.
     */
    public final int addContacts(String[] addresses, String[] groups, String nickname) {
        int result = -1;
        // Addresses must not be null, because Hashtable rejects null keys.
        Hashtable seen = new Hashtable();
        int uniqueCount = 0;

        // duplicates are blanked out so they can be skipped below
        for (int i = 0; i < addresses.length; ++i) {
            // The first occurrence of each address is kept, and later ones are blanked in the
            // caller's own arrays, which are modified in place. Example: ["a","b","a"] gives
            // uniqueCount 2 and leaves the third entries as "".
            if (!seen.containsKey(addresses[i])) {
                ++uniqueCount;
                seen.put(addresses[i], addresses[i]);
            } else {
                addresses[i] = "";
                groups[i] = "";
            }
        }

        // The limit check counts only the unique addresses, so duplicates do not use up room.
        if (this.exceedsContactLimit(uniqueCount)) {
            return result;
        } else {
            String[] uniqueAddresses = addresses;
            String[] uniqueGroups = groups;
            // Compacts only when duplicates were found; otherwise the original arrays are passed
            // through unchanged.
            if (uniqueCount != addresses.length) {
                uniqueAddresses = new String[uniqueCount];
                uniqueGroups = new String[uniqueCount];
                int filled = 0;

                for (int i = 0; i < addresses.length; ++i) {
                    // Blank entries are the dropped duplicates; the filled guard stops the copy
                    // once every unique slot is taken, so ["a","b",""] compacts to ["a","b"].
                    if (addresses[i].length() != 0) {
                        if (filled == uniqueCount) {
                            break;
                        }

                        uniqueAddresses[filled] = addresses[i];
                        uniqueGroups[filled] = groups[i];
                        ++filled;
                    }
                }
            }

            return this.transactionManager.bulkAddContacts(uniqueAddresses, uniqueGroups, nickname);
        }
    }

    /**
     * Requires an existing contact and delegates to the manager's removeContact with the given
     * group; a failed validation returns -1 with only the validation error reported.
     */
    public final int renameContact(String address, String group) {
        int result = -1;
        if (this.validateContact(address, true)
                && (result = this.transactionManager.removeContact(address, group)) == -1) {
            reportError(result, ErrorCodes.CONTACT_UPDATE_FAILED);
        }

        return result;
    }

    /**
     * Requires an existing contact, so the later getContact cannot return null. When
     * EnableRemoveContactFormAllGroups is true, only the contact's first group goes to
     * removeContact; when false (the default), every group goes to removeContactFromLists.
     */
    public final int removeContact(String address) {
        int result = -1;
        if (!this.validateContact(address, true)) {
            return result;
        } else {
            boolean firstGroupOnly = ConfigManager.getInstance().getBoolean(communityId,
                    "EnableRemoveContactFormAllGroups", false);
            Vector groups = sessionRoot.getContact(address).getGroups();
            if (firstGroupOnly) {
                // Assumes the contact belongs to at least one group, since elementAt(0) throws on
                // an empty vector.
                result = this.transactionManager.removeContact(address, (String) groups.elementAt(0));
            } else {
                String[] groupNames = new String[groups.size()];

                for (int i = 0; i < groups.size(); ++i) {
                    groupNames[i] = (String) groups.elementAt(i);
                }

                result = this.transactionManager.removeContactFromLists(address, groupNames);
            }

            if (result == -1) {
                reportError(result, ErrorCodes.CONTACT_UPDATE_FAILED);
            }

            return result;
        }
    }

    /**
     * Checks only the address format, not membership. The model entry is removed before the
     * request and restored through addContact when the request returns -1, so the list changes at
     * once and reverts on failure.
     */
    public final int deleteContact(String address, boolean notify) {
        boolean firstGroupOnly = ConfigManager.getInstance().getBoolean(communityId,
                "EnableRemoveContactFormAllGroups", false);
        if (!this.isValidAddress(address)) {
            return -1;
        }

        // Notification is requested only for addresses that are already contacts.
        if (notify && sessionRoot.getContact(address) == null) {
            notify = false;
        }

        // The groups are read here, before removeContactFromList runs. For an unknown address
        // groupNames stays null and is passed as null.
        Contact2 contact = sessionRoot.getContact(address);
        String[] groupNames = null;
        if (contact != null) {
            Vector groups = contact.getGroups();
            if (firstGroupOnly) {
                (groupNames = new String[1])[0] = (String) groups.elementAt(0);
            } else {
                groupNames = new String[groups.size()];

                for (int i = 0; i < groups.size(); ++i) {
                    groupNames[i] = (String) groups.elementAt(i);
                }
            }
        }

        sessionRoot.removeContactFromList(address);
        int result;
        if ((result = this.transactionManager.deleteContact(address, groupNames, notify)) == -1) {
            reportError(result, ErrorCodes.DELETE_CONTACT_FAILED);
            sessionRoot.addContact(address);
        }

        return result;
    }

    /**
     * Adds the address to the model before the request, takes the contact's first group or, if
     * that is "", the owner's name value, and takes the alias from the listed entry's display
     * name. On -1 the address is removed from the list again.
     */
    public final int subscribeContact(String address, boolean withContactList) {
        int result = -1;
        if (!this.isValidAddress(address)) {
            return result;
        } else {
            sessionRoot.addContact(address);
            Contact2 contact = sessionRoot.getContact(address);
            String group = "";
            if (contact != null) {
                // A contact with no groups throws here, because elementAt(0) needs at least one
                // element.
                group = (String) contact.getGroups().elementAt(0);
            }

            if ("".equals(group)) {
                group = sessionRoot.getOwnNameValue();
            }

            Contact2 listed = sessionRoot.getContactsInGroup(address);
            String alias = "";
            if (listed != null) {
                alias = listed.getDisplayName();
            }

            String[] contactNames = null;
            // The full contact name list goes along only when withContactList is set; otherwise
            // null is passed.
            if (withContactList) {
                contactNames = sessionRoot.getContactNames();
            }

            if ((result = this.transactionManager.authorizeContact(address, group, withContactList, -1, alias,
                    contactNames)) == -1) {
                reportError(result, ErrorCodes.SUBSCRIBE_FAILED);
                sessionRoot.removeContactFromList(address);
            }

            return result;
        }
    }

    /**
     * Sends the address with the protocol prefix added and the contact's first group, or "" for a
     * non-contact; accept is passed through to denyInvitation unchanged.
     */
    public final int requestAuthorization(String address, boolean accept) {
        int result = -1;
        if (!this.isValidAddress(address)) {
            return result;
        } else {
            Contact2 contact = sessionRoot.getContact(address);
            String group;
            if (contact != null) {
                group = (String) contact.getGroups().elementAt(0);
            } else {
                group = "";
            }

            if ((result = this.transactionManager
                    .denyInvitation(WvProtocolHandler.addWvPrefix(address, communityId), group, accept)) == -1) {
                reportError(result, ErrorCodes.AUTHORIZATION_FAILED);
            }

            return result;
        }
    }

    /**
     * Requires an existing contact; its current first group goes with the new group so that the
     * manager knows both.
     */
    public final int changeGroup(String address, String newGroup) {
        int result = -1;
        if (!this.validateContact(address, true)) {
            return result;
        } else {
            Contact2 contact = sessionRoot.getContact(address);
            String currentGroup = (String) contact.getGroups().elementAt(0);
            if ((result = this.transactionManager.renameContact(address, newGroup, currentGroup)) == -1) {
                reportError(result, ErrorCodes.CHANGE_GROUP_FAILED);
            }

            return result;
        }
    }

    /**
     * An invalid address reports two codes, INVALID_ADDRESS from the format check and then
     * INVITATION_FAILED. The limit is checked only when the contact is also to be added to the
     * list, and a -1 from acceptInvitation is returned without an extra report.
     */
    public final int addNewContact(String address, boolean addToList) {
        int result = -1;
        if (!this.isValidAddress(address)) {
            reportError(-1, ErrorCodes.INVITATION_FAILED);
            return result;
        } else if (addToList && this.exceedsContactLimit(0)) {
            return result;
        } else {
            String[] contactNames = sessionRoot.getContactNames();
            result = this.transactionManager
                    .acceptInvitation(address, sessionRoot.getOwnNameValue(), addToList, contactNames);
            return result;
        }
    }

    /**
     * The result is also kept in validHs, so it stays readable after the call.
     */
    public final int updateContactStatus(String address, boolean flag) {
        validHs = this.transactionManager.requestPublicProfile(address, flag);
        if (validHs == -1) {
            reportError(validHs, ErrorCodes.CONTACT_STATUS_FAILED);
        }

        return validHs;
    }

    /**
     * setPresence, setStatus and setStatusNote each forward one request and report a fixed code
     * when it returns -1.
     */
    public final int setPresence(Hashtable attributes, String text) {
        int result;
        if ((result = this.transactionManager.updateUserInfo(attributes, text)) == -1) {
            reportError(result, ErrorCodes.PRESENCE_FAILED);
        }

        return result;
    }

    public final int setStatus(int status, String text) {
        int result;
        if ((result = this.transactionManager.setPresence(status, text)) == -1) {
            reportError(result, ErrorCodes.STATUS_FAILED);
        }

        return result;
    }

    public final int setStatusNote(String text) {
        int result;
        if ((result = this.transactionManager.setAlias(text)) == -1) {
            reportError(result, ErrorCodes.STATUS_FAILED);
        }

        return result;
    }

    /**
     * Stores a local copy of the outgoing message in the model before sending, so the copy stays
     * even when the send returns -1; the controller is told only on success.
     */
    public final int sendMessage(String recipient, String text) {
        if (this.isValidAddress(recipient)) {
            ChatMessage message = new ChatMessage(text, sessionRoot.getOwnContact().getName(), recipient,
                    System.currentTimeMillis(), false, 1, false, null);
            sessionRoot.addMessage(message, null);
            int result;
            if ((result = this.transactionManager.sendMessage(recipient, text)) != -1) {
                this.notifyMessageSent(recipient);
            }

            return result;
        }

        reportError(-1, ErrorCodes.SEND_MESSAGE_FAILED);
        return -1;
    }

    /**
     * The room must be joined. showOutgoingChatMessage (default true) controls both the local copy
     * and the delivery notice, and it is read again after the send.
     */
    public final int sendRoomMessage(String roomId, String text) {
        if (sessionRoot.getRoom(roomId) != null) {
            if (ConfigManager.getInstance().getBoolean(communityId, "showOutgoingChatMessage", true)) {
                String ownName = sessionRoot.getOwnContact().getName();
                ChatMessage message = new ChatMessage(text, ownName, ownName, System.currentTimeMillis(), false,
                        512, false, null);
                sessionRoot.addRoomMessage(message, roomId, null);
            }

            int result;
            if ((result = this.transactionManager.sendGroupMessage(roomId, text)) != -1
                    && ConfigManager.getInstance().getBoolean(communityId, "showOutgoingChatMessage", true)) {
                this.notifyMessageDelivered(roomId);
            }

            return result;
        }

        reportError(-1, ErrorCodes.SEND_MESSAGE_FAILED);
        return -1;
    }

    /**
     * Returns the manager's result, or -1 when the array is empty or holds an invalid address.
     */
    public final int sendMessageToMany(String[] recipients, String text) {
        int result = -1;
        int index;
        // stops at the first invalid address
        for (index = 0; index < recipients.length && this.isValidAddress(recipients[index]); ++index) {
        }

        // index equals the length only when every address passed. Example: with three recipients
        // and an invalid second one, index stops at 1, so nothing is sent and only INVALID_ADDRESS
        // is reported; an empty array gives index 0 and returns -1 with no report.
        if (index == recipients.length && index > 0
                && (result = this.transactionManager.sendMessageToMany(recipients, text)) == -1) {
            reportError(result, ErrorCodes.SEND_MESSAGE_FAILED);
        }

        return result;
    }

    /**
     * Like sendRoomMessage but the local copy is always stored, and the room's group id goes along
     * with the room id and recipient to sendSystemMessage.
     */
    public final int sendPrivateRoomMessage(String roomId, String text, String recipient) {
        if (sessionRoot.getRoom(roomId) != null) {
            String ownName = sessionRoot.getOwnContact().getName();
            ChatMessage message = new ChatMessage(text, ownName, ownName, System.currentTimeMillis(), false, 8,
                    false, null);
            sessionRoot.addRoomMessage(message, roomId, null);
            String groupId = sessionRoot.getRoom(roomId).getGroupId();
            int result;
            if ((result = this.transactionManager.sendSystemMessage(groupId, roomId, text, recipient)) != -1) {
                this.notifyMessageDelivered(roomId);
            }

            return result;
        }

        reportError(-1, ErrorCodes.SEND_MESSAGE_FAILED);
        return -1;
    }

    /**
     * Looks the room up among joined rooms and then among sent invitations; open stays true when
     * neither is found.
     */
    public final int joinRoom(String roomId, String text) {
        ChatRoomData room = this.getOrCreateRoom(roomId, true);
        boolean open = true;
        if (room != null) {
            open = room.isEnabled();
        }

        return this.transactionManager.searchUsers(roomId, text, open);
    }

    /**
     * The room is removed from the model and the controller is told before the request, so a
     * failed request is reported but the room stays removed.
     */
    public final int leaveRoom(String roomId) {
        sessionRoot.removeRoom(roomId);
        this.notifyStatus(false, roomId);
        int result;
        if ((result = this.transactionManager.requestGroupMembers(roomId)) == -1) {
            reportError(result, ErrorCodes.LEAVE_ROOM_FAILED);
        }

        return result;
    }

    /**
     * At least one non-empty argument is needed; otherwise result stays -1 and
     * CONTACT_DETAILS_FAILED is reported without any request.
     */
    public final int setContactDetails(String first, String second, String third) {
        int result = -1;
        if (first != null && first.length() > 0 || second != null && second.length() > 0 || third != null
                && third.length() > 0) {
            result = this.transactionManager.sendInvitation(first, second, third);
        }

        if (result == -1) {
            reportError(result, ErrorCodes.CONTACT_DETAILS_FAILED);
        }

        return result;
    }

    /**
     * Nothing is sent for a null or empty address or when the limit is exceeded; only a failed
     * joinGroup reports ADD_CONTACT_FAILED here.
     */
    public final int updateGroup(String address, String group, String nickname) {
        int result = -1;
        boolean hasAddress = address != null && address.length() > 0;
        if (hasAddress && !this.exceedsContactLimit(0)) {
            String[] contactNames = sessionRoot.getContactNames();
            if ((result = this.transactionManager.joinGroup(address, group, nickname, contactNames)) == -1) {
                reportError(result, ErrorCodes.ADD_CONTACT_FAILED);
            }
        }

        return result;
    }

    /**
     * Same rule as setContactDetails, with two arguments: both empty means no request and a
     * CONTACT_DETAILS_FAILED report.
     */
    public final int setGroupName(String first, String second) {
        int result = -1;
        if (first != null && first.length() > 0 || second != null && second.length() > 0) {
            result = this.transactionManager.cancelInvitation(first, second);
        }

        if (result == -1) {
            reportError(result, ErrorCodes.CONTACT_DETAILS_FAILED);
        }

        return result;
    }

    public final int removeGroup(String group) {
        int result = this.transactionManager.requestHelp(group);
        if (result == -1) {
            reportError(result, ErrorCodes.REMOVE_GROUP_FAILED);
        }

        return result;
    }

    /**
     * true requests account information and false restarts the CIR connection; the manager's
     * return value is passed back.
     */
    public final int getFlags(boolean on) {
        int flags;
        if (on) {
            flags = this.transactionManager.requestAccountInfo();
        } else {
            flags = this.transactionManager.restartCir();
        }

        return flags;
    }

    /**
     * Restores this handler and then the model, and stops with -1 at the first failed load. This
     * order matters, because readState restores userName, which rebindSession receives.
     */
    public final int connect() {
        try {
            RmsPersistence.loadRecord(this);
        } catch (Exception e) {
            return -1;
        }

        try {
            RmsPersistence.loadRecord(sessionRoot);
        } catch (Exception e) {
            return -1;
        }

        int result = this.transactionManager.rebindSession(userName);
        return result;
    }

    public final int setMembers(Vector members, boolean flag) {
        int result = this.transactionManager.requestPurchase(members, flag);
        return result;
    }

    public final int getBillingInfo() {
        int result = this.transactionManager.requestBilling("GeneralBilling");
        if (result == -1) {
            reportError(result, ErrorCodes.BILLING_FAILED);
        }

        return result;
    }

    /**
     * Requires at least one contact. With none, NO_CONTACTS is reported and, since result stays
     * -1, CREATE_GROUP_FAILED as well.
     */
    public final int deleteGroup(String group) {
        int result = -1;
        Vector contacts = this.filterContacts(true, false, false, false);
        if (contacts.size() == 0) {
            reportError(-1, ErrorCodes.NO_CONTACTS);
        } else {
            result = this.transactionManager.createGroup(group);
        }

        if (result == -1) {
            reportError(result, ErrorCodes.CREATE_GROUP_FAILED);
        }

        return result;
    }

    /**
     * Builds a request id from the owner's name and the current time, such as "alice # 12345",
     * stores the text under it through setAlias and sends the invitation with that id. An empty
     * recipient array reports NO_RECIPIENTS and then GROUP_MESSAGE_FAILED.
     */
    public final int sendGroupMessage(String[] recipients, String text) {
        int result = -1;
        if (recipients.length == 0) {
            reportError(-1, ErrorCodes.NO_RECIPIENTS);
        } else {
            String requestId = sessionRoot.getOwnContact().getName();
            requestId = requestId + " # " + System.currentTimeMillis();
            sessionRoot.setAlias(requestId, text);
            result = this.transactionManager.inviteToGroup(recipients, text, requestId);
        }

        if (result == -1) {
            reportError(result, ErrorCodes.GROUP_MESSAGE_FAILED);
        }

        return result;
    }

    /**
     * The room must be joined, since its notes are read without a null check; the notes act as the
     * key for setRoomEnabled and are the first argument of joinChatRoom.
     */
    public final int inviteContact(String roomId, String address, String text) {
        String ownAlias = sessionRoot.getOwnContact().getAlias();
        String notes = sessionRoot.getRoom(roomId).getNotes();
        sessionRoot.setRoomEnabled(notes);
        this.notifyStatus(false, roomId);
        int result = this.transactionManager.joinChatRoom(notes, roomId, address, text, ownAlias);
        if (result == -1) {
            reportError(result, ErrorCodes.ROOM_INVITE_FAILED);
        }

        return result;
    }

    public final void setSubscriptions(String[] names) {
        this.transactionManager.leaveGroups(names);
    }

    public final int getState() {
        int result = this.transactionManager.requestGroupList();
        return result;
    }

    /**
     * Passes the four flags straight to the model; exceedsContactLimit counts contacts with (true,
     * false, false, false).
     */
    private Vector filterContacts(boolean first, boolean second, boolean third, boolean fourth) {
        Vector contacts = sessionRoot.getContactList(first, second, third, fourth);
        return contacts;
    }

    /**
     * An empty query returns the filtered list with the last two flags true. Otherwise it matches
     * case-insensitively on the display name, or the name when that is null or empty, over the
     * list with those flags false. Example: "AN" matches "Dana". A null query throws.
     */
    public final Vector searchContacts(String query, boolean first, boolean second) {
        if (query.equals("")) {
            return this.filterContacts(first, second, true, true);
        } else {
            String lowerQuery = query.toLowerCase();
            Vector contacts = sessionRoot.getContactList(first, second, false, false);
            Vector matches = new Vector();

            for (int i = 0; i < contacts.size(); ++i) {
                Contact2 contact = (Contact2) contacts.elementAt(i);
                String label;
                if ((label = contact.getDisplayName()) == null || "".equals(label)) {
                    label = contact.getName();
                }

                if (label.toLowerCase().indexOf(lowerQuery) != -1) {
                    matches.addElement(contact);
                }
            }

            return matches;
        }
    }

    public final int countContacts(boolean first, boolean second) {
        int count = sessionRoot.countContacts(first, second);
        return count;
    }

    /**
     * Splits the model's contacts into online and offline, sorts each half, and appends the sorted
     * offline contacts after the sorted online ones, so the online contacts always come first.
     */
    public final Vector getContactsSorted() {
        Vector contacts = sessionRoot.getBlockedContacts();
        Vector online = new Vector();
        Vector offline = new Vector();

        for (int i = 0; i < contacts.size(); ++i) {
            Contact2 contact = (Contact2) contacts.elementAt(i);
            if (contact.isOnline()) {
                online.addElement(contact);
            } else {
                offline.addElement(contact);
            }
        }

        Vector sorted = StringUtil.sortVector(online);
        Vector sortedOffline = StringUtil.sortVector(offline);

        for (int i = 0; i < sortedOffline.size(); ++i) {
            sorted.addElement(sortedOffline.elementAt(i));
        }

        return sorted;
    }

    public final Vector getGroups() {
        Vector groups = sessionRoot.getCurrentList();
        return groups;
    }

    public final int getGroupCount() {
        int count = sessionRoot.getListType();
        return count;
    }

    public final Vector getAllContacts() {
        Vector conversations = sessionRoot.getConversations();
        return conversations;
    }

    public final Contact2 getContact(String address) {
        Contact2 contact = sessionRoot.getContact(address);
        return contact;
    }

    public final Conversation getProfile(String address) {
        Conversation conversation = sessionRoot.getConversation(address);
        return conversation;
    }

    /**
     * Returns whatever removeConversation reports for the address.
     */
    public final boolean isContactAvailable(String address) {
        boolean available = sessionRoot.removeConversation(address);
        return available;
    }

    public final ChatMessage getMessage(int id) {
        ChatMessage message = sessionRoot.removeMessageById(id);
        return message;
    }

    public final String getUser() {
        String name = sessionRoot.getOwnNameValue();
        return name;
    }

    /**
     * Scans the keys of the model's table with community-aware name matching instead of a direct
     * lookup and stops at the first match; a null table gives false.
     */
    public final boolean containsUser(String address) {
        boolean found = false;
        Hashtable blocked = sessionRoot.getBlockedTable();
        if (blocked != null) {
            Enumeration keys = blocked.keys();

            while (keys.hasMoreElements()) {
                if (StringUtil.matchesName((String) keys.nextElement(), address, this.communityId)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public final boolean hasContact(String address) {
        boolean found = false;
        if (sessionRoot.getContact(address) != null) {
            found = true;
        }

        return found;
    }

    public final Contact2 getCurrentContact() {
        Contact2 contact = sessionRoot.getOwnContact();
        return contact;
    }

    public final ChatMessage getLastMessage() {
        ChatMessage message = sessionRoot.getLastPendingMessage();
        return message;
    }

    public final ChatMessage getMessageById(String id) {
        ChatMessage message = sessionRoot.findPendingMessage(id);
        return message;
    }

    public final ChatMessage getLatestMessage() {
        ChatMessage message = sessionRoot.getNextUnread();
        return message;
    }

    public final ChatMessage getMessageFor(String address) {
        ChatMessage message = sessionRoot.removePendingMessage(address);
        return message;
    }

    public final String[] getSavedNames() {
        String[] names = sessionRoot.getGroupNames2();
        return names;
    }

    public final void clearContact(String address) {
        sessionRoot.removeContactFromList(address);
    }

    public final void clearHistory(String address) {
        sessionRoot.addContact(address);
    }

    public final void resetCache() {
        sessionRoot.clearHidden();
    }

    public final void clearEntry(String address) {
        sessionRoot.closeConversation(address);
    }

    public final void updateConversation(String address, int value) {
        sessionRoot.updateConversation(address, value);
    }

    public final void deleteMessage(String address) {
        sessionRoot.markRead(address);
    }

    public final Vector getContacts(boolean flag) {
        return sessionRoot.getContacts(flag);
    }

    /**
     * Sums unread counts across conversations but re-checks the connection before each one and
     * stops when not syncing, so it returns 0 when offline from the start and a partial sum if the
     * connection drops mid-loop.
     */
    public final int getTotalCount() {
        int total = 0;
        Vector conversations;
        int size = (conversations = sessionRoot.getConversations()).size();

        for (int i = 0; i < size; ++i) {
            if (!this.transactionManager.isSyncing()) {
                break;
            }

            total += ((Conversation) conversations.elementAt(i)).getUnreadCount();
        }

        return total;
    }

    public final ChatRoomData getCategory(String roomId) {
        ChatRoomData room = sessionRoot.getRoom(roomId);
        return room;
    }

    /**
     * flag is ignored and nothing is created: a joined room is returned first, then a sent
     * invitation with that id, or null.
     */
    public final ChatRoomData getOrCreateRoom(String roomId, boolean flag) {
        ChatRoomData room;
        if ((room = sessionRoot.getRoom(roomId)) == null) {
            room = sessionRoot.findSentInvitation(roomId);
        }

        return room;
    }

    public final Vector getRecentList() {
        Vector rooms = sessionRoot.getRooms();
        return rooms;
    }

    public final boolean isEnabled() {
        boolean enabled = sessionRoot.isEnabled();
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        sessionRoot.setEnabled(enabled);
    }

    public final void clearUnread() {
        sessionRoot.clearUnread();
    }

    public final Vector getHistory() {
        Vector invitations = sessionRoot.getInvitations();
        return invitations;
    }

    public final boolean isSaved(String id) {
        boolean saved = sessionRoot.hasInvitation(id);
        return saved;
    }

    public final Vector getPending() {
        Vector invitations = sessionRoot.getSentInvitations();
        return invitations;
    }

    /**
     * flag is ignored; the model always receives true.
     */
    public final void markConversation(String address, boolean flag) {
        sessionRoot.setConversationFlag(address, true);
    }

    public final void setStatusText(String text) {
        sessionRoot.setStatusText(text);
    }

    public final void setAvatar(byte[] data) {
        sessionRoot.setAvatar(data);
    }

    /**
     * Returns the model's avatar bytes.
     */
    public final byte[] saveState() {
        byte[] avatar = sessionRoot.getAvatar();
        return avatar;
    }

    public final void removeRoom(String roomId) {
        sessionRoot.removeRoom(roomId);
    }

    public final String getErrorText(int code) {
        return ErrorCodes.getText(code, communityId);
    }

    public final int getErrorCode(int index) {
        return errorCodes.getCode(index);
    }

    public final int getErrorLog() {
        int total = errorCodes.getTotal();
        return total;
    }

    /**
     * Tells the controller, marks the model persistent, and saves the model, then this handler,
     * then the manager. tainted is set just before this handler is saved, so the stored flag is
     * true. Any save exception is swallowed and skips the saves after it, and the busy flag is
     * cleared either way.
     */
    public final void shutdown() {
        uiHandler.onConnected();
        sessionRoot.setPersistent(true);

        try {
            RmsPersistence.saveRecord(sessionRoot);
            tainted = true;
            RmsPersistence.saveRecord(this);
            RmsPersistence.saveRecord(transactionManager);
        } catch (Exception e) {
        }

        active = false;
    }

    public final void flushView() {
        uiHandler.onSearchResults();
    }

    public final void setReadState(int transactionId, boolean enabled) {
        uiHandler.finishBilling(enabled);
    }

    /**
     * When busy, the controller gets state 5 for the transaction and the busy flag is cleared;
     * otherwise the login result is checked.
     */
    public final void setBusy(boolean busy, int transactionId) {
        if (busy) {
            uiHandler.onTransactionState(transactionId, 5);
            active = false;
        } else {
            uiHandler.checkLoginResult();
        }

    }

    public final void showHome() {
        uiHandler.resetConversation();
    }

    /**
     * Handles a message fetched by id from the model; an unknown id does nothing, and only sizes 2
     * and 64 are acted on.
     */
    public final void handleEvent(int messageId) {
        ChatMessage message = sessionRoot.removeMessageById(messageId);
        if (message == null) {
            return;
        } else {
            switch (message.getSize()) {
                case 2:
                    String sender;
                    int delimiterIndex;
                    // The sender is the body up to the protocol delimiter, or the whole body when
                    // there is none; a body "bob", the delimiter and more text yields "bob".
                    if ((delimiterIndex = (sender = message.getBody()).indexOf(WvProtocolHandler.delimiter)) != -1) {
                        sender = sender.substring(0, delimiterIndex);
                    }

                    showErrorFlag = this.getContact(sender) != null;
                    sessionRoot.addPendingMessage(message);
                    uiHandler.onAuthorizationRequest(sender);
                    return;
                case 64:
                    // The message is put back in the model by id before the controller sees the
                    // id, so the controller can look it up again.
                    sessionRoot.addMessageById(message);
                    uiHandler.onBillingResult(messageId);
                    break;
                default:
                    break;
            }
        }
    }

    public final void showError(int transactionId, int code, String text) {
        uiHandler.onScreenRequest(transactionId, code, text);
    }

    public final void refreshView() {
        uiHandler.onIdle();
    }

    public final String getStatusText() {
        return userName;
    }

    public final void setStatusTextUnused(String name) {
        userName = name;
    }

    public final void showStatus(int transactionId, int state) {
        uiHandler.onTransactionState(transactionId, state);
    }

    public final void showLoading() {
        uiHandler.broadcastTextUpdate();
    }

    public final void showContact(int transactionId, String address, boolean first, boolean second) {
        uiHandler.onContactAdded(transactionId, address, second);
    }

    public final void showEntry(int count) {
        uiHandler.onPendingCountChanged(count);
    }

    public final void showMessage(int transactionId, String text) {
        uiHandler.onContactRemoved(transactionId, text);
    }

    public final void showInfo(int transactionId, String address, boolean flag) {
        uiHandler.onContactBlocked(transactionId, address, flag);
    }

    /**
     * presenceBuffering is read without a community id and defaults to true. Unbuffered, each
     * address goes to the controller at once as a one-element array; buffered, addresses collect
     * until 50 are held.
     */
    private void queuePresence(String address) {
        boolean buffering = ConfigManager.getInstance().getBoolean("presenceBuffering", true);
        if (!buffering) {
            uiHandler.onOfflineMessages(new String[]{address}, 1);
        } else {
            // presence updates are forwarded in batches of 50
            failedNotices[failedCount] = address;
            // The 50th address triggers a flush of all 50 entries. The same array is then
            // overwritten with empty strings, so the receiver must use its contents during the
            // call.
            ++failedCount;
            if (failedCount == 50) {
                uiHandler.onOfflineMessages(failedNotices, 50);
                failedCount = 0;
                this.clearPresenceBuffer();
            }
        }

    }

    /**
     * Pushes screen 2 and refreshes with 1 through the app controller; showMainScreen does the
     * same and also clears the busy flag.
     */
    public final void notifyViewReady() {
        AppController.getInstance().pushScreen(2);
        AppController.getInstance().refreshCurrent(1);
    }

    /**
     * Sends a partly filled buffer with its count; entries past the count hold "", so the receiver
     * must read only the first count entries.
     */
    public final void flushPresence() {
        if (failedCount > 0) {
            uiHandler.onOfflineMessages(failedNotices, failedCount);
            failedCount = 0;
            this.clearPresenceBuffer();
        }

    }

    /**
     * Blanks all 50 slots, not only the ones used since the last flush.
     */
    private void clearPresenceBuffer() {
        for (int i = 0; i < 50; ++i) {
            failedNotices[i] = "";
        }

    }

    public final void hideView() {
        uiHandler.onOnlineStatus();
    }

    /**
     * With communityId 3 the record name is "CommunityUIHandler_3".
     */
    public final String getName() {
        return new StringBuffer().append("CommunityUIHandler_").append(this.communityId).toString();
    }

    public final void reset() {
    }

    /**
     * Must read fields in the same order writeState writes them: two UTF strings, then a boolean.
     */
    public final void readState(DataInputStream stream) throws IOException {
        userName = stream.readUTF();
        statusMessage = stream.readUTF();
        tainted = stream.readBoolean();
    }

    /**
     * The second field is always written empty, so statusMessage reads back as "".
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeUTF(userName);
        stream.writeUTF("");
        stream.writeBoolean(tainted);
    }

    public final void notifyContactAdded(String address) {
        this.queuePresence(address);
    }

    public final void notifyContactRemoved(String address) {
        this.queuePresence(address);
    }

    public final void showPanel() {
        uiHandler.onOnlineStatus();
    }

    public final void hidePanel() {
        uiHandler.resetConversation();
    }

    public final void refreshPanel() {
        uiHandler.onOnlineStatus();
    }

    public final void notifyMessageSent(String address) {
        uiHandler.onNewMessage(address);
    }

    public final void notifyMessageDelivered(String roomId) {
        uiHandler.onNewChatMessage(roomId);
    }

    /**
     * Passes the screen id to the community's billing manager as a billing result and clears the
     * busy flag.
     */
    public final void dismiss(int screenId) {
        BillingManager.forCommunity(communityId).onBillingResult(screenId);
        active = false;
    }

    /**
     * extra is ignored; the text is logged with the code before the controller is told of the
     * failed request.
     */
    public final void acknowledge(int transactionId, int code, int extra, String text) {
        this.reportErrorWithText(transactionId, code, text);
        uiHandler.onRequestError(transactionId);
    }

    public final void setIndex(int transactionId, int index) {
        uiHandler.showUpgradeNotice(index);
    }

    public final void queueStatus(String address) {
        this.queuePresence(address);
    }

    /**
     * Logs the error, tells the controller the login failed and clears the busy flag so a new
     * login can be started.
     */
    public final void showWarning(int transactionId, int code, String text) {
        this.reportErrorWithText(transactionId, code, text);
        uiHandler.onLoginError(transactionId);
        active = false;
    }

    public final void showMainScreen(int transactionId) {
        AppController.getInstance().pushScreen(2);
        AppController.getInstance().refreshCurrent(1);
        active = false;
    }

    public final void setOnline(boolean online) {
        uiHandler.showMaxContactsReached(online);
    }

    public final void enableChat(int transactionId) {
        uiHandler.finishBilling(true);
    }

    /**
     * Passes the session state to the manager; only a disconnect clears the busy flag.
     */
    public final void setConnected(boolean connected) {
        this.transactionManager.setSessionActive(connected);
        if (!connected) {
            active = false;
        }

    }

    /**
     * The timeout is widened to long and set as the CIR override rate.
     */
    public final void playSound(int timeout) {
        CirManager.getInstance();
        CirManager.setOverrideRate((long) timeout);
    }

    public final void queueNotice(String address) {
        this.queuePresence(address);
    }

    public final void showNotice(int transactionId, String address, boolean flag) {
        uiHandler.onUnblockedContact(transactionId, address, flag);
    }

    /**
     * Expects at least nine elements: index 8 an Integer type, index 2 a name, index 6 the value.
     * When the name matches the owner and the type is 22, the value becomes the model's status
     * text; the controller gets the properties in every case.
     */
    public final void handleUpdate(Vector properties, int transactionId) {
        String ownName = sessionRoot.getOwnContact().getName();
        int propertyType = ((Integer) properties.elementAt(8)).intValue();
        if (StringUtil.matchesName(ownName, (String) properties.elementAt(2), this.communityId) && propertyType == 22) {
            sessionRoot.setStatusText((String) properties.elementAt(6));
        }

        uiHandler.onPropertiesLoaded(properties, transactionId);
    }

    public final void stopSync() {
        IdleTimerThread.exitIdleMode();
    }

    /**
     * Builds an upload URL from the configured ContentServerURL, a generated token, the MIME
     * subtype and the size, then hands the stream to the manager.
     */
    public final void uploadFile(String name, InputStream stream, long startTime, String mimeType,
                                 String recipient, long size) {
        String token;

        try {
            // The seed mixes this object's hash with the time since startTime; Math.abs keeps it
            // non-negative except when the product is Long.MIN_VALUE.
            long seed = Math.abs(this.hashCode() * (System.currentTimeMillis() - startTime));
            token = StringUtil.generateToken(seed * System.currentTimeMillis(), startTime);
        } catch (Exception e) {
            token = String.valueOf(new Random().nextInt()
                    * (System.currentTimeMillis() / (System.currentTimeMillis() % 10L)));
        }

        // %sen and %rec are replaced by the sender's or the recipient's address
        String serverUrl = ConfigManager.getInstance().getString(this.communityId, "ContentServerURL", "");
        // Only the first "%sen" or "%rec" is replaced, and "%sen" wins when both are present; each
        // placeholder is 4 characters long. Example: "up/%rec/" becomes "up/" plus the prefixed
        // recipient plus "/".
        String baseUrl;
        if (serverUrl.indexOf("%sen") != -1) {
            baseUrl = serverUrl.substring(0, serverUrl.indexOf("%sen")) + WvProtocolHandler
                    .addWvPrefix(sessionRoot.getOwnContact().getName(), this.communityId)
                    + serverUrl.substring(serverUrl.indexOf("%sen") + 4);
        } else if (serverUrl.indexOf("%rec") != -1) {
            baseUrl = serverUrl.substring(0, serverUrl.indexOf("%rec")) + WvProtocolHandler
                    .addWvPrefix(recipient, this.communityId)
                    + serverUrl.substring(serverUrl.indexOf("%rec") + 4);
        } else {
            baseUrl = serverUrl;
        }

        String uploadUrl = baseUrl + token
                + "." + mimeType.substring(mimeType.indexOf("/") + 1)
                + "?size=" + size;
        this.transactionManager.upload(stream, uploadUrl, mimeType, recipient, startTime, size);
    }

    /**
     * Any -1 from the attribute list request is reported as CONTACT_UPDATE_FAILED.
     */
    public final int sync(boolean flag) {
        int result = this.transactionManager.requestAttributeList(flag);
        if (result == -1) {
            reportError(result, ErrorCodes.CONTACT_UPDATE_FAILED);
        }

        return result;
    }

    public final void showText(String text, int code, String detail) {
        uiHandler.onUploadResult(text, code, detail);
    }

    /**
     * Reads the size that uploadFile appends after "?size=" and passes it to download. Example:
     * "x?size=2048" gives 2048. With no marker, or the marker at index 0, the size is -1 and
     * download still runs. An empty or non-numeric size returns -1.
     */
    public final int validateUploadSize(String url) {
        int sizeIndex = url.indexOf("?size=");
        String sizeText;
        if (sizeIndex > 0) {
            sizeText = url.substring(sizeIndex + 6);
        } else {
            sizeText = "-1";
        }

        if (sizeText.length() > 0) {
            try {
                int size = Integer.valueOf(sizeText).intValue();
                return this.transactionManager.download(url, size);
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public final void handleData(int transactionId, boolean flag, int type, String name, byte[] data) {
        uiHandler.onDownloadResult(transactionId, type, name, data);
    }

    /**
     * Reports the flag set by sendStatus; the two-argument isBusy overload clears it instead.
     */
    public final boolean isBusy() {
        return active;
    }

    public final boolean isConnected() {
        boolean connected = this.transactionManager.isSyncing();
        return connected;
    }

    public final byte getConnectionState() {
        byte state = this.transactionManager.getSyncState();
        return state;
    }

    /**
     * Drops the CIR connection and stops syncing; the CIR listener is also stopped only when
     * forceStopSMSCIROnExit, read without a community id, is true.
     */
    public final void shutdownService() {
        this.transactionManager.updateCirConnection(false);
        this.transactionManager.setSyncing(false);
        if (ConfigManager.getInstance().getBoolean("forceStopSMSCIROnExit", false)) {
            CirManager.getInstance().stopListening();
        }

    }

    public final void notifyStatus(boolean flag, String roomId) {
        uiHandler.onRoomMessage(flag, roomId);
    }

    public final void showAlert(String roomId) {
        uiHandler.onRoomClosed(roomId);
    }

    /**
     * Shows the rejected alias to the user and clears the model's status text with null.
     */
    public final void onStatusTextRejected(int transactionId, String text) {
        uiHandler.showRoomAliasDialog(text);
        sessionRoot.setStatusText(null);
    }

    public final void openRoom(String roomId) {
        uiHandler.onChatroomInvitation(roomId, true);
    }

    /**
     * The room must be joined. The recipients' display names are joined as "<Ann>,<Bob>" and put
     * after the localized "invited contacts" label in a notice added to the room, and the
     * controller is told.
     */
    public final void sendToRecipients(String roomId, String[] recipients) {
        ChatRoomData room = sessionRoot.getRoom(roomId);
        ChatMessage notice;
        (notice = new ChatMessage()).setFlagged(false);
        String recipientList = "";

        for (int i = 0; i < recipients.length; ++i) {
            recipientList = recipientList + "<" + StringUtil.displayName(sessionRoot.getContact(recipients[i])) + ">";
            if (i < recipients.length - 1) {
                recipientList = recipientList + ",";
            }
        }

        notice.setSender(Strings.getLabel(this.communityId, Strings.INVITED_CONTACTS) + " " + recipientList);
        notice.setSize(256);
        notice.setTimestamp(System.currentTimeMillis());
        room.getSettings().addMessage(notice, this.communityId);
        uiHandler.onRoomMessage(false, roomId);
    }

    public final void saveContacts() {
        sessionRoot.saveIfDirty();
    }

    public final void showInvite(int transactionId, int code, String text) {
        this.reportErrorWithText(transactionId, code, text);
        uiHandler.onTransferError(transactionId);
    }

    public final void showCommand(String roomId) {
        uiHandler.onRoomAdded(roomId);
    }

    public final void showHint(int transactionId, int code, String text) {
        this.reportErrorWithText(transactionId, code, text);
        uiHandler.setPresence(transactionId);
    }

    /**
     * Clears the busy flag and logs out the view; the model's data is erased only when keepData is
     * false.
     */
    public final void handleLogout(boolean keepData) {
        active = false;
        uiHandler.logout();
        if (!keepData) {
            sessionRoot.clearAll();
        }
    }

    public final void showPrompt(int transactionId, int code) {
        this.reportError(transactionId, code);
        uiHandler.onFileError(transactionId);
    }

    /**
     * Marks the manager hidden and notifies the controller unless notifyCLSynchComplete is false
     * for this community.
     */
    public final void onSyncComplete() {
        this.transactionManager.setHidden(true);
        boolean notify = ConfigManager.getInstance()
                .getBoolean(this.communityId, "notifyCLSynchComplete", true);
        if (notify) {
            uiHandler.onSessionLost();
        }

    }

    public final String getSessionId() {
        String name = sessionRoot.getName();
        return name;
    }

    public final int getCounter() {
        int count = sessionRoot.countConversations2();
        return count;
    }

    public final String[] getServerList() {
        String[] activity = sessionRoot.getLatestActivity();
        return activity;
    }

    public final String getDescription() {
        return new StringBuffer().append("CommunityUIHandler").append(VersionController.getVersionTag()).toString();
    }

    /**
     * Returns true whenever readState finishes; a stream error propagates as IOException.
     */
    public final boolean tryReadState(DataInputStream stream) throws IOException {
        this.readState(stream);
        return true;
    }

    // The names other files use for the members above.

    public final int acceptInvitation(int status, String text) {
        return this.setStatus(status, text);
    }

    public final int renameContact(int status, String text) {
        return this.setStatus(status, text);
    }

    public final int registerUser(Hashtable attributes, String text) {
        return this.setPresence(attributes, text);
    }

    public final int setDisplayName(String text) {
        return this.setStatusNote(text);
    }

    public final int replyAuthorization(String address, boolean addToList) {
        return this.addNewContact(address, addToList);
    }

    public final int updateContact(String address, boolean flag) {
        return this.updateContactStatus(address, flag);
    }

    public final int updateContact(String roomId, String text) {
        return this.joinRoom(roomId, text);
    }

    public final int removeFromGroup(String roomId) {
        return this.leaveRoom(roomId);
    }

    public final int sendEmailMessage(String roomId, String text, String recipient) {
        return this.sendPrivateRoomMessage(roomId, text, recipient);
    }

    public final int getContactsByFlagOrIndex(String group) {
        return this.deleteGroup(group);
    }

    public final int getGroupMembers(String topic) {
        return this.removeGroup(topic);
    }

    public final int requestContactList() {
        return this.getState();
    }

    public final int saveAskAuthorization(boolean ask) {
        return this.sync(ask);
    }

    /**
     * setSyncing and setHasNickname both forward to getFlags and discard its result.
     */
    public final void setSyncing(boolean on) {
        this.getFlags(on);
    }

    public final void setHasNickname(boolean on) {
        this.getFlags(on);
    }

    public final boolean isAskAuthorization() {
        return this.isEnabled();
    }

    /**
     * Marks the model dirty before saveIfDirty, so the new setting is written at once.
     */
    public final void setAskAuthorization(boolean ask) {
        this.setEnabled(ask);
        sessionRoot.markDirty();
        this.saveContacts();
    }

    public final void updateLastMessage(String[] names) {
        this.setSubscriptions(names);
    }

    public final void addConversationToGroup(String address) {
        this.clearHistory(address);
    }

    public final void clearNewMessages(String address) {
        this.clearEntry(address);
    }

    public final void setActiveRoom(String roomId) {
        this.deleteMessage(roomId);
    }

    public final void removePendingRequest(String address) {
        this.getMessageFor(address);
    }

    public final void setLevel(String address, int value) {
        this.updateConversation(address, value);
    }

    public final void setPending(String address, boolean flag) {
        this.markConversation(address, flag);
    }

    public final void setRoomAlias(String alias) {
        this.setStatusText(alias);
    }

    public final String getChatAlias() {
        return sessionRoot.getStatusText();
    }

    public final String getRoomAlias() {
        return this.getChatAlias();
    }

    public final void restoreState(byte[] data) {
        this.setAvatar(data);
    }

    public final void resetRooms() {
        this.clearUnread();
    }

    public final ChatRoomData getRoom(String roomId, boolean flag) {
        return this.getOrCreateRoom(roomId, flag);
    }

    public final ChatRoomData getChatRoom(String roomId, boolean flag) {
        return this.getOrCreateRoom(roomId, flag);
    }

    public final Vector getContactList(String query, boolean first, boolean second) {
        return this.searchContacts(query, first, second);
    }

    public final Vector getContactsByFlag(boolean flag) {
        return this.getContacts(flag);
    }

    public final Vector getCurrentList() {
        return this.getGroups();
    }

    public final Vector getEntries() {
        return this.getContactsSorted();
    }

    public final Vector getInvitations() {
        return this.getHistory();
    }

    public final Vector getInvitationHistory() {
        return this.getPending();
    }

    public final Contact2 findContact(String address) {
        return this.getContact(address);
    }

    public final Contact2 reset3() {
        return this.getCurrentContact();
    }

    public final Contact2 getProfile() {
        return this.getCurrentContact();
    }

    public final Contact2 getCurrentUser() {
        return this.getCurrentContact();
    }

    public final Contact2 getOwnContact() {
        return this.getCurrentContact();
    }

    public final Contact2 getOwnProfile() {
        return this.getCurrentContact();
    }

    public final int getErrorCount(int index) {
        return this.getErrorCode(index);
    }

    public final int getLastErrorCode(int index) {
        return this.getErrorCode(index);
    }

    public final int getConversationCount() {
        return this.getCounter();
    }

    public final int getPrivateRoomCount(boolean first, boolean second) {
        return this.countContacts(first, second);
    }

    /**
     * Unlike isBusy(), this overload clears the busy flag through changeStatus and returns the
     * event's result.
     */
    public final boolean isBusy(int transactionId, boolean notify) {
        return this.changeStatus(transactionId, notify);
    }

    public final boolean isBlocked(String address) {
        return this.containsUser(address);
    }

    public final boolean isPendingContact(String address) {
        return this.containsUser(address);
    }

    public final boolean isInContactList(String address) {
        return this.hasContact(address);
    }

    public final boolean getType(String address) {
        return this.hasContact(address);
    }

    public final boolean isRoomJoined(String roomId) {
        return sessionRoot.hasRoom(roomId);
    }

    /**
     * Checks the address against the model's rooms, the same check isRoomJoined makes.
     */
    public final boolean isIgnored(String address) {
        return sessionRoot.hasRoom(address);
    }

    /**
     * The address is ignored; the answer is whether the controller reports any upload in progress.
     */
    public final boolean isTransferring(String address) {
        return uiHandler.isUploadInProgress();
    }
}
