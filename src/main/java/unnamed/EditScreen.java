/*
 * Builds and runs one text-entry screen whose soft keys, title, fields and reactions all depend on
 * a mode constant given to the constructor. The modes cover adding contacts, starting a chat,
 * status text, message templates, billing confirmation, joining a room, renaming, profile setup,
 * texting a contact's SMS number, and recipient prompts. The constructor picks the soft keys,
 * fills the header bar and places the mode's widgets in titleBar. onResult receives the
 * ResultAction commands those keys and the domain picker emit, and acts on them by mode.
 * onTransition records a return screen and may show the next notification, and handleKey swaps the
 * left soft key while a field is being edited.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance serves one mode for its whole life: mode is fixed in the constructor and every
 * later method branches on it.
 */
public final class EditScreen extends BaseScreen implements ResultListener
{
	/**
	 * Shorthand for an empty initial value, no entry index and no userData, so it suits only modes
	 * that do not read userData.
	 */
	public EditScreen (int account, int screenId)
	{
		this(account, screenId, "", -1, null);
	}

	public EditScreen (int account, int screenId, String value)
	{
		this(account, screenId, value, -1, null);
	}

	public EditScreen (int account, int screenId, String value, int id)
	{
		this(account, screenId, value, id, null);
	}

	/**
	 * userData is kept as params for onResult. MODE_RECIPIENT_SEND, MODE_RECIPIENT_CONFIRM and
	 * MODE_RENAME read it unconditionally, so those modes need a non-null table. value is the
	 * initial text, the header message for billing and profile, or the contact key for
	 * send-message.
	 */
	public EditScreen (int account, int screenId, String value, int id, Hashtable userData)
	{
		super(account, null);

		params = userData;

		entryId = id;

		mode = screenId;

		// Holds the profile display name from userData until the main field is built further down.
		String new_nick = "";

		// Both recipient modes take the room key from "ID" and the contact from "RECIPIENT". The
		// recipient-send label later calls contact.getName(), so the contact must be present.
		if (mode == MODE_RECIPIENT_SEND || mode == MODE_RECIPIENT_CONFIRM)
		{
			roomKey = (String) userData.get("ID");

			contact = (Contact2) userData.get("RECIPIENT");
		}

		// With a QWERTY keyboard an extra icon command is prepared, which start-chat swaps into
		// the left soft key in handleKey while the main field is edited.
		if (UiSettings.isQwertyEnabled())
		{
			iconCommand = new Link(Strings.get(account, Strings.ICON_COMMAND_LABEL), new ContactMenuTask(32, account));

			((ContactMenuTask) iconCommand.getTarget()).setOtherConditionFlag(true);
		}

		// Add modes send the left key through a contact menu task rather than a ResultAction. They
		// build the nickname field up front, and supportedAddContactNewNick later decides whether
		// it is shown.
		if (mode == MODE_ADD_CONTACT || mode == MODE_ADD_EMAIL_CONTACT)
		{
			softKeys = new SoftKeyBar(new Link(Strings.get(account, Strings.ADD_LABEL), new ContactMenuTask(22, account)), new Link(Strings.get(account, Strings.BACK_LABEL), new NavigationTask(account, 5)));

			usernameField = new UsernameForm(account, 262144, ConfigManager.getInstance().getInt(account, "usernameCapacity", 64), value, Strings.get(account, Strings.NICKNAME_LABEL), "", UiSettings.inputMode);
		}
		else if (mode == MODE_START_CHAT || mode == MODE_SEND_MESSAGE)
		{
			saveCommand = new Link(Strings.get(account, Strings.START_CHAT_LABEL), new ResultAction("SEND"));

			softKeys = new SoftKeyBar(new Link(Strings.get(account, Strings.SEND_LABEL), new ResultAction("SEND")), new Link(Strings.get(account, Strings.BACK_LABEL), new ActionTask(account, 99)));
		}
		else if (mode == MODE_STATUS_TEXT)
		{
			saveCommand = new Link(Strings.get(account, Strings.SAVE_LABEL), new ResultAction("SAVE"));

			softKeys = new SoftKeyBar(new Link(Strings.get(account, Strings.SAVE_LABEL), new ResultAction("SAVE")), new Link(Strings.get(account, Strings.BACK_LABEL), new NavigationTask(account, 5)));
		}
		else if (mode == MODE_USER_TEMPLATE)
		{
			saveCommand = new Link(Strings.get(account, Strings.SAVE_LABEL), new ResultAction("SAVE"));

			softKeys = new SoftKeyBar(new Link(Strings.get(account, Strings.SAVE_LABEL), new ResultAction("SAVE")), new Link(Strings.get(account, Strings.BACK_LABEL), new ActionTask(account, 99)));
		}
		else if (mode == MODE_BILLING)
		{
			// The verification switch comes from the general setting while billing is active and
			// from the per-account setting otherwise.
			if (BillingManager.isBillingActive())
			{
				showVerification = ConfigManager.getInstance().getBoolean("generalBillingShowVerificationScreen", false);
			}
			else
			{
				showVerification = ConfigManager.getInstance().getBoolean(account, "billingShowVerificationScreen", false);
			}

			String okLabel;

			// Account -1 takes its labels from the global string table. title keeps the cancel
			// label, which is also the right-hand key text.
			if (account == -1)
			{
				title = Strings.getGlobal(Strings.GLOBAL_CANCEL_LABEL);
				okLabel = Strings.getGlobal(Strings.GLOBAL_OK_LABEL);
			}
			else
			{
				title = Strings.get(account, Strings.CANCEL_LABEL);
				okLabel = Strings.get(account, Strings.OK_LABEL);
			}

			// OK and CANCEL both come back to onResult, where OK sends the billing reply and
			// CANCEL ends billing.
			softKeys = new SoftKeyBar(new Link(okLabel, new ResultAction("OK")), new Link(title, new ResultAction("CANCEL")));

			headerLabel = new RichTextView(account);

			headerLabel.setFont(StyleManager.fontSetA);
			headerLabel.setWrap(true);

			headerLabel.setText(value);
		}
		else if (mode == MODE_JOIN_ROOM)
		{
			// When userData is given it supplies the room key and whether the alias may be edited.
			// Without it aliasEditable stays false and the alias is shown read-only.
			if (userData != null)
			{
				roomKey = (String) userData.get("roomKey");

				aliasEditable = (Boolean) userData.get("isAliasEditable");
			}

			softKeys = new SoftKeyBar(new Link(Strings.get(account, Strings.JOIN_LABEL), new ResultAction("JOIN")), new Link(Strings.get(account, Strings.BACK_LABEL), new ResultAction("BACK")));
		}
		else if (mode == MODE_RECIPIENT_CONFIRM)
		{
			softKeys = new SoftKeyBar(new Link(Strings.get(account, Strings.OK_LABEL), new ResultAction("OK")), new Link(Strings.get(account, Strings.BACK_LABEL), new ActionTask(account, 99)));
		}
		else if (mode == MODE_RENAME)
		{
			softKeys = new SoftKeyBar(new Link(Strings.get(account, Strings.RENAME_LABEL), new ResultAction("RENAME")), new Link(Strings.get(account, Strings.BACK_LABEL), new ActionTask(account, 99)));
		}
		else if (mode == MODE_RECIPIENT_SEND)
		{
			softKeys = new SoftKeyBar(new Link(Strings.get(account, Strings.SEND_LABEL), new ResultAction("SEND")), new Link(Strings.get(account, Strings.BACK_LABEL), new ActionTask(account, 99)));
		}
		else if (mode == MODE_PROFILE)
		{
			// firstTimeLogin is set only when userData holds Boolean true under "firstTimeLogin".
			// The screen then offers save with no back key.
			Boolean fl = null;

			if ((userData != null) && ((fl = (Boolean) userData.get("firstTimeLogin")) != null) && fl)
			{
				firstTimeLogin = true;
			}

			if (firstTimeLogin)
			{
				softKeys = new SoftKeyBar(new Link(Strings.get(account, Strings.FIRST_LOGIN_SAVE_LABEL), new ResultAction("SAVE")), null);
			}
			else
			{
				softKeys = new SoftKeyBar(new Link(Strings.get(account, Strings.SAVE_LABEL), new ResultAction("SAVE")), new Link(Strings.get(account, Strings.BACK_LABEL), new ResultAction("BACK", this)));
			}

			headerLabel = new RichTextView(account);

			headerLabel.setFont(StyleManager.fontSetA);
			headerLabel.setWrap(true);

			headerLabel.setText(value);
			headerLabel.setEmphasized(true);

			// Without userData the name fields start empty. With it, first and last name come from
			// positions 4 and 5 of the "properties" vector, null becoming "", and the display name
			// is kept for the main field.
			if (userData == null)
			{
				String label1 = Strings.get(account, Strings.FIRST_NAME_LABEL);
				String label2 = Strings.get(account, Strings.LAST_NAME_LABEL);

				usernameField = new UsernameForm(account, 262144, ConfigManager.getInstance().getInt(account, "usernameCapacity", 64), "", label1, "", UiSettings.textMode);

				lastNameField = new UsernameForm(account, 262144, ConfigManager.getInstance().getInt(account, "usernameCapacity", 64), "", label2, "", UiSettings.textMode);
			}
			else
			{
				Vector properties = (Vector) userData.get("properties");
				new_nick = (String) userData.get("displayName");

				String firstName = (String) properties.elementAt(4);

				if (firstName == null)
				{
					firstName = "";
				}

				String lastName = (String) properties.elementAt(5);

				if (lastName == null)
				{
					lastName = "";
				}

				int maxLength = ConfigManager.getInstance().getInt(account, "usernameCapacity", 64);

				String label1 = Strings.get(account, Strings.FIRST_NAME_LABEL);
				String label2 = Strings.get(account, Strings.LAST_NAME_LABEL);

				usernameField = new UsernameForm(account, 262144, maxLength, firstName, label1, "", UiSettings.textMode);

				lastNameField = new UsernameForm(account, 262144, ConfigManager.getInstance().getInt(account, "usernameCapacity", 64), lastName, label2, "", UiSettings.textMode);
			}
		}
		else if (mode == MODE_ADD_PHONE_CONTACT)
		{
			// Phone contacts use contact menu task 21 for the add key, against 22 in the other add
			// modes, and their nickname field uses text mode.
			softKeys = new SoftKeyBar(new Link(Strings.get(account, Strings.ADD_LABEL), new ContactMenuTask(21, account)), new Link(Strings.get(account, Strings.BACK_LABEL), new ActionTask(account, 99)));

			usernameField = new UsernameForm(account, 262144, ConfigManager.getInstance().getInt(account, "usernameCapacity", 64), value, Strings.get(account, Strings.NICKNAME_LABEL), "", UiSettings.textMode);
		}

		// The layout must exist before headerBar and titleBar are filled below.
		refresh();

		// The title follows the mode. Add-contact and add-email share one title unless modeAddMenu
		// is set, and start-chat and recipient-send use the chat title.
		String titleText = "";

		if (mode != MODE_ADD_CONTACT && mode != MODE_ADD_EMAIL_CONTACT)
		{
			if (mode == MODE_ADD_PHONE_CONTACT)
			{
				titleText = Strings.get(account, Strings.ADD_PHONE_CONTACT_TITLE);
			}
			else if (mode != MODE_START_CHAT && mode != MODE_RECIPIENT_SEND)
			{
				if (mode == MODE_STATUS_TEXT)
				{
					titleText = Strings.get(account, Strings.STATUS_TEXT_TITLE);
				}
				else if (mode == MODE_USER_TEMPLATE)
				{
					titleText = Strings.get(account, Strings.USER_TEMPLATE_TITLE);
				}
				else if (mode == MODE_BILLING)
				{
					if ((account != -1) && !ConfigManager.getInstance().getBoolean(account, "isGeneralBillingTitle", true))
					{
						titleText = Strings.get(account, Strings.BILLING_TITLE);
					}
					else
					{
						titleText = Strings.getGlobal(Strings.GLOBAL_BILLING_TITLE);
					}
				}
				else if (mode == MODE_JOIN_ROOM)
				{
					titleText = Strings.get(account, Strings.JOIN_ROOM_TITLE);
				}
				else if (mode == MODE_RENAME)
				{
					titleText = Strings.get(account, Strings.RENAME_TITLE);
				}
				else if (mode == MODE_PROFILE)
				{
					titleText = Strings.get(account, Strings.PROFILE_TITLE);
				}
				else if (mode == MODE_RECIPIENT_CONFIRM)
				{
					titleText = Strings.get(account, Strings.RECIPIENT_CONFIRM_TITLE);
				}
				else if (mode == MODE_SEND_MESSAGE)
				{
					titleText = Strings.get(account, Strings.SEND_MESSAGE_TITLE);

					contactList = new ContactItem(account, 4);

					// A known contact is shown as a ContactItem in the header bar and messaged at
					// its SMS number. Otherwise value itself is used as the number and no item is
					// shown.
					contact = AppController.getInstance().getCommunityData(account).getContact(value);

					if (contact != null)
					{
						contactList = new ContactItem(account, 4);

						contactList.bind(contact, false);

						contactName = contact.getSmsNumber();
					}
					else
					{
						contactName = value;

						contactList = null;
					}
				}
			}
			else
			{
				titleText = Strings.get(account, Strings.CHAT_TITLE);
			}
		}
		else
		{
			boolean flag = ConfigManager.getInstance().getBoolean(account, "modeAddMenu", false);

			if (flag)
			{
				if (mode == MODE_ADD_EMAIL_CONTACT)
				{
					titleText = Strings.get(account, Strings.ADD_EMAIL_CONTACT_TITLE);
				}
				else
				{
					titleText = Strings.get(account, Strings.ADD_CONTACT_MENU_TITLE);
				}
			}
			else
			{
				titleText = Strings.get(account, Strings.ADD_CONTACT_TITLE);
			}
		}

		// This local shadows the titleBar field. It receives the TitleLabel only when billing is
		// inactive, so padding is applied only then.
		Component titleBar = null;

		// Null slots stand for unwanted items. The HeaderBar needs showHeaderBar or active
		// billing, and contactList is null outside send-message with a known contact.
		headerBar.setItems(new Component[]
			{
				(showHeaderBar || BillingManager.isBillingActive()) ? new HeaderBar(account) : null,
				contactList, (!BillingManager.isBillingActive()) ? (titleBar = new TitleLabel(account, titleText))
							 : null
			});

		if (titleBar != null)
		{
			// StyleManager mode 1 with account -1 uses the spacer set instead of the regular title
			// margins; both add iconOffsetRight on the right.
			if (StyleManager.mode == 1 && account == -1)
			{
				titleBar.setPadding(StyleManager.titleSpacerA, 0, StyleManager.titleSpacerC + StyleManager.iconOffsetRight, StyleManager.titleSpacerD);
			}
			else
			{
				titleBar.setPadding(StyleManager.titleMarginLeft, StyleManager.titleMarginTop, StyleManager.titleMarginRight + StyleManager.iconOffsetRight, StyleManager.titleMarginBottom);
			}
		}

		// Only the fall-through modes (add contact, add email, start chat, send message) get mask
		// 262144 with the username label; every other mode keeps mask 0.
		int mask = 0;

		String label = "";

		if (mode == MODE_STATUS_TEXT || mode == MODE_USER_TEMPLATE)
		{
			label = "";
		}
		else if (mode == MODE_BILLING)
		{
			label = "";
		}
		else if (mode == MODE_JOIN_ROOM)
		{
			// A fixed alias is shown as two read-only labels instead of a field: joinLabel carries
			// the prompt here and headerLabel the alias below.
			if (aliasEditable)
			{
				label = Strings.get(account, Strings.ALIAS_LABEL) + ":";
			}
			else
			{
				label = Strings.get(account, Strings.FIXED_ALIAS_LABEL) + ":";

				joinLabel = new RichTextView(account);
				joinLabel.setFont(StyleManager.fontSetB);
				joinLabel.setWrap(true);
				joinLabel.setMargins(0, 4, 0, 4);
				joinLabel.setText(label);
			}
		}
		else if (mode == MODE_RENAME)
		{
			// Needs a Contact2 under "contact". Its id is shown in the prompt and later passed as
			// the old name.
			String name = ((Contact2) userData.get("contact")).getId();

			label = Strings.get(account, Strings.RENAME_PROMPT) + " " + name + ":";
		}
		else if (mode == MODE_ADD_PHONE_CONTACT)
		{
			label = Strings.get(account, Strings.PHONE_NUMBER_LABEL) + ":";
		}
		else if (mode == MODE_PROFILE)
		{
			label = Strings.get(account, Strings.DISPLAY_NAME_LABEL);
		}
		else if (mode == MODE_RECIPIENT_SEND)
		{
			label = Strings.format(account, Strings.RECIPIENT_PROMPT, contact.getName());
		}
		else if (mode == MODE_RECIPIENT_CONFIRM)
		{
			label = Strings.get(account, Strings.RECIPIENT_CONFIRM_PROMPT);
		}
		else
		{
			label = Strings.get(account, Strings.USERNAME_LABEL) + ":";

			mask = 262144;
		}

		// Billing limits the verification entry to 4 characters with empty text. Profile and
		// rename use displayNameCapacity, status text uses statusTextCapacity, templates use
		// maxCharactersPerUserTemplate, and the rest use usernameCapacity, each with its own
		// default.
		int maxLength;

		String text = "";

		if (mode == MODE_PROFILE)
		{
			maxLength = ConfigManager.getInstance().getInt(account, "displayNameCapacity", 64);
		}
		else if (mode == MODE_BILLING)
		{
			maxLength = 4;
			text = "";
		}
		else
		{
			if (mode == MODE_USER_TEMPLATE)
			{
				maxLength = ConfigManager.getInstance().getInt(account, "maxCharactersPerUserTemplate", 90);
			}
			else if (mode == MODE_JOIN_ROOM)
			{
				// Join-room ignores the value argument and starts from the stored room alias.
				value = AppController.getInstance().getCommunityData(account).getRoomAlias();

				if (!aliasEditable)
				{
					headerLabel = new RichTextView(account);

					headerLabel.setFont(StyleManager.fontSetB);
					headerLabel.setWrap(true);

					headerLabel.setText(value);
				}

				maxLength = ConfigManager.getInstance().getInt(account, "usernameCapacity", 64);
			}
			else if (mode == MODE_STATUS_TEXT)
			{
				maxLength = ConfigManager.getInstance().getInt(account, "statusTextCapacity", 64);
			}
			else if (mode == MODE_RENAME)
			{
				maxLength = ConfigManager.getInstance().getInt(account, "displayNameCapacity", 64);
			}
			else
			{
				maxLength = ConfigManager.getInstance().getInt(account, "usernameCapacity", 64);
			}

			// A null value becomes "", so the field never starts with null text.
			if (value == null)
			{
				value = "";
			}

			text = value;
		}

		// The main entry depends on the mode: messageField for send-message, nothing for billing
		// without verification or for a fixed alias, otherwise mainField. Billing with
		// verification reaches the last branch, giving a mask-0 field of 4 characters.
		if (mode == MODE_ADD_PHONE_CONTACT)
		{
			// Phone entry uses mask 524288 and the phone input mode.
			mainField = new UsernameForm(account, 524288, maxLength, text, label, "", UiSettings.phoneMode);
		}
		else if (mode == MODE_ADD_EMAIL_CONTACT)
		{
			// Email entry ignores maxLength in favour of usernameCapacity, and passes "@" where
			// other fields pass an empty string.
			mainField = new UsernameForm(account, 0, ConfigManager.getInstance().getInt(account, "usernameCapacity", 64), text, label, "@", UiSettings.inputMode);
		}
		else if (mode == MODE_PROFILE)
		{
			if (userData == null)
			{
				mainField = new UsernameForm(account, mask, maxLength, "", label, Strings.get(account, Strings.DISPLAY_NAME_LABEL), UiSettings.inputMode);
			}
			else
			{
				mainField = new UsernameForm(account, mask, maxLength, new_nick, label, Strings.get(account, Strings.DISPLAY_NAME_LABEL), UiSettings.inputMode);
			}
		}
		else if (mode == MODE_RECIPIENT_SEND)
		{
			// Only recipient-send passes the extra true argument.
			mainField = new UsernameForm(account, 0, maxLength, "", label, "", UiSettings.textMode, true);
		}
		else if (mode == MODE_SEND_MESSAGE)
		{
			messageField = new WrappedTextBox(account, ConfigManager.getInstance().getInt(account, "maxCharactersPerOutgoingMessage", 200), 0, UiSettings.textMode);
		}
		else if (mode == MODE_RECIPIENT_CONFIRM)
		{
			mainField = new UsernameForm(account, 0, maxLength, "", label, "", UiSettings.textMode);
		}
		else if ((mode == MODE_BILLING) && !showVerification)
		{
			mainField = null;
		}
		else if (mode == MODE_RENAME)
		{
			// contact is replaced by the one being renamed, and the field starts with its current
			// name.
			contact = (Contact2) userData.get("contact");

			mainField = new UsernameForm(account, mask, maxLength, contact.getName(), label, "", UiSettings.textMode);
		}
		else if (mode == MODE_JOIN_ROOM)
		{
			if (aliasEditable)
			{
				mainField = new UsernameForm(account, mask, maxLength, text, label, "", UiSettings.textMode);
			}
			else
			{
				mainField = null;
			}
		}
		else
		{
			mainField = new UsernameForm(account, mask, maxLength, text, label, "", UiSettings.textMode);
		}

		if (mainField != null)
		{
			// Ten rows are requested for whichever main field exists.
			mainField.setRows(10);
		}

		boolean customNickSupported = false;

		// Domains and the nickname option are read only when billing is inactive. During billing
		// domains stays null, which keeps the domain picker out.
		if (!BillingManager.isBillingActive())
		{
			customNickSupported = ConfigManager.getInstance().getBoolean(account, "supportedAddContactNewNick", false);

			domains = AppController.getInstance().getCommunity(account).getDomains();
		}
		else
		{
			domains = null;
		}

		// These six modes put only their own widgets in titleBar and ignore domains.
		if ((mode == MODE_JOIN_ROOM) || (mode == MODE_BILLING) || (mode == MODE_USER_TEMPLATE) || (mode == MODE_STATUS_TEXT) || (mode == MODE_RENAME) || (mode == MODE_RECIPIENT_CONFIRM))
		{
			if (mode == MODE_BILLING)
			{
				this.titleBar.setItems(new Component[]
					{
						headerLabel, mainField
					});
			}
			else if (mode == MODE_JOIN_ROOM && (!aliasEditable))
			{
				this.titleBar.setItems(new Component[]
					{
						joinLabel, headerLabel
					});
			}
			else
			{
				this.titleBar.setItems(new Component[]
					{
						mainField
					});
			}
		}
		else if ((domains == null) || (mode == MODE_PROFILE) || (mode == MODE_SEND_MESSAGE))
		{
			// Without domains, and always for profile and send-message, no domain picker is built.
			if (((mode == MODE_ADD_CONTACT) || (mode == MODE_ADD_PHONE_CONTACT)) && customNickSupported)
			{
				this.titleBar.setItems(new Component[]
					{
						mainField, usernameField
					});
			}
			else if (mode == MODE_ADD_EMAIL_CONTACT)
			{
				this.titleBar.setItems(new Component[]
					{
						mainField, usernameField, lastNameField, headerLabel
					});
			}
			else if (mode == MODE_PROFILE)
			{
				this.titleBar.setItems(new Component[]
					{
						headerLabel, mainField, usernameField, lastNameField
					});

				// Profile lists headerLabel first but starts focus on the display-name field.
				this.titleBar.setFocusIndex(this.titleBar.indexOf(mainField));
			}
			else if (mode == MODE_SEND_MESSAGE)
			{
				// In send-message mode the text box goes into the footer. titleBar keeps
				// whatever refresh put there.
				footerBar.setItems(new Component[]
					{
						messageField
					});
			}
			else
			{
				this.titleBar.setItems(new Component[]
					{
						mainField
					});
			}
		}
		else
		{
			// The picker raises "DOMAIN_CHANGED" in onResult and starts at index 0. Its selection
			// type comes from the global setting.
			int domainMode = ConfigManager.getInstance().getInt("SignInDomainSelectionType", 0);

			domainChoice = new OptionField(account, new ResultAction("DOMAIN_CHANGED"), domainMode, domains, 0, "", false);

			domainChoice.setMargins(0, -4, 0, 0);

			domainLabel = new RichTextView(account);

			domainLabel.setFont(StyleManager.fontSetB);
			domainLabel.setWrap(true);

			domainLabel.setTextColor(StyleManager.getColor(account, 1));

			domainLabel.setMargins(0, 4, 4, 4);

			String d_label = Strings.get(account, Strings.DOMAIN_LABEL);

			domainLabel.setText(d_label);

			// Phone contacts never show the picker even though it is built. The other add modes
			// show it above the username, followed by the nickname field when supported.
			if ((mode == MODE_ADD_CONTACT || mode == MODE_ADD_EMAIL_CONTACT || mode == MODE_ADD_PHONE_CONTACT) && customNickSupported)
			{
				if (mode == MODE_ADD_PHONE_CONTACT)
				{
					this.titleBar.setItems(new Component[]
						{
							mainField, usernameField
						});
				}
				else
				{
					this.titleBar.setItems(new Component[]
						{
							domainLabel, domainChoice, mainField, usernameField
						});
				}
			}
			else if (mode == MODE_ADD_PHONE_CONTACT)
			{
				this.titleBar.setItems(new Component[]
					{
						mainField
					});
			}
			else
			{
				this.titleBar.setItems(new Component[]
					{
						domainLabel, domainChoice, mainField
					});
			}
		}

		// These last steps run for every mode after the items are placed, so focus and layout see
		// the final content.
		this.titleBar.setBackground(new ScreenBackground(account, 3));

		setFocus(this.titleBar);

		rootLayer.relayout();
	}

