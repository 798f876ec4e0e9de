/*
 * Draws one chat row: an optional header with the sender's name and time over a selectable rich
 * text body. The five-argument constructor builds a user message with a header and a background
 * for the user's own messages, while the three-argument one builds a headerless system line styled
 * by its type. A caller sets the width first, which sizes the body inside the margins; relayout
 * then trims the name so the time fits, and getHeight adds up the parts. Painting draws the
 * background, the content and a one-pixel top border; a click on selected body text dispatches
 * either a command action or a contact menu.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ConversationItem extends Component
    implements ClickListener, ItemControls {

  // Messaging configuration
  private static Font nameFont;
  private static Font timeFont;
  private static Font textFont;
  private static Font systemFont;
  private static Font noticeFont;
  private static Font highlightFont;
  private static int spaceWidth;
  private static int leftMargin;
  private static int rightMargin;
  private static int topMargin;
  private static int bottomMargin;
  private int mCommId;
  private boolean showHeader;
  private boolean drawTopBorder;
  private boolean hasBackground;
  private TextLabel headerLabel;
  private TextLabel timeLabel;
  private RichTextView bodyText;
  private int transparencyPercent;
  private int alphaValue;
  private int backgroundColor;

   static {
    // Fonts and margins are shared by every row; spaceWidth, the width of a space in the name
    // font, is the gap between name and time.
    nameFont = StyleManager.fontSmall;
    timeFont = StyleManager.fontSmall;
    textFont = StyleManager.fontMedium;
    systemFont = StyleManager.fontMediumItalic;
    noticeFont = StyleManager.fontMediumBold;
    highlightFont = StyleManager.fontMediumItalic;
    spaceWidth = nameFont.stringWidth(" ");
    leftMargin = StyleManager.itemLeft;
    rightMargin = 4;
    topMargin = 2;
    bottomMargin = 2;
  }

  public ConversationItem(final int commId, final String userName,
      final boolean isSelf, final long time, final String text, final int type) {
    mCommId = commId;
    headerLabel = new TextLabel();
    headerLabel.setWrapping(true);
    headerLabel.setColor(0xE90000);
    headerLabel.setFont(nameFont);
    headerLabel.setText(userName);
    timeLabel = new TextLabel();
    timeLabel.setWrapping(true);
    timeLabel.setFixedWidth(true);
    timeLabel.setColor(0x808080);
    timeLabel.setFont(timeFont);
    timeLabel.setText(Strings.formatTime(time));
    bodyText = new RichTextView(commId);
    bodyText.setWrapping(true);
    bodyText.enableSelection(true);
    // Type 8 bodies use color 0x7e in the italic highlight font; other types use black text in the
    // medium font.
    if(type != 8) {
      bodyText.setColor(0x000000);
      bodyText.setFont(textFont);
    } else {
        bodyText.setColor(0x7e);
        bodyText.setFont(highlightFont);
    }
    bodyText.setText(text);
    showHeader = true;
    // Only the user's own messages get a background, which also suppresses the top border in
    // paint.
    hasBackground = isSelf;
    drawTopBorder = true;
    loadBackgroundSettings();
  }

  /**
   * Here the header labels stay null; the other methods touch them only while showHeader is true,
   * and showHeader is false for this kind of row.
   */
  public ConversationItem(final int commId, final String text, final int msgType) {
    mCommId = commId;
    bodyText = new RichTextView(commId);
    bodyText.setWrapping(true);
    bodyText.setText(text);
    if(msgType == -1)    {
      bodyText.setColor(0x000000);
      bodyText.setFont(systemFont);
    }else
    if(msgType == -2)    {
      bodyText.setColor(0xE90000);
      bodyText.setFont(noticeFont);
    }else
    if( (msgType == 256) || (msgType == 128) ){
      bodyText.setColor(0x7e);
      bodyText.setFont(noticeFont);
    }else  {
    	//should not get any other type here
    	("Strange - unknown message type while creating a ConversationMessage. mType: "+msgType).toString();
    	
    	 bodyText.setColor(0x7e);
         bodyText.setFont(noticeFont);
         bodyText.setText("["+msgType+"] " + text);
    }
    showHeader = false;
    drawTopBorder = true;
    loadBackgroundSettings();
  }

  private void loadBackgroundSettings() {
    // Read per community; at 100 percent the configured color is used without alpha bits.
    transparencyPercent =
        ConfigManager.getInstance().getInt(mCommId,
            "ImBackgroundTransparencyPercent", 100);
    backgroundColor =
        ConfigManager.getInstance().getIntHex(mCommId,
            "ImBackgroundColorTalker", "FFFFFF");
    if(transparencyPercent < 100) {
      // Integer math folds the alpha into the top byte: 50 percent gives 255 * 50 / 100 = 127, so
      // color 0xFFFFFF becomes 0x7FFFFFFF.
      alphaValue = 255 * transparencyPercent / 100;
      backgroundColor = (alphaValue << 24) | backgroundColor;
    }
  }

  public final int getHeight() {
    // The extra 1 is the border row: with a 12-pixel header and a 30-pixel body the height is 2 +
    // 12 + 30 + 2 + 1 = 47.
    return topMargin +
        (showHeader ? headerLabel.getTotalHeight() : 0) +
        bodyText.getHeight() + bottomMargin + 1;
  }

  public final void setWidth(final int width) {
    super.setWidth(width);
    // The body gets the row width minus the left margin and the 4-pixel right margin.
    bodyText.setWidth(width - (leftMargin + rightMargin));
  }

  public final void relayout() {
    if(showHeader) {
      headerLabel.setFixedWidth(true);
      headerLabel.layout();
      timeLabel.layout();
      //cut off header name to fit time
      final int cutoffWidth = width - (leftMargin +
          timeLabel.getWidth() + spaceWidth + rightMargin);
      if(headerLabel.getWidth() > cutoffWidth) {
        headerLabel.setFixedWidth(false);
        headerLabel.setWidth(cutoffWidth);
        headerLabel.layout();
      }
    }
    bodyText.layout();
  }

  public final void paint(final Graphics g) {
    //Draw background
    if(hasBackground) {
      // Fills start one pixel down and are one pixel shorter, leaving the top row for the border;
      // both fills span the screen width, not the item width.
      if(transparencyPercent == 100) {
        g.setColor(backgroundColor);
        g.fillRect(left, top + 1, StyleManager.screenWidth, getHeight() - 1);
      } else {
          // The translucent path fills one screen-wide row with the ARGB color, copies it into
          // every line and lets drawRGB blend it; a 47-pixel row on a 240-pixel screen allocates
          // 46 * 240 = 11040 ints on each paint.
          final int bufferSize = (getHeight() - 1) * StyleManager.screenWidth;
          final int[]rgbData = new int[bufferSize];
          final int[] tempAlpha = new int[StyleManager.screenWidth];
          for(int i = 0; i < tempAlpha.length; i++) {
              tempAlpha[i] = backgroundColor;
          }
          for(int i = 0; i < getHeight() - 1; i++) {
              System.arraycopy(tempAlpha, 0, rgbData, i*tempAlpha.length, tempAlpha.length);
          }
          g.drawRGB(rgbData, 0, StyleManager.screenWidth, left, top + 1, StyleManager.screenWidth, getHeight() - 1, true);
      }
    }
    //Draw contents
    int contentX = left + leftMargin;
    int contentY = top + topMargin;
    if(showHeader) {
      headerLabel.setPosition(contentX, contentY);
      headerLabel.paint(g);
      timeLabel.setPosition(contentX + headerLabel.getWidth() + spaceWidth,
          contentY);
      timeLabel.paint(g);
      contentY += headerLabel.getHeight();
    }
    bodyText.setPosition(contentX, contentY);
    bodyText.paint(g);

    //Draw border
    if(drawTopBorder && !hasBackground) {
      g.setColor(0xffffff);
      g.fillRect(left, top, StyleManager.screenWidth, 1);
    }
  }

  public static int getListHeight() {
    // One line of body text, independent of any item.
    return textFont.getHeight();
  }

  public final boolean handleClick()  {
	  // Acts only when the body has selected text; command text dispatches action 24 with the
	  // text, and other text opens contact menu 26 with the text and style 1. Always returns
	  // false.
	  String selectedText = (bodyText.getSelectedText());
	  if(selectedText != null) {
		  if(StringUtil.isCommandText(mCommId, selectedText)) {
			   ActionTask task = new ActionTask(mCommId, 24, selectedText);
	           Action.dispatch(task);
		  } else {
		      Hashtable data = new Hashtable();
		      data.put("text", selectedText);
		      data.put("style", new Integer(1));
		      ContactMenuTask task = new ContactMenuTask(26, data, mCommId);
		      Action.dispatch(task);
		  }
	 }
	 return false;
  }
  public final String getText()	{
    return bodyText.getSelectedText();
  }
  public final String getLink()	{
    return getText();
  }

  public final void setFocused(final boolean focused)    {
    super.setFocused(focused);
    bodyText.setFocused(focused);
  }
  public final void setHighlighted(final boolean highlight)   {
    active = highlight;
  }
  public final boolean isAvailable(final int offline)   {
    if(bodyText.isAvailable(offline))  {
      return true;
    }
    return false;
  }
  public final boolean isBlocked(final int block) {
    return false;
  }
  public final boolean isSelectable()   {
    return false;
  }
  public final boolean isEnabled()    {
    return bodyText.isEnabled();
  }
  public final boolean hasContent()     {
    return bodyText.hasContent();
  }
  public final void reset()     {
    bodyText.reset();
  }
  public final void refresh()   {
    bodyText.refresh();
  }
  public final boolean onPointerPressed(
      final int relativeX, final int relativeY, final int _absoluteX, final int absoluteY)    {
    int touchX = 0;
    // The body sees the touch first using absolute coordinates; a click fires only when this row
    // was already focused and the touch hit its content, otherwise Component handles the press.
    final boolean touchedContent = bodyText.handlePointer(_absoluteX, absoluteY);
    boolean handled = false;
    //Use focus
    if(isFocused() && touchedContent) {
        handleClick();
        handled = true;
    } else {
        handled = super.onPointerPressed(relativeX, relativeY, _absoluteX, absoluteY);
    }
    return handled;
  }
  public final boolean onDoubleTap(final int relativeX, final int relativeY, final int _absoluteX, final int absoluteY)  {
    //Handle click
    handleClick();
    return true;
  }
}
