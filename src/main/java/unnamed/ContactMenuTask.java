/*
 * Builds a MenuLayer for the mode number given at construction and, when run, shows it through
 * ScreenManager. Each mode picks its entries from ConfigManager flags, the account's community
 * data, ChatController state and the current form, and leaves null in a slot for any entry it does
 * not offer. Contact, status, own-status and add-contact item lists are cached per account in
 * static arrays. Some modes therefore need an earlier call to fill a list: mode 6 reads what mode
 * 4 stored, mode 16 reads what buildOwnStatusItems stored, and modes 15 and 17 reuse the contact
 * list unless the argument marks a search. Submenu entries wrap new ContactMenuTask instances with
 * other modes, so menus chain by creating more tasks.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Action that builds list menu and shows it afterwards.
 */
public final class ContactMenuTask extends Action {
	/**
	 * Selects the branch of createMenu that builds the menu. It is set once in the constructor.
	 */
	private int mode;
	/**
	 * Optional payload whose expected type depends on mode: a MenuLayer for 14, a Hashtable for
	 * 15, 17 and 26, a Contact2 for 18, and a String key for 28. It stays null with the
	 * two-argument constructor.
	 */
	private Object argument;
	private int accountId;
	
	/**
	 * Per-account cache indexed by accountId, so account ids must stay below
	 * AppController.communityCount. buildContactItems replaces the entry; buildContactMenu and
	 * getMenuItemText read it.
	 */
	private static Vector[] contactMenuItems = 
	new Vector[AppController.communityCount];
	
	/**
	 * Filled lazily by getStatusItems, once per account. Nothing in this class clears it, so later
	 * config changes are not picked up.
	 */
	private static Vector[] statusItems = 
	new Vector[AppController.communityCount];
	/**
	 * Replaced on every buildOwnStatusItems call and read by mode 16 and getOwnStatusItemText.
	 */
	private static Vector[] ownStatusItems = 
	new Vector[AppController.communityCount];
	/**
	 * Rebuilt only in mode 4 when modeAddMenu is on; mode 6 reads it without rebuilding.
	 */
	private static Vector[] groupMenuItems = 
	new Vector[AppController.communityCount];
	
	/**
	 * The paste entry appears only when either this flag or otherConditionFlag is true. Both must
	 * be set before createMenu runs, because createMenu calls createOptionalItem while it builds.
	 */
	private boolean conditionFlag = false;
	private boolean otherConditionFlag = false;
	
	/**
	 * Built per instance and placed last in modes 1, 2, 4 and 11. Its label is Strings.MAIN_MENU
	 * for the account.
	 */
	private DialogScreen footerItem;

	public ContactMenuTask(int id, int accId) {
		super(false);
		mode = id;
		accountId = accId;
		footerItem = new DialogScreen(new ActionTask(accountId, 73),
				Strings.get(accId, Strings.MAIN_MENU));
	}