	/**
	 * Commands arrive as strings from ResultActions. Symbol and domain events are handled first
	 * for every mode, then add and start-chat input is validated, and then the mode's own branch
	 * runs. Commands a mode does not know have no effect.
	 */
	public final void onResult (Object command)
	{
		if (command.equals("SYMBOL_OK"))
		{
			EditScreen editscreen = this;

			// The symbol goes into mainField; usernameField is tried only if that insert returns
			// false.
			if (!DeviceInfo.insertSymbol(mainField))
			{
				DeviceInfo.insertSymbol(editscreen.usernameField);
			}

			return;
		}

		if (command.equals("DOMAIN_CHANGED"))
		{
			// The last domain entry means a full address is typed, which matches getDomainSuffix
			// appending nothing for it. With three domains, index 2 shows the full-address label
			// and indexes 0 and 1 the username label.
			if (domainChoice.getSelectedIndex() == domains.length - 1)
			{
				mainField.setLabel(Strings.get(userId, Strings.FULL_ADDRESS_LABEL) + ":");

				mainField.refresh();

				titleBar.relayout();
			}
			else
			{
				mainField.setLabel(Strings.get(userId, Strings.USERNAME_LABEL) + ":");

				mainField.refresh();

				titleBar.relayout();
			}

			return;
		}

		// In the add and start-chat modes every command except CANCEL is first checked on the
		// typed text plus domain suffix. An invalid name posts an error notice and stops, so ADD
		// and SEND never run with it.
		if (((mode == MODE_ADD_CONTACT) || (mode == MODE_ADD_PHONE_CONTACT) || (mode == MODE_ADD_EMAIL_CONTACT) || (mode == MODE_START_CHAT)) && (!command.equals("CANCEL")))
		{
			if (!AppController.getInstance().getCommunity(userId).isValidUsername(mainField.getText() + getDomainSuffix()))
			{
				int code = AppController.getInstance().getCommunityData(userId).getLastErrorCode(-1);

				Hashtable info = new Hashtable();

				info.put("title", Strings.get(userId, Strings.ERROR_TITLE));

				String text = Strings.get(userId, Strings.INVALID_USERNAME_TEXT);

				// The error code is shown only above 99: code 100 adds a line "(code: 100)", while
				// code 42 adds nothing.
				if (code > 99)
				{
					text += "\n(code: " + code + ")";
				}

				info.put("text", text);

				// Notice kind 16 with an OK key bound to action 98 is the error pattern this
				// method uses throughout.
				info.put("cmdLine", new SoftKeyBar(new Link(Strings.get(userId, Strings.OK_LABEL), new ActionTask(userId, 98)), null));

				NotificationManager.getInstance().postNoticeNow(userId, 16, info);

				return;
			}
		}

		if ((mode == MODE_ADD_CONTACT) || (mode == MODE_ADD_PHONE_CONTACT) || (mode == MODE_ADD_EMAIL_CONTACT))
		{
			if (command.equals("ADD"))
			{
				Contact2 entity = new Contact2();

				String tmp = mainField.getText();

				// The domain suffix is appended only to a non-empty name in the add and add-email
				// modes. Phone numbers are stored as typed, and empty text stays empty.
				if ((!"".equals(tmp)) && ((mode == MODE_ADD_CONTACT) || (mode == MODE_ADD_EMAIL_CONTACT)))
				{
					tmp += getDomainSuffix();
				}

				entity.setId(tmp);

				// The nickname is set only when it is non-empty. Otherwise Contact2 keeps
				// whatever name it defaults to.
				if ((usernameField != null) && !"".equals(usernameField.getText()))
				{
					entity.setDisplayName(usernameField.getText());
				}

				// Regular and email contacts go to action 17, phone contacts to action 28.
				if ((mode == MODE_ADD_CONTACT) || (mode == MODE_ADD_EMAIL_CONTACT))
				{
					Action.dispatch(new ActionTask(userId, 17, entity));
				}
				else if (mode == MODE_ADD_PHONE_CONTACT)
				{
					Action.dispatch(new ActionTask(userId, 28, entity));
				}

				return;
			}
			else if (command.equals("CANCEL"))
			{
				// Cancelling swaps in screen 4 with a progress message and empty soft keys. It
				// returns to the form right away only if the community is not busy with the
				// current login.
				Hashtable ht = new Hashtable();

				ht.put("messageText", Strings.get(userId, Strings.CANCELLING_TEXT));

				ht.put("progressMode", new Integer(0));

				ht.put("commandLine", new SoftKeyBar(null, null));

				AppController.getInstance().replaceScreen(userId, 4, ht);

				AppController.getInstance().refresh();

				boolean isCommunityBusy = AppController.getInstance().getCommunityData(userId).isBusy(AppController.getInstance().getCommunity(userId).getLoginName(), true);

				if (!isCommunityBusy)
				{
					ScreenManager.getInstance().returnToForm();
				}

				return;
			}
		}
		else if (mode == MODE_START_CHAT)
		{
			if (command.equals("SEND"))
			{
				String user = mainField.getText();

				user += getDomainSuffix();

				ChatController.getInstance();

				// The conversation is found or created before the restricted-address check, so
				// contact is set even when the chat is refused.
				contact = ChatController.findOrCreateConversation(user, userId);

				if (DeviceInfo.isRestrictedAddress(user))
				{
					Hashtable info = new Hashtable();

					info.put("title", Strings.get(userId, Strings.ERROR_TITLE));

					info.put("text", Strings.get(userId, Strings.INVALID_CHAT_TARGET_TEXT));

					info.put("cmdLine", new SoftKeyBar(new Link(Strings.get(userId, Strings.OK_LABEL), new ActionTask(userId, 98)), null));

					NotificationManager.getInstance().postNoticeNow(userId, 16, info);
				}
				else
				{
					if (!AppController.getInstance().getCommunityData(userId).isBlocked(mainField.getText()))
					{
						ChatController.getInstance().ensureConversation(contact, userId);
					}
					else
					{
						Hashtable info = new Hashtable();

						info.put("title", Strings.get(userId, Strings.ERROR_TITLE));

						info.put("text", Strings.get(userId, Strings.CHAT_UNAVAILABLE_TEXT));

						info.put("cmdLine", new SoftKeyBar(new Link(Strings.get(userId, Strings.OK_LABEL), new ActionTask(userId, 98)), null));

						NotificationManager.getInstance().postNoticeNow(userId, 16, info);
					}
				}
			}
		}
		else if (mode == MODE_SEND_MESSAGE)
		{
			if (command.equals("SEND"))
			{
				// contactName is the contact's SMS number or the raw value set by the constructor.
				// After sending, action 99 leaves the screen like the back key does.
				DeviceInfo.sendMessage(contactName, messageField.getMessageText());

				Action.dispatch(new ActionTask(userId, 99));

				return;
			}
		}
		else if (mode == MODE_STATUS_TEXT)
		{
			if (command.equals("SAVE"))
			{
				String s = mainField.getText();

				// The status text is saved through renameContact, with the current status as the
				// old value and the typed text as the new one. Screen 5 is then shown and
				// refreshed.
				AppController.getInstance().getCommunityData(userId).renameContact(AppController.getInstance().getCommunityData(userId).getOwnProfile().getStatus(), s);

				AppController.getInstance().showScreen(userId, 5);

				AppController.getInstance().refreshScreen(userId, 0);

				return;
			}
		}
		else if (mode == MODE_USER_TEMPLATE)
		{
			if (command.equals("SAVE"))
			{
				String s = mainField.getText();

				// An empty template is replaced by the global default text before saving.
				if (s.equals(""))
				{
					s = Strings.getGlobal(Strings.DEFAULT_TEMPLATE);
				}

				// entryId from the constructor picks the template slot. The slot is set, saved and
				// reloaded in that order before the previous screen is restored.
				AppController.getInstance().getCommunity(userId).setTemplate(entryId, s);

				AppController.getInstance().getCommunity(userId).saveTemplates();

				AppController.getInstance().getCommunity(userId).reloadTemplates();

				AppController.getInstance().restoreScreen(userId);

				AppController.getInstance().refresh();

				return;
			}
		}
		else if (mode == MODE_BILLING)
		{
			if (command.equals("OK"))
			{
				// params must hold "message" and "selectedOption". The reply vector always has
				// three elements: the message id, the option token, and the verification text, or
				// "" when no verification is shown.
				ChatMessage message = (ChatMessage) params.get("message");
				String token = (String) params.get("selectedOption");

				Vector nv = new Vector();

				nv.addElement(message.getMessageId());
				nv.addElement(token);

				if (showVerification)
				{
					nv.addElement(mainField.getText());
				}
				else
				{
					nv.addElement("");
				}

				BillingManager.forCommunity(userId).sendMessages(nv);

				return;
			}
			else if (command.equals("CANCEL"))
			{
				if (userId == -1)
				{
					BillingManager.forCommunity(userId).finishBilling(false);
				}
				else
				{
					BillingManager.forCommunity(userId).finishBilling(false);
				}

				return;
			}
		}
		else if (mode == MODE_RENAME)
		{
			if (command.equals("RENAME"))
			{
				// The old name is the contact id shown in the prompt. An empty or null new name
				// posts an error whose title and text are written into params itself, and keeps
				// this screen open.
				Contact2 contact = (Contact2) params.get("contact");
				String oldName = contact.getId();
				String newName = mainField.getText();

				if ((newName == null) || newName.equals(""))
				{
					params.put("title", Strings.get(userId, Strings.ERROR_TITLE));
					params.put("text", Strings.get(userId, Strings.EMPTY_NAME_TEXT));

					NotificationManager.getInstance().postNotice(userId, 16, true, params);

					return;
				}
				else
				{
					// Otherwise the new name is applied through changeGroup, and screen 5 then
					// replaces this one.
					AppController.getInstance().getCommunityData(userId).changeGroup(oldName, newName);
				}

				AppController.getInstance().replaceScreen(userId, 5, null);

				AppController.getInstance().refresh();

				return;
			}
		}
		else if (mode == MODE_JOIN_ROOM)
		{
			if (command.equals("JOIN"))
			{
				Object alias = null;

				// An editable alias is stored as the new room alias before sending, and a fixed
				// alias is read back from headerLabel. Either way it is sent to roomKey.
				if (mainField != null)
				{
					alias = mainField.getText();

					AppController.getInstance().getCommunityData(userId).setRoomAlias((String) alias);
				}
				else
				{
					alias = headerLabel.getText();
				}

				ChatController.getInstance().sendTextMessage(userId, roomKey, (String) alias);

				return;
			}
			else if (command.equals("BACK"))
			{
				// returnScreen is cleared before switching, so a later BACK does not reuse it.
				// With no screen recorded, action 99 goes back.
				if (returnScreen != null)
				{
					BaseScreen s = returnScreen;

					returnScreen = null;

					AppController.getInstance().setScreen(userId, s);

					AppController.getInstance().refresh();

					return;
				}
				else
				{
					Action.dispatch(new ActionTask(userId, 99));

					return;
				}
			}
		}
		else if (mode == MODE_PROFILE)
		{
			if (command.equals("SAVE"))
			{
				Hashtable info = new Hashtable();

				// Saving needs both name fields, which profile mode always builds. The key comes
				// from the user's own profile.
				String nick = mainField.getText();

				if (nick != null)
				{
					info.put("first name", usernameField.getText());
					info.put("last name", lastNameField.getText());
					info.put("key", AppController.getInstance().getCommunityData(userId).getOwnProfile().getKey());

					AppController.getInstance().getCommunityData(userId).registerUser(info, nick);

					// If the screen below is a sign-in or terms screen, setup continues to screen
					// 5; otherwise the previous screen is restored.
					if ((AppController.getInstance().peekScreen(userId) instanceof SignInScreen2) || (AppController.getInstance().peekScreen(userId) instanceof TermsDialog) || (AppController.getInstance().peekScreen(userId) instanceof SignInScreen))
					{
						AppController.getInstance().showScreen(userId, 5);
					}
					else
					{
						AppController.getInstance().restoreScreen(userId);
					}

					AppController.getInstance().refreshScreen(userId, 0);
				}

				return;
			}
			else if (command.equals("BACK"))
			{
				// Back from a profile opened over sign-in or terms navigates to screen 5 instead
				// of going back one screen.
				if ((AppController.getInstance().peekScreen(userId) instanceof SignInScreen2) || (AppController.getInstance().peekScreen(userId) instanceof TermsDialog))
				{
					Action.dispatch(new NavigationTask(userId, 5));
				}
				else
				{
					Action.dispatch(new ActionTask(userId, 99));
				}

				return;
			}
		}
		else if (mode == MODE_RECIPIENT_SEND)
		{
			if (command.equals("SEND"))
			{
				// The recipient's name and the typed text go to addContact for roomKey.
				ChatController.getInstance().addContact(userId, roomKey, contact.getName(), mainField.getText());

				return;
			}
		}
		else if (mode == MODE_RECIPIENT_CONFIRM)
		{
			if (command.equals("OK"))
			{
				String nick = mainField.getText();

				// The invite uses the recipient id and the typed nickname. The conversation panel
				// selection and the call log pending state are then cleared before navigating to
				// screen 5.
				AppController.getInstance().getCommunityData(userId).inviteContact(roomKey, contact.getId(), nick);

				ConversationPanel.getInstance(userId).onSelect(false);

				CallLogScreen.getInstance(userId).setPending(false);

				Action.dispatch(new NavigationTask(userId, 5));

				return;
			}
		}
	}

