/*
 * Builds and sends the protocol requests of one community's session, and reacts to the responses
 * that come back. Most public methods fill a packet from newRequest, add commands through
 * requestSender.buildCommand and send it, then return the sequence number so callers can match the
 * replies. handleResponse dispatches on the first element of each result row and chains the
 * follow-up steps: post-login capabilities, logConfirm, presence and list requests, subscribeLists
 * and the CIR channels. Every packet then goes on to the MessageProcessor. The session fields are
 * shared by all methods and are kept in storage through writeState and readState. setRequestSender
 * and setResponseListener must run before any request or response, because nearly every method
 * uses them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import ui.Main;

/**
 * Implemented as Persistable so that RmsPersistence can save and load it. The stored state is the
 * nine session fields that writeState writes in a fixed order.
 */
public final class TransactionManager implements Persistable {
  /** Session id for community */
  private String transactionId;
  /** Session address for CIR listener. */
  private String transactionTag;
  /** Session token returned by the server. */
  private String token;
  /** User key the stored token belongs to. */
  private String userKey;
  /** Cached key the stored token belongs to. */
  private String lastUserKey;
  /** Port for the CIR listener. */
  private int transactionPort = -1;
  /** Community type. */
  private int communityId;
  /** Protocol handler that builds and sends the requests. */
  private WvProtocolHandler requestSender;
  /** Listener that receives the processed responses. */
  private MessageProcessor responseListener;
  /** Multi-transaction packet limit. */
  private int multiTrans = 1;
  /** True when the server allows several transactions per packet. */
  private boolean multiTransPending;
  /** Indicate the state of community session sync */
  private byte syncState;

  /** CIR connection state of the community. */
  private boolean connected;
  /** Cached UserId for startSession - used if CIR decides it needs the data again. */
  private String userId;
  /** Cached userKey for startSession - used if CIR decides it needs the data again. */
  private String previousUserKey;
  /** Cached token flag for startSession - used if CIR decides it needs the data again. */
  private boolean initialRequest;
  /** Network requested presence mode. */
  private int presenceMode = 1;
  /** Set when the session is started without showing the contact list. */
  private boolean hidden;
  /** Lists for which presence was already requested. */
  private Vector pendingContacts;
  /** Request a presence update instead of a full presence GET when coming back from hide mode. */
  private boolean presenceOnBackFromHide;

  /** Removes the given number of "@@@" separated prefixes. */
  private String stripPrefix(String httpAddr, int numberOfSegmentToRemove) {
    // Drops one "@@@"-separated segment per recursive call until the count reaches zero or no
    // separator is left. For example, "a@@@b@@@c@@@d" with 2 gives "c@@@d", and "a@@@b" with 2
    // gives "b".
    int cursor;
    if (numberOfSegmentToRemove > 0 && (cursor = httpAddr.indexOf("@@@")) != -1) {
      String jabberPrefixRemoved = httpAddr.substring(cursor + 3);
      return stripPrefix(jabberPrefixRemoved, numberOfSegmentToRemove - 1);
    }
    return httpAddr;
  }

  private String extractKey(String sessionJabberId) {
    // Keeps only the text before the first '#', then removes up to two prefixes. For example,
    // "x@@@y@@@z#r" gives "z". An id without '#' makes indexOf return -1, so substring throws
    // StringIndexOutOfBoundsException.
    String shortAddr = sessionJabberId.substring(0, sessionJabberId.indexOf('#'));
    return stripPrefix(shortAddr, 2);
  }

  /**
   * Creates the transaction manager of a community.
   * 
   * @param communityId
   */
  public TransactionManager(int communityId) {
    super();
    this.communityId = communityId;
    this.connected = false;
    // Empty strings rather than null let startSession call equals on lastUserKey and let
    // writeState write these fields, because writeUTF throws NullPointerException on null.
    this.token = "";
    this.userKey = "";
    this.lastUserKey = "";
    this.hidden = false;
    this.pendingContacts = new Vector();
  }

  /**
   * Set the protocol handler and register this object with it for notification.
   * 
   * @param rs
   */
  public final void setRequestSender(WvProtocolHandler rs) {
    requestSender = rs;
    // Registers under communityId. This must happen before any request method runs, because each
    // of them calls requestSender.
    requestSender.addListener(this, communityId);
  }

  /**
   * Set the listener of the processed responses.
   * 
   * @param rl
   */
  public final void setResponseListener(MessageProcessor rl) {
    // handleResponse and forwardResponse enqueue every packet here, so this must be set before the
    // first response arrives.
    responseListener = rl;
  }

  /** Change CIR state: stop all channels of the community, or disable the connection. */
  public final void updateCirConnection(boolean data) {
    // The TCP session and the SMS registration of the community are always dropped first.
    CirManager.getInstance().stopConnection(communityId);
    CirManager.getInstance().removeCommunity(communityId);
    // With data true, this community's HTTP polling also stops but CIR as a whole stays active,
    // which is the path logout takes when not shutting down. With false, CirManager is switched
    // inactive instead.
    if (data) {
      CirManager.getInstance().stopHttpPolling(communityId);
      return;
    }
    CirManager.getInstance().setActive(false);
  }

  /** Helper function to start a new transaction */
  private ProtocolPacket newRequest() {
    ProtocolPacket result;
    // The packet capacity follows multiTrans, the limit that logConfirm sets from the server's MT
    // value. Callers compare getSize with multiTrans to decide when to send and start a fresh
    // packet.
    result = new ProtocolPacket(multiTrans);
    result.setType(communityId);
    result.setText(ConfigManager.getInstance().getString(communityId, "postLoginURL", ""));
    result.setTimestamp(System.currentTimeMillis());
    // The default source is ASYNC, and several callers switch it to SYNC afterwards. The label
    // carries the current transactionId, so it is null before any session id has been stored.
    result.setSource("ASYNC");
    result.setLabel(transactionId);
    return result;
  }

  /** Get Client Info */
  private String[] findClientInfo(int key) {
    // Each pattern is a String array. Element 0 is the status number as text, and setPresence and
    // logConfirm read elements 1 to 3 as the OS, UA and ST values.
    Object[] tuples = ConfigManager.getInstance().getStatusPatterns(communityId);
    String[] result = null;
    String sstat = String.valueOf(key);
    // Returns the first tuple whose element 0 equals the key, or null when none matches. For
    // example, key 2 matches a tuple that starts with "2".
    for (int i = 0; i < tuples.length; i++) {
      String[] tuple = (String[]) tuples[i];
      if (sstat.equals(tuple[0])) {
        result = tuple;
        break;
      }
    }
    return result;
  }

  public final void requestContactStatus(String[] contactList) {
    ProtocolPacket pp;
    String[] attrs, ids;
    Object[] args;
    int myTrID;

    // The configured flag, true by default, selects a single command 17 request at the end of the
    // method. False selects an explicit command 16 query, first for the user and then for each
    // contact.
    presenceOnBackFromHide = ConfigManager.getInstance().getBoolean(communityId, "getPresenceOnBackFromHide", true);
    if (!presenceOnBackFromHide) {
      pp = newRequest();
      int sequence = ProtocolPacket.nextSequence();
      pp.addTransaction(sequence);

      // The same attribute array is reused for the user's own query and for every contact
      // transaction.
      attrs = new String[] {"AI", "OS", "UA", "ST", "CF"};
      ids = new String[] {userId};
      args = new Object[2];
      args[0] = ids;
      args[1] = attrs;
      requestSender.buildCommand(16, args, pp, false);

      // With a limit of 1 each transaction needs a packet of its own, so the user's query is sent
      // before any contact is added.
      if (multiTrans <= 1) {
        requestSender.send(pp, true);
        pp = newRequest();
      }

      // Build request
      for (int w = 0; w < contactList.length; w++) {
        // All transactions share one sequence number, so their replies can be matched to this
        // call.
        pp.addTransaction(sequence);

        args = new Object[3];
        args[0] = null;
        args[1] = attrs;
        ids = new String[1];
        ids[0] = contactList[w];
        args[2] = ids;
        requestSender.buildCommand(16, args, pp, true);

        // Sends once the packet is full. For example, with multiTrans 3 the user's query plus two
        // contacts reach size 3, and the packet goes out after the second contact.
        if (multiTrans <= pp.getSize()) {
          requestSender.send(pp, true);
          pp = newRequest();
        } else if (w == contactList.length - 1
            && ConfigManager.getInstance().getBoolean("rmsSaveBlockedList", true)) {
          // Flush all pipes
          requestSender.send(pp, true);
        }
      }

      // When the flag is false, the loop never flushes the last packet. A closing command 15
      // transaction carrying the object {false} is appended instead, and the packet is sent with
      // it.
      if (!ConfigManager.getInstance().getBoolean("rmsSaveBlockedList", true)) {
        // Build End Transaction
        myTrID = pp.addTransaction(sequence);
        pp.setObject(new Object[] {new Boolean(false)}, myTrID);

        requestSender.buildCommand(15, new Object[] {Main.TRUE}, pp, true);
        requestSender.send(pp, true);
      }
      return;
    }
    // Presence path taken when the flag is true: a command 17 request without arguments in a fresh
    // packet.
    pp = newRequest();
    pp.addTransaction(ProtocolPacket.nextSequence());
    requestSender.buildCommand(17, null, pp, false);
    requestSender.send(pp, false);
  }

