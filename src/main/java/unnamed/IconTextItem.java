/*
 * Draws a list row made of a wrapping text label, an optional icon, an optional second label and,
 * for blocked users, a marker painted over the icon. The flags bit mask given at construction
 * picks the fonts, the icon size, where the icon sits and the focus styling. Sizes flow in order:
 * setWidth gives the label its width, getHeight sums the labels, the icon, the spacers and the
 * padding, setPosition centres the label using that height, and paint draws everything at the
 * stored positions. The config-derived spacers are read once per item.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconTextItem extends Component {
  private Image icon;
  private RichTextView label;
  private RichTextView subLabel;
  private int contextId;
  private int spacerLeft;
  private int spacerTop;
  private int spacerBottom;
  /**
   * Bit mask: 1 gives a centred medium-font label, 4 puts the icon at the right edge, 8 puts the
   * icon at the left with the label shifted past it, 16 gives big icons and a filled focus
   * background, 32 underlines the label.
   */
  private int flags;
  private int iconWidth;
  private int iconHeight;
  private int iconGap = StyleManager.iconSpacerA;
  private int textColor;
  private int focusColor;
  /**
   * Starts true and is cleared by focus(); while it is true, setSubLabel does nothing and flag-16
   * rows get no text-colour fill.
   */
  private boolean unfocused;
  private boolean blocked;
  private Image blockedIcon;
  private static ConfigManager settings = ConfigManager.getInstance();

  public IconTextItem(int contextId, String text, Image icon, int flags, String blockedId) {
    this.contextId = contextId;
    this.icon = icon;
    this.flags = flags;

    // When the keys are absent the spacers are 4 px on the left and 2 px above and below.
    spacerLeft = settings.getInt("iconBarSpacerHLeft", 4);
    spacerTop = settings.getInt("iconBarSpacerVTop", 2);
    spacerBottom = settings.getInt("iconBarSpacerVBottom", 2);

    label = new RichTextView(contextId);
    if ((flags & 1) == 1) {
      label.setAlignment(1, 1);
      label.setFont(StyleManager.fontMedium);
      label.setColor(StyleManager.getColor(contextId, 1));
    } else {
      label.setAlignment(0, 1);
      label.setFont(StyleManager.fontSetA);
    }
    label.setWrapEnabled(true);
    label.setText(text);
    textColor = StyleManager.getColor(contextId, 0);
    focusColor = textColor;

    // For flag-16 rows the focus colour comes from a configured hex string and the text colour
    // becomes the accent colour.
    if ((flags & 16) == 16) {
      focusColor = ConfigManager.getInstance().getIntHex("CommSelScreenFocusColor", "DDEEFF");
      textColor = StyleManager.colorAccent;
      iconWidth = StyleManager.iconBigW;
      iconHeight = StyleManager.iconBigH;
    } else {
      iconWidth = StyleManager.iconSmallW;
      iconHeight = StyleManager.iconSmallH;
    }
    
    // The blocked marker is loaded only when an id is given and the community data for this
    // context contains that user.
    if(blockedId != null) {
      CommunityUIHandler communityData = AppController.getInstance().getCommunityData(contextId);
      if(communityData.containsUser(blockedId)) {
        blockedIcon = StyleManager.getIndexedImage(contextId, "blocked.png");
        blocked = true;
      }
    }
    unfocused = true;
  }

  public IconTextItem(int contextId, String text, Image icon, int flags) {
    this(contextId, text, icon, flags, null);
  }

  /**
   * The label gets what is left after the left spacer and padding, minus the icon and its gap when
   * an icon is set; e.g. 176 wide, icon 16, gap 4, spacer 4, padding 2+2 gives 148.
   */
  public final void setWidth(int width) {
    if (icon != null) {
      label.setWidth(width - iconWidth - spacerLeft - iconGap 
          - paddingLeft - paddingRight);
    } else {
      label.setWidth(width - spacerLeft - paddingLeft - paddingRight);
    }
    // The sub-label spans the full row width and is not reduced by the icon or spacers.
    if (subLabel != null) {
      subLabel.setWidth(width);
    }
    super.setWidth(width);
  }

  /**
   * Example: no sub-label, label 14, small icon 16, spacers 2 and 2, padding 1 and 1 gives max(14,
   * 16) + 6 = 22.
   */
  public final int getHeight() {
    int h;
    int subH = (subLabel == null ? 0 : subLabel.getHeight());
    if (icon != null) {
      h = subH + Math.max(label.getHeight(), iconHeight);
    } else {
      h = subH + label.getHeight();
    }
    return h + spacerTop + paddingTop + spacerBottom + paddingBottom;
  }

  /**
   * Only flag 8 moves the label right past the icon. For a 22-high row and a 14-high label the
   * label top is y + 11 - 7 = y + 4.
   */
  public final void setPosition(int x, int y) {
    if ((flags & 8) == 8 && icon != null) {
      label.setPosition(x + spacerLeft + iconGap + iconWidth, 
          y + getHeight() / 2 - label.getHeight() / 2);
    } else {
      label.setPosition(x + spacerLeft, y + getHeight() / 2 
          - label.getHeight() / 2);
    }
    if (subLabel != null) {
      // The sub-label starts below the row's vertical centre, offset by half its own height.
      subLabel.setPosition(x, y + getHeight() / 2 + subLabel.getHeight() / 2); 
    }
    super.setPosition(x, y);
  }

  public final void paint(Graphics g) {
    g.setColor(textColor);
    // The height is computed lazily on first paint when the layout has not set it.
    if(height == 0) {
      height = getHeight();
    }
    // Focused flag-16 rows are filled with the text (accent) colour; other rows are filled with
    // the focus colour only while active and focused.
    if (!unfocused && (flags & 16) == 16) { 
      g.setColor(textColor);
      g.fillRect(left, top, width, height);
    } else if (active && focused) {
      g.setColor(focusColor);
      g.fillRect(left, top, width, height);
    }
    // The underline uses context colour 1, or 0xff when active and focused, and also recolours the
    // label; it runs from the label's x across the measured string width at top plus the label
    // height.
    if ((flags & 32) == 32) {
      // underline the label text
      int highlightColor = StyleManager.getColor(contextId, 1);
      if(active && focused) {
        highlightColor = 0xff;
      }
      label.setColor(highlightColor);
      g.setColor(highlightColor);
      int x = label.getX();
      int w = label.getFont().stringWidth(label.getText());
      g.drawLine(x, top + label.getHeight(), x + w, top + label.getHeight());

    }
    label.paint(g);
    if (subLabel != null) {
      subLabel.paint(g);
    }
    if (icon != null) {
      // The icon is drawn only when flag 4 or flag 8 is set, though it still counts toward width
      // and height. With flag 4 the right anchor puts its right edge on the row edge, and the
      // blocked marker uses the same anchor so it covers the icon.
      if ((flags & 4) == 4) {
        g.drawImage(icon, left + width, top + getHeight() / 2, 
            Graphics.VCENTER | Graphics.RIGHT);
        if(blocked && blockedIcon != null) {
          g.drawImage(blockedIcon, left + width, top + getHeight() / 2, 
              Graphics.VCENTER | Graphics.RIGHT);
        }
      } else if ((flags & 8) == 8) {
        // The left icon is centred vertically on top + spacerTop + paddingTop + iconHeight / 2 +
        // 1.
        g.drawImage(icon, left + spacerLeft + 1, top + spacerTop + paddingTop 
            + iconHeight / 2 + 1, Graphics.VCENTER | Graphics.LEFT);
        if(blocked && blockedIcon != null) {
          g.drawImage(blockedIcon, left + spacerLeft + 1, top + spacerTop 
              + paddingTop + iconHeight / 2 + 1, Graphics.VCENTER | Graphics.LEFT);
        }
      }
    }
    super.paint(g);
  }

  public final void setFont(Font font) {
    label.setFont(font);
  }

  /**
   * Clears unfocused whatever the argument is, which turns on the flag-16 fill and lets
   * setSubLabel create its label.
   */
  public final void focus(boolean focused) {
    unfocused = false;
  }

  /**
   * The sub-label is built once on the first call after focus and reused for later texts.
   */
  public final void setSubLabel(String subTitle) {
    if(!unfocused) {
      if (subLabel == null) {
        subLabel = new RichTextView(contextId);
        subLabel.setAlignment(2, 0);
        subLabel.setFont(StyleManager.fontMediumBold);
        subLabel.setColor(StyleManager.colorBackgroundLight);
        subLabel.setWrapEnabled(true);
        subLabel.setMargins(0, 0, StyleManager.textEntryMarginInner, 0);
      }
      subLabel.setText(subTitle);
    }
  }
  
  /**
   * Lays out both labels again, for example after their text or width has changed.
   */
  public final void relayout(){
    label.layout();
    if (subLabel != null) {
      subLabel.layout();
    }
  }
  public final void setActive(boolean active){
    super.setActive(active);
  }
}