	/**
	 * Runs its own steps before the base transition; direction and direction2 decide whether the
	 * next pending notification is shown.
	 */
	public final void onTransition (BaseScreen2 screen, boolean direction, int direction2)
	{
		// Join-room records the screen underneath for its BACK command, unless that screen is
		// another EditScreen. The field is static, so all instances share it.
		if (mode == MODE_JOIN_ROOM)
		{
			BaseScreen forScreen = (BaseScreen) AppController.getInstance().peekScreen(userId);

			if (!(forScreen instanceof EditScreen))
			{
				returnScreen = forScreen;
			}
		}

		if (mode != MODE_START_CHAT && mode != MODE_JOIN_ROOM)
		{
			// Every mode except start-chat and join-room calls tryLock on notifications for this
			// account.
			NotificationManager.getInstance().tryLock(userId);
		}

		// For modes that keep a cursor, it is placed at text length minus one: with text "abc"
		// that is index 2.
		if ((mode != MODE_SEND_MESSAGE) && (mode != MODE_BILLING) && (mode != MODE_USER_TEMPLATE) && (mode != MODE_STATUS_TEXT))
		{
			if (mainField != null)
			{
				mainField.setCursor(mainField.getText().length() - 1);
			}
		}

		// The next notification is shown on entry into add-contact with direction true and
		// direction2 0, on direction2 2 with no dialog open, or on direction2 3. It is never shown
		// during billing or in join-room.
		if ((((mode == MODE_ADD_CONTACT) || (mode == MODE_JOIN_ROOM)) && (direction) && (direction2 == 0)) || ((direction2 == 2) && (!ScreenManager.getInstance().isDialogOpen())) || ((direction2 == 3)))
		{
			if (!BillingManager.isBillingActive())
			{
				if (!BillingManager.isBillingActive())
				{
					if (mode != MODE_JOIN_ROOM)
					{
						NotificationManager.getInstance().showNext(userId);
					}
				}
			}
		}

		super.onTransition(screen, direction, direction2);
	}

