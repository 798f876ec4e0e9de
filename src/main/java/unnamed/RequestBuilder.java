package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the request messages sent to the server.  A single shared instance
 * keeps the request sequence number and the session id of each page.
 */
public final class RequestBuilder {
	private int capacity;
	private boolean hasPage[] = null;// which pages have logged on
	private String keys[] = null;// holds which page has what session id
	private String values[] = null;// session cookie sent at logon, per page
	private int sequence = 0;// request sequence number, wraps at 1000
	private static RequestBuilder instance = null;
	private int pageIndex;

	/**
	 * Create a RequestBuilder
	 */
    private RequestBuilder() {
    	capacity = AppController.communityCount;
		// Only a negative count is raised to 1. A count of 0 makes zero-length arrays, so any page
		// index would then throw.
		if(capacity<0)
			capacity = 1;
		hasPage = new boolean[capacity];
		keys = new String[capacity];
		values = new String[capacity];
	}

	/**
	 * Get an instance of RequestBuilder.
	 *
	 * @return an instance of RequestBuilder.
	 */
	public static RequestBuilder getInstance() {
		// The lazy creation is not synchronized, so the first call must not race with another
		// thread.
		if(instance==null)
			instance = new RequestBuilder();
		return instance;
	}
	
	/**
	 * Set the session id of a page, to be used in all future requests.
	 *
	 * @param s the session id.
	 */
	public final void setKey(int index, String s) {
		keys[index] = s;
	}
	
	public final String getValue(int index){
		if(hasPage[index])
			return values[index];
		return null;
	}


	/**
	 * Start a request message with its command and sequence number.  If the
	 * includeSessionId flag is true, this adds the session id previously set
	 * for the current page.
	 *
	 * @return the StringBuffer for this message.
	 */
	private StringBuffer beginMessage(String cmd, boolean includeSessionId) {
		// The counter is read before it is incremented, so ids run 0 through 999 and then start
		// again at 0; the value 1000 is never sent.
		String sequenceId = "" + sequence++;
		if(sequence==1000){
			sequence = 0;
		}
		StringBuffer buf = new StringBuffer(16);
		buf.append("WV" + XmlTemplates.version);
		buf.append(cmd);
		buf.append(sequenceId);
		if (includeSessionId) {
			// Uses the page chosen by the most recent build call, so every public builder must set
			// pageIndex before reaching here.
			appendStringParam(buf, "SI", keys[pageIndex]);
		}
		return buf;
	}


	////////////////
	// PARAMETERS //
	////////////////

	private static void appendName(StringBuffer buf, String name) {
		buf.append(" ");
		buf.append(name);
		buf.append("=");
	}


	private void appendStringParam(StringBuffer buf, String name, String value) {
		buf.append(" ");
		buf.append(name);
		// A null value writes the bare name without '='. An empty string still writes "NAME=".
		if (value != null) {
			buf.append("=");
			buf.append(escapeValue(value, false));
		}
	}

	private void appendBooleanParam(StringBuffer buf, String name, boolean value) {
		appendName(buf, name);
		buf.append(value ? "T" : "F");
	}

	private void appendIntParam(StringBuffer buf, String name, int value) {
		appendName(buf, name);
		buf.append(value);
	}

	private void appendArrayParam(StringBuffer buf, String name, String[] ary) {
		appendName(buf, name);

		// A null or empty array leaves "NAME=" with no value. A single element is written without
		// parentheses, and two or more as (a,b).
		if (ary == null || ary.length == 0) return;

		if (ary.length == 1) {
			// No parentheses needed
			buf.append(escapeValue(ary[0], true));
			return;
		}

		buf.append("(");
		buf.append(escapeValue(ary[0], true));

		for (int i=1; i<ary.length; i++) {
			buf.append(",");
			buf.append(escapeValue(ary[i], true));
		}

		buf.append(")");
	}

	private void appendTableParam(StringBuffer buf, String name, Hashtable table) {
		appendName(buf, name);
		appendTable(buf, table, false, false, true);
	}

	private void appendEncodedTableParam(StringBuffer buf, String name, Hashtable table) {
		appendName(buf, name);
		appendTable(buf, table, false, true, true);
	}