	/**
	 * Delegates to the two-argument constructor first, so footerItem is already built when the
	 * argument is stored.
	 */
	public ContactMenuTask(int id, Object argument, int accId) {
		this(id, accId);
		this.argument = argument;
	}

	
	/**
	 * Returns null for unknown modes, for mode 14 without a usable argument, for mode 20 when the
	 * current form is not a ProfileInfo, and for modes 6, 15, 17 and 16 when their cached list is
	 * empty. run shows nothing in those cases.
	 */
	public final MenuLayer createMenu() {
		BaseScreen2 screen;
		MenuLayer menu = null;
		screen = AppController.getScreen(accountId);
		// Only modes 4 and 11 can turn this false. Any other own-contact status leaves it true.
		boolean onlineCommandsAllowed = true;
		switch (mode) {
		case 1:
			menu = new MenuLayer(new DialogScreen[] { footerItem });
			break;
		case 2:
			menu = new MenuLayer(new DialogScreen[] { footerItem });
			break;
		case 3:
			menu = new MenuLayer(new DialogScreen[] {
					createOptionalItem(),
					new DialogScreen(new ResultAction("SIGNIN"),
							Strings.get(accountId, Strings.SIGN_IN)) });
			break;
		// Main menu. The help entry carries Strings.HELP_MAIN_MENU, and the slot order below is
		// fixed.
		case 4: {
			boolean isCarousel = ConfigManager.getInstance().getBoolean(
					"DisplayContactCarousel", false);
			boolean isUserCarousel = ConfigManager.getInstance()
					.getBoolean("DisplayUserCarousel", false);
			boolean markingMessagesAsReadEnabled = ConfigManager
					.getInstance().getBoolean(accountId,
							"globalUnreadMsgIndicator", true);
			DialogScreen markMessagesAsReadItem = null;
			if (markingMessagesAsReadEnabled) {
				ChatController.getInstance();
				if (ChatController.getTotalUnreadCount(accountId) > 0) {
					markMessagesAsReadItem = new DialogScreen(
							new ActionTask(this.accountId, 65),
							Strings.get(accountId, Strings.MARK_ALL_READ));
				}
			}
			
			// Own status 5 or 2 takes enableSendingWhenInvisible (default true); every other
			// status leaves sending allowed. Example: status 2 with the flag set false hides both
			// send entries below.
			if(AppController.getCommunityData(accountId).getOwnContact().getStatus() != 5) {
				if(AppController.getCommunityData(accountId).getOwnContact().getStatus() == 2)
					onlineCommandsAllowed = ConfigManager.
								getInstance().getBoolean(accountId,
								"enableSendingWhenInvisible", true);
			}
			else
				onlineCommandsAllowed = ConfigManager.getInstance()
								.getBoolean(accountId,
										"enableSendingWhenInvisible", true);
			
			boolean isGroupChatOption = false;
			ChatController.getInstance();
			// Group chat needs rooms enabled plus either private or public chat. Both flags
			// default to false here, while mode 8 reads them with default true.
			if ((ChatController.isRoomsEnabled(accountId))
					&& (ConfigManager.getInstance().getBoolean(accountId,
							"enablePrivateChat", false) || ConfigManager
							.getInstance().getBoolean(accountId,
									"enablePublicChat", false))) {
				isGroupChatOption = true;
			}
			BaseScreen form = ScreenManager.getInstance().getCurrentForm();
			if(form instanceof CallLogScreen) {
				CallLogScreen log = (CallLogScreen) ScreenManager
				.getInstance().getCurrentForm();
				// no contact options while the call log has no contact selected
				if(log.getSelectedEntry() == null
						|| !(log.getSelectedEntry() instanceof Contact2)) {
					// Forcing this true drops the contact options entry below, the same way the
					// carousel setting would.
					isCarousel = true;
				}
			}
			
			// With modeAddMenu on, the add-contact entry becomes a submenu that uses mode 6 over
			// the list built here. Without the flag it is a direct navigation entry.
			boolean modeAddGroupMenu = 
				ConfigManager.getInstance().
				getBoolean(accountId, "modeAddMenu", false);
			DialogScreen addContactItem=null;
			if(modeAddGroupMenu) {
				int accId = accountId;
				// The list is recreated on every mode 4 build, so entries whose flags were
				// switched off do not linger.
				groupMenuItems[accId] = new Vector();
				boolean addContactByMessengerId = ConfigManager.getInstance().
				getBoolean(accId, "enableAddContactByMessengerId", false);
				if (addContactByMessengerId)
					groupMenuItems[accId].addElement(new DialogScreen(
						new NavigationTask(accId, 42),
						Strings.get(accId,
								Strings.ADD_BY_MESSENGER_ID)));
				boolean addContactByMobileNumber = ConfigManager.
				getInstance().getBoolean(accId, "enableAddContactByMobileNumber", false);
				if (addContactByMobileNumber) {
					String addMobileNumberText = Strings.get(accId,
							Strings.ADD_BY_MOBILE_NUMBER);
					groupMenuItems[accId].addElement(new DialogScreen(
							new NavigationTask(accId, 34),
							addMobileNumberText,
							34));
				}
				if (ConfigManager.getInstance().getBoolean(accId,
						"enableImportAddressBook", true)) {
					// The import entry also needs the microedition.pim.version system property,
					// which is present only when the JSR 75 PIM API is available.
					if(System.getProperty("microedition.pim.version") != null)
						groupMenuItems[accId].addElement(new DialogScreen(
								new NavigationTask(accId, 27),
								Strings.get(accId,
										Strings.IMPORT_ADDRESS_BOOK)));
				}
				if (ConfigManager.getInstance().getBoolean(accId,
						"searchContacts", true)) {
					groupMenuItems[accId].addElement(new DialogScreen(
							new NavigationTask(accId, 28),
							Strings.get(accId,
									Strings.SEARCH_CONTACTS)));
				}
				int oneItem = 0;
				if(groupMenuItems[accountId] != null)
					oneItem = groupMenuItems[accountId].size();
				// With no entries, addContactItem stays null and no add entry is shown. Example:
				// all flags false and no PIM property gives size 0.
				if (oneItem > 0) 	
					addContactItem = (new DialogScreen(new ContactMenuTask(6, accountId),
					Strings.get(accountId, Strings.ADD_CONTACT),
					-1, 2));
			} else {
				addContactItem = new DialogScreen(
					new NavigationTask(accountId, 7),
					Strings.get(accountId, Strings.ADD_CONTACT));
			}
			boolean isBlockingAllowed = ConfigManager.getInstance().getBoolean(accountId,
					"enableBlockContact", true);
			DialogScreen temporaryDataItem;
			ChatController.getInstance();
			// Offered only when ChatController reports at least one entry for the account.
			if(ChatController.countEntries(accountId) > 0) {
				temporaryDataItem = new DialogScreen(
					new ActionTask(accountId, 15),
					Strings.get(accountId,
							Strings.TEMPORARY_DATA));
			}
			else temporaryDataItem = null;
			// Conditional entries resolve to null when their condition fails. The two bare nulls
			// are unconditional empty slots.
			menu = new MenuLayer(new DialogScreen[] {
					null,
					markMessagesAsReadItem,
					addContactItem,
					(isCarousel ? null
							: new DialogScreen(
									new ContactMenuTask(15, accountId),
									Strings.get(accountId,
											Strings.CONTACT_OPTIONS),
									-1, 2)),
					(isUserCarousel ? null
							: new DialogScreen(
									new ContactMenuTask(16, accountId),
									Strings.get(accountId,
											Strings.USER_OPTIONS),
									-1, 2)),
					(isGroupChatOption ? (new DialogScreen(new ContactMenuTask(
							8, accountId),
							Strings.get(accountId, Strings.GROUP_CHAT),
							-1, 2)) : null),
					(!ConfigManager.getInstance().getBoolean(accountId,
							"sendMessageTo", true) || !onlineCommandsAllowed) ? null
							: new DialogScreen(
									new NavigationTask(accountId, 8),
									Strings.get(accountId,
											Strings.SEND_MESSAGE_TO)),
											
					(!ConfigManager.getInstance().getBoolean(accountId,
							"enableSendMessageToMany", true)
							|| !onlineCommandsAllowed || CallLogScreen
							.getInstance(accountId).getCount() <= 1) ? null
							: new DialogScreen(
									new NavigationTask(accountId, 22),
									Strings.get(accountId,
											Strings.SEND_TO_MANY)),
					null,
					createOptionalItem(),
					new DialogScreen(
							new NavigationTask(accountId, 10),
							Strings.getDefault(Strings.OPTIONS)),
					(!isBlockingAllowed ? null
							: new DialogScreen(
									new NavigationTask(accountId, 17),
									Strings.get(accountId,
											Strings.BLOCKED_CONTACTS))),temporaryDataItem,
					new DialogScreen(
							new NavigationTask(accountId, 9),
							Strings.get(accountId,
									Strings.TOOLS)),
					new DialogScreen(
							new ActionTask(
									accountId,
									14,
									Strings.get(accountId,
											Strings.HELP_MAIN_MENU)),
							Strings.get(accountId,
									Strings.HELP)),
					new DialogScreen(
							new ActionTask(accountId, 12),
							Strings.get(accountId,
									Strings.ABOUT)), footerItem },
					0, 0);
			break;
		}

		case 6: {
			// Relies on groupMenuItems for this account having been filled by a mode 4 build with
			// modeAddMenu on.
			menu = buildGroupMenu(accountId);
			break;
		}
		// Group chat submenu, reached from mode 4. Its three slots are public, private and
		// invitation history, and each may be null.
		case 8: {
			 DialogScreen publicItem=null;
			 if(ConfigManager.getInstance().getBoolean(accountId,
					 "enablePublicChat", true)) {
				 int groupChatOption = ConfigManager.getInstance().
				 getInt(accountId, "publicChatMenuOptions", 3);
				 // publicChatMenuOptions selects the form of the public entry: 1 runs an action, 2
				 // navigates, 3 (the default) opens the mode 29 submenu. Any other value gives no
				 // public entry.
				 switch(groupChatOption) {
				 	case 1:
				 		publicItem = new DialogScreen(new ActionTask(accountId, 64), 
				 			Strings.get(accountId, Strings.PUBLIC_CHATS)
				 		);
				 		break;
				 	case 2:
			            publicItem = new DialogScreen(new NavigationTask(accountId, 29), 
			            Strings.get(accountId, Strings.PUBLIC_CHATS));
			            break;
			        case 3:
			            publicItem = new DialogScreen(new ContactMenuTask(29, accountId),
			            Strings.get(accountId, Strings.PUBLIC_CHATS), -1, 2);
			            break;
			        default:
			            break;
				 }
			 }
			 DialogScreen privateItem=null;
			 if(ConfigManager.getInstance().getBoolean(accountId,
					 "enablePrivateChat", true)) {
				 // Private chat is offered only when getPrivateRoomCount(false, false) is above
				 // zero.
				 if(AppController.getCommunityData(accountId).getPrivateRoomCount(false, false) > 0)
					 privateItem = new DialogScreen(new ActionTask(accountId, 32),
					Strings.get(accountId, Strings.PRIVATE_CHAT));
			 }
			 DialogScreen historyItem=null;
			 // History needs a non-empty invitation history and enableInvitationsHistory. The size
			 // check runs first.
			 if(AppController.getCommunityData(accountId).getInvitationHistory().size() > 0)
				 if(ConfigManager.getInstance().getBoolean(accountId, 
						 "enableInvitationsHistory", true))
					historyItem = new DialogScreen (new NavigationTask(accountId, 46), 
							Strings.get(accountId, Strings.INVITATIONS_HISTORY));
			menu = new MenuLayer(new DialogScreen[] {
						 publicItem,
						 privateItem,
						 historyItem
			 });
			
			break;
		}
		case 9: {
			// The account's current screen must be a ConversationScreen, or the cast throws
			// ClassCastException.
			menu = ((ConversationScreen) screen).buildItems();
			break;
		}
		case 10: {
			menu = new MenuLayer(new DialogScreen[] {
					 new DialogScreen(new ResultAction("EDIT"), Strings.get(accountId,	Strings.EDIT)),
					 new DialogScreen(new ResultAction("BACK"), Strings.get(accountId,
									Strings.BACK)
							)
			  },
			0, 1);
			break;
		}
		case 11: {
			// Same status rule as mode 4, applied to the user menu's two send entries.
			if(AppController.getCommunityData(accountId).getOwnContact().getStatus() != 5) {
				if(AppController.getCommunityData(accountId).getOwnContact().getStatus() == 2)
					onlineCommandsAllowed = ConfigManager.
								getInstance().getBoolean(accountId,
								"enableSendingWhenInvisible", true);
			}
			else
				onlineCommandsAllowed = ConfigManager.getInstance()
								.getBoolean(accountId,
										"enableSendingWhenInvisible", true);
			
			boolean isUserCarousel = ConfigManager.getInstance()
					.getBoolean("DisplayUserCarousel", false);
			// The user options entry opens the mode 16 own-status submenu unless the user carousel
			// is displayed.
			DialogScreen userCarouselItem = (isUserCarousel ? null
					: new DialogScreen(
							new ContactMenuTask(16, accountId),
							Strings.get(accountId,
									Strings.USER_OPTIONS), 
							-1, 2));
			DialogScreen sendToItem = (!ConfigManager.getInstance().getBoolean(accountId,
					"sendMessageTo", true) || !onlineCommandsAllowed) ? null
					: new DialogScreen(
							new NavigationTask(accountId, 8),
							Strings.get(accountId,
									Strings.SEND_MESSAGE_TO));
			DialogScreen sendToManyItem = (!ConfigManager.getInstance().getBoolean(accountId,
					"enableSendMessageToMany", true)
					|| !onlineCommandsAllowed || CallLogScreen
					.getInstance(accountId).getCount() <= 1) ? null
					: new DialogScreen(
							new NavigationTask(accountId, 22),
							Strings.get(accountId,
									Strings.SEND_TO_MANY));
			DialogScreen temporaryDataItem;
			ChatController.getInstance();
			if(ChatController.countEntries(accountId) > 0) {
				temporaryDataItem = new DialogScreen(
					new ActionTask(accountId, 15),
					Strings.get(accountId,
							Strings.TEMPORARY_DATA));
			}
			else temporaryDataItem = null;
			menu = new MenuLayer( new DialogScreen[] {
					userCarouselItem,
					sendToItem,
					sendToManyItem,
					temporaryDataItem,
                    new DialogScreen(
							new NavigationTask(accountId, 9),
							Strings.get(accountId,
									Strings.TOOLS)),
					new DialogScreen(
							new ActionTask(accountId,
									14,
									Strings.get(accountId,
											Strings.HELP_USER_MENU)),
							Strings.get(accountId,
									Strings.HELP)),
					new DialogScreen(
							new ActionTask(accountId, 12),
							Strings.get(accountId,
									Strings.ABOUT)), footerItem },
			0, 0); 
			break;
		}
		case 13: {
			menu = new MenuLayer( new DialogScreen[] {
					new DialogScreen(
							new ActionTask(accountId, 20),
							Strings.get(accountId,
									Strings.EDIT_PROFILE))});
			break;
		}
		case 14:
			// Shows a menu prepared by the caller. A non-MenuLayer argument fails the cast, and
			// the catch leaves menu null.
			try {
				if (argument != null) {
					menu = (MenuLayer) argument;
					break;
				}
				menu = null;
				break;
			} catch (Exception e) {
				break;
			}
		case 15:
		case 17: {
			Hashtable hash;
			boolean isSearchResult = false;
			Contact2 contact = null;
			// A given argument must map isSearch to a Boolean; contact may be missing. Example:
			// isSearch true rebuilds the short search list, while false or no argument reuses the
			// cached full list.
			if (argument != null) {
				hash = (Hashtable) argument;
				isSearchResult = ((Boolean) hash.get("isSearch"))
						.booleanValue();
				contact = (Contact2) hash.get("contact");
			}

			menu = buildContactMenu(accountId, contact, isSearchResult);
			break;
		}
		case 16:
			menu = buildOwnStatusMenu(accountId);
			break;
		// Search result menu. The argument must be a Contact2, and it is wrapped with isSearch
		// true so the mode 15 child rebuilds from the add branch of buildContactItems.
		case 18: {
			boolean isCarousel = ConfigManager.getInstance().getBoolean(
					"DisplayContactCarousel", false);

			Hashtable hash = new Hashtable();
			hash.put("isSearch", new Boolean(true));
			hash.put("contact", argument);
			String contactID = ((Contact2) argument).getId();
			String contactListOperation;
			// The submenu label follows list membership: contact options for members, user options
			// otherwise.
			if(AppController.getCommunityData(accountId).isInContactList(contactID)) {
				contactListOperation = Strings.get(accountId,
							Strings.CONTACT_OPTIONS);	
			} else {
				contactListOperation = Strings.get(accountId,
						Strings.USER_OPTIONS);
			}
			menu = new MenuLayer(
					new DialogScreen[] {
							(isCarousel ? null
							: new DialogScreen(
									new ContactMenuTask(15, hash, accountId),
											contactListOperation, -1, 2)),
							new DialogScreen(
									new NavigationTask(accountId, 28),
									Strings.get(accountId, Strings.SEARCH)),
							new DialogScreen(
									new NavigationTask(accountId, 5),
									Strings.get(accountId,
											Strings.CLOSE)) },
					0, 1);
			break;
		}
		case 19: {
			menu = new MenuLayer(new DialogScreen[] {
					new DialogScreen(
							new ResultAction("JOIN"),
							Strings.get(accountId,
									Strings.JOIN)),
					new DialogScreen(
							new NavigationTask(accountId, 29),
							Strings.get(accountId,
									Strings.SEARCH)),
					new DialogScreen(
							new NavigationTask(accountId, 5),
							Strings.get(accountId,
									Strings.CLOSE)) },
			0, 1);
			break;
		}
		case 20: {
			// Only a ProfileInfo form gets a menu. That form object is handed to each of the three
			// actions.
			if(ScreenManager.getInstance().getCurrentForm() instanceof ProfileInfo) {
				ProfileInfo form = (ProfileInfo)ScreenManager
					.getInstance().getCurrentForm();
				menu = new MenuLayer(new DialogScreen[] {
						new DialogScreen(
								new ActionTask(accountId, 52, form),
										Strings.get(accountId,
												Strings.REGISTER)),
						new DialogScreen(
								new ActionTask(accountId, 53, form),
								Strings.get(accountId,
										Strings.UNREGISTER)),
						new DialogScreen(
								new ActionTask(accountId,
										17, form), Strings.get(accountId,
												Strings.DELETE))},
				0, 1);
			}
			break;
		}
		case 21:
		case 22: {
			// Despite its name, this holds the Strings.ADD label used for the ADD result entry.
			String login = Strings.get(accountId, Strings.ADD);
			menu = new MenuLayer(new DialogScreen[] {
					new DialogScreen(
							new ResultAction("ADD"),
									login),
					null,
					createOptionalItem(),
					new DialogScreen(
							new ActionTask(accountId,
									14,
									Strings.get(accountId, Strings.HELP_ADD)),
							Strings.get(accountId,
									Strings.HELP)) });
			break;
		}
		case 23:
			// The account's current screen must be a ChatScreen, which supplies its own command
			// menu.
			menu = ((ChatScreen) screen).getCommands();
			break;
		case 24: {
			// Picture submenu, opened from the send-picture contact entry. Both entries use global
			// flags that default to false, so with neither set every slot is null.
			menu = new MenuLayer( new DialogScreen[] {
					(ConfigManager.getInstance().getBoolean(
							"enableCameraCapture", false) ? new DialogScreen(new ActionTask(
									accountId, 39),
									Strings.get(accountId,
											Strings.CAPTURE_PHOTO))
									: null),
					(ConfigManager.getInstance().getBoolean(
							"enablePictureViewer", false) ? new DialogScreen(
									new NavigationTask(accountId, 37),
											Strings.get(accountId,
													Strings.BROWSE_PICTURES)) : null) },
			0, 1);
			break;
		}
		case 25: {
			menu = new MenuLayer( new DialogScreen[] {
					new DialogScreen(
							new ActionTask(accountId, 41),
							Strings.get(accountId,
									Strings.CLEAR_AFTER_USE)),
					new DialogScreen(
							new ActionTask(accountId, 22),
							Strings.get(accountId,
									Strings.SEND)) },
			 0, 0);
			break;
		}
		case 26: {
			// The argument must map text to a String and style to an Integer. The style is passed
			// as MenuLayer's last argument.
			Hashtable hash = (Hashtable) argument;
			String msg = (String) hash.get("text");
			int style = ((Integer) hash.get("style")).intValue();

			DialogScreen selectBodyItem = null;
			DialogScreen sendSMSItem = null;
			DialogScreen replySMSItem = null;
			DialogScreen openUrl = null;

			// A URL takes precedence: the select entry is only built when no URL was found and a
			// selectable span exists.
			if (StringUtil.containsUrl(accountId, msg)) {
				openUrl = new DialogScreen(
						new ActionTask(accountId, 24, msg),
						Strings.get(accountId,
								Strings.OPEN_URL));
			} else if (StringUtil.indexOfSelectable(msg, 0, msg.length()) != -1) {
				selectBodyItem = (new DialogScreen(
						new ActionTask(accountId, 51, msg),
						Strings.get(accountId, Strings.SELECT)));
			}

			// When the first element returned by findPhoneNumber is 0, the extracted number goes
			// to both the call entry and, if EnableConvSms allows, the SMS entry.
			if (StringUtil.findPhoneNumber(msg, 0, msg.length())[0] == 0) {
				String rawMessage = StringUtil.extractPhoneNumber(msg);

				sendSMSItem = (new DialogScreen(
						new ActionTask(accountId, 49, rawMessage),
						Strings.get(accountId, Strings.CALL)));

				if (ConfigManager.getInstance().getBoolean(
						"EnableConvSms", true)) {
					replySMSItem = (new DialogScreen(
							new ActionTask(accountId, 50, rawMessage),
							Strings.get(accountId, Strings.SEND_SMS)));
				}

				ConfigManager.getInstance().getBoolean(accountId,
		    			"enableSendMMS", false);
				ConfigManager.getInstance();
			}
			menu = new MenuLayer( new DialogScreen[] {
					openUrl,
					selectBodyItem,
					sendSMSItem,
					replySMSItem,
					null
			},
			0, style);
			break;
		}

		case 27: {
			if (!ConfigManager.getInstance().getBoolean("mandatoryT9",
					false)) {
				String psLabel;
				if (T9TextInput.isT9Enabled()) {
					psLabel = Strings.get(accountId, Strings.PREDICTIVE_OFF);
				} else {
					psLabel = Strings.get(accountId, Strings.PREDICTIVE_ON);
				}
				new DialogScreen(
						new ActionTask(accountId, 54),
						psLabel);
			}
			// Only a SendToManyScreen supplies a right command entry; any other form leaves that
			// slot null.
			BaseScreen current = ScreenManager.getInstance()
					.getCurrentForm();
			DialogScreen rightCommandItem = null;

			if (current instanceof SendToManyScreen)
				rightCommandItem = ((SendToManyScreen) current)
						.getRightCommandItem();

			menu = new MenuLayer( new DialogScreen[] {
					rightCommandItem,
					new DialogScreen(
							new ActionTask(accountId, 55),
							Strings.get(accountId,
									Strings.FILE_TRANSFER)),
					new DialogScreen(
							new ResultAction("QUICK_TEXT"),
							Strings.get(accountId,
									Strings.QUICK_TEXT)),
					new DialogScreen(
							new ResultAction("BACK"),
							Strings.get(accountId,
									Strings.BACK)) });
			break;
		}
		case 28: {
			// The argument must be the request's contact key String, passed unchanged to every
			// action.
			String contactKey = (String) argument;
			DialogScreen acceptItem = null;
			// Accept is hidden when the requester is already a contact; Deny is always offered so
			// the request can still be answered.
			if (!CommunityUIHandler.showErrorFlag) {
				acceptItem = new DialogScreen(
						new ActionTask(accountId, 58, contactKey),
						Strings.get(accountId, Strings.ACCEPT));
			}
			// Allow and ignore are opt-in per account and default to false.
			DialogScreen allowItem = null;
			if (ConfigManager.getInstance().getBoolean(accountId,
					"showAllowOption", false)) {
				allowItem = new DialogScreen(
						new ActionTask(accountId, 59, contactKey),
						Strings.get(accountId, Strings.ALLOW));
			}
			DialogScreen denyItem = new DialogScreen(
					new ActionTask(accountId, 60, contactKey),
					Strings.get(accountId, Strings.DENY));
			DialogScreen ignoreItem = null;
			if (ConfigManager.getInstance().getBoolean(accountId,
					"showIgnoreOption", false)) {
				ignoreItem = new DialogScreen(
						new ActionTask(accountId, 61, contactKey),
						Strings.get(accountId, Strings.IGNORE));
			}
			menu = new MenuLayer(new DialogScreen[] {
					acceptItem,
					allowItem,
					denyItem,
					ignoreItem });
			// The pending notice is finished while the menu is being built, before run shows it.
			NotificationManager.getInstance().finishNotice(accountId);
			break;
		}
		// Also reached from mode 8 when publicChatMenuOptions is 3.
		case 29: {
			menu = new MenuLayer(new DialogScreen[] {
					new DialogScreen(
							new ActionTask(accountId, 64),
							Strings.get(accountId,
									Strings.POPULAR_CHATS)),
					new DialogScreen(
							new NavigationTask(accountId, 29),
							Strings.get(accountId,
									Strings.SEARCH_CHATS)) });
			break;
		}
		case 30: {
			// Built through MenuLayer's account constructor with no item array.
			menu = new MenuLayer( accountId, null, 0, 1);
			
			break;
		}
		case 31: {
			menu = new MenuLayer(new DialogScreen[] {
					null,
					createOptionalItem(),
					new DialogScreen(new ResultAction("SAVE"),
							Strings.get(accountId, Strings.SAVE)) },
					0, 1);
			break;
		}
		case 32: {
			menu = new MenuLayer(accountId, new DialogScreen[] {
					null,
					createOptionalItem(),
					new DialogScreen(new ResultAction("SEND"),
							Strings.get(accountId, Strings.SEND)) },
					0, 0);
			break;
		}
		default:
			break;
		}
		return menu;
	}

