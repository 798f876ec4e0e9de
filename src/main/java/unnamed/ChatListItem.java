package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List row that renders a message, room, contact or contact group; setMessage, setRoom, setContact
 * and setStatus each reset the layout before filling it in.
 */
public final class ChatListItem extends Component {
	
	/** Shared group icon images (minus and plus). */
	private static Image[] icons = {
		StyleManager.getImage("minus.png"),
		StyleManager.getImage("plus.png")
	};
	
	/** Primary text label (contact name or conversation title). */
	private TextLabel titleItem;
	
	/** Secondary text label shown below the title. */
	private TextLabel subtitleItem;
	
	/** Identifier of the community this item belongs to. */
	private int contactId;
	
	/** Background color used when the item is focused. */
	private int highlightColor;
	
	/** Extra indent added to the icon offset; removed again for group items. */
	private static final int spacing = StyleManager.groupOffsetH;
	
	/** Main icon displayed inside the left icon slot (status, room, group toggle). */
	private Image mainIcon;
	
	/** Icon indicating the client type (shown in the right icon slot). */
	private Image clientTypeIcon;
	
	/** Conversation bubble overlay icon. */
	private Image bubbleIcon;
	
	/** Icon shown when the contact is blocked. */
	private Image blockedIcon;
	
	/** Inverse of the group's open state; selects the plus icon when set. */
	private boolean expanded;
	
	/** Flag indicating whether the current item provides a subtitle text. */
	private boolean hasSubtitle;
	
	/** Height in pixels without the subtitle line. */
	private int collapsedHeight;
	
	/** Height in pixels with the subtitle line. */
	private int expandedHeight;
	
	/* Style-derived paddings and gaps used for layout computations. */
	private int leftPad;
	/**
	 * These are reloaded from StyleManager by every resetState call, so per-kind adjustments such
	 * as the group icon offset last only until the next setter.
	 */
	private int rightPad;
	private int topPad;
	private int bottomPad;
	private int iconOffset;
	private int iconGapAfter;
	private int titleGap;
	private int subtitleGap;
	private int textGap;
	private int lineGap;
	private int minHeight;
	private int minSubtitleHeight;
	private int iconWidth;
	private int clientIconWidth;
	
	/** True when the item shows a contact group header. */
	private boolean typing;
	
	/** Horizontal centre of the last drawn icon, used for hit testing. */
	private int iconCenterX;
	
	/**
	 * Creates a new ChatListItem for the specified community ID.
	 *
	 * @param communityId identifier used to resolve style/configuration assets
	 */
	public ChatListItem(int communityId) {
		// The community id selects indexed images, colours, strings and config values for every
		// later setter.
		contactId = communityId;
		setFocusable(true);
		titleItem = new TextLabel();
		titleItem.setSingleLine(true);
		titleItem.setColor(0);
		subtitleItem = new TextLabel();
		subtitleItem.setSingleLine(true);
		subtitleItem.setColor(StyleManager.colorSecondary);
		highlightColor = StyleManager.getColor(communityId, 3);
		// resetState calls updateHeights, so the label fonts must already exist here.
		resetState();
	}
	
	/**
	 * Reset internal state and compute initial layout metrics.
	 * Loads default fonts, paddings and heights from {@link StyleManager}.
	 */
	private void resetState() {
		// Clears per-kind decoration; mainIcon and clientTypeIcon are not cleared here and carry
		// over unless the setter replaces them.
		expanded = false;
		hasSubtitle = false;
		titleItem.setFont(StyleManager.fontArray[0]);
		titleItem.setText("");
		subtitleItem.setFont(StyleManager.fontDefault);
		subtitleItem.setText("");
		bubbleIcon = null;
		blockedIcon = null;
		leftPad = StyleManager.itemOuterLeft;
		rightPad = StyleManager.itemOuterRight;
		topPad = StyleManager.itemOuterTop;
		bottomPad = StyleManager.itemOuterBottom;
		iconOffset = StyleManager.itemInnerLeft + spacing;
		iconGapAfter = StyleManager.itemInnerRight;
		titleGap = StyleManager.itemInnerTop;
		subtitleGap = StyleManager.itemInnerBottom;
		textGap = StyleManager.separatorH;
		lineGap = StyleManager.separatorV;
		minHeight = StyleManager.heightOneLine;
		minSubtitleHeight = StyleManager.heightTwoLines;
		iconWidth = StyleManager.slotLeftWidth;
		clientIconWidth = StyleManager.slotRightWidth;
		// Heights depend on the fonts set above, so they must be computed after the fonts change.
		updateHeights();
	}
	