	private static String escapeValue(String s, boolean canBeList) {
		// A null or empty value becomes an empty string, so the parameter is written as "NAME="
		// with nothing after it.
		if (s == null || s.length() == 0) {
			return "";
		}
		//is it a parened list which is allowed
		if (s.charAt(0) == '(' && canBeList) {
			return s;
		}

		int n;
		boolean makeString = false;

		final String sentinels = " \",()=&";
		n = sentinels.length();

		for (int i=0; i<n; i++) {
			// Any space, double quote, comma, parenthesis, equals sign or ampersand forces the
			// value to be quoted, because these characters delimit parameters and lists.
			if (s.indexOf(sentinels.charAt(i)) > -1) {
				makeString = true;
				break;
			}
		}

		if (makeString) {
			n = -1;

			if (s.indexOf('\"') > -1) {
				// Treat quotes
				int p = 0;

				// Each double quote is doubled in place, and p skips past both copies so the
				// inserted quote is not found again. For example, a"b becomes "a""b" once the
				// outer quotes are added.
				while (p < s.length() && (n = s.indexOf('\"', p)) != -1) {
					s = s.substring(0, n) + '\"' + s.substring(n);
					p = n + 2;
				}
			}

			return ("\"" + s + "\"");
		}

		return s;
	}

	/**
	 * Append a table of (keyname, keyvalue) pairs, in the format:
	 *   ((KA,VA),(KB,VB),(KC,VC))
	 *
	 * @param buf the StringBuffer to add the info to
	 * @param table the Hashtable to serialize
	 * @param withFlags if true, writes a T or F flag between the two parts
	 * @param reverse is true, writes them as (VA,KA), (VB,KB), etc.
	 * @param canBeList passed on when escaping the values
	 */
	private void appendTable(StringBuffer buf,
	                         Hashtable table,
	                         boolean withFlags,
	                         boolean reverse,
	                         boolean canBeList) {

		// A null or empty table writes nothing, leaving the caller's "NAME=" empty.
		if (table == null || table.size() == 0) {
			return;
		}

		buf.append("(");
		boolean first = true;
		// Hashtable enumeration order is not defined, so the order of pairs on the wire can change
		// from one call to the next.
		Enumeration keys = table.keys();

		while (keys.hasMoreElements()) {
			if (first) {
				first = false;
			}
			else {
				buf.append(",");
			}

			String k = ((String)keys.nextElement());
			String v = escapeValue((String)table.get(k), canBeList);

			// A "CE" value is wrapped as (RV,value) after escaping, so the wrapper itself is never
			// quoted.
			if ( k.equals("CE") ) {
				v = "(RV," + v + ")";
			}

			buf.append("(");
			buf.append(reverse?v:k.trim());

			if (k.equals("OS") && v.equals("I")) {
				buf.append(withFlags?",F,":",");
				v = "";
			}
			else {
				buf.append(withFlags?",T,":",");
			}

			buf.append(reverse?k.trim():v);
			buf.append(")");
		}

		buf.append(")");
	}

	//////////////////////////
	// MESSAGE CONSTRUCTION //
	//////////////////////////

