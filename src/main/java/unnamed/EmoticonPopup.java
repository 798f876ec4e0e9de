/*
 * Shows a centered modal picker for inserting emoticons or special characters, made of a title
 * label, an optional preview label and a scrollable grid. The box geometry lives in static fields
 * computed at class load and again on every refresh, so all instances share one size and position.
 * Key and pointer input move the grid selection, keep the preview text in step, page the list when
 * the selection leaves the visible rows, and activate the left soft key on keys -5 and 10 or a
 * drag onto a cell. getSelectedText hands the chosen label to the caller.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Emoticon selection screen.
 */

public final class EmoticonPopup extends ContentScreen {

   private static int sizeX;

   private static int sizeY;

   private static int boxWidth;

   private static int boxHeight;

   /**
    * Inset in pixels between the box edge and its content, also used as the screen margin when
    * sizing the box.
    */
   private static int padding = 8;

   private Font labelFont;

   public static Font font = StyleManager.fontMediumBold;

   private TitleLabel previewLabel;

   private ScrollableBag list;

   private ItemGrid picker;

   /**
    * Vertical offset of the grid list inside the box: title height, plus preview height when
    * shown, plus padding plus 1.
    */
   private int contentTop;

   static {
      // offset and size
      if (StyleManager.screenHeight >= StyleManager.screenWidth) {
         // The box starts as a square of the shorter screen side, then is clipped to the screen
         // width minus padding and to the height minus padding and two soft key bars. Example: a
         // 240 by 320 screen with a bar height of 30 gives width min(240, 224) = 224 and height
         // min(240, 244) = 240, placed at x 8 and y 40.
         boxWidth = boxHeight = StyleManager.screenWidth;
      } else {
         boxHeight = boxWidth = StyleManager.screenHeight;
      }
      boxWidth = Math.min(boxWidth, StyleManager.screenWidth - (padding * 2));
      boxHeight = Math.min(boxHeight, StyleManager.screenHeight - (padding * 2) - (SoftKeyBar.barHeight * 2));

      sizeX = (StyleManager.screenWidth - boxWidth) / 2;
      sizeY = (StyleManager.screenHeight - boxHeight) / 2;
   }

   public EmoticonPopup(String label, int userId, SoftKeyBar softKeys) {
      // Index 0 opens the emoticon picker.
      this(0, label, userId, softKeys);
   }

   /**
    * Constructor.
    */

   public EmoticonPopup(int idx, String label, int userId, SoftKeyBar softKeys) {
      super(userId, softKeys);

      labelFont = StyleManager.fontMedium;

      refresh();

      TitleLabel titleLabel = new TitleLabel(label);
      titleLabel.setFont(labelFont);
      titleLabel.setTextColor(0);
      titleLabel.setBackgroundColor(0xffffff);
      titleLabel.setAlignment(1, 0);
      titleLabel.setWidth(boxWidth - (padding * 2));
      titleLabel.setPosition(sizeX + padding, sizeY + padding);

      // Index 0 builds the emoticon picker with a preview label under the title; index 1 builds a
      // special-character grid from config with no preview, so contentTop leaves room only for the
      // title.
      if (idx == 0) {
         previewLabel = new TitleLabel("");
         previewLabel.setFont(labelFont);
         previewLabel.setTextColor(0);
         previewLabel.setBackgroundColor(0xffffff);
         previewLabel.setAlignment(1, 0);
         previewLabel.setWidth(boxWidth - (padding * 2));
         previewLabel.setPosition(sizeX + padding, sizeY + titleLabel.getHeight() + padding);

         contentTop = titleLabel.getHeight() + previewLabel.getHeight() + padding + 1;
      } else if (idx == 1) {
         previewLabel = null;
         
         contentTop = titleLabel.getHeight() + padding + 1;
      }

      // picker
      if(idx == 0){
    	  // Each emoticon code is loaded as an image, and the grid pairs these images with the
    	  // emoticon names.
    	  String[] codes = Emoticons.getInstance(userId).getCodes();
          Image[] images = new Image[codes.length];
          for (int i = 0; i < images.length; i++) {
             images[i] = Emoticons.getInstance(userId).loadImage(codes[i]);
          }

          picker = new ItemGrid(userId, images, Emoticons.getInstance(userId).getNames(), false);
          previewLabel.setText(picker.getSelectedLabel());
      }
      if (idx == 1) {
         String[] lines = ConfigManager.getInstance().getSpecialCharacters();

         picker = new ItemGrid(userId, idx, lines, false);
      }

      // list
      list = new ScrollableBag(new ScreenBackground(userId, 1));
      list.setBounds(sizeX + padding, sizeY + contentTop, boxWidth - (padding * 2), boxHeight - contentTop
            - padding);
      list.setLineHeight(picker.getCellHeight());
      list.setItems(new Component[] { picker });

      // root layer
      rootLayer = new Component();
      // refresh() addresses the first two children by position: 0 title bar, 1 title label; the
      // preview label (none for symbols, so left out) and the list by their fields.
      rootLayer.setItems(new Component[] { menuContainer, titleLabel, previewLabel, list });
      menuContainer.setBounds(0, 0, StyleManager.screenWidth, TitleBar.barHeight);

      setFocus(list);
      rootLayer.layout();
   }

