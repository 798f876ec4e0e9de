package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ContactItem.
 *
 */
public final class ContactItem extends Component implements ClickListener, PermissionChecker {

    /**
     * Indexed by iconSet, then by state: row 0 holds the check box images (off, on) and row 1 the
     * minus/plus images. Index 1 is drawn when checked is true.
     */
    private static Image[][] icons = {
        { StyleManager.getImage("cboff.png"),
            StyleManager.getImage("cbon.png") },

        { StyleManager.getImage("minus.png"),
            StyleManager.getImage("plus.png") }
    };

    /** Presence icon. */
    private Image avatar;
    /** Bubble image. */
    private Image bubble;
    /** Blocked image. */
    private Image blockedIcon;
    /** Avatar image. */
    private Image sideImage;
    /** Client icon. */
    private Image clientIcon;
    /** Show the presence icon. */
    private boolean showsLeadingIcon;
    /** Whether to show the speech bubble. */
    private boolean showsBubble;
    /** Whether the account is blocked. */
    private boolean blocked;
    /** Show the sideImage. */
    private boolean sideImageEnabled;
    /** Show check box. */
    private boolean showsCheckBox;

    private boolean showsClientIcon;
    private boolean subLabelEnabled;
    private boolean showsNameOnly;
    private boolean subLabelSet;
    private boolean hasUnread;

    /** Index color and font selection. */
    private int styleIndex;

    /** Icons set in use. */
    private int iconSet;

    /**
     * Main label.
     */
    private TextLabel labelMain;

    private TextLabel labelSub;

    private ThumbnailStrip carousel;

    private boolean carouselEnabled;
    private boolean carouselChecked;

    private int itemType;
    private boolean checked;

    /**
     * Despite the name, this holds the community index passed to the constructor. It is used for
     * all per-community style and config lookups.
     */
    private int contactId;

    // Used to determine where a check click will be handled.
    private int checkBoxX;

    public static Image envelope = StyleManager.getImage("envelope.png");

    private boolean reloading;

    private int scrollOffset;

    /** Whether an avatar image was loaded. */
    private boolean hasAvatarImage;



    /**
     * Construct contact item.
     *
     * @param id      community index for this item
     * @param type    item type
     */
    public ContactItem(final int id, final int type) {
        this.contactId = id;
        this.itemType = type;
        switch (type) {
            case 0:
                this.carousel = new ThumbnailStrip(new ContactListModel(id));
                this.focusable = true;
                this.carouselEnabled = ConfigManager.getInstance().getBoolean("DisplayContactCarousel", true);
                this.styleIndex = 0;
                this.showsLeadingIcon = true;
                this.subLabelEnabled = true;
                this.showsNameOnly = false;
                this.showsCheckBox = false;
                this.iconSet = 1;
                this.sideImageEnabled = false;
                this.showsClientIcon = ConfigManager.getInstance().getBoolean(id,"showClientTypeIcon", false);
                break;
            case 2:
                this.focusable = true;
                this.carouselEnabled = false;
                this.styleIndex = 0;
                this.showsLeadingIcon = true;
                this.subLabelEnabled = false;
                this.showsNameOnly = false;
                this.showsCheckBox = true;
                this.iconSet = 0;
                this.sideImageEnabled = false;
                break;
            case 3:
                this.carousel = new ThumbnailStrip(new StatusListModel(id));
                // For type 3, whether the row is a sidebar item follows the same setting as
                // whether the carousel is enabled.
                this.focusable = this.carouselEnabled = ConfigManager.getInstance().getBoolean(
                    "DisplayUserCarousel", true);
                this.styleIndex = 1;
                this.showsLeadingIcon = true;
                this.subLabelEnabled = true;
                this.showsNameOnly = (StyleManager.mode == 1);
                this.showsCheckBox = false;
                this.sideImageEnabled = true;
                if (StyleManager.mode != 1) {
                    this.sideImageEnabled = true;
                    this.sideImage = StyleManager.getIndexedImage(
                        id, "ISP_logo_02.png");
                }
                break;
            case 4:
                this.focusable = false;
                this.carouselEnabled = false;
                this.styleIndex = 1;
                this.showsLeadingIcon = true;
                this.subLabelEnabled = false;
                this.showsNameOnly = false;
                this.showsCheckBox = false;
                this.sideImageEnabled = true;
                break;
            case 5:
                this.carousel = new ThumbnailStrip(new ContactListModel(id));
                this.focusable = true;
                this.carouselEnabled = ConfigManager.getInstance().getBoolean("DisplayContactCarousel", true);
                this.styleIndex = 0;
                this.showsLeadingIcon = true;
                this.subLabelEnabled = true;
                this.showsNameOnly = false;
                this.showsCheckBox = false;
                this.iconSet = 1;
                this.sideImageEnabled = false;
                this.showsClientIcon = false;
                break;
            default:
                break;
        }

        this.labelMain = new TextLabel();
        this.labelMain.setAutoScroll(true);
        // The main font depends on styleIndex as it stands after the switch above. paint sets it
        // again, because bind can change styleIndex later.
        this.labelMain.setFont(StyleManager.fontArray[this.styleIndex]);
        this.labelMain.setColor(0);
        this.labelSub = new TextLabel();
        this.labelSub.setAutoScroll(true);
        this.labelSub.setFont(StyleManager.fontDefault);
        this.labelSub.setColor(StyleManager.colorSecondary);
    }