  /**
   * Builds and sends the login request.
   * 
   * @param id - user id, "wv:" alone is sent as an empty id.
   * @param cachedKey - key of the user.
   * @param pres - Presence mode to render.
   * @param useToken - If true, a stored or new session token may be used.
   * @param showlist - If true, the contact list is shown and may be persisted.
   * @param familiars - Familiar contacts.
   * @return Transaction ID of the login request.
   */
  public final int startSession(String id, String cachedKey, int pres, boolean useToken, boolean showlist,
      Vector familiars) {
    Object[] args;
    int myTrID;
    boolean flip;
    boolean withToken;
    ProtocolPacket myPacket;

    // Resets the packet limit to 1 for the login exchange. logConfirm raises it again from the
    // server's MT setting.
    multiTransPending = false;
    multiTrans = 1;
    presenceMode = pres;
    // hidden is the inverse of showlist. removeContact and related methods send it as their sixth
    // argument.
    if (showlist) {
      hidden = false;
    } else {
      hidden = true;
    }

    // A fresh list means that every contact list is asked for again in case 17 of handleResponse
    // after this login.
    pendingContacts = new Vector();

    args = new Object[7];

    myPacket = new ProtocolPacket();
    myPacket.setType(communityId);
    myTrID = myPacket.addTransaction(ProtocolPacket.nextSequence());

    // A bare "wv:" means no user id.
    if (id.equals("wv:")) {
      id = "";
    }

    // Cached so that case 33 of handleResponse can repeat the login with the same user, key and
    // token choice.
    userId = id;
    previousUserKey = cachedKey;
    initialRequest = useToken;

    args[0] = new String(id);
    args[1] = new String(cachedKey);
    // flip means "request a token". It starts from configuration and is forced off when useToken
    // is false.
    flip = ConfigManager.getInstance().getBoolean(communityId, "requestToken", false);

    if (!useToken) {
      flip = false;
    }

    withToken = false;
    // A stored token is reused only if it is non-empty, StringUtil.matchesSession accepts userKey
    // for this user and community, and the key of the last login equals cachedKey. Example: flip
    // true, token "t", lastUserKey "k" and cachedKey "k" give args[1] "t", args[2] TRUE and
    // args[3] FALSE.
    if (flip && token != null && !token.equals("") && StringUtil.matchesSession(userKey, userId, communityId)
        && lastUserKey.equals(cachedKey)) {
      withToken = true;
      args[1] = token;
      flip = false;
    }

    args[2] = new Boolean(withToken);
    args[3] = new Boolean(flip);
    args[4] = ConfigManager.getInstance().getString(communityId, "billingURL", "");
    args[5] = transactionId;
    args[6] = ConfigManager.getInstance().getString("clientVersion", "notFound");

    // The token travels in the packet data only when it replaces the key, and is otherwise null.
    String sessionToken = null;
    if (withToken) {
      sessionToken = token;
    }

    myPacket.setText(ConfigManager.getInstance().getString(communityId, "loginURL", ""));
    myPacket.setSource("SYNC");
    // Contact lists are persisted only if configuration allows it and the list is shown.
    boolean persist = ConfigManager.getInstance().getBoolean(communityId, "persistContactLists", true) && showlist;

    // Layout: token or null, user id, persist flag, familiars, presence mode. It is attached to
    // the login transaction for the response side.
    Object[] loginData = new Object[5];
    loginData[0] = sessionToken;
    loginData[1] = userId;
    loginData[2] = new Boolean(persist);
    loginData[3] = familiars;
    loginData[4] = new Integer(pres);
    myPacket.setObject(loginData, myTrID);

    // multiTransPending was just reset, so false is passed here.
    requestSender.buildCommand(1, args, myPacket, multiTransPending);
    requestSender.send(myPacket, false);
    // Returns the packet's first transaction rather than myTrID itself.
    return myPacket.getFirstTransaction();
  }

  /**
   * Use the stored session info to bind to an existing server resident session, if available.
   * 
   * @param userId
   * @return Transaction ID of the session rebind request, or -1.
   */
  public final int rebindSession(String userId) {
    int result;

    result = -1;

    // Fills the session fields from the stored record. Any failure is ignored, which leaves the
    // fields as they were.
    try {
      RmsPersistence.loadRecord(this);
    } catch (Exception workaround) {
    }

    /** Do not attempt rebind if no server session is stored */
    if (transactionId != null && transactionId.length() > 0) {
      // The stored id is passed to the handler before the request is built, so the request is made
      // for that session.
      requestSender.setSessionValue(communityId, transactionId);
      this.userId = userId;
      ProtocolPacket pp;
      pp = newRequest();
      pp.setSource("SYNC");
      result = ProtocolPacket.nextSequence();
      pp.addTransaction(result);
      // The marker pair sits at transaction index 0. "REBINDSESSION" is the string that case 9 of
      // handleResponse compares against.
      pp.setObject(new String[] {"REBINDSESSION", userId}, 0);
      Integer[] bobo = {new Integer(0)};
      requestSender.buildCommand(19, bobo, pp, false);
      requestSender.send(pp, false);
      CirManager.getInstance();
      // Enables CIR for the community as soon as the rebind request is out, before any answer.
      CirManager.setCirEnabled(communityId, true);
    }
    return result;
  }

  /**
   * @param buyUrl - user id sent with the general billing request.
   */
  public final int requestBilling(String buyUrl) {
    // Uses the general billing URL, a new sequence number and no login-first flag.
    return requestBillingUrl(buyUrl, ProtocolPacket.nextSequence(), true, false);
  }

  /**
   * @param buyUrl - user id sent with the billing request.
   * @param currentTID - transaction to use.
   * @param isGeneral - true to use the general billing URL.
   * @param loginFirst - true if IM restriction.
   * @return Transaction ID.
   */
  private int requestBillingUrl(String buyUrl, int currentTID, boolean isGeneral, boolean loginFirst) {
    Object[] params;
    ProtocolPacket myPacket;

    String method = "showMeTheMoney";
    // Resets the packet limit as startSession does, so the billing request goes out alone.
    multiTransPending = false;
    multiTrans = 1;

    params = new Object[7];
    myPacket = new ProtocolPacket();
    myPacket.setType(communityId);
    myPacket.addTransaction(currentTID);

    // A bare "wv:" becomes the empty id.
    if (buyUrl.equals("wv:")) {
      buyUrl = "";
    }

    // The id also becomes userId, which case 10 of handleResponse later passes back into this
    // method.
    userId = buyUrl;

    params[0] = new String(buyUrl);
    params[1] = new String(method);
    params[2] = new Boolean(false);
    params[3] = new Boolean(false);
    // When the key is missing, the fallback strings themselves become the URL, both in the
    // arguments and as packet text.
    String url = isGeneral
        ? ConfigManager.getInstance().getString("generalBillingURL", "ErrorNoGeneralBillingURL")
        : ConfigManager.getInstance().getString(communityId, "billingURL", "ErrorNoBillingURL");
    params[4] = url;
    params[5] = transactionId;
    params[6] = ConfigManager.getInstance().getString("clientVersion", "");

    myPacket.setText(url);
    myPacket.setSource("SYNC");
    Object[] data = new Object[2];
    // data[0] is always TRUE. data[1] stays null for the general URL and otherwise carries
    // loginFirst. Both are attached at transaction index 0.
    data[0] = new Boolean(true);
    data[1] = null;
    if (!isGeneral) {
      data[1] = new Boolean(loginFirst);
    }
    myPacket.setObject(data, 0);

    requestSender.buildCommand(23, params, myPacket, multiTransPending);
    requestSender.send(myPacket, false);
    return myPacket.getFirstTransaction();
  }

