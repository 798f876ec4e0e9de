/*
 * Draws a horizontal strip of community icons over a background image and lets keys or taps switch
 * the current community. A window of visibleCount slots starting at firstVisible decides which
 * icons are drawn; moveSelection and the tap handler slide it by one when the new selection leaves
 * it. Each paint rebuilds hitBounds and arrowBounds, which onPointerPressed then tests, so taps
 * rely on the layout of the last paint. Images sit in static arrays shared by every bar, and
 * relayout reloads the backgrounds when the orientation flips.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommunityBar
    extends Component
    implements PermissionChecker
{

    /**
     * Layout sizes in pixels from config: spacerLeft and spacerRight bound the icon row, and
     * iconSpacing plus iconWidth give the step between icons. arrowSpacing separates the arrows
     * from the selected icon, arrowSpacingH offsets the arrows down from the top, and marginsH
     * indents the selected icon inside its margins image.
     */
    private int spacerLeft;
    private int spacerRight;
    private int iconSpacing;
    private int arrowSpacing;
    private int arrowSpacingH;
    private int marginsH;
    /**
     * Width of the tap strip at each screen edge, used when icons are hidden.
     */
    private int arrowClickWidth;
    private int iconWidth;

    /**
     * One pair per community: [0] is the unselected icon and [1] the selected one; loaded once, by
     * the first bar built.
     */
    private static Image[][] iconImages;
    /**
     * One background per community, reloaded when the orientation changes.
     */
    private static Image[] backgroundImages;
    private static Image marginsImage;

    /**
     * Community index shown in the first visible slot.
     */
    private int firstVisible;
    private int visibleCount;
    /**
     * Community whose background and highlight are drawn; set from outside through
     * setCommunityIndex or update, so it can differ from the controller's current index until
     * then.
     */
    private int communityIndex;
    private static ConfigManager cfgManager =
        ConfigManager.getInstance();

    /**
     * Per visible slot, hitBounds holds x, y, width and height of the tap area. arrowBounds is
     * filled only for the selected slot and holds left arrow x, right arrow x (-1 when absent),
     * arrow y, arrow width and arrow height.
     */
    private int[][] hitBounds = null;
    private int[][] arrowBounds = null;
    private boolean wasLandscape;
    /**
     * While set, pointer presses are swallowed.
     */
    private boolean paused = false;

    public CommunityBar()
    {
        spacerLeft = cfgManager.getInt("communityBarSpacerLeftIdentV", 16);
        spacerRight = cfgManager.getInt("communityBarSpacerRightIdentV", 16);
        iconSpacing = cfgManager.getInt("communityBarSpacerIconIdentV", 8);
        arrowSpacing = cfgManager.getInt("communityBarSpacerArrowIdentV", 1);
        arrowSpacingH = cfgManager.getInt("communityBarSpacerArrowIdentH", 10);
        marginsH = cfgManager.getInt("communityBarSpacerMarginsIdentH", 2);
        arrowClickWidth = cfgManager.getInt("communityBarArrowClickableWidth",
                                            60);
        iconWidth = cfgManager.getInt("communityBarIconWidth", 46);

        // Remembered so that relayout can detect an orientation change.
        wasLandscape = StyleManager.landscape;

        // The static caches are filled once and reused by later instances.
        if(backgroundImages == null)
        {
            loadBackgrounds();
        }

        if(marginsImage == null)
        {
            marginsImage = StyleManager.getImage("ComBar_Margins.png");
        }

        if(iconImages == null)
        {
            // Sized by the community count at the time of first construction.
            iconImages = new Image[AppController.communityCount][2];
            for(int i = 0; i < AppController.communityCount; i++)
            {
                iconImages[i][0] =
                    StyleManager.getIndexedImage(i + 0, "ComBar_off.png");
                iconImages[i][1] =
                    StyleManager.getIndexedImage(i + 0, "ComBar_on.png");
            }
        }

        // Must run after the backgrounds are loaded, since it measures backgroundImages[0].
        countVisible();
        firstVisible = 0;
        communityIndex = 0;
        focusable = false;
    }

    /**
     * Uses the long background in landscape. A community gets its own indexed background only when
     * it hides icons and that image exists; otherwise it shares the default.
     */
    private static void loadBackgrounds()
    {
        Image defaultBG = null;
        Image customBG = null;

        backgroundImages = new Image[AppController.communityCount];

        if(StyleManager.landscape)
        {
            defaultBG = StyleManager.getImage("ComBar_BG_long.png");
        }
        else
        {
            defaultBG = StyleManager.getImage("ComBar_BG.png");
        }

        for(int i = 0; i < AppController.communityCount; i++)
        {
            customBG = null;

            if(!cfgManager.getBoolean(i, "displayIconsInCommunityBar", true))
            {
                if(StyleManager.landscape)
                {
                    customBG =
                        StyleManager.getIndexedImage(i, "ComBar_BG_long.png");
                }
                else
                {
                    customBG = StyleManager.getIndexedImage(i, "ComBar_BG.png");
                }
            }

            if(customBG == null)
            {
                backgroundImages[i] = defaultBG;
            }
            else
            {
                backgroundImages[i] = customBG;
            }
        }
    }

    public final int getHeight()
    {
        // Height follows the current community's background.
        return backgroundImages[AppController.getInstance().getCurrentIndex()]
            .
            getHeight();
    }

    /**
     * Moves the selection by dir (+1 right, -1 left) and reports whether it moved; at either end
     * it returns false. The window slides one slot when the target leaves it: with firstVisible 0
     * and visibleCount 4, moving from 3 to 4 sets firstVisible to 1.
     */
    private boolean moveSelection(int dir)
    {
        int index = AppController.getInstance().getCurrentIndex();
        int newIndex = index + dir;

        if((newIndex != index) && (newIndex >= 0) && 
            (newIndex < AppController.communityCount))
        {
            /*
             * if new community is above visibleCount, move firstVisible up, if
             * down move down
             */
            if(newIndex < firstVisible)
            {
                firstVisible--;
            }
            else if(newIndex > (firstVisible + visibleCount - 1))
            {
                firstVisible++;
            }

            AppController.getInstance().setCurrentIndex(newIndex);
            // Refresh type 1 for forward moves, 2 for backward.
            AppController.getInstance().refreshCurrent(dir > 0 ? 1 : 2);

            return true;
        }

        return false;
    }

    public final void setCommunityIndex(int pos)
    {
        communityIndex = pos;
    }

    public final void update(int pos)
    {
        setCommunityIndex(pos);
    }

    public final void paint(Graphics g)
    {
        int index;
        int x, y;

        // Rebuilt on every paint, one entry per visible slot (community i is slot i - firstVisible).
        hitBounds = new int[visibleCount][];
        arrowBounds = new int[visibleCount][];

        // Slides the window forward before drawing when the current index lies beyond it.
        index = AppController.getInstance().getCurrentIndex();

        while(index > firstVisible + visibleCount)
        {
            firstVisible++;
        }

        // x moves across the slots in steps of iconWidth + iconSpacing, starting after the left
        // spacer.
        x = left + spacerLeft;

        // The area under the background is first filled with colour slot 0 of the current
        // community.
        g.setColor(StyleManager.getColor(index, 0));
        g.fillRect(left, top, backgroundImages[communityIndex].getWidth(),
                   backgroundImages[communityIndex].getHeight());
        g.drawImage(backgroundImages[communityIndex], left, top, Graphics.TOP |
                    Graphics.LEFT);

        // When the drawn community hides icons, only the background is painted and both bound
        // arrays keep null entries.
        if(cfgManager.getBoolean(communityIndex,
                            "displayIconsInCommunityBar", true))
        {
            for(int i = firstVisible; i < (firstVisible + visibleCount); i++)
            {
                // Allocated for every slot but filled only for the selected one; the other slots
                // keep zeros.
                arrowBounds[i - firstVisible] = new int[5];

                if(i == communityIndex)
                {
                    g.drawImage(marginsImage, x, top, Graphics.TOP |
                                Graphics.LEFT);

                    // draw icon for selected community
                    g.drawImage(iconImages[i][1], x + marginsH, top,
                                Graphics.TOP | Graphics.LEFT);

                    y = top + arrowSpacingH;

                    g.setColor(0x797979);

                    // draw arrows
                    if(communityIndex > 0)
                    {
                        // The left arrow sits arrowSpacing plus halfSteps left of the icon cell;
                        // the first community has none and records -1.
                        int arrowX = x - arrowSpacing - StyleManager.halfSteps;

                        GraphicsUtil.drawTicks(g, arrowX, y,
                                                      StyleManager.fadeRight);

                        arrowBounds[i - firstVisible][0] = arrowX;
                    }
                    else
                    {
                        arrowBounds[i - firstVisible][0] = -1;
                    }

                    if(communityIndex < AppController.communityCount - 1)
                    {
                        // The right arrow starts just past the icon width; the last community has
                        // none and records -1.
                        int arrowX = x + iconWidth + arrowSpacing;

                        GraphicsUtil.drawTicks(g, arrowX, y,
                                                      StyleManager.fadeLeft);

                        arrowBounds[i - firstVisible][1] = arrowX;
                    }
                    else
                    {
                        arrowBounds[i - firstVisible][1] = -1;
                    }

                    arrowBounds[i - firstVisible][2] = y;
                    arrowBounds[i - firstVisible][3] = StyleManager.halfSteps;
                    arrowBounds[i - firstVisible][4] = StyleManager.totalSteps;
                }
                else
                {
                    g.drawImage(iconImages[i][0], x + marginsH, top,
                                Graphics.TOP | Graphics.LEFT);
                }

                // set clickable area
                int clickX = x;
                int clickWidth = iconSpacing + iconWidth;

                // When a left arrow exists, the selected slot's tap area is pulled left over it
                // and the left neighbour's is shortened by the same amount, so the two do not
                // overlap. With defaults (arrowSpacing 1) and halfSteps h, the neighbour's width
                // is 54 - (1 + h).
                if(communityIndex > 0)
                {
                    /*
                     * leaves gap between selected community and it's left
                     * neighbour
                     */
                    if(i == communityIndex)
                    {
                        /*
                         * click area starts from arrow
                         */
                        clickX -= arrowSpacing + StyleManager.halfSteps;
                    }
                    else if((communityIndex - i) == 1)
                    {
                        /*
                         * left neighbour must have a shorter click area
                         */
                        clickWidth -=
                            (arrowSpacing + StyleManager.halfSteps);
                    }
                }

                // The tap height is the margins image height, not the background height.
                hitBounds[i - firstVisible] =
                    new int[]
                    {clickX, top, clickWidth,
                    marginsImage.getHeight()};
                x += iconSpacing + iconWidth;
            }
        }
    }

    /**
     * Key -4 moves right and -3 moves left; no key is available while an overlay is visible.
     */
    public final boolean isAvailable(int key)
    {
        if(AppController.getInstance().isOverlayVisible())
        {
            return false;
        }

        switch(key)
        {
        case -4:
            return moveSelection(1);

        case -3:
            return moveSelection(-1);
        }
        return false;
    }

    public final boolean isBlocked(int key)
    {
        return false;
    }

    /**
     * Returns true when the press is handled; while paused it reports the press as handled without
     * acting on it.
     */
    public final boolean onPointerPressed(int shape, int mask, int x, int y)
    {
        int index;
        boolean result = false;

        if(paused)
        {
            return true;
        }

        if(ConfigManager.getInstance().getBoolean(communityIndex,
                        "displayIconsInCommunityBar", true))
        {
            // Relies on hitBounds from the last paint; slot i stands for community i +
            // firstVisible.
            for(int i = 0; i < hitBounds.length; i++)
            {
                if(x >= hitBounds[i][0] && x <= hitBounds[i][0] + hitBounds[i][2] && y >= hitBounds[i][1] &&
                       y <= hitBounds[i][1] + hitBounds[i][3])
                {
                    index = AppController.getInstance().getCurrentIndex();

                    // Converts the slot index to a community index before comparing with the
                    // current community index.
                    if(i + firstVisible == index)
                    {
                        /*
                         * arrows
                         */
                        if(y >= arrowBounds[i][2] &&
                               y <= arrowBounds[i][2] + arrowBounds[i][4])
                        {
                            // Only the selected slot's arrow strip is checked: y within the arrow
                            // height, and x within halfSteps of an arrow x that is not -1.
                            if(arrowBounds[i][0] != -1 &&
                                x >= arrowBounds[i][0] &&
                                x <= arrowBounds[i][0] +
                                arrowBounds[i][3])
                            {
                                moveSelection(-1);
                                result = true;
                            }
                            else if(arrowBounds[i][1] != -1 &&
                                x >= arrowBounds[i][1] &&
                                x <= arrowBounds[i][1] +
                                arrowBounds[i][3])
                            {
                                moveSelection(1);
                                result = true;
                            }
                        }
                    }
                    else
                    {
                        // Tapping another icon selects it directly, sliding the window by one if
                        // needed and refreshing in the direction of travel.
                        AppController ctrl = AppController.getInstance();
                        int index0 = ctrl.getCurrentIndex();
                        int target = i + firstVisible;

                        if((target != index0) && (target >= 0) && (target < AppController.communityCount))
                        {
                            if(target < firstVisible)
                            {
                                firstVisible--;
                            }
                            else if(target > ((firstVisible + visibleCount) - 1))
                            {
                                firstVisible++;
                            }

                            ctrl.setCurrentIndex(target);
                            ctrl.refreshCurrent(target >
                                                index0 ?
                                                1 :
                                                2);
                        }
                        // Any tap on a non-selected icon counts as handled.
                        result = true;
                    }
                }
            }
        }
        else
        {
            /*
             * find x + range of motion
             */
            if(y >= top && y <= top + getHeight())
            {
                // Without icons, a tap in the left or right arrowClickWidth strip of the bar moves
                // one community; with the default of 60, a tap at x 30 moves left.
                if(x >= 0 && x <= arrowClickWidth)
                {
                    moveSelection(-1);
                    result = true;
                }
                else if(x >= StyleManager.screenWidth - arrowClickWidth &&
                    x <= StyleManager.screenWidth)
                {
                    moveSelection(1);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Counts how many icon+spacing cells fit the background; one spacing is added back because the
     * last icon needs none. With defaults and a 240px background: (240-16-16+8)/(46+8) = 4.
     */
    private void countVisible()
    {
        visibleCount = (backgroundImages[0].getWidth() - spacerLeft -
                        spacerRight + iconSpacing) /
            (iconWidth + iconSpacing);
        // Never more slots than there are communities.
        if(visibleCount > AppController.communityCount)
        {
            visibleCount = AppController.communityCount;
        }
    }

    /*
     * Reload backgrounds when the orientation changes
     */
    public final void relayout()
    {
        super.relayout();

        // The XOR is true only when the orientation changed since the last check.
        if(wasLandscape ^ StyleManager.landscape)
        {
            loadBackgrounds();
            wasLandscape = StyleManager.landscape;
            countVisible();
            // Keeps the window from running past the last community: with 6 communities and
            // visibleCount 3, a firstVisible of 4 becomes 3.
            if(firstVisible > AppController.communityCount - visibleCount)
            {
                firstVisible = AppController.communityCount - visibleCount;
            }
        }
    }

    public final void pause()
    {
        paused = true;
    }

    public final void resume()
    {
        paused = false;
    }
}