	public final synchronized StringBuffer buildFollowUpRequest(int pageIndex, String username,
	                                         String loginId,
											 String password,
	                                         boolean tokenLogin,
	                                         boolean doNotPublish,
	                                         String locationId,
	                                         boolean demorestore) {

		this.pageIndex = pageIndex;
		// A page index of -1 skips marking the page, but the keys and values writes below would
		// still index with -1.
		if(pageIndex!=-1){
			hasPage[pageIndex] = true;
		}

		/////////////////////////////
		// LOGON TO SERVER: LR message
		/////////////////////////////

		//if demorestore, send the same LR we used in main process, otherwise we don't need to send one
		if (locationId != null && locationId.length() > 0 && !demorestore) {
			keys[pageIndex] = locationId;
			return null;
		}

		StringBuffer buf = beginMessage("LR", false);

		String un;
		if (username != null && username.length() != 0) {
			un = "wv:" + username;
		}
		else {
			un = "";
		}

		appendStringParam(buf, "UI", un);

		String cId = ConfigManager.getInstance().getString("ClientId", "");
		String pc = StringUtil.getPlatformCode(StringUtil.platform);

		if(cId.equals(""))
			appendStringParam(buf, "CI", "WV://ACMEIM/" + loginId);
		else {
			// A ClientId that ends in '/' gets the platform code appended, plus "-" and the
			// version suffix when that suffix is longer than one character.
			if(cId.lastIndexOf('/')+1 == cId.length()){
				String suffix = "";
				if(StringUtil.versionSuffix.length() > 1)
					suffix = "-" + StringUtil.versionSuffix;
				cId += pc + suffix;
			}
			appendStringParam(buf, "CI", cId);
		}


		if (tokenLogin) {
			// The token is inserted raw, without escapeValue, so characters in it are not quoted.
			buf.append(" EB=((http://www.acmeim.example, ((LT," + password + "))))");
		}
		else {
			appendStringParam(buf, "PW", password);
		}

		// The session cookie joins username, loginId and the current time with '#'. It is
		// remembered per page for getValue, except on a demo restore.
		String loc = username + "#" + loginId + "#" + System.currentTimeMillis();
		appendStringParam(buf, "SC", loc);
		if(!demorestore){
			values[pageIndex] = loc;
		}

		if (doNotPublish) {
			buf.append(" EB=((\"http://www.acmeim.example\", ((TR,T))))");
		}

		return buf;
	}

