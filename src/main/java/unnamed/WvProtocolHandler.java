package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

import ui.Main;

/**
 * Builds outgoing WV protocol commands, hands them to the session for queuing/execution
 * and dispatches the responses to the registered listeners.
 */
public final class WvProtocolHandler implements ItemListener {

    // STX control character used as delimiter.
    public static char delimiter = '\u0002';

    private static boolean useCustomUtf8 = true;

    public static boolean featureFlag = ConfigManager.isFlushEnabled();
    private static boolean verbose = false;

    private HttpTransport session;
    private String[] sessionValues;
    private boolean enabled = true;
    private RequestBuilder requestBuilder = RequestBuilder.getInstance();
    private ResponseParser responseHandler = new ResponseParser();
    private Hashtable listeners;

    public WvProtocolHandler() {

        session = HttpTransport.getInstance();

        listeners = new Hashtable();

        HttpTransport.getInstance().registerHandler(this, "Protocol");

        sessionValues = new String[AppController.communityCount];

        useCustomUtf8 = ConfigManager.getInstance().getBoolean("SupportCustomUTF8", false);
    }

    /**
     * Forwards a WV command to the session for queuing/execution.
     */
    public final void send(ProtocolPacket pck, boolean noCache) {
        pck.setReason("Protocol");

        session.enqueue(pck, noCache);
    }

