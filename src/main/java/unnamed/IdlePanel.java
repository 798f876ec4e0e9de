package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Idle panel — shows a logo and the about text
// Centered overlay that floats above the content area
public final class IdlePanel extends ContentScreen
{
	// Panel geometry
	private static int panelX, panelY, panelWidth, panelHeight, panelMargin = 8;
	
	// Text font
	private Font font;
	
	// Multi-line text block
	private RichTextView textBlock;
	
	// Logo image
	private Image logoImage;
	
	// Static initializer — computes panel bounds from screen dimensions
	static
	{
		// The panel starts square, sized by the shorter screen side, then is shrunk to fit the
		// margins and the soft key bars.
		panelWidth = panelHeight = StyleManager.screenHeight >= StyleManager.screenWidth ? StyleManager.screenWidth : StyleManager.screenHeight;
		panelWidth = Math.min(panelWidth, StyleManager.screenWidth - 2 * panelMargin);
		panelHeight = Math.min(panelHeight, StyleManager.screenHeight - 2 * (panelMargin + SoftKeyBar.barHeight));
		
		// Center the panel on screen
		panelX = (StyleManager.screenWidth - panelWidth) / 2;
		panelY = (StyleManager.screenHeight - panelHeight) / 2;
	}

	// Constructor — builds the dialog with logo and text content
	public IdlePanel(int slot)
	{
		super(slot, null);
		
		// Font for body text
		font = StyleManager.fontMedium;
		
		// Compute initial panel geometry
		refresh();
		
		// Create the text block
		textBlock = new RichTextView(slot);
		textBlock.setText(Strings.getString(slot, Strings.aboutText));
		textBlock.setFont(font);
		textBlock.setPadding(0);
		textBlock.setWrapEnabled(true);
		
		// Load the app logo image
		logoImage = StyleManager.getIndexedImage(slot, "About.png");
	}
	
	public final boolean isModal()
	{
		return true;
	}
	
	public final int getMenuKind()
	{
		return 5;
	}
	
	// Paints the panel, logo, and text content
	public final void paint(Graphics g)
	{
		// Leave room for the borders and padding
		textBlock.setWidth(panelWidth - 4 - 8);
		textBlock.layout();
		
		// Enlarge the panel if the content is taller than initially estimated
		if (textBlock.getContentHeight() + logoImage.getHeight() > panelHeight)
		{
			// The growth is applied again on every paint while the text overflows, so it can keep
			// growing; refresh resets it.
			panelHeight += 2 * SoftKeyBar.barHeight;
			panelY -= SoftKeyBar.barHeight;
			
			// Widen to full screen if the content still does not fit
			if (textBlock.getContentHeight() + logoImage.getHeight() > panelHeight)
			{
				// The second overflow widens the panel to the full canvas width less one margin.
				panelWidth = ConfigManager.getFullCanvasWidth() - panelMargin;
				panelX = (StyleManager.screenWidth - panelWidth) / 2;
			}
		}
		
		// Position the text block inside the panel padding
		textBlock.setPosition(panelX + 2 + 4, panelY + 2 + 4);
		
		// Draw the outer border (thick shadow border)
		GraphicsUtil.drawGradientBox(g, panelX, panelY, panelWidth, panelHeight, 3, 3, new int[] {0xe6e6e6, 0xffffff});
		
		// Draw the inner border (thin highlight border)
		GraphicsUtil.drawGradientBox(g, panelX + 2, panelY + 2, panelWidth - 4, panelHeight - 4, 1, 1, new int[] {0xcccccc, 0xffffff});
		
		// Draw the logo at the bottom-right corner
		g.drawImage(logoImage, panelX + panelWidth - 2, panelY + panelHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
		
		// Paint the text content last (on top of the logo)
		textBlock.paint(g);
		
		// Parent paints the rest
		super.paint(g);
	}
	
	// Consumes every key press
	public final boolean handleKey(int key)
	{
		// Any key only leaves idle mode; the key is consumed.
		IdleTimerThread.exitIdleMode();
		return true;
	}
	
	public final void onShow(BaseScreen2 screen, boolean isLink)
	{
		super.onShow(screen, isLink);
		IdleTimerThread.exitIdleMode();
	}
	
	// Recalculates panel geometry from current screen dimensions
	public final void refresh()
	{
		panelWidth = panelHeight = StyleManager.screenHeight >= StyleManager.screenWidth ? StyleManager.screenWidth : StyleManager.screenHeight;
		panelWidth = Math.min(panelWidth, StyleManager.screenWidth - 2 * panelMargin);
		panelHeight = Math.min(panelHeight, StyleManager.screenHeight - 2 * (panelMargin + SoftKeyBar.barHeight));
		panelX = (StyleManager.screenWidth - panelWidth) / 2;
		panelY = (StyleManager.screenHeight - panelHeight) / 2;
	}
}