	// Selected sign-in domain to append, unless the name already contains '@' or the last entry is selected
	private String getDomainSuffix ()
	{
		// With three domains and index 0 selected, "bob" gets domains[0], while "bob@host" or
		// index 2 gets "". In the modes that call this, domainChoice exists whenever domains is
		// non-null, because the constructor builds it in that branch.
		String domainSuffix = "";

		int idx = -1;

		idx = mainField.getText().indexOf("@");

		if (idx != -1)
		{
			domainSuffix = "";
		}
		else if (domains == null)
		{
			domainSuffix = "";
		}
		else
		{
			int selectedDomainIndex = domainChoice.getSelectedIndex();

			if (selectedDomainIndex == domains.length - 1)
			{
				domainSuffix = "";
			}
			else
			{
				domainSuffix = domains[selectedDomainIndex];
			}
		}

		return domainSuffix;
	}

	/**
	 * Lets callers tell which mode this screen was built for.
	 */
	public final int getMode ()
	{
		return mode;
	}

	/**
	 * Showing a profile screen clears the profile-required flag and this account's notification
	 * slot before the base class runs.
	 */
	public final void onShow (BaseScreen2 screen, boolean display)
	{
		if (display)
		{
			if ((mode == MODE_PROFILE))
			{
				AppController.getInstance().getCommunity(userId).setProfileRequired(false);

				NotificationManager.getInstance().clearSlot(userId, false);
			}
		}

		super.onShow(screen, display);
	}