    /**
     * (Re) sets the picture and label for this item.
     *
     * @param labelText the label to apply
     * @param p the new picture
     */
    public final void setAvatar(final Image p, final String labelText) {
        // Clears all state left from a previous binding before showing a plain picture and label.
        this.reloading = false;
        this.scrollOffset = 0;
        this.showsBubble = false;
        this.blocked = false;
        this.avatar = p;
        this.subLabelSet = false;

        this.labelMain.setText(labelText);
        this.styleIndex = 0;
    }


    /**
     * (Re) sets the picture and label for this item using a contact.
     *
     * @param cont the contact to show
     * @param updateSub whether or not to update the sub-line.
     */
    public final void bind(final Contact2 cont,
                           final boolean updateSub) {
        this.reloading = false;
        this.scrollOffset = 0;
        this.showsClientIcon = false;

        if (this.itemType != 3 && this.itemType != 4) {
            this.styleIndex = 0;
        }

        final String contactKey = cont.getKey();
        int status = cont.getType();

        // In a type 3 row, status 2 is shown as status 5. This affects both the icon and the
        // status label.
        if (this.itemType == 3 && status == 2) {
            status = 5;
        }

        this.refreshUnreadIndicator();

        final boolean blocked = AppController.getInstance().getCommunityData(
            this.contactId).isBlocked(contactKey);

        int iconStatus = status;
        // A blocked contact keeps status 2 for its icon, and any other status is shown as status
        // 1.
        if (blocked) {
            iconStatus = status == 2 ? 2 : 1;
        }

        this.avatar = StyleManager.getIndexedImage(this.contactId,
            ConfigManager.getInstance().getStatusIcon(this.contactId, iconStatus, true));
        this.showsBubble = false;
        this.blocked = false;

        CommunityController com = AppController.getInstance().getCommunity(
            this.contactId);

        boolean loadOwnAvatar = ConfigManager.getInstance().getBoolean(this.contactId,
            "loadOwnAvatar", false);

        // Only rows with side images enabled and a community that supports avatars load one. Type
        // 4 rows always load, and type 3 rows load only when loadOwnAvatar is set.
        if (this.sideImageEnabled
                && (this.itemType == 4
                    || (this.itemType == 3
                        && loadOwnAvatar))
                && com.isAvatarSupported()) {
            this.sideImage = com.getAvatarImage(contactKey);
            if (this.sideImage == null) {
                this.hasAvatarImage = false;
            } else {
                this.hasAvatarImage = true;
            }

        }

        // Type 3 rows never draw the blocked overlay.
        if (blocked && this.itemType != 3) {
            this.blockedIcon = StyleManager.getIndexedImage(this.contactId,
                "blocked.png");
            this.blocked = true;
        }

        if (cont.getLastMessage() != null) {
            // While a conversation is open, every other contact's bubble uses the "bubble" image,
            // and the open contact's bubble uses "non_bubble". The unread count is not consulted
            // in that case.
            if (ScreenManager.getInstance().getCurrentForm() instanceof ConversationScreen) {
                boolean selected = !((ConversationScreen)
                    ScreenManager.getInstance().getCurrentForm()).getContact().getKey().equals(
                    cont.getKey());
                if (selected) {
                    this.bubble = StyleManager.getIndexedImage(this.contactId,
                            "bubble.png");
                    this.showsBubble = true;
                } else {
                    this.bubble = StyleManager.getIndexedImage(this.contactId,
                            "non_bubble.png");
                    this.showsBubble = true;
                }
            } else {
                if (cont.getLastMessage().getCount() > 0) {
                    this.bubble = StyleManager.getIndexedImage(this.contactId,
                            "bubble.png");
                } else {
                    this.bubble = StyleManager.getIndexedImage(this.contactId,
                            "non_bubble.png");
                }
                this.showsBubble = true;
            }
        } else {
            // With no last message, a bubble is shown only for a contact that is not ignored and
            // has a conversation. The image depends on whether that conversation's count is above
            // zero.
            if (!AppController.getInstance().getCommunityData(
                    this.contactId).isIgnored(contactKey)
                    && null != AppController.getInstance().getCommunityData(
                            this.contactId).getProfile(contactKey)) {
                if (AppController.getInstance().getCommunityData(
                    this.contactId).getProfile(contactKey).getCount() > 0) {
                    this.bubble = StyleManager.getIndexedImage(this.contactId,
                            "bubble.png");
                } else {
                    this.bubble = StyleManager.getIndexedImage(this.contactId,
                            "non_bubble.png");
                }
                this.showsBubble = true;
            }
        }

        if (this.showsClientIcon) {
            String filename = ConfigManager.getClientTypeIcon(
                this.contactId,
                cont.getIconName());
            if (filename != null) {
                this.clientIcon = StyleManager.getIndexedImage(
                    this.contactId,
                    filename);
            } else {
                this.clientIcon = null;
            }
        } else {
            this.clientIcon = null;
        }

        String contactName = cont.getDisplayName();
        final String statusStr = Strings.getStatusLabel(this.contactId,
                status,
                StyleManager.mode == 1);
        // Falls back to the contact key when there is no display name. The status is always
        // appended in parentheses.
        if (StringUtil.hasText(contactName)) {
            this.labelMain.setText(contactName + " (" + statusStr + ")");
        } else {
            this.labelMain.setText(contactKey + " (" + statusStr + ")");
        }
        this.subLabelSet = false;
        // When updateSub is false, subLabelSet stays false, so no sub-line is drawn even if
        // earlier text is still in the label.
        if (updateSub) {
            final String statusText = cont.getStatusText();
            if (StringUtil.hasText(statusText)) {
                this.labelSub.setText(statusText);
                this.subLabelSet = true;
                // For type 0 rows only, whether the sub-line can show at all follows whether
                // status text is present.
                if (this.itemType == 0) {
                    this.subLabelEnabled = true;
                }
            } else if (this.itemType == 0) {
                this.subLabelEnabled = false;
            }
            if (this.carousel != null) {
                this.carousel.setData(cont);
            }
        }
    }

