/*
 * Builds an editable settings form for one community from CommunityController, AppController and
 * ConfigManager values. Optional controls are created only when their configuration flags are on
 * and stay null otherwise. The right soft key switches to help on the sharing and authorization
 * controls. The left key switches between save and change depending on whether the display name is
 * valid. onResult carries out the commands, and SAVE copies each control back into the settings
 * and persists them. A static per-community slot keeps the screen while help is shown, so a
 * forward transition can restore it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PreferencesScreen extends BaseScreen implements ResultListener {
	private CheckBox sharingToggle;
	private CheckBox phoneToggle;
	private CheckBox chatToggle;
	private CheckBox historyToggle;
	private CheckBox extraToggle;
	private CheckBox extraToggle2;
	private CheckBox pictureToggle;
	private CheckBox autoStartToggle;
	private UsernameForm displayNameField;
	private boolean enableEditDisplayName;
	private RichTextView phoneLabel;
	private RichTextView historyLabel;
	private RichTextView contactsLabel;
	private RichTextView presenceLabel;
	private RichTextView authorizationLabel;
	private RichTextView pictureLabel;
	private OptionField visibilityChoice;
	private OptionField presenceChoice;
	private OptionField authorizationChoice;
	private Link backCommand;
	private Link saveCommand;
	private Link helpCommand;
	private Link changeCommand;
	private CommunityController settings;
	/**
	 * One slot per community index: HELP stores this screen, BACK clears it, and onTransition
	 * reopens whatever is stored.
	 */
	private static PreferencesScreen[] openScreens = new PreferencesScreen[AppController.communityCount];
	private int displayNameCapacity;

	public PreferencesScreen(int communityId) {
		// The soft key bar given to the base class is replaced further down with one holding
		// saveCommand and backCommand.
		super(communityId, new SoftKeyBar(new Link(Strings.get(communityId, Strings.SAVE), new ResultAction("SAVE")), null));
		this.backCommand = new Link(Strings.get(communityId, Strings.BACK), new ResultAction("BACK"));
		this.saveCommand = new Link(Strings.get(communityId, Strings.SAVE), new ResultAction("SAVE"));
		this.helpCommand = new Link(Strings.get(communityId, Strings.HELP), new ResultAction("HELP"));
		// changeCommand exists only with a qwerty keyboard; handleKey offers it only under the
		// same condition.
		if (UiSettings.isQwertyEnabled()) {
			ContactMenuTask contactMenuTask = new ContactMenuTask(31, communityId);
			contactMenuTask.setConditionFlag(true);
			this.changeCommand = new Link(Strings.get(communityId, Strings.CHANGE), contactMenuTask);
		}
		this.softKeys = new SoftKeyBar(this.saveCommand, this.backCommand);
		refresh();
		this.headerBar.setComponents(new Component[]{showHeaderBar ? new HeaderBar(communityId) : null, new TitleLabel(communityId, Strings.get(communityId, Strings.PREFERENCES_TITLE))});
		AppController appController = AppController.getInstance();
		this.settings = AppController.getCommunity(communityId);
		// Display name length limit, 64 unless configured.
		this.displayNameCapacity = ConfigManager.getInstance().getInt(communityId, "displayNameCapacity", 64);
		this.enableEditDisplayName = ConfigManager.getInstance().getBoolean(communityId, "enableEditDisplayName", true);
		if (enableEditDisplayName) {
			this.displayNameField = new UsernameForm(communityId, 0, this.displayNameCapacity, "", new StringBuffer().append(Strings.get(communityId, Strings.DISPLAY_NAME)).append(":").toString(), Strings.get(communityId, Strings.DISPLAY_NAME_HINT), UiSettings.textMode);
			String displayName = AppController.getCommunityData(communityId).getProfile().getDisplayName();
			// An empty display name falls back to the profile id.
			if (!displayName.equals("")) {
				this.displayNameField.setInputText(displayName);
			} else {
				this.displayNameField.setInputText(AppController.getCommunityData(communityId).getProfile().getId());
			}
		}
		// Always created because the key, pointer and result handlers use it without null checks,
		// but only shown when the community has a nickname.
		this.sharingToggle = new CheckBox(communityId, this.settings.isLoginPending(), Strings.get(communityId, Strings.SHARING));
		this.phoneLabel = this.createLabel(Strings.get(communityId, Strings.PHONE_SECTION));
		this.phoneToggle = new CheckBox(communityId, this.settings.isNotifyOnMessage(), Strings.get(communityId, Strings.NOTIFY_MESSAGE));
		this.chatToggle = new CheckBox(communityId, this.settings.isNotifyOnline(), Strings.get(communityId, Strings.NOTIFY_ONLINE));
		// extraToggle and extraToggle2 exist only under isNudgeEnabled and isHandleGroups;
		// onResult tests the same flags before reading them.
		if (this.settings.isNudgeEnabled()) {
			this.extraToggle = new CheckBox(communityId, this.settings.isNudgeVibration(), Strings.get(communityId, Strings.NUDGE_VIBRATION));
		}
		this.contactsLabel = this.createLabel(Strings.get(communityId, Strings.CONTACTS_SECTION));
		// Lists the configured community names; its selected index is read from, and saved back
		// to, the alert volume.
		this.visibilityChoice = new OptionField(communityId, 0, ConfigManager.getInstance().getCommunityNames(), appController.getAlertVolume(), "", true);
		this.historyLabel = this.createLabel(Strings.get(communityId, Strings.HISTORY_SECTION));
		this.historyToggle = new CheckBox(communityId, this.settings.isShowOffline(), Strings.get(communityId, Strings.SHOW_OFFLINE));
		if (this.settings.isHandleGroups()) {
			this.extraToggle2 = new CheckBox(communityId, this.settings.isGroupsMode(), Strings.get(communityId, Strings.GROUPS_MODE));
		}
		boolean hasNickname = this.settings.hasNickname();
		boolean displayPresenceSelect = ConfigManager.getInstance().getBoolean(communityId, "showPresenceSelect", false);
		if (displayPresenceSelect) {
			// items and images are parallel arrays: entry i pairs the text of status item i with
			// the icon for that item's status code.
			Vector statusItems = ContactMenuTask.getStatusItems(communityId);
			String[] items = new String[statusItems.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = ContactMenuTask.getOwnStatusItemText(communityId, i);
			}
			Image[] images = new Image[items.length];
			for (int i = 0; i < items.length; i++) {
				int statusCode = ((DialogScreen)statusItems.elementAt(i)).getScreenId();
				images[i] = StyleManager.getIndexedImage(communityId, ConfigManager.getInstance().getStatusIcon(communityId, statusCode, true));
			}
			int autoLoginlistType = ConfigManager.getInstance().getInt("SignInDomainSelectionType", 0);
			this.presenceLabel = this.createLabel(new StringBuffer().append(Strings.get(communityId, Strings.PRESENCE)).append(":").toString());
			// The stored login type picks the initially selected status.
			int selectedIndex = ConfigManager.getInstance().findStatusIndex(communityId, this.settings.getLoginType());
			this.presenceChoice = new OptionField(communityId, autoLoginlistType, items, images, selectedIndex, "", true);
		}
		if (ConfigManager.getInstance().getBoolean(communityId, "showAskMyAuthorization", false)) {
			// Index 0 means ask for authorization and 1 means do not; onResult maps index 0 back
			// to true.
			String[] items = new String[]{Strings.get(communityId, Strings.ASK_AUTHORIZATION_ON), Strings.get(communityId, Strings.ASK_AUTHORIZATION_OFF)};
			this.authorizationLabel = this.createLabel(new StringBuffer().append(Strings.get(communityId, Strings.ASK_AUTHORIZATION)).append(":").toString());
			int selectedIndex = AppController.getCommunityData(communityId).isAskAuthorization() ? 0 : 1;
			this.authorizationChoice = new OptionField(communityId, 0, items, selectedIndex, "", true);
		}
		boolean enableReceiveIMPicture = ConfigManager.getInstance().getBoolean(communityId, "enableReceiveIMPicture", false);
		boolean enableSavingPictures = ConfigManager.getInstance().getBoolean("enableSavingPictures", false);
		// Both flags must be on for the pictures section.
		if (enableReceiveIMPicture & enableSavingPictures) {
			this.pictureLabel = this.createLabel(new StringBuffer().append(Strings.get(communityId, Strings.PICTURES_SECTION)).append(":").toString());
			this.pictureToggle = new CheckBox(communityId, this.settings.isSaveImages(), Strings.get(communityId, Strings.SAVE_PICTURES));
		}
		if (ConfigManager.getInstance().getBoolean("enableAutoStart", false)) {
			this.autoStartToggle = new CheckBox(communityId, appController.isAutoStartOn(), Strings.get(communityId, Strings.AUTO_START));
		}

		// The array order is the on-screen order; absent optional controls are passed as null.
		this.titleBar.setComponents(new Component[]{this.displayNameField, this.presenceLabel, this.presenceChoice, hasNickname ? this.sharingToggle : null, this.phoneLabel, this.phoneToggle, this.chatToggle, this.extraToggle, this.contactsLabel, this.visibilityChoice, this.historyLabel, this.historyToggle, this.extraToggle2, this.authorizationLabel, this.authorizationChoice, this.pictureLabel, this.pictureToggle, this.autoStartToggle});
		this.titleBar.setBackground(new ScreenBackground(communityId, 3));
		// Focus and layout are set before updateCommands, which depends on which control has
		// focus.
		this.setFocus(this.titleBar);
		rootLayer.layout();
		this.updateCommands();
	}

	private RichTextView createLabel(String text) {
		RichTextView richTextView = ImageItem.createTextView(userId);
		richTextView.setText(text);
		return richTextView;
	}

	/**
	 * The right key becomes help while sharingToggle or authorizationChoice has focus. Otherwise
	 * it reverts to back when display name editing is off or the field is invalid.
	 */
	private void updateCommands() {
		if (this.sharingToggle.hasFocus() || authorizationChoice != null && authorizationChoice.hasFocus()) {
			this.softKeys.rightCommand = this.helpCommand;
		} else if (this.softKeys.rightCommand != this.backCommand && (!this.enableEditDisplayName || this.displayNameField != null && !this.displayNameField.isValid())) {
			this.softKeys.rightCommand = this.backCommand;
		}
		// Only the soft key labels are rebuilt; a full refresh resizes the list, which then
		// scrolls to its end and moves the selection there.
		this.menuContainer.setItems(new Component[]{this.softKeys.createMenu()});
		SoftKeyBar.layoutLabels();
	}

	public final boolean handleKey(int keyCode) {
		boolean handled = super.handleKey(keyCode);
		// Navigation keys can move focus, so the commands follow it; -5 or 10 on a checked sharing
		// toggle opens screen 20.
		if (keyCode == -1 || keyCode == -2) {
			this.updateCommands();
		}
		else if (this.sharingToggle.hasFocus() && (keyCode == -5 || keyCode == 10) && this.sharingToggle.isChecked()) {
			AppController.getInstance().showScreen(this.userId, 20);
			AppController.getInstance().refresh();
		}

		// Every key recomputes the left command: change when the display name is valid and a
		// qwerty keyboard is present, save otherwise.
		this.softKeys.leftCommand = this.displayNameField != null && this.displayNameField.isValid() && UiSettings.isQwertyEnabled()
				? this.changeCommand :
				this.saveCommand;
		return handled;
	}

	/**
	 * Held keys can move focus too, so the soft keys are updated after each repeat.
	 */
	public final boolean handleKeyRepeat(int keyCode) {
		boolean handled = super.handleKeyRepeat(keyCode);
		this.updateCommands();
		return handled;
	}

	public final void onResult(Object result) {
		AppController app = AppController.getInstance();

		// Application-wide values are stored first: alert volume, auto-start applied only when it
		// changed, then saveSettings. Community settings follow and are persisted by saveState.
		if (result.equals("SAVE")) {
			if (this.displayNameField != null && "".equals(this.displayNameField.getInputText())) {
			}

			app.setAlertVolume(this.visibilityChoice.getSelectedIndex());
			if (this.autoStartToggle != null && app.isAutoStartOn() != this.autoStartToggle.isChecked()) {
				app.setAutoStartOn(this.autoStartToggle.isChecked());
				app.applyAutoStart();
			}

			app.saveSettings();
			this.settings.setNotifyOnMessage(this.phoneToggle.isChecked());
			this.settings.setNotifyOnline(this.chatToggle.isChecked());
			this.settings.setShowOffline(this.historyToggle.isChecked());
			if (this.displayNameField != null) {
				String displayName = this.displayNameField.getInputText();
				// The name is written only when it differs from the profile's, both as status text
				// and as the profile's display name.
				if (!displayName.equals(AppController.getCommunityData(this.userId).getProfile().getDisplayName())) {
					this.settings.setStatusText(this.displayNameField.getInputText());
					AppController.getCommunityData(this.userId).setDisplayName(this.displayNameField.getInputText());
				}
			}

			this.settings.setLoginPending(this.sharingToggle.isChecked());
			this.settings.setLoginPending(this.sharingToggle.isChecked());
			if (this.settings.isNudgeEnabled()) {
				this.settings.setNudgeVibration(this.extraToggle.isChecked());
			}

			if (this.settings.isHandleGroups()) {
				this.settings.setGroupsMode(this.extraToggle2.isChecked());
			}

			boolean displayAuthorization = ConfigManager.getInstance().getBoolean(this.userId, "showAskMyAuthorization", false);
			// Tests the same flag that decides whether authorizationChoice is created; the choice
			// is both set and saved.
			if (displayAuthorization) {
				boolean askAuthorization = this.authorizationChoice.getSelectedIndex() == 0;
				AppController.getCommunityData(this.userId).setAskAuthorization(askAuthorization);
				AppController.getCommunityData(this.userId).saveAskAuthorization(askAuthorization);
			}

			if (this.pictureToggle != null) {
				this.settings.setSaveImages(this.pictureToggle.isChecked());
			}

			if (this.presenceChoice != null) {
				// The chosen list index is turned back into a status code for the login type.
				this.settings.setLoginType(ConfigManager.getInstance().getStatusCode(this.userId, this.presenceChoice.getSelectedIndex()));
			}

			this.settings.saveState();
			// After saving, the call log's pending flag is cleared and screen 5 is shown.
			CallLogScreen.getInstance(this.userId).setPending(false);
			AppController.getInstance().showScreen(this.userId, 5);
			AppController.getInstance().refresh();
		}
		else if (result.equals("BACK")) {
			// Back leaves without saving and clears the stored screen.
			openScreens[this.userId] = null;
			AppController.getInstance().showScreen(this.userId, 5);
			AppController.getInstance().refresh();
		}
		else if (result.equals("HELP")) {
			// Keeps this screen so it can be restored, then dispatches action 14 with the help
			// text for whichever control has focus.
			openScreens[this.userId] = this;
			if (this.sharingToggle.hasFocus()) {
				Action.dispatch(new ActionTask(this.userId, 14, Strings.get(this.userId, Strings.SHARING_HELP)));
			}
			else if (this.authorizationChoice != null && this.authorizationChoice.hasFocus()) {
				Action.dispatch(new ActionTask(this.userId, 14, Strings.get(this.userId, Strings.ASK_AUTHORIZATION_HELP)));
			}
		}
		else if (result.equals("SYMBOL_OK")) {
			// The current screen must be an EmoticonPopup; after returning to the form, its
			// selected text becomes the display name field's hint.
			String symbol = ((EmoticonPopup)ScreenManager.getInstance().getCurrentScreen()).getSelectedText();
			ScreenManager.getInstance().returnToForm();
			this.displayNameField.setHint(symbol);
		}
	}

	public final void onTransition(BaseScreen2 screen, boolean forward, int style) {
		// Coming back forward reinstates the screen kept while help was shown.
		if (forward && openScreens[this.userId] != null) {
			AppController.setScreen(this.userId, openScreens[this.userId]);
			AppController.getInstance().refreshScreen(this.userId, 0);
		}
	}

	public final boolean handlePointerPress(int startX, int startY, int x, int y) {
		// The sharing state is captured before the base class handles the tap, so only a tap that
		// newly checks it opens screen 20.
		boolean oldValue = this.sharingToggle.isChecked();
		super.handlePointerPress(startX, startY, x, y);
		if (this.sharingToggle.hasFocus()) {
			if (this.sharingToggle.isChecked() && !oldValue) {
				AppController.getInstance().showScreen(this.userId, 20);
				AppController.getInstance().refreshScreen(this.userId, 0);
			}

			this.softKeys.rightCommand = this.helpCommand;
		}
		else if (this.softKeys.rightCommand != this.backCommand) {
			this.softKeys.rightCommand = this.backCommand;
		}

		// Pointer presses are always reported as handled.
		return true;
	}
}