	/**
	 * The base key handling runs first. The left soft key is then fitted to the editing state, and
	 * the base result is returned unchanged.
	 */
	public final boolean handleKey (int flag)
	{
		boolean r = super.handleKey(flag);

		if ((mode == MODE_USER_TEMPLATE) || (mode == MODE_STATUS_TEXT))
		{
			// While either field is editing on QWERTY, a new icon command using contact menu task
			// 31 replaces iconCommand and takes the left key. Otherwise the left key is
			// saveCommand.
			if ((mainField != null) && (mainField.isEditing()) || ((usernameField != null) && (usernameField.isEditing())))
			{
				if (UiSettings.isQwertyEnabled())
				{
					iconCommand = new Link(Strings.get(userId, Strings.ICON_COMMAND_LABEL), new ContactMenuTask(31, userId));

					((ContactMenuTask) iconCommand.getTarget()).setOtherConditionFlag(true);

					softKeys.leftCommand = iconCommand;
				}
				else
				{
					softKeys.leftCommand = saveCommand;
				}
			}
			else
			{
				softKeys.leftCommand = saveCommand;
			}
		}
		else if ((mode == MODE_ADD_CONTACT) || (mode == MODE_ADD_EMAIL_CONTACT) || (mode == MODE_ADD_PHONE_CONTACT))
		{
			if (UiSettings.isQwertyEnabled())
			{
				((ContactMenuTask) softKeys.leftCommand.getTarget()).setOtherConditionFlag(mainField.isEditing());

				return r;
			}
		}
		else
		{
			if (mode == MODE_START_CHAT)
			{
				if (UiSettings.isQwertyEnabled())
				{
					// Start-chat shows the icon command while editing and the start-chat command
					// otherwise.
					softKeys.leftCommand = mainField.isEditing() ? iconCommand : saveCommand;

					return r;
				}
			}
		}

		return r;
	}