    public final void refreshUnreadIndicator() {
        this.hasUnread = false;
        final boolean showUnread = ConfigManager.getInstance().getBoolean(
            this.contactId, "globalUnreadMsgIndicator", true);
        // The unread envelope is only ever shown on type 3 rows, based on the community's total
        // unread count.
        if (this.itemType == 3 && showUnread) {
            this.hasUnread = ChatController.getInstance()
                    .getTotalUnreadCount(this.contactId) != 0;
        }
    }


    /**
     * Returns true if selectable.
     *
     * @return true if selectable.
     */
    public final boolean isSelectable() {
        if (this.carouselEnabled) {
            return true;
        }
        return false;
    }

    public final boolean isActionable() {
        return this.isSelectable();
    }


    /**
     * Returns if item shows the picture.
     *
     * @return  true, if showsLeadingIcon is true.
     */
    private boolean hasLeadingIcon() {
        if (this.showsLeadingIcon) {
            return true;
        }
        return false;
    }


    /**
     * Returns if item shows the checkbox.
     *
     * @return  true, if showsCheckBox is true.
     */
    private boolean hasCheckBox() {
        if (this.showsCheckBox) {
            return true;
        }
        return false;
    }


    /**
     * Returns if the item shows subline subLabelEnabled.
     *
     * @return true when showsNameOnly is true, or subLabelEnabled is true and the item is focused
     */
    private boolean hasSubLabel() {
        // A sub-line normally shows only on the focused row. In name-only mode it always shows.
        if (this.showsNameOnly || (this.subLabelEnabled && focused)) {
            return true;
        }
        return false;
    }