  /**
   * Handles a response packet; SYNC results may start follow-up requests, CIR results may trigger a
   * presence update. The packet is then forwarded to the response listener.
   */
  public final void handleResponse(ProtocolPacket pp) {
    // Read before any processing. A set active flag lets the CIR follow-up at the end run for
    // packets of any source.
    boolean zeroThreadNeeded = pp.active;
    // Only SYNC packets get the per-row dispatch. Rows that are null are skipped.
    if ("SYNC".equals(pp.getSource())) {
      for (int i = 0; i < pp.getSize(); i++) {
        Vector row;
        if ((row = pp.getResultSet(i)) != null) {
          // The row's first element is an Integer that selects the case.
          switch (((Integer) pp.getResultSet(i).elementAt(0)).intValue()) {
            case 0: {
              // An unacknowledged row starts the follow-up requests. An acknowledged row of type
              // 0, 1, 11, 17 or 30 ends in logout(false, false, false) instead.
              if (!pp.isAcknowledged(i)) {
                // Copies the first six row values. The login packet below is built from these
                // alone.
                Vector loginData = new Vector();
                loginData.addElement(row.elementAt(0));
                loginData.addElement(row.elementAt(1));
                loginData.addElement(row.elementAt(2));
                loginData.addElement(row.elementAt(3));
                loginData.addElement(row.elementAt(4));
                loginData.addElement(row.elementAt(5));
                ProtocolPacket loginPacket = new ProtocolPacket();
                loginPacket.copyFrom(pp);
                // When enabled, element 3 of the row the listener receives is replaced by the key
                // derived from the session id. For example, an id that reads "a@@@b@@@c#d" after
                // stripWvPrefix gives "c".
                if (ConfigManager.getInstance().getBoolean(communityId, "setUserKeyFromSessionId", false)) {
                  String sessionId = (String) row.elementAt(1);
                  row.setElementAt(extractKey(WvProtocolHandler.stripWvPrefix(sessionId)), 3);
                  pp.setResultSet(row, i);
                }
                loginPacket.setResultSet(loginData, 0);
                // syncState 2 makes isSyncing true. That enables the CIR branch below and stops
                // case 33 from restarting the login.
                setSyncing(true);
                loginPacket.setAction("");

                // Store the session data and send the post login requests.
                int packetLimit = ConfigManager.getInstance().getInt(communityId, "multiTrans", 1);
                ProtocolPacket postLogin = new ProtocolPacket(packetLimit);
                // Row layout: session id at 1, token at 2 (null becomes ""), login flag at 4, list
                // ids at 5.
                transactionId = (String) loginPacket.getResultSet(i).elementAt(1);
                token = (String) loginPacket.getResultSet(i).elementAt(2);
                Boolean loginFlag = (Boolean) loginPacket.getResultSet(i).elementAt(4);
                Vector lists = (Vector) loginPacket.getResultSet(i).elementAt(5);
                token = token == null ? "" : token;
                if (ConfigManager.getInstance().getBoolean(communityId, "setUserKeyFromSessionId", false)) {
                  // When enabled, the user id is replaced by the key derived from the session id,
                  // the same way as for element 3 above.
                  userId = extractKey(WvProtocolHandler.stripWvPrefix(transactionId));
                }
                // Records which user and key the new token belongs to. startSession compares these
                // before it reuses the token at the next login.
                userKey = userId;
                lastUserKey = previousUserKey;
                requestSender.setSessionValue(communityId, transactionId);
                postLogin.setText(ConfigManager.getInstance().getString(communityId, "postLoginURL", ""));
                postLogin.setLabel(transactionId);
                postLogin.setType(communityId);
                Hashtable capabilities = new Hashtable();
                // The MT value is the configured limit as decimal text; for example, a setting of
                // 5 gives "5".
                capabilities.put("MT", new StringBuffer().append("")
                    .append(ConfigManager.getInstance().getInt(communityId, "multiTrans", 1)).toString());
                String language;
                if ((language = ConfigManager.getInstance().getString("defaultLang", "en")) != null) {
                  capabilities.put("DL", language);
                }
                capabilities.put("CT", "MP");
                if (ConfigManager.getInstance().getBoolean("cirSMSEnabled", false)) {
                  capabilities.put(" SC", "SS");
                }
                // With TCP CIR enabled (the default), "SC" is set to "ST".
                if (ConfigManager.getInstance().getBoolean(communityId, "cirTCPEnabled", true)) {
                  capabilities.put("SC", "ST");
                }
                Object[] clientArgs = new Object[2];
                Object[] capabilityArgs = new Object[2];
                capabilityArgs[0] = capabilities;
                Object[] postLoginData = new Object[3];
                // This data rides with the command 2 transaction: TRUE, the login flag and the
                // list ids.
                postLoginData[0] = Main.TRUE;
                postLoginData[1] = loginFlag;
                postLoginData[2] = lists;
                // A separate command 3 packet with {"WV"} and TRUE, under the same transaction
                // number as the login row.
                ProtocolPacket clientPacket = newRequest();
                clientPacket.addTransaction(loginPacket.getTransaction(i));
                clientArgs[0] = new String[] {"WV"};
                clientArgs[1] = Main.TRUE;
                requestSender.buildCommand(3, clientArgs, clientPacket, false);
                postLogin.setObject(postLoginData, postLogin.addTransaction(loginPacket.getTransaction(i)));
                postLogin.setSource("SYNC");
                requestSender.buildCommand(2, capabilityArgs, postLogin, false);
                // postLogin is sent before clientPacket.
                requestSender.send(postLogin, true);
                requestSender.send(clientPacket, true);
                postLogin.getTransaction(i);
                break;
              }
              // Acknowledged login: the session id from the first row is passed to the handler
              // before the logout request is built.
              transactionId = (String) pp.getResultSet(0).elementAt(1);
              requestSender.setSessionValue(communityId, transactionId);
              logout(false, false, false);
              break;
            }
            case 1: {
              if (!pp.isAcknowledged(i)) {
                new StringBuffer().append("&&&& setPostRmsLoginData to community").append(communityId).toString();
                CirManager cir = CirManager.getInstance();
                // CirManager receives the packet limit as its current index.
                cir.setCurrentIndex(multiTrans);
                // The keep-alive rate comes from configuration, with a default of 180000.
                CirManager.setOverrideRate((long) ConfigManager.getInstance().getInt("KeepAlive", 180000));
                // A TCP channel starts only if TCP CIR is enabled and logConfirm stored a
                // non-empty tag.
                if (ConfigManager.getInstance().getBoolean(communityId, "cirTCPEnabled", true)
                    && transactionTag != null && transactionTag.length() > 0) {
                  cir.startConnection(transactionTag, transactionPort, communityId, transactionId);
                }
                if (ConfigManager.getInstance().getBoolean("cirSMSEnabled", false)) {
                  // SMS registration uses the handler's cached value for this community.
                  cir.registerCommunity(communityId, requestSender.getCachedValue(communityId));
                }
                if (ConfigManager.getInstance().getBoolean(communityId, "HTTPPollingEnabled", true)) {
                  cir.startHttpPolling(communityId);
                }
                cir.setConnectionEnabled(communityId, true);
                // The first result set is replaced by a two-element row, Integer 49 plus element 2
                // of the old row, so the listener receives that instead.
                Vector first = pp.getFirstResultSet();
                String presenceId = (String) first.elementAt(2);
                Vector columns = new Vector();
                columns.addElement(new Integer(49));
                columns.addElement(presenceId);
                pp.setResultSet(columns, 0);
                break;
              }
              requestSender.setSessionValue(communityId, transactionId);
              logout(false, false, false);
              break;
            }
            case 4: {
              // Starts a user search with element 1 as the value and element 2 as the key.
              searchUsers((String) row.elementAt(1), (String) row.elementAt(2), false);
              break;
            }
            case 7:
              if (!pp.isAcknowledged(i)) {
                // The billing request reuses the packet's first transaction. It is sent only when
                // a billing URL is configured and billingLoginEnabled holds.
                int firstTransaction = pp.getFirstTransaction();
                String id = (String) row.elementAt(1);
                if (ConfigManager.getInstance().getString(communityId, "billingURL", "").length() > 0
                    && ConfigManager.getInstance().getBoolean(communityId, "billingLoginEnabled", true)) {
                  requestBillingUrl(id, firstTransaction, false, false);
                }
              }
              break;
            case 9:
              if (!pp.isAcknowledged(i)) {
                try {
                  // Clears all stored session data, token included, and saves the cleared record.
                  clearSession(true);
                  Vector first = pp.getFirstResultSet();
                  String[] request = (String[]) first.elementAt(first.size() - 1);
                  if (first != null && request[0].equals("REBINDSESSION")) {
                    Vector columns = new Vector();
                    columns.addElement(new Integer(50));
                  }
                } catch (Exception e) {
                }
                // Disabled whether or not the block above threw.
                CirManager.getInstance().setConnectionEnabled(communityId, false);
              }
              break;
            case 10: {
              String code;
              // Only code "902" leads to a billing request, which uses the cached userId and
              // loginFirst true.
              if ((code = (String) row.elementAt(1)).equals("902")) {
                int firstTransaction = pp.getFirstTransaction();
                String id = this.userId;
                if (ConfigManager.getInstance().getBoolean(communityId, "billingIMEnabled", true)
                    && ConfigManager.getInstance().getString(communityId, "billingURL", "").length() > 0) {
                  requestBillingUrl(id, firstTransaction, false, true);
                }
              }
              break;
            }
            case 11: {
              if (!pp.isAcknowledged(i)) {
                // The copy is taken before pp's action is cleared, and subscribeLists works from
                // that copy.
                ProtocolPacket copy = new ProtocolPacket();
                copy.copyFrom(pp);
                pp.setAction("");
                subscribeLists(copy, i);
                break;
              }
              logout(false, false, false);
              break;
            }
            case 15: {
              // Row layout: sender at 1, message at 2, contact at 3. The update is sent with
              // notify true.
              String senderId = (String) row.elementAt(1);
              String message = (String) row.elementAt(2);
              String contactId = (String) row.elementAt(3);
              sendContactUpdates(new String[] {contactId}, false, pp.getTransaction(i), "", true, senderId, message);
              break;
            }
            case 17: {
              if (!pp.isAcknowledged(i)) {
                String userHandle;
                // Lists whose handle contains either of the two "~pep1.0" markers are skipped
                // entirely.
                if ((userHandle = (String) row.elementAt(1)).indexOf("~pep1.0_privatelist") == -1
                    && userHandle.indexOf("~pep1.0_blocklist") == -1) {
                  String[] contacts = (String[]) row.elementAt(3);
                  // The contacts array holds pairs, so the count is half its length; six entries
                  // mean three contacts.
                  int contactSize = contacts.length / 2;
                  boolean alreadyRequested = false;
                  // Linear search of the lists already requested in this session.
                  for (int j = 0; !alreadyRequested && j < pendingContacts.size(); j++) {
                    if (pendingContacts.elementAt(j).equals(userHandle)) {
                      alreadyRequested = true;
                    }
                  }
                  // A list not requested before gets a full presence request through
                  // sendPresenceSync, which also records it.
                  if (!alreadyRequested) {
                    sendPresenceSync(pp, i, contactSize > 0);
                    break;
                  }
                  // An already requested list that has contacts only gets a command 41 request,
                  // and only if calling or SMS is enabled.
                  if (contactSize > 0) {
                    boolean callEnabled = ConfigManager.getInstance().getBoolean(communityId, "enableCallContact", false);
                    boolean smsEnabled = ConfigManager.getInstance().getBoolean(communityId, "enableSendSMSToContact",
                        false);
                    if (callEnabled || smsEnabled) {
                      int sequence = ProtocolPacket.nextSequence();
                      ProtocolPacket tmpPacket = newRequest();
                      int tid = tmpPacket.addTransaction(sequence);
                      Object[] params = new Object[3];
                      params[0] = null;
                      params[1] = new String(userHandle);
                      params[2] = new Boolean(true);
                      tmpPacket.setObject(userHandle, tid);
                      requestSender.buildCommand(41, params, tmpPacket, true);
                      requestSender.send(tmpPacket, true);
                    }
                  }
                }
                break;
              }
              logout(false, false, false);
              break;
            }
            case 20: {
              String contactId = (String) row.elementAt(1);
              Hashtable attributes;
              if ((attributes = (Hashtable) row.elementAt(2)) != null) {
                attributes.size();
              }
              // Status text comes from element 4. The update goes out with changed false and no
              // notification.
              String[] ids = {contactId};
              String statusText = (String) row.elementAt(4);
              sendContactUpdates(ids, false, pp.getTransaction(i), statusText, false, "", "");
              break;
            }
            case 25: {
              // Row layout: action at 1, ids at 2, count at 5. A count of 0 or less does nothing.
              int presenceAction = ((Integer) row.elementAt(1)).intValue();
              String[] attrs = (String[]) row.elementAt(2);
              int rosterCount;
              if ((rosterCount = ((Integer) row.elementAt(5)).intValue()) > 0) {
                switch (presenceAction) {
                  case 0: {
                    // Action 0 sends a command 16 query for the AI and OS of the ids, under the
                    // response's transaction number.
                    int sequence = pp.getTransaction(i);
                    ProtocolPacket tmpPacket = newRequest();
                    int tid = tmpPacket.addTransaction(sequence);
                    Object[] params = new Object[2];
                    params[0] = attrs;
                    params[1] = new String[] {"AI", "OS"};
                    tmpPacket.setObject(Main.TRUE, tid);
                    requestSender.buildCommand(16, params, tmpPacket, true);
                    requestSender.send(tmpPacket, true);
                    break;
                  }
                  case 1:
                  case 3:
                    // Actions 1 and 3 send updates with changed true.
                    sendContactUpdates(attrs, true, pp.getTransaction(i), "", false, "", "");
                    break;
                  case 2: {
                    // Action 2 adds only the first id, with nickname, list and groups from
                    // elements 7 to 9, and subscribes to it.
                    String nickname = (String) row.elementAt(7);
                    String listId = (String) row.elementAt(8);
                    String[] groups = (String[]) row.elementAt(9);
                    int sequence = pp.getTransaction(i);
                    addContacts(new String[] {attrs[0]}, new String[] {nickname}, listId, true, sequence, groups);
                    break;
                  }
                  default:
                    break;
                }
              }
              break;
            }
            case 30: {
              if (!pp.isAcknowledged(i)) {
                // The copy is taken before pp's action is cleared, and logConfirm reads the login
                // settings from it.
                ProtocolPacket copy = new ProtocolPacket();
                copy.copyFrom(pp);
                pp.setAction("");
                logConfirm(copy, i);
                break;
              }
              logout(false, false, false);
              break;
            }
            case 33: {
              boolean error = false;
              // Only a three-element row can carry an error flag. Shorter rows count as success.
              if (row.size() == 3) {
                error = ((Boolean) row.elementAt(2)).booleanValue();
              }
              if (!error) {
                if (!pp.isAcknowledged(i)) {
                  // Repeats the login with the values cached by the last startSession, without
                  // showing the list and without familiars, unless syncing is already active.
                  if (!isSyncing()) {
                    startSession(userId, previousUserKey, pp.getFirstTransaction(), initialRequest, false, null);
                  }
                  break;
                }
                logout(false, false, false);
              }
              break;
            }
            case 34:
              // Clears all stored session data, token included.
              clearSession(true);
              break;
            case 41: {
              int count;
              // Element 1 holds the count, and elements 2 onward hold Contact2 entries whose names
              // are collected.
              String[] attrVals = new String[count = ((Integer) row.elementAt(1)).intValue()];
              for (int ati = 0; ati < count; ati++) {
                attrVals[ati] = ((Contact2) row.elementAt(ati + 2)).getName();
              }
              ConfigManager.getInstance().getBoolean(communityId, "createAttributedListRequest", false);
              row.elementAt(row.size() - 3);
              boolean callEnabled = ConfigManager.getInstance().getBoolean(communityId, "enableCallContact", false);
              boolean smsEnabled = ConfigManager.getInstance().getBoolean(communityId, "enableSendSMSToContact", false);
              // Nothing more is sent unless calling or SMS is enabled.
              if (!callEnabled && !smsEnabled) {
                break;
              }
              int sequence = ProtocolPacket.nextSequence();
              ProtocolPacket tmpPacket = newRequest();
              int tid = tmpPacket.addTransaction(sequence);
              // Command 41 with the collected names, no list id and false.
              Object[] params = new Object[3];
              params[0] = attrVals;
              params[1] = null;
              params[2] = new Boolean(false);
              tmpPacket.setObject("", tid);
              requestSender.buildCommand(41, params, tmpPacket, true);
              requestSender.send(tmpPacket, true);
              break;
            }
            case 47: {
              boolean closed;
              // A true flag clears the RequestBuilder key for this community and nothing more.
              if (closed = ((Boolean) row.elementAt(1)).booleanValue()) {
                RequestBuilder.getInstance().setKey(communityId, (String) null);
                break;
              }
              boolean closedByIdle = ConfigManager.getInstance().getBoolean("cirTCPClosedByIdleMode", true);
              // Otherwise an unacknowledged row switches CIR off entirely when
              // cirTCPClosedByIdleMode holds, which is the default.
              if (!pp.isAcknowledged(i) && closedByIdle) {
                updateCirConnection(false);
              }
              break;
            }
            default:
              break;
          }
        }
      }
    }

    // CIR packets, and packets flagged active, are handled here only while syncState is 2.
    if (("CIR".equals(pp.getSource()) || zeroThreadNeeded) && isSyncing()) {
      int responseVerb = -1;
      boolean lastEmpty = false;
      // responseVerb stays -1 when the first row is missing or empty.
      if (pp.getFirstResultSet() != null && pp.getFirstResultSet().size() != 0) {
        responseVerb = ((Integer) pp.getFirstResultSet().elementAt(0)).intValue();
      }
      // Each row of type 15 becomes a notifying contact update under the packet's transaction 0.
      for (int i = 0; i < pp.getSize(); i++) {
        if (pp.getResultSet(i) != null && pp.getResultSet(i).size() != 0
            && ((Integer) pp.getResultSet(i).elementAt(0)).intValue() == 15) {
          String senderId = (String) pp.getResultSet(i).elementAt(1);
          String message = (String) pp.getResultSet(i).elementAt(2);
          String contactId = (String) pp.getResultSet(i).elementAt(3);
          sendContactUpdates(new String[] {contactId}, false, pp.getTransaction(0), "", true, senderId, message);
        }
      }
      // Looks at the row in the last slot of a full packet; with multiTrans 3, that is index 2.
      if (pp.getResultSet(multiTrans - 1) == null || pp.getResultSet(multiTrans - 1).size() == 0) {
        lastEmpty = true;
      }
      // Sends another command 17 request if the first row has a type other than 9 and either the
      // last slot holds data or the packet was flagged active.
      if (responseVerb != -1 && (!lastEmpty || zeroThreadNeeded) && responseVerb != 9 && isSyncing()) {
        ProtocolPacket tmpPacket = newRequest();
        tmpPacket.setSource("CIR");
        tmpPacket.addTransaction(ProtocolPacket.nextSequence());
        requestSender.buildCommand(17, null, tmpPacket, false);
        requestSender.send(tmpPacket, false);
      }
    }
    // Every packet reaches the listener last, after the result-set and action changes made above.
    this.responseListener.enqueue(pp);
  }