	/**
	 * Starts at -1 and is post-incremented, so MODE_ADD_CONTACT is -1, MODE_START_CHAT 0 and
	 * MODE_RECIPIENT_CONFIRM 11. It must stay declared above the constants so it is initialised
	 * first.
	 */
	private static int modeCounter = -1;

	/**
	 * These values are not compile-time constants, so they cannot serve as switch labels; this
	 * class compares them with ==.
	 */
	public static final int MODE_ADD_CONTACT = modeCounter++;
	public static final int MODE_START_CHAT = modeCounter++;
	public static final int MODE_STATUS_TEXT = modeCounter++;
	public static final int MODE_USER_TEMPLATE = modeCounter++;
	public static final int MODE_BILLING = modeCounter++;
	public static final int MODE_JOIN_ROOM = modeCounter++;
	public static final int MODE_RENAME = modeCounter++;
	public static final int MODE_ADD_PHONE_CONTACT = modeCounter++;
	public static final int MODE_RECIPIENT_SEND = modeCounter++;
	public static final int MODE_PROFILE = modeCounter++;
	public static final int MODE_ADD_EMAIL_CONTACT = modeCounter++;
	public static final int MODE_SEND_MESSAGE = modeCounter++;
	public static final int MODE_RECIPIENT_CONFIRM = modeCounter++;

