/*
 * Draws one list row: a main label, an optional sub label under it, and either a checkbox or an
 * icon slot. It also turns pointer taps into listener callbacks. The type given to the constructor
 * fixes which parts exist and whether the row takes focus. paint lays the parts out left to right
 * and records the checkbox centre that tap handling tests against. While a truncated label
 * scrolls, it asks ScreenManager for another paint; a paint with startY 1 redraws only the labels.
 * Listener events carry the item's id plus a code for what happened.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckListItem extends Component {

	private Image icon;
	private boolean hasLeftIcon;
	private boolean hasRightIcon;
	private boolean checkable;
	private boolean showSubLabel;
	private boolean mainLabelVisible;
	private boolean subLabelVisible;
	private TextLabel labelMain;
	private TextLabel labelSub;
	private int type;
	private boolean checked;
	private int colorSet;
	/**
	 * Loaded once for the class: index 0 is drawn when unchecked, 1 when checked; a null image is
	 * skipped when painting.
	 */
	private static Image checkImages[] = {
			StyleManager.getImage("cboff.png"), StyleManager.getImage("cbon.png") };
	private int checkX;
	public static final int TYPE_CHECKABLE = 2;
	public static final int TYPE_BUTTON = 1;
	public static final int TYPE_STATIC = 3;
	public static final int TYPE_CONTACT = 0;

	/**
	 * type should be one of the TYPE_ constants; any other value leaves the private flags false,
	 * so the row has no sub label, checkbox or icon.
	 */
	public CheckListItem(int colorSet, int type) {
		this.colorSet = colorSet;
		this.type = type;
		switch (type) {
		case TYPE_CONTACT:
			focusable = true;
			hasLeftIcon = true;
			mainLabelVisible = false;
			showSubLabel = true;
			hasRightIcon = false;
			checkable = false;
			break;
		case TYPE_BUTTON:
			focusable = true;
			hasLeftIcon = false;
			mainLabelVisible = false;
			showSubLabel = true;
			hasRightIcon = true;
			checkable = false;
			break;
		case TYPE_CHECKABLE:
			focusable = true;
			hasLeftIcon = false;
			mainLabelVisible = false;
			showSubLabel = true;
			hasRightIcon = false;
			checkable = true;
			break;
		case TYPE_STATIC:
			// Static rows never take focus, and mainLabelVisible makes them always reserve and
			// show the sub label line.
			focusable = false;
			hasLeftIcon = false;
			mainLabelVisible = true;
			showSubLabel = false;
			hasRightIcon = true;
			checkable = false;
			break;
		}
		labelMain = new TextLabel();
		labelMain.setSingleLine(true);
		labelMain.setFont(StyleManager.fontArray[0]);
		labelMain.setColor(0);
		labelSub = new TextLabel();
		labelSub.setSingleLine(true);
		labelSub.setFont(StyleManager.fontDefault);
		labelSub.setColor(StyleManager.colorSecondary);
	}

	public final void setChecked(boolean b) {
		System.out
				.println((new StringBuffer("ListItem.setChecked() - labelSub is "))
						.append(labelSub.getText()).toString());
		System.out.println((new StringBuffer("ListItem.setChecked() - b is "))
				.append(b).toString());
		checked = b;
	}

	public final void setIcon(Image image) {
		icon = image;
	}

	public final void setResultListener(BaseScreen2 screen) {
		setListener(screen);
	}

	public final void setInterval(long newId) {
		setId(newId);
	}

	public final void setLabels(String label, String subLabel) {
		if (label != null) {
			labelMain.setText(label);
		}
		setSubLabel(subLabel);
	}

	/**
	 * A count above -1 is appended in brackets, so ("Inbox", null, 3) gives "Inbox (3)" and count
	 * 0 still shows "(0)". A null label keeps the current main text, and a null sub label hides
	 * the second line.
	 */
	public final void setLabelsWithCount(String label, String subLabel, int count) {
		if (label != null) {
			if (count > -1)
				label = (new StringBuffer()).append(label).append(" (")
						.append(count).append(")").toString();
			labelMain.setText(label);
		}
		setSubLabel(subLabel);
	}

	/**
	 * True for static rows, or for rows that show a sub label once focused; this decides the row's
	 * height, while paint also needs text supplied through setSubLabel.
	 */
	private boolean isSubLabelVisible() {
		if (mainLabelVisible || (showSubLabel && focused))
			return true;
		else
			return false;
	}

	/**
	 * Height is spacerTop[0], plus the main label, plus spacerOne and the sub label when visible,
	 * plus the focused or unfocused bottom spacer; so a row of a sub-label type grows by a line
	 * when it gains focus.
	 */
	public final int getHeight() {
		int height = labelMain.getHeight()
				+ (isSubLabelVisible() ? (StyleManager.spacerOne + labelSub
						.getHeight()) : 0);
		int bottomSpace = focused ? StyleManager.spacerBottom[1]
				: StyleManager.spacerBottom[0];
		return StyleManager.spacerTop[0] + height + bottomSpace;
	}

	public final void setFocused(boolean hasFocus) {
		super.setFocused(hasFocus);
		labelMain.resetScroll();
		labelSub.resetScroll();
	}

	public final void paint(Graphics g) {
		paint(g, 0);
	}

	public final void paint(Graphics g, int startY) {
		int textColor = 0;
		labelMain.setScrolling(isMainLabelShown());
		labelSub.setScrolling(isSubLabelShown());
		// Static rows take colour slot 2 and focused rows slot 3 of their colour set; other rows
		// keep 0.
		if (type == TYPE_STATIC)
			textColor = StyleManager.getColor(colorSet, 2);
		else if (focused)
			textColor = StyleManager.getColor(colorSet, 3);
		if (startY == 1) {
			// only the scrolling labels are redrawn
			if (isMainLabelShown()) {
				g.setColor(textColor);
				labelMain.applyClip(g);
				labelMain.drawItem(g, startY);
			}
			if (isSubLabelShown()) {
				g.setColor(textColor);
				labelSub.applyClip(g);
				labelSub.drawItem(g, startY);
			}
		} else {
			// Only focused and static rows fill a background; the others leave what is behind
			// them.
			if (focused || type == TYPE_STATIC) {
				g.setColor(textColor);
				g.fillRect(left, top, width, getHeight());
			}
			int textHeight = labelMain.getHeight()
					+ (isSubLabelVisible() ? (StyleManager.spacerOne + labelSub
							.getHeight()) : 0);
			int x = left;
			int y = top + StyleManager.spacerTop[0];
			int offset = StyleManager.contactItemSize[0];
			int inset = StyleManager.contactItemInset[0];
			int space = StyleManager.contactItemOffset[0];
			// In mode 1, with sub text and an icon, the checkbox and icon centre on the whole text
			// block; otherwise they centre on the main label alone.
			int centralY = StyleManager.mode == 1 && subLabelVisible
					&& (hasLeftIcon || hasRightIcon) ? y + textHeight / 2 : y
					+ labelMain.getHeight() / 2;
			if (checkable) {
				(new StringBuffer("ListItem.draw() - labelMain is "))
						.append(labelMain.getText()).toString();
				(new StringBuffer("ListItem.draw() - checked is "))
						.append(checked).toString();
				// checkX is kept for isOverCheckbox, so the checkbox hit area follows the last
				// paint.
				checkX = x + offset + StyleManager.toggleW / 2;
				Image toggle = checkImages[checked ? 1 : 0];
				if (toggle != null)
					g.drawImage(toggle, checkX, centralY, Graphics.HCENTER
							| Graphics.VCENTER);
				// The text start moves right past the toggle and one spacing gap.
				offset += StyleManager.toggleW + space;
			}
			// Space is reserved for either icon position, but only rows without a left icon draw
			// the image here.
			if (hasLeftIcon || hasRightIcon) {
				int iconX = x + offset + StyleManager.presenceW / 2;
				if (!hasLeftIcon) {
					if (icon != null)
						g.drawImage(icon, iconX, centralY, 3);
				}
				offset += StyleManager.presenceW + space;
			}
			// Text gets what remains of the row; e.g. width 240 with offset 40, inset 4 and
			// paddingRight 2 leaves 194 pixels.
			int maxTextWidth = width - (offset + inset) - paddingRight;
			int textX = x + offset;
			int textY = y;
			labelMain.setMaxWidth(maxTextWidth);
			labelMain.setPosition(textX, textY);
			labelMain.draw(g);
			// Both tests are needed: setSubLabel must have supplied text, and the row must be in a
			// state that shows the sub line.
			if (subLabelVisible && isSubLabelVisible()) {
				labelSub.setMaxWidth(maxTextWidth);
				labelSub.setPosition(textX, textY + labelMain.getHeight()
						+ StyleManager.spacerOne);
				labelSub.draw(g);
			}
		}
		// While either label is truncated and scrolling, another paint is requested after one
		// scroll interval.
		if (isMainLabelShown() || isSubLabelShown())
			ScreenManager.getInstance()
					.scheduleEvent(TextLabel.scrollInterval, this);
	}

	/**
	 * The main label scrolls only when its text is truncated and the row is static or focused.
	 */
	private boolean isMainLabelShown() {
		if ((type == TYPE_STATIC && labelMain.isTruncated())
				|| (focused && labelMain.isTruncated()))
			return true;
		else
			return false;
	}

	private boolean isSubLabelShown() {
		if ((type == TYPE_STATIC && labelSub.isTruncated())
				|| (subLabelVisible && isSubLabelVisible() && labelSub
						.isTruncated()))
			return true;
		else
			return false;
	}

	/**
	 * A null sub label hides the line without clearing its old text; a later non-null call
	 * replaces that text.
	 */
	private void setSubLabel(String subLabel) {
		subLabelVisible = false;
		if (subLabel != null) {
			labelSub.setText(subLabel);
			subLabelVisible = true;
		}
	}

	/**
	 * A tap on a checkbox toggles it and reports 0 for now checked or 1 for now unchecked, and
	 * only this path returns true. Any other tap reports 5 on a focused row or 2 on an unfocused
	 * one and returns false.
	 */
	public final boolean onPointerPressed(int count, int keys, int x, int y) {
		boolean processed = false;
		if (checkable && isOverCheckbox(x)) {
			(new StringBuffer("ListItem.onClick() - labelSub is ")).append(
					labelSub.getText()).toString();
			(new StringBuffer("ListItem.onClick() - checked is ")).append(
					checked).toString();
			setChecked(!checked);
			if (listener != null)
				listener.onTimer(id, checked ? 0 : 1);
			processed = true;
		} else if (listener != null)
			listener.onTimer(id, focused ? 5 : 2);
		return processed;
	}

	/**
	 * A double tap anywhere but over the checkbox toggles the state, so the whole row acts as a
	 * switch. Over the checkbox it does nothing and returns false.
	 */
	public final boolean onDoubleTap(int count, int keys, int x, int y) {
		boolean processed = false;
		if (!isOverCheckbox(x)) {
			(new StringBuffer("ListItem.onDoubleClick() - labelSub is "))
					.append(labelSub.getText()).toString();
			(new StringBuffer("ListItem.onDoubleClick() - checked is "))
					.append(checked).toString();
			setChecked(!checked);
			// Like onPointerPressed, this calls the listener only when one is set.
			if (listener != null)
				listener.onTimer(id, checked ? 0 : 1);
			processed = true;
		}
		return processed;
	}

	/**
	 * The test is horizontal only: x counts when it lies within half a toggle width either side of
	 * checkX, edges included. checkX stays 0 until a checkbox is painted, so on other rows, with
	 * toggleW 20, x from 0 to 10 counts as over it.
	 */
	private boolean isOverCheckbox(int x) {
		int midWidth = StyleManager.toggleW / 2;
		if (x >= checkX - midWidth && x <= checkX + midWidth)
			return true;
		else
			return false;
	}


}
