/*
 * Shows a two-column list of contacts the user can tick and acts on the ticked ones: in modes 0
 * and 2 it also shows a message field to send, and in mode 1 it sends invitations. The constructor
 * picks the title, commands and item source by mode. The list calls getCount, setSelected and
 * isSelectable to draw and toggle entries, and these keep the checked array and selectedCount in
 * step. onTimer toggles the same way through selectItem. Soft-key and key actions arrive as
 * strings in onResult, which sends, invites, inserts symbols or goes back.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class SendToManyScreen extends BaseScreen implements SelectableList, ResultListener
{
	// the current selections
	private boolean[] checked;

	private int maxSelections;
	/**
	 * Number of true entries in checked; getSelectedIds sizes its result by it, so every toggle
	 * must move it together with the flag.
	 */
	private int selectedCount;

	private WrappedTextBox messageField;

	private Link backCommand;
	private Link sendCommand;

	private Link symbolCommand;
	private int mode;

	/**
	 * Set only in modes 1 and 2, from the "ID" entry of the constructor's params.
	 */
	private String conversationId;

	// the contacts to choose from...
	private Vector items;

	private CarouselList list;

	// rendering components for checked and unchecked items
	private ContactItem checkedIcon;
	private ContactItem uncheckedIcon;

	// true once the current screen has been handed to the chat controller
	private boolean conversationOpened;

	/**
	 * Lets the user pick contacts to send a message to (modes 0 and 2) or to
	 * invite to a conversation (mode 1).
	 */
	public SendToManyScreen(int userId, int maxSelections, int messageType, Hashtable params)
	{
		// The soft-key bar passed here is replaced by initCommands, which builds the real one.
		super(userId, new SoftKeyBar(null, null));
		mode = messageType;
		this.maxSelections = maxSelections;
		conversationOpened = false;
		// Runs after mode is assigned because every command choice branches on it.
		initCommands();

		TitleLabel title = null;
		checkedIcon = new ContactItem(userId, 2);
		checkedIcon.setId(0L);
		checkedIcon.setListener(this);
		uncheckedIcon = new ContactItem(userId, 2);

		// For a messageType outside 0 to 2 the title stays null, the header gets a null entry and
		// the margin step below is skipped.
		if (messageType == 0)
		{
			title = new TitleLabel(userId, Strings.get(userId, Strings.SEND_TO_MANY_TITLE));
		}
		else if (messageType == 1)
		{
			title = new TitleLabel(userId, Strings.get(userId, Strings.INVITE));
		}
		else if (messageType == 2)
		{
			title = new TitleLabel(userId, Strings.get(userId, Strings.MESSAGE_ALL_TITLE));
		}

		if (mode == 0 || mode == 2)
		{
			messageField = new WrappedTextBox(userId,
				ConfigManager.getInstance().getInt(userId, "maxCharactersPerOutgoingMessage", 200), 0, UiSettings.textMode);
			footerBar.setChildren(new Component[]
			{
				messageField
			});
		}
		if (mode == 1 || mode == 2)
		{
			// In modes 1 and 2 params must be non-null and hold "ID".
			conversationId = (String) params.get("ID");
		}

		headerBar.setChildren(new Component[]
		{
			(showHeaderBar ? new HeaderBar(userId) : null), title
		});
		if (title != null)
		{
			if (StyleManager.mode == 1 && userId == -1)
			{
				title.setMargins(StyleManager.titleSpacerA + StyleManager.iconOffsetLeft, 0, StyleManager.titleSpacerC
					+ StyleManager.iconOffsetRight + 5, StyleManager.titleSpacerD);
			}
			else
			{
				title.setMargins(StyleManager.titleMarginLeft + StyleManager.iconOffsetLeft, StyleManager.titleMarginTop,
					StyleManager.titleMarginRight + StyleManager.iconOffsetRight + 5, StyleManager.titleMarginBottom);
			}
		}

		list = new CarouselList(this, new ScreenBackground(userId, 1));
		list.setColumns(2); // set columns to 2 (note this makes the screen layout
		// column major-- all of column 1, then all of
		// column 2)
		list.setListener(this);

		if (mode == 1 || mode == 0)
		{
			// The returned vector becomes items itself, so the removal loop below edits that
			// vector rather than a copy.
			Vector temp = AppController.getInstance().getCommunityData(userId).getContactsByFlag(
				ChatController.isOfflineSendingEnabled(userId));
			if (temp == null)
			{
				items = new Vector();
			}
			else
			{
				// get the contacts we can send messages to
				items = temp;

				// remove contacts the handler already contains
				CommunityUIHandler handler = AppController.getInstance().getCommunityData(userId);
				// The index advances only when nothing was removed, because removal shifts the
				// next contact into slot i; removing at 2 moves the old entry 3 into 2.
				for (int i = 0; i < items.size();)
				{
					if (handler.containsUser(((Contact2) items.elementAt(i)).getId()))
					{
						items.removeElementAt(i);
					}
					else
					{
						i++;
					}
				}
			}
		}

		else if (mode == 2)
		{
			// Mode 2 takes the names listed for conversationId, resolves each to a contact through
			// findOrCreateConversation and sets its state to 1 before listing it.
			Vector contacts = ChatController.getInstance().findContact(conversationId, userId).getConversations();

			items = new Vector();
			for (int i = 0, limit = contacts.size(); i < limit; ++i)
			{
				String nick1 = (String) contacts.elementAt(i);
				Contact2 contact = (Contact2) ChatController.getInstance().findOrCreateConversation(nick1, userId);
				contact.setState(1);
				items.addElement(contact);
			}
			items.trimToSize();
		}

		// initialize checkbox states and populate list
		checked = new boolean[items.size()];
		selectedCount = 0;
		list.refreshItems(0);
		list.layout();

		// add UI components depending on whether there are items, then lay out
		if (items.size() > 0)
		{
			rootLayer.setChildren(new Component[]
			{
				menuContainer, headerBar, list, footerBar
			});
			list.selectIndex(0);
			setFocus(list);
		}
		else
		{
			// With no contacts the list is left out and the message field gets focus instead.
			RichTextView noContacts = new RichTextView(userId);
			noContacts.setText(Strings.get(userId, Strings.NO_CONTACTS));
			noContacts.setFont(StyleManager.fontMedium);
			noContacts.setTextColor(0x00000000);
			noContacts.setPosition(0, 0);
			noContacts.setWordWrap(true);
			titleBar.setChildren(new Component[]
			{
				noContacts
			});
			rootLayer.setChildren(new Component[]
			{
				menuContainer, headerBar, titleBar, footerBar
			});
			setFocus(footerBar);
		}

		rootLayer.layout();
	}

	/**
	 * Called from the constructor and again after a mode 0 send, rebuilding the links and the menu
	 * each time.
	 */
	private void initCommands()
	{
		backCommand = new Link(Strings.get(userId, Strings.BACK), new ResultAction("BACK"));

		if (mode == 0 || mode == 2)
		{
			sendCommand = new Link(Strings.get(userId, Strings.SEND), new ResultAction("SEND"));
		}
		else if (mode == 1)
		{
			sendCommand = new Link(Strings.get(userId, Strings.INVITE), new ResultAction("INVITE"));
		}
		// symbolCommand exists only on devices that support symbols; handleKey uses it only under
		// the same check.
		if (UiSettings.supportsSymbols())
		{
			symbolCommand = new Link(Strings.get(userId, Strings.MENU), new ContactMenuTask(32,
				userId));
			((ContactMenuTask) symbolCommand.getTarget()).setConditionFlag(true);
		}

		// In modes 0 and 2 the left key opens a menu task, so sendCommand is not on the soft keys;
		// in mode 1 the INVITE link sits on the left.
		if (mode == 0 || mode == 2)
		{
			softKeys = new SoftKeyBar(new Link(Strings.get(userId, Strings.MENU), new ContactMenuTask(
				27, userId)), backCommand);
		}
		else
		{
			softKeys = new SoftKeyBar(sendCommand, backCommand);
		}
		if (softKeys != null)
		{
			menuContainer.setChildren(new Component[]
			{
				(softKeys.createMenu())
			});
		}
	}

	public Component getCurrent()
	{
		return this.checkedIcon;
	}

	public int getCount()
	{
		return items.size();
	}

	public Component getLast()
	{
		return uncheckedIcon;
	}

	/**
	 * Returns false only when a new tick is refused; unticking returns true with the flag cleared.
	 */
	public boolean isSelectable(int index)
	{
		boolean out;

		// mode 2 allows only one selection
		if (mode == 2)
		{
			// Mode 2 keeps one tick: ticking replaces checked with a fresh all-false array before
			// the new index is set, so with entry 3 ticked, ticking 5 leaves only 5 and the count
			// at 1.
			if (checked[index])
			{
				selectedCount = 0;
				out = false;
			}
			else
			{
				selectedCount = 1;
				checked = new boolean[items.size()];
				out = true;

				setFocus(footerBar);
			}
		}
		else
		{
			// get input value and update selected count
			if (checked[index])
			{
				selectedCount--;
				out = false;
			}
			else
			{
				// With maxSelections 3 and three ticked, a fourth tick posts a notice and returns
				// before any state changes.
				if (selectedCount >= maxSelections)
				{
					Hashtable options = new Hashtable();
					options.put("title", Strings.get(userId, Strings.NOTICE_TITLE));
					options.put("text", Strings.get(userId, Strings.TOO_MANY_SELECTED));
					NotificationManager.getInstance().postNotice(userId, 16, true, options);
					return false;
				}
				else
				{
					selectedCount++;
					out = true;
				}
			}
		}

		new StringBuffer().append("SendToManyScreen.itemActivated() - out is ").append(out).toString();

		// set the input value and populate the icon
		checked[index] = out;
		this.checkedIcon.setChecked(out);
		return true;
	}

	/**
	 * Binds the contact at i to the renderer chosen by out, but the tick drawn follows checked[i],
	 * not out.
	 */
	public void setSelected(int i, boolean out)
	{
		ContactItem item = null;

		if (out) item = checkedIcon;
		else item = uncheckedIcon;

		item.bind((Contact2) items.elementAt(i), out);

		new StringBuffer().append("SendToManyScreen.populateComponent() - getIsChecked(index) is ").append(
			checked[i]).toString();
		item.setChecked(checked[i]);
	}

	/**
	 * Collects ids of ticked entries in list order into an array of length selectedCount, relying
	 * on that count matching the true flags.
	 */
	private String[] getSelectedIds()
	{
		String[] temp = new String[selectedCount];
		int index = 0;
		for (int i = 0, limit = items.size(); i < limit; ++i)
		{
			if (checked[i])
			{
				temp[index] = ((Contact2) items.elementAt(i)).getId();
				index++;
			}
		}
		return temp;
	}

	public void onResult(Object o)
	{
		Hashtable options = new Hashtable();

		if (o.equals("BACK"))
		{
			// Going back from mode 2 with a CallLogScreen on top reopens the chat for
			// conversationId; every other case clears the chat screen.
			BaseScreen2 screen = (AppController.getInstance().peekScreen(userId));
			if (!(mode == 2 && screen instanceof CallLogScreen))
			{
				ChatController.getInstance().clearScreen(userId);
			}
			else
			{
				ChatController.getInstance().openChatScreen(conversationId, userId, 0);
			}
		}
		else if (o.equals("SEND"))
		{
			ScreenManager.getInstance().resetLayers();
			// An empty message moves focus to the field; with nothing ticked a notice is posted,
			// otherwise the empty message makes the send return quietly.
			if (((T9TextInput) messageField).isEmpty())
			{
				setFocus(footerBar);
			}

			if (selectedCount == 0)
			{
				options.put("title", Strings.get(userId, Strings.NOTICE_TITLE));
				options.put("text", Strings.get(userId, Strings.NONE_SELECTED));
				NotificationManager.getInstance().postNoticeNow(userId, 32, options);
			}
			else
			{
				if (((T9TextInput) messageField).isEmpty()) return;
				switch (mode)
				{
				case 2:
					// Mode 2 uses the focused list entry, not the checked array, to pick the
					// conversation to add.
					String convoId = ((Contact2) items.elementAt(list.getSelectedIndex())).getConversationId();
					ChatController.getInstance().addContact(userId, conversationId, convoId, messageField.getText());
					break;
				case 0:
					AppController.getInstance().getCommunityData(userId).sendMessageToMany(getSelectedIds(),
						messageField.getText());
					options.put("title", Strings.get(userId, Strings.NOTICE_TITLE));
					options.put("text", Strings.get(userId, Strings.MESSAGE_SENT));
					NotificationManager.getInstance()
						.postNoticeNow(userId, 32, options);
					// After a mode 0 send the field is emptied and the commands rebuilt; ticks are
					// left as they were.
					messageField.insertText("", true);
					initCommands();
					break;
				}
			}
		}
		else if (o.equals("INVITE"))
		{
			if (selectedCount == 0)
			{
				options.put("title", Strings.get(userId, Strings.NOTICE_TITLE));
				options.put("text", Strings.get(userId, Strings.NONE_SELECTED));
				NotificationManager.getInstance().postNoticeNow(userId, 16, options);
			}
			else
			{
				AppController.getInstance().getCommunityData(userId).sendGroupMessage(getSelectedIds(), conversationId);

				options.put("title", Strings.get(userId, Strings.NOTICE_TITLE));
				options.put("text", Strings.get(userId, Strings.INVITATIONS_SENT));
				NotificationManager.getInstance().postNoticeNow(userId, 32, options);

				// Successful invitations leave the screen through the same path as the back
				// command.
				onResult("BACK");
			}
		}
		else if (o.equals("EMOTICON_OK"))
		{
			// The text is read while the popup is still the current screen, before returnToForm.
			String text = ((EmoticonPopup) ScreenManager.getInstance().getCurrentScreen()).getSelectedText();
			ScreenManager.getInstance().returnToForm();
			((T9TextInput) messageField).appendString(text);
		}
		else if (o.equals("EMOTICON_CANCEL"))
		{
			ScreenManager.getInstance().returnToForm();
		}
		else if (o == "QUICK_TEXT")
		{
			Hashtable temp = new Hashtable();
			// Hands this screen to screen 18 under "convScreen".
			temp.put("convScreen", this);
			AppController.getInstance().replaceScreen(userId, 18, temp);

			AppController.getInstance().refresh();
		}
		else if (o.equals("SYMBOL_OK"))
		{
			String text = ((EmoticonPopup) ScreenManager.getInstance().getCurrentScreen()).getSelectedText();
			ScreenManager.getInstance().returnToForm();
			((T9TextInput) messageField).appendString(text);
		}
	}

	/**
	 * In modes 0 and 2 select (-5) or enter (10) sends while the field has focus, and text keys
	 * move focus to the field; other keys on symbol-capable devices swap the left soft key between
	 * symbolCommand and sendCommand by focus, then go to the base handling.
	 */
	public boolean handleKey(int key)
	{
		if (mode == 0 || mode == 2)
		{
			// select or enter key sends while the message field has focus
			if ((key == -5 || key == 10) && ((Component) messageField).hasFocus())
			{
				onResult("SEND");
				return true;
			}
			else if (UiSettings.isTextKey(key))
			{
				setFocus(footerBar);
				return messageField.isAvailable(key);
			}
			else if (UiSettings.supportsSymbols())
			{
				softKeys.leftCommand = ((Component) messageField).hasFocus() ? symbolCommand : sendCommand;
			}
		}
		return super.handleKey(key);
	}

	/**
	 * Wraps sendCommand in a dialog unless it is already the right soft key; initCommands never
	 * puts it there, so a dialog is always built.
	 */
	public DialogScreen getRightCommandItem()
	{
		if (softKeys.rightCommand != sendCommand)
		{
			return new DialogScreen(sendCommand.getTarget(), sendCommand.getLabel());
		}
		else
		{
			return null;
		}
	}

	public void insertText(String text)
	{
		((T9TextInput) messageField).appendString(text);
	}

	/**
	 * Only the first control transition with mode 2 or 0 registers the top screen with the chat
	 * controller; the flag stops repeats.
	 */
	public void onTransition(BaseScreen2 screen, boolean isControl, int transitionMode)
	{
		if (isControl)
		{
			if ((transitionMode == 2 || transitionMode == 0)
				&& !conversationOpened)
			{
				ChatController.getInstance().setScreen(userId, (BaseScreen) AppController.getInstance().peekScreen(userId));
				conversationOpened = true;
			}
		}
	}

	/**
	 * Type 0 ticks the focused entry first and undoes it if selectItem refuses; type 1 unticks it
	 * and lets selectItem lower the count.
	 */
	public void onTimer(long id, int type)
	{
		if (id == 0 && type == 0)
		{
			// get new input value and update selected count
			checked[list.getSelectedIndex()] = true;
			boolean out = selectItem(list.getSelectedIndex());

			// set the input value and populate the icon
			if (out == false)
			{
				checked[list.getSelectedIndex()] = false;
				new StringBuffer().append("SendToManyScreen.onComponentChanged() - checked[list.getFocusedIndex()] is ").append(
					checked[list.getSelectedIndex()]).toString();
				checkedIcon.setChecked(checked[list.getSelectedIndex()]);
			}
			return;
		}
		else if (id == 0 && type == 1)
		{
			// get new input value and update selected count
			checked[list.getSelectedIndex()] = false;

			selectItem(list.getSelectedIndex());
		}
	}

	/**
	 * Reads the flag the caller has just set as the new state: false lowers the count, true checks
	 * the limit, so with maxSelections 2 and two ticked a type 0 timer is refused and the flag
	 * restored to false.
	 */
	private boolean selectItem(int selectedIndex)
	{
		if (checked[selectedIndex] == false)
		{
			selectedCount--;
			return true;
		}
		else
		{
			if (selectedCount >= maxSelections)
			{
				Hashtable options = new Hashtable();
				options.put("title", Strings.get(userId, Strings.NOTICE_TITLE));
				options.put("text", Strings.get(userId, Strings.TOO_MANY_SELECTED));
				NotificationManager.getInstance().postNoticeFull(userId, 16, true, options,
					true);
				return false;
			}
			else
			{
				selectedCount++;
				return true;
			}
		}
	}
}