	/**
	 * Fixed by the constructor; it selects every branch in this class.
	 */
	private int mode;

	/**
	 * Set only in billing mode, to the cancel label.
	 */
	private String title;

	/**
	 * handleKey may rebuild iconCommand. saveCommand stays null in modes that never assign it.
	 */
	private Link iconCommand;
	private Link saveCommand;

	/**
	 * Sign-in domains, where the last entry means a full address is typed; null during billing.
	 */
	private String[] domains;

	private OptionField domainChoice;

	/**
	 * mainField is null in billing without verification and for a fixed room alias. usernameField
	 * holds the nickname or the first name, and lastNameField is built only in profile mode.
	 */
	private UsernameForm mainField;
	private UsernameForm usernameField;
	private UsernameForm lastNameField;

	/**
	 * Set only in send-message mode.
	 */
	private T9TextInput messageField;

	private ContactItem contactList;

	private RichTextView headerLabel;
	private RichTextView domainLabel;
	private RichTextView joinLabel;

	/**
	 * The constructor's userData; rename error notices add their title and text to it.
	 */
	private Hashtable params;
	/**
	 * Template slot for MODE_USER_TEMPLATE; -1 when none is given.
	 */
	private int entryId = -1;

	private String roomKey = "";
	private Contact2 contact = null;
	/**
	 * SMS number or raw target used by send-message.
	 */
	private String contactName = "";

	private boolean showVerification = false;
	private boolean firstTimeLogin = false;
	private boolean aliasEditable = false;

	/**
	 * Static: set in onTransition of a join-room screen and cleared when its BACK uses it.
	 */
	private static BaseScreen returnScreen;
}
