/*
 * Builds a popup list of entries anchored to a host item and places it on screen. Layout wraps the
 * entries and sizes the list from the first entry's height and a per-layout limit on visible
 * entries. It puts the list just below the host, or above or centred on the host when it would run
 * into the soft-key bar. It then installs a scrollable container as the screen's root layer and
 * gives it focus. paint draws the base screen and then a frame around the list rectangle that
 * layout computed, and refresh runs the layout again from the container's current items and focus.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ListView extends ContentScreen
{
    /**
     * Holds the entries and handles scrolling; it stays null when layoutItems is given a null
     * array.
     */
    private ScrollableBag listComponent;
    private int left;
    private int top;
    /**
     * Equals contentHeight plus 2: one pixel of frame above the container and one below, matching
     * setBounds at top + 1.
     */
    private int totalHeight;
    private int contentHeight;
    private int viewWidth;
    /**
     * viewWidth minus 2, leaving a one-pixel frame column on each side of the container.
     */
    private int innerWidth;
    private int layoutType;
    private ImageItem host;

    public ListView(DialogScreen[] items, int focusIndex, int y, OptionField parent)
    {
        // Uses the current screen's account and layout type 0, so sizing uses menuMaxEntries[0]
        // and getMenuKind reports 2.
        this(ScreenManager.getInstance().getCurrentScreen().userId, items, focusIndex, 0, parent);
    }

    private ListView(int accountId, DialogScreen[] items, int focusIndex, int layoutType, ImageItem host)
    {
        super(accountId, new SoftKeyBar(Link.firstNode, Link.secondNode));
        this.host = host;
        this.layoutType = layoutType;
        // host must already be set, because layoutItems reads its position and size.
        layoutItems(items, focusIndex);
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        paintFrame(g);
    }

    public final int getHeight()
    {
        return totalHeight;
    }

    public final int getMenuKind()
    {
        if (layoutType == 0) return 2;
        return 3;
    }

    public final boolean isModal()
    {
        return false;
    }

    private void layoutItems(DialogScreen[] items, int focusIndex)
    {
        if (items != null)
        {
            // After null entries are filtered out, an empty array leaves all geometry unchanged
            // and creates no container.
            items = MenuLayer.filterNonNull(items);
            if (items.length > 0)
            {
                for (int i = 0; i < items.length; i++)
                {
                    DialogScreen item;
                    item = items[i];

                    // Entries that are not ActionItem are replaced in the filtered array by a
                    // HighlightedItem built from their parent screen, text and id.
                    if (!(item instanceof ActionItem))
                    {
                        items[i] = new HighlightedItem(this, item.getParentScreen(), item.getText(), item.getScreenId());
                    }
                    items[i].updateSoftKeys(layoutType);
                }
                // Every entry is assumed to share the first one's height. For example, 20-pixel
                // entries, 8 entries and a limit of 5 give contentHeight 100 and totalHeight 102.
                contentHeight = items[0].getHeight() * Math.min(items.length, StyleManager.menuMaxEntries[layoutType]);
                totalHeight = contentHeight + 2;

                left = host.getX();
                top = host.getY() + host.getHeight();
                viewWidth = host.getWidth();
                innerWidth = viewWidth - 2;

                int tbHeight = 0;
                if (StyleManager.isSplitCmdLine())
                {
                    tbHeight = TitleBar.barHeight;
                }
                // move the list above the host when it would not fit below it
                if (top > (StyleManager.screenHeight - SoftKeyBar.barHeight) - totalHeight)
                {
                    Component focused = host.getFocusedItem();
                    // Moves the list up so that it ends setSpacerMiddle pixels above the host's
                    // bottom edge.
                    top = (host.getY() + host.getHeight()) - totalHeight - StyleManager.setSpacerMiddle;
			
                    // If that would reach above the host's focused item, the list is centred on
                    // the host's midpoint instead. For example, host y 200, height 40, totalHeight
                    // 102 and no title bar give 200 + 20 - 51 = 169; a negative result becomes 10.
                    if (top < focused.getY() + tbHeight)
                    {
                        top = host.getY() + host.getHeight() / 2 - totalHeight / 2 + tbHeight;
                        if (top < 0)
                        {
                            top = 10;
                        }
                    }
                }

                // Layout type 0 uses background style 4, and any other layout uses 5.
                listComponent = new ScrollableBag(new ScreenBackground(userId, layoutType == 0 ? 4 : 5));
                listComponent.setBounds(left + 1, top + 1, innerWidth, contentHeight);
                listComponent.setItemsFocusing(items, focusIndex);
                // The container becomes both root layer and focus owner, so relayout then places
                // the entries inside the bounds set above.
                rootLayer = listComponent;
                setFocus(listComponent);
                rootLayer.relayout();
                return;
            }
        }
        else
        {
            listComponent = null;
        }
    }

    public final boolean handleKey(int keyCode)
    {
        return super.handleKey(keyCode);
    }

    public final void paintFrame(Graphics g)
    {
        int[] colors = {StyleManager.getColor(userId, 1), 0x00ffffff};
        GraphicsUtil.drawGradientBox(g, left, top, viewWidth, totalHeight, 1, 3, colors);
    }

    public final boolean handlePointerPress(int nullX1, int nullY1, int x2, int y2)
    {
        listComponent.onPointerPressed(nullX1, nullY1, x2, y2);
        // Reports the container's selectable state as the handled flag; listComponent must be
        // non-null here.
        return listComponent.isSelectable();
    }

    public final void refresh()
    {
        // layoutItems replaces this with the host width whenever it finds entries to lay out.
        viewWidth = StyleManager.screenWidth;
        ((Canvas) ScreenManager.getInstance()).serviceRepaints();
        ((Canvas) ScreenManager.getInstance()).repaint();
        // The container's items are reused only when they form a DialogScreen[]; otherwise null is
        // passed and the container is dropped.
        layoutItems(listComponent != null && listComponent.getItems() instanceof DialogScreen[] ? (DialogScreen[]) listComponent.getItems() : null, listComponent.getFocusIndex());
    }
}
