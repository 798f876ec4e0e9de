package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A selection field that allows the user to choose between multiple
 * options, with optional images and multiple interaction modes.
 * <p>
 * Supports three modes of operation:
 * </p>
 * <ul>
 *   <li>0 - Opens a list view for selection.</li>
 *   <li>1 - Cycles through options on activation.</li>
 *   <li>2 - Displays left/right arrow buttons for stepping through
 *       the options.</li>
 * </ul>
 */
public final class OptionField extends ImageItem implements ClickListener, PermissionChecker {

    private ActionItem[] items;
    private String[] labels;
    private Image currentImage;
    private Action listener;
    private int[] normalColors = new int[] { 16777215 };
    private int[] backgroundColors;
    private int[] textColors;
    private int[] borderColors;
    private int mode;
    private int selectedIndex;
    private TextLabel label;
    private boolean autoEdit;
    private Image[] images;
    private boolean hasImages = false;
    private boolean pressed = false;

    /**
     * Constructs an option field without images.
     *
     * @param themeId       theme ID for color resolution
     * @param listener      callback for selection changes (may be {@code null})
     * @param mode          interaction mode
     * @param labels        array of option label strings
     * @param selectedIndex the initially selected option index
     * @param nameHint      name hint for the field
     * @param autoEdit      whether left/right keys start editing in mode 2
     */
    public OptionField(int themeId, Action listener, int mode, String[] labels, int selectedIndex, String nameHint, boolean autoEdit) {
        this(themeId, listener, mode, labels, null, selectedIndex, nameHint, autoEdit);
    }

    /**
     * Constructs an option field in list view mode without images or
     * listener.
     *
     * @param themeId       theme ID for color resolution
     * @param mode          ignored; mode 0 is always used
     * @param labels        array of option label strings
     * @param selectedIndex the initially selected option index
     * @param nameHint      name hint for the field
     * @param autoEdit      whether left/right keys start editing in mode 2
     */
    public OptionField(int themeId, int mode, String[] labels, int selectedIndex, String nameHint, boolean autoEdit) {
        // mode is dropped and 0 is passed, so this field always opens the list view.
        this(themeId, null, 0, labels, selectedIndex, nameHint, autoEdit);
    }

    /**
     * Constructs an option field with images and no listener.
     *
     * @param themeId       theme ID for color resolution
     * @param mode          interaction mode
     * @param labels        array of option label strings
     * @param images        array of option images (may be {@code null})
     * @param selectedIndex the initially selected option index
     * @param nameHint      name hint for the field
     * @param autoEdit      whether left/right keys start editing in mode 2
     */
    public OptionField(int themeId, int mode, String[] labels, Image[] images, int selectedIndex, String nameHint, boolean autoEdit) {
        this(themeId, null, mode, labels, images, selectedIndex, nameHint, autoEdit);
    }

