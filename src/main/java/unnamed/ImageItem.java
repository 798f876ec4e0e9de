/*
 * Lays out a focusable list item: an optional wrapped caption sits above content that a subclass
 * draws. The caption view is created on the first non-empty text and reused after that. hasText
 * decides whether the caption counts in height, width, layout and painting. The final methods
 * handle the caption part first and then call the four abstract content hooks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ImageItem extends Component {
   protected RichTextView textView;
   private int index;
   protected boolean hasText;

   public ImageItem(int i, String s) {
      this.index = i;
      this.setText(s);
      super.focusable = true;
   }

   /**
    * Empty or null text only clears hasText. An existing caption view keeps its old text, and a
    * later non-empty call reuses it.
    */
   public final void setText(String s) {
      if(StringUtil.isNotEmpty(s)) {
         if(this.textView == null) {
            this.textView = createTextView(this.index);
         }

         this.textView.setText(s);
         this.hasText = true;
      } else {
         this.hasText = false;
      }

   }

   public static RichTextView createTextView(int i) {
      RichTextView view = new RichTextView(i);
      view.setFont(StyleManager.fontSetB);
      view.setWrapEnabled(true);
      view.setColor(StyleManager.getColor(i, 1));
      return view;
   }

   public final int getHeight() {
      // Base height is top spacer and padding, plus content, plus bottom spacer and padding. A
      // caption adds its own height and the middle spacer. E.g. spacers 2, paddings 1, content 30,
      // caption 12: 2+1+30+2+1 = 36, then 36+12+2 = 50.
      int i = StyleManager.setSpacerTop + super.paddingTop + this.getContentHeight() + (StyleManager.setSpacerBottom + super.paddingBottom);
      return this.hasText?i + (this.textView.getHeight() + StyleManager.setSpacerMiddle):i;
   }

   public final void setWidth(int i) {
      super.setWidth(i);
      if(this.hasText) {
         this.textView.setWidth(i);
      }

      this.setContentWidth(i);
   }

   public final void relayout() {
      if(this.hasText) {
         this.textView.layout();
      }

      this.refreshContent();
   }

   public final void paint(Graphics g) {
      int x = super.left;
      // Content starts below the caption and the middle spacer, which matches the sum in
      // getHeight.
      int y = super.top + (StyleManager.setSpacerTop + super.paddingTop);
      if(this.hasText) {
         this.textView.setPosition(x, y);
         this.textView.paint(g);
         y += this.textView.getHeight() + StyleManager.setSpacerMiddle;
      }

      this.paintContent(g, x, y);
   }

   /**
    * @return the item that has the focus: this field
    */
   public final Component getFocusedItem() {
      return this;
   }

   public abstract int getContentHeight();

   public abstract void refreshContent();

   public abstract void setContentWidth(int width);

   public abstract void paintContent(Graphics g, int x, int y);
}
