/*
 * Holds one protocol message: named string fields, a type, a timestamp and an active flag, plus
 * slot arrays sized once at construction. The slots hold transaction ids, result sets, objects and
 * acknowledged and enabled flags. addTransaction fills slots in order and is the only step that
 * raises size. Most slot setters accept only filled positions, while several getters accept any
 * position within capacity. Two static helpers turn response codes into readable names and hand
 * out a wrapping sequence number shared by all packets.
 */
package unnamed;

import java.util.Vector;

public final class ProtocolPacket {
    private String key;
    private String text;
    private int type;
    private String description;
    private String source;
    private String reason;
    private String label;
    private int[] transactions;
    private Vector[] resultSets;
    private Object[] objects;
    private boolean[] acknowledged;
    private boolean[] enabled;
    /**
     * Number of filled slots; it grows only through addTransaction.
     */
    private int size;
    /**
     * Highest slot index the arrays were built for, which is the capacity minus 1.
     */
    private int maxIndex;
    private long timestamp;
    private String contentType;
    public boolean active;

    /**
     * Codes 0 to 49, 52 and 59 have names; any other code, such as 50, gives "@#$WRONG_CONST@#$
     * [50]".
     */
    public static String getResponseName(int responseCode) {
        switch (responseCode) {
            case 0:
                return "LOGIN_RESPONSE";
            case 1:
                return "KEEP_ALIVE_RESPONSE";
            case 2:
                return "UPDATE_PRESENCE_RESPONSE";
            case 3:
                return "CREATE_LIST_RESPONSE";
            case 4:
                return "CREATE_GROUP_RESPONSE";
            case 5:
                return "DELETE_LIST_RESPONSE";
            case 6:
                return "SYSTEM_MESSAGE_RESPONSE";
            case 7:
                return "OUT_OF_CREDIT_RESPONSE";
            case 8:
                return "ERROR_RESPONSE";
            case 9:
                return "DISCONNECT_RESPONSE";
            case 10:
                return "SEND_MESSAGE_RESPONSE";
            case 11:
                return "GET_LIST_RESPONSE";
            case 12:
                return "NEW_MESSAGE_RESPONSE";
            case 13:
                return "PRESENCE_RESPONSE";
            case 14:
                return "PRESENCE_NOTIFICATION_RESPONSE";
            case 15:
                return "INVITE_USER_RESPONSE";
            case 16:
                return "INVITE_RESPONSE";
            case 17:
                return "LIST_MANAGE_RESPONSE";
            case 18:
                return "GET_WATCHER_LIST_RESPONSE";
            case 19:
                return "BLOCKED_LIST_RESPONSE";
            case 20:
                return "JOIN_GROUP_RESPONSE";
            case 21:
                return "LEAVE_GROUP_RESPONSE";
            case 22:
                return "GROUP_CHANGE_NOTIFICATION_RESPONSE";
            case 23:
                return "PRESENCE_AUTHORIZATION_RESPONSE";
            case 24:
                return "GET_GROUP_PROPS_RESPONSE";
            case 25:
                return "GET_SEARCH_RESPONSE";
            case 26:
                return "GET_MESSAGE_LIST_RESPONSE";
            case 27:
                return "GET_MESSAGE_RESPONSE";
            case 28:
                return "GET_GROUP_MEMBERS_RESPONSE";
            case 29:
                return "GET_ATTRIBUTED_LIST_RESPONSE";
            case 30:
                return "CLIENT_CAPABILITY_RESPONSE";
            case 31:
                return "GET_JOINED_USERS_RESPONSE";
            case 32:
                return "SYSTEM_MESSAGE_REQUEST_RESPONSE";
            case 33:
                return "SYSTEM_MESSAGE_USER_RESPONSE";
            case 34:
                return "LOGIN_FAILED_RESPONSE";
            case 35:
                return "HELP_RESPONSE";
            case 36:
                return "XML_RESPONSE";
            case 37:
                return "SUCCESS_RESPONSE";
            case 38:
                return "PROFILE_RESPONSE";
            case 39:
                return "UNBLOCK_CONTACT_RESPONSE";
            case 40:
                return "CHANGE_USER_DETAILS_RESPONSE";
            case 41:
                return "ADD_CONTACT_RESPONSE";
            case 42:
                return "DELETE_CONTACT_RESPONSE";
            case 43:
                return "RENAME_CONTACT_RESPONSE";
            case 44:
                return "BLOCK_CONTACT_RESPONSE";
            case 45:
                return "GET_PROPERTIES_RESPONSE";
            case 46:
                return "AUTHORIZATION_RESPONSE";
            case 47:
                return "LOGOUT_RESPONSE";
            case 48:
                return "FORCED_UPGRADE_ RESPONSE";
            case 49:
                return "RMS_LOGIN_KEEPALIVE_OK";
            case 52:
                return "DOWNLOAD DATA RESPONSE";
            case 59:
                return "GET_USER_SERVICES_RESPONSE";
            default:
                return "@#$WRONG_CONST@#$ [" + responseCode + "]";
        }
    }

    public ProtocolPacket() {
        this(1);
    }

