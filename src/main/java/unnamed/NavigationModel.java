package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Navigation carousel model: one entry per community, plus a "Conversations" entry that is counted
 * only while active messages exist.
 */
public final class NavigationModel implements ItemSource
{
    private static String[] navLabels;
    private static Image[] navIcons;
    private ListListener listener;
    private Screen screen;
    private boolean visible;
    private LogoCarousel menuModel;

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
            // Each community uses two icons, normal then focused, and the last two slots are for
            // Conversations: 3 communities give 8 slots.
            navIcons = new Image[(DisplayManager2.communityCount << 1) + 2];
            for (int i = 0; i < (DisplayManager2.communityCount << 1); i += 2)
            {
                navIcons[i] = Resources.getIndexedImage(i / 2, "Lat_nav_BL_01.png");
                navIcons[i + 1] = Resources.getIndexedImage(i / 2, "Lat_nav_BL_02.png");
            }
            navIcons[DisplayManager2.communityCount << 1] = Resources.getImage("Lat_nav_conversations_01.png");
            navIcons[(DisplayManager2.communityCount << 1) + 1] = Resources.getImage("Lat_nav_conversations_02.png");
        }
    }

    private static void loadLabels()
    {
        if (navLabels == null)
        {
            navLabels = new String[DisplayManager2.communityCount + 1];
            for (int i = 0; i < DisplayManager2.communityCount; i++)
            {
                navLabels[i] = Strings.get(i, Strings.COMMUNITY_NAME);
            }
            navLabels[DisplayManager2.communityCount] = "Conversations";
        }
    }

    public final void setListener(ListListener listener)
    {
        this.listener = listener;
    }

    public final int getCount()
    {
        // Conversations is the last index, equal to communityCount, and exists only while messages
        // are active.
        return DisplayManager2.communityCount + (DisplayManager2.getInstance().hasActiveMessages() ? 1 : 0);
    }

    public final boolean isEnabled(int index)
    {
        // Selecting Conversations switches to the pending message's screen and remembers the
        // screen it came from.
        if (index == DisplayManager2.communityCount)
        {
            if (DisplayManager2.getInstance().hasActiveMessages())
            {
                Screen currentScreen = DisplayManager2.getInstance().getPendingMessage();
                DisplayManager2.getInstance().restoreScreen(currentScreen.userId);
                screen = (Screen) DisplayManager2.getInstance().getScreen(currentScreen.userId);
                DisplayManager2.getInstance().pushScreenObject(currentScreen);
                DisplayManager2.getInstance().refreshCurrent(1);
                return true;
            }
            return false;
        }
        // When leaving Conversations, the remembered screen is pushed back before the chosen
        // community is restored.
        if (listener.getLastSelected() == DisplayManager2.communityCount)
        {
            DisplayManager2.getInstance().pushScreenObject(screen);
            DisplayManager2.getInstance().restoreScreen(index);
            DisplayManager2.getInstance().refreshCurrent(2);
            return true;
        }
        return menuModel.isEnabled(index);
    }

    public final void add(Object obj)
    {    }

    public final void clear()
    {
        screen = null;
    }

    public final void refresh()
    {
        listener.setFocusIndex(DisplayManager2.getInstance().getCurrentIndex());
    }

    public final boolean isEmpty()
    {
        return DisplayManager2.getInstance().isOverlayCarouselEnabled();
    }

    public final int getIndex()
    {
        // Bit 1 reflects visibility; bits 4 and 8 are always set.
        return (visible ? 1 : 0) | 4 | 8;
    }

    public final Image getIcon(int index, boolean focused)
    {
        // Example: index 2 with focus reads slot 5.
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
