/*
 * Draws the top bar of a screen in one of two styles, fixed once from StyleManager.mode when the
 * class loads. Compact mode blits one image shared by all instances, using the long variant in
 * landscape. The other mode paints a filled bar with a centered title and a strip of conversation
 * background beneath it. getHeight, setWidth and paint all branch on that same flag, and relayout
 * swaps the shared image after an orientation change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeaderBar extends Component {
	
	private static boolean compactMode;
	private static Image headerImage;
	private boolean longHeader;
	private TextLabel titleLabel;
	private int index;
	
	static {
		compactMode = (StyleManager.mode == 1);
	}
	
	public HeaderBar(int index) {
		this.index = index;
		
		if (compactMode) {
			// Only the instance that loads the shared image sets longHeader; later instances start
			// at false, so a landscape relayout reloads the long image for them.
			if (headerImage == null) {
				if (StyleManager.landscape) {
					headerImage = StyleManager.getImage("header_long.png");
					longHeader = true;
				} else {
					headerImage = StyleManager.getImage("header.png");
				}
			}
		} else {
			titleLabel = new TextLabel();
			titleLabel.setFont(StyleManager.fontTitle);
			titleLabel.setStyle(0);
			titleLabel.setAlignment(1, 0);
			titleLabel.setPadding(StyleManager.barPaddingLeft, StyleManager.barPaddingTop, StyleManager.barPaddingRight, StyleManager.barPaddingBottom);
			titleLabel.setTransparent(true);
			if (index == -1) {
				titleLabel.setText(Strings.get(Strings.TITLE));
			} else {
				titleLabel.setText(AppController.getInstance().getCommunity(index).getName());
			}
		}
	}

	public int getHeight() {
		if (compactMode) {
			return headerImage.getHeight();
		} else {
			// The barSpacing band counted here is the strip that paint fills with drawBackground
			// just below the label.
			return titleLabel.getHeight() + StyleManager.barSpacing;
		}
	}

	public void setWidth(int width) {
		super.setWidth(width);
		if (!compactMode)
			titleLabel.setWidth(width);
	}

	public void paint(Graphics g) {
		if (compactMode) {
			g.drawImage(headerImage, left, top, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(StyleManager.titleColorB);
			g.fillRect(left, top, width, getHeight());
			
			titleLabel.setPosition(left, top);
			titleLabel.paint(g);
			
			ConversationPanel.drawBackground(g, left, top + getHeight() - StyleManager.barSpacing, index, false, false);
		}
	}

	public void relayout() {
		super.relayout();
		// Reload the shared header image when the orientation changed
		if (longHeader ^ StyleManager.landscape) {
			if (StyleManager.landscape) {
				headerImage = StyleManager.getImage("header_long.png");
			} else {
				headerImage = StyleManager.getImage("header.png");
			}
			// headerImage is static, so the swapped image is used by every instance, while each
			// instance keeps its own longHeader.
			longHeader = StyleManager.landscape;
		}
	}
	
}