	/**
	 * Uses transition 5, or 0 when the split command line style is active. A null menu is never
	 * handed to ScreenManager.
	 */
	public final void run() {
		MenuLayer menu;
		if ((menu = createMenu()) != null) {
			int transition = 5;
			if (StyleManager.isSplitCmdLine()) {
				transition = 0;
			}
			ScreenManager.getInstance().setScreenTransition(menu, transition);
		}
	}

	/**
	 * forceRebuild is passed as buildContactItems' add parameter, giving the short search list.
	 * Otherwise the cached list is reused, so it must have been filled before, for example by
	 * getContactMenuItems. Items are copied into an array in list order.
	 */
	private static MenuLayer buildContactMenu(int accountId,
			Contact2 contact, boolean forceRebuild) {

		if (forceRebuild) {
			contactMenuItems[accountId] = buildContactItems(accountId,
					contact, true);
		}
		if (contactMenuItems[accountId].size() > 0) {
			DialogScreen[] menuElements = new DialogScreen[contactMenuItems[accountId]
					.size()];
			for (int i = 0; i < menuElements.length; i++) {
				menuElements[i] = ((DialogScreen) contactMenuItems[accountId]
						.elementAt(i));
			}
			return new MenuLayer( menuElements,
					0,
					1);
		}

		return null;
	}