    /**
     * Full constructor that stores the listener, label array, image array,
     * mode, and edit flag, creates the label view, and queries theme colors.
     *
     * @param themeId       theme ID for color resolution
     * @param listener      callback for selection changes
     * @param mode          interaction mode
     * @param labels        array of option label strings
     * @param images        array of option images (may be {@code null})
     * @param selectedIndex the initially selected option index
     * @param nameHint      name hint for the field
     * @param autoEdit      whether left/right keys start editing in mode 2
     */
    private OptionField(int themeId, Action listener, int mode, String[] labels, Image[] images, int selectedIndex, String nameHint, boolean autoEdit) {
        super(themeId, nameHint);
        this.listener = listener;
        this.labels = labels;
        this.images = images;
        this.hasImages = this.images != null;
        this.mode = mode;
        this.autoEdit = autoEdit;
        if (mode == 0) {
            // ActionItems exist only in mode 0; the other modes never open the list.
            this.items = new ActionItem[labels.length];
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i] = new ActionItem(this, i, labels[i]);
            }
        }
        this.label = new TextLabel();
        this.label.setFont(StyleManager.fontTextEntry);
        this.label.setWrap(true);
        this.label.setPadding(StyleManager.textEntryMarginInner, StyleManager.textEntryMarginInner, StyleManager.textEntryMarginInner, StyleManager.textEntryMarginInner);
        this.label.setColor(0);
        if (this.hasImages) {
            this.label.setOffset(0, 0);
        } else {
            this.label.setOffset(1, 0);
        }
        // Called after the label exists, since setSelectedIndex writes into it; the index must be
        // valid for labels.
        this.setSelectedIndex(selectedIndex);
        this.textColors = new int[] { StyleManager.getColor(themeId, 1) };
        if (StyleManager.mode == 1) {
            this.backgroundColors = new int[] { StyleManager.getColor(themeId, 0) };
            this.borderColors = new int[] { StyleManager.getColor(themeId, 0) };
        } else {
            this.backgroundColors = new int[] { 11053224 };
            this.borderColors = new int[] { 14211288 };
        }
    }

    /**
     * Sets the currently selected option index, updating the label text.
     *
     * @param idx index of the option to select
     */
    public final void setSelectedIndex(int idx) {
        this.selectedIndex = idx;
        this.label.setText(this.labels[this.selectedIndex]);
    }

    /**
     * Selects the option at the given index; same as setSelectedIndex.
     */
    public final void selectIndex(int idx) {
        this.setSelectedIndex(idx);
    }

    /**
     * Sets the padding; same as setPadding.
     */
    public final void setMargins(int left, int top, int right, int bottom) {
        this.setPadding(left, top, right, bottom);
    }

    /**
     * Returns the currently selected option index.
     *
     * @return the selected option index
     */
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final boolean handleClick() {
        switch (this.mode) {
            case 0: {
                OptionField optionField = this;
                // The list view starts on the current index and reports back to this field.
                ScreenManager.getInstance().pushEvent(new ListView(optionField.items, optionField.selectedIndex, 0, optionField), 0);
                break;
            }
            case 1: {
                // Cycles with wrap-around: 3 labels from index 2 go back to 0.
                this.setSelectedIndex((this.selectedIndex + 1) % this.labels.length);
                if (this.listener != null) {
                    this.listener.execute();
                    break;
                }
                break;
            }
            case 2: {
                break;
            }
        }
        return true;
    }

    public final void selectAndNotify(int idx) {
        this.setSelectedIndex(idx);
        // Layers are reset before the listener runs, so the listener sees the list view already
        // closed.
        ScreenManager.getInstance().resetLayers();
        if (this.listener != null) {
            this.listener.execute();
        }
    }

    public final void paintContent(Graphics graphics, int x, int y) {
        int size = this.getContentHeight();
        int arrowX = x + this.width - size;
        // Mode 2 takes a second square of the content height, left of the arrow square, for the
        // other arrow.
        int secondArrowX = x + this.width - (size << 1);
        GraphicsUtil.drawGradientBox(graphics, x, y, this.width - size, size, 34, 1, this.normalColors);
        GraphicsUtil.drawGradientBox(graphics, arrowX, y, size, size, 18, 1, this.borderColors);
        if (this.mode == 2) {
            GraphicsUtil.drawGradientBox(graphics, secondArrowX + 1, y, size, size, 3, 1, new int[]{this.textColors[0], this.borderColors[0]});
        }
        graphics.setColor(this.backgroundColors[0]);
        graphics.fillRect(arrowX, y, 1, size);
        if (StyleManager.mode == 1) {
            GraphicsUtil.drawGradientBox(graphics, x, y, this.width, size, 1, this.isFocused() ? 3 : 1, this.textColors);
            GraphicsUtil.drawGradientBox(graphics, arrowX, y, size, size, 17, 1, this.textColors);
            graphics.setColor(this.textColors[0]);
        } else {
            GraphicsUtil.drawGradientBox(graphics, x, y, this.width, size, 1, this.isFocused() ? 3 : 1, this.isFocused() ? this.textColors : this.backgroundColors);
            graphics.setColor(0);
        }
        if (this.mode == 2) {
            if (this.pressed) {
                graphics.setColor(this.textColors[0]);
            } else {
                graphics.setColor(9539985);
            }
            GraphicsUtil.drawTicks(graphics, arrowX + (size - StyleManager.halfSteps) / 2, y + (size - StyleManager.totalSteps) / 2, StyleManager.fadeLeft);
            GraphicsUtil.drawTicks(graphics, secondArrowX + (size - StyleManager.halfSteps) / 2, y + (size - StyleManager.totalSteps) / 2, StyleManager.fadeRight);
        } else {
            GraphicsUtil.drawTicks(graphics, arrowX + (size - StyleManager.trackLength) / 2, y + (size - StyleManager.trackHalf) / 2, StyleManager.stepOffsetsA);
        }
        if (this.pressed || this.mode != 2) {
            this.label.setColor(0);
        } else {
            this.label.setColor(9539985);
        }
        if (this.hasImages) {
            this.label.setPosition(x + StyleManager.setSpacerTop + StyleManager.setSpacerMiddle + StyleManager.setSlotPresenceW, y + size / 2 - this.label.getHeight() / 2);
            // images must have an entry for every label index, or this throws.
            this.currentImage = this.images[this.selectedIndex];
            int slotHeight = StyleManager.setSlotPresenceH;
            int imageX = x + StyleManager.setSlotPresenceW / 2 + StyleManager.setSpacerTop;
            int imageY = y + (size - this.currentImage.getHeight()) / 2 + slotHeight / 2;
            graphics.drawImage(this.currentImage, imageX, imageY, 3);
        } else {
            this.label.setPosition(x, y);
        }
        this.label.paint(graphics);
    }

    public final int getContentHeight() {
        // The row is at least as tall as the image slot when images are shown.
        return Math.max(this.hasImages ? StyleManager.setSlotPresenceH : 0, this.label.getHeight());
    }

    public final void refreshContent() {
        this.label.relayout();
    }

    public final void setContentWidth(int cWidth) {
        int size = this.getContentHeight();
        if (this.mode == 2) {
            // Reserve two squares in mode 2 for both arrows, matching paintContent.
            size <<= 1;
        }
        if (this.hasImages) {
            this.label.setWidth(cWidth - size - StyleManager.setSlotPresenceW - StyleManager.setSpacerTop - StyleManager.setSpacerMiddle);
        } else {
            this.label.setWidth(cWidth - size);
        }
    }

    public final boolean isAvailable(int keyCode) {
        boolean bl = false;
        if (keyCode == -5 || keyCode == 10) {
            // Select (-5) or key code 10 toggles edit mode; left and right change the value only
            // while editing.
            this.pressed = !this.pressed;
        }
        if (this.mode == 2) {
            if (this.pressed) {
                switch (keyCode) {
                    case -4: {
                        this.setSelectedIndex((this.selectedIndex + 1) % this.labels.length);
                        if (this.listener != null) {
                            this.listener.execute();
                        }
                        bl = true;
                        break;
                    }
                    case -3: {
                        if (this.selectedIndex == 0) {
                            // Stepping back from 0 first sets the index to the label count, so the
                            // next line gives count - 1 and wraps to the last option.
                            this.selectedIndex = this.labels.length;
                        }
                        this.setSelectedIndex((this.selectedIndex - 1) % this.labels.length);
                        if (this.listener != null) {
                            this.listener.execute();
                        }
                        bl = true;
                        break;
                    }
                }
            } else if (this.autoEdit && (keyCode == -3 || keyCode == -4)) {
                // With autoEdit, left or right enters edit mode and the key is handled again by
                // the recursive call in the same press.
                this.pressed = true;
                return this.isAvailable(keyCode);
            }
        }
        return bl;
    }

    public final boolean isBlocked(int keyCode) {
        return false;
    }

    public final void setFocused(boolean bl) {
        // Losing focus always leaves edit mode.
        if (!bl) {
            this.pressed = false;
        }
        super.setFocused(bl);
    }

    public final boolean onPointerPressed(int x, int y, int x2, int y2) {
        ImageItem item;
        int pointerY = y2;
        // A press on the text view area, extended by half the middle spacer, is consumed without
        // action; elsewhere it toggles pressed and activates.
        boolean activated = this.textView != null && pointerY >= (item = this).textView.getY() && pointerY <= item.textView.getY() + item.textView.getHeight() + StyleManager.setSpacerMiddle / 2;
        if (!activated) {
            this.pressed = !this.pressed;
            this.handleClick();
            return true;
        }
        return true;
    }

    public final boolean onPointerReleased(int x, int y, int x2, int y2) {
        return super.onPointerReleased(x, y, x2, y2);
    }
}
