/*
 * Turns the session's callbacks for one account index into screen changes and notices, and holds
 * that account's sign-in parameters and preferences. The callbacks cover connection, messages,
 * contacts, searches, errors, uploads, downloads and contact properties, and they act through
 * AppController, ScreenManager and NotificationManager. The transactionId field ties callbacks to
 * the request this controller last tracked: many handlers restore or replace screens only when a
 * callback's id equals it and it is not -1. avatarCache maps contact keys to property vectors that
 * onPropertiesLoaded fills and the avatar and name getters read. connectSession sets pendingSignIn
 * and onConnected clears it, so checkLoginResult can tell a sign-in that never completed. The
 * persisted fields go through RmsPersistence via readState and writeState, which must keep one
 * field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CommunityController implements Persistable
{
	/**
	 * Session every query and request goes through; isConnected and the error lookups all delegate
	 * to it.
	 */
	private CommunityUIHandler session;

	/**
	 * Account index passed to every Strings, ConfigManager, screen and notification call, and part
	 * of the record name from getName.
	 */
	private int accountId;

	/**
	 * The userKey remembered by saveContactKey; onConnected and canAutoLogin compare the current
	 * userKey against it to tell a key that has signed in before.
	 */
	private String pendingContactKey;

	/**
	 * Set by saveContactKey and cleared only by clearFirstTimeLogin; it is not persisted. It picks
	 * the first-login branch in onConnected, the property form in onPropertiesLoaded and the
	 * progress rule in onRequestError.
	 */
	private boolean firstTimeLogin = false;

	/**
	 * Set only by acceptTerms and read by isActive; nothing in this class sets it back to false.
	 */
	private boolean sessionActive = false;

	/**
	 * True from connectSession until onConnected; if checkLoginResult still sees it true, the
	 * sign-in is reported as failed.
	 */
	private boolean pendingSignIn = false;

	private String userKey;

	private String nickname;

	private boolean hasNickname;

	/**
	 * Persisted as true only while hasNickname is true; writeState stores false otherwise.
	 */
	private boolean loginPending;

	/**
	 * Makes broadcastTextUpdate act once per controller instance.
	 */
	private boolean userListSent;

	private int loginType;

	private boolean saveImages;

	private boolean notifyOnMessage;

	private boolean audibleAlerts;

	private boolean notifyOnline;

	private boolean showOffline;

	private boolean groupsMode;

	private String statusText;

	/**
	 * Transaction ids of property requests made with useCache, stored as the same Integer for key
	 * and value; onTransferError stays silent for these ids.
	 */
	private Hashtable pendingInvites;

	/**
	 * Fixed length SETTINGS_COUNT; reset fills every entry, and readState and writeState stream
	 * every entry in index order.
	 */
	private String[] settingsStrings = new String[Strings.SETTINGS_COUNT];

	private boolean nudgeVibration;

	/**
	 * Id of the request whose callbacks may move screens; -1 means no request is tracked.
	 */
	private int transactionId = -1;

	/**
	 * Contact key to property Vector. By the indices read here, element 1 holds avatar bytes, 2
	 * the contact key, 3 the nickname, 4 the first name, 5 the last name and 7 a Boolean asking
	 * for the property form.
	 */
	private Hashtable avatarCache;

	/**
	 * Lock taken around the remove-then-put in onPropertiesLoaded and the remove in
	 * removeCachedContact.
	 */
	private Object cacheLock = new Object();

	private boolean waitingForProperties = false;

	/**
	 * Set by markSuppressNext; the next onSearchResults or onFileError clears it and shows
	 * nothing.
	 */
	private boolean suppressNextEvent;

	/**
	 * Set by uploadFile and startFileUpload, cleared by onUploadResult and onDownloadResult.
	 */
	private boolean uploadInProgress = false;

	/**
	 * Set by saveContactKey and cleared by clearKeySaved and reset; it is persisted and
	 * canAutoLogin requires it when userKey matches pendingContactKey.
	 */
	private boolean keySaved;

	/**
	 * Set when onPropertiesLoaded opens the public identity screen, cleared by logout;
	 * onRequestError then lets the progress screen close once the session is idle.
	 */
	private boolean pendingPublicIdentity = false;

	/**
	 * Read only by onPropertiesLoaded; the other methods fetch ConfigManager.getInstance() on each
	 * call.
	 */
	private ConfigManager settings   = ConfigManager.getInstance();


	/**
	 * Both tables are created before loadState, so they exist however the load goes. loadState
	 * swallows every exception, so with no readable record the fields keep their defaults, and a
	 * read that fails partway keeps the fields already read.
	 */
	public CommunityController(int accountId, CommunityUIHandler session)
	{
		this.session = session;
		this.accountId = accountId;
		this.suppressNextEvent = false;
		this.userListSent = false;
		avatarCache = new Hashtable();
		pendingInvites = new Hashtable();
		loadState();
	}

	/**
	 * Clears the call log's pending flag; when disconnected and a progress screen is showing, it
	 * also drops that screen's right soft key command.
	 */
	public final void resetConversation()
	{
		CallLogScreen.getInstance(accountId).setPending(false);

		if (!isConnected())
		{
			BaseScreen2 current = ScreenManager.getInstance().getCurrentScreen();
			if (current instanceof ProgressScreen)
				((ProgressScreen) current).softKeys.rightCommand = null;
		}
	}

	/**
	 * Hands the message value to ChatController together with this account index.
	 */
	public final void onNewMessage(String returnValue)
	{
		StringBuffer message = new StringBuffer();
		message.append("onNewMessage [").append(returnValue).append("]");

		ChatController controller = ChatController.getInstance();
	    controller.onMessageReceived(returnValue, accountId);
	}

	/**
	 * Acts only when the session finds a category for the value: it pins the conversation and
	 * refreshes the chat screen only when that screen shows the same room.
	 */
	public final void onNewChatMessage(String returnValue)
	{
		StringBuffer message = new StringBuffer();
		message.append("onNewChatMessage [").append(returnValue).append("]");

		if (session.getCategory(returnValue) != null)
		{
			ChatController controller = ChatController.getInstance();
			ChatRoomData conversation = controller.findContact(returnValue, accountId);
			conversation.setPinned(true);

			BaseScreen2 current = ScreenManager.getInstance().getCurrentScreen();
			if (current instanceof ChatScreen)
			{
				ChatScreen chat = (ChatScreen) current;
				ChatRoomData room = chat.getRoom();
				String contactID = room.getName3();
				if (StringUtil.isSameContact(contactID, returnValue, accountId))
					chat.requestRefresh(true);
			}
		}
	}

	/**
	 * The timestamp is the first 16 characters of Date.toString, which cover the day name, month,
	 * day of month and hours:minutes. The authorization notice is posted only while connected.
	 */
	public final void onAuthorizationRequest(String returnValue)
	{
		StringBuffer message = new StringBuffer();

		Date time = new Date(System.currentTimeMillis());
		String currentTime = time.toString();
		currentTime = currentTime.substring(0, 16);

		message.append("onAuthorizationRequest [");
		message.append(currentTime);
		message.append(" + contactKey: ");
		message.append(returnValue);
		message.append(" ] ");

		CallLogScreen.getInstance(accountId).setPending(false);

		if (isConnected())
		{
			NotificationManager.getInstance().postNoticeNow(accountId, 2, null);
		}
	}

	public final void onConnected()
	{
		// The sign-in is settled: a later loss of the session is no failed sign-in.
		pendingSignIn = false;
		// A user key that has not signed in here before: its first sign-in
		if (!StringUtil.isSameContact(userKey, pendingContactKey, accountId))
			saveContactKey();
		// Passes true here and false from disconnectSession to setOnlineState.
		notifyScreenChanged(true);

		ConversationPanel.getInstance(accountId).reload();
		CallLogScreen.getInstance(accountId).onShow();

		AppController.getInstance().setCommunityFlagAt(accountId, true);

		// On a first sign-in the address book offer is posted when enabled, as a yes/no notice.
		// With public identity disabled the slot is cleared and action 3 is dispatched in both
		// branches; with it enabled nothing more is dispatched here.
		if (firstTimeLogin)
		{
			if (ConfigManager.getInstance().getBoolean(accountId,
					"enableImportAddressBook", false))
			{
				Hashtable messageInfo = new Hashtable();
				messageInfo.put("text", Strings.getString(accountId,
						Strings.IMPORT_ADDRESS_BOOK_TEXT));
				messageInfo.put("title", Strings.getString(accountId,
						Strings.COMMUNITY_NAME));

				SoftKeyBar commandLine = new SoftKeyBar(new Link(Strings
						.getString(accountId, Strings.LABEL_YES), new ActionTask(
						accountId, 31)), new Link(Strings.getString(accountId,
						Strings.LABEL_NO), new ActionTask(accountId, 98)));

				messageInfo.put("cmdLine", commandLine);
				NotificationManager.getInstance().postNoticeNow(accountId, 32,
						messageInfo);

				if (!ConfigManager.getInstance().getBoolean(accountId,
						"enablePublicIdentity", false))
				{
					NotificationManager.getInstance().clearSlot(accountId,
							false);
					Action.dispatch(new ActionTask(accountId, 3));
				}
			}
			else
			{
				if (!ConfigManager.getInstance().getBoolean(accountId,
						"enablePublicIdentity", false))
				{
					NotificationManager.getInstance().clearSlot(accountId,
							false);
					Action.dispatch(new ActionTask(accountId, 3));
				}
			}

			// Only a first sign-in resets the application's initialized flag.
			AppController.getInstance().setInitialized(false);
		}
		else
		{
			NotificationManager.getInstance().clearSlot(accountId, false);
			Action.dispatch(new ActionTask(accountId, 3));
		}

		// With seamless login the user key is replaced by the session's current contact name and
		// saved at once, so canAutoLogin sees that name on the next start.
		boolean seamlessLogin = ConfigManager.getInstance().getBoolean(
				accountId, "seamlessLogin", false);
		if (seamlessLogin)
		{
			userKey = session.getCurrentContact().getName();
			saveState();
		}

		// Uses the call log of the currently selected account index, which may differ from this
		// controller's accountId.
		CallLogScreen.getInstance(AppController.getCurrentIndex()).setPending(true);
	}

	public final void onOnlineStatus()
	{
		CallLogScreen.getInstance(accountId).setPending(true);
	}

	/**
	 * Walks only the first count entries. Each entry runs inside its own try, so an entry that
	 * throws, including an index past the array's end, is printed and the loop goes on to the next
	 * one.
	 */
	public final void onOfflineMessages(String[] returnValues, int count)
	{
		boolean newNotification = false;
		for (int index = 0; index < count; index++)
		{
			try
			{
				if ((returnValues[index] != null)
						&& !"".equals(returnValues[index]))
				{
					Contact2 contact = session.getContact(returnValues[index]);
					if ((contact != null) && !contact.isBlocked()
							&& contact.isOnline())
					{
						// newNotification limits the secondary alert to one per call, and only for
						// a known, unblocked, online contact while the community registered for
						// this account has notify-online set.
						if ((AppController.getInstance().getCommunity(accountId).isNotifyOnline())
								&& (!newNotification))
						{
							SoundPlayer.getInstance().playSecondaryAlert();
							newNotification = true;
						}
					}
					ChatController.getInstance();
					BaseScreen current = ScreenManager.getInstance()
							.getCurrentForm();
					// A conversation form showing the same contact is refreshed, whether or not an
					// alert played.
					if (current instanceof ConversationScreen)
					{
						ConversationScreen panel = (ConversationScreen) current;
						String contactId = panel.getContact().getId();
						if (StringUtil.isSameContact(contactId,
								returnValues[index], accountId))
							panel.requestRefresh(true);
					}

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// The call log is marked pending after all entries, even when every entry was skipped.
		CallLogScreen.getInstance(accountId).setPending(true);
	}

	public final void onRoomMessage(boolean offlineMode, String contactId)
	{
		ChatController.getInstance();
		BaseScreen current;
		if (offlineMode)
		{
			BaseScreen currentForm = (BaseScreen) AppController.getInstance()
					.peekScreen(accountId);
			if (currentForm instanceof RoomListScreen)
				((RoomListScreen) currentForm).refreshResults();
			// Found rooms get their names and member counts after the list is shown; the focused
			// row is bound only on refresh.
			current = ScreenManager.getInstance().getCurrentForm();
			if (current instanceof SearchResultsScreen)
				((SearchResultsScreen) current).refreshResults();
		}
		else
		{
			// Outside offline mode a chat showing the same room is refreshed; on any other form
			// the conversation panel is made visible again.
			ConversationPanel.getInstance(accountId).onSelect(false);
			current = ScreenManager.getInstance().getCurrentForm();
			if (current instanceof ChatScreen)
			{
				if (StringUtil.isSameContact(((ChatScreen) current).getRoom()
						.getName3(), contactId, accountId))
					((ChatScreen) current).requestRefresh(true);
			}
			else
			{
				ScreenManager.getInstance();
				ConversationPanel.getInstance(accountId).setHidden(false);
			}
		}
	}

	/**
	 * The notice text replaces "%" in the template with the room id. For example, if stripWvPrefix
	 * returns "/lobby", the leading slash is dropped and "lobby" is inserted.
	 */
	public final void onRoomClosed(String roomId)
	{
		StringBuffer message = new StringBuffer();
		message.append("Room Closed By Server ").append(roomId);
		Hashtable info = new Hashtable();
		info.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));

		String text = Strings.getString(accountId, Strings.ROOM_CLOSED_TEXT);
		String decodedId = WvProtocolHandler.stripWvPrefix(roomId);
		if (decodedId.startsWith("/"))
			decodedId = decodedId.substring(1);
		String decodedText = StringUtil.replace(text, "%", decodedId);
		info.put("text", decodedText);
		NotificationManager.getInstance().postNotice(accountId, 32, true, info);

		ChatController controller = ChatController.getInstance();
		// The room's screen is closed through ChatController first; if the account's top screen is
		// still a chat on that room, screen 5 is shown and refreshed.
		controller.closeContactScreen(accountId, roomId);

		BaseScreen current = (BaseScreen) AppController.getInstance()
				.peekScreen(accountId);
		if (current instanceof ChatScreen)
		{
			ChatRoomData conversation = ((ChatScreen) current).getRoom();
			String conversationID = conversation.getName3();
			if (StringUtil.isSameContact(conversationID, roomId, accountId))
			{
				AppController.getInstance().showScreen(accountId, 5);
				AppController.getInstance().refreshScreen(accountId, 0);
			}
		}
	}

	/**
	 * A search marked by markSuppressNext is consumed here without showing anything, after the
	 * slot has been cleared.
	 */
	public final void onSearchResults()
	{
		NotificationManager.getInstance().clearSlot(accountId, false);

		if (suppressNextEvent)
		{
			suppressNextEvent = false;
		}
		else
		{
			Hashtable call = new Hashtable();
			Vector results = this.session.getGroups();
			int totalSize = session.getGroupCount();

			// With no results the screens are unwound, unless an edit screen is on top, and a
			// notice is posted.
			if (results.size() == 0)
			{
				AppController controller = AppController.getInstance();
				BaseScreen2 current = controller.peekScreen(accountId);

				if (!(current instanceof EditScreen))
				{
					current = controller.peekScreen(accountId);
					// The progress screen of popular rooms, opened over the contact list, closes too.
					if (!(current instanceof CallLogScreen) || controller.getCurrentScreen() instanceof ProgressScreen)
					{
						controller.restoreScreen(accountId);
						controller.refreshScreen(accountId, 0);
					}
				}

				call.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));
				// The session's group count picks the text: 0 and 2 give the general empty text, 1
				// the group text, 3 the room text; any other value leaves the notice without text.
				switch (totalSize)
				{
				case 0:
				case 2:
					call.put("text", Strings
							.getString(accountId, Strings.SEARCH_NO_RESULTS));
					break;
				case 1:
					call.put("text", Strings
							.getString(accountId, Strings.SEARCH_NO_GROUP_RESULTS));
					break;
				case 3:
					call.put("text", Strings
							.getString(accountId, Strings.SEARCH_NO_ROOM_RESULTS));
					break;
				default:
					break;
				}
				call.put("cmdLine", new SoftKeyBar(new Link(Strings.getString(
						accountId, Strings.LABEL_OK), new ActionTask(accountId, 98)),
						null));
				NotificationManager.getInstance().postNotice(accountId, 16, true, call);
			}
			else
			{
				call.put("results", results);
				// With results, group count 0, 1 or 3 replaces the top screen with screen 30, 31
				// or 49; other counts keep the current screen but still refresh it.
				int groupCount = session.getGroupCount();

				if (groupCount == 0)
				{
					AppController.getInstance().replaceScreen(accountId, 30,
							call);
				}
				else if (groupCount == 1)
				{
					AppController.getInstance().replaceScreen(accountId, 31,
							call);
				}
				else if (groupCount == 3)
				{
					AppController.getInstance().replaceScreen(accountId, 49,
							call);
				}
				AppController.getInstance().refreshScreen(accountId, 0);
			}
		}
	}

	public final void onTransactionState(int transactionID, int state)
	{
		// State 5 is handled as a failure: the session's error text is shown with the community
		// name put in for "$", screen 2 is opened, and the method returns.
		if (state == 5)
		{
			Hashtable info = new Hashtable();
			AppController controller = AppController.getInstance();
			int errorCode = session.getErrorCount(transactionID);
			String error = session.getErrorText(errorCode);

			String errorText = StringUtil.replace(error, "$", Strings
					.getString(accountId, Strings.COMMUNITY_NAME));
			info.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));
			// Codes above 99 are appended to the text; for example 403 adds a line "(code: 403)",
			// while 99 adds nothing.
			if (errorCode > 99)
				errorText = errorText + "\n(code: " + errorCode + ")";

			info.put("text", errorText);
			info.put("cmdLine", new SoftKeyBar(new Link(Strings.getString(
					accountId, Strings.LABEL_OK), new ActionTask(accountId, 98)),
					null));

			NotificationManager.getInstance().postNotice(accountId, 32, false, info);
			controller.showScreen(accountId, 2);
			controller.refresh();
			return;
		}
		else
		{
			boolean progressed = false;
			String value = "";

			// Progress text is built only for a real transaction id. Style mode 0 always shows the
			// signing-in text with the user key; other modes pick a text per state, and state 2
			// also marks progress.
			if (transactionID != -1)
			{
				if (StyleManager.mode == 0)
				{
					value = Strings.getString(accountId, Strings.SIGNING_IN_TEXT);
					value = StringUtil.replace(value, "$", Strings.getString(
							accountId, Strings.COMMUNITY_NAME));
					value = value + " " + userKey;
				}
				else
				{
					switch (state)
					{
					case 0:
						value = Strings.getString(accountId, Strings.STATE_CONNECTING_TEXT);
						break;
					case 2:
						progressed = true;
						value = Strings.getString(accountId, Strings.STATE_CONNECTED_TEXT);
						break;
					case 3:
						value = Strings.getString(accountId, Strings.STATE_LOADING_TEXT);
						break;
					case 4:
						value = Strings.getString(accountId, Strings.STATE_FINISHING_TEXT);
						break;
					default:
						break;
					}
				}
				StringBuffer message = new StringBuffer();
				message.append("on state: [").append(value).append("]");

				BaseScreen2 current = ScreenManager.getInstance()
						.getCurrentForm();

				// The inner if is the whole body, so the message is set only when the current form
				// belongs to this account, is a progress screen and the session is busy. Reaching
				// state 2 also empties its soft keys.
				if (current.userId == accountId)
					if ((current instanceof ProgressScreen)
							&& (this.session.isBusy()))
					{
						((ProgressScreen) current).setMessage(value);
						if (progressed)
							current.softKeys = new SoftKeyBar(
									null, null);
					}
				// A repaint is requested for every state other than 5 with a real transaction id,
				// even when no screen text changed.
				ScreenManager.getInstance().requestRepaint();
			}
		}

		StringBuffer message = new StringBuffer();
		message.append("Transaction State ").append(transactionID).append(
				" state ").append(state);
	}

	public final void onPendingCountChanged(int pending)
	{
		NotificationManager.getInstance().clearSlot(accountId, false);
		AppController controller = AppController.getInstance();
		Hashtable info = new Hashtable();

		info.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));

		// A positive count is put in front of the suffix text; for example 3 gives "3" followed by
		// PENDING_COUNT_SUFFIX, while 0 or less gives the no-pending text.
		if (pending > 0)
			info.put("text", new StringBuffer().append(String.valueOf(pending))
					.append(Strings.getString(accountId, Strings.PENDING_COUNT_SUFFIX))
					.toString());
		else
			info.put("text", Strings.getString(accountId, Strings.NO_PENDING_TEXT));

		info.put("cmdLine", new SoftKeyBar(new Link(Strings.getString(accountId,
				Strings.LABEL_OK), new ActionTask(accountId, 98)), null));

		CallLogScreen.getInstance(accountId).setPending(false);

		BaseScreen2 current = AppController.getScreen(accountId);
		// The screens change and the notice is posted only when this account's screen is a
		// progress screen. With pending items it moves to screen 5; otherwise it unwinds and
		// replaces any shown notice.
		if (current instanceof ProgressScreen)
		{
			if (pending > 0)
			{
				NotificationManager.getInstance().postNotice(accountId, 32, false, info);
				AppController.getInstance().showScreen(accountId, 5);
				AppController.getInstance().refreshScreen(accountId, 0);
			}
			else
			{
				controller.restoreScreen(accountId);
				controller.refreshScreen(accountId, 0);
				NotificationManager.getInstance().dismiss(accountId);
				NotificationManager.getInstance().postNotice(accountId, 32, true, info);
			}
		}
	}

	public final void onContactAdded(int transactionID, String contactKey,
			boolean accepted)
	{
		StringBuffer message = new StringBuffer();
		message.append("Contact Added [").append(contactKey).append("]");

		CallLogScreen.getInstance(accountId).setPending(false);

		boolean fatal = true;

		// When an alert panel of this account is showing, it is closed and the tracked id is
		// cleared. That makes the matching-transaction branch below unreachable for this call, and
		// the final notice is posted with fatal false.
		if ((ScreenManager.getInstance().getCurrentScreen().userId == accountId)
				&& (ScreenManager.getInstance().getCurrentScreen() instanceof AlertPanel))
		{
			transactionId = -1;
			AppController.getInstance().restoreScreen(accountId);
			fatal = false;
		}
		else
		{
			NotificationManager.getInstance().dismiss(accountId);
		}

		Hashtable info = new Hashtable();
		info.put("title", Strings.getString(accountId, Strings.CONTACT_ADDED_TITLE));

		Contact2 contact = session.getContact(contactKey);

		if (accepted)
		{
			String text = Strings.getString(accountId, Strings.CONTACT_ACCEPTED_TEXT);

			// The first "%" in the template is replaced by the contact key; for example "%
			// accepted you" with key "bob" becomes "bob accepted you".
			if (text.indexOf("%") != -1)
				text = text.substring(0, text.indexOf('%')) + contactKey
						+ text.substring(text.indexOf('%') + 1);

			info.put("text", text);
		}
		else
		{
			String name = null;

			if (contact != null)
				name = contact.getDisplayName();

			// An unknown contact, or one with an empty display name, is named by its key.
			if ((name == null) || (name.equals("")))
				name = contactKey;

			info.put("text", new StringBuffer().append(name).append(" ").append(
					Strings.getString(accountId, Strings.CONTACT_ADDED_SUFFIX)).toString());
		}

		// An accepted request always returns here: from a profile screen action 99 is dispatched,
		// otherwise screen 5 replaces the top.
		if (accepted)
		{
			AppController controller = AppController.getInstance();
			BaseScreen2 previous = ScreenManager.getInstance().getPreviousScreen();

			if (previous instanceof ProfileInfo)
			{
				Action.dispatch(new ActionTask(accountId, 99));
			}
			else
			{
				controller.replaceScreen(accountId, 5, null);
				controller.refresh();
			}

			NotificationManager.getInstance().postNotice(accountId, 16, true, info);

			return;
		}
		// For the tracked request the screen to leave depends on the account's top screen, and the
		// notice is posted only when the session knows the contact.
		if ((transactionId != -1) && (transactionID == transactionId))
		{
			AppController controller = AppController.getInstance();
			BaseScreen2 previous = controller.getTopScreen(accountId);

			if (previous instanceof ContactMenu)
				((ContactMenu) previous).restoreScreen();
			else if (previous instanceof EditScreen)
				controller.replaceScreen(accountId, 5, null);
			else if (previous instanceof ProfileInfo)
				controller.replaceScreen(accountId, 5, null);
			else
				controller.restoreScreen(accountId);
			controller.refreshScreen(accountId, 0);

			if (contact != null)
				NotificationManager.getInstance().postNotice(accountId, 32, true, info);

			return;
		}

		// Only when an edit screen is on top does the notice get an OK command, which runs action
		// 100.
		if (AppController.getInstance().peekScreen(accountId) instanceof EditScreen)
			info.put("cmdLine", new SoftKeyBar(new Link(Strings.getString(
					accountId, Strings.LABEL_OK), new ActionTask(accountId, 100)),
					null));

		NotificationManager.getInstance().postNotice(accountId, 32, fatal, info);
	}

	public final void onContactRemoved(int transactionID, String contactKey)
	{
		StringBuffer message = new StringBuffer();
		message.append("Contact Removed [").append(contactKey).append(
				"]");
		CallLogScreen.getInstance(accountId).setPending(false);

		ChatController.getInstance();

		ConversationPanel chats = ConversationPanel.getInstance(accountId);
		// The conversation panel is reselected only when it lists the removed key, before the
		// contact is dropped from ChatController.
		if (chats.indexOfName(contactKey) > -1)
			ConversationPanel.getInstance(accountId).onSelect(true);

		ChatController.getInstance().removeContact(accountId, contactKey);

		if ((ScreenManager.getInstance().getCurrentScreen().userId == accountId)
				&& (ScreenManager.getInstance().getCurrentScreen() instanceof AlertPanel))
		{
			transactionId = -1;
		}
		else
		{
			NotificationManager.getInstance().dismiss(accountId);
		}

		String removed = Strings.getString(accountId, Strings.CONTACT_REMOVED_SUFFIX);
		Hashtable info = new Hashtable();
		info.put("title", Strings.getString(accountId, Strings.CONTACT_REMOVED_TITLE));
		info.put("text", new StringBuffer().append(contactKey).append(" ")
				.append(removed).toString());

		info.put("cmdLine", new SoftKeyBar(new Link(Strings.getString(accountId,
				Strings.LABEL_OK), new ActionTask(accountId, 98)), null));

		// The tracked request unwinds the screens; any other removal reloads an open carousel and
		// marks the call log pending.
		if ((transactionId != -1) && (transactionID == transactionId))
		{
			NotificationManager.getInstance().postNotice(accountId, 32, false, info);
			AppController.getInstance().restoreScreen(accountId);
			AppController.getInstance().refreshScreen(accountId, 0);
		}
		else
		{
			BaseScreen temp = (BaseScreen) AppController.getInstance().peekScreen(accountId);
			if (temp instanceof ContactCarouselScreen)
				((ContactCarouselScreen) temp).reloadContacts();

			CallLogScreen.getInstance(accountId).setPending(true);
			NotificationManager.getInstance().postNotice(accountId, 32, true, info);
		}
	}

	public final void onContactBlocked(int transactionID, String contactKey,
			boolean onServer)
	{
		StringBuffer message = new StringBuffer();
		message.append("Contact Blocked [").append(contactKey).append(
				"]");

		String blockKey = Strings.getString(accountId, Strings.CONTACT_BLOCKED_SUFFIX);
		String blockMessage = blockKey;

		// A block made on the server uses its own suffix; the title is the same either way.
		if (onServer)
			blockMessage = Strings.getString(accountId, Strings.CONTACT_BLOCKED_ON_SERVER_SUFFIX);

		Hashtable info = new Hashtable();
		info.put("title", Strings.getString(accountId, Strings.CONTACT_BLOCKED_TITLE));
		info.put("text", new StringBuffer().append(contactKey).append(" ")
				.append(blockMessage).toString());

		info.put("cmdLine", new SoftKeyBar(new Link(Strings.getString(accountId,
				Strings.LABEL_OK), new ActionTask(accountId, 98)), null));

		NotificationManager.getInstance().dismiss(accountId);

		CallLogScreen.getInstance(accountId).setPending(false);

		ChatController controller = ChatController.getInstance();

		// This second call sets the flag after the first has cleared it, so the call log ends
		// pending only when it is the current screen.
		CallLogScreen.getInstance(accountId).setPending(
				(ScreenManager.getInstance().getCurrentScreen() instanceof CallLogScreen));

		ConversationPanel.getInstance(accountId).onSelect(true);

		if ((transactionId != -1) && (transactionID == transactionId))
		{
			NotificationManager.getInstance().postNotice(accountId, 32, false, info);
			AppController.getInstance().restoreScreen(accountId);
			boolean keepBlocked = ConfigManager.getInstance().getBoolean(
					accountId, "addNonContactToBlockedList", false);
			String res = contactKey;
			// The key is normalized before the session lookup. The contact is removed locally only
			// when the session doesn't know it, the config doesn't keep non-contacts blocked, and
			// the block wasn't on the server.
			res = StringUtil.normalizeContact(res, accountId);
			Contact2 tempContact = session.getContact(res);

			if ((tempContact == null) && (!keepBlocked) && (!onServer))
			{
				controller.removeContact(accountId, contactKey);
				BaseScreen tmpForm = (BaseScreen) AppController.getInstance().peekScreen(
						accountId);

				if (tmpForm instanceof ConversationScreen)
					AppController.getInstance().showScreen(accountId, 5);
			}
			AppController.getInstance().refresh();
		}
		else
		{
			NotificationManager.getInstance().postNotice(accountId, 32, true, info);
		}

		// An open conversation screen is told it has focus after either branch.
		BaseScreen2 temp = AppController.getInstance().peekScreen(accountId);
		if (temp instanceof ConversationScreen)
			((ConversationScreen) temp).onFocusChanged(true);
	}

	public final void onBillingResult(int resultCode)
	{
		BillingManager.forCommunity(accountId).onBillingResult(resultCode);
	}

	public final void onIdle()
	{
		NotificationManager.getInstance().clearSlot(accountId, false);
		CallLogScreen.getInstance(accountId).setPending(false);
		ConversationPanel.getInstance(accountId).onSelect(false);
	}

	/**
	 * Runs the same steps as onIdle.
	 */
	public final void update()
	{
		onIdle();
	}

	public final void onSessionLost()
	{
		AppController appController = AppController.getInstance();
		BaseScreen2 current = appController.getCurrentScreen();

		// The lost-session notice is shown only while the session still reports connected and the
		// user isn't on the sign-in screen.
		if ((isConnected()) && !(current instanceof SignInScreen))
		{
			Hashtable table = new Hashtable();
			table.put("text", Strings.getString(accountId, Strings.SESSION_LOST_TEXT));
			table.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));

			SoftKeyBar cmdLine = new SoftKeyBar(new Link(Strings.getString(
					accountId, Strings.LABEL_OK), new ActionTask(accountId, 98)),
					null);
			table.put("cmdLine", cmdLine);

			NotificationManager.getInstance().postNoticeNow(accountId, 32, table);
		}
	}

	public final void setLoginPending(boolean pending)
	{
		loginPending = pending;
	}

	public final boolean isLoginPending()
	{
		return loginPending;
	}

	public final void setHasNickname(boolean hasNickname)
	{
		this.hasNickname = hasNickname;
	}

	public final boolean hasNickname()
	{
		return hasNickname;
	}

	public final void setStatusText(String text)
	{
		statusText = text;
	}

	public final boolean isNotifyOnline()
	{
		return notifyOnline;
	}

	public final void setNotifyOnline(boolean newNotification)
	{
		notifyOnline = newNotification;
	}

	public final boolean isNotifyOnMessage()
	{
		return notifyOnMessage;
	}

	/**
	 * Returns the notify-on-message flag.
	 */
	public final boolean isEnabled()
	{
		return isNotifyOnMessage();
	}

	public final void setNotifyOnMessage(boolean notifyOnMessage)
	{
		this.notifyOnMessage = notifyOnMessage;
	}

	public final boolean isAudibleAlerts()
	{
		return audibleAlerts;
	}

	/**
	 * Returns the audible-alerts flag.
	 */
	public final boolean isVisible()
	{
		return isAudibleAlerts();
	}

	public final boolean isShowOffline()
	{
		return showOffline;
	}

	public final void setShowOffline(boolean showOffline)
	{
		this.showOffline = showOffline;
	}

	public final boolean isGroupsMode()
	{
		return groupsMode;
	}

	public final void setGroupsMode(boolean groupsMode)
	{
		this.groupsMode = groupsMode;
	}

	public final String getNickname()
	{
		return nickname;
	}

	/**
	 * The nickname field holds the password given to setLoginParams.
	 */
	public final String getPassword()
	{
		return getNickname();
	}

	public final String getUserKey()
	{
		return userKey;
	}

	/**
	 * Returns the field's own array, so changes callers make to its entries change what writeState
	 * saves.
	 */
	public final String[] getSettingsStrings()
	{
		return settingsStrings;
	}

	public final String[] getTemplates()
	{
		return getSettingsStrings();
	}

	/**
	 * position must lie within 0 to SETTINGS_COUNT - 1, otherwise the array store throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void setSettingsString(int position, String settingsString)
	{
		settingsStrings[position] = settingsString;
	}

	public final void setTemplate(int position, String template)
	{
		setSettingsString(position, template);
	}

	/**
	 * Only stores the values; connectSession is what saves them before sending.
	 */
	public final void setLoginParams(String userKey, String nickname,
			boolean hasNickname, boolean pending, int loginType)
	{
		this.userKey = userKey;
		this.nickname = nickname;
		this.hasNickname = hasNickname;
		loginPending = pending;
		this.loginType = loginType;
	}

	public final void setLoginMode(boolean loginPending, int loginType)
	{
		this.loginPending = loginPending;
		this.loginType = loginType;
	}

	/**
	 * Records the current key as the known one and marks the next connection as a first sign-in.
	 */
	public final void saveContactKey()
	{
		pendingContactKey = userKey;
		firstTimeLogin = true;
		keySaved = true;
	}

	public final void clearKeySaved()
	{
		keySaved = false;
	}

	/**
	 * A key that is null or differs from pendingContactKey allows auto sign-in only with seamless
	 * login; for example a null key with seamlessLogin true returns true. A matching key is
	 * refused when seamless login is on and the key is empty, and otherwise needs keySaved.
	 */
	public final boolean canAutoLogin()
	{
		boolean seamlessLogin = ConfigManager.getInstance().getBoolean(
				accountId, "seamlessLogin", false);
		if ((userKey == null)
				|| !StringUtil.isSameContact(userKey, pendingContactKey, accountId))
		{
			if (seamlessLogin)
				return true;
		}
		else
		{
			if ((seamlessLogin) && (userKey.equals("")))
				return false;
			if (!keySaved)
				return false;
			return true;
		}

		return false;
	}

	/**
	 * Each of these feature checks reads a per-account ConfigManager flag that defaults to false.
	 */
	public final boolean isAvatarSupported()
	{
		return ConfigManager.getInstance().getBoolean(accountId, "avatarSupport",
				false);
	}

	public final boolean isPropertiesSupported()
	{
		return ConfigManager.getInstance().getBoolean(accountId,
				"propertiesSupport", false);
	}

	public final boolean supportsOpenNotification()
	{
		return isPropertiesSupported();
	}

	public final boolean isNudgeEnabled()
	{
		return ConfigManager.getInstance().getBoolean(accountId, "enableNudge",
				false);
	}

	public final boolean isGroupsSupported()
	{
		return ConfigManager.getInstance().getBoolean(accountId,
				"handleGroups", false);
	}

	public final boolean isHandleGroups()
	{
		return isGroupsSupported();
	}

	public final boolean isNudgeVibration()
	{
		return nudgeVibration;
	}

	public final void setNudgeVibration(boolean nudgeVibration)
	{
		this.nudgeVibration = nudgeVibration;
	}

	/**
	 * Returns the configured pattern or the fixed default text.
	 */
	public final String getNudgePattern()
	{
		return ConfigManager.getInstance().getString(accountId, "nudgePattern",
				"( ( Nudge ) )");
	}

	public final void setLoginType(int loginType)
	{
		this.loginType = loginType;
	}

	public final int getLoginType()
	{
		return loginType;
	}

	/**
	 * The login type is the presence status chosen for signing in.
	 */
	public final int getStatusCode()
	{
		return getLoginType();
	}

	public final void setSaveImages(boolean saveImages)
	{
		this.saveImages = saveImages;
	}

	public final boolean isSaveImages()
	{
		return saveImages;
	}

	/**
	 * Every exception, including a record in an older field layout, is swallowed, and the fields
	 * keep whatever they held.
	 */
	public final void loadState()
	{
		try
		{
			RmsPersistence.loadRecord(this);
		}
		catch (Exception e)
		{
		}
	}

	public final void prepareTemplates()
	{
		loadState();
	}

	public final void reloadTemplates()
	{
		loadState();
	}

	/**
	 * Failures are swallowed, so a save that throws leaves the stored record as RmsPersistence
	 * left it, with no notice to the caller.
	 */
	public final void saveState()
	{
		try
		{
			RmsPersistence.saveRecord(this);
		}
		catch (Exception e)
		{
		}
	}

	public final void saveTemplates()
	{
		saveState();
	}

	/**
	 * Sets defaults in memory without saving. The preference flags come from ConfigManager with
	 * the fallbacks given, and loginType, firstTimeLogin and pendingSignIn are left as they are.
	 */
	public final void reset()
	{
		userKey = "";
		nickname = "";
		hasNickname = false;

		loginPending = false;
		pendingContactKey = "";

		notifyOnMessage = ConfigManager.getInstance().getBoolean(accountId,
				"notifyWhenReceivingMessage", true);

		audibleAlerts = ConfigManager.getInstance().getBoolean(accountId,
				"AudibleAlertsInActiveConversation", false);

		notifyOnline = ConfigManager.getInstance().getBoolean(accountId,
				"notifyContactsComeOnline", true);

		nudgeVibration = ConfigManager.getInstance().getBoolean(accountId,
				"notifyNudgeVibration", true);

		showOffline = ConfigManager.getInstance().getBoolean(accountId,
				"showOfflineContacts", true);

		groupsMode = ConfigManager.getInstance().getBoolean(accountId,
				"groupsMode", true);

		statusText = "";
		saveImages = false;
		keySaved = false;
		transactionId = -1;
		// Each settings string is loaded from its own key; for example index 2 reads
		// SETTINGS_KEY_BASE + 2.
		for (int index = 0; index < Strings.SETTINGS_COUNT; index++)
			settingsStrings[index] = Strings
					.getString(Strings.SETTINGS_KEY_BASE + index);
	}

	public final String getName()
	{
		// The record name depends only on the account index; for example account 3 gives
		// "community3".
		return new StringBuffer().append("community").append(accountId)
				.toString();
	}

	/**
	 * Reads the fields in exactly the order writeState writes them, so both methods must change
	 * together; a record in any other layout misreads or throws partway.
	 */
	public final void readState(DataInputStream stream) throws IOException
	{
		userKey = stream.readUTF();
		nickname = stream.readUTF();
		hasNickname = stream.readBoolean();
		loginPending = stream.readBoolean();
		pendingContactKey = stream.readUTF();
		notifyOnMessage = stream.readBoolean();
		audibleAlerts = stream.readBoolean();
		notifyOnline = stream.readBoolean();
		showOffline = stream.readBoolean();
		groupsMode = stream.readBoolean();
		statusText = stream.readUTF();
		transactionId = stream.readInt();
		nudgeVibration = stream.readBoolean();
		loginType = stream.readInt();
		saveImages = stream.readBoolean();
		for (int index = 0; index < Strings.SETTINGS_COUNT; index++)
		{
			settingsStrings[index] = stream.readUTF();
		}
		keySaved = stream.readBoolean();
	}

	public final void writeState(DataOutputStream stream) throws IOException
	{
		// writeUTF throws on null, so userKey, pendingContactKey, statusText, every settings
		// string and, while hasNickname is true, nickname must be non-null before saving; reset
		// sets all of them.
		stream.writeUTF(userKey);
		// Nickname and loginPending are stored only while hasNickname is true; otherwise an empty
		// string and false are written in their place.
		if (hasNickname)
			stream.writeUTF(nickname);
		else
			stream.writeUTF("");
		stream.writeBoolean(hasNickname);
		if (hasNickname)
			stream.writeBoolean(loginPending);
		else
			stream.writeBoolean(false);
		stream.writeUTF(pendingContactKey);

		stream.writeBoolean(notifyOnMessage);
		stream.writeBoolean(audibleAlerts);
		stream.writeBoolean(notifyOnline);

		stream.writeBoolean(showOffline);
		stream.writeBoolean(groupsMode);

		stream.writeUTF(statusText);
		stream.writeInt(transactionId);
		stream.writeBoolean(nudgeVibration);
		stream.writeInt(loginType);
		stream.writeBoolean(saveImages);
		for (int index = 0; index < Strings.SETTINGS_COUNT; index++)
		{
			stream.writeUTF(settingsStrings[index]);
		}
		stream.writeBoolean(keySaved);
	}

	private void notifyScreenChanged(boolean offline)
	{
		AppController.getInstance().setOnlineState(accountId, offline);
	}

	/**
	 * Reports the session's connection state.
	 */
	public final boolean isConnected()
	{
		return session.isConnected();
	}

	public final boolean isOfflineAllowed()
	{
		// Returns the session's connection state.
		return isConnected();
	}

	public final CommunityUIHandler getSession()
	{
		return session;
	}

	public final CommunityUIHandler getMessageStore()
	{
		return getSession();
	}

	public final CommunityUIHandler getRoster()
	{
		return getSession();
	}

	/**
	 * Marks the terms of use as accepted for this session.
	 */
	public final void acceptTerms()
	{
		sessionActive = true;
	}

	public final boolean isActive()
	{
		return sessionActive;
	}

	public final String getAppTitle()
	{
		return Strings.getString(accountId, Strings.COMMUNITY_NAME);
	}

	/**
	 * Saves first, so the parameters used for this request are on record. The local transactionId
	 * shadows the field until it is stored as the tracked id, and the sign-in is marked pending
	 * until onConnected.
	 */
	public final void connectSession()
	{
		saveState();
		int transactionId = session.sendStatus(userKey, nickname,
				loginType, hasNickname);
		this.transactionId = transactionId;
		pendingSignIn = true;
	}

	/**
	 * The cleared user key and nickname are what connectSession saves and sends.
	 */
	public final void resetAndConnect()
	{
		userKey = "";
		nickname = "";
		connectSession();
	}

	public final String[] getDomains()
	{
		String domainString = ConfigManager.getInstance().getString(accountId,
				"domains", "");
		// Returns null when the config has no tokens; otherwise StringUtil.tokenAt is called with
		// positions 1 through count, filling indices 0 through count - 1.
		int count = StringUtil.countTokens(domainString, ',');

		if (count == 0)
			return null;

		String[] domains = new String[count];
		for (int i = 1; i <= count; i++)
			domains[(i - 1)] = StringUtil.tokenAt(domainString, ',', i);

		return domains;
	}

	public final void checkLoginResult()
	{
		AppController controller = AppController.getInstance();
		Hashtable info;
		// A sign-in still pending never reached onConnected, so the session is taken down and the
		// failure notice's OK command navigates to screen 2.
		if (pendingSignIn)
		{
			disconnectSession(false);
			info = new Hashtable();
			info.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));

			String errorText = Strings.getString(accountId, Strings.SIGN_IN_FAILED_TEXT);

			errorText = StringUtil.replace(errorText, "$", Strings.getString(
					accountId, Strings.COMMUNITY_NAME));
			info.put("text", errorText);

			SoftKeyBar commandLine = new SoftKeyBar(new Link(Strings.getString(
					accountId, Strings.LABEL_OK), new NavigationTask(accountId, 2)), null);
			info.put("cmdLine", commandLine);

			NotificationManager.getInstance().postNotice(accountId, 16, true, info);
			return;
		}
		// With no failed sign-in, a pending login reloads the communities and anything else
		// disconnects.
		if (!loginPending)
			disconnectSession(false);
		else if (loginPending)
			controller.reloadCommunities();
	}

	public final void onUnblockedContact(int transactionID, String contactKey,
			boolean onServer)
	{
		StringBuffer message = new StringBuffer();
		message.append("Contact Unblocked [").append(contactKey).append(
				"]");
		CallLogScreen.getInstance(accountId).setPending(true);

		NotificationManager.getInstance().dismiss(accountId);

		String repudiated;
		String title;
		String errorText;

		repudiated = Strings.getString(accountId, Strings.CONTACT_UNBLOCKED_SUFFIX);
		title = Strings.getString(accountId, Strings.CONTACT_UNBLOCKED_TITLE);
		errorText = repudiated;

		// A server-side unblock replaces both the suffix and the title.
		if (onServer)
		{
			repudiated = Strings.getString(accountId, Strings.CONTACT_UNBLOCKED_ON_SERVER_SUFFIX);
			title = Strings.getString(accountId, Strings.CONTACT_UNBLOCKED_ON_SERVER_TITLE);
			errorText = repudiated;
		}

		Hashtable info = new Hashtable();
		info.put("title", title);

		info.put("text", new StringBuffer().append(contactKey).append(" ")
				.append(errorText).toString());

		info.put("cmdLine", new SoftKeyBar(new Link(Strings.getString(accountId,
				Strings.LABEL_OK), new ActionTask(accountId, 98)), null));

		// Only the tracked request unwinds the screens; the notice is posted in either case.
		if ((transactionId != -1) && (transactionID == transactionId))
		{
			AppController.getInstance().restoreScreen(accountId);
			AppController.getInstance().refresh();
		}

		NotificationManager.getInstance().postNotice(accountId, 32, true, info);

		BaseScreen2 current = AppController.getInstance().peekScreen(
				accountId);
		if (current instanceof ConversationScreen)
			((ConversationScreen) current).onFocusChanged(true);
	}

	public final void onRequestError(int transactionID)
	{
		Hashtable info = new Hashtable();
		int errorCode = session.getErrorCount(transactionID);
		String text = session.getErrorText(errorCode);

		if (errorCode > 99)
			text = text + "\n(code: " + errorCode + ")";

		// The APN hint is added only when the error is the network-unavailable code and the
		// application has the APN alert turned on.
		if ((errorCode == ErrorCodes.NETWORK_UNAVAILABLE) && (AppController.getInstance().isApnAlertOn()))
		{
			String toFind = Strings.getString(Strings.APN_SETTINGS_NAME);

			text = text + Strings.getFormattedString(-1, Strings.APN_SETTINGS_HINT,
					toFind);
		}

		info.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));
		info.put("text", text);
		info.put("cmdLine", new SoftKeyBar(new Link(Strings.getString(accountId,
				Strings.LABEL_OK), new ActionTask(accountId, 98)), null));

		// Codes 403 and 503 post their own notice, may clear the login fields, open screen 2 and
		// return. Code 800 and all other codes fall through to the final notice, 800 with its OK
		// command changed to action 100.
		switch (errorCode)
		{
		case 403:
		case 503:
			NotificationManager.getInstance().clearSlot(accountId, false);
			NotificationManager.getInstance().postNotice(accountId, 16, false, info);

			boolean autoReset = ConfigManager.getInstance().getBoolean(accountId,
					"resetLoginScreenValuesOnLoginFailure", false);

			if (autoReset)
			{
				// These setters act on the community AppController holds for this account, not
				// necessarily on this instance.
				AppController.getInstance().getCommunity(accountId).setLoginPending(
						false);
				AppController.getInstance().getCommunity(accountId).setHasNickname(
						false);
			}

			AppController.getInstance().showScreen(accountId, 2);
			AppController.getInstance().refreshScreen(accountId, 0);
			return;
		case 800:
			info.put("cmdLine", new SoftKeyBar(new Link(Strings.getString(
					accountId, Strings.LABEL_OK), new ActionTask(accountId, 100)),
					null));
			AppController.getInstance().restoreScreen(accountId);
			AppController.getInstance().refreshScreen(accountId, 0);
			break;
		default:
			boolean removeProgressScreen = false;

			// With public identity enabled on a first sign-in, the progress screen closes only
			// after the identity screen has been opened and the session is idle; in every other
			// case it closes as soon as the session is idle.
			if (AppController.getInstance().peekScreen(accountId) instanceof ProgressScreen)
			{
				if ((ConfigManager.getInstance().getBoolean(accountId, "enablePublicIdentity", false)) &&
						(firstTimeLogin))
				{
					if ((pendingPublicIdentity) && (!session.isBusy()))
						removeProgressScreen = true;
				}
				else if (!session.isBusy()) {
					removeProgressScreen = true;
				}

				if (removeProgressScreen)
				{
					AppController.getInstance().restoreScreen(accountId);
					BaseScreen2 current = AppController.getInstance().peekScreen(accountId);
					// If unwinding uncovers a terms dialog, screen 2 is opened in its place.
					if (current instanceof TermsDialog)
						AppController.getInstance().showScreen(accountId, 2);
					AppController.getInstance().refreshScreen(accountId, 0);
				}
			}

			if (AppController.getInstance().peekScreen(accountId) instanceof EditScreen)
				NotificationManager.getInstance().clearSlot(accountId, false);
		}

		NotificationManager.getInstance().postNotice(accountId, 16, true, info);
	}

	public final void onScreenRequest(int transactionID, int requestType,
			String requestName)
	{
		boolean validScreen = true;
		Hashtable params = new Hashtable();
		params.put("text", requestName);

		// Request types are compared with ids parsed from Strings, so a non-numeric string throws
		// NumberFormatException here.
		if (requestType == Integer.parseInt(Strings.getString(accountId,
				Strings.REQUEST_ID_CALL_LOG)))
		{
			params.put("mode", new Integer(1));
			// previousScreenID is 5 whichever screen is on top; the request only counts when the
			// call log is on top.
			params.put("previousScreenID", new Integer(5));
			if (AppController.getInstance().getTopScreen(accountId) instanceof CallLogScreen)
				params.put("previousScreenID", new Integer(5));

			if (!(AppController.getInstance().getTopScreen(accountId) instanceof CallLogScreen))
				validScreen = false;
		}
		else if (requestType == Integer.parseInt(Strings.getString(
				accountId, Strings.REQUEST_ID_EDIT)))
		{
			// The previous screen id follows the edit screen's add mode; other modes leave it
			// unset.
			BaseScreen obj = (BaseScreen) AppController.getInstance().peekScreen(accountId);
			if (obj instanceof EditScreen)
			{
				if (((EditScreen) obj).getMode() == EditScreen.MODE_ADD_CONTACT)
				{
					params.put("previousScreenID", new Integer(35));
				}
				else if (((EditScreen) obj).getMode() == EditScreen.MODE_ADD_EMAIL_CONTACT)
				{
					params.put("previousScreenID", new Integer(42));
				}
				else if (((EditScreen) obj).getMode() == EditScreen.MODE_ADD_PHONE_CONTACT)
				{
					params.put("previousScreenID", new Integer(34));
				}
			}
			if (!(AppController.getInstance().getTopScreen(accountId) instanceof EditScreen))
				validScreen = false;
		}
		else if (requestType == Integer.parseInt(Strings.getString(
				accountId, Strings.REQUEST_ID_PREFERENCES)))
		{
			params.put("previousScreenID", new Integer(10));
			if (!(AppController.getInstance().getTopScreen(accountId) instanceof PreferencesScreen))
				validScreen = false;
		}

		// Screen 16 opens only for the tracked request and only when the top screen matched its
		// request type.
		if ((transactionId != -1) && (transactionID == transactionId)
				&& (validScreen))
		{
			AppController.getInstance().replaceScreen(accountId, 16, params);
			AppController.getInstance().refreshScreen(accountId, 0);
		}
	}

	public final void logout()
	{
		// Clears the identity flag before the hard disconnect so the next sign-in starts without
		// it.
		pendingPublicIdentity = false;
		disconnectSession(true);
	}

	/**
	 * Steps shared by logout and a failed or finished sign-in. The online state is set to false,
	 * screen 2 is shown while the app is active, and the per-account call log and notifications
	 * are reset. A hard disconnect also clears the slot, then action 23 is dispatched.
	 */
	private void disconnectSession(boolean hard)
	{
		notifyScreenChanged(false);

		if (AppController.getInstance().isActive())
		{
			AppController.getInstance().showScreen(accountId, 2);
			if (accountId == ScreenManager.getInstance().getCurrentScreen().userId)
				AppController.getInstance().refresh();
		}
		CallLogScreen.getInstance(accountId).reset();
		SignInScreen.markReloadIfCurrent(accountId);
		NotificationManager.getInstance().reset(accountId);

		if (hard)
			NotificationManager.getInstance().clearSlot(accountId, false);

		Action.dispatch(new ActionTask(accountId, 23));
		AppController.getInstance().setCommunityFlagAt(accountId, false);
		// As in onConnected, this marks the call log of the current index, not necessarily this
		// account's.
		CallLogScreen.getInstance(AppController.getCurrentIndex()).setPending(true);
	}

	public final void showMaxContactsReached(boolean exceptionOnAdd)
	{
		Hashtable info = new Hashtable();
		String text = null;

		if (exceptionOnAdd)
			text = Strings.getString(accountId, Strings.MAX_CONTACTS_ON_ADD_TEXT);
		else
			text = Strings.getString(accountId, Strings.MAX_CONTACTS_TEXT);

		int maxContacts = ConfigManager.getInstance().getInt(accountId,
				"maxContactsNumber", 150);

		// The first '%' becomes the configured limit; for example with the default 150, "Limit is
		// % contacts" becomes "Limit is 150 contacts".
		if (text.indexOf('%') != -1)
			text = text.substring(0, text.indexOf('%')) + maxContacts +
			text.substring(text.indexOf('%') + 1, text.length());

		info.put("text", text);
		info.put("title", Strings.getString(accountId, Strings.MAX_CONTACTS_TITLE));

		NotificationManager.getInstance().postNoticeNow(accountId, 32, info);
	}

	public final void showUpgradeNotice(int conversationId)
	{
		Hashtable info = new Hashtable();
		ChatMessage server = session
				.getMessage(conversationId);

		// Without a message for the id, screen 11 still opens, with an empty info table.
		if (server != null)
		{
			String link = server.getSender();

			SoftKeyBar commandLine = new SoftKeyBar(null, new Link(
					Strings.getString(accountId, Strings.LABEL_LATER),
					new DeferredAction(0)));
			String text;
			// An OK link is attached only when there is a link. Without it the bar has only the
			// "later" command.
			if (StringUtil.hasText(link))
			{
				commandLine.leftCommand = new Link(Strings
						.getString(accountId, Strings.LABEL_OK), new PlatformRequest(
						link, true));

				// The OK command hands the link to a PlatformRequest.
				text = Strings.getString(Strings.UPGRADE_LINK_TEXT);
			}
			else
			{
				// Without a link the text depends on the global SelfUpgradeable flag.
				boolean selfUpgradeable = ConfigManager.getInstance().getBoolean(
						"SelfUpgradeable", false);

				if (selfUpgradeable)
					text = Strings.getString(Strings.SELF_UPGRADE_TEXT);
				else
					text = Strings.getString(Strings.UPGRADE_REQUIRED_TEXT);
			}
			info.put("messageText", text);
			info.put("messageTitle", Strings.getString(Strings.UPGRADE_TITLE));
			info.put("commandLine", commandLine);
		}

		AppController.getInstance().replaceScreen(accountId, 11, info);
		AppController.getInstance().refresh();
	}

	public final boolean isValidUsername(String username)
	{
		if (username == null)
			return false;

		if (accountId == AppController.yahooIndex)
		{
			if (username.length() == 0)
				return false;

		}
		else if (accountId == AppController.icqIndex)
		{
			if (ConfigManager.getInstance().getBoolean(accountId, "useNumericUsername",
					false))
			{
				try
				{
					Long.parseLong(username, 10);
				}
				catch (NumberFormatException ne)
				{
					return false;
				}
			}
			else if (username.length() == 0)
				return false;

		}
		else if (accountId == AppController.msnIndex)
		{
			if (username.indexOf("@") < 1)
				return false;
		}
		else if ((accountId == AppController.aimIndex) &&
				(username.length() == 0))
			return false;

		return StringUtil.isValidName(username, accountId);
	}

	public final void requestContactProperties(String username, boolean useCache)
	{
		// With useCache and a cached entry no request is sent; the open details or conversation
		// screen for that contact is just refreshed. findOrCreateMessageSource may add a source
		// for the name.
		if ((useCache) && (avatarCache.containsKey(username)))
		{
			((Vector) avatarCache.get(username)).elementAt(1);
			String userName = username;
			BaseScreen2 current = ScreenManager.getInstance().getCurrentScreen();

			ChatController chatController = ChatController.getInstance();
			Contact2 contact = chatController.findOrCreateMessageSource(userName, accountId);
			if ((current instanceof ContactDetailsScreen)
					&& (StringUtil.isSameContact(userName, ((ContactDetailsScreen) current)
							.getContact().getId(), accountId)))
			{
				((ContactDetailsScreen) current).setRefreshNeeded(true);
			}
			else if ((current instanceof ConversationScreen)
					&& (((ConversationScreen) current).getContact() == contact))
			{
				((ConversationScreen) current).requestRefresh(true);
				((ConversationScreen) current).onShow();
			}

		}
		else
		{
			// Otherwise the session is asked for the properties, and only a useCache request
			// records its id in pendingInvites.
			int transactionID = session.updateContactStatus(username, false);

			if (useCache)
				pendingInvites.put(new Integer(transactionID), new Integer(
						transactionID));
		}
	}

	public final void onAvatarRequest(String username, boolean useCache)
	{
		requestContactProperties(username, useCache);
	}

	public final void notifyOpened(String username, boolean useCache)
	{
		requestContactProperties(username, useCache);
	}

	public final Image getAvatar(String contactKey)
	{
		byte[] buffer = null;
		try
		{
			// The user's own avatar comes from the session's saved state and others come from the
			// cache. With neither, buffer stays null and buffer.length throws inside the second
			// try, whose catch returns null.
			if (StringUtil.isSameContact(contactKey, userKey, accountId))
			{
				buffer = this.session.saveState();
			}
			else if (avatarCache.containsKey(contactKey))
			{
				Vector contactData = (Vector) avatarCache.get(contactKey);
				buffer = (byte[]) contactData.elementAt(1);
			}
		}
		catch (Exception e)
		{
			return null;
		}

		try
		{
			Image image = Image.createImage(buffer, 0, buffer.length);

			return image;
		}
		catch (Exception e)
		{
			return null;
		}
		catch (Throwable e)
		{
			// Throwables that are not Exceptions, such as running out of memory while decoding,
			// are logged before returning null.
			DebugForm.logError(this, e, e.getMessage());
			return null;
		}
	}

	public final Image getAvatarImage(String contactKey)
	{
		return getAvatar(contactKey);
	}

	/**
	 * Returns element 4 of the cached vector, or "" when the key isn't cached.
	 */
	public final String getFirstName(String contactKey)
	{
		if (avatarCache.containsKey(contactKey))
		{
			Vector contactData = (Vector) avatarCache.get(contactKey);
			Object firstName = contactData.elementAt(4);
			return (String) firstName;
		}

		return "";
	}

	/**
	 * Returns the cached element 4, the same value as getFirstName.
	 */
	public final String getAvatarStatus(String contactKey)
	{
		return getFirstName(contactKey);
	}

	/**
	 * Returns element 5 of the cached vector, or "" when the key isn't cached.
	 */
	public final String getLastName(String contactKey)
	{
		if (avatarCache.containsKey(contactKey))
		{
			Vector contactData = (Vector) avatarCache.get(contactKey);
			Object lastName = contactData.elementAt(5);
			return (String) lastName;
		}

		return "";
	}

	/**
	 * Returns the cached element 5, the same value as getLastName.
	 */
	public final String getAvatarUrl(String contactKey)
	{
		return getLastName(contactKey);
	}

	/**
	 * Returns element 3 of the cached vector, or "" when the key isn't cached.
	 */
	public final String getContactNickname(String contactKey)
	{
		if (avatarCache.containsKey(contactKey))
		{
			Vector contactData = (Vector) avatarCache.get(contactKey);
			Object nickname = contactData.elementAt(3);
			return (String) nickname;
		}

		return "";
	}

	public final String getAvatarName(String contactKey)
	{
		return getContactNickname(contactKey);
	}

	public final void onUploadResult(String url, int errorCode, String conversationKey)
	{
		uploadInProgress = false;
		String message = "Error...";

		// Code 37 means the upload succeeded, and the returned url is sent as a message to the
		// conversation. Other codes put a status line into an open conversation screen: 8 and 55
		// have their own texts, and the rest show "Error...".
		if (errorCode == 37)
		{
			session.sendMessage(conversationKey, url);
		}
		else
		{
			switch (errorCode)
			{
			case 8:
				message = Strings.getString(accountId, Strings.TRANSFER_FAILED_TEXT);
				break;
			case 55:
				message = Strings.getString(accountId, Strings.FILE_TOO_LARGE_TEXT);
				break;
			default:
				break;
			}
			BaseScreen current = (BaseScreen) AppController.getInstance().peekScreen(accountId);

			if ((current instanceof ConversationScreen))
				((ConversationScreen) current).appendStatusMessage(message);
		}

		System.gc();
	}

	public final void onDownloadResult(int transactionID, int errorCode, String key,
			byte[] buffer)
	{
		uploadInProgress = false;
		// Only the tracked download is handled, and the upload flag is cleared either way.
		if ((transactionId != -1) && (transactionID == transactionId))
		{
			// A missing buffer unwinds a progress screen, or refreshes the current one, then
			// explains the failure by code.
			if (buffer == null)
			{
				AppController controller = AppController.getInstance();
				if ((controller.getCurrentScreen() instanceof ProgressScreen))
					controller.restoreScreen(accountId);
				else
					controller.refresh();

				Hashtable info = new Hashtable();
				switch (errorCode)
				{
				case 53:
					info.put("text", Strings.getString(accountId,
							Strings.DOWNLOAD_FAILED_TEXT));
					info.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));
					info.put("cmdLine", new SoftKeyBar(
							null,
							new Link(Strings.getString(accountId, Strings.LABEL_OK),
									new ActionTask(accountId, 98))));
					NotificationManager.getInstance().postNoticeNow(accountId, 16, info);

					break;
				case 54:
					info.put("text", Strings.getString(accountId,
							Strings.DOWNLOAD_UNAVAILABLE_TEXT));
					info.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));
					info.put("cmdLine", new SoftKeyBar(
							null,
							new Link(Strings.getString(accountId, Strings.LABEL_OK),
									new ActionTask(accountId, 98))));
					NotificationManager.getInstance().postNoticeNow(accountId, 16, info);

					break;
				case 55:
					info.put("text", Strings.getString(accountId, Strings.FILE_NOT_DISPLAYABLE_TEXT));
					info.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));
					String rightKey = Strings.getString(accountId, Strings.LABEL_NO);
					String leftKey = Strings.getString(accountId, Strings.LABEL_YES);
					ActionTask doNothing = new ActionTask(accountId, 98);

					PlatformRequest pr;

					pr = new PlatformRequest(key);

					// For code 55 the yes command hands the key to a PlatformRequest, which asks
					// first when askBeforeBrowsingToLargeFiles is set.
					pr.setConfirmMode(ConfigManager.getInstance().getBoolean(
							"askBeforeBrowsingToLargeFiles", false),
							accountId);

					Link bl = new Link(rightKey, doNothing);
					Link br = new Link(leftKey, pr);

					info.put("cmdLine", new SoftKeyBar(br, bl));
					NotificationManager.getInstance().postNotice(accountId, 8, true, info);

					break;
				default:
					info.put("text", Strings.getString(accountId,
							Strings.DOWNLOAD_FAILED_TEXT));
					info.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));
					info.put("cmdLine", new SoftKeyBar(
							null,
							new Link(Strings.getString(accountId, Strings.LABEL_OK),
									new ActionTask(accountId, 98))));
					NotificationManager.getInstance().postNoticeNow(accountId, 16, info);
				}
			}
			else
			{
				Hashtable info = new Hashtable();
				info.put("source", String.valueOf(2));
				info.put("imageData", buffer);
				info.put("key", key);

				NavigationTask task = new NavigationTask(accountId, 25, info);

				// The image screen is built first to learn whether the data can be shown; only
				// then does screen 25 replace the top.
				BaseScreen2 screen = task.createScreen(accountId, 25, info);

				if (screen != null)
				{
					AppController.getInstance().replaceScreen(accountId, 25, info);
					AppController.getInstance().refresh();

					if (ConfigManager.getInstance().getBoolean(
							"enableSavingPictures", false))
					{
						// Saving runs action 37 only with saving enabled globally, this account's
						// community set to save images, and no cached value for the key in
						// ImageViewer.
						if (AppController.getInstance().getCommunity(accountId).saveImages)
						{
							ImageViewer.getInstance(accountId);

							if (ImageViewer.getCachedValue(key) == null)
								Action.dispatch(new ActionTask(accountId, 37));
						}
					}

				}
				else
				{
					info.put("text", Strings.getString(accountId, Strings.FILE_NOT_DISPLAYABLE_TEXT));
					info.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));

					String rightKey = Strings.getString(accountId, Strings.LABEL_NO);
					String leftKey = Strings.getString(accountId, Strings.LABEL_YES);
					// Data that can't be shown offers action 66 with the key, or action 100 to
					// decline.
					ActionTask doNothing = new ActionTask(accountId, 100);

					ActionTask pr = new ActionTask(accountId, 66, key);

					Link bl = new Link(rightKey, doNothing);
					Link br = new Link(leftKey, pr);

					info.put("cmdLine", new SoftKeyBar(br, bl));

					NotificationManager.getInstance().postNotice(accountId, 8, true, info);
				}
			}

		}
	}

	public final void finishBilling(boolean success)
	{
		BillingManager.forCommunity(accountId).finishBilling(success);
	}

	public final void setTransactionId(int transactionId)
	{
		this.transactionId = transactionId;
	}

	/**
	 * Stores the id as the tracked transaction.
	 */
	public final void addPendingMessage(int transactionId)
	{
		setTransactionId(transactionId);
	}

	public final int getTransactionId()
	{
		return transactionId;
	}

	/**
	 * EditScreen's name for the tracked transaction id.
	 */
	public final int getLoginName()
	{
		return getTransactionId();
	}

	public final void onPropertiesLoaded(Vector contactData, int transactionID)
	{
		// The contact key is element 2. A null vector or an empty key skips the avatar decoding
		// but still reaches the cache update.
		String contactKey = null;

		if (contactData != null)
			contactKey = (String) contactData.elementAt(2);

		if ((contactKey != null) && (!contactKey.equals("")))
		{
			String stringData = (String) contactData.elementAt(1);
			byte[] buffer = null;

			// Element 1 arrives as a string and is decoded to bytes. For the user's own key with
			// loadOwnAvatar on, the bytes go to the session and replace element 1 only if the
			// session has that contact; otherwise element 1 stays the string.
			if (stringData != null)
				buffer = StringUtil.decodeBytes(stringData.getBytes());

			boolean myAvatar = settings.getBoolean(
					accountId, "loadOwnAvatar", false);

			if ((StringUtil.isSameContact(userKey, contactKey, accountId))
					&& (myAvatar))
			{
				if (buffer != null)
					session.restoreState(buffer);
				if (session.hasContact(contactKey))
					contactData.setElementAt(buffer, 1);
			}
			else
			{
				contactData.setElementAt(buffer, 1);
			}
		}
		// Remove-then-put under the lock replaces any older entry for the key.
		synchronized (cacheLock)
		{
			avatarCache.remove(contactKey);

			avatarCache.put(contactKey, contactData);
		}

		// contains looks at values, which equal the keys in this table, so a finished request is
		// forgotten here.
		if (pendingInvites.contains(new Integer(transactionID)))
			pendingInvites.remove(new Integer(transactionID));

		BaseScreen2 current = ScreenManager.getInstance().getCurrentScreen();

		String userName = contactKey;
		ChatController chatController = ChatController.getInstance();
		Contact2 contact = chatController.findOrCreateMessageSource(userName, accountId);

		if ((current instanceof ContactDetailsScreen)
				&& (StringUtil.isSameContact(userName, ((ContactDetailsScreen) current)
						.getContact().getId(), accountId)))
		{
			((ContactDetailsScreen) current).setRefreshNeeded(true);
		}
		else if ((current instanceof ConversationScreen)
				&& (((ConversationScreen) current).getContact() == contact))
		{
			((ConversationScreen) current).requestRefresh(true);
			((ConversationScreen) current).onShow();
		}
		else if (StringUtil.isSameContact(userName, session.getCurrentContact()
				.getName(), accountId))
		{
			boolean needPropertyForm = false;
			onOnlineStatus();
			try
			{
				needPropertyForm = ((Boolean) contactData.elementAt(7)).booleanValue();
			}
			catch (Exception e)
			{
				DebugForm.logError(this, e, "can't find XML property");
			}
			contactData.setElementAt(new Boolean(false), 7);

			if (ConfigManager.getInstance().getBoolean(accountId,
					"enablePublicIdentity", false))
			{
				// With public identity enabled, the form opens when asked for or on a first
				// sign-in, and opening it sets pendingPublicIdentity, which onRequestError checks.
				if ((needPropertyForm) || (firstTimeLogin))
				{
					Hashtable info = new Hashtable();
					info.put("properties", contactData);
					info.put("firstTimeLogin", new Boolean(firstTimeLogin));
					info.put("displayName", session.getCurrentContact()
							.getDisplayName());
					waitingForProperties = false;
					AppController.getInstance().replaceScreen(accountId, 40, info);
					AppController.getInstance().refreshScreen(accountId, 0);

					pendingPublicIdentity = true;
				}
			}
		}
	}

	/**
	 * Drops the contact's cached properties under the lock; removeAvatar, removeConversation and
	 * getMessageById all do only this.
	 */
	public final void removeCachedContact(String contactKey)
	{
		synchronized (cacheLock)
		{
			avatarCache.remove(contactKey);
		}
	}

	public final void removeAvatar(String contactKey)
	{
		removeCachedContact(contactKey);
	}

	public final void removeConversation(String contactKey)
	{
		removeCachedContact(contactKey);
	}

	public final void getMessageById(String contactKey)
	{
		removeCachedContact(contactKey);
	}

	/**
	 * Empties every cached entry.
	 */
	public final void clearAvatarCache()
	{
		avatarCache.clear();
	}

	public final void onRoomAdded(String roomKey)
	{
		StringBuffer message = new StringBuffer();
		message.append("ROOM ADDED: ").append(roomKey);

		Hashtable info = new Hashtable();
		info.put("ID", roomKey);

		NotificationManager.getInstance().clearSlot(accountId, false);
		// Navigation 36 receives the new room's key under "ID".
		Action.dispatch(new NavigationTask(accountId, 36, info));
	}

	public final void showRoomAliasDialog(String roomKey)
	{
		Hashtable params = new Hashtable();
		params.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));

		String text = Strings.getString(accountId, Strings.ROOM_ALIAS_TEXT);

		params.put("text", text);

		params.put("roomKey", roomKey);
		params.put("isAliasEditable", new Boolean(true));

		// The same params table feeds both the navigation and the notice, and the notice is hidden
		// right after posting.
		Action.dispatch(new NavigationTask(accountId, 32, params));
		NotificationManager.getInstance().postNotice(accountId, 16, true, params);

		NotificationManager.getInstance().hide(accountId);
	}

	public final void onChatroomInvitation(String invitationKey, boolean instant)
	{
		Vector invitations = session.getInvitations();
		int count = invitations.size();
		ChatRoomData invite = null;

		// Takes the first invitation whose room key matches; with none, nothing happens.
		for (int i = 0; i < count; i++)
			if (StringUtil.isSameContact(
					((ChatRoomData) invitations.elementAt(i)).getName3(),
					invitationKey, accountId))
			{
				invite = (ChatRoomData) invitations.elementAt(i);
				break;
			}

		if (invite != null)
		{
			String userName = invite.getRegion();
			StringBuffer message = new StringBuffer();
			message
					.append("Chatroom invitation received. User: ").append(
							userName).append(". Room key: ").append(
							invitationKey);

			CallLogScreen.getInstance(accountId).setPending(false);

			ChatController inviter = ChatController.getInstance();
			Contact2 contact = inviter.findOrCreateMessageSource(userName,
					accountId);
			// A contact listed without a nickname is named by his id, as in the contact list.
			String text = Strings.getFormattedString(accountId, Strings.ROOM_INVITATION_TEXT,
					StringUtil.displayName(contact), invite.getTitle());

			Hashtable info = new Hashtable();
			info.put("ROOM", invite);
			info.put("contact", userName);
			info.put("isPopup", new Boolean(true));
			info.put("text", text);
			info.put("title", Strings.getString(accountId, Strings.ROOM_INVITATION_TITLE));

			SoftKeyBar commandLine = new SoftKeyBar(new Link(Strings.getString(
					accountId, Strings.LABEL_OK), new NavigationTask(accountId, 15,
					info)), new Link(Strings.getString(accountId, Strings.LABEL_DECLINE),
					new ActionTask(accountId, 98)));

			info.put("cmdLine", commandLine);

			// An instant invitation is posted at once, and its OK command opens navigation 15 with
			// the room. Otherwise no notice is posted here.
			if (instant)
			{
				NotificationManager.getInstance().postNoticeNow(accountId, 32, info);
				return;
			}
			commandLine.leftCommand.hasTarget();
		}
	}

	/**
	 * Always clears the first-login flag, whatever flag is passed.
	 */
	public final void clearFirstTimeLogin(boolean flag)
	{
		firstTimeLogin = false;
	}

	/**
	 * Clears the first-login flag the same way clearFirstTimeLogin does.
	 */
	public final void setProfileRequired(boolean flag)
	{
		clearFirstTimeLogin(flag);
	}

	public final void markSuppressNext()
	{
		suppressNextEvent = true;
	}

	public final void onTransferError(int transactionID)
	{
		Hashtable table = new Hashtable();
		int errorCode = session.getErrorCount(transactionID);
		String errorMessage = this.session.getErrorText(errorCode);

		table.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));

		if (errorCode > 99)
			errorMessage = errorMessage + "\n(code: " + errorCode + ")";

		table.put("text", errorMessage);

		// Errors for requests recorded in pendingInvites are dropped silently and their ids
		// forgotten; all others are posted.
		if (!pendingInvites.containsKey(new Integer(transactionID)))
		{
			NotificationManager.getInstance().postNotice(accountId, 16, true, table);
			return;
		}
		pendingInvites.remove(new Integer(transactionID));
	}

	public final boolean isUploadInProgress()
	{
		return uploadInProgress;
	}

	/**
	 * Returns the upload flag.
	 */
	public final boolean isPictureSendingDisabled()
	{
		return isUploadInProgress();
	}

	/**
	 * Returns the upload flag, as isUploadInProgress does.
	 */
	public final boolean isOffline()
	{
		return isUploadInProgress();
	}

	/**
	 * The flag is set before the session takes the stream, and onUploadResult or onDownloadResult
	 * clears it.
	 */
	public final void uploadFile(String type, InputStream stream, long size,
			String filename, String recipient, long messageId)
	{
		uploadInProgress = true;
		session.uploadFile(type, stream, size, filename, recipient,
				messageId);
	}

	/**
	 * Sets the upload flag and returns the session's size check result for the boundary.
	 */
	public final int startFileUpload(String boundary)
	{
		uploadInProgress = true;
		return session.validateUploadSize(boundary);
	}

	/**
	 * Forwards the count to this account's BillingManager as a lost connection.
	 */
	public final void setPresence(int activeContacts)
	{
		BillingManager.forCommunity(accountId).onConnectionLost(activeContacts);
	}

	public final void onFileError(int transactionID)
	{
		NotificationManager.getInstance().clearSlot(accountId, false);
		// Follows the same suppression rule as onSearchResults; an error that is not suppressed
		// unwinds the account's screens before its notice is posted.
		if (suppressNextEvent)
		{
			suppressNextEvent = false;
		}
		else
		{
			int errorCode = session.getErrorCount(transactionID);
			String errorMessage = session.getErrorText(errorCode);

			Hashtable table = new Hashtable();
			AppController.getInstance().restoreScreen(accountId);
			AppController.getInstance().refreshScreen(accountId, 0);

			table.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));

			if (errorCode > 99)
				errorMessage = errorMessage + "\n(code: " + errorCode + ")";

			table.put("text", errorMessage);
			table.put("cmdLine", new SoftKeyBar(new Link(Strings.getString(
					accountId, Strings.LABEL_OK), new ActionTask(accountId, 98)),
					null));
			NotificationManager.getInstance().postNotice(accountId, 16, true, table);
		}
	}

	public final String getDescription()
	{
		// The description is the class name followed by the version tag.
		return new StringBuffer().append("CommunityController").append(
				VersionController.getVersionTag()).toString();
	}

	/**
	 * Returns true whenever readState completes; an IOException reaches the caller.
	 */
	public final boolean tryReadState(DataInputStream dataInputStream)
			throws IOException
	{
		readState(dataInputStream);
		return true;
	}

	public final void broadcastTextUpdate()
	{
		// Runs once per instance. With billing active the text goes out as a billing command;
		// otherwise screen 47 replaces the top screen of every community index from 0 to
		// communityCount - 1.
		if (!userListSent)
		{
			userListSent = true;
			Hashtable initData = new Hashtable();
			initData.put("TEXT", Strings.getString(Strings.BROADCAST_TEXT));

			if (BillingManager.isBillingActive())
			{
				BillingManager.sendBillingCommand(accountId, 47, initData, 1);
				return;
			}
			for (int communityIndex = 0; communityIndex < AppController.communityCount; communityIndex++)
			{
				AppController.getInstance().replaceScreen(communityIndex,
						47, initData);
				AppController.getInstance()
						.refreshScreen(communityIndex, 0);
			}
		}
	}

	public final void onLoginError(int transactionID)
	{
		Hashtable hashtable = new Hashtable();
		int errorCode = session.getErrorCount(transactionID);
		String errorMessage = this.session.getErrorText(errorCode);

		if (errorCode > 99)
			errorMessage = errorMessage + "\n(code: " + errorCode + ")";

		// Unlike onRequestError, the APN hint is added for the network-unavailable code whatever
		// the APN alert setting is.
		if (errorCode == ErrorCodes.NETWORK_UNAVAILABLE)
		{
			String toFind = Strings.getString(Strings.APN_SETTINGS_NAME);
			errorMessage = errorMessage + Strings.getFormattedString(-1, Strings.APN_SETTINGS_HINT, toFind);
		}

		hashtable.put("title", Strings.getString(accountId, Strings.COMMUNITY_NAME));
		hashtable.put("text", errorMessage);

		// The notice is posted without a command line, then screen 2 is shown as in the 403 branch
		// of onRequestError.
		NotificationManager.getInstance().clearSlot(accountId, false);
		NotificationManager.getInstance().postNotice(accountId, 16, false, hashtable);

		boolean autoReset = ConfigManager.getInstance().getBoolean(accountId,
				"resetLoginScreenValuesOnLoginFailure", false);

		if (autoReset)
		{
			AppController.getInstance().getCommunity(accountId).setLoginPending(false);
			AppController.getInstance().getCommunity(accountId).setHasNickname(false);
		}

		AppController.getInstance().showScreen(accountId, 2);
		AppController.getInstance().refreshScreen(accountId, 0);
	}
}
