/*
 * Bottom bar that maps two Link commands to the left and right soft keys, to taps on the bar and
 * to the back/cancel key -11, and paints their labels. Both labels are static and shared by every
 * bar, so paint and layoutLabels reposition them for whichever bar is drawn. Keys -6 and -7 act
 * only after setReady, which BaseScreen2.paint calls. Two sentinel links change activation:
 * Link.firstNode calls isSelectable on the current screen's focused item, Link.secondNode calls
 * ScreenManager.resetLayers, and any other link runs hasTarget. In split command-line mode
 * createMenu supplies a TitleBar for the top strip and paint swaps which command each label shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SoftKeyBar extends Component implements PermissionChecker {
    /**
     * Twice the vertical command margin plus the command font height, e.g. 2 * 3 + 18 = 24; it is
     * set before the static block below, which needs it.
     */
    public static int barHeight = (StyleManager.cmdMarginV << 1) + StyleManager.fontCmd.getHeight();

    public Link leftCommand;
    public Link rightCommand;

    /**
     * When true, a held right soft key (-7) repeats the right command through isBlocked.
     */
    public boolean active;
    private boolean ready;
    /**
     * Set to true in the constructor and never changed here, so paint uses the accent colour
     * unless StyleManager.mode is 1.
     */
    private boolean accentEnabled;

    private static TextLabel leftLabel;
    private static TextLabel rightLabel;
    /**
     * Bar with no commands; both activate methods return false for it.
     */
    public static SoftKeyBar defaultBar;

    public SoftKeyBar(Link leftCommand, Link rightCommand) {
        this.accentEnabled = true;
        this.rightCommand = rightCommand;
        this.leftCommand = leftCommand;
        this.ready = false;
    }

    private static TextLabel createLabel() {
        TextLabel label = new TextLabel();
        label.setFont(StyleManager.fontCmd);
        label.setTextColor(StyleManager.colorCmdB);
        // Labels start half a screen wide and one bar high; layoutLabels and paint set their
        // positions afterwards.
        label.setSize((StyleManager.screenWidth / 2), barHeight);
        label.setVisible(true);
        return label;
    }

    public final boolean isAvailable(final int key) {
        boolean result = false;

        // Each matching branch overwrites result, so the return value is the outcome of the last
        // key test that applied.
        if (key == -6 && this.ready) {
            result = this.activateLeft();
        }

        if (key == -7 && this.ready) {
            result = this.activateRight();
        }

        // -11 runs whichever command is labelled back or cancel
        if (key == -11) {
            // The right command is tried first; the left is checked only when the right one does
            // not match or its action returns false.
            if (this.matchesCommand(this.rightCommand)) {
                result = true;
            } else {
                result = this.matchesCommand(this.leftCommand);
            }
        }

        return result;
    }

    public final boolean isBlocked(final int key) {
        boolean result = false;

        // Repeats act only on the right key and only while active is set.
        if (key == -7 && this.active && this.ready) {
            result = this.activateRight();
        }

        return result;
    }

    private boolean activateLeft() {
        // Returns true for any non-null command, whatever the focused item or hasTarget reports.
        if (this.leftCommand != null) {
            if (this.leftCommand == Link.firstNode) {
                BaseScreen2 currentScreen = ScreenManager.getInstance().getCurrentScreen();
                ItemControls focused = currentScreen.getFocused();
                if (focused != null) {
                    // Needs a current screen; a screen with no focus makes this a no-op that still
                    // counts as handled.
                    focused.isSelectable();
                }
            } else {
                this.leftCommand.hasTarget();
            }
            return true;
        }
        return false;
    }

    public final boolean activateRight() {
        if (this.rightCommand != null) {
            if (this.rightCommand == Link.secondNode) {
                ScreenManager.getInstance().resetLayers();
            } else {
                this.rightCommand.hasTarget();
            }

            return true;
        }
        return false;
    }

    private static boolean matchesCommand(final Link command) {
        // Labels are looked up for the current form's user before the null check, so they are
        // resolved even for a null command.
        String cancelLabel = Strings.getString(ScreenManager.getInstance().getCurrentForm().userId, Strings.cancelLabel);
        String backLabel = Strings.getString(ScreenManager.getInstance().getCurrentForm().userId, Strings.backLabel);

        if (command == null) {
            return false;
        }

        // A command labelled cancel or back runs directly.
        if (command.getLabel().equals(cancelLabel) || command.getLabel().equals(backLabel)) {
            return command.hasTarget();
        }

        // A ContactMenuTask target is searched by building its menu and activating the first item
        // labelled cancel or back.
        if (command.getTarget() instanceof ContactMenuTask) {
            DialogScreen[] items = ((ContactMenuTask)command.getTarget()).createMenu().getItems();
            if (items != null) {
                for (int i = 0; i < items.length; ++i) {
                    if (items[i].getLabel().equals(cancelLabel) || items[i].getLabel().equals(backLabel)) {
                        return items[i].activate();
                    }
                }
            }
        }

        return false;
    }

    public final void paint(final Graphics g) {
        this.paint(g, 0);
    }

    public final void paint(Graphics graphics, int flags) {
        if (StyleManager.softKeyColors != null) {
            // The background starts one pixel below the bar's top edge, leaving a one-pixel line
            // that is drawn next in the command colour or the skin accent colour.
            GraphicsUtil.drawGradientBox(graphics, 0, (StyleManager.screenHeight - barHeight) + 1, StyleManager.screenWidth, barHeight - 1, 4, 0, StyleManager.softKeyColors);
        } else {
            graphics.setColor(StyleManager.softKeyBackground);
            graphics.fillRect(0, (StyleManager.screenHeight - barHeight) + 1, StyleManager.screenWidth, barHeight - 1);
        }
        if (StyleManager.mode == 1 || !this.accentEnabled) {
            graphics.setColor(StyleManager.colorCmdA);
        } else {
            graphics.setColor(StyleManager.getColor(0, 1));
        }
        graphics.fillRect(0, StyleManager.screenHeight - barHeight, StyleManager.screenWidth, 1);
        String left;
        String right;
        // Split mode swaps the texts, so the left label shows the right command and the right
        // label the left one; a missing command shows an empty label.
        if (StyleManager.isSplitCmdLine()) {
            left = (this.rightCommand != null) ? this.rightCommand.getLabel() : "";
            right = ((this.leftCommand != null) ? this.leftCommand.getLabel() : "");
            leftLabel.setPosition(StyleManager.screenWidth / 2, 0);
            leftLabel.setMargins(2, 0);
            rightLabel.setMargins(2, 0);
        } else {
            left = ((this.leftCommand != null) ? this.leftCommand.getLabel() : "");
            right = ((this.rightCommand != null) ? this.rightCommand.getLabel() : "");
            leftLabel.setMargins(0, 0);
            leftLabel.setPosition(0, StyleManager.screenHeight - barHeight);
        }
        boolean needsRepaint = false;
        leftLabel.setText(left);
        leftLabel.paint(graphics, flags);
        // If either label asks for another frame, one repaint event is scheduled for this bar.
        needsRepaint |= leftLabel.needsRepaint();
        rightLabel.setText(right);
        rightLabel.setPosition(StyleManager.screenWidth / 2, StyleManager.screenHeight - barHeight);
        rightLabel.paint(graphics, flags);
        needsRepaint |= rightLabel.needsRepaint();
        if (needsRepaint) {
            ScreenManager.getInstance().scheduleEvent(TextLabel.EVENT_REPAINT, this);
        }
    }

    public final TitleBar createMenu() {
        TitleBar titleBar = null;
        // Without split command-line mode there is no title-strip menu and null is returned.
        if (StyleManager.isSplitCmdLine()) {
            titleBar = new TitleBar(this);
        }
        return titleBar;
    }

    public static void layoutLabels() {
        leftLabel.setSize(StyleManager.screenWidth / 2, barHeight);
        if (StyleManager.isSplitCmdLine()) {
            // Split mode right-aligns both labels: a 240-pixel screen, a 40-pixel text and a
            // 4-pixel margin put the label at x 196.
            leftLabel.setPosition(StyleManager.screenWidth - leftLabel.getTextWidth() - StyleManager.cmdMarginExternal, StyleManager.screenHeight - barHeight);
            rightLabel.setPosition(StyleManager.screenWidth - rightLabel.getTextWidth() - StyleManager.cmdMarginExternal, StyleManager.screenHeight - barHeight);
        } else {
            // Otherwise the labels take the left and right halves of the bottom strip.
            leftLabel.setPosition(0, StyleManager.screenHeight - barHeight);
            rightLabel.setPosition(StyleManager.screenWidth / 2, StyleManager.screenHeight - barHeight);
        }
        rightLabel.setSize(StyleManager.screenWidth / 2, barHeight);
    }

    public final void setReady(final boolean ready) {
        this.ready = true;
    }

    @Override
    public final boolean onPointerPressed(final int lastX, final int lastY, final int x, final int y) {
        // Split mode reacts only to taps on the right third, for the left command; otherwise on a
        // 240-pixel screen x 0 to 80 runs the left command and x 160 to 240 the right, bounds
        // inclusive.
        if (StyleManager.isSplitCmdLine()) {
            if (this.leftCommand != null && x >= StyleManager.screenWidth - StyleManager.screenWidth / 3 && x <= StyleManager.screenWidth) {
                return this.activateLeft();
            }
        } else {
            if (this.leftCommand != null && x >= 0 && x <= StyleManager.screenWidth / 3) {
                return this.activateLeft();
            }
            if (this.rightCommand != null && x >= StyleManager.screenWidth - StyleManager.screenWidth / 3 && x <= StyleManager.screenWidth) {
                return this.activateRight();
            }
        }
        // Taps outside those zones, or on a zone whose command is null, go to Component's own
        // handler.
        return super.onPointerPressed(lastX, lastY, x, y);
    }

    static {
        // Labels start at the non-split positions with padding that puts the external margin on
        // the screen-edge side and the internal margin toward the centre.
        SoftKeyBar.leftLabel = createLabel();
        SoftKeyBar.leftLabel.setPosition(0, StyleManager.screenHeight - barHeight);
        SoftKeyBar.leftLabel.setMargins(0, 0);
        SoftKeyBar.leftLabel.setPadding(StyleManager.cmdMarginExternal, StyleManager.cmdMarginV, StyleManager.cmdMarginInternal, 0);
        SoftKeyBar.rightLabel = createLabel();
        SoftKeyBar.rightLabel.setPosition(StyleManager.screenWidth / 2, StyleManager.screenHeight - barHeight);
        SoftKeyBar.rightLabel.setMargins(2, 0);
        SoftKeyBar.rightLabel.setPadding(StyleManager.cmdMarginInternal, StyleManager.cmdMarginV, StyleManager.cmdMarginExternal, 0);
        SoftKeyBar.defaultBar = new SoftKeyBar(null, null);
    }
}