  /**
   * Closes the session.
   * 
   * @param manual - sent with the logout request.
   * @param shutdown - true to stop CIR completely and keep the stored session.
   * @param immediate - true to send the request at once and leave the sync state.
   * @return Transaction ID of the logout request, or -1.
   */
  public final int logout(boolean manual, boolean shutdown, boolean immediate) {
    int result = -1;
    // Shutdown switches CIR off as a whole and may also stop SMS listening. Otherwise only this
    // community's channels and polling stop.
    if (shutdown) {
      updateCirConnection(false);
      if (ConfigManager.getInstance().getBoolean("forceStopSMSCIROnExit", false)) {
        CirManager.getInstance().stopListening();
      }
    } else {
      updateCirConnection(true);
    }
    // syncState 1 is neither 2 nor 0, so isSyncing reports false until setSyncing runs.
    syncState = 1;
    pendingContacts = new Vector();
    connected = false;
    // Without shutdown, the session fields other than the token data are cleared and saved. A
    // shutdown keeps the stored record for rebindSession.
    if (!shutdown) {
      clearSession(false);
    }
    // clearSession sets transactionId to "" rather than null, so the logout request is still built
    // after it.
    if (this.transactionId != null) {
      Object[] args = new Object[1];
      args[0] = new Boolean(shutdown);
      ProtocolPacket pp = newRequest();
      result = ProtocolPacket.nextSequence();
      int tid = pp.addTransaction(result);
      pp.setSource("SYNC");
      Object[] data = new Object[3];
      // Layout: !shutdown, manual, shutdown.
      data[0] = new Boolean(!shutdown);
      data[1] = new Boolean(manual);
      data[2] = new Boolean(shutdown);
      pp.setObject(data, tid);
      requestSender.buildCommand(4, args, pp, false);
      // Immediate logout goes through sendLogout and sets syncState to 0. Otherwise the request is
      // queued and syncState stays 1.
      if (immediate) {
        requestSender.sendLogout(pp);
        setSyncing(false);
      } else {
        requestSender.send(pp, true);
      }
    }
    return result;
  }

  public final int addContacts(String[] contactIds, String[] nicknames, String listId, boolean subscribe,
      int requestId, String[] groups) {
    // Layout is [5, id0, nick0, id1, nick1, ..., listId, false], 2n+3 elements; two contacts give
    // seven, with listId at index 5. nicknames needs at least as many entries as contactIds.
    Object[] args = new Object[(contactIds.length << 1) + 3];
    args[0] = new Integer(5);
    for (int k = 0; k < contactIds.length; k++) {
      args[(k << 1) + 1] = new String(contactIds[k]);
      args[(k << 1) + 2] = new String(nicknames[k]);
    }
    args[args.length - 2] = new String(listId);
    args[args.length - 1] = new Boolean(false);
    ProtocolPacket pp = newRequest();
    int sequence;
    // -1 asks for a new sequence. authorizeContact and case 25 pass their own, so all replies
    // share it.
    if (requestId == -1) {
      sequence = ProtocolPacket.nextSequence();
    } else {
      sequence = requestId;
    }
    int tid = pp.addTransaction(sequence);
    Object[] data = new Object[5];
    data[0] = args[0];
    data[1] = groups;
    data[2] = listId;
    data[3] = new Boolean(false);
    data[4] = contactIds;
    pp.setObject(data, tid);
    pp.setSource("SYNC");
    requestSender.buildCommand(5, args, pp, true);
    // Subscribing adds a command 8 transaction under the same sequence. With a limit of 1 the add
    // packet is sent first.
    if (subscribe) {
      if (multiTrans <= 1) {
        requestSender.send(pp, true);
        pp = newRequest();
      }
      int subscribeTid = pp.addTransaction(sequence);
      Object[] ids = new Object[contactIds.length];
      for (int k = 0; k < contactIds.length; k++) {
        ids[k] = contactIds[k];
      }
      Object[] subscribeData = new Object[contactIds.length + 2];
      // Layout is [8, TRUE, id0, id1, ...].
      subscribeData[0] = new Integer(8);
      subscribeData[1] = new Boolean(true);
      for (int k = 0; k < contactIds.length; k++) {
        subscribeData[k + 2] = contactIds[k];
      }
      pp.setObject(subscribeData, subscribeTid);
      requestSender.buildCommand(8, ids, pp, true);
    }
    requestSender.send(pp, true);
    return sequence;
  }