	/**
	 * Uses the same copy pattern over the add-contact list. The entry must already exist from a
	 * mode 4 build with modeAddMenu on, or the size call meets null.
	 */
	private static MenuLayer buildGroupMenu(int accountId) {
		if (groupMenuItems[accountId].size() > 0) {
			DialogScreen[] menuElements = new DialogScreen[groupMenuItems[accountId]
					.size()];
			for (int i = 0; i < menuElements.length; i++) {
				menuElements[i] = ((DialogScreen) groupMenuItems[accountId]
						.elementAt(i));
			}
			return new MenuLayer(menuElements, 0, 1);
		}

		return null;
	}
	
	/**
	 * Builds the full list for the contact. It also replaces the cache, so a later mode 15 build
	 * without a search shows this same list.
	 */
	public static Vector getContactMenuItems(int accountId, Contact2 contact) {
		return buildContactItems(accountId, contact, false);
	}

	/**
	 * Has three outcomes: a full list when contact is non-null and add is false, a short list when
	 * add is true, and an empty list when contact is null. Every path replaces the account's cache
	 * entry and returns that same Vector instance.
	 */
	private static Vector buildContactItems(int accountId, Contact2 contact, boolean add) {
		String label;
		if (contact != null && !add) {
			String sn = contact.getId();
			boolean isInContactList = AppController.getCommunityData(accountId)
					.isInContactList(sn);
			boolean canSendMessage = ChatController.canSendToContact(
					contact, accountId);

			contactMenuItems[accountId] = new Vector();
			// A pending contact gets status, then delete (members) or add to list (non-members),
			// then reply or start chat.
			if (AppController.getCommunityData(accountId)
					.isPendingContact(sn)) 
			{
				if (isInContactList) {
					label = Strings.get(accountId,
									Strings.CONTACT_STATUS);
				}
				else {
					label = Strings.get(accountId,
									Strings.USER_STATUS);	
				}
				contactMenuItems[accountId].addElement(new DialogScreen(
						new ActionTask(accountId, 13, contact),
						label, 13));

				String replyItemTitle;
				if (isInContactList) {
					replyItemTitle = Strings.get(accountId,
							Strings.REPLY);
					contactMenuItems[accountId].addElement(new DialogScreen(
							new ActionTask(accountId, 6, contact),
							Strings.get(accountId,
									Strings.DELETE_CONTACT), 6));
				} else {
					replyItemTitle = Strings.get(accountId,
							Strings.START_CHAT);
					contactMenuItems[accountId].addElement(new DialogScreen(
							new ActionTask(accountId, 19, contact),
							Strings.get(accountId,
									Strings.ADD_TO_LIST), 
									17));
				}
				contactMenuItems[accountId].addElement(new DialogScreen(
						new ActionTask(accountId, 8, contact),
						replyItemTitle, 
						8));
			} 
			else 
			{
				// Chat is offered if sending is allowed or a last message exists. Example: a
				// contact that cannot receive messages but has history still gets the chat entry.
				if (canSendMessage || contact.getLastMessage() != null) {
					contactMenuItems[accountId].addElement(new DialogScreen(
							new ActionTask(accountId, 10, contact),
							Strings.get(accountId,
									Strings.CHAT), 10));
				}
				
				if (isInContactList) {
					label = Strings.get(accountId,
							Strings.CONTACT_STATUS);
					
					ChatController.getInstance();
					// The send picture submenu (mode 24) is only added for list members that
					// ChatController accepts for pictures.
					if(ChatController.canSendPicture(accountId, contact)) {
						contactMenuItems[accountId].addElement(
								new DialogScreen(
										new ContactMenuTask(24,
												accountId),
										Strings.get(accountId,
												Strings.SEND_PICTURE), 
												-1, 2));
					}
				} else {
					label = Strings.get(accountId,
							Strings.USER_STATUS);	
				}
				contactMenuItems[accountId].addElement(new DialogScreen(
						new ActionTask(accountId, 13, contact),
						label, 13));
				
				if (isInContactList) {
					contactMenuItems[accountId].addElement(new DialogScreen(
							new ActionTask(accountId, 6, contact),
							Strings.get(accountId,
									Strings.DELETE_CONTACT), 6));
				}
				
				// Block needs both enableBlockContact and enableBlockWithoutDelete. Block and
				// delete needs enableBlockContact and membership only.
				boolean isBlockingAllowed = ConfigManager.getInstance()
				.getBoolean(accountId, "enableBlockContact", true);
				if(isBlockingAllowed) {
					boolean isBlockingWithoutDeleteAllowed = ConfigManager.getInstance()
					.getBoolean(accountId, "enableBlockWithoutDelete", true);
					
					if(isBlockingWithoutDeleteAllowed)
						contactMenuItems[accountId].addElement(new DialogScreen(
							new ActionTask(accountId, 7, contact),
							Strings.get(accountId,
									Strings.BLOCK), 7));
					
					if(isInContactList)
						contactMenuItems[accountId].addElement(new DialogScreen(
							new ActionTask(accountId, 9, contact),
							Strings.get(accountId,
									Strings.BLOCK_AND_DELETE), 9));
				}
				boolean isContactRenameEnabled = ConfigManager.getInstance().getBoolean(accountId, 
				"enableRenameContact", false);
				if((isInContactList) && (isContactRenameEnabled)) {
					String renameLabel = Strings.get(accountId,
							Strings.RENAME);
					// The rename navigation receives the contact under the key contact.
					Hashtable toRename = new Hashtable();
					toRename.put("contact", contact);
					contactMenuItems[accountId].addElement(new DialogScreen(
								new NavigationTask(accountId, 33, toRename),
								renameLabel, 33));
				}
				boolean isCallableContact = ConfigManager.
				getInstance().getBoolean(accountId, "enableCallContact", false);
				boolean isSendSMSToContact = ConfigManager.
				getInstance().getBoolean(accountId, "enableSendSMSToContact", false);
				ConfigManager.getInstance().getBoolean(accountId, "enableSendMMS", false);
				ConfigManager.getInstance();
				String number = contact.getCallNumber();
				// The call entry needs enableCallContact and a non-empty call number.
				if((isCallableContact)&&(number!= null && !number.equals(""))) {
					contactMenuItems[accountId].addElement(
					new DialogScreen(
									new ActionTask(accountId, 49, number),
									Strings.get(accountId,
											Strings.CALL))
								);
				}
				String smsNumber = contact.getSmsNumber();
				if((isSendSMSToContact)&&(smsNumber!=null &&!smsNumber.equals(""))) {
					// The SMS entry passes the contact id under contactKey, not the SMS number
					// itself.
					Hashtable toChat = new Hashtable();
					toChat.put("contactKey", contact.getId());
					contactMenuItems[accountId].addElement(
					new DialogScreen(
									new NavigationTask(accountId, 44, toChat),
									Strings.get(accountId,
											Strings.SEND_SMS))
										);
				}
			}
		} else 
			if((add)&&(contact != null)) {
				contactMenuItems[accountId] = new Vector();
				String bText;
				// Search-result list: non-members get add to list first, then the status entry;
				// members get only the status entry.
				if (AppController.getCommunityData(accountId).isInContactList(
							contact.getId())) {
					bText = Strings.get(accountId,
							Strings.CONTACT_STATUS);
				} else {
					bText = Strings.get(accountId,
							Strings.USER_STATUS);	
					contactMenuItems[accountId].addElement(
						new DialogScreen(new ActionTask(accountId, 17, contact),
						Strings.get(accountId,
								Strings.ADD_TO_LIST), 17));
				}
				contactMenuItems[accountId].addElement(new DialogScreen(
					new ActionTask(accountId, 13, contact),
							bText, 13));
			} else {
					// A null contact yields an empty list, so buildContactMenu then returns null.
					contactMenuItems[accountId] = new Vector();
			}
		return contactMenuItems[accountId];
	}