    /**
     * Returns if the item shows SideImage.
     *
     * @return true when sideImageEnabled is true and sideImage set.
     */
    private boolean hasSideImage() {
        if ((this.sideImageEnabled && this.sideImage != null)
                || (this.showsClientIcon && this.clientIcon != null)) {
            return true;
        }
        return false;
    }


    /**
     * Calculate content height in pixels.
     *
     * @return the height in pixels.
     */
    private int getContentHeight() {
        int labelH = this.labelMain.getTextHeight();
        int itemH = 0;

        if (this.itemType == 0
                || this.itemType == 2) {
            itemH = StyleManager.presenceH;
        } else if (this.itemType == 4
                || this.itemType == 3) {
            if (this.sideImageEnabled && this.sideImage != null) {
                itemH = StyleManager.avatarDimensions[1];
            }
            itemH = Math.max(itemH, StyleManager.presenceH);
        }
        // A type 0 row with a client icon is made as tall as an avatar, so the icon fits.
        if (this.showsClientIcon && this.itemType == 0) {
            itemH = StyleManager.avatarDimensions[1];
            itemH = Math.max(itemH, StyleManager.presenceH);
        }


        // The sub-line's height counts only when it is both allowed and set.
        labelH = Math.max(labelH + ((this.hasSubLabel()
            && this.subLabelSet) ? StyleManager.spacerOne
                + this.labelSub.getTextHeight() : 0), itemH);

        // The focused row uses the bottom spacer and other rows use the middle spacer, so the
        // height changes when focus changes.
        int bottomOffset = (focused) ? StyleManager
            .spacerBottom[this.styleIndex] : StyleManager
                .spacerMiddle[this.styleIndex];

        return StyleManager.spacerTop[this.styleIndex]
          + labelH + bottomOffset;
    }


    /**
     * Returns if the item shows mainline.
     *
     * @return true if the item is focused or of a community or user type, and labelMain needs scrolling.
     */
    private boolean hasMainLabel() {
        if ((focused || this.itemType == 3
                || this.itemType == 4)
                && labelMain.needsScrolling()) {
            return true;
        }
        return false;
    }

    /**
     * returns if the item currently shows subline.
     *
     * @return hasSubLabel() and labelSub needs scrolling and subLabelSet is true
     */
    private boolean hasSubLabelVisible() {
        if (this.subLabelSet && this.hasSubLabel() && this.labelSub.needsScrolling()) {
            return true;
        }
        return false;
    }


    public final int getHeight() {
        // The carousel adds height only while it is expanded.
        int carouselH = (this.carouselChecked) ? this.carousel.getHeight() : 0;
        return this.getContentHeight() + carouselH;
    }


