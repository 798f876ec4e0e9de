/*
 * Builds a sign-in style screen whose body depends on a mode value. Mode 1 parses the body string
 * into text plus a list of icon items, mode 2 adds a presence check box and, if configured, a
 * status dropdown, and any other mode shows plain text. The constructor fills the inherited
 * header, body and footer containers and then lays them out. In mode 2 the screen later answers
 * the SEAMLESS_LOGIN result by applying the chosen status and check box state to the community
 * controller before it runs the next action.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ui.Main;

public final class SignInScreen2 extends BaseScreen implements ResultListener {
    /**
     * Created only in mode 2; in every other mode it stays null, so the footer then holds a null
     * entry.
     */
    private CheckBox presenceSelector;
    /**
     * Set only in mode 2 when the showPresenceSelect option is on; onResult reads its selection
     * whenever it is present.
     */
    private OptionField presenceMenu;
    /**
     * Copied from showStatus; it decides both the overlay picked in the constructor and the views
     * returned by getHeaderView and getBottomView.
     */
    private boolean showPresence = false;
    private int mode;

    /**
     * Defaults the mode to 0, which shows plain body text with no check box.
     */
    public SignInScreen2(int screenId, String title, String body, SoftKeyBar softKeyBar, boolean showStatus) {
        this(screenId, title, body, softKeyBar, showStatus, 0);
    }

    public SignInScreen2(int screenId, String title, String body, SoftKeyBar softKeyBar, boolean showStatus, int mode) {
        super(screenId, softKeyBar);
        this.mode = mode;
        showPresence = showStatus;

        HeaderBar header;
        if (showHeaderBar || BillingManager.isBillingActive() || screenId == -1) {
            header = new HeaderBar(screenId);
        } else {
            header = null;
        }

        // The overlay is picked the same way getHeaderView picks it, so the header and that method
        // agree while showStatus holds.
        Component overlay = null;
        if (showStatus) {
            if (overlayCarousel) {
                overlay = AppController.getInstance().getOverlay();
            } else {
                overlay = AppController.getInstance().getAlertManager();
            }
        }

        TitleLabel titleBar = null;
        // The title label is left out while billing is active, so the header array can hold nulls
        // for any part that was skipped.
        if (!BillingManager.isBillingActive() && title != null && title.length() > 0) {
            titleBar = new TitleLabel(screenId, title);
        }

        headerBar.setComponents(new Component[] {
            header, overlay, titleBar
        });

        RichTextView textView = new RichTextView(screenId);
        textView.setFont(StyleManager.fontSetA);
        textView.setWrapEnabled(true);

        IconTextItem[] iconItems = null;
        int itemCount = 1;

        // In mode 1, token 1 of the '#' split is the text, and each icon item i reads token 2+2i
        // as its icon code and token 3+2i as its action text, so item 0 uses tokens 2 and 3 and
        // item 1 uses tokens 4 and 5. The item count is one less than the '$' token count.
        if (this.mode == 1) {
            String content = StringUtil.getToken(body, '#', 1);
            textView.setText(content);
            itemCount = StringUtil.countTokens(body, '$');
            iconItems = new IconTextItem[itemCount - 1];

            for (int i = 0; i < iconItems.length; i++) {
                String actionCode = StringUtil.getToken(body, '#', 3 + i * 2).trim();
                String iconCode = StringUtil.getToken(body, '#', 2 + i * 2);
                // The first character of the icon token is dropped before the name is used.
                String iconName = iconCode.substring(1, iconCode.length());
                String iconFile = null;

                // These four names load name + .png and every other name loads name + _02.png, so
                // envelope gives envelope.png while status gives status_02.png.
                if (!Main.equalsIgnoreCase(iconName, "blocked_friend")
                    && !Main.equalsIgnoreCase(iconName, "conversations")
                    && !Main.equalsIgnoreCase(iconName, "envelope")
                    && !Main.equalsIgnoreCase(iconName, "envelope_offline"))
                {
                    iconFile = new StringBuffer().append(iconName).append("_02.png").toString();
                } else {
                    iconFile = new StringBuffer().append(iconName).append(".png").toString();
                }

                Image icon = StyleManager.getIndexedImage(screenId, iconFile);
                iconItems[i] = new IconTextItem(screenId, actionCode, icon, 8);
            }
        } else {
            textView.setText(body);
        }

        // Mode 2 always gets the check box, but the dropdown is built only when the per-screen
        // showPresenceSelect setting is true.
        if (mode == 2) {
            presenceSelector = new CheckBox(screenId, false, Strings.getString(screenId, Strings.checkBoxLabel));

            boolean showDropdown = ConfigManager.getInstance().getBoolean(screenId, "showPresenceSelect", false);
            if (showDropdown) {
                int dropdownType = ConfigManager.getInstance().getInt("SignInDomainSelectionType", 0);
                Vector statusItems = ContactMenuTask.getStatusItems(screenId);
                int optionCount = statusItems.size();
                String[] labels = new String[optionCount];

                for (int i = 0; i < labels.length; i++) {
                    labels[i] = ContactMenuTask.getOwnStatusItemText(screenId, i);
                }

                // Labels and icons are filled by position, so index i in both arrays describes the
                // same status item, and each icon is looked up from that item's screen id.
                Image[] statusIcons = new Image[labels.length];
                for (int i = 0; i < labels.length; i++) {
                    DialogScreen dialogScreen = (DialogScreen) statusItems.elementAt(i);
                    int imgOffset = dialogScreen.getScreenId();
                    String imgIndex = ConfigManager.getInstance().getStatusIcon(screenId, imgOffset, true);
                    statusIcons[i] = StyleManager.getIndexedImage(screenId, imgIndex);
                }

                int loginType = AppController.getInstance().getCommunity(screenId).getLoginType();
                // The starting selection is found from the community's current login type.
                int selectedIdx = ConfigManager.getInstance().findStatusIndex(userId, loginType);
                String fieldLabel = new StringBuffer().append(Strings.getString(screenId, Strings.statusLabel)).append(":").toString();
                presenceMenu = new OptionField(screenId, dropdownType, labels, statusIcons, selectedIdx, fieldLabel, false);
            }
        }

        // this.titleBar is the inherited body container, not the local title label that went into
        // the header.
        this.titleBar.setTitleHeight(textView.getLineHeight());

        // Mode 2 gets two slots, text and dropdown, with the dropdown slot null when the dropdown
        // is off. Mode 1 gets the text plus one slot per icon item, and other modes keep itemCount
        // at 1, so they show only the text.
        Component[] items = null;
        if (this.mode == 2) {
            items = new Component[2];
            items[1] = presenceMenu;
        } else {
            items = new Component[itemCount];
        }
        items[0] = textView;

        if (this.mode == 1) {
            for (int i = 1; i < items.length; i++) {
                items[i] = iconItems[i - 1];
            }
        }

        this.titleBar.setComponents(items);
        this.titleBar.setBackground(new ScreenBackground(screenId, 3));
        footerBar.setComponents(new Component[] { presenceSelector });
        footerBar.setBackground(new ScreenBackground(screenId, 3));

        // Mode 2 starts with focus on the dropdown's position in the body; every other mode
        // focuses the header.
        if (this.mode == 2) {
            setFocus(this.titleBar);
            this.titleBar.setFocusIndex(this.titleBar.indexOf(presenceMenu));
        } else {
            setFocus(headerBar);
        }

        // Layout runs only after all three containers are filled.
        rootLayer.layout();
    }

    /**
     * Mode 2 replaces the superclass handling entirely. It posts notice 1 on forward entry with
     * direction 0, on direction 2 when no dialog is open, or on direction 3, and it toggles the
     * check box while the community login is still pending.
     */
    public final void onTransition(BaseScreen2 from, boolean isForward, int direction) {
        if (mode == 2) {
            if ((isForward && direction == 0)
                || (direction == 2 && !ScreenManager.getInstance().isDialogOpen())
                || direction == 3)
            {
                NotificationManager.getInstance().showNotice(userId, 1);
            }
            if (AppController.getInstance().getCommunity(userId).isLoginPending()) {
                presenceSelector.toggle();
                return;
            }
        } else {
            super.onTransition(from, isForward, direction);
        }
    }

    /**
     * Returns the same overlay component the constructor put in the header when showStatus was
     * set, and null otherwise.
     */
    public final PermissionChecker getHeaderView() {
        if (showPresence) {
            if (overlayCarousel) {
                return AppController.getInstance().getOverlay();
            }
            return AppController.getInstance().getAlertManager();
        }
        return null;
    }

    /**
     * Only the overlay-carousel case yields a bottom strip; the alert-manager case and the case
     * with no status both return null.
     */
    public final ThumbnailStrip getBottomView() {
        if (showPresence) {
            if (overlayCarousel) {
                return AppController.getInstance().getOverlay().getParentStrip();
            }
            return null;
        }
        return null;
    }

    /**
     * Reacts only to the SEAMLESS_LOGIN string and needs a non-null sender; it also relies on
     * presenceSelector, which is created only in mode 2.
     */
    public final void onResult(Object sender) {
        if (sender.equals("SEAMLESS_LOGIN")) {
            boolean autoLogin = AppController.getInstance().getCommunity(userId).canAutoLogin();
            Action action = null;

            // With auto-login the code runs action 33; otherwise it marks the app initialized and
            // builds navigation 3 with backToSignInScreen set to false.
            if (autoLogin) {
                action = new ActionTask(userId, 33);
            } else {
                AppController.getInstance().setInitialized(true);
                Hashtable params = new Hashtable();
                params.put("backToSignInScreen", new Boolean(false));
                action = new NavigationTask(userId, 3, params);
            }

            CommunityController community = AppController.getInstance().getCommunity(userId);
            // The status defaults to the community's login type and is replaced by the status code
            // mapped from the dropdown's selected index whenever the dropdown exists.
            int statusCode = community.getLoginType();

            if (presenceMenu != null) {
                int selectedIdx = presenceMenu.getSelectedIndex();
                statusCode = ConfigManager.getInstance().getStatusCode(userId, selectedIdx);
            }

            boolean isInvisible = presenceSelector.isChecked();
            // Login mode is set before the action executes, so it is already in place when the
            // action runs.
            community.setLoginMode(isInvisible, statusCode);
            action.execute();
        }
    }

    /**
     * The key goes to the superclass first, and its result is returned unchanged. Afterwards, for
     * key codes -5 or 10 with the check box focused and checked, screen 20 is shown and the app is
     * refreshed.
     */
    public final boolean handleKey(int k) {
        boolean consumed = super.handleKey(k);

        if ((k == -5 || k == 10) && presenceSelector != null && presenceSelector.isFocused() && presenceSelector.isChecked()) {
            AppController.getInstance().showScreen(userId, 20);
            AppController.getInstance().refresh();
        }
        return consumed;
    }
}