   /**
    * Draws two nested gradient boxes as the frame, then lets the base class paint the children
    * over them.
    */
   public void paint(Graphics g) {
      GraphicsUtil.drawGradientBox(g, sizeX, sizeY, boxWidth, boxHeight, 3, 3, new int[] {
            0xe6e6e6, 0xffffff });
      GraphicsUtil.drawGradientBox(g, sizeX + 2, sizeY + 2, boxWidth - 4, boxHeight - 4, 1, 1,
            new int[] { 0xcccccc, 0xffffff });

      super.paint(g);
   }

   public boolean handleKey(int cmd) {

      // Every key is consumed: the grid moves first, the preview follows, and if the move crossed
      // a page, keys -2 and -4 page forward and -1 and -3 back, with cmd rewritten to -2 or -1 for
      // the base handler.
      boolean gridItemChanged = picker.moveSelection(cmd);

      if (previewLabel != null) {
         previewLabel.setText(picker.getSelectedLabel());
         previewLabel.layout();
      }

      if (gridItemChanged) {

         int direction;
         boolean gridRowChanged = false;

         switch (cmd) {

            case -2:
            case -4:
               gridRowChanged = picker.updatePage(list.getHeight(), 1);
                 cmd = -2;
               break;

            case -1:
            case -3:
               gridRowChanged = picker.updatePage(list.getHeight(), -1);
           cmd = -1;
               break;
         }

         if (gridRowChanged) {

            // A checkPageBounds result of 1 calls movePrevious on the focused list and 2 calls
            // moveNext; any other value passes the rewritten key to the base class.
            if ((direction = picker.checkPageBounds()) == 1)
               ((ScrollableBag) getFocused()).movePrevious();
            else if (direction == 2)
               ((ScrollableBag) getFocused()).moveNext();
            else
               super.handleKey(cmd);
         }
      }

      // Keys -5 and 10 confirm by activating the left soft key command, checked after any
      // movement.
      if (cmd == -5 || cmd == 10) {
         softKeys.leftCommand.activate();
      }

      return true;
   }

   public String getSelectedText() {
      return picker.getSelectedLabel();
   }

   public boolean handleKeyRepeat(int sysCode) {
      // Returning false leaves key repeats unhandled.
      return false;
   }

   public int getMenuKind() {
      return 0;
   }

   public boolean handlePointerPress(int touchX, int touchY, int overlayHeight, int launchButton) {
      // check container first
      if (super.handlePointerPress(touchX, touchY, overlayHeight, launchButton)) {
         if (previewLabel != null) {
            previewLabel.setText(picker.getSelectedLabel());
         }
         return true;
      } else { // otherwise set focus
         picker.selectAt(touchX, touchY, overlayHeight, launchButton);
         
         if (previewLabel != null) {
            previewLabel.setText(picker.getSelectedLabel());
            previewLabel.layout();
         }
      }

      return true;
   }

   public boolean handlePointerDrag(int touchX, int touchY, int overlayHeight, int launchButton) {
      boolean consumed = true;

      // A drag that lands on a grid cell confirms at once through the left command, whose result
      // becomes the return value.
      if (picker.selectAt(touchX, touchY, overlayHeight, launchButton)) {
         consumed = softKeys.leftCommand.activate();
      }

      return consumed;
   }

   public boolean isModal() {
      return true;
   }

   /**
    * Recomputes the shared box geometry from the current screen size with the same rule as the
    * static block, and, once a root layer exists, reapplies widths and positions to its children.
    */
   public void refresh() {
      super.refresh();

      // offset and size
      if (StyleManager.screenHeight >= StyleManager.screenWidth) {
         boxWidth = boxHeight = StyleManager.screenWidth;
      } else {
         boxHeight = boxWidth = StyleManager.screenHeight;
      }
      boxWidth = Math.min(boxWidth, StyleManager.screenWidth - (padding * 2));
      boxHeight = Math.min(boxHeight, StyleManager.screenHeight - (padding * 2) - (SoftKeyBar.barHeight * 2));

      sizeX = (StyleManager.screenWidth - boxWidth) / 2;
      sizeY = (StyleManager.screenHeight - boxHeight) / 2;

      Component[] children;
      if (rootLayer != null) {
         children = rootLayer.getItems();

         children[0].setWidth(StyleManager.screenWidth);

         children[1].setWidth(boxWidth - (padding * 2));
         children[1].setPosition(sizeX + padding, sizeY + padding);

         if (previewLabel != null) {
            previewLabel.setWidth(boxWidth - (padding * 2));
            previewLabel.setPosition(sizeX + padding, sizeY + children[1].getHeight() + padding);
         }

         list.setBounds(sizeX + padding, sizeY + contentTop, boxWidth - (padding * 2),
               boxHeight - contentTop - padding);
      }
   }
}
