package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A toggle checkbox widget component with a text label.
 * <p>
 * When checked, a checkmark image is drawn in the center of the box.
 * The label is wrapped using {@link RichTextView} and can span
 * multiple lines.
 * </p>
 *
 * <h3>Touch detection</h3>
 * A pointer press outside the label area, or a drag inside the label
 * area, toggles the checked state and notifies the listener (if set).
 *
 * <h3>Colors</h3>
 * <ul>
 *   <li>Unfocused box: <code>0xA8A8A8</code> and <code>0xFFFFFF</code></li>
 *   <li>Focused box: theme accent color (from
 *       {@link StyleManager#getColor(int, int)} with style 1) and
 *       <code>0xFFFFFF</code></li>
 * </ul>
 */
public final class CheckBox extends Component implements ClickListener {
    /**
     * Colours of the unfocused box; the focused pair is resolved from the theme in the
     * constructor.
     */
    private int[] uncheckedColors = new int[] { 11053224, 16777215 };
    private int[] checkedColors;
    private static Image checkmarkImage = StyleManager.getImage("checkmark.png");
    private RichTextView label;
    private boolean checked;

    /**
     * Creates a checkbox with initial state and label text.
     * <p>
     * Enables focus support and resolves the focused colors
     * from the theme's accent color.
     * </p>
     *
     * @param themeId theme ID for accent color resolution
     * @param checked initial checked state
     * @param labels  text label displayed next to the checkbox
     */
    public CheckBox(int themeId, boolean checked, String labels) {
        this.checked = checked;
        this.label = new RichTextView(themeId);
        this.label.setFont(StyleManager.fontCheckbox);
        this.label.setWrap(true);
        this.label.setColor(0);
        this.label.setText(labels);
        this.focusable = true;
        this.checkedColors = new int[] { StyleManager.getColor(themeId, 1), 16777215 };
    }

    /**
     * Tests whether the checkbox is currently checked.
     *
     * @return {@code true} if checked, {@code false} otherwise
     */
    public final boolean isChecked() {
        return this.checked;
    }

    /**
     * Sets the checked state of the checkbox.
     *
     * @param bl {@code true} to check the box, {@code false} to uncheck
     */
    public final void setChecked(boolean bl) {
        this.checked = bl;
    }

    /**
     * Toggles the checked state and always returns {@code true}.
     *
     * @return always {@code true}
     */
    public final boolean handleClick() {
        this.checked = !this.checked;
        return true;
    }

    /**
     * Toggles the checked state.
     */
    public final void toggle() {
        this.handleClick();
    }

    /**
     * Checks the box.
     */
    public final void check() {
        this.setChecked(true);
    }

    /**
     * Sets the screen told of the changes; same as setListener.
     */
    public final void addListener(BaseScreen2 screen) {
        this.setListener(screen);
    }

    /**
     * Computes the total height.
     * <p>
     * Includes the larger of checkbox size and label height,
     * plus vertical spacers (top and bottom) and insets.
     * </p>
     *
     * @return total height in pixels
     */
    public final int getHeight() {
        // The box and label share a row, so the taller of the two sets the height.
        return StyleManager.checkboxSpacerVTop + Math.max(StyleManager.checkboxSize, this.label.getContentHeight()) + StyleManager.checkboxSpacerVBottom + this.paddingTop + this.paddingBottom;
    }

    /**
     * Sets the total width of the checkbox and subtracts
     * the checkbox size and horizontal spacer from the label width.
     *
     * @param width1 total width in pixels
     */
    public final void setWidth(int width1) {
        super.setWidth(width1);
        // The label gets what is left after the box and its spacer.
        this.label.setWidth(width1 - StyleManager.checkboxSize - StyleManager.checkboxSpacerH);
    }

    /**
     * Sets padding and passes the right-side padding
     * down to the label's right padding.
     *
     * @param left   left padding in pixels
     * @param top    top padding in pixels
     * @param right  right padding in pixels
     * @param bottom bottom padding in pixels
     */
    public final void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        this.label.setPadding(0, 0, right, 0);
    }

    /** Lays out the label text. */
    public final void relayout() {
        this.label.relayout();
    }

    /**
     * Paints the checkbox.
     * <p>
     * The checkbox box is drawn using {@link GraphicsUtil#drawGradientBox}
     * with style {@code 3}, using the focused colors when the component
     * is focused, or the normal colors otherwise.
     * When checked, the checkmark image is drawn in the center of the box.
     * The label is drawn to the right of the checkbox, vertically
     * offset so that its first line is centered on the box.
     * </p>
     */
    public final void paint(Graphics graphics) {
        int x = this.left + this.paddingLeft;
        int y = this.top + StyleManager.checkboxSpacerVTop + this.paddingTop;
        // abs keeps the offset non-negative whether the box or the line is taller; when the line
        // is taller the label still moves down rather than up.
        int labelYOffset = Math.abs(StyleManager.checkboxSize - this.label.getLineHeight()) / 2;
        GraphicsUtil.drawGradientBox(graphics, x, y, StyleManager.checkboxSize, StyleManager.checkboxSize, 3, this.isFocused() ? 3 : 1, this.isFocused() ? this.checkedColors : this.uncheckedColors);
        if (this.checked) {
            // Anchor 3 is HCENTER|VCENTER, centring the checkmark in the box.
            graphics.drawImage(CheckBox.checkmarkImage, x + StyleManager.checkboxSize / 2, y + StyleManager.checkboxSize / 2, 3);
        }
        this.label.setPosition(x + StyleManager.checkboxSize + StyleManager.checkboxSpacerH, y + labelYOffset);
        this.label.paint(graphics);
    }

    /**
     * Sets the label text color.
     *
     * @param offset the color to apply to the label text
     */
    public final void setLabelOffset(int offset) {
        this.label.setColor(offset);
    }

    /**
     * Handles pointer press events.
     * <p>
     * Outside the label area, toggles the checked state and calls the
     * listener (if set) with 0 (checked) or 1 (unchecked).
     * </p>
     *
     * @return always {@code true} (the event is consumed)
     */
    public final boolean onPointerPressed(int x, int y, int x2, int y2) {
        // Presses on the box toggle; presses on the label are left to onPointerDrag, so a plain tap
        // on the label does nothing.
        if (!this.isInTouchArea(x2)) {
            CheckBox checkBox = this;
            checkBox.checked = !checkBox.checked;
            if (this.listener != null) {
                // The listener gets 0 when now checked and 1 when unchecked.
                this.listener.onTimer(this.id, this.checked ? 0 : 1);
            }
        }
        return true;
    }

    /**
     * Handles pointer drag events.
     * <p>
     * Inside the label area, toggles the checked state and calls the
     * listener (if set) with 0 (checked) or 1 (unchecked).
     * </p>
     *
     * @return always {@code true}
     */
    public final boolean onPointerDrag(int x, int y, int x2, int y2) {
        if (this.isInTouchArea(x2)) {
            CheckBox checkBox = this;
            checkBox.checked = !checkBox.checked;
            if (this.listener != null) {
                this.listener.onTimer(this.id, this.checked ? 0 : 1);
            }
        }
        return true;
    }

    /**
     * Tests whether a given x-coordinate falls within the
     * touch area of this checkbox's label.
     * <p>
     * The area spans from half the horizontal spacer left of the
     * label's left edge to its right edge.
     * </p>
     *
     * @param x the x-coordinate of the pointer event
     * @return {@code true} if the x-coordinate is within the label's
     *         horizontal bounds
     */
    private boolean isInTouchArea(int x) {
        // Only x is tested; label position is set in paint, so the test is correct only after the
        // first paint.
        if (x >= this.label.getX()-StyleManager.checkboxSpacerH/2
                && x <= this.label.getX() + this.label.getWidth()) {
            return true;
        }
        return false;
    }

}