    /**
     * An upper bound that always includes room for a sub-line, whether or not one is currently
     * shown.
     */
    public final int getBaseHeight() {
        int itemH = labelMain.getTextHeight();
        if (this.itemType == 3) {
            itemH = StyleManager.avatarDimensions[1];
        } else if (this.itemType == 2) {
            itemH = StyleManager.presenceH;
        } else if (this.itemType == 4) {
            if (hasSideImage()) {
                itemH = StyleManager.avatarDimensions[1];
            }
        }
        itemH += StyleManager.spacerOne
                + this.labelSub.getTextHeight()
                + StyleManager.spacerBottom[this.styleIndex]
                + StyleManager.spacerTop[this.styleIndex];
        return itemH;
    }


    /**
     * A focus change collapses the carousel and restarts label scrolling, so no expanded state
     * carries over to another row.
     */
    public final void setFocused(final boolean selected) {
        super.setFocused(selected);
        this.carouselChecked = false;
        this.labelMain.resetScroll();
        this.labelSub.resetScroll();
    }


    public final void setWidth(final int xOff) {
        super.setWidth(xOff);
        if (this.carousel != null) {
            this.carousel.setWidth(xOff);
        }
    }


    public final void refresh() {
        this.refreshUnreadIndicator();
        super.relayout();
        if (this.carousel != null) {
            this.carousel.relayout();
        }
    }

    public final void refreshState() {
        this.refresh();
    }

    public final void setup() {
        this.refresh();
    }

    public final void paint(final Graphics g) {
        this.paint(g, 0);
    }