	/**
	 * Updates the focus state and resets the scrolling of both text labels.
	 *
	 * @param focused whether the item is focused
	 */
	public final void setFocused(boolean focused) {
		super.setFocused(focused);
		titleItem.resetScroll();
		subtitleItem.resetScroll();
	}

	public final void setTimer(long newId) {
		setId(newId);
	}
	
	/**
	 * Returns true if the item is focused and the title label needs scrolling.
	 *
	 * @return true when the title scrolls
	 */
	private boolean isTitleVisible() {
		if (focused && titleItem.needsScrolling()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if the item is focused, has a subtitle and the subtitle label needs scrolling.
	 *
	 * @return true when the subtitle scrolls
	 */
	private boolean isSubtitleVisible() {
		if (focused && hasSubtitle && subtitleItem.needsScrolling()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Recalculate the heights with and without the subtitle line.
	 * Heights take into account paddings, gaps and font metrics.
	 */
	private void updateHeights() {
		// The text height is raised to at least minHeight before paddings are added; an icon
		// taller than the total overrides it.
		collapsedHeight = Math.max(titleItem.getLineHeight(), minHeight);
		collapsedHeight += topPad + titleGap + subtitleGap + bottomPad;
		if (mainIcon != null) {
			collapsedHeight = Math.max(collapsedHeight, mainIcon.getHeight());
		}
		// Two-line height stacks both labels plus lineGap. Example: 14 + 2 + 12 = 28, raised to
		// minSubtitleHeight if smaller, then paddings added.
		expandedHeight = Math.max(titleItem.getLineHeight() + lineGap + subtitleItem.getLineHeight(), minSubtitleHeight);
		expandedHeight += topPad + titleGap + subtitleGap + bottomPad;
		if (mainIcon != null) {
			expandedHeight = Math.max(expandedHeight, mainIcon.getHeight());
		}
	}
	
	/**
	 * Configure this item to represent a system message entry.
	 *
	 * @param message message whose body text will be displayed as title
	 */
	public final void setMessage(ChatMessage message) {
		resetState();
		String text = message.getBody();
		mainIcon = StyleManager.getIndexedImage(contactId, "read_system_message16.png");
		titleItem.setText(text);
		typing = false;
	}
	
	/**
	 * Configure this item to represent a chat room / conversation.
	 *
	 * @param room chat room data holding title, category and flags
	 */
	public final void setRoom(ChatRoomData room) {
		resetState();
		titleItem.setText(room.getTitle());
		if (room.isComplete()) {
			mainIcon = StyleManager.getIndexedImage(contactId, "RoomInvitationIcon.png");
			// The returned instance is unused; the call is kept before the static lookup below.
			ChatController.getInstance();
			String name;
			// The subtitle is shown only when the conversation name has text; otherwise
			// hasSubtitle stays false and the row keeps one line.
			if (StringUtil.hasText(name = ChatController.findOrCreateConversation(room.getRegion(), contactId).getName())) {
				subtitleItem.setText(name);
				hasSubtitle = true;
			}
		} else {
			if (room.isPinned()) {
				mainIcon = StyleManager.getIndexedImage(contactId, "RoomIconNewMessages.png");
			} else {
				mainIcon = StyleManager.getIndexedImage(contactId, "RoomIcon.png");
			}
			String name;
			if (StringUtil.hasText(name = room.getCategory())) {
				subtitleItem.setText(name);
				hasSubtitle = true;
			}
		}
		typing = false;
	}
	
	/**
	 * Configure this item to represent a contact entry.
	 *
	 * @param contact contact metadata (id, status, display name)
	 * @param withDetails whether to show the status message and prepare the contact menu
	 */
	public final void setContact(Contact2 contact, boolean withDetails) {
		// The icon is chosen before resetState; this works because resetState does not touch
		// mainIcon.
		String name = contact.getId();
		int status = contact.getStatus();
		boolean blocked = AppController.getCommunityData(contactId).isBlocked(name);
		int iconType = status;
		// A blocked contact keeps status 2 and otherwise shows as 1 when picking the status icon.
		if (blocked) {
			iconType = status == 2 ? 2 : 1;
		}
		mainIcon = StyleManager.getIndexedImage(contactId, ConfigManager.getInstance().getStatusIcon(contactId, iconType, true));
		resetState();
		if (blocked) {
			blockedIcon = StyleManager.getIndexedImage(contactId, "blocked.png");
		}
		if (contact.getConversation() != null) {
			// While a conversation screen is open, the open contact always gets the plain bubble
			// and every other contact the highlighted one, regardless of unread count.
			if (ScreenManager.getInstance().getCurrentForm() instanceof ConversationScreen) {
				boolean equals;
				if (!(equals = ((ConversationScreen) ScreenManager.getInstance().getCurrentForm()).getContact().getId().equals(contact.getId()))) {
					bubbleIcon = StyleManager.getIndexedImage(contactId, "bubble.png");
				} else {
					bubbleIcon = StyleManager.getIndexedImage(contactId, "non_bubble.png");
				}
			} else if (contact.getConversation().getUnreadCount() > 0) {
				bubbleIcon = StyleManager.getIndexedImage(contactId, "bubble.png");
			} else {
				bubbleIcon = StyleManager.getIndexedImage(contactId, "non_bubble.png");
			}
		}
		// When the option is off, clientTypeIcon keeps whatever the previous setter left.
		if (ConfigManager.getInstance().getBoolean(contactId, "showClientTypeIcon", false)) {
			String clientIcon;
			if ((clientIcon = ConfigManager.getClientTypeIcon(contactId, contact.getClientType())) != null) {
				clientTypeIcon = StyleManager.getIndexedImage(contactId, clientIcon);
			} else {
				clientTypeIcon = null;
			}
		}
		String displayName;
		// Names containing '%' are URL-decoded twice, so a doubly encoded '%2520' ends up as a
		// space.
		if ((displayName = contact.getDisplayName()).indexOf("%") != -1) {
			displayName = StringUtil.urlDecode(StringUtil.urlDecode(displayName));
		}
		String statusText = Strings.getStatusName(contactId, status, StyleManager.mode == 1);
		if (StringUtil.hasText(displayName)) {
			titleItem.setText(new StringBuffer().append(displayName).append(" (").append(statusText).append(")").toString());
		} else {
			titleItem.setText(new StringBuffer().append(name).append(" (").append(statusText).append(")").toString());
		}
		if (withDetails) {
			String subtitle;
			if (StringUtil.hasText(subtitle = contact.getStatusMessage())) {
				subtitleItem.setText(subtitle);
				hasSubtitle = true;
			}
			// The returned items are not used here.
			ContactMenuTask.getContactMenuItems(contactId, contact);
		}
		typing = false;
	}
	
	/**
	 * Configure this item from a contact group (display group name and counts).
	 *
	 * @param group contact group provider
	 */
	public final void setStatus(ContactGroup group) {
		resetState();
		String label = group.getDisplayName();
		String fallback = group.getKey();
		if (!StringUtil.hasText(label)) {
			label = fallback;
		}
		if (label.indexOf("%") != -1) {
			label = StringUtil.urlDecode(StringUtil.urlDecode(label));
		}
		String title;
		// Ordinary groups show "Name (a/b)" using both counts; the offline, not-in-list and recent
		// groups show only the count for true.
		if (!fallback.equalsIgnoreCase(Strings.get(contactId, Strings.GROUP_OFFLINE))
			&& !fallback.equalsIgnoreCase(Strings.get(contactId, Strings.GROUP_NOT_IN_LIST))
			&& !fallback.equalsIgnoreCase(Strings.get(contactId, Strings.GROUP_RECENT))) {
			title = new StringBuffer()
				.append(label)
				.append(" (")
				.append(group.getCount(false))
				.append("/")
				.append(group.getCount(true))
				.append(")")
				.toString();
		} else {
			title = new StringBuffer()
				.append(label)
				.append(" (")
				.append(group.getCount(true))
				.append(")")
				.toString();
		}
		// The group font differs from resetState's, so heights are recomputed after the text is
		// set.
		titleItem.setFont(StyleManager.fontArray[1]);
		titleItem.setText(title);
		updateHeights();
		// expanded is true for a closed group, which selects the plus icon at index 1.
		expanded = !group.isOpen();
		mainIcon = icons[expanded ? 1 : 0];
		// Group headers drop the extra indent that resetState added for other rows.
		iconOffset -= spacing;
		typing = true;
		clientTypeIcon = null;
	}
	
	/**
	 * Public paint entry point (renders normal state).
	 *
	 * @param graphics graphics context to paint into
	 */
	public final void paint(Graphics graphics) {
		paint(graphics, 0);
	}
	
	/**
	 * Returns the current height of this item (with or without the subtitle line).
	 *
	 * @return height in pixels
	 */
	public final int getHeight() {
		// The second line is shown only while focused, so focus changes change the row height.
		if (focused && hasSubtitle) {
			return expandedHeight;
		}
		return collapsedHeight;
	}
	
	/**
	 * Paint the item using the provided mode. The item uses the left, top and width
	 * fields of Component as drawing coordinates/bounds.
	 *
	 * @param graphics graphics context to paint into
	 * @param mode drawing mode (0=full item, 1=only the scrolling label)
	 */
	public final void paint(Graphics graphics, int mode) {
		// Scrolling is recalculated on every paint because focus and text width may have changed
		// since the last call.
		titleItem.setScrolling(isTitleVisible());
		subtitleItem.setScrolling(isSubtitleVisible());
		// Mode 1 repaints only the scrolling label over its own filled bounds, leaving the rest of
		// the row as drawn.
		if (mode == 1) {
			if (isTitleVisible()) {
				graphics.setColor(focused ? highlightColor : 0);
				titleItem.fillBounds(graphics);
				titleItem.paintItem(graphics, mode);
			} else if (isSubtitleVisible()) {
				graphics.setColor(focused ? highlightColor : 0);
				subtitleItem.fillBounds(graphics);
				subtitleItem.paintItem(graphics, mode);
			}
		} else {
			int availableHeight = getHeight() - topPad - bottomPad;
			int textWidth = getWidth() - leftPad - iconOffset - rightPad - iconGapAfter;
			if (focused) {
				graphics.setColor(highlightColor);
				graphics.fillRect(left + leftPad, top + topPad, width - leftPad - rightPad, availableHeight);
			}
			if (mainIcon != null) {
				int iconX = left + leftPad + iconOffset;
				int iconY = top + topPad;
				// Recorded for hit testing in isInsideIcon; a client-type icon drawn later
				// overwrites it.
				iconCenterX = iconX + iconWidth / 2;
				int iconCenterY = iconY + availableHeight / 2;
				textWidth -= iconWidth + textGap;
				// Clipping keeps oversized icons inside the left slot; status, bubble and blocked
				// icons are stacked at the same centre with anchor 3.
				beginPaint(graphics);
				graphics.clipRect(iconX, iconY, iconWidth, getHeight() - topPad - bottomPad);
				graphics.drawImage(mainIcon, iconCenterX, iconCenterY, 3);
				if (bubbleIcon != null) {
					graphics.drawImage(bubbleIcon, iconCenterX, iconCenterY, 3);
				}
				if (blockedIcon != null) {
					graphics.drawImage(blockedIcon, iconCenterX, iconCenterY, 3);
				}
				endPaint(graphics);
			}
			if (clientTypeIcon != null) {
				// Measured from left plus width, so the right slot is placed at the row's own
				// right edge.
				int clientX = left + width - rightPad - iconGapAfter - clientIconWidth;
				int clientY = top + topPad;
				iconCenterX = clientX + clientIconWidth / 2;
				int clientCenterY = clientY + availableHeight / 2;
				textWidth -= clientIconWidth + textGap;
				beginPaint(graphics);
				graphics.clipRect(clientX, clientY, clientIconWidth, getHeight() - topPad - bottomPad);
				graphics.drawImage(clientTypeIcon, iconCenterX, clientCenterY, 3);
				endPaint(graphics);
			}
			int textX = left + leftPad + iconOffset;
			// Text is centred vertically; with a subtitle the block height is both labels plus
			// lineGap.
			int textY = top
				+ (focused && hasSubtitle
					? (availableHeight - titleItem.getHeight() - subtitleItem.getHeight() - lineGap) / 2
					: (availableHeight - titleItem.getHeight()) / 2);
			if (mainIcon != null) {
				textX += iconWidth + textGap;
			}
			titleItem.setWidth(textWidth);
			titleItem.setPosition(textX, textY);
			titleItem.paint(graphics);
			if (focused && hasSubtitle) {
				subtitleItem.setWidth(textWidth);
				subtitleItem.setPosition(textX, textY + titleItem.getLineHeight() + lineGap);
				subtitleItem.paint(graphics);
			}
		}
		// Keeps the scroll animation running by asking for another paint after the scroll delay.
		if (isTitleVisible() || isSubtitleVisible()) {
			ScreenManager.getInstance().scheduleEvent(TextLabel.scrollDelay, this);
		}
	}
	
	/**
	 * Handles a pointer event. For group items, a hit on the icon sends
	 * event 4 to the listener; other items send event 5 when pressed.
	 *
	 * @param x first coordinate (unused here)
	 * @param y second coordinate (unused here)
	 * @param absX pointer x position compared with the icon centre
	 * @param absY pointer y position (unused here)
	 * @return true if the event was consumed
	 */
	public final boolean onPointerPressed(int x, int y, int absX, int absY) {
		boolean handled = false;
		// Group headers react only to hits on the toggle icon; other rows need the pressed state.
		if (typing) {
			if (isInsideIcon(absX)) {
				if (listener != null) {
					listener.onTimer(id, 4);
				}
				handled = true;
			}
		} else if (isFocused()) {
			if (listener != null) {
				listener.onTimer(id, 5);
			}
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Handles the other pointer event. For group items, a hit outside the icon
	 * sends event 4 to the listener; other items always send event 5.
	 *
	 * @param x first coordinate (unused)
	 * @param y second coordinate (unused)
	 * @param absX pointer x position compared with the icon centre
	 * @param absY pointer y position (unused)
	 * @return true if handled
	 */
	public final boolean onDoubleTap(int x, int y, int absX, int absY) {
		// The inverse of onPointerPressed for group headers: a hit away from the icon sends event 4.
		boolean handled = false;
		if (typing) {
			if (!isInsideIcon(absX)) {
				if (listener != null) {
					listener.onTimer(id, 4);
				}
				handled = true;
			}
		} else {
			if (listener != null) {
				listener.onTimer(id, 5);
			}
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Check if the provided x coordinate falls within the toggle width
	 * around the last drawn icon centre.
	 *
	 * @param absX pointer x coordinate
	 * @return true when the coordinate intersects the icon area
	 */
	private boolean isInsideIcon(int absX) {
		// The hit zone spans toggleW centred on iconCenterX, endpoints inclusive, and ignores y.
		int half = StyleManager.toggleW / 2;
		if (absX >= iconCenterX - half && absX <= iconCenterX + half) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns whether this item shows a contact group header.
	 *
	 * @return true if this item currently represents a contact group
	 */
	public final boolean acceptsPress() {
		boolean result = false;
		if (typing) {
			result = true;
		}
		return result;
	}
}