	/**
	 * Reads the cached contact list, which must already be built and hold more than index entries.
	 */
	public static String getMenuItemText(int accountId, int index) {
		return ((DialogScreen) contactMenuItems[accountId].elementAt(index))
				.getLabel();
	}
	
	/**
	 * Needs buildOwnStatusItems or getOwnStatusItemText to have filled the list first; an empty
	 * list gives null.
	 */
	private static MenuLayer buildOwnStatusMenu(int accountId) {
		if (ownStatusItems[accountId].size() > 0) {
			DialogScreen[] menuElements = new DialogScreen[ownStatusItems[accountId]
					.size()];
			for (int i = 0; i < menuElements.length; i++) {
				menuElements[i] = ((DialogScreen) ownStatusItems[accountId]
						.elementAt(i));
			}
			return new MenuLayer( menuElements, 0, 1);
		}

		return null;
	}

	public static Vector getStatusItems(int accountId) {

		// Built once per account. Each pattern's first string is parsed as the status code, and
		// code 2 is skipped. Example: codes 1, 2 and 5 give two entries, for 1 and 5. The code
		// also becomes the action's Integer argument and the item id.
		if (statusItems[accountId] == null) {
			statusItems[accountId] = new Vector();
			Object[] statusPatterns = ConfigManager.getInstance()
					.getStatusPatterns(accountId);
			for (int i = 0; i < statusPatterns.length; i++) {
				String[] pattern = (String[]) statusPatterns[i];
				int status = Integer.parseInt(pattern[0]);

				if(status != 2) {
					String label = Strings
							.getStatusLabel(accountId, status, true);
					statusItems[accountId]
							.addElement(new DialogScreen(
									new ActionTask(
											accountId,
											11,
											new Integer(status)),
									label, status));
				}
			}

		}
		return statusItems[accountId];
	}