    /**
     * Pass 1 repaints only the scrolling labels over their own background. Any other pass draws
     * the whole row. Either way, another scroll event is scheduled while a label still needs to
     * scroll.
     */
    public final void paint(final Graphics g, final int pass) {
        if (!visible) {
            return;
        }

        this.labelMain.setScrolling(this.hasMainLabel());
        this.labelSub.setScrolling(this.hasSubLabelVisible());

        // Type 3 and 4 rows always use style colour 2. Other rows use colour 3 when focused and 0
        // otherwise, and only fill their background when focused.
        final int bg = ((this.itemType == 4
                || this.itemType == 3) ? StyleManager.getColor(
                    this.contactId, 2) : (focused
                    ? StyleManager.getColor(this.contactId, 3) : 0));

        if (pass == 1) {
            if (this.hasMainLabel()) {
                g.setColor(bg);
                this.labelMain.clearBackground(g);
                this.labelMain.paint(g, pass);
            }
            if (this.hasSubLabelVisible()) {
                g.setColor(bg);
                this.labelSub.clearBackground(g);
                this.labelSub.paint(g, pass);
            }
        } else {
            if (focused
                    || this.itemType == 3
                    || this.itemType == 4) {
                g.setColor(bg);
                g.fillRect(this.left, this.top, this.width,
                        this.getContentHeight());
            }

            int left = this.left + StyleManager
                    .contactItemSize[0];
            int top = this.top + StyleManager
                    .spacerTop[this.styleIndex];

            if (this.itemType == 4) {
                left += StyleManager.iconOffsetLeft;
            }

            Image im = null;

            if (this.hasCheckBox()) {
                // These strings are built and then discarded, so drawing is not affected.
                new StringBuffer().append("ContactItem.draw() - labelMain is ")
                        .append(this.labelMain.getText()).toString();
                new StringBuffer().append("ContactItem.draw() - checked is ")
                        .append(this.checked).toString();

                // Stores the check box centre for later hit tests in isInCheckBoxArea.
                this.checkBoxX = left + StyleManager.toggleW / 2;
                int checkBoxY = this.top + this.getContentHeight() / 2;

                im = icons[this.iconSet][this.checked ? 1 : 0];
                //Drawing images on center position to show correctly on canvas
                if (im != null) {
                    g.drawImage(im, checkBoxX, checkBoxY,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                left += StyleManager.toggleW
                    + StyleManager.contactItemOffset[0];
            }
            if (this.hasLeadingIcon()) {
                final int itemX = left + StyleManager.presenceW / 2;
                final int itemY = this.top + this.getContentHeight() / 2;

                if (this.avatar != null) {
                    g.drawImage(this.avatar, itemX, itemY,
                            Graphics.HCENTER | Graphics.VCENTER);
                }

                if (this.showsBubble && this.bubble != null) {
                    g.drawImage(this.bubble, itemX, itemY,
                            Graphics.HCENTER | Graphics.VCENTER);
                }

                if (this.blocked && this.blockedIcon != null) {
                    g.drawImage(this.blockedIcon, itemX, itemY,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                left += StyleManager.presenceW
                        + StyleManager
                                .contactItemOffset[0];
            }

            // Label width is the row width minus the left margin, the check box and leading icon
            // slots, the side image slot, and the right inset. This must stay in step with the
            // advances of left above.
            int width = this.width
                - (StyleManager.contactItemSize[0] 
                + (this.hasCheckBox() ? StyleManager.toggleW
                        + StyleManager
                                .contactItemOffset[0]
                        : 0)
                + (this.hasLeadingIcon() ? StyleManager.presenceW
                        + StyleManager
                                .contactItemOffset[0]
                        : 0)
                + (this.hasSideImage() ? StyleManager.groupSpacerLeft
                        + StyleManager
                                .avatarDimensions[0]
                        : 0)
                + StyleManager.contactItemInset[0]);

            int labelX = left;
            int labelY = this.top
                    + (this.getContentHeight() / 2 
                            - labelMain.getTextHeight() / 2);

            // Moves the main label up by half its height to make room for the sub-line below it.
            if (this.subLabelSet && this.hasSubLabel()) {
                labelY -= labelMain.getTextHeight() / 2;
            }

            if (this.itemType == 4) {
                width -= StyleManager.iconOffsetLeft
                    + StyleManager.iconOffsetRight;
            }

            // Reserves space at the right for the envelope and its spacing when there are unread
            // messages.
            this.labelMain.setWidth(width - (this.hasUnread
                 ? this.envelope.getWidth()
                        + StyleManager.groupSpacerRight
                        : 0));
            this.labelMain.setPosition(labelX, labelY);
            this.labelMain.setFont(StyleManager.fontArray[this.styleIndex]);
            this.labelMain.paint(g);

            if (this.subLabelSet && this.hasSubLabel()) {
                this.labelSub.setWidth(width
                        - (this.hasUnread ? this.envelope.getWidth()
                        + StyleManager.groupSpacerRight
                        : 0));
                this.labelSub.setPosition(labelX, labelY + labelMain.getTextHeight()
                        + StyleManager.spacerOne);
                this.labelSub.paint(g);
            }

            if (this.hasUnread 
                || this.hasSideImage() 
                || (this.showsClientIcon && this.clientIcon != null)) {
                int x = this.left + this.width
                    - StyleManager.contactItemInset[0];
                if (this.itemType == 4) {
                    x -= StyleManager.iconOffsetRight;
                }
                int y = this.top;
                if (focused || this.itemType == 
                        4 || this.itemType == 3) {
                    y += StyleManager.spacerTop[this.styleIndex];
                }

                beginPaint(g);
                // The clip covers the avatar slot and the envelope slot to its left. When there is
                // no unread envelope and no side image, the clip is centred vertically without
                // adding this.top, so it is not offset by the row's position.
                g.setClip(x - StyleManager
                    .avatarDimensions[0]
                    - (this.hasUnread
                        ? this.envelope.getWidth()
                        + StyleManager.groupSpacerRight
                        : 0),

                        !this.hasUnread && this.sideImage == null
                        ? this.getContentHeight() / 2
                        - StyleManager
                                .avatarDimensions[1] / 2
                        : y,

                        StyleManager
                                .avatarDimensions[0]
                        + (this.hasUnread ? this.envelope.getWidth()
                        + StyleManager.groupSpacerRight
                        : 0),

                        StyleManager
                                .avatarDimensions[1]);

                Image placeholder = null;

                final int maxPlaceholderX = x - StyleManager
                    .avatarDimensions[0] / 2;
                final int maxPlaceholderY = y + StyleManager
                    .avatarDimensions[1] / 2;

                if (this.hasUnread) {
                    // Find suitable position for the envelope sign.
                    int envelopePosX = x - StyleManager
                            .avatarDimensions[0]
                            - StyleManager.groupSpacerRight;

                    int envelopePosY = maxPlaceholderY;

                    // With no side image to sit beside, the envelope moves into the avatar slot
                    // and is centred vertically on the row.
                    if (!this.hasSideImage()
                            && !this.hasAvatarImage) {
                        envelopePosX = envelopePosX
                            + StyleManager.avatarDimensions[0];
                        envelopePosY = this.top + this.getContentHeight() / 2;
                    }

                    g.drawImage(this.envelope, envelopePosX, envelopePosY,
                            Graphics.RIGHT | Graphics.VCENTER);
                }

                if (this.sideImage != null) {
                    Image sideImage = this.sideImage;

                    // The image is scaled to fit the avatar box, then centred in it.
                    final int[] size = StringUtil.fitSize(
                        StyleManager.avatarDimensions[0], 
                        StyleManager.avatarDimensions[1], 
                        sideImage.getWidth(),
                        sideImage.getHeight());

                    GraphicsUtil.drawScaledTile(g, sideImage,
                        maxPlaceholderX - size[0] / 2,
                        maxPlaceholderY - size[1] / 2, size[0], size[1]);
                } else if (this.showsClientIcon && this.clientIcon != null) {
                    Image sideImage = this.clientIcon;

                    int maxPlaceholderSizeX = this.getRight()
                            - StyleManager.groupSpacerRight
                            - StyleManager
                            .avatarDimensions[0];

                    int maxPlaceholderSizeY = top;

                    if (StyleManager.mode == 0) {
                        maxPlaceholderSizeY +=  labelMain.getTextHeight() / 2;
                    } else {
                        // In modes other than 0, the client icon's y is centred within the row
                        // height without adding this.top.
                        maxPlaceholderSizeY = this.getContentHeight() / 2
                            - sideImage.getHeight() / 2;
                    }
                    g.drawImage(sideImage,
                        maxPlaceholderSizeX,
                        maxPlaceholderSizeY,
                        Graphics.TOP | Graphics.LEFT);
                }
                // Restores the clip saved by beginPaint.
                endPaint(g);
            }

            if (this.carouselChecked) {
                final int carouselY = this.top
                        + this.getContentHeight();

                this.carousel.setPosition(this.left, carouselY);
                this.carousel.paint(g);
                g.setColor(StyleManager.colorBackgroundAlt);
                // A one-pixel line separates the row content from the expanded carousel.
                g.fillRect(this.left, carouselY, this.width, 1);
            }
        }

        if (this.hasMainLabel() || this.hasSubLabelVisible()) {
            ScreenManager.getInstance().scheduleEvent(TextLabel.scrollEvent, this);
        }
    }


    /**
     * Expands the carousel the first time. Once expanded, it collapses only when the carousel
     * reports that it can be selected. Returns false for rows without a carousel.
     */
    public final boolean handleClick() {
        if (this.isSelectable()) {
            if (!this.carouselChecked) {
                return this.setCarouselChecked(true);
            } else if (this.carousel.canSelect()) {
                return this.setCarouselChecked(false);
            }
        }
        return false;
    }


    /**
     * Changes the state only on rows with an enabled carousel. The carousel data is cleared and
     * focus follows the new state, so the carousel must be non-null whenever carouselEnabled is
     * true.
     */
    public final boolean setCarouselChecked(final boolean setChecked) {
        if (this.isSelectable()) {
            this.carouselChecked = setChecked;
            this.carousel.setData((Object) null);
            this.carousel.setFocused(this.carouselChecked);
            this.invalidate();
            return true;
        }
        return false;
    }


    public final boolean isCarouselChecked() {
        return this.carouselChecked;
    }

    public final boolean isExpanded() {
        return this.isCarouselChecked();
    }

    public final void collapse() {
        this.setCarouselChecked(false);
    }

    /**
     * Sets the check state.
     *
     * @param b    true, set checked.
     */
    public final void setChecked(final boolean b) {
        new StringBuffer().append("ContactItem.setChecked() - labelMain is ")
                .append(this.labelMain.getText()).toString();
        new StringBuffer().append("ContactItem.setChecked() - b is ")
                .append(b).toString();

        this.checked = b;
    }

    /**
     * Reports carousel entries only while the carousel is expanded. Otherwise every index reads as
     * unavailable.
     */
    public final boolean isAvailable(final int index) {
        if (this.carouselChecked) {
            return this.carousel.isAvailable(index);
        }
        return false;
    }


    public final boolean isBlocked(final int index) {
        return false;
    }

    /**
     * A press that selects this row is also handled by it only on check box rows.
     */
    public final boolean acceptsPress() {
        return this.hasCheckBox();
    }

    public final boolean isSingleLine() {
        boolean isSingleLine = false;

        if (this.itemType == 2) {
            isSingleLine = true;
        }

        return isSingleLine;
    }

    public final void setListener(final BaseScreen2 whoHolds) {
        super.setListener(whoHolds);
        if (this.carousel != null) {
            this.carousel.setListener(whoHolds);
        }
    }

    public final void setId(final long screenTime) {
        super.setId(screenTime);
        if (this.carousel != null) {
            this.carousel.setId(screenTime);
        }
    }


    /**
     * Handles clicks in the component.
     *
     * @param top  first click coordinate argument, passed on to the carousel
     * @param left second click coordinate argument, passed on to the carousel
     * @param x the x pressed
     * @param y the y pressed
     * @return true if the click was processed
     */
    public final boolean onPointerPressed(final int top, final int left,
                            final int x, final int y) {

        // The check box takes priority. The listener receives 0 when the box is now checked and 1
        // when it is now unchecked.
        if (this.hasCheckBox() && this.isInCheckBoxArea(x)) {
            new StringBuffer().append("ContactItem.onClick() - labelMain is ")
                    .append(this.labelMain.getText()).toString();
            new StringBuffer().append("ContactItem.onClick() - checked is ")
                    .append(this.checked).toString();

            this.setChecked(!this.checked);
            if (listener != null) {
                listener.onTimer(id, checked ? 0 : 1);
            }

            return true;

        } else if (this.carouselChecked) {
            if (this.carousel.onPointerPressed(top, left, x, y)) {
                return true;
            }
            return this.setCarouselChecked(false);

        } else if (this.itemType == 3) {
            return this.setCarouselChecked(!this.carouselChecked);
        } else if (focused) {
            return this.setCarouselChecked(!this.carouselChecked);
        }
        return false;
    }


    public final boolean onDoubleTap(final int top, final int left,
                           final int x, final int y) {

        // On check box rows, a double click outside the box toggles it. A double click inside is
        // left to onPointerPressed, so the box does not toggle twice.
        if (this.hasCheckBox()) {
            if (!this.isInCheckBoxArea(x)) {
                new StringBuffer().append("ContactItem.onDoubleClick() - labelMain is ")
                        .append(this.labelMain.getText()).toString();
                new StringBuffer().append("ContactItem.onDoubleClick() - checked is ")
                        .append(this.checked).toString();

                this.setChecked(!this.checked);
                if (listener != null) {
                    listener.onTimer(id, this.checked ? 0 : 1);
                }
                return true;
            }
        } else if (this.carouselChecked
                   && this.carousel.onDoubleTap(top, left, x, y)) {
            // Carousel handled the double click; close it.
            this.setCarouselChecked(false);
            return true;
        } else if (!this.carouselChecked) {
            return this.setCarouselChecked(true);
        }
        return false;
    }


    /**
     * helper for determining if the check box should be clickable for this coordinate.
     *
     * @param x the x coordinate to test
     */
    private boolean isInCheckBoxArea(final int x) {

        // The hit area is the check box's width, centred on the x stored by the last paint, with
        // both ends inclusive.
        final int gap = StyleManager.toggleW / 2;

        if (x >= this.checkBoxX - gap
                && x <= this.checkBoxX + gap) {
            return true;
        }
        return false;
    }

}
