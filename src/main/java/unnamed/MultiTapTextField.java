/*
 * Single-line text field that builds its text from keypad presses, cycling through a key's
 * characters when the same key repeats quickly, and that shows only a horizontal slice of the
 * text. The slice is the inclusive index range windowStart..windowEnd, while super.index is the
 * index of the character just before the caret, with -1 meaning the caret sits before the first
 * character. Each edit or caret move adjusts the slice and then calls refreshWindow, which needs
 * the pixel width that paint measures; until the first paint the refresh is held back through
 * layoutPending and shiftFlag. Pointer drags scroll a separate copy of the slice, which is
 * committed on release.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MultiTapTextField extends T9TextInput {
    /**
     * First visible character index; refreshWindow clamps it to 0 or above.
     */
    private int windowStart;
    /**
     * Last visible character index, inclusive; -1 while the text is empty.
     */
    private int windowEnd;
    /**
     * Pixels available for text, set on each paint; while it is still -1, refreshWindow only
     * records the request.
     */
    private int availableWidth;
    /**
     * Digit of the previous keypress, which handleDigit compares to choose between cycling and
     * inserting; -1 after a reset.
     */
    private int lastKey;
    /**
     * Set when a refresh was requested before any width was known, so paint replays it with
     * shiftFlag as the direction.
     */
    private boolean layoutPending;
    private boolean shiftFlag;
    /**
     * Width of the widest dictionary code, measured once on first paint; it reserves the
     * mode-label column. -1 means not yet measured.
     */
    private int maxKeyWidth;
    private int[] unfocusedColors = {11053224, 16777215};
    private int[] focusedColors;
    /**
     * Right edge of the mode label in left-to-right layout and its left edge in right-to-left
     * layout, recorded by paint for the pointer hit test.
     */
    private int labelX;
    private int textX;
    /**
     * Drag-scroll state: while selecting, paint shows selectStart..selectEnd instead of the
     * window, and the caret is kept in savedCaret until release.
     */
    private boolean selecting;
    private int selectStart;
    private int selectEnd;
    private int savedCaret;
    /**
     * Pixel widths banked during a drag and spent to bring characters into the dragged slice;
     * scrollRemainder carries the leftover between leftward steps.
     */
    private int scrollOffset = 0;
    private int scrollRemainder = 0;
    private String modeLabel = "   ";

    /**
     * width is both the buffer capacity and maxLength, counted in characters.
     */
    public MultiTapTextField(int feature, KeyMap[] maps, int width, int anchor, int delay) {
        super(anchor, delay, maps);
        super.text = new StringBuffer(width);
        this.maxLength = width;
        setFocusable(true);
        this.flags = anchor;
        this.availableWidth = -1;
        this.menu = null;
        this.maxKeyWidth = -1;
        setInputActive(false);
        super.conversationId = feature;
        resetInput();
        this.focusedColors = new int[]{StyleManager.getColor(feature, 1), 16777215};
        String mode = DeviceInfo.getLocalizedString(DeviceInfo.modeLabelKey);
        // Needs a localized string of at least three characters; for example "aBC" becomes "Abc".
        this.modeLabel = new StringBuffer().append(mode.substring(0, 1).toUpperCase()).append(mode.substring(1, 3).toLowerCase()).toString();
    }

    /**
     * Fills four key-map slots: with QWERTY enabled only the fourth is set, otherwise only the
     * first three (lower-case, capital, numeric). Setting either bit 262144 or 65536 in anchor
     * selects the fixed latin maps instead of the current ones.
     */
    public MultiTapTextField(int feature, int width, int anchor, int delay) {
        this(feature, new KeyMap[]{UiSettings.isQwertyEnabled() ? null :
                !((anchor & 262144) == 262144 || (anchor & 65536) == 65536) ? KeyMap.currentLatin : KeyMap.latin,
                UiSettings.isQwertyEnabled() ? null :
                        !((anchor & 262144) == 262144 || (anchor & 65536) == 65536) ? KeyMap.currentLatinCapital : KeyMap.latinCapital,
                UiSettings.isQwertyEnabled() ? null :
                        KeyMap.numeric,
                UiSettings.isQwertyEnabled() ? !((anchor & 262144) == 262144 || (anchor & 65536) == 65536) ? KeyMap.currentQwerty : KeyMap.qwertyLatin : null},
                width, anchor, delay);
    }

    /**
     * The caret jumps to the current window end and the window restarts at 0; the refresh waits
     * for the next paint and then trims from the start, because shiftFlag is false.
     */
    public final void setWidth(int flags) {
        super.setWidth(flags);
        super.index = this.windowEnd;
        this.windowStart = 0;
        this.layoutPending = true;
        this.shiftFlag = false;
    }

    /**
     * Leaves an empty buffer with the caret at -1 and the window empty (0 to -1), so the first
     * appendChar grows windowEnd to 0.
     */
    protected final void resetInput() {
        super.resetInput();
        this.layoutPending = false;
        this.lastKey = -1;
        super.text = new StringBuffer(this.maxLength);
        super.dictIndex = 0;
        super.index = -1;
        this.windowStart = 0;
        this.windowEnd = -1;
    }

    protected final boolean appendChar(char ch) {
        if (super.text.length() < this.maxLength) {
            super.keyPressed = true;
            boolean shift = false;
            // Caret after the last character: append. If the index is 0 after the increment, the
            // field just went from empty to one character, so the title is updated once.
            if (super.index == super.text.length() - 1) {
                super.text.append(ch);
                ++this.windowEnd;
                ++super.index;
                if (super.index == 0) {
                    super.dirty = true;
                    updateTitle(super.dirty);
                }
            } else {
                // Mid-text insertion: the window grows by one in either case. shift is true only
                // when the caret lies inside the window, so refreshWindow trims the tail; at the
                // window end it trims the head so the new character stays in view.
                if (super.index == this.windowEnd) {
                    shift = false;
                    ++this.windowEnd;
                } else {
                    shift = true;
                    ++this.windowEnd;
                }
                ++super.index;
                super.text.insert(super.index, ch);
            }
            refreshWindow(shift);
            return true;
        }
        // Once maxLength is reached the text is left unchanged and false is returned.
        return false;
    }

    // Adjusts the visible range [windowStart, windowEnd] so that it fits availableWidth.
    private void refreshWindow(boolean shift) {
        int slots;
        int oldStart;
        // Before the first paint there is no width to fit against, so only the direction is saved.
        if (this.availableWidth == -1) {
            this.layoutPending = true;
            this.shiftFlag = shift;
            return;
        }
        this.layoutPending = false;
        // Measures the masked form, because that is what gets drawn.
        String shown = maskText(getText(), super.index);
        // Pulls windowEnd out to the caret, or back to the last character after deletions.
        if (super.index > this.windowEnd) {
            this.windowEnd = super.index;
        } else if (this.windowEnd >= shown.length()) {
            this.windowEnd = shown.length() - 1;
        }
        if (this.windowStart <= -1) {
            this.windowStart = 0;
        }
        // One pixel less when the caret is at the window end, leaving room for the caret line
        // drawn after the last character; for example availableWidth 60 gives 59.
        if (super.index == this.windowEnd) {
            slots = this.availableWidth - 1;
        } else {
            slots = this.availableWidth;
        }
        int textWidth = StyleManager.fontTextEntry.stringWidth(maskText(getSubstring(this.windowStart, this.windowEnd), super.index - this.windowStart));
        oldStart = 0;
        int removed = 0;
        // Trim step: with shift the end moves left, otherwise the start moves right, one character
        // at a time, until the slice width minus the trimmed characters' width fits in slots.
        if (shift) {
            while (textWidth - removed > slots) {
                --this.windowEnd;
                ++oldStart;
                removed = StyleManager.fontTextEntry.substringWidth(shown, this.windowEnd, oldStart);
            }
        } else {
            while (textWidth - removed > slots) {
                ++oldStart;
                removed = StyleManager.fontTextEntry.substringWidth(shown, this.windowStart, oldStart);
            }
            this.windowStart += oldStart;
            textWidth -= removed;
        }
        int free = textWidth - removed;
        oldStart = 0;
        // Widen step: the opposite side grows one character at a time while the total still fits;
        // with shift the start moves left, otherwise the end moves right.
        if (shift) {
            while (this.windowStart > 0) {
                if (free + StyleManager.fontTextEntry.substringWidth(shown, this.windowStart - 1, oldStart + 1) > slots) {
                    break;
                }
                --this.windowStart;
                ++oldStart;
            }
        } else {
            // Growth to the right stops two characters short of the text length.
            int stop = shown.length() - 2;
            while (this.windowEnd + oldStart < stop) {
                if (free + StyleManager.fontTextEntry.substringWidth(shown, this.windowEnd + 1, oldStart) > slots) {
                    break;
                }
                ++oldStart;
            }
            this.windowEnd += oldStart;
        }
    }

    public final Font getFont() {
        return StyleManager.fontTextEntry;
    }

    /**
     * Deletes the character before the caret and moves the caret left; when the caret is already
     * at -1 nothing happens and false is returned.
     */
    public boolean handleClear() {
        if (super.index >= 0) {
            super.pendingReset = false;
            super.text.deleteCharAt(super.index);
            --super.index;
            // Pulls the window start back with the caret; refreshWindow(true) then trims the end
            // to fit.
            if (super.index < this.windowStart) {
                --this.windowStart;
            }
            refreshWindow(true);
            // Clears the title marker once the last character is gone.
            if (isEmpty()) {
                super.dirty = false;
                updateTitle(super.dirty);
            }
            return true;
        }
        return false;
    }

    /**
     * Relative move within -1..length-1, for example index 4 with amount -2 gives 2. Leaving the
     * window on the left shifts its start back and trims the end; leaving it on the right extends
     * the end and trims the start.
     */
    public final boolean moveCursor(int amount) {
        int target = super.index + amount;
        if (target >= -1 && target < super.text.length()) {
            super.index = target;
            // Any caret move ends multi-tap cycling.
            clearKeyCounts();
            if (super.index <= this.windowStart) {
                // At 0 this becomes -1, which refreshWindow clamps back to 0.
                --this.windowStart;
                refreshWindow(true);
            } else if (super.index > this.windowEnd) {
                ++this.windowEnd;
                refreshWindow(false);
            }
            return true;
        }
        return false;
    }

    /**
     * key is a digit index into the active dictionary; a key with no characters is rejected.
     */
    protected final boolean handleDigit(int key) {
        if (super.dictionaries[super.dictIndex].getKeyCount(key) < 1) {
            return false;
        }
        long now = System.currentTimeMillis();
        long gap = now - super.lastKeyTime;
        super.lastKeyTime = now;
        boolean inserted;
        // Same key within 800 ms on a key with several characters cycles: the character before the
        // caret is replaced by the next one. For example, on a three-character key with count 2,
        // (2+1)%3 gives 0 and wraps back to the first character.
        if (key == this.lastKey && super.dictionaries[super.dictIndex].getKeyCount(key) > 1 && gap < 800L) {
            if (super.keyPressed) {
                super.keyCounts[key] = (super.keyCounts[key] + 1) % super.dictionaries[super.dictIndex].getKeyCount(key);
                char replacement = super.dictionaries[super.dictIndex].charAt2(key, super.keyCounts[key]);
                MultiTapTextField self = this;
                if (super.index < self.text.length()) {
                    self.text.deleteCharAt(self.index);
                    self.text.insert(self.index, replacement);
                    if (self.index != self.windowEnd) {
                        ++self.windowEnd;
                        self.refreshWindow(true);
                    }
                    inserted = true;
                } else {
                    inserted = false;
                }
            } else {
                inserted = false;
            }
        } else if (super.text.length() < super.maxLength) {
            super.keyCounts[key] = 0;
            inserted = appendChar(super.dictionaries[super.dictIndex].charAt2(key, 0));
        } else {
            inserted = false;
            // Field full: clearing keyPressed stops the next press of this key from cycling.
            super.keyPressed = false;
        }
        this.lastKey = key;
        if (inserted) {
            // Marks the character as just typed, so maskText leaves it readable until paint clears
            // the mark.
            super.pendingReset = true;
        }
        return inserted;
    }

    /**
     * Replaces the whole text with at most maxLength characters of input.
     */
    public final void insertText(String input, boolean atEnd) {
        resetInput();
        int copyLen = input.length() <= super.maxLength ? input.length() : super.maxLength;
        for (int i = 0; i < copyLen; i++) {
            super.text.append(input.charAt(i));
        }
        // atEnd puts the caret after the last character and refreshes without shift, trimming the
        // head so the end shows; otherwise the caret goes before the first character and the tail
        // is trimmed.
        if (atEnd) {
            super.index = super.text.length() - 1;
            this.windowEnd = super.index;
        } else {
            super.index = -1;
            this.windowStart = 0;
            this.windowEnd = super.text.length() - 1;
        }
        super.dirty = super.text.length() > 0;
        if (isFocused() && isDeactivated()) {
            updateTitle(super.dirty);
        }
        refreshWindow(!atEnd);
    }

    public int getHeight() {
        return 2 * StyleManager.textEntryMarginInner + this.paddingTop + this.paddingBottom + StyleManager.fontTextEntry.getHeight();
    }

    /**
     * cursor is relative to the passed substring. In isFullScreen mode each character becomes "*"
     * except the just-typed one at cursor while focused; for example "abc" with cursor 2 and
     * pendingReset gives "**c".
     */
    private String maskText(String text, int cursor) {
        if (isEmpty()) {
            return "";
        }
        if (isFullScreen()) {
            String masked = "";
            int len = text.length();
            for (int i = 0; i < len; i++) {
                if (i == cursor && isFocused() && super.pendingReset) {
                    masked = new StringBuffer().append(masked).append(text.charAt(cursor)).toString();
                } else {
                    masked = new StringBuffer().append(masked).append("*").toString();
                }
            }
            return masked;
        }
        return text;
    }

    public final void paint(Graphics g, int state) {
        g.setFont(StyleManager.fontTextEntry);
        // Widest dictionary code is measured once and reserved for the mode label; the predictive
        // (null) slot, alone when T9 is mandatory, has none.
        if (this.maxKeyWidth == -1) {
            this.maxKeyWidth = 0;
            int d = super.dictionaries.length;
            for (int i = 0; i < d; i++) {
                if (super.dictionaries[i] != null) {
                    int w = StyleManager.fontTextEntry.stringWidth(super.dictionaries[i].getCode());
                    if (w > this.maxKeyWidth) {
                        this.maxKeyWidth = w;
                    }
                }
            }
        }
        int x = this.left + this.paddingLeft;
        int y = this.top + this.paddingTop;
        int w = this.width - this.paddingLeft - this.paddingRight;
        int h = StyleManager.fontTextEntry.getHeight() + 2 * StyleManager.textEntryMarginInner;
        int padding = x + StyleManager.textEntryMarginInner + StyleManager.textEntryMarginInner / 2 - this.left;
        int innerW = this.width - padding * 2;
        this.availableWidth = innerW - this.maxKeyWidth - StyleManager.textEntryMarginInner;
        // This is the first point where availableWidth is known, so a held-back refresh runs here;
        // if the caret is still outside the window, the opposite direction is tried.
        if (this.layoutPending) {
            refreshWindow(this.shiftFlag);
            if (super.index < this.windowStart || super.index > this.windowEnd) {
                refreshWindow(!this.shiftFlag);
            }
        }
        int gradientMode;
        int[] colors;
        if (isFocused()) {
            gradientMode = 3;
            colors = this.focusedColors;
        } else {
            gradientMode = 1;
            colors = this.unfocusedColors;
        }
        GraphicsUtil.drawGradientBox(g, x, y, w, h, 3, gradientMode, colors);
        // The label is centred in the maxKeyWidth column at the right, anchored RIGHT|TOP, or at
        // the left, anchored LEFT|TOP, in right-to-left layout.
        if (isFocused() && isDeactivated() && !T9TextInput.isT9Enabled()) {
            String label = isT9Active() ? "T9" : this.modeLabel;
            int mw = this.maxKeyWidth;
            int fontW = StyleManager.fontTextEntry.stringWidth(label);
            int pad = (mw - fontW) / 2;
            g.setColor(12632256);
            if (DeviceInfo.isRtl()) {
                this.labelX = this.left + padding + pad;
            } else {
                this.labelX = this.left + this.width - padding - pad;
            }
            int anchor = DeviceInfo.isRtl() ? 4 : 8;
            g.drawString(label, this.labelX, y + StyleManager.textEntryMarginInner, anchor | 16);
        }
        g.setColor(0);
        paintBackground(g);
        g.clipRect(x + StyleManager.textEntryMarginInner, y + StyleManager.textEntryMarginInner, w + 2 * StyleManager.textEntryMarginInner, h - 2 * StyleManager.textEntryMarginInner);
        String s = null;
        long lastKeyTime = System.currentTimeMillis() - super.lastKeyTime;
        // After 1500 ms without a keypress the just-typed character is masked again.
        if (isFocused() && isFullScreen() && super.pendingReset && lastKeyTime > 1500L) {
            super.pendingReset = false;
        }
        // When not isDeactivated, masked non-empty text is drawn as a fixed run of ten asterisks
        // whatever its length; plain text is drawn as its longest prefix that fits innerW,
        // ignoring the window.
        if (!isDeactivated() && isFullScreen() && !isEmpty()) {
            s = "**********";
        } else if (!isDeactivated()) {
            s = "";
            String txt = super.getText();
            for (int i = 0; i < super.text.length(); i++) {
                int tw = 0 + StyleManager.fontTextEntry.substringWidth(txt, 0, i + 1);
                if (tw > innerW) {
                    break;
                }
                s = new StringBuffer().append(s).append(txt.charAt(i)).toString();
            }
        } else {
            // During a drag the dragged slice is drawn with the saved caret.
            s = selecting ? maskText(getSubstring(this.selectStart, this.selectEnd), this.savedCaret - this.selectStart) :
                    maskText(getSubstring(this.windowStart, this.windowEnd), super.index - this.windowStart);
        }
        if (DeviceInfo.isRtl()) {
            this.textX = this.left + this.width - padding;
        } else {
            this.textX = this.left + padding;
        }
        int anchor = DeviceInfo.isRtl() ? 8 : 4;
        g.drawString(s, this.textX, y + StyleManager.textEntryMarginInner, anchor | 16);
        // Event 2 is the one scheduled just below; each one toggles the caret and, while focused
        // and isDeactivated, schedules the next, which makes the caret blink.
        if (state == 2) {
            super.cursorOn = !super.cursorOn;
        }
        if (isDeactivated() && isFocused()) {
            ScreenManager.getInstance().scheduleEventFor(T9TextInput.cursorBlinkDelay, this, 2);
        }
        if (isFocused() && isDeactivated() && super.cursorOn && !isT9Active() && !selecting) {
            // The caret x is the width of the masked text from the window start through the
            // character before the caret, measured from the text's starting edge.
            String pre = maskText(getSubstring(this.windowStart, super.index), super.index - this.windowStart);
            int cx;
            if (DeviceInfo.isRtl()) {
                cx = this.left + this.width - padding - g.getFont().stringWidth(pre);
            } else {
                cx = this.left + padding + g.getFont().stringWidth(pre);
            }
            y += StyleManager.textEntryMarginInner;
            g.drawLine(cx, y, cx, y + StyleManager.fontTextEntry.getHeight());
        }
        paintOverlay(g);
    }

    /**
     * Only a repeat of the last key code can be blocked. For a repeated digit in multi-tap mode it
     * returns true as soon as the character before the caret is a digit; otherwise, for each
     * character on that key, it refreshes lastKeyTime and calls isAvailable, then returns false.
     */
    public boolean isBlocked(int keyCode) {
        if (keyCode != super.lastKeyCode) {
            return false;
        }
        if (isDeactivated()) {
            if (keyCode < 48 || keyCode > 57 || isT9Active()) {
                return isAvailable(keyCode);
            }
            for (int i = 0; i < super.dictionaries[super.dictIndex].getKeyCount(keyCode - 48); i++) {
                if (super.index >= 0 && super.text.charAt(super.index) >= '0' && super.text.charAt(super.index) <= '9') {
                    return true;
                }
                super.lastKeyTime = System.currentTimeMillis();
                isAvailable(keyCode);
            }
            return false;
        }
        return false;
    }

    public final boolean onPointerPressed(int startX, int startY, int endX, int endY) {
        // A tap inside the label column cycles to the next dictionary.
        if (super.active && endX >= this.labelX - this.maxKeyWidth && endX <= this.labelX) {
            nextDictionary();
            return true;
        }
        if (super.active) {
            String visible = maskText(getSubstring(this.windowStart, this.windowEnd), super.index - this.windowStart);
            // Finds the first visible character whose left edge is at or right of the tap and puts
            // the caret just before it. For example, windowStart 5, i 2 and index 10 give amount
            // -4, so the index becomes 6, just before character 7.
            for (int i = 0; i < visible.length(); i++) {
                int lineStart = StyleManager.fontTextEntry.stringWidth(visible.substring(0, i));
                if (this.textX + lineStart >= endX) {
                    int target = this.windowStart + i - super.index - 1;
                    return moveCursor(target);
                }
            }
            // A tap right of all visible characters puts the caret at the window end.
            moveCursor(this.windowEnd - super.index);
        }
        return super.onPointerPressed(startX, startY, endX, endY);
    }

    // Scrolls the visible range while the pointer is dragged.
    public final boolean onPointerDrag(int startX, int startY, int endX, int endY) {
        // The first drag event copies the window and caret; if the whole text is already visible
        // there is nothing to scroll, so it returns false.
        if (!this.selecting) {
            if (this.windowStart == 0 && this.windowEnd == super.text.length() - 1) {
                return false;
            }
            this.selecting = true;
            this.selectStart = this.windowStart;
            this.selectEnd = this.windowEnd;
            this.savedCaret = super.index;
        } else if (this.selectEnd + 1 < super.text.length() || this.selectStart > 0) {
            // When endX exceeds startX, the width of the character leaving the start is banked,
            // characters are added at the end while the bank covers them, and the start advances
            // by one.
            if (startX < endX && this.selectEnd + 1 < super.text.length()) {
                int fullW = StyleManager.fontTextEntry.stringWidth(getSubstring(this.selectStart, this.selectEnd));
                int removedW = StyleManager.fontTextEntry.stringWidth(getSubstring(this.selectStart + 1, this.selectEnd));
                this.scrollOffset += fullW - removedW;
                int addedW = StyleManager.fontTextEntry.stringWidth(getSubstring(this.selectStart, this.selectEnd + 1));
                for (int step = Math.abs(fullW - addedW);
                     this.scrollOffset - step >= 0 && this.selectEnd + 1 < super.text.length();
                     step = Math.abs(addedW - StyleManager.fontTextEntry.stringWidth(getSubstring(this.selectStart, this.selectEnd + 1)))) {
                    this.scrollOffset -= step;
                    ++this.selectEnd;
                    if (this.selectEnd + 1 >= super.text.length()) {
                        break;
                    }
                    addedW = StyleManager.fontTextEntry.stringWidth(getSubstring(this.selectStart, this.selectEnd));
                }
                ++this.selectStart;
            } else if (startX > endX && this.selectStart > 0) {
                int fullW = StyleManager.fontTextEntry.stringWidth(getSubstring(this.selectStart, this.selectEnd));
                int removedW = StyleManager.fontTextEntry.stringWidth(getSubstring(this.selectStart - 1, this.selectEnd));
                this.scrollOffset = this.scrollRemainder + Math.abs(fullW - removedW);
                int addedW = StyleManager.fontTextEntry.stringWidth(getSubstring(this.selectStart, this.selectEnd - 1));
                int step;
                for (step = Math.abs(fullW - addedW);
                     this.scrollOffset > 0 && this.scrollOffset - step >= 0 && this.selectEnd > 0;
                     step = Math.abs(addedW - StyleManager.fontTextEntry.stringWidth(getSubstring(this.selectStart, this.selectEnd - 1)))) {
                    this.scrollOffset -= step;
                    --this.selectEnd;
                    addedW = StyleManager.fontTextEntry.stringWidth(getSubstring(this.selectStart, this.selectEnd));
                }
                if (this.scrollOffset > 0 && this.selectEnd > 0) {
                    --this.selectEnd;
                    this.scrollRemainder = this.scrollOffset - step;
                } else if (this.scrollOffset < 0) {
                    this.scrollRemainder = this.scrollOffset;
                } else {
                    this.scrollRemainder = 0;
                }
                --this.selectStart;
            }
        }
        return true;
    }

    /**
     * Commits the dragged slice as the window and restores the caret before the release is handled
     * as a tap.
     */
    public final boolean onPointerReleased(int startX, int startY, int endX, int endY) {
        if (this.selecting) {
            this.selecting = false;
            this.windowStart = this.selectStart;
            this.windowEnd = this.selectEnd;
            super.index = this.savedCaret;
            this.scrollOffset = 0;
            this.scrollRemainder = 0;
        }
        // OkForm instances skip the tap handling.
        if (this instanceof OkForm) {
            return true;
        }
        onPointerPressed(startX, startY, endX, endY);
        return true;
    }
}
