/*
 * A focusable, auto-scrolling text row that dispatches its parent action when clicked, activated
 * or triggered by a matching arrow key. The options bits add arrows: 1 draws a left arrow and
 * reacts to key -3, and 2 draws a right arrow and reacts to key -4. updateSoftKeys widens the
 * padding on those sides to make room for the arrows. While active, the row fills its background
 * with the current community's colour and schedules scroll events, which setActive(false) cancels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class DialogScreen
    extends TextLabel
    implements ClickListener,
               PermissionChecker
{
    private Action parentScreen;
    /**
     * Id returned by getScreenId; -1 when the constructor gets none.
     */
    int screenId;

    /**
     * Bit 1 is the left arrow and bit 2 the right arrow; 0 means no arrows.
     */
    private int options;
    /**
     * Community index used for the highlight colour; refreshed at construction and in
     * updateSoftKeys.
     */
    private int currentItem;

    public DialogScreen(
        Action parent,
        String title)
    {
        this(parent,
        title,
        -1,
        0);
    }

    public DialogScreen(
        Action parent,
        String title,
        int _screenId)
    {
        this(parent,
        title,
        _screenId,
        0);
    }

    public DialogScreen(
        Action parent,
        String title,
        int _screenId,
        int options)
    {
        this.parentScreen = parent;
        this.options = options;
        this.screenId = _screenId;
        setText(title);
        setAutoScroll(true);
        focusable = true;
        currentItem = AppController.getInstance().getCurrentIndex();
    }

    public final void updateSoftKeys(
        int softKeyOrientation)
    {
        int leftMargin = StyleManager.menuMarginH1;
        int rightMargin = StyleManager.menuMarginH2;
        int menuMarginVCalc = StyleManager.menuMarginV;

        // The wider H2 margin goes on the left for orientation 1 or a left arrow, and on the right
        // only with a right arrow; otherwise that side uses H1.
        if((softKeyOrientation == 1) ||
               ((options & 1) != 0))
        {
            leftMargin = StyleManager.menuMarginH2;
        }

        if((options & 2) != 0)
        {
            rightMargin = StyleManager.menuMarginH2;
        }
        else
        {
            rightMargin = StyleManager.menuMarginH1;
        }

        setPadding(leftMargin,
                     menuMarginVCalc,
                     rightMargin,
                     StyleManager.menuMarginV);

        // Orientation 0 uses font A; any other value uses font B.
        if(softKeyOrientation == 0)
        {
            setFont(StyleManager.fontMenuA);
        }
        else
        {
            setFont(StyleManager.fontMenuB);
        }

        resetScroll();
        currentItem = AppController.getInstance().getCurrentIndex();
    }

    public final void paint(
        Graphics g)
    {
        paint(g,
        0);
    }

    public void paint(
        Graphics g,
        int softKeys)
    {
        setHighlighted(active);

        // The highlight uses colour slot 6 of currentItem and is drawn before the text, so the
        // text lies on top of it.
        if(active)
        {
            g.setColor(StyleManager.getColor(currentItem,
                6));
            g.fillRect(left,
                top,
                width,
                height);
        }

        super.paint(g,
        softKeys);

        if(options != 0)
        {
            g.setColor(0x000000);

            // Arrows are centred vertically: with a height of 30 and totalSteps 10, iconY is top +
            // 10.
            int iconY = top + ((getHeight() -
                StyleManager.totalSteps) /
                2);

            if((options & 1) != 0)
            {
                // Each arrow is centred in the H2 margin, (H2 - halfSteps) / 2 from its edge.
                GraphicsUtil.drawArrow(g,
                    left + ((StyleManager.menuMarginH2 -
                    StyleManager.halfSteps) /
                    2),
                    iconY,
                    StyleManager.fadeRight);
            }

            if((options & 2) != 0)
            {
                GraphicsUtil.drawArrow(g,
                    left + width -
                    ((StyleManager.menuMarginH2 -
                    StyleManager.halfSteps) /
                    2) - StyleManager.halfSteps,
                    iconY,
                    StyleManager.fadeLeft);
            }
        }

        if(active)
        {
            // Scroll events are scheduled on every paint while the row is active and scrollable;
            // setActive(false) cancels them.
            if(isScrollable())
            {
                ScreenManager.getInstance().scheduleEvent(TextLabel.scrollDelay,
                    this);
            }
        }

    }

    public final void setActive(
        boolean lvl)
    {
        super.setActive(lvl);

        if(lvl == false)
        {
            ScreenManager.getInstance().cancelEvents(this);
        }
    }

    public final int getScreenId()
    {
        return screenId;
    }

    /**
     * Not final, so subclasses can change what a click does; handleClick, activate and isEnabled
     * all go through it.
     */
    public boolean onClick()
    {
        return Action.dispatch(parentScreen);
    }

    public final boolean handleClick()
    {
        return onClick();
    }

    public final boolean activate()
    {
        return onClick();
    }

    public final boolean isEnabled()
    {
        return onClick();
    }

    public final boolean isAvailable(
        int key)
    {
        switch(key)
        {
        case -3:

            // Tests the arrow bit, so a row with both arrows (3) reacts to either key.
            if((this.options & 1) != 0)
            {
                return onClick();
            }
            break;

        // Key -4 needs the right-arrow bit.
        case -4:

            if((this.options & 2) != 0)
            {
                return onClick();
            }
            break;
        }
        return false;
    }

    public final boolean isBlocked(
        int key)
    {
        return false;
    }

    /**
     * Returns the action dispatched on click.
     * 
     * @return parent screen
     */
    public final Action getParentScreen()
    {
        return parentScreen;
    }

    public final String getLabel()
    {
        return getText();
    }
}