    /**
     * Every slot array gets num entries. With num 0, maxIndex is -1, so addTransaction always
     * refuses and the getFirst methods throw.
     */
    public ProtocolPacket(int num) {
        transactions = new int[num];
        resultSets = new Vector[num];
        objects = new Object[num];
        acknowledged = new boolean[num];
        enabled = new boolean[num];
        size = 0;
        maxIndex = num - 1;
    }

    /**
     * The transaction, acknowledged and enabled arrays become shared with origin, so later changes
     * through either packet show in both. Result sets and objects go into new arrays of origin's
     * filled size, while maxIndex keeps origin's capacity. Label and content type are left as they
     * were, and active is cleared.
     */
    public final void copyFrom(ProtocolPacket origin) {
        key = origin.key;
        text = origin.text;
        type = origin.type;
        transactions = origin.transactions;
        timestamp = origin.timestamp;
        resultSets = new Vector[origin.size];
        objects = new Object[origin.size];
        for (int i = 0; i < origin.size; i++) {
            resultSets[i] = origin.resultSets[i];
            objects[i] = origin.objects[i];
        }
        description = origin.description;
        source = origin.source;
        acknowledged = origin.acknowledged;
        enabled = origin.enabled;
        reason = origin.reason;
        size = origin.size;
        maxIndex = origin.maxIndex;
        active = false;
    }

    public final String getKey() {
        return key;
    }

    public final void setKey(String item) {
        key = item;
    }

    /**
     * The key names the request; "upload" and "download" mark transfers.
     */
    public final void setAction(String item) {
        setKey(item);
    }

    public final String getText() {
        return text;
    }

    public final void setText(String itemText) {
        text = itemText;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int typeCode) {
        type = typeCode;
    }

    /**
     * Reads slot 0 whether or not it is filled; an unfilled slot reads 0.
     */
    public final int getFirstTransaction() {
        return transactions[0];
    }

    /**
     * Returns -1 only above capacity, so an unfilled slot within capacity reads 0, and a negative
     * position throws.
     */
    public final int getTransaction(int position) {
        int number = -1;
        if (position <= maxIndex) {
            number = transactions[position];
        }
        return number;
    }

    /**
     * Uses the next free slot and returns its index. With capacity 2, the calls return 0, then 1,
     * then -1, and size stays at 2 after the refusal.
     */
    public final int addTransaction(int id) {
        int position = -1;
        if (size <= maxIndex) {
            position = size;
            transactions[size] = id;
            size++;
        } else {
            new StringBuffer().append("!!! setTransaction(): VERY WRONG SITUATION: ").append(size).append(" > ").append(maxIndex).append(" !!!!!").toString();
        }
        return position;
    }

    public final void setTimestamp(long timestampValue) {
        timestamp = timestampValue;
    }

    public final void setContentType(String type) {
        contentType = type;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String descriptionText) {
        description = descriptionText;
    }

    public final Vector getFirstResultSet() {
        return resultSets[0];
    }

    /**
     * Unlike getTransaction, only filled slots are read, and any other position gives null.
     */
    public final Vector getResultSet(int position) {
        Vector resultSet = null;
        if (position < size) {
            resultSet = resultSets[position];
        }
        return resultSet;
    }

    public final int setResultSet(Vector set, int position) {
        int index = -1;
        if (position < size) {
            resultSets[position] = set;
            index = position;
        }
        return index;
    }

    public final String getSource() {
        return source;
    }

    public final void setSource(String origin) {
        source = origin;
    }

    public final boolean isAcknowledged(int position) {
        boolean ack = false;
        if (position <= maxIndex) {
            ack = acknowledged[position];
        }
        return ack;
    }

    /**
     * Marks a filled position acknowledged and returns it, or returns -1 when the position is not
     * yet filled.
     */
    public final int setAcknowledged(boolean flag, int position) {
        int index = -1;
        if (position < size) {
            acknowledged[position] = true;
            index = position;
        }
        return index;
    }

    public final boolean isEnabled(int position) {
        boolean result = false;
        if (position <= maxIndex) {
            result = enabled[position];
        }
        return result;
    }

    public final int setEnabled(boolean flag, int position) {
        int index = -1;
        if (position < size) {
            enabled[position] = flag;
            index = position;
        }
        return index;
    }

    public final String getReason() {
        return reason;
    }

    public final void setReason(String reasonText) {
        reason = reasonText;
    }

    public final Object getFirstObject() {
        return objects[0];
    }

    public final Object getObject(int index) {
        Object item = null;
        if (index < size) {
            item = objects[index];
        }
        return item;
    }

    /**
     * Also rejects negative indexes, which the other slot setters do not check.
     */
    public final int setObject(Object o, int index) {
        int pos = -1;
        if (index > -1 && index < size) {
            objects[index] = o;
            pos = index;
        }
        return pos;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String text) {
        label = text;
    }

    public final int getSize() {
        return size;
    }

    private static int sequence = 0;

    /**
     * Returns 1 through 10000 in turn, then 0 once the count passes 10000, then starts again at 1.
     */
    public static int nextSequence() {
        sequence++;
        if (sequence > 10000) {
            sequence = 0;
        }
        return sequence;
    }

    public final void setActive(boolean b) {
        active = b;
    }
}