	/***
	 * Build OR request for current screen
	 */
	public final synchronized StringBuffer buildOrderRequest(int pageIndex) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("OR", true);
		// everything mode
		buf.append(" EB=((\"http://www.acmeim.example\", (MD,SP)))");
		return buf;
	}

	// Builds an OR request only when a session id is set for the page
	public final synchronized StringBuffer buildOrderIfSet(int pageIndex, boolean all) {
		this.pageIndex = pageIndex;
		StringBuffer buf = null;
		if(keys[this.pageIndex]!=null&&keys[this.pageIndex].length()>0){
			buf = beginMessage("OR", true);
			// everything mode
			if(all)
				buf.append(" EB=((\"http://www.acmeim.example\", (MD,SP)))");
		}
		return buf;
	}

	public final synchronized StringBuffer buildKeepAlive(int pageIndex, int numSeconds) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("KA", true);
		appendIntParam(buf, "TL", numSeconds);
		return buf;
	}

	public final synchronized StringBuffer buildCapabilities(int pageIndex, Hashtable caps) {
		this.pageIndex = pageIndex;
		//build the capabilities message
		StringBuffer buf = beginMessage( "CP", true);
		appendTableParam(buf, "CA", caps);
		return buf;
	}
	/**
	 * Build a Subscribe message to initiate presence and group membership
	 * synchronization.
	 */
	public final synchronized StringBuffer buildSubscribe(int pageIndex, String[] presenceIds, String[] groupIds,
									  String[] contactIds, boolean subscribeToAll) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("SB", true);//should include session id
		if (groupIds != null) {
			appendArrayParam(buf, "CL", groupIds);
		}
		appendArrayParam(buf, "PS", contactIds);
		appendBooleanParam(buf, "AS", true);
		return buf;
	}


	/**
	 * Build a SendMessage StringBuffer. The RI parameter is always empty.
	 *
	 * @param se senderId
	 * @param rg group to send to
	 * @param body is the body of the message
	 * @param aliases is a hashtable of users who will receive the message
	 */
	public final synchronized StringBuffer buildSendMessage(int pageIndex, String se, boolean de,
									   String body, String[] re, String[] ri,
									   String[] rg, java.util.Hashtable aliases) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("SM", true);
		appendStringParam(buf, "SE", se);
		appendBooleanParam(buf, "DE", de);
		appendArrayParam(buf, "RE", re);
		appendArrayParam(buf, "RI", (String[])null);
		appendArrayParam(buf, "RG", rg);
		appendEncodedTableParam(buf, "RM", aliases);
		String privatePrefix = "";
		if (aliases != null && ConfigManager.getInstance().getBoolean(pageIndex,
				"privateMessagePrefixEnabled", true)) {
			privatePrefix = Strings.getString(pageIndex, Strings.privatePrefix) + " ";
		}
		appendStringParam(buf, "MC", privatePrefix + body);
		return buf;
	}

	/**
	 * Build a GetPages StringBuffer.
	 */
	public final synchronized StringBuffer buildGetPages(int pageIndex, String[] re, String[] groups, String[] rc) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("GP" , true);
		if(re!=null)
			appendArrayParam(buf, "UI", re);
		if(groups!=null)
			appendArrayParam(buf, "CL", groups);
		appendArrayParam(buf, "PS", rc);
		return buf;
	}

	/**
	 * Build a MenuItem StringBuffer.
	 * The received text is the menu item or its shortcut.
	 */
	public final synchronized StringBuffer buildMenuItem(int pageIndex, String text) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("MD", true);
		appendStringParam(buf, "MI", text);
		return buf;
	}

	/**
	 * Build the StringBuffer for Poll.
	*/
	public final synchronized StringBuffer buildPoll(int pageIndex) {
		this.pageIndex = pageIndex;
		StringBuffer buf;
		// Only a null check here, unlike buildOrderIfSet: an empty session id still produces a
		// poll.
		if(keys[pageIndex]!=null) {
			buf = beginMessage("PO", true);
		}
		else {
			buf = null;
		}
		return buf;
	}

	// Build a request to get my location
	public final synchronized StringBuffer buildGetLocation(int pageIndex) {
		this.pageIndex = pageIndex;
		return beginMessage("GL", true);
	}

	//
	// Builds a Sequence message used to send predefined responses.
	//
	public final synchronized StringBuffer buildSequence(int pageIndex, String[] sequenceIds, boolean asReply) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("SQ", true);
		appendArrayParam(buf, "RF", sequenceIds);
		appendBooleanParam(buf, "AR", asReply);
		return buf;
	}

	// Builds an UpdateProfile request
	public final synchronized StringBuffer buildUpdateProfile(int pageIndex, Hashtable profileTable) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("UP", true);
		appendName(buf, "UV");
		appendTable(buf, profileTable, true, false, false);
		return buf;
	}

	public final synchronized StringBuffer buildChannelGet(int pageIndex,
		String channelId,
		Hashtable props,
		boolean justGetProps,
		boolean setActive) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("CG", true);
		appendStringParam(buf, "GI", channelId);
		appendTableParam(buf, "GP", props);
		appendBooleanParam(buf, "JG", justGetProps);
		appendBooleanParam(buf, "SA", setActive);
		return buf;
	}

	public final synchronized StringBuffer buildInviteRequest(int pageIndex, String invitorUserName,
								  String inviteeDisplayName, String channelType,
								  String[] omPresencesToIgnore, String[] rePresencesToInvite, String invitation) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("IR", true);
		appendStringParam(buf, "II", invitorUserName);
		appendStringParam(buf, "IT", inviteeDisplayName);
		appendStringParam(buf, "GI", channelType);
		appendArrayParam(buf, "PS", omPresencesToIgnore);
		appendArrayParam(buf, "RE", rePresencesToInvite);
		appendStringParam(buf, "IR", invitation);
		return buf;
	}

	public final synchronized StringBuffer buildUserInfo(int pageIndex, String userName, boolean bResponse,
		String fullName, String displayName, String deptDN, String fName, String lName) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage( "UI", true);
		appendStringParam(buf, "II", userName);
		appendBooleanParam(buf, "AC", bResponse);
		appendStringParam(buf, "IX", fullName);

		// Hashtable rejects null keys and values, so displayName, deptDN, fName and lName must all
		// be non-null.
		Hashtable sm = new Hashtable();
		sm.put(displayName, deptDN);
		appendTableParam(buf, "SM", sm);

		Hashtable on = new Hashtable();
		on.put(fName, lName);
		appendTableParam(buf, "ON", on);
		return buf;
	}

	// Build request needed to synchronize state
	public final synchronized StringBuffer buildSyncState(int pageIndex, Hashtable table) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("YS", true);
		appendName(buf, "SV");
		Hashtable syncStats = table;
		StringBuffer statsBuf = buf;
		statsBuf.append("(");
       	// Every value must be a Vector. Entries that fail while being written are skipped, but any
       	// text already appended for them stays in the buffer.
       	Enumeration myElements = syncStats.elements();
       	// write each entry as a parenthesized list
        while (myElements.hasMoreElements()) {
        	try {
	            Vector table2 = (Vector) myElements.nextElement();
            	statsBuf.append("(");
               	for (int ij = 0; ij < table2.size(); ij++) {
               		statsBuf.append(table2.elementAt(ij).toString() + ",");
               	}
               	statsBuf.deleteCharAt(statsBuf.length() - 1); //get rid of last comma
               	statsBuf.append("),");
        	} catch (Exception e) {
        		//bad table, not much to do here
        	}
       	}
    	// With an empty table this deletes the '(' written above, so the result ends with "SV=)".
    	statsBuf.deleteCharAt(statsBuf.length() - 1); //get rid of last comma
    	statsBuf.append(")");
		return buf;
	}


	/**
	 * Request the message list of a group.
	 */
	public final synchronized StringBuffer buildListMessages(int pageIndex, String groupId, boolean top) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("LM", true);
		appendStringParam(buf, "CL", groupId);
		appendBooleanParam(buf, "RL", true);
		return buf;
	}

	public final synchronized StringBuffer buildGetZone(int pageIndex, String[] userNames, String groupId, boolean track) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("GZ", true);
		if(track)
			appendStringParam(buf, "CL", groupId);
		else if(userNames != null)
			appendArrayParam(buf, "UI", userNames);
		return buf;
	}

	public final synchronized StringBuffer buildBrowseUsers(int pageIndex,
	                                      String groupId,
	                                      Hashtable aliases,
	                                      boolean pending) {
		this.pageIndex = pageIndex;

		StringBuffer buf = beginMessage("LM", true);
		appendStringParam(buf, "CL", groupId);
		appendEncodedTableParam(buf, "AN", aliases);
		appendBooleanParam(buf, "RL", true);

		if (pending) {
			buf.append(" EB=((\"http://www.acmeim.example\",((BU,AP))))");
		}

		return buf;
	}

	public final synchronized StringBuffer buildListRooms(int pageIndex,
				  String groupId,
	              Hashtable aliases) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("LM", true);
		appendStringParam(buf, "CL", groupId);
		appendEncodedTableParam(buf, "RN", aliases);
		appendBooleanParam(buf, "RL", true);
		return buf;
	}

	/**
	 * Build the StringBuffer for GetBookmarks.
	 */
	public final synchronized StringBuffer buildGetBookmarks(int pageIndex) {
		this.pageIndex = pageIndex;
		return beginMessage("GB" , true);
	}

	/**
	 * Build the StringBuffer for JoinGroup.
	 */
	public final synchronized StringBuffer buildJoinGroup(int pageIndex, String groupId, String sessionName,
								  Hashtable options, boolean canAnnounce,
								  boolean setActive) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("JG", true);
		appendStringParam(buf, "GI", groupId);
		buf.append(" "); buf.append("SN");
		if (sessionName != null) {
			buf.append("="); buf.append(escapeValue(sessionName, true));
		}

		appendBooleanParam(buf, "JR", true); // join room
		//channel active flag
		appendBooleanParam(buf, "SA", true);

		if (options != null) {
			appendTableParam(buf, "OP", options);
		}

		return buf;
	}

	/**
	 * Do a directory lookup on a group or alias.
	 *
	 * @param id the group or alias
	 */
	public final synchronized StringBuffer buildLookup(int pageIndex, String id) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("LU", true);
		appendStringParam(buf, "GI", id);
		return buf;
	}


	public final synchronized StringBuffer buildBlock(int pageIndex, String groupId) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("BE", true);
		appendStringParam(buf, "BL", groupId);
		appendStringParam(buf, "BU", "T");
		return buf;
	}


	public final synchronized StringBuffer buildBlockUsers(int pageIndex, String[] userIds) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("BE", true);
		appendArrayParam(buf, "UU", userIds);
		appendStringParam(buf, "BU", "T");
		return buf;
	}

	/**
	 * Build the StringBuffer for ReplyPage.
	 */
	public final synchronized StringBuffer buildReplyPage(int pageIndex, String pageId, String[] keys, boolean accept) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("RP" , true);
		appendStringParam(buf, "UI", pageId);
		appendArrayParam(buf, "PS", keys);
		appendBooleanParam(buf, "AC", accept);
		return buf;
	}

	/**
	 * Get room info.
	 *
	 * @param groupId the group Id
	 */
	public final synchronized StringBuffer buildGetRoom(int pageIndex, String groupId) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("GR", true);
		appendStringParam(buf, "GI", groupId);
		return buf;
	}

	// Build request to search server for presences
	public final synchronized StringBuffer buildSearch(int pageIndex, int searchType, Hashtable table) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("SR", true);
		appendIntParam(buf, "SL", searchType);
		appendTableParam(buf, "SP", table);
		return buf;
	}

	/***
	 * Build CA message
	 */
	public final synchronized StringBuffer buildCallAgents(int pageIndex, String[] userNames,
										String[] groups, String[] presenceIds,
										boolean subscribeToAll) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("CA", true);
		if (groups != null) {
			appendArrayParam(buf, "CL", groups);
		}
		appendArrayParam(buf, "PS", presenceIds);
		appendBooleanParam(buf, "DL", subscribeToAll);
		return buf;
	}

	public final synchronized StringBuffer buildDataAccess(int pageIndex, String[] groups,
										String[] presenceIds,
										boolean subscribeToAll) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("DA", true);
		appendBooleanParam(buf, "DL", true);
		return buf;
	}

	// Build request for account configuration
	public final synchronized StringBuffer buildGetAccount(int pageIndex, boolean sendOnServer) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("GA", true);
		appendBooleanParam(buf, "DL", true);
		return buf;
	}

	// Build request to get message
	public final synchronized StringBuffer buildGetMessage(int pageIndex, String messageId) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("GM", true);
		appendStringParam(buf, "GI", messageId);
		return buf;
	}

	// Build request to add user to group
	public final synchronized StringBuffer buildAddMembers(int pageIndex, String groupId, String[] userNames) {
		this.pageIndex = pageIndex;
		StringBuffer buf = beginMessage("AM", true);
		appendStringParam(buf, "GI", groupId);
		appendArrayParam(buf, "UI", userNames);
		return buf;
	}

	/**
	 * Only records the page index. The text is wrapped as is, with no command or sequence number.
	 */
	public final synchronized StringBuffer toBuffer(int pageIndex, String buffer) {
		this.pageIndex = pageIndex;
		return new StringBuffer(buffer);
	}

	///////////////////////////////
	//  VCard post build methods //
	///////////////////////////////

	public final synchronized StringBuffer buildImageUpload(int pageIndex, String encImage){
		this.pageIndex = pageIndex;
		StringBuffer xb = new StringBuffer();
		//envelope
		xb.append(XmlTemplates.wvCspEnvelope[0]);
		xb.append(keys[pageIndex]);
		xb.append(XmlTemplates.wvCspEnvelope[1]);
		// The transaction id is the text "5000" followed by the current milliseconds.
		xb.append("5000" + System.currentTimeMillis());
		xb.append(XmlTemplates.wvCspEnvelope[2]);
		//presence image
		xb.append(XmlTemplates.getPresenceEnvelope[0]);
		xb.append(encImage);
		xb.append(XmlTemplates.getPresenceEnvelope[1]);
		xb.append(XmlTemplates.wvCspEnvelope[3]);

		return xb;
	}

 	public final synchronized StringBuffer buildVCard(int pageIndex, Hashtable userData){
 		this.pageIndex = pageIndex;
 		String lName = (String)userData.get("last name");
 		String fName = (String)userData.get("first name");
 		StringBuffer xb = new StringBuffer();
		//envelope
		xb.append(XmlTemplates.wvCspEnvelope[0]);
		xb.append(keys[pageIndex]);
		xb.append(XmlTemplates.wvCspEnvelope[1]);
		xb.append("5000" + System.currentTimeMillis());
		xb.append(XmlTemplates.wvCspEnvelope[2]);
		//presence update
		xb.append(XmlTemplates.presenceUpdateEnvelope[0]);
		xb.append(XmlTemplates.presenceUpdateEnvelope[3]);

  		xb.append("BEGIN:vCard\n");
 		xb.append("VERSION:3.0\n");
 		// A missing name is written as the text "null" by string concatenation.
 		xb.append("N:" + lName + ";" + fName + ";" );
 		xb.append("\nEND:vCard");
		xb.append(XmlTemplates.presenceUpdateEnvelope[4]);
		xb.append(XmlTemplates.wvCspEnvelope[3]);

		return xb;
 	}
}
