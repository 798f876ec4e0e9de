package unnamed;

import java.util.Hashtable;

/**
 * The error codes of a community and their texts. An instance keeps the code reported for each
 * transaction; the texts are in the string table under TEXT_BASE + code. Codes below 100 are the
 * client's own; larger ones are the server's status codes (403, 503, 902, ...).
 */
public final class ErrorCodes
{
    public static final int INVALID_ADDRESS = 1;
    public static final int CONTACT_NOT_FOUND = 2;
    public static final int CONTACT_ALREADY_EXISTS = 3;
    public static final int CONTACT_LIMIT_REACHED = 4;
    public static final int MAX_CONTACTS = CONTACT_LIMIT_REACHED;
    public static final int ADD_CONTACT_CONTACTS_LIMIT_STATUS = CONTACT_LIMIT_REACHED;
    public static final int ALREADY_CONNECTED = 5;
    public static final int LOGIN_FAILED = 6;
    public static final int NOT_CONNECTED = 7;
    public static final int LOGOUT_FAILED = 8;
    public static final int ADD_CONTACT_FAILED = 9;
    public static final int CONTACT_UPDATE_FAILED = 10;
    public static final int DELETE_CONTACT_FAILED = 11;
    public static final int SUBSCRIBE_FAILED = 12;
    public static final int AUTHORIZATION_FAILED = 13;
    public static final int CHANGE_GROUP_FAILED = 14;
    public static final int INVITATION_FAILED = 15;
    public static final int CONTACT_STATUS_FAILED = 16;
    public static final int PRESENCE_FAILED = 17;
    public static final int STATUS_FAILED = 18;
    public static final int SEND_MESSAGE_FAILED = 19;
    public static final int LEAVE_ROOM_FAILED = 20;
    public static final int CONTACT_DETAILS_FAILED = 21;
    public static final int REMOVE_GROUP_FAILED = 22;
    public static final int BILLING_FAILED = 23;
    public static final int NO_CONTACTS = 24;
    public static final int CREATE_GROUP_FAILED = 25;
    public static final int NO_RECIPIENTS = 26;
    public static final int GROUP_MESSAGE_FAILED = 27;
    public static final int ROOM_INVITE_FAILED = 28;
    /** The server could not be reached. */
    public static final int NETWORK_UNAVAILABLE = 29;
    /** A failed request that only shows a hint and keeps the session. */
    public static final int HINT_ERROR = 30;
    public static final int HINT_WARNING = 31;
    /** A failed request that is not shown. */
    public static final int IGNORED_ERROR = 32;

    /** Result of a request that got no reply. */
    public static final int defaultError = NETWORK_UNAVAILABLE;
    /** Result of a billing command (YS) that got no reply. */
    public static final int ysError = HINT_WARNING;
    /** Result of a billing sign-in (LR) that got no reply. */
    public static final int lrError = HINT_ERROR;

    /** String id of the text of error 0, the text for codes that have none of their own. */
    private static final int TEXT_BASE = 10000;

    private final Hashtable codes = new Hashtable();
    /** The texts the server sent with its codes, by "community:code". */
    private static final Hashtable serverTexts = new Hashtable();
    private int lastCode;
    /** The last code reported that nobody has read yet, or -1. */
    private int unread = -1;

    /**
     * Records the error of a transaction; -1 stands for a request that never got a transaction.
     */
    public final void report(int transactionId, int code, String text, int community) {
        codes.put(new Integer(transactionId), new Integer(code));
        lastCode = code;
        unread = code;
        if (text != null && text.length() > 0) {
            serverTexts.put(community + ":" + code, text);
        }
    }

    /**
     * Returns the code reported for a transaction; for -1, the last code reported.
     */
    public final int getCode(int transactionId) {
        unread = -1;
        if (transactionId == -1) {
            return lastCode;
        }
        Integer code = (Integer) codes.get(new Integer(transactionId));
        return code == null ? 0 : code.intValue();
    }

    /**
     * Returns the last code reported if nobody has read a code since, or -1; the notices then
     * show it once.
     */
    public final int getTotal() {
        int code = unread;
        unread = -1;
        return code;
    }

    /**
     * Returns the text of an error code for a community: the string table's own, else the one the
     * server sent with the code, else the text for other codes.
     */
    public static String getText(int code, int community) {
        String text = Strings.get(community, TEXT_BASE + code);
        if (text.length() == 0 && serverTexts.get(community + ":" + code) != null) {
            text = (String) serverTexts.get(community + ":" + code);
        }
        return text.length() > 0 ? text : Strings.get(community, TEXT_BASE);
    }

    public static String getMessage(int code, int community) {
        return getText(code, community);
    }

    public static String formatError(int code, int community) {
        return getText(code, community);
    }
}