  public final int bulkAddContacts(String[] contactIds, String[] nicknames, String listId) {
    int maxCount;
    // Chunks are at most maxContactsInBulkUpload contacts, 25 by default. With 60 ids and 25, the
    // chunks are 25, 25 and 10.
    int count = Math.min(maxCount = ConfigManager.getInstance().getInt(communityId, "maxContactsInBulkUpload", 25),
        contactIds.length);
    int offset = 0;
    boolean first = true;
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    while (count > 0) {
      // Layout is [id0, nick0, ..., listId], 2*count+1 elements.
      Object[] args = new Object[(count << 1) + 1];
      for (int k = 0; k < count; k++) {
        args[k << 1] = new String(contactIds[k + offset]);
        args[(k << 1) + 1] = new String(nicknames[k + offset]);
      }
      args[args.length - 1] = new String(listId);
      int tid = pp.addTransaction(sequence);
      Object[] data = new Object[5];
      data[0] = new Integer(46);
      data[1] = listId;
      data[2] = new Boolean(false);
      offset += count;
      boolean last;
      // The size of the next chunk is computed after the offset moves. A result of 0 marks the
      // current chunk as the last.
      if ((count = Math.min(maxCount, contactIds.length - offset)) == 0) {
        last = true;
      } else {
        last = false;
      }
      // Only the first chunk carries first TRUE, and only the final chunk carries last TRUE.
      data[3] = new Boolean(first);
      data[4] = new Boolean(last);
      first = false;
      pp.setObject(data, tid);
      pp.setSource("SYNC");
      requestSender.buildCommand(46, args, pp, true);
      // Sends whenever the packet is full. A partial packet carries over to the subscription
      // below.
      if (multiTrans <= pp.getSize()) {
        requestSender.send(pp, true);
        pp = newRequest();
      }
    }
    // One command 8 transaction subscribes all ids at once, even with several chunks. An empty id
    // array skips the loop and sends only this.
    int tid = pp.addTransaction(sequence);
    Object[] ids = new Object[contactIds.length];
    for (int k = 0; k < contactIds.length; k++) {
      ids[k] = contactIds[k];
    }
    Object[] subscribeData = new Object[contactIds.length + 2];
    subscribeData[0] = new Integer(8);
    subscribeData[1] = new Boolean(true);
    for (int k = 0; k < contactIds.length; k++) {
      subscribeData[k + 2] = contactIds[k];
    }
    pp.setObject(subscribeData, tid);
    requestSender.buildCommand(8, ids, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int removeContact(String contactId, String listId) {
    // Layout is [6, id, list, allGroups, TRUE, hidden]. The same array is the transaction's
    // object.
    Object[] args = new Object[6];
    args[0] = new Integer(6);
    args[1] = new String(contactId);
    args[2] = new String(listId);
    boolean allGroups = ConfigManager.getInstance().getBoolean(communityId, "EnableRemoveContactFormAllGroups", false);
    args[3] = new Boolean(allGroups);
    args[4] = new Boolean(true);
    args[5] = new Boolean(hidden);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.setObject(args, pp.addTransaction(sequence));
    requestSender.buildCommand(6, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int removeContactFromLists(String contactId, String[] listIds) {
    // An empty list array returns -1 and sends nothing.
    int sequence = listIds.length > 0 ? ProtocolPacket.nextSequence() : -1;
    ProtocolPacket pp = newRequest();
    for (int k = 0; k < listIds.length; k++) {
      Object[] args = new Object[6];
      args[0] = new Integer(6);
      args[1] = new String(contactId);
      args[2] = new String(listIds[k]);
      boolean allGroups = ConfigManager.getInstance().getBoolean(communityId, "EnableRemoveContactFormAllGroups",
          false);
      args[3] = new Boolean(allGroups);
      args[4] = new Boolean(false);
      // Only the last list's removal carries TRUE at index 4; three lists give false, false, true.
      if (k == listIds.length - 1) {
        args[4] = new Boolean(true);
      }
      args[5] = new Boolean(hidden);
      pp.setObject(args, pp.addTransaction(sequence));
      requestSender.buildCommand(6, args, pp, true);
      if (multiTrans <= pp.getSize()) {
        requestSender.send(pp, false);
        pp = newRequest();
      }
    }
    // Sends the leftover partial packet.
    if (pp.getSize() > 0) {
      requestSender.send(pp, false);
    }
    return sequence;
  }

  public final int deleteContact(String contactId, String[] listIds, boolean removeFromLists) {
    boolean allGroups = ConfigManager.getInstance().getBoolean(communityId, "EnableRemoveContactFormAllGroups", false);
    boolean blockAfterDelete = ConfigManager.getInstance().getBoolean(communityId, "blockAfterDelete", false);
    // With removal the fourth slot is filled before sending, TRUE when blockAfterDelete holds and
    // FALSE otherwise.
    Object[] args = new Object[removeFromLists ? 4 : 3];
    args[0] = new Integer(7);
    args[1] = contactId;
    // A null list array sends command 7 with a null list and no removals.
    if (listIds == null) {
      args[2] = null;
      listIds = new String[0];
    } else {
      args[2] = listIds[0];
    }
    int sequence = ProtocolPacket.nextSequence();
    ProtocolPacket pp = newRequest();
    ProtocolPacket[] removals = new ProtocolPacket[listIds.length];
    int tid = pp.addTransaction(sequence);
    // Separate packets are used when removal is requested and either the server did not allow
    // several transactions or the limit is 1; each list removal then gets its own packet.
    if (removeFromLists && (!multiTransPending || multiTrans <= 1)) {
      for (int k = 0; k < listIds.length; k++) {
        Object[] removeArgs = new Object[removeFromLists ? 7 : 6];
        removeArgs[0] = new Integer(6);
        removeArgs[1] = new String(contactId);
        removeArgs[2] = new String(listIds[k]);
        removeArgs[3] = new Boolean(allGroups);
        removeArgs[4] = new Boolean(false);
        removeArgs[5] = new Boolean(hidden);
        // The last removal carries TRUE at index 4 and !blockAfterDelete at index 6.
        if (k == listIds.length - 1) {
          removeArgs[4] = new Boolean(true);
          removeArgs[6] = new Boolean(!blockAfterDelete);
        }
        removals[k] = newRequest();
        int removeTid = removals[k].addTransaction(sequence);
        removals[k].setObject(removeArgs, removeTid);
        requestSender.buildCommand(6, removeArgs, removals[k], true);
      }
      pp.setObject(args, tid);
      requestSender.buildCommand(7, args, pp, true);
      // With blockAfterDelete the removals are sent before the command 7 packet; otherwise command
      // 7 goes first.
      if (blockAfterDelete) {
        args[3] = Main.TRUE;
        for (int k = 0; k < listIds.length; k++) {
          requestSender.send(removals[k], false);
        }
        requestSender.send(pp, false);
      } else {
        args[3] = Main.FALSE;
        requestSender.send(pp, false);
        for (int k = 0; k < listIds.length; k++) {
          requestSender.send(removals[k], false);
        }
      }
    } else {
      // Shared-packet path. Removals that must come before the delete are added first; the last
      // one carries FALSE at index 6.
      if (removeFromLists && blockAfterDelete) {
        for (int k = 0; k < listIds.length; k++) {
          Object[] removeArgs = new Object[7];
          removeArgs[0] = new Integer(6);
          removeArgs[1] = new String(contactId);
          removeArgs[2] = new String(listIds[k]);
          removeArgs[3] = new Boolean(allGroups);
          removeArgs[4] = new Boolean(false);
          removeArgs[5] = new Boolean(hidden);
          if (k == listIds.length - 1) {
            removeArgs[4] = new Boolean(true);
            removeArgs[6] = new Boolean(false);
          }
          pp.setObject(removeArgs, pp.addTransaction(sequence));
          requestSender.buildCommand(6, removeArgs, pp, true);
          if (multiTrans <= pp.getSize()) {
            requestSender.send(pp, false);
            pp = newRequest();
          }
        }
        // Makes room so the command 7 transaction fits. tid is then taken anew because pp may be a
        // fresh packet.
        if (multiTrans <= pp.getSize()) {
          requestSender.send(pp, false);
          pp = newRequest();
        }
        tid = pp.addTransaction(sequence);
      }
      pp.setObject(args, tid);
      requestSender.buildCommand(7, args, pp, true);
      // Removals that follow the delete are appended after command 7, and the last one carries
      // TRUE at index 6.
      if (removeFromLists && !blockAfterDelete) {
        for (int k = 0; k < listIds.length; k++) {
          Object[] removeArgs = new Object[7];
          removeArgs[0] = new Integer(6);
          removeArgs[1] = new String(contactId);
          removeArgs[2] = new String(listIds[k]);
          removeArgs[3] = new Boolean(allGroups);
          removeArgs[4] = new Boolean(false);
          removeArgs[5] = new Boolean(hidden);
          if (k == listIds.length - 1) {
            removeArgs[4] = new Boolean(true);
            removeArgs[6] = new Boolean(true);
          }
          pp.setObject(removeArgs, pp.addTransaction(sequence));
          requestSender.buildCommand(6, removeArgs, pp, true);
          if (multiTrans <= pp.getSize()) {
            requestSender.send(pp, false);
            pp = newRequest();
          }
        }
        if (multiTrans <= pp.getSize()) {
          requestSender.send(pp, false);
          pp = newRequest();
        }
      }
      if (removeFromLists && blockAfterDelete) {
        args[3] = Main.TRUE;
      } else if (removeFromLists) {
        args[3] = Main.FALSE;
      }
      // Sends whatever remains: the command 7 packet, or the tail of the removals.
      requestSender.send(pp, false);
    }
    return sequence;
  }

  public final int authorizeContact(String contactId, String listId, boolean addToList, int requestId,
      String nickname, String[] groups) {
    Object[] args = {new String(contactId)};
    Object[] data = new Object[3];
    // Layout is [8, addToList, id].
    data[0] = new Integer(8);
    data[1] = new Boolean(addToList);
    data[2] = contactId;
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.setObject(data, pp.addTransaction(sequence));
    requestSender.buildCommand(8, args, pp, true);
    requestSender.send(pp, false);
    // Adding reuses the same sequence and does not subscribe again.
    if (addToList) {
      addContacts(new String[] {contactId}, new String[] {nickname}, listId, false, sequence, groups);
    }
    return sequence;
  }

  public final int denyInvitation(String contactId, String listId, boolean remove) {
    Object[] args = new Object[2];
    args[0] = "Deny";
    args[1] = contactId;
    ProtocolPacket pp = newRequest();
    ProtocolPacket removal = null;
    int sequence = ProtocolPacket.nextSequence();
    pp.addTransaction(sequence);
    // Command 9 with "Deny" and the contact id.
    requestSender.buildCommand(9, args, pp, true);
    Object[] data = new Object[3];
    data[0] = new Integer(7);
    data[1] = contactId;
    data[2] = listId;
    if (remove) {
      // With multi-transaction packets and free room, the command 7 removal joins the same packet;
      // otherwise it goes out as a second packet after the deny.
      if (multiTransPending && multiTrans > pp.getSize()) {
        pp.setObject(data, pp.addTransaction(sequence));
        requestSender.buildCommand(7, args, pp, true);
      } else {
        removal = newRequest();
        int tid = removal.addTransaction(sequence);
        removal.setObject(data, tid);
        requestSender.buildCommand(7, args, removal, true);
        requestSender.send(pp, false);
        requestSender.send(removal, false);
      }
    }
    // A null removal means the deny packet, with or without the joined removal, is still unsent.
    if (removal == null) {
      requestSender.send(pp, false);
    }
    return sequence;
  }

  public final int renameContact(String contactId, String listId, String nickname) {
    Object[] args = new Object[4];
    // Layout is [10, id, list, nickname], which is also the transaction's object.
    args[0] = new Integer(10);
    args[1] = new String(contactId);
    args[2] = new String(listId);
    args[3] = new String(nickname);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.setObject(args, pp.addTransaction(sequence));
    requestSender.buildCommand(10, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int acceptInvitation(String contactId, String listId, boolean addContact, String[] groups) {
    Object[] args = new Object[2];
    args[0] = "Accept";
    args[1] = contactId;
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.addTransaction(sequence);
    // Command 9 with "Accept" and the contact id.
    requestSender.buildCommand(9, args, pp, true);
    if (addContact) {
      // With a limit of 1 the accept is sent before the add transaction is started.
      if (multiTrans <= 1) {
        requestSender.send(pp, false);
        pp = newRequest();
      }
      int tid = pp.addTransaction(sequence);
      Object[] addArgs = new Object[5];
      addArgs[0] = new Integer(5);
      addArgs[1] = new String(contactId);
      String nickname = new String("");
      // The nickname stays empty unless sendEmptyNickName is false, in which case the contact id
      // is used.
      if (!ConfigManager.getInstance().getBoolean(communityId, "sendEmptyNickName", true)) {
        nickname = new String(contactId);
      }
      addArgs[2] = new String(nickname);
      addArgs[3] = new String(listId);
      addArgs[4] = new Boolean(false);
      Object[] data = new Object[5];
      data[0] = addArgs[0];
      data[1] = groups;
      data[2] = listId;
      data[3] = new Boolean(false);
      data[4] = contactId;
      pp.setObject(data, tid);
      pp.setSource("SYNC");
      requestSender.buildCommand(5, addArgs, pp, true);
    }
    requestSender.send(pp, false);
    return sequence;
  }

  public final int updateUserInfo(Hashtable attributes, String alias) {
    int sequence = ProtocolPacket.nextSequence();
    Hashtable aliasInfo = new Hashtable();
    // A non-empty alias goes out first as its own command 26 packet under the same sequence.
    if (alias != null && !"".equals(alias)) {
      aliasInfo.put("AI", alias);
      Object[] args = new Object[2];
      args[0] = new Integer(26);
      args[1] = aliasInfo;
      ProtocolPacket aliasPacket = newRequest();
      int tid = aliasPacket.addTransaction(sequence);
      aliasPacket.setObject(args[1], tid);
      requestSender.buildCommand(26, args, aliasPacket, true);
      requestSender.send(aliasPacket, true);
    }
    ProtocolPacket pp = newRequest();
    int tid = pp.addTransaction(sequence);
    // attributes must be non-null, since its "alias" entry is read into the data below.
    requestSender.buildCommand(43, new Object[] {attributes}, pp, true);
    Object[] data = new Object[4];
    data[0] = new Integer(43);
    // Layout is [43, prefixed user id, false, alias entry].
    data[1] = WvProtocolHandler.addWvPrefix(userId, communityId);
    data[2] = new Boolean(false);
    data[3] = attributes.get("alias");
    pp.setObject(data, tid);
    requestSender.send(pp, true);
    return sequence;
  }

  public final int setPresence(int status, String statusText) {
    boolean noStatusText = ConfigManager.getInstance().getBoolean(communityId, "noPresenceStatusText", false);
    Object[] args = new Object[4];
    Hashtable attributes = new Hashtable();
    String[] pattern;
    if ((pattern = findClientInfo(status)) != null) {
      // A status without its own text takes the given text in its place.
      String base = pattern[3];
      if (base == null) {
        base = statusText;
      }
      if (pattern[1] != null) {
        attributes.put("OS", pattern[1]);
      }
      if (pattern[2] != null) {
        attributes.put("UA", pattern[2]);
      }
      // The "ST" value is base, ';' and the text. For example, base "B" with text "n" gives "B;n",
      // and a null text gives "B;". With noPresenceStatusText only the raw text is sent.
      if (base != null && !noStatusText) {
        String text;
        if (statusText != null) {
          text = new StringBuffer().append(base).append(';').append(statusText).toString();
        } else {
          text = new StringBuffer().append(base).append(';').toString();
        }
        attributes.put("ST", text);
      } else if (statusText != null && noStatusText) {
        attributes.put("ST", statusText);
      }
    }
    // A status without a pattern is sent with empty attributes.
    args[0] = new Integer(13);
    args[1] = attributes;
    args[2] = new Integer(status);
    args[3] = new String(statusText);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    int tid = pp.addTransaction(sequence);
    pp.setObject(args[1], tid);
    requestSender.buildCommand(13, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int setAlias(String alias) {
    Hashtable aliasInfo = new Hashtable();
    if (alias == null) {
      alias = "";
    }
    aliasInfo.put("AI", alias);
    Object[] args = new Object[2];
    args[0] = new Integer(26);
    args[1] = aliasInfo;
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    int tid = pp.addTransaction(sequence);
    pp.setObject(args[1], tid);
    requestSender.buildCommand(26, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int sendMessage(String recipient, String text) {
    Object[] args = new Object[4];
    args[0] = new String(recipient);
    args[1] = new String(text);
    args[2] = new String(userId);
    // FALSE at index 3 is what distinguishes this command 11 from sendGroupMessage, which sends
    // TRUE.
    args[3] = Main.FALSE;
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.setObject(recipient, pp.addTransaction(sequence));
    pp.setSource("SYNC");
    requestSender.buildCommand(11, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int sendMessageToMany(String[] recipients, String text) {
    Object[] args = new Object[3];
    args[0] = recipients;
    args[1] = new String(text);
    args[2] = new String(userId);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.addTransaction(sequence);
    // Command 12 with the recipient array. No object is attached to the transaction.
    requestSender.buildCommand(12, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int sendSystemMessage(String first, String second, String third, String fourth) {
    Object[] args = new Object[4];
    args[0] = new String(first);
    args[1] = new String(second);
    args[2] = new String(third);
    args[3] = new String(fourth);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.addTransaction(sequence);
    // The last buildCommand argument is multiTransPending, not true as elsewhere.
    requestSender.buildCommand(40, args, pp, multiTransPending);
    requestSender.send(pp, false);
    return sequence;
  }

  /** Stores the login settings and sends the initial presence and status requests. */
  private void logConfirm(ProtocolPacket pp, int index) {
    boolean noStatusText = ConfigManager.getInstance().getBoolean(communityId, "noPresenceStatusText", false);
    // Row layout: settings at 1, login flag at 2, presence flag at 3, list ids at 4.
    Hashtable settings = (Hashtable) pp.getResultSet(index).elementAt(1);
    Boolean loginFlag = (Boolean) pp.getResultSet(index).elementAt(2);
    boolean fetchPresence = ((Boolean) pp.getResultSet(index).elementAt(3)).booleanValue();
    Vector lists = (Vector) pp.getResultSet(index).elementAt(4);
    try {
      // A missing or non-numeric MT value, or a null settings table, throws and is ignored,
      // leaving multiTrans unchanged. multiTransPending is only ever raised here.
      multiTrans = Integer.parseInt((String) settings.get("MT"));
      if (multiTrans > 1) {
        multiTransPending = true;
      }
    } catch (Exception e) {
    }
    // The tag becomes "" when missing and the port -1 when missing or non-numeric. CIR channels
    // later start only with a non-empty tag.
    this.transactionTag = "";
    transactionPort = -1;
    if (settings != null) {
      this.transactionTag = (String) settings.get("TA");
      this.transactionTag = this.transactionTag == null ? "" : this.transactionTag;
      try {
        transactionPort = Integer.parseInt((String) settings.get("TP"));
      } catch (Exception e) {
      }
    }
    CirManager cir;
    (cir = CirManager.getInstance()).setListener(requestSender);
    // CirManager receives the packet limit as its current index.
    cir.setCurrentIndex(multiTrans);
    // Saves the record first, so the new session id, tag and port survive. Then each list gets a
    // command 24 request and is recorded so that case 17 won't request it again.
    if (fetchPresence) {
      try {
        RmsPersistence.saveRecord(this);
      } catch (Exception e) {
      }
      for (int k = 0; k < lists.size(); k++) {
        String listId = (String) lists.elementAt(k);
        Object[] args = new Object[3];
        args[0] = new Integer(24);
        args[1] = new String[] {listId};
        args[2] = new String[] {"UA", "OS", "ST", "CF", "AI"};
        ProtocolPacket request = newRequest();
        int sequence = ProtocolPacket.nextSequence();
        request.addTransaction(sequence);
        requestSender.buildCommand(24, args, request, true);
        // Optionally adds a command 25 request for the same list, with the wider attribute set.
        if (ConfigManager.getInstance().getBoolean(communityId, "createAttributedListRequest", false)) {
          if (multiTrans <= 1) {
            requestSender.send(request, true);
            request = newRequest();
          }
          request.addTransaction(sequence);
          args[2] = new String[] {"OS", "UA", "ST", "SC", "AI", "CF", "CE"};
          requestSender.buildCommand(25, args, request, true);
        }
        requestSender.send(request, true);
        pendingContacts.addElement(listId);
      }
    }
    // Compared by reference, so only the Main.TRUE object itself passes, not another Boolean that
    // holds true.
    if (this.transactionId == null || loginFlag == Main.TRUE) {
      ProtocolPacket request = newRequest();
      // All of the following transactions reuse the confirmation's transaction number.
      int sequence = pp.getTransaction(index);
      int tid = request.addTransaction(sequence);
      Object[] args = new Object[1];
      Object[] data = new Object[1];
      args[0] = Main.TRUE;
      data[0] = new Boolean(fetchPresence);
      request.setSource("SYNC");
      request.setObject(data, tid);
      requestSender.buildCommand(15, args, request, true);
      // Sends once the returned transaction number reaches multiTrans - 1. With a limit of 3 that
      // is number 2; with a limit of 1 every transaction goes out alone.
      if (multiTrans - 1 <= tid) {
        requestSender.send(request, !fetchPresence);
        request = newRequest();
      }
      // The second command 15 carries FALSE where the first carried TRUE.
      int secondTid = request.addTransaction(sequence);
      Object[] secondArgs = new Object[1];
      secondArgs[0] = Main.FALSE;
      Object[] secondData = new Object[1];
      secondData[0] = new Boolean(fetchPresence);
      request.setSource("SYNC");
      request.setObject(secondData, secondTid);
      requestSender.buildCommand(15, secondArgs, request, true);
      if (multiTrans - 1 <= secondTid) {
        requestSender.send(request, !fetchPresence);
        request = newRequest();
      }
      Hashtable clientInfo = new Hashtable();
      // The client info starts with one configured key-value pair, then adds OS, UA and ST from
      // the pattern of presenceMode.
      clientInfo.put(ConfigManager.getInstance().getString("ClientCapKey", ""),
          ConfigManager.getInstance().getString("ClientCapValue", ""));
      String[] pattern;
      if ((pattern = findClientInfo(presenceMode))[1] != null) {
        clientInfo.put("OS", pattern[1]);
      }
      if (pattern[2] != null) {
        clientInfo.put("UA", pattern[2]);
      }
      if (pattern[3] != null && !noStatusText) {
        clientInfo.put("ST", pattern[3]);
      }
      int clientTid = request.addTransaction(sequence);
      Object[] clientArgs = new Object[1];
      clientArgs[0] = clientInfo;
      request.setObject(clientArgs[0], clientTid);
      requestSender.buildCommand(14, clientArgs, request, true);
      if (multiTrans - 1 <= clientTid) {
        requestSender.send(request, !fetchPresence);
        request = newRequest();
      }
      // Command 16 for the user's own AI, ST and CE, with object FALSE.
      String[] ids = {userId};
      Object[] getArgs = new Object[2];
      getArgs[0] = ids;
      getArgs[1] = new String[] {"AI", "ST", "CE"};
      int getTid = request.addTransaction(sequence);
      request.setObject(Main.FALSE, getTid);
      requestSender.buildCommand(16, getArgs, request, true);
      if (multiTrans - 1 <= getTid) {
        requestSender.send(request, !fetchPresence);
        request = newRequest();
      }
      // The argument array is reused for command 37, with "GA" in place of the id array.
      getArgs[0] = "GA";
      request.setObject(getArgs, request.addTransaction(sequence));
      requestSender.buildCommand(37, getArgs, request, true);
      requestSender.send(request, !fetchPresence);
      boolean uniqueChatAlias = ConfigManager.getInstance().getBoolean(communityId, "enableUniqueChatAlias", false);
      boolean publicIdentity = ConfigManager.getInstance().getBoolean(communityId, "enablePublicIdentity", false);
      boolean avatarSupport = ConfigManager.getInstance().getBoolean(communityId, "avatarSupport", false);
      boolean loadOwnAvatar = ConfigManager.getInstance().getBoolean(communityId, "loadOwnAvatar", false);
      // && binds tighter than ||, so this holds when both alias flags hold or both avatar flags
      // hold.
      if (uniqueChatAlias && publicIdentity || avatarSupport && loadOwnAvatar) {
        Object[] profileArgs = new Object[3];
        profileArgs[0] = new Integer(22);
        profileArgs[1] = new String(WvProtocolHandler.addWvPrefix(userId, communityId));
        profileArgs[2] = new Boolean(false);
        ProtocolPacket profilePacket = newRequest();
        int profileTid = profilePacket.addTransaction(sequence);
        profilePacket.setObject(profileArgs, profileTid);
        requestSender.buildCommand(22, profileArgs, profilePacket, false);
        requestSender.send(profilePacket, false);
      }
    }
  }

  private void sendContactUpdates(String[] contactIds, boolean changed, int requestId, String statusText,
      boolean notify, String senderId, String message) {
    // Adds one command 31 transaction per id under requestId. The layout is [id, changed, status
    // text, notify, sender, message].
    ProtocolPacket pp = newRequest();
    Object[] args = new Object[1];
    for (int k = 0; k < contactIds.length; k++) {
      Object[] data = new Object[6];
      if (changed) {
        data[1] = Main.TRUE;
      } else {
        data[1] = Main.FALSE;
      }
      int tid;
      // -1 from addTransaction means the packet is full, so it is sent and the transaction is
      // retried in a fresh packet.
      if ((tid = pp.addTransaction(requestId)) == -1) {
        requestSender.send(pp, true);
        tid = (pp = newRequest()).addTransaction(requestId);
      }
      args[0] = new String(contactIds[k]);
      data[0] = new String(contactIds[k]);
      // Callers pass "" for unused texts, because new String(null) throws NullPointerException.
      data[2] = new String(statusText);
      data[3] = new Boolean(notify);
      data[4] = new String(senderId);
      data[5] = new String(message);
      pp.setObject(data, tid);
      requestSender.buildCommand(31, args, pp, true);
    }
    requestSender.send(pp, true);
  }

  public final int requestPublicProfile(String id, boolean refresh) {
    Object[] args = new Object[3];
    args[0] = new Integer(22);
    args[1] = new String(WvProtocolHandler.addWvPrefix(id, communityId));
    // Layout is [22, prefixed id, refresh], which is also the transaction's object.
    args[2] = new Boolean(refresh);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.setObject(args, pp.addTransaction(sequence));
    requestSender.buildCommand(22, args, pp, false);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int requestHelp(String topic) {
    Object[] args = new Object[2];
    String localeFolder = "";
    if (StringUtil.language != null) {
      String country = "";
      // A country of two or more characters is appended after '-', while a shorter one is dropped.
      if (StringUtil.country.length() > 1) {
        country = new StringBuffer().append("-").append(StringUtil.country).toString();
      }
      localeFolder = new StringBuffer().append(StringUtil.toFolderName(StringUtil.language)).append(country)
          .append("/").toString();
    }
    // The path is HelpFolder + locale folder + topic + HelpFileType. With no language, "h/", topic
    // "3" and ".t" give "h/3.t".
    args[0] = new StringBuffer().append(ConfigManager.getInstance().getString(communityId, "HelpFolder", ""))
        .append(localeFolder).append(topic).append(ConfigManager.getInstance().getString("HelpFileType", ""))
        .toString();
    try {
      // A numeric topic becomes the Integer argument, and any other topic falls back to 1; "faq"
      // gives 1.
      args[1] = Integer.valueOf(topic);
    } catch (Exception e) {
      args[1] = new Integer(1);
    }
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    int tid = pp.addTransaction(sequence);
    pp.setObject(args[1], tid);
    requestSender.buildCommand(18, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  /** Subscribes to the returned lists and starts the CIR channels. */
  private void subscribeLists(ProtocolPacket pp, int index) {
    // Row layout: subscribe flag at 1, list ids at 2.
    Vector row = pp.getResultSet(index);
    boolean subscribe = ((Boolean) row.elementAt(1)).booleanValue();
    Vector lists = (Vector) row.elementAt(2);
    // Walks the lists backwards, so the last list's request is sent first. Null or empty ids are
    // skipped.
    for (int k = lists.size() - 1; k >= 0; k--) {
      String listId;
      if ((listId = (String) lists.elementAt(k)) != null && listId.length() > 0) {
        Object[] args = {new String(listId)};
        Object[] data = new Object[3];
        data[0] = new Integer(21);
        data[1] = listId;
        data[2] = new Boolean(subscribe);
        ProtocolPacket request = newRequest();
        request.setSource("SYNC");
        // Each command 21 request gets its own packet under the response's transaction number.
        request.setObject(data, request.addTransaction(pp.getTransaction(index)));
        requestSender.buildCommand(21, args, request, true);
        requestSender.send(request, true);
      }
    }
    CirManager cir = CirManager.getInstance();
    // Unlike case 1, the TCP channel starts here without checking cirTCPEnabled.
    if (transactionTag != null && transactionTag.length() > 0) {
      cir.startConnection(transactionTag, transactionPort, communityId, this.transactionId);
    }
    if (ConfigManager.getInstance().getBoolean("cirSMSEnabled", false)) {
      cir.registerCommunity(communityId, requestSender.getCachedValue(communityId));
    }
    if (ConfigManager.getInstance().getBoolean(communityId, "HTTPPollingEnabled", true)) {
      cir.startHttpPolling(communityId);
    }
    cir.setConnectionEnabled(communityId, true);
  }

  /** Requests the presence of a list's contacts. */
  private void sendPresenceSync(ProtocolPacket pp, int index, boolean hasContacts) {
    boolean callEnabled = ConfigManager.getInstance().getBoolean(communityId, "enableCallContact", false);
    boolean smsEnabled = ConfigManager.getInstance().getBoolean(communityId, "enableSendSMSToContact", false);
    // Row layout: list id at 1, contact pairs at 3.
    int sequence = pp.getTransaction(index);
    Vector row = pp.getResultSet(index);
    String listId = (String) row.elementAt(1);
    String[] contacts = (String[]) row.elementAt(3);
    Object[] args = new Object[4];
    args[0] = new Integer(24);
    args[1] = new String[] {listId};
    args[2] = new String[] {"UA", "OS", "ST", "CF", "AI"};
    String[] contactIds = new String[contacts.length];
    // Takes every second entry. The array keeps the full length, so four entries [a, x, b, y] give
    // [a, b, null, null].
    for (int k = 0; k < contacts.length; k += 2) {
      String contactId = contacts[k];
      contactIds[k / 2] = contactId;
    }
    args[3] = contactIds;
    ProtocolPacket request = newRequest();
    request.addTransaction(sequence);
    requestSender.buildCommand(24, args, request, true);
    // Optionally adds command 25 with the wider attribute set under the same sequence.
    if (ConfigManager.getInstance().getBoolean(communityId, "createAttributedListRequest", false)) {
      if (multiTrans <= 1) {
        requestSender.send(request, true);
        request = newRequest();
      }
      request.addTransaction(sequence);
      args[2] = new String[] {"OS", "UA", "ST", "SC", "AI", "CF", "CE"};
      requestSender.buildCommand(25, args, request, true);
    }
    // Command 41 for the list is added only with calling or SMS enabled and at least one contact,
    // after a send if the packet is already full.
    if ((callEnabled || smsEnabled) && hasContacts) {
      if (multiTrans <= request.getSize()) {
        requestSender.send(request, true);
        request = newRequest();
      }
      Object[] params = new Object[3];
      params[0] = null;
      params[1] = new String(listId);
      params[2] = new Boolean(true);
      request.setObject(listId, request.addTransaction(sequence));
      requestSender.buildCommand(41, params, request, true);
    }
    requestSender.send(request, true);
    // Recorded so that later list rows in case 17 skip the full request.
    this.pendingContacts.addElement(listId);
  }

  public final int requestAttributeList(boolean defaults) {
    Object[] args = new Object[2];
    String[] attrs = null;
    // Defaults send "DA" with null attributes. Otherwise "CA" is sent with the 18 listed codes.
    if (!defaults) {
      attrs = new String[] {"RG", "OS", "CF", "TZ", "GL", "AD", "FT", "PM", "CC", "UA", "PC", "PL", "ST", "SM", "AI",
          "SC", "CE", "IL"};
    }
    args[0] = attrs == null ? "DA" : "CA";
    args[1] = attrs;
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.setObject(args, pp.addTransaction(sequence));
    requestSender.buildCommand(37, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int requestPurchase(Vector items, boolean general) {
    ProtocolPacket pp;
    (pp = new ProtocolPacket(multiTrans)).setType(communityId);
    pp.setTimestamp(System.currentTimeMillis());
    pp.setSource("ASYNC");
    pp.setLabel(this.transactionId);
    int sequence = ProtocolPacket.nextSequence();
    pp.addTransaction(sequence);
    Object[] args = new Object[2];
    args[0] = items;
    args[1] = new Boolean(general);
    pp.setSource("SYNC");
    String url;
    if (general) {
      url = ConfigManager.getInstance().getString("generalBillingURL", "");
    } else {
      url = ConfigManager.getInstance().getString(communityId, "billingURL", "");
    }
    pp.setText(url);
    Object[] data = new Object[1];
    data[0] = new Boolean(true);
    // The data is attached at transaction index 0.
    pp.setObject(data, 0);
    requestSender.buildCommand(28, args, pp, true);
    requestSender.send(pp, true);
    return sequence;
  }

  public final int requestAccountInfo() {
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    int tid = pp.addTransaction(sequence);
    Object[] data = new Object[1];
    data[0] = new Boolean(false);
    pp.setObject(data, tid);
    pp.setSource("SYNC");
    // Command 27 without arguments. The object [FALSE] goes to the reply side.
    requestSender.buildCommand(27, null, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int restartCir() {
    // Starts the same CIR channels as subscribeLists; here SMS also makes CirManager active again.
    if (transactionTag != null && transactionTag.length() > 0) {
      CirManager.getInstance().startConnection(transactionTag, transactionPort, communityId, transactionId);
    }
    if (ConfigManager.getInstance().getBoolean(communityId, "HTTPPollingEnabled", true)) {
      CirManager.getInstance().startHttpPolling(communityId);
    }
    if (ConfigManager.getInstance().getBoolean("cirSMSEnabled", false)) {
      CirManager.getInstance().registerCommunity(communityId, requestSender.getCachedValue(communityId));
      CirManager.getInstance().setActive(true);
    }
    CirManager.getInstance().setConnectionEnabled(communityId, true);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.addTransaction(sequence);
    // Ends with a command 17 request.
    requestSender.buildCommand(17, null, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final boolean onEvent(int event, boolean state) {
    // The handler checks first. The listener is updated in every case, and the handler's answer is
    // returned.
    boolean handled = requestSender.checkResult(event, state);
    this.responseListener.updateQueuedMessages(event, state);
    return handled;
  }

  public final void setSessionActive(boolean active) {
    setSyncing(active);
    // Deactivation stops the connection and polling, disables CIR and passes an empty session id
    // to the handler.
    if (!active) {
      updateCirConnection(true);
      CirManager.getInstance();
      CirManager.setCirEnabled(communityId, false);
      transactionId = "";
      requestSender.setSessionValue(communityId, transactionId);
      CirManager.getInstance().setConnectionEnabled(communityId, active);
    }
  }

  public final boolean isSyncing() {
    // Only state 2 counts as syncing. State 1, set by logout, and state 0 both give false.
    if (syncState == 2) {
      return true;
    }
    return false;
  }

  public final void setSyncing(boolean syncing) {
    // Only true or false reach here, so state 1 comes from logout alone.
    syncState = syncing ? (byte) 2 : (byte) 0;
  }

  public final byte getSyncState() {
    return syncState;
  }

  public final String getName() {
    // For example, community 3 gives "TransactionManager_3".
    return new StringBuffer().append("TransactionManager_").append(communityId).toString();
  }

  public final void reset() {
  }

  /**
   * Field order must match writeState() exactly; adding or reordering a field breaks every stored
   * record, and a record from an older layout makes read throw EOFException or misassign values.
   */
  public final void readState(DataInputStream stream) throws IOException {
    transactionId = stream.readUTF();
    transactionTag = stream.readUTF();
    token = stream.readUTF();
    userKey = stream.readUTF();
    lastUserKey = stream.readUTF();
    transactionPort = stream.readInt();
    presenceMode = stream.readInt();
    multiTransPending = stream.readBoolean();
    multiTrans = stream.readInt();
  }

  public final void writeState(DataOutputStream stream) throws IOException {
    // writeUTF throws NullPointerException on a null field, so every string must be set before a
    // save. The save calls here swallow any exception.
    stream.writeUTF(transactionId);
    stream.writeUTF(transactionTag);
    stream.writeUTF(token);
    stream.writeUTF(userKey);
    stream.writeUTF(lastUserKey);
    stream.writeInt(transactionPort);
    stream.writeInt(presenceMode);
    stream.writeBoolean(multiTransPending);
    stream.writeInt(multiTrans);
  }

  /** Clears the stored session; with all set, the token data is cleared too. */
  private void clearSession(boolean all) {
    // The token, userKey and lastUserKey survive unless all is set. presenceMode returns to 1 and
    // multiTransPending to false, while multiTrans is left as it is.
    transactionId = "";
    transactionTag = "";
    if (all) {
      token = "";
      userKey = "";
      this.lastUserKey = "";
    }
    transactionPort = -1;
    presenceMode = 1;
    multiTransPending = false;
    try {
      // The cleared record is saved at once, and any error is ignored.
      RmsPersistence.saveRecord(this);
    } catch (Exception e) {
    }
  }

  public final void upload(InputStream stream, String url, String contentType, String fileName, long fileSize,
      long contentLength) {
    ProtocolPacket pp;
    (pp = newRequest()).setSource("upload");
    pp.setText(url);
    pp.setContentType(contentType);
    pp.setType(communityId);
    pp.setAction("upload");
    int tid = pp.addTransaction(ProtocolPacket.nextSequence());
    pp.setObject(new Object[] {fileName, url, String.valueOf(fileSize), new Integer(communityId)}, tid);
    Object[] args = new Object[8];
    // Layout: transaction number as text, file name, "POST", content type, "", ":" plus session
    // id, the stream, the length.
    args[0] = String.valueOf(tid);
    args[1] = new String(fileName);
    args[2] = "POST";
    args[3] = contentType;
    args[4] = "";
    args[5] = new StringBuffer().append(":").append(this.transactionId).toString();
    args[6] = stream;
    args[7] = new Long(contentLength);
    requestSender.sendInBackground(pp, args);
  }

  public final void forwardResponse(ProtocolPacket pp) {
    // Skips handleResponse, so no follow-up requests are built.
    responseListener.enqueue(pp);
  }

  public final int download(String url, int limit) {
    ProtocolPacket pp;
    (pp = newRequest()).setSource("download");
    pp.setText(url);
    pp.setType(communityId);
    pp.setAction("download");
    int sequence = ProtocolPacket.nextSequence();
    int tid = pp.addTransaction(sequence);
    pp.setObject(new Object[] {url, new Integer(communityId)}, tid);
    // Slots 1, 5 and 6 stay null; the size limit sits at index 3.
    Object[] args = new Object[7];
    args[0] = String.valueOf(tid);
    args[2] = "GET";
    args[3] = new Integer(limit);
    args[4] = "";
    requestSender.sendInBackground(pp, args);
    return sequence;
  }

  public final int sendInvitation(String groupId, String userName, String note) {
    Object[] args = new Object[3];
    args[0] = new String(groupId);
    args[1] = new String(userName);
    args[2] = new String(note);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    int tid = pp.addTransaction(sequence);
    Object[] data = new Object[1];
    // The marker 0 is attached as the reply data; cancelInvitation, joinGroup and requestGroupList
    // use 1, 2 and 3.
    data[0] = new Integer(0);
    pp.setObject(data, tid);
    pp.setSource("SYNC");
    requestSender.buildCommand(29, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int cancelInvitation(String groupId, String userName) {
    Object[] args = new Object[2];
    args[0] = new String(groupId);
    args[1] = new String(userName);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    int tid = pp.addTransaction(sequence);
    Object[] data = new Object[1];
    data[0] = new Integer(1);
    pp.setObject(data, tid);
    pp.setSource("SYNC");
    requestSender.buildCommand(30, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int joinGroup(String groupId, String screenName, String text, String[] attributes) {
    Object[] args = new Object[1];
    args[0] = new String(groupId);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    int tid = pp.addTransaction(sequence);
    Object[] data = new Object[4];
    data[0] = new Integer(2);
    data[1] = screenName;
    data[2] = text;
    data[3] = attributes;
    pp.setObject(data, tid);
    pp.setSource("SYNC");
    requestSender.buildCommand(33, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int searchUsers(String value, String key, boolean more) {
    // Builds (("key",value)); a quote in key is doubled, as in any quoted value.
    String nick = String.valueOf(key);
    // After a quote is doubled at i, the pair occupies i and i+1, so the search resumes at i+2.
    // For example, a"b becomes a""b, giving (("a""b",v)). The value itself is never quoted.
    for (int i = nick.indexOf('"'); i != -1; i = nick.indexOf('"', i + 2)) {
      nick = nick.substring(0, i) + '"' + nick.substring(i);
    }
    String query = new StringBuffer().append("((\"").append(nick).append('"').append(",").append(value).append("))")
        .toString();
    Hashtable options;
    (options = new Hashtable()).put("SI", "F");
    Object[] args = new Object[3];
    args[0] = value;
    args[1] = query;
    args[2] = options;
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    int tid = pp.addTransaction(sequence);
    Object[] data = new Object[3];
    data[0] = value;
    data[1] = key;
    data[2] = new Boolean(more);
    pp.setObject(data, tid);
    pp.setSource("SYNC");
    requestSender.buildCommand(32, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int sendGroupMessage(String groupId, String text) {
    Object[] args = new Object[4];
    args[0] = new String(groupId);
    args[1] = new String(text);
    args[2] = new String(userId);
    // TRUE at index 3 marks this command 11 as a group message.
    args[3] = Main.TRUE;
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.setObject(groupId, pp.addTransaction(sequence));
    pp.setSource("SYNC");
    requestSender.buildCommand(11, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int createGroup(String name) {
    Hashtable properties;
    (properties = new Hashtable()).put("AT", "Restricted");
    properties.put("AD", "T");
    properties.put("HT", "F");
    properties.put("PM", "F");
    properties.put("SE", "F");
    properties.put("TY", "Private");
    properties.put("VL", "0");
    // The id is "wv:", userId, "/" and the last five digits of the current millisecond count; a
    // count ending in 98765 gives ".../98765".
    String time = new StringBuffer().append("").append(System.currentTimeMillis()).toString();
    String groupId = new StringBuffer().append("wv:").append(userId).append("/")
        .append(time.substring(time.length() - 5, time.length())).toString();
    properties.put("NM", name);
    Object[] args = new Object[4];
    args[0] = groupId;
    args[1] = properties;
    args[2] = new Boolean(false);
    args[3] = new Boolean(false);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    int tid = pp.addTransaction(sequence);
    Object[] data = new Object[2];
    data[0] = groupId;
    data[1] = name;
    pp.setObject(data, tid);
    pp.setSource("SYNC");
    requestSender.buildCommand(34, args, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int inviteToGroup(String[] users, String groupId, String message) {
    Object[] args = new Object[2];
    args[0] = groupId;
    args[1] = users;
    Object[] inviteArgs = new Object[6];
    inviteArgs[0] = message;
    inviteArgs[1] = "GR";
    inviteArgs[2] = groupId;
    inviteArgs[3] = null;
    inviteArgs[4] = users;
    inviteArgs[5] = null;
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.addTransaction(sequence);
    // Command 35 with group and users, then command 36 with the invitation, both under the same
    // sequence. With a limit of 1 they go in separate packets.
    requestSender.buildCommand(35, args, pp, true);
    if (multiTrans <= 1) {
      requestSender.send(pp, true);
      pp = newRequest();
    }
    int tid = pp.addTransaction(sequence);
    Object[] data = new Object[2];
    data[0] = inviteArgs[2];
    data[1] = users;
    pp.setObject(data, tid);
    requestSender.buildCommand(36, inviteArgs, pp, true);
    requestSender.send(pp, true);
    return sequence;
  }

  public final int joinChatRoom(String roomId, String memberRoomId, String user, String screenName, String password) {
    Object[] args = new Object[7];
    args[0] = roomId;
    args[1] = new Boolean(false);
    args[2] = screenName;
    args[3] = WvProtocolHandler.addWvPrefix(user, communityId);
    args[4] = user;
    args[5] = userId;
    args[6] = password;
    Object[] memberArgs = new Object[1];
    memberArgs[0] = memberRoomId;
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.addTransaction(sequence);
    // Command 38 to join, then command 39 for the member room with object TRUE. With a limit of 1
    // they go in separate packets.
    requestSender.buildCommand(38, args, pp, true);
    if (multiTrans <= 1) {
      requestSender.send(pp, true);
      pp = newRequest();
    }
    pp.setObject(new Boolean(true), pp.addTransaction(sequence));
    requestSender.buildCommand(39, memberArgs, pp, true);
    requestSender.send(pp, true);
    return sequence;
  }

  public final int requestGroupMembers(String groupId) {
    Object[] args = new Object[1];
    args[0] = groupId;
    Boolean flag = new Boolean(true);
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    pp.setObject(flag, pp.addTransaction(sequence));
    // Command 39 alone, with object TRUE, as in the second half of joinChatRoom.
    requestSender.buildCommand(39, args, pp, false);
    requestSender.send(pp, false);
    return sequence;
  }

  public final int leaveGroups(String[] groupIds) {
    int sequence = -1;
    // Null or empty input returns -1 and sends nothing.
    if (groupIds != null && groupIds.length > 0) {
      ProtocolPacket pp = newRequest();
      sequence = ProtocolPacket.nextSequence();
      for (int k = 0; k < groupIds.length; k++) {
        // One command 44 transaction per group, all under one sequence, sending whenever the
        // packet fills.
        pp.addTransaction(sequence);
        Object[] args = new Object[1];
        args[0] = groupIds[k];
        requestSender.buildCommand(44, args, pp, true);
        if (multiTrans <= pp.getSize()) {
          requestSender.send(pp, false);
          pp = newRequest();
        }
      }
      if (pp.getSize() != 0) {
        requestSender.send(pp, false);
      }
    }
    return sequence;
  }

  public final int requestGroupList() {
    ProtocolPacket pp = newRequest();
    int sequence = ProtocolPacket.nextSequence();
    int tid = pp.addTransaction(sequence);
    pp.setSource("SYNC");
    Object[] data = new Object[1];
    data[0] = new Integer(3);
    pp.setObject(data, tid);
    // Command 45 without arguments.
    requestSender.buildCommand(45, null, pp, true);
    requestSender.send(pp, false);
    return sequence;
  }

  public final void setHidden(boolean value) {
    hidden = true;
  }

  public final String getDescription() {
    return new StringBuffer().append("TransactionManager").append(VersionController.getVersionTag()).toString();
  }

  public final boolean tryReadState(DataInputStream stream) throws IOException {
    // Returns true whenever readState completes; an IOException passes to the caller.
    readState(stream);
    return true;
  }
}
