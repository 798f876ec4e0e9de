/*
 * Builds a modal popup that sits directly above the soft-key bar. It has a header chosen by
 * alertType and a scrollable body holding an optional icon, the wrapped message and an optional
 * checkbox. The constructor creates the items, derives panelHeight and panelTop from StyleManager
 * spacing, places header and body in rootLayer, then calls refresh. refresh redoes the same
 * geometry from the current StyleManager values and screen width, so the panel can be laid out
 * again after a screen-size change. paint draws a border strip before the inherited painting,
 * handleKey toggles the checkbox, and onShow writes its state to AppController.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AlertPanel extends ContentScreen
{
    private RichTextView messageText;
    private TitleLabel titleItem;
    private ContactItem iconItem;
    private CheckBox checkBox;
    private Component headerItem;
    /**
     * Only created when the enableAlertIcon setting is true, alertType is 2, 4, 5 or 6 and
     * StyleManager.mode is 1; otherwise it stays null and fills an empty slot in the body.
     */
    private AnimatedIcon alertIcon;
    /**
     * Height of one message line; the body height is a whole number of these lines.
     */
    private int textHeight;
    /**
     * Body height beyond the two vertical body margins: the visible line count times textHeight,
     * plus the icon height when an icon exists.
     */
    private int extraHeight;
    private int alertType;
    /**
     * Shared by every instance. It is set from the screen width at class load and again at the end
     * of each refresh, so a panel built later starts with the width from the most recent refresh.
     */
    private static int panelWidth;
    private int panelTop;
    private int panelHeight;
    
    /**
     * Passes a null contact; only type 1 reads the contact.
     */
    public AlertPanel(final int n, final String s, final String text, final int alertType, final SoftKeyBar softKeyBar) {
        this(n, s, text, alertType, null, softKeyBar);
    }
    
    public AlertPanel(final int userId, final String s, final String s2, final int alertType, final Contact2 contact2, final SoftKeyBar softKeyBar) {
        super(userId, softKeyBar);
        this.alertType = alertType;
        this.headerItem = null;
        ScrollableBag scrollableBag = null;
        // Type 1 and type 3 get a ContactItem header, types 2, 4, 5 and 6 get a coloured
        // TitleLabel using s as the title.
        if (alertType == 1) {
            this.headerItem = (this.iconItem = new ContactItem(userId, 4));
            this.iconItem.bind(contact2, true);
        }
        else if (alertType == 2 || alertType == 4 || alertType == 5 || alertType == 6) {
            this.headerItem = (this.titleItem = new TitleLabel(s));
            (this.titleItem).setPadding(StyleManager.popupMarginH, StyleManager.popupHeaderMarginV, StyleManager.popupMarginH, StyleManager.popupHeaderMarginV);
            (this.titleItem).setFont(StyleManager.fontMedium);
            (this.titleItem).setTextColor(16777215);
            (this.titleItem).setColor(StyleManager.getColor(userId, 1));
        }
        else if (alertType == 3) {
            this.headerItem = (this.iconItem = new ContactItem(userId, 4));
            // Type 3 shows a fixed image from this user's image directory, with s as its label,
            // instead of a bound contact.
            this.iconItem.setAvatar(StyleManager.getIndexedImage(userId, "ISP_logo_02.png"), s);
        }
        (this.messageText = new RichTextView(userId)).setWrap(true);
        (this.messageText).setPadding(StyleManager.popupMarginH, StyleManager.popupBodyMarginV, StyleManager.popupMarginH, StyleManager.popupBodyMarginV);
        (this.messageText).setFont(StyleManager.fontMedium);
        (this.messageText).markDirty(true);
        (this.messageText).setText(s2);
        this.textHeight = (this.messageText).getLineHeight();
        this.extraHeight = 0;
        if (alertType == 1 || alertType == 3) {
            // Types 1 and 3 show popupLinesNewMessage lines. For example, with the default 3 lines
            // and a 15-pixel line, extraHeight is 45.
            this.extraHeight = this.textHeight * StyleManager.popupLinesNewMessage;
            scrollableBag = new ScrollableBag(new ScreenBackground(userId, 7));
            (this.messageText).setBackgroundColor(0);
        }
        else if (alertType == 2 || alertType == 4 || alertType == 5 || alertType == 6) {
            // Title types show popupLinesNotification lines, which setScreenSize lowers in
            // landscape.
            this.extraHeight = this.textHeight * StyleManager.popupLinesNotification;
            scrollableBag = new ScrollableBag(new ScreenBackground(userId, 6));
            (this.messageText).setBackgroundColor(StyleManager.getColor(userId, 1));
        }
        this.alertIcon = null;
        if (ConfigManager.getInstance().getBoolean(userId, "enableAlertIcon", true) && (alertType == 2 || alertType == 4 || alertType == 5 || alertType == 6) && StyleManager.mode == 1) {
            if (alertType == 4) {
                this.alertIcon = new AnimatedIcon(StyleManager.getImage("error.png"));
            }
            else if (alertType == 2) {
                this.alertIcon = new AnimatedIcon(StyleManager.getImage("info.png"));
            }
            else if (alertType == 5 || alertType == 6) {
                this.alertIcon = new AnimatedIcon(StyleManager.getImage("confirmation.png"));
            }
            (this.alertIcon).setVisible(true);
            (this.alertIcon).setWidth(AlertPanel.panelWidth);
            (this.alertIcon).setPadding(0, StyleManager.popupBodyMarginV, 0, 0);
            // The icon's height, including the top padding set just above, becomes part of the
            // body height.
            this.extraHeight += (this.alertIcon).getHeight();
        }
        // Border, header, two body margins and content. For example, border 1, header 20, margin 8
        // and extraHeight 75 give 1 + 20 + 16 + 75 = 112.
        this.panelHeight = StyleManager.popupBorder + (this.headerItem).getHeight() + (StyleManager.popupBodyMarginV << 1) + this.extraHeight;
        // Bottom-anchors the panel. With a 320-pixel screen, a 30-pixel bar and a 112-pixel panel,
        // the top is 178.
        this.panelTop = StyleManager.screenHeight - softKeyBar.barHeight - this.panelHeight;
        (this.headerItem).setWidth(AlertPanel.panelWidth);
        (this.headerItem).setPosition(0, this.panelTop + StyleManager.popupBorder);
        ((ScrollableBag)scrollableBag).setBounds(0, this.panelTop + StyleManager.popupBorder + (this.headerItem).getHeight(), AlertPanel.panelWidth, (StyleManager.popupBodyMarginV << 1) + this.extraHeight);
        ((ScrollableBag)scrollableBag).setContentHeight(this.textHeight);
        // The checkbox only exists for type 6 while trailing is enabled, so handleKey and onShow
        // must allow it to be null.
        if (alertType == 6 && AppController.getInstance().isTrailingEnabled()) {
            (this.checkBox = new CheckBox(userId, false, Strings.getString(userId, Strings.confirmCheckboxText))).setPadding(StyleManager.popupMarginH, 0, StyleManager.popupMarginH << 1, 0);
            (this.checkBox).setLabelOffset(StyleManager.getColor(userId, 1));
        }
        ((ScrollableBag)scrollableBag).setItems(new Component[] { this.alertIcon, this.messageText, this.checkBox });
        // Title types get one more background layer appended after the content items.
        if (alertType == 2 || alertType == 4 || alertType == 5 || alertType == 6) {
            ((ScrollableBag)scrollableBag).addItem(new ScreenBackground(userId, 8));
        }
        (this.rootLayer = new Component()).setBounds(0, this.panelTop, AlertPanel.panelWidth, this.panelHeight);
        (this.rootLayer).setChildren(new Component[] { this.headerItem, scrollableBag });
        // Runs the full layout once more, using the current screen width rather than panelWidth
        // for the child widths.
        this.refresh();
    }
    
    public final void paint(final Graphics graphics) {
        graphics.setColor(0);
        // A strip popupBorder pixels high at panelTop; the header begins just below it at panelTop
        // + popupBorder.
        graphics.fillRect(0, this.panelTop, AlertPanel.panelWidth, StyleManager.popupBorder);
        super.paint(graphics);
    }
    
    public final int getHeight() {
        return this.panelHeight;
    }
    
    public final int getMenuKind() {
        return 1;
    }
    
    public final boolean isModal() {
        return true;
    }
    
    public final void onShow(final BaseScreen2 baseScreen2, final boolean b) {
        super.onShow(baseScreen2, b);
        // Only when called with false does the inverse of the checkbox state go to AppController,
        // so a ticked box turns trailing off.
        if (this.checkBox != null && !b) {
            AppController.getInstance().setTrailingEnabled(!this.checkBox.isChecked());
        }
    }
    
    public final void refresh() {
        if (this.rootLayer != null) {
            (this.rootLayer).setSize(StyleManager.screenWidth, StyleManager.screenHeight - this.softKeys.barHeight);
        }
        if (this.softKeys != null) {
            this.menuContainer.setItems(new Component[] { this.softKeys.createMenu() });
            this.softKeys.layoutLabels();
        }
        if (this.alertType == 2 || this.alertType == 4 || this.alertType == 5 || this.alertType == 6) {
            (this.titleItem).setPadding(StyleManager.popupMarginH, StyleManager.popupHeaderMarginV, StyleManager.popupMarginH, StyleManager.popupHeaderMarginV);
            (this.messageText).setPadding(StyleManager.popupMarginH, StyleManager.popupBodyMarginV, StyleManager.popupMarginH, StyleManager.popupBodyMarginV);
            // Resetting extraHeight before the icon height is added again keeps repeated refreshes
            // from accumulating it. Types 1 and 3 keep the value set in the constructor.
            this.extraHeight = this.textHeight * StyleManager.popupLinesNotification;
        }
        if (this.alertType == 6 && AppController.getInstance().isTrailingEnabled() && this.checkBox != null) {
            (this.checkBox).setPadding(StyleManager.popupMarginH, 0, StyleManager.popupMarginH << 1, 0);
        }
        if (ConfigManager.getInstance().getBoolean(super.userId, "enableAlertIcon", true) && (this.alertType == 2 || this.alertType == 4 || this.alertType == 5 || this.alertType == 6) && StyleManager.mode == 1 && this.alertIcon != null) {
            (this.alertIcon).setPadding(0, StyleManager.popupBodyMarginV, 0, 0);
            this.extraHeight += (this.alertIcon).getHeight();
        }
        // Same formula as the constructor, but it also accepts a missing header and counts it as
        // 0.
        this.panelHeight = StyleManager.popupBorder + ((this.headerItem != null) ? (this.headerItem).getHeight() : 0) + (StyleManager.popupBodyMarginV << 1) + this.extraHeight;
        this.panelTop = StyleManager.screenHeight - this.softKeys.barHeight - this.panelHeight;
        (this.rootLayer).setBounds(0, this.panelTop, StyleManager.screenWidth, this.panelHeight);
        // Index 0 is the header and index 1 the scrollable body, matching the array given in the
        // constructor.
        final Component[] children = (this.rootLayer).getChildren();
        (children[0]).setWidth(StyleManager.screenWidth);
        (children[0]).setPosition(0, this.panelTop + StyleManager.popupBorder);
        (children[1]).setBounds(0, this.panelTop + StyleManager.popupBorder + ((this.headerItem != null) ? (this.headerItem).getHeight() : 0), AlertPanel.panelWidth, (StyleManager.popupBodyMarginV << 1) + this.extraHeight);
        (children[1]).setWidth(StyleManager.screenWidth);
        (children[1]).setPosition(0, this.panelTop + StyleManager.popupBorder + (children[0]).getHeight());
        // The body bounds above still use the previous panelWidth; the width is then set to
        // screenWidth, and the shared field follows.
        AlertPanel.panelWidth = StyleManager.screenWidth;
        // Focus goes to the body so that scroll keys reach the message.
        this.setFocus((ItemControls)children[1]);
        (this.rootLayer).layout();
    }
    
    public final boolean handleKey(final int n) {
        // Key codes -5 and 10 are consumed here even when there is no checkbox, so the superclass
        // never sees them.
        if (n == -5 || n == 10) {
            if (this.checkBox != null) {
                (this.checkBox).setChecked(!this.checkBox.isChecked());
            }
            return true;
        }
        return super.handleKey(n);
    }
    
    static {
        AlertPanel.panelWidth = StyleManager.screenWidth;
    }
}