    /**
     * Asks the session to cancel a request.
     * @param reqId The request id to cancel.
     * @param storeInCacheOnFail Store this packet in the cache when cancelled.
     * @return true when the session answers 0.
     */
    public final boolean checkResult(int reqId, boolean storeInCacheOnFail) {
        int cancelResult;

        if ((cancelResult = session.cancel(reqId, storeInCacheOnFail)) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void buildCommand(int command, Object[] params, ProtocolPacket pck, boolean append) {
        StringBuffer rs = null;

        switch(command) {
            case 1:
            {
                String agentId = (String) params[1];
                String displayName = (String) params[6];
                boolean useCurrentIdentity = ((Boolean) params[2]).booleanValue();
                boolean enableNotifications = ((Boolean) params[3]).booleanValue();
                String picture = (String) params[5];

                rs = requestBuilder.buildFollowUpRequest(
                                                            pck.getType(),
                                                            (String) params[0],
                                                            displayName,
                                                            agentId,
                                                            useCurrentIdentity,
                                                            enableNotifications,
                                                            picture,
                                                            false
                                                        );
            }
            break;

            case 2:
                rs = requestBuilder.buildCapabilities(pck.getType(), (Hashtable) params[0]);
                break;

            case 3:
            {
                String[] transaction = (String[]) params[0];
                boolean newPresence = ((Boolean) params[1]).booleanValue();

                rs = requestBuilder.buildSequence(pck.getType(), transaction, newPresence);
            }
            break;

            case 4:
            {
                boolean useWild = ((Boolean) params[0]).booleanValue();

                rs = requestBuilder.buildOrderIfSet(pck.getType(), useWild);
            }
            break;

            case 5:
            {
                Hashtable dataTable = new Hashtable();
                for (int i = 1; i < params.length - 3; i += 2) {
                    String key = (String) params[i];

                    dataTable.put(addWvPrefix(key, pck.getType()), params[i + 1]);
                }
                String criteraString = (String) params[params.length - 2];

                rs = requestBuilder.buildBrowseUsers(pck.getType(), criteraString, dataTable, false);
            }
            break;

            case 6:
            {
                String groupId = (String) params[1];
                String sliceBound = (String) params[2];

                Hashtable dataTable = new Hashtable();

                dataTable.put(addWvPrefix(groupId, pck.getType()), "");

                rs = requestBuilder.buildListRooms(pck.getType(), sliceBound, dataTable);
            }
            break;

            case 7:
            {
                String agent = (String) params[1];

                agent = addWvPrefix(agent, pck.getType());

                rs = requestBuilder.buildBlock(pck.getType(), agent);
            }
            break;

            case 8:
            {
                String[] agentList = new String[params.length];

                for (int i = 0; i < params.length; i++) {
                    agentList[i] = addWvPrefix((String) params[i], pck.getType());
                }

                rs = requestBuilder.buildBlockUsers(pck.getType(), agentList);
            }
            break;

            case 9:
            {
                String act = (String) params[1];
                String mode = (String) params[0];
                boolean valid = mode.equals("Accept");

                rs = requestBuilder.buildReplyPage(pck.getType(), act, new String[]{}, valid);

            }
            break;

            case 10:
            {
                String groupId = addWvPrefix((String) params[1], pck.getType());

                Hashtable dataTable = new Hashtable();

                dataTable.put(groupId, params[2]);

                String criteraString = (String) params[3];

                rs = requestBuilder.buildBrowseUsers(pck.getType(), criteraString, dataTable, false);
            }
            break;

            //special case for msgid (2 xml command variations)
            case 11:
            {
                Boolean emulate = (Boolean) params[3];
                String message = (String) params[0];
                String recipient = (String) params[1];
                String msgid = (String) params[2];

                if (emulate == Main.TRUE) {
                    rs = requestBuilder.buildSendMessage(pck.getType(), "wv:" + msgid, true, recipient, null, null, new String[]{message}, null);
                } else {
                    rs = requestBuilder.buildSendMessage(pck.getType(), "wv:" + msgid, false, recipient, new String[]{addWvPrefix(message, pck.getType())}, null, null, null);
                }
            }
            break;

            case 12:
            {
                String[] listIds = (String[]) params[0];
                String recipient = (String) params[1];
                String msgid = (String) params[2];

                String[] strippedNames = new String[listIds.length];

                for (int i = 0; i < listIds.length; i++) {
                    strippedNames[i] = addWvPrefix(listIds[i], pck.getType());
                }

                rs = requestBuilder.buildSendMessage(pck.getType(), "wv:" + msgid, false, recipient, strippedNames, null, null, null);
            }
            break;

            case 13:
                rs = requestBuilder.buildUpdateProfile(pck.getType(), (Hashtable) params[1]);
                break;

            case 14:
                rs = requestBuilder.buildUpdateProfile(pck.getType(), (Hashtable) params[0]);
                break;

            case 15:

                Boolean location = (Boolean) params[0];

                if (location == Main.FALSE) {
                    rs = requestBuilder.buildGetLocation(pck.getType());
                } else {
                    rs = requestBuilder.buildGetBookmarks(pck.getType());
                }
                break;

            case 16:
            {
                String[] urisToKeep = (String[]) params[0];
                String[] screenUris = (String[]) params[1];
                String[] anchorUris = params.length == 3 ? (String[]) params[2] : null;

                rs = requestBuilder.buildGetPages(pck.getType(), urisToKeep, anchorUris, screenUris);
                break;
            }

            case 17:
                rs = requestBuilder.buildPoll(pck.getType());
                break;

            case 18:
                String sessionId = (String) params[0];

                rs = requestBuilder.toBuffer(pck.getType(), sessionId);
                break;

            case 19:
            {
                String idleValue = sessionValues[pck.getType()];

                //no session value stored yet: send an empty command
                if ((idleValue == null) || (idleValue.length() == 0)) {
                    rs = new StringBuffer("");
                } else {
                    int timeout = ((Integer) params[0]).intValue();

                    rs = requestBuilder.buildKeepAlive(pck.getType(), timeout);
                }
            }

            break;


            case 21:
                String agentList = (String) params[0];
                rs = requestBuilder.buildListMessages(pck.getType(), agentList, true);
                break;

            case 22:
                String imagePrefix = (String) params[1];
                rs = requestBuilder.buildImageUpload(pck.getType(), imagePrefix);
                break;

            case 23:
            {
                String agentId = (String) params[1];
                String displayName = (String) params[6];
                boolean useCurrentIdentity = ((Boolean) params[2]).booleanValue();
                boolean enableNotifications = ((Boolean) params[3]).booleanValue();
                String picture = (String) params[5];

                rs = requestBuilder.buildFollowUpRequest(
                                                            pck.getType(),
                                                            (String) params[0],
                                                            displayName,
                                                            agentId,
                                                            useCurrentIdentity,
                                                            enableNotifications,
                                                            picture,
                                                            true
                                                        );
            }
            break;

            case 24:
            {
                String[] owd = (String[]) params[1];
                String[] retrieval = (String[]) params[2];

                rs = requestBuilder.buildSubscribe(pck.getType(), null, owd, retrieval, true);
            }
            break;

            case 25:
            {
                String[] owd = (String[]) params[1];
                String[] retrieval = (String[]) params[2];

                rs = requestBuilder.buildCallAgents(pck.getType(), null, owd,
                                                    retrieval, false);
            }
            break;

            case 26:
                rs = requestBuilder.buildUpdateProfile(pck.getType(), (Hashtable) params[1]);
                break;

            case 27:
                rs = requestBuilder.buildOrderRequest(pck.getType());
                break;

            case 28:
                Vector values = (Vector) params[0];
                Hashtable dataTable = new Hashtable();
                dataTable.put((String) values.elementAt(0), values);

                boolean reverse = ((Boolean) params[1]).booleanValue();
                int type = reverse ? 0 : pck.getType();
                rs = requestBuilder.buildSyncState(type, dataTable);
                break;

            case 29:
            {
                Hashtable searchDataTable = new Hashtable();
                String[] vcardFields = new String[]{"UF", "UL", "UA"};
                String nickname;

                for (int i = 0; i < vcardFields.length; i++) {
                    nickname = (String) params[i];

                    if ((nickname != null) && (nickname.length() > 0)) {
                        searchDataTable.put(vcardFields[i], params[i]);
                    }
                }

                int searchSliceBound = ConfigManager.getInstance().getInt(pck.getType(), "roomsListItemsLimit", 25);
                rs = requestBuilder.buildSearch(pck.getType(), searchSliceBound, searchDataTable);
            }
            break;

            case 30:
            {
                Hashtable roomsDataTable = new Hashtable();
                String[] roomFields = new String[]{"GN", "GT"};
                String nick;

                for (int i = 0; i < roomFields.length; i++) {
                    nick = (String) params[i];

                    if (nick != null && nick.length() > 0) {
                        roomsDataTable.put(roomFields[i], params[i]);
                    }
                }

                int roomsSliceBound = ConfigManager.getInstance().getInt(pck.getType(), "roomsListItemsLimit", 25);
                rs = requestBuilder.buildSearch(pck.getType(), roomsSliceBound, roomsDataTable);
                break;
            }

            case 31:
            {
                String groupId = (String) params[0];
                rs = requestBuilder.buildGetRoom(pck.getType(), groupId);
            }
            break;

            case 32:
            {
                String theGroupName = (String) params[0];
                String roomType = (String) params[1];
                dataTable = (Hashtable) params[2];

                rs = requestBuilder.buildJoinGroup(pck.getType(), theGroupName,
                                                   roomType, dataTable, true, true);
            }
            break;

            case 33:
            {
                Hashtable searchMultiDataTable = new Hashtable();
                String[] vcardFields1 = new String[]{"UM"};
                String nickname;

                for (int i = 0; i < vcardFields1.length; i++) {
                    nickname = (String) params[i];

                    if (nickname != null && nickname.length() > 0) {
                        searchMultiDataTable.put(vcardFields1[i], params[i]);
                    }
                }

                int searchMultiSliceBound = ConfigManager.getInstance().getInt(pck.getType(), "roomsListItemsLimit", 25);
                rs = requestBuilder.buildSearch(pck.getType(), searchMultiSliceBound, searchMultiDataTable);
                break;
            }

            case 34:

                String groupChannelName = (String) params[0];
                Hashtable groupChannelDataTable = (Hashtable) params[1];
                boolean joinGroupChannel = ((Boolean) params[2]).booleanValue();
                boolean hostGroupChannel = ((Boolean) params[3]).booleanValue();

                rs = requestBuilder.buildChannelGet(pck.getType(), groupChannelName, groupChannelDataTable, joinGroupChannel, hostGroupChannel);
                break;

            case 35:
                String theGroupChannel = (String) params[0];
                String[] allIds = (String[]) params[1];
                rs = requestBuilder.buildAddMembers(pck.getType(), theGroupChannel, allIds);
                break;

            case 36:
            {
                String groupChannella = (String) params[0];
                String theGroupChannel2 = (String) params[1];
                String theContent = (String) params[2];
                String[] listIds = (String[]) params[3];
                String[] theScreen = (String[]) params[4];
                String theUid = (String) params[5];

                rs = requestBuilder.buildInviteRequest(pck.getType(), groupChannella, theGroupChannel2, theContent, listIds, theScreen, theUid);
            }

            break;

            case 37:
            {
                int protocol = pck.getType();

                if ("GA".equals(params[0])) {
                    rs = requestBuilder.buildGetAccount(protocol, true);
                } else if ("DA".equals(params[0])) {
                    rs = requestBuilder.buildDataAccess(protocol, (String[]) null, (String[]) null, true);
                } else if ("CA".equals(params[0])) {
                    String[] idList = (String[]) params[1];
                    rs = requestBuilder.buildCallAgents(protocol, null, null, idList, true);
                }

                break;
            }

            case 38:
            {
                String groupName = (String) params[0];
                boolean open = ((Boolean) params[1]).booleanValue();
                String title = (String) params[2];
                String description = (String) params[3];
                String greeting = (String) params[4];

                String gid = (String) params[5];

                String min = (String) params[6];
                rs = requestBuilder.buildUserInfo(pck.getType(), groupName, open, title, description, greeting, gid, min);
            }

            break;

            case 39:
            {
                String wvid = (String) params[0];
                rs = requestBuilder.buildLookup(pck.getType(), wvid);
            }
            break;

            case 40:
            {
                Hashtable contentTable = new Hashtable();
                String theContent2 = (String) params[1];
                String agentId2 = (String) params[0];

                contentTable.put(theContent2, agentId2);

                Hashtable channelTable = new Hashtable();
                channelTable.put(theContent2, (String) params[3]);

                String domain = (String) params[2];

                rs = requestBuilder.buildSendMessage(pck.getType(), agentId2, true, domain, null, null, null, channelTable);
            }
            break;

            case 41:
            {
                String[] groups = (String[]) params[0];
                String clientId = (String) params[1];
                boolean publicProfile = ((Boolean) params[2]).booleanValue();
                rs = requestBuilder.buildGetZone(pck.getType(), groups, clientId, publicProfile);
            }
            break;

            case 42:
            {
                String contactList = (String) params[0];
                rs = requestBuilder.buildGetMessage(pck.getType(), contactList);
            }
            break;

            case 43:
                rs = requestBuilder.buildVCard(pck.getType(), (Hashtable) params[0]);
                break;

            case 44:
            {
                String groupLeaveId = (String) params[0];
                rs = requestBuilder.buildMenuItem(pck.getType(), groupLeaveId);
            }
            break;

            case 45:
            {
                int searchAllChannelsSliceBound = ConfigManager.getInstance().getInt(pck.getType(), "roomsListItemsLimit", 25);

                Hashtable searchAllChannelsDataTable = new Hashtable();
                searchAllChannelsDataTable.put("GN", "*");

                rs = requestBuilder.buildSearch(pck.getType(), searchAllChannelsSliceBound, searchAllChannelsDataTable);
            }
            break;

            case 46:
                dataTable = new Hashtable();
                for (int i = 0; i < params.length - 2; i += 2) {
                    dataTable.put(params[i], params[i + 1]);
                }
                String listUserId = (String) params[params.length - 1];
                rs = requestBuilder.buildBrowseUsers(pck.getType(), listUserId, dataTable, true);
                break;
        }

        int sz = pck.getSize();

        String sbCache;
        if ((sbCache = pck.getKey()) == null) {
            sbCache = new String();
        }
        if (append && (sz > 1)) {
            sbCache = sbCache.concat(" & ");
        }
        pck.setKey(sbCache.concat(rs == null ? "" : rs.toString()));
    }

    /**
     * Processes a command response and passes it to the listener registered for its type.
     */
    public final void onItemSelected(ProtocolPacket result) {
        responseHandler.parseMessage(result);

        result.setKey((String) null);

        Integer tid = new Integer(result.getType());
        TransactionManager listener;
        
        if ((listener = (TransactionManager) listeners.get(tid)) != null) {
            listener.handleResponse(result);
        } else {
            (new StringBuffer()).append("No Listener Found: ").append(result.getType()).toString();
        }
    }

    /**
     * Handles a failed response.
     */
    public final void onItemRemoved(ProtocolPacket pck) {
        String key = pck.getKey();
        String description = "";
        String wvcode = pck.getKey().substring(4, 6);

        if (key.startsWith("TERMINAL_ERROR")) {
            Vector resultData = new Vector();
            resultData.addElement(new Integer(63));
            pck.setResultSet(resultData, 0);
            TransactionManager listener;

            if ((listener = (TransactionManager) listeners.get(new Integer(pck.getType()))) != null) {
                listener.handleResponse(pck);
            }
            return;
        } else if (key.startsWith("WV")) {
            if (wvcode.equals("OR")) {
                boolean doneUploading = false;

                if (pck.getFirstObject() != null) {
                    try {
                        Object[] values = (Object[]) pck.getFirstObject();
                        doneUploading = ((Boolean) values[2]).booleanValue();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                if (doneUploading) {
                    description = "WV12ST0 ST=200";
                }
            }
        } else if (key.startsWith("http")) {
            pck.setDescription(description);
            onItemSelected(pck);
            return;
        }

        if ("".equals(description)) {
            Vector resultData = new Vector();

            resultData.addElement(new Integer(56));

            if (wvcode.equals("YS") || wvcode.equals("LR")) {
                boolean status = false;
                try {
                    Object[] values = (Object[]) pck.getFirstObject();
                    status = ((Boolean) values[0]).booleanValue();
                } catch (Exception e) {
                }

                int lastError = ErrorCodes.defaultError;
                if (status) {
                    if (wvcode.equals("YS")) {
                        lastError = ErrorCodes.ysError;
                    } else {
                        lastError = ErrorCodes.lrError;
                    }
                }
                resultData.addElement(new Integer(lastError));
            } else {
                resultData.addElement(new Integer(ErrorCodes.defaultError));
            }

            pck.setResultSet(resultData, 0);

            TransactionManager listener;

            if ((listener = (TransactionManager) listeners.get(new Integer(pck.getType()))) != null) {
                listener.handleResponse(pck);
            }
        } else {
            //otherwise process the response
            pck.setDescription(description);
            onItemSelected(pck);
        }
    }

    public final void onItemChanged(ProtocolPacket result) {
        responseHandler.parseMessage(result);

        Integer tid = new Integer(result.getType());
        TransactionManager listener;

        if ((listener = (TransactionManager) listeners.get(tid)) != null) {
            if (result.getSource().equals("upload") || result.getSource().equals("download")) {
                listener.forwardResponse(result);
            }
        } else {
            (new StringBuffer()).append("No Listener Found: ").append(result.getType()).toString();
        }
    }

    /**
     * Register a listener of a particular subtype.
     */
    public final void addListener(TransactionManager newListener, int type) {
        Integer tid = new Integer(type);
        listeners.put(tid, newListener);
    }

    /**
     * Stores a session value in memory and passes it on to the request builder.
     * @param theKey The key to store the value at.
     * @param value The value to store.
     */
    public final void setSessionValue(int theKey, String value) {
        requestBuilder.setKey(theKey, value);
        sessionValues[theKey] = value;
    }


    public static byte[] toUtf8Bytes(String str) {
        if (useCustomUtf8) {
            char[] chars = new char[str.length()];
            str.getChars(0, str.length(), chars, 0);

            //convert the chars to UTF-8
            char[] ca = chars;
            int len = ca.length + 0;
            int count = 0;

            for (int i = 0; i < len; i++) {
                if (ca[i] <= 0x007F) {
                    count++;
                } else if (ca[i] <= 0x07FF) {
                    count += 2;
                } else {
                    count += 3;
                }
            }

            //Second pass : fill in bytes array
            byte[] dest = new byte[count];
            int bp = 0; // byte pointer
            char[] ca2 = chars;
            int l2 = ca2.length + 0;

            for (int i = 0; i < l2; i++) {
                if (ca2[i] <= 0x007F) {
                    dest[bp++] = (byte) ca2[i];
                } else if (ca2[i] <= 0x07FF) {
                    dest[bp++] = (byte) (0xC0 | ((ca2[i] >> 6) & 037));
                    dest[bp++] = (byte) (0x80 | (ca2[i] & 077));
                } else {
                    dest[bp++] = (byte) (0xE0 | ((ca2[i] >> 12) & 017));
                    dest[bp++] = (byte) (0x80 | ((ca2[i] >> 6) & 077));
                    dest[bp++] = (byte) (0x80 | (ca2[i] & 077));
                }
            }

            return dest;
        } else {
            try {
                return str.getBytes("UTF-8");
            } catch (Throwable ex) {
                return str.getBytes();
            }
        }
    }

    public static String fromUtf8Bytes(byte[] dest) {
        if (useCustomUtf8) {
            String value = null;

            try {
                value = new String(decodeUtf8(dest));
            } catch (Exception e) {
                value = new String(dest);
            }
            return value;
        } else {
            try {
                return new String(dest, "UTF-8");
            } catch (Exception ex) {
                return new String(dest);
            }
        }
    }

    private static char[] decodeUtf8(byte[] utf8) throws Exception {
        //    Check the valid length of the UTF-8 encoding
        int       utf8_length = utf8.length;

        //    Set up a new buffer to hold the results
        int       unicode_length = 0;     // The real length of our output string

        //    Now we need to count how much room we will need to hold
        //    the decoded Unicode.
        for (int ix = 0; ix + 0 < utf8_length; ix ++) {
            if ((utf8[ix] & 0xE0) == 0xE0) {
                //    Three bytes: U+800 to U+FFFF
                ix += 2;
                if (ix >= utf8.length) {
                    throw new Exception("Incomplete input");
                }
            } else if ((utf8[ix] & 0xC0) == 0xC0) {
                //    Two bytes: U+80 to U+7FF
                ix += 1;

                if (ix >= utf8.length) {
                    throw new Exception("Incomplete input");
                }
            } else if (utf8[ix] < 0x80) {
                //    ASCII: U+0 to U+7F
            } else {
                throw new Exception("Bad input encountered: " + utf8[ix]);
            }

            unicode_length += 1;
        }

        char[]    unicode = new char[unicode_length];

        //    Now we need to actually convert the string
        int       six = 0;    // Source index in the UTF-8
        int       dix = 0;    // Destination index in the output
        while (six + 0 < utf8_length) {
            //    Three input patterns for UTF-8 here
            //
            //    Three bytes (U+800 to U+FFFF). This has b7-b6 = 11 as well
            //    as b7-b5 = 111
            if ((utf8[six] & 0xE0) == 0xE0) {
                int       to_add = (utf8[six] & 0x0F) << 12;

                //    Make sure we have everything
                if (six + 2 >= utf8.length) {
                    throw new Exception("Incomplete input");
                }

                //    Add the second and third bytes into the output
                six ++;
                if ((utf8[six] & 0x80) != 0x80) {
                    throw new Exception("Bad input byte: " + utf8[six]);
                }
                to_add |= (utf8[six] & 0x3F) << 6;
                six ++;
                if ((utf8[six] & 0x80) != 0x80) {
                    throw new Exception("Bad input byte: " + utf8[six]);
                }
                to_add |= utf8[six] & 0x3F;

                unicode[dix ++] = (char) to_add;

            //    Two bytes (U+80 to U+7FF). This has b7-b6 = 11
            } else if ((utf8[six] & 0xC0) == 0xC0) {
                int       to_add = (utf8[six] & 0x1F) << 6;

                //    Make sure the second byte is there
                if (six + 1 >= utf8.length) {
                    throw new Exception("Incomplete input");
                }

                six ++;

                if ((utf8[six] & 0x80) != 0x80) {
                    throw new Exception("Bad input byte: " + utf8[six]);
                }

                to_add |= utf8[six] & 0x3F;

                unicode[dix ++] = (char) to_add;

            //    One byte (U+0 to U+7F). This has b7 = 0
            } else if (utf8[six] < 0x80) {
                unicode[dix ++] = (char)utf8[six];
            } else {
                throw new Exception("Bad input encountered: " + utf8[six]);
            }

            six ++;
        }

        return unicode;
    }



	/**
     * Gets a string from the session store.
     * @param theKey The key the value is stored at.
     *
     * @return The specified session value.
     */
    public final String getSessionValue(int theKey) {
        return sessionValues[theKey];
    }

    /**
     * Gets a string from the request store.
     *
     * @return The specified session value.
     */
    public final String getCachedValue(int theKey) {
        return requestBuilder.getValue(theKey);
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Strips everything up to the first ':' when the argument contains 'wv:'.
     */
    public static String stripWvPrefix(String key) {
        int colonLoc;

        if (key.indexOf("wv:") != -1) {
            colonLoc = key.indexOf(':');
            key = key.substring(colonLoc + 1);
        }

        return key;
    }

    public static String addWvPrefix(String arg, int pck) {
        int address;
        int sep = arg.indexOf(XmlTemplates.separator);
        address = (sep == -1) ? arg.length() : sep;

        String stripped = arg.substring(0, address);

        String ret = stripped;

        boolean setUserKeyFromSessionId =
                ConfigManager.getInstance().getBoolean(pck, "setUserKeyFromSessionId", false);


        if (setUserKeyFromSessionId && (stripped.indexOf("wv:") == -1)) {
            ret = "wv:" + stripped;
        }

        return ret;
    }

    public final void sendLogout(ProtocolPacket pck) {
        OutputConnection con;
        OutputStream os = null;

        try {
            String url = pck.getKey().startsWith("http") ? pck.getKey() : pck.getText();
            String agentString = ConfigManager.getInstance().getString("userAgent", "");
            String lang = ConfigManager.getInstance().getString("defaultLang", "en");

            if (StringUtil.language != null) {
                lang = StringUtil.language;
            }

            con = (OutputConnection) Connector.open(url);
            ((HttpConnection) con).setRequestMethod("POST");
            ((HttpConnection) con).setRequestProperty("Content-Type",
                                                      ConfigManager.getInstance().getString("MessageContentType", "application/vnd.wv.csp.sms"));
            ((HttpConnection) con).setRequestProperty("Content-Language", lang);

            ((HttpConnection) con).setRequestProperty("ifollow_imps_j2me_agent", agentString +
                    "_" + StringUtil.normalizeLanguage(StringUtil.language) +
                    "-" + StringUtil.platform);

            ((HttpConnection) con).setRequestProperty("User-Agent", agentString);
            ((HttpConnection) con).setRequestProperty("x-id-imei", StringUtil.imei);
            ((HttpConnection) con).setRequestProperty("x-id-imsi", StringUtil.imsi);
            ((HttpConnection) con).setRequestProperty("ifollow_imps_j2me_version", StringUtil.clientVersion);

            boolean selfUpgradeable = ConfigManager.getInstance().getBoolean("SelfUpgradeable", false);

            if (selfUpgradeable) {
                ((HttpConnection) con).setRequestProperty("client_self_upgrade", "1");
            }

            boolean closeConnection =
                    ConfigManager.getInstance().getBoolean("CloseConnection", true);

            if (closeConnection) {
                ((HttpConnection) con).setRequestProperty("Connection", "close");
            }

            if (con != null) {
                os = ((OutputConnection) con).openOutputStream();
                os.write(WvProtocolHandler.toUtf8Bytes(pck.getKey()));
            }

            os.close();
            ((Connection) con).close();
        } catch (IOException e) {
            DebugForm.logError(this, e, "Problem in AsyncLogout");
        }
    }

    public final void sendInBackground(ProtocolPacket pck, Object[] params) {
        TransferWorker worker = new TransferWorker(this, pck, params);
        worker.start();
    }
}