	public static Vector buildOwnStatusItems(int accountId) {

		// The entry is always replaced. A null own contact leaves it empty, and mode 16 then shows
		// nothing.
		ownStatusItems[accountId] = new Vector();

		Contact2 myProfile = AppController.getCommunityData(accountId).getOwnContact();
		if (myProfile != null) {

			// submenu of status change options
			Vector statusItems = getStatusItems(accountId);

			for (int i = 0; i < statusItems.size(); i++) {
				// Adds the same DialogScreen objects held in statusItems, so both lists share
				// those entries.
				ownStatusItems[accountId].addElement(statusItems
						.elementAt(i));
			}

			boolean supportedOwnStatusTextChange = ConfigManager
					.getInstance().getBoolean(accountId,
							"supportedOwnStatusTextChange", true);
			// option to change current status text
			if (supportedOwnStatusTextChange) {
				Hashtable data;
				data = new Hashtable();
				// Captures the current status text at build time. A later change needs a rebuild
				// to show up here.
				data.put("text", AppController.getCommunityData(accountId)
						.getOwnContact().getStatusText());
				ownStatusItems[accountId]
						.addElement(new DialogScreen(
								new NavigationTask(
										accountId,
										12,
										data),
						Strings.get(accountId,
								Strings.STATUS_TEXT), 12));
			}

			// option to go to own profile screen
			Hashtable profile;
			profile = new Hashtable();
			profile.put("contact", myProfile);
			ownStatusItems[accountId].addElement(new DialogScreen(
					new NavigationTask(accountId,
							13,
							profile), Strings.get(accountId,
							Strings.MY_PROFILE),
					13));

			if(ConfigManager.getInstance().getBoolean(accountId, 
					"enablePublicIdentity", false))
				ownStatusItems[accountId].addElement(new DialogScreen(
						new ActionTask(accountId, 34),
						Strings.get(accountId,
								Strings.PUBLIC_IDENTITY)));
		}

		return ownStatusItems[accountId];
	}

