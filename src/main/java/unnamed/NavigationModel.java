/*
 * Supplies the entries for a navigation strip: one per community, plus a trailing Conversations
 * entry that is counted only while there are active messages. Labels and a normal/focused icon
 * pair for each entry are loaded into static arrays that all instances share. isEnabled both
 * answers whether an entry can be chosen and carries out the switch. Choosing Conversations
 * restores the pending message's screen and keeps that account's screen in screen. Choosing a
 * community while Conversations was the last selection pushes the kept screen back. Any other
 * selection defers to the wrapped carousel model.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class NavigationModel implements ItemSource
{
    /**
     * Both tables are filled only while null, so later changes to communityCount do not resize
     * them.
     */
    private static String[] navLabels;
    private static Image[] navIcons;
    private ThumbnailStrip listener;
    private BaseScreen screen;
    private boolean visible;
    private LogoCarousel menuModel;

    /**
     * setListener must be called before isEnabled, clear or refresh, because they all use
     * listener.
     */
    public NavigationModel(LogoCarousel controller, boolean includeSettings)
    {
        menuModel = controller;
        visible = true;
        loadIcons();
        loadLabels();
    }

    private static void loadIcons()
    {
        if (navIcons == null)
        {
            // Community i uses slot 2i for normal and 2i + 1 for focused, and the last pair
            // belongs to Conversations; with 3 communities there are 8 images and Conversations
            // uses slots 6 and 7.
            navIcons = new Image[(AppController.communityCount << 1) + 2];
            for (int i = 0; i < (AppController.communityCount << 1); i += 2)
            {
                navIcons[i] = StyleManager.getIndexedImage(i / 2, "Lat_nav_BL_01.png");
                navIcons[i + 1] = StyleManager.getIndexedImage(i / 2, "Lat_nav_BL_02.png");
            }
            navIcons[AppController.communityCount << 1] = StyleManager.getImage("Lat_nav_conversations_01.png");
            navIcons[(AppController.communityCount << 1) + 1] = StyleManager.getImage("Lat_nav_conversations_02.png");
        }
    }

    private static void loadLabels()
    {
        if (navLabels == null)
        {
            navLabels = new String[AppController.communityCount + 1];
            for (int i = 0; i < AppController.communityCount; i++)
            {
                navLabels[i] = Strings.get(i, Strings.COMMUNITY_NAME);
            }
            // The Conversations label sits at index communityCount, one past the last community.
            navLabels[AppController.communityCount] = "Conversations";
        }
    }

    public final void setListener(ThumbnailStrip listener)
    {
        this.listener = listener;
    }

    public final int getCount()
    {
        // For example, 3 communities with active messages give 4 entries; without active messages
        // the Conversations entry is not counted.
        return AppController.communityCount + (AppController.getInstance().hasActiveMessages() ? 1 : 0);
    }

    public final boolean isEnabled(int index)
    {
        if (index == AppController.communityCount)
        {
            if (AppController.getInstance().hasActiveMessages())
            {
                // Makes the pending message's account current, restores its screen, keeps that
                // screen for the return trip, then pushes the message screen and refreshes.
                BaseScreen currentScreen = AppController.getInstance().getPendingMessage();
                AppController.setCurrentIndex(currentScreen.userId);
                AppController.getInstance().restoreScreen(currentScreen.userId);
                screen = (BaseScreen) AppController.getInstance().getScreen(currentScreen.userId);
                AppController.getInstance().pushScreenObject(currentScreen);
                AppController.getInstance().refreshCurrent(1);
                return true;
            }
            return false;
        }
        // Leaving Conversations for a community pushes the kept screen before restoring the chosen
        // community.
        if (listener.getLastSelected() == AppController.communityCount)
        {
            AppController.getInstance().pushScreenObject(screen);
            AppController.getInstance().restoreScreen(index);
            AppController.getInstance().refreshCurrent(2);
            return true;
        }
        return menuModel.isEnabled(index);
    }

    public final void add(Object obj)
    {    }

    public final void clear()
    {
        screen = null;
        // The strip opens (gains focus) on the community shown; its index is -1 until then.
        listener.setFocusIndex(AppController.getInstance().getCurrentIndex());
    }

    public final void refresh()
    {
        listener.setFocusIndex(AppController.getInstance().getCurrentIndex());
    }

    public final boolean isEmpty()
    {
        return AppController.getInstance().isOverlayCarouselEnabled();
    }

    public final int getIndex()
    {
        // A bit set: 4 and 8 are always on and 1 is added while visible. The shown code only sets
        // visible to true, so the result is 13.
        return (visible ? 1 : 0) | 4 | 8;
    }

    public final Image getIcon(int index, boolean focused)
    {
        // For example, entry 1 focused reads slot 3 and entry 1 unfocused reads slot 2.
        return navIcons[(index << 1) + (focused ? 1 : 0)];
    }

    public final int getSelected()
    {
        return 40;
    }

    public final int getLength()
    {
        return 52;
    }

    public final String getText(int index)
    {
        return navLabels[index];
    }
}
