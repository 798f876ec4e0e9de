package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A folder entry in a folder list. Opens the message list of the folder
 * when it is clicked.
 * */

public final class FolderItem extends Component implements ClickListener
{

    /*********************************************
     * A private label for the menu item
     *********************************************/
    private TextLabel label;

    /*********************************************
    * The value that this item represents
    *********************************************/
    private int folderId;

    private String path;

    private Image currentImage;

    private Image openImage;

    private Image closedImage;

    /*********************************************
     * The width of the screen
     *********************************************/
    private int screenWidth = 0;

    /*********************************************
     * The count shown in brackets after the title
     *********************************************/
    private int depth = 0;


    // Default background colors
    private static int folderColor = 0xFFFFFF;

    public FolderItem(final int parentFolder)
    {
        super();
        this.folderId = parentFolder;

        this.label = new TextLabel();
        this.label.setEnabled(true);
        this.label.setFont(StyleManager.fontMedium);
        this.label.setAlignment(0);
        this.screenWidth = ScreenManager.getInstance().getWidth();

        this.openImage = StyleManager.getCachedImage("Open_Folder_26x26.png", true);
        this.closedImage = StyleManager.getCachedImage("Open_empty_Folder_26x26.png", true);

        // Static, so the last constructed item sets the color for every folder item.
        folderColor = StyleManager.getColor(parentFolder, 3);
    }

    /**
     * Called whenever the user wants to open the menu item.
     */
    public final boolean handleClick()
    {
        boolean consume = false;

        String label = this.label.getText();

        if(depth>0)
        {
            // Strips the "(n)" suffix added by setFolder, keeping text up to and including the
            // character before it.
            label =   label.substring(0,label.indexOf("/("+depth+")") + 1);
        }

       // create a new form here and push onto the stack
        ImageCache.getInstance().push(new MessageListScreen(this.folderId, this.path + label));

        consume = true;

        return consume;
    }

    public final boolean performAction()
    {
        return handleClick();
    }

    public final void open(final long newId)
    {
        setId(newId);
    }


    /**
     * Set the menu title to be displayed.
     *
     * @param title      The title of the menu item
     * @param foldersCount The count shown after the title
     * @param folderName The path of the folder
     * @param isFocussed Whether this item is focussed
     */
    public final void setFolder(final String title, final int foldersCount, final String folderName, final boolean isFocussed)
    {
        // Highlight the item
        this.depth = foldersCount;
        this.setFocused(isFocussed);

        // Set the item title and decide upon the icons
        if(foldersCount > 0)
        {
            // A folder with a positive count shows it in brackets and uses the open icon.
            this.label.setText(title + "(" + foldersCount +")");
            currentImage = openImage;
        }
        else
        {
            this.label.setText(title);
            currentImage = closedImage;
        }

        this.path = folderName;
    }

    /**
     * Paint the menu item
     * @param g graphics object
     */
    public final void paint(final Graphics g)
    {
        this.paint(g,0);
    }

    /**
    *
    * @param g graphics object.
    */
   public final void paint(final Graphics g, final int contextId)
   {

       // Select the item if applicable
       label.setHighlighted(isHighlighted(label));

       if(contextId == 1)
       {
           // In context 1 only a highlighted label, focused and overflowing, is painted.
           if( isHighlighted(label) == true )
           {
               g.setColor(folderColor);
               label.paintBackground(g);
               label.paint(g, contextId);
           }
       }
       else
       {
           // Paint the background if the widget is focused
           if(isFocused())
           {
               g.setColor(folderColor);
               g.fillRect(left, top, width, getItemHeight());
           }

           int dy = 0;

           // Vertical center of the item
           dy = top + getItemHeight() / 2;

           if(this.currentImage != null)
           {
               g.drawImage(this.currentImage, StyleManager.contactItemSize[0],
                                    dy, Graphics.LEFT | Graphics.VCENTER);
           }

           g.setColor(folderColor);

           // Adjust for icons
           int dx = 0;
           if(currentImage != null)
           {
               dx = currentImage.getWidth() +
                        ( 2 * StyleManager.contactItemSize[0] );

           }
           else
           {
               // Without an icon the label is centered across the whole screen width.
               dx = (this.screenWidth - label.getTextWidth()) / 2;
           }

           // Position and paint the label
           label.setPosition(dx, dy - StyleManager.spacerTop[1]);
           label.setWidth(width - dx - StyleManager.contactItemSize[0] );
           label.paint(g);
       }

       // Determine if the label can scroll
       boolean canScroll = false;

       canScroll = this.focused && label.isOverflowing();

       // If the label is overflowing, we schedule the scroll event
       if(canScroll)
       {
           // Overflowing focused labels schedule the next scroll step on every paint.
           ScreenManager.getInstance().scheduleEvent(TextLabel.scrollEvent, this);
       }
   }

   
   /**
    * Get the height of the folder item
    * @return The height of the item
    */
   private int getItemHeight()
   {
       int spaceBelow = 0;
       
       // Size and adjust for the first line
       int height = (this.isFocused() ? StyleManager.spacerOne : 0);
       height += Math.max(label.measureHeight(), StyleManager.presenceH);
       
       // Adjustment based on focus
       if(this.focused)
       {
           spaceBelow = StyleManager.spacerBottom[0];
       }
       else
       {
           spaceBelow = StyleManager.spacerMiddle[0];
       }

       // Adjust for icon
       int imageHeight = 0;
       
       if(currentImage != null)
           imageHeight = currentImage.getHeight() + StyleManager.spacerTop[0];
       
       // Height is at least the icon height plus top spacing.
       height = Math.max(imageHeight, StyleManager.spacerTop[0] + height + spaceBelow);
       return height;
   }

   /**
    * Return the height of the list item
    * @return THe height
    */
   public final int getHeight()
   {
       return getItemHeight();
   }

   /**
    * Set the width of an item
    * @param width The width of the item
    */
   public final void setWidth(final int width)
   {
       super.setWidth(width);

       // Set the text label
       int xOffset = StyleManager.contactItemSize[0] +
                     StyleManager.presenceW + StyleManager.contactItemOffset[0] +
                     StyleManager.contactItemInset[0];

       int labelWidth = width - xOffset;

       label.setWidth(labelWidth);
   }


   /*********************************************************
    * Determine whether a menu item label should be
    * highlighted.
    *********************************************************/
   private boolean isHighlighted(final TextLabel label)
   {
       boolean highlight = false;

       // Only focused items with overflowing labels are highlighted.
       highlight = this.focused && label.isOverflowing();

       return highlight;
   }

   public boolean onPointerPressed(int fx, int fy, int mx, int my){
       // Notify the host of the click
       listener.onTimer(id, 5);
       return super.onPointerPressed(fx, fy, mx, my);
   }

}