	/**
	 * Builds the list only on first use; afterwards the cached list is read even if it is out of
	 * date. The index must be below its size.
	 */
	public static String getOwnStatusItemText(int accountId, int index) {
		if (ownStatusItems[accountId] == null) {
			ownStatusItems[accountId] = buildOwnStatusItems(accountId);
		}
		return ((DialogScreen) ownStatusItems[accountId].elementAt(index))
				.getLabel();
	}
	/**
	 * Returns a paste entry only when a condition flag is set and the QWERTY setting is on. The
	 * action uses AppController.getCurrentIndex() rather than this task's accountId. Example: with
	 * both flags false it returns null whatever the keyboard.
	 */
	public final DialogScreen createOptionalItem() {
        if((!otherConditionFlag) && (!conditionFlag))
            return null;

        if (!UiSettings.isQwertyEnabled())
            return null;
        DialogScreen dialogMenu = new DialogScreen(
            new ActionTask(AppController.getCurrentIndex(), 72), Strings.getDefault(Strings.PASTE));
        return dialogMenu;
        
    }
    
    /**
     * Creates a fresh entry on each call, just as createOptionalItem does.
     */
    public final DialogScreen getMenuItem() {
        return createOptionalItem();
    }

    public final void setConditionFlag(boolean value) {
        conditionFlag = value;
    }
    public final void setOtherConditionFlag(boolean value) {
    	otherConditionFlag = value;
    }	

}
