package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Displays an image container with a caption and a loading label
public final class PhotoPanel extends Component implements ClickListener
{
	// Text and background colors
	private static int textColor = 0xffffff, fillColor = 0xffffff;

	// Screen slot number
	private int slot;

	// Index of the current item
	private int position = 0;

	// The current image
	private Image currentImage = null, scaledImage, loadedImage = null;

	// The path for the current item
	private String lastPath, basePath;

	// Label components
	private TextLabel titleField, countField, sizeField, detailField;

	// Preloaded images
	private Image loadingImage, missingImage;

	// State flags
	private boolean hasPrevious;
	private boolean hasNext;
	private int itemWidth = 0;
	private boolean remoteSource = false;
	private volatile boolean loadPending;

	// Center position of the main image
	private int imageCenterX;

	// Constructor - initializes text fields and preloads images
	public PhotoPanel(int slot)
	{
		this.slot = slot;

		// Create the main title label
		titleField = new TextLabel();
		titleField.setWrap(true);
		titleField.setFont(StyleManager.fontMedium);
		titleField.setColor(0x000000);

		// Preload and set the loading indicator image
		loadingImage = StyleManager.getCachedImage("loading.png", true);
		missingImage = StyleManager.getCachedImage("imageNA.png", true);
		currentImage = loadingImage;

		// Create the position indicator (e.g., "(1/5)")
		countField = new TextLabel();
		countField.setWrap(true);
		countField.setFont(StyleManager.fontSmallBold);
		countField.setColor(0x000000);
		countField.setText("");

		// Create the file size indicator
		sizeField = new TextLabel();
		sizeField.setWrap(true);
		sizeField.setFont(StyleManager.fontSmallBold);
		sizeField.setColor(0x000000);
		sizeField.setText("");
		sizeField.setAutoSize(true);

		// Create the detail info label (description)
		detailField = new TextLabel();
		detailField.setWrap(true);
		detailField.setFont(StyleManager.fontSmallBold);
		detailField.setColor(0x000000);
		detailField.setText("");

		// Initialize dimensions
		itemWidth = StyleManager.screenWidth;

		// Set the base text color for the panel
		textColor = StyleManager.getColor(slot, 3);
	}

	// Initiates the load process for a remote image if available
	public final boolean handleClick()
	{
		// If the source is local, there is nothing to actively load here
		if (!remoteSource) return true;

		// If we are still in the loading state, ignore interactions
		if (currentImage == loadingImage) return true;

		// If the image hasn't been fetched yet, trigger the background loader
		if (loadedImage == null) 
		{
			// Display a temporary message screen to the user
			ActionTask.showMessageScreen(slot, Strings.getString(slot, Strings.messageText), 1, new SoftKeyBar(null, new Link(Strings.getString(slot, Strings.okLabel), new ActionTask(slot, 99))), false);
			// The message screen is shown before the loader thread starts, so a quick callback can
			// find it and restore the previous screen.
			AppController.getInstance().refresh();
			// Marks the request as one the user is waiting on, so onImageLoaded can open the
			// viewer by itself.
			loadPending = true;
			
			// Start the background thread to fetch the image
			new ImageLoaderThread(this).start();
		} 
		else 
		{
			// The image is cached, push the image viewer screen onto the stack
			ImageViewer viewer = ImageViewer.getInstance(slot);
			// The viewer is set up before the push and the image is set after it.
			ImageViewer.setCurrentScreen(ImageCache.getInstance().getCurrent());
			AppController.pushScreenObject(viewer);
			viewer.showImage(loadedImage, 1);
			AppController.getInstance().refresh();
		}
		return true;
	}

	public final boolean performAction()
	{
		return handleClick();
	}

	// Updates the component with new image metadata and state
	public final void showImage(String title, long size, String fileType, Image image, String path, int index, int totalCount, boolean remote)
	{
		// Update the current index pointer
		position = index;

		// Build a key for the current item to check for changes
		String newPath = path + title;

		// If the entry has changed, invalidate the cached image to force a reload
		if (!newPath.equals(lastPath))
		{
			// The key of the new entry is stored, so a later call for the same entry keeps its image.
			lastPath = newPath;
			// Dropping the fetched image makes the next handleClick fetch again for the new entry.
			loadedImage = null;
			// Any earlier pending request no longer belongs to the new entry, so onImageLoaded will
			// not auto-open it.
			loadPending = false;
		}

		// Determine if navigation arrows should be visible based on count and index
		hasNext = true;
		hasPrevious = true;
		// With a single item both ends apply, so both flags are cleared; the totalCount check
		// below also covers zero or negative counts.
		if (index == 0) hasPrevious = false;
		if (index == totalCount - 1) hasNext = false;
		if (totalCount < 2)
		{
			hasNext = false;
			hasPrevious = false;
		}

		// Reset loading state
		remoteSource = remote;

		// Update text fields
		titleField.setText(title);
		titleField.layout();
		// The index is zero-based, so it is shown plus one, e.g. index 2 of 5 gives "(3/5)".
		countField.setText("(" + (index + 1) + "/" + totalCount + ")");
		basePath = path;

		// Determine which image to display (provided, loading, or missing)
		if (image != null) 
		{
			currentImage = image;
			// The reflection is rebuilt only for real or missing images; for the loading
			// placeholder scaledImage keeps its old value, and paint skips it.
			scaledImage = ImageViewer.reflectImage(currentImage);
		} 
		else
		{
			if (remote)
			{
				currentImage = loadingImage;
				loadedImage = null;
			} 
			else
			{
				currentImage = missingImage;
				scaledImage = ImageViewer.reflectImage(currentImage);
			}
		}

		// Format file size string (KB vs Bytes)
		String sizeText = null;
		// Integer division truncates, e.g. 1536 bytes gives "1 KB"; exactly 1024 is still shown as
		// "1024 B".
		if (size > 1024) sizeText = (int)(size / 1024) + " KB";
		else sizeText = size + " B";

		// Update metadata labels
		sizeField.setText(sizeText);
		detailField.setText(fileType);
	}

	// Callback executed by the loader thread when a remote image is fetched
	public final void onImageLoaded(Image image)
	{
		// A result for an entry that is no longer pending is dropped. While pending, it is stored even
		// if the user left the progress screen, so a later handleClick opens it without fetching again.
		if (!loadPending) return;
		loadedImage = image;

		// If we were waiting for this load to complete and it succeeded, show it immediately
		if (image != null && loadPending) 
		{
			// The viewer opens only if the progress screen is still current; if the user has left
			// it, the image stays cached.
			if (AppController.getCurrentScreen() instanceof ProgressScreen)
			{
				AppController.getInstance().restoreScreen(slot);
				loadPending = false;
				// loadPending is cleared first, and loadedImage is now set, so handleClick takes the
				// viewer branch and does not start another fetch.
				handleClick();
				return;
			}
		}

		// If loading failed, display an error notification
		if (image == null) 
		{
			// On failure the message screen, if still current, is closed before the notice is posted.
			if (AppController.getCurrentScreen() instanceof ProgressScreen) AppController.getInstance().restoreScreen(slot);
			Hashtable attrs = new Hashtable();
			attrs.put("title", Strings.getString(slot, Strings.title));
			attrs.put("text", Strings.getString(slot, Strings.textKey));
			NotificationManager.getInstance().postNoticeNow(slot, 16, attrs);
			loadPending = false;
		}
	}

	// Paints the full component contents
	public final void paint(Graphics g)
	{
		paint(g, 0);
	}

	// Paints specific layers (background vs foreground)
	public final void paint(Graphics g, int layer)
	{
		// Title is visible only when focused and it has content
		titleField.setVisible(canShowLabel(titleField));

		// --- FOREGROUND LAYER (scrolling title) ---
		if (layer == 1)
		{
			// Layer 1 paints only the scrolling title over the base content.
			if (canShowLabel(titleField))
			{
				// Paint text overlay
				g.setColor(textColor);
				titleField.paintBackground(g);
				titleField.paintLayer(g, layer);
			}
		}
		else
		{
			// --- BASE LAYER (Backgrounds, Static Images) ---
			g.setColor(fillColor);
			g.fillRect(left, top, width, measureHeight());
			int y = StyleManager.presenceH;
			// Reset each paint; when there is no image the pointer handlers work from 0.
			imageCenterX = 0;

			// Calculate layout positions relative to the image if present
			if (currentImage != null)
			{
				y += MessageListScreen.itemWidth / 2;

				// Calculate center alignment
				imageCenterX = (itemWidth - currentImage.getWidth()) / 2 + currentImage.getWidth() / 2;
				g.drawImage(currentImage, left + imageCenterX, top + y, Graphics.VCENTER | Graphics.HCENTER);

				// Draw reflection effect if available
				if (currentImage != loadingImage && scaledImage != null) 
				{
					g.drawImage(scaledImage, left + imageCenterX, top + y + 3 * MessageListScreen.itemWidth / 4 + 4, Graphics.VCENTER | Graphics.HCENTER);
				}

				// Draw selection border if focused
				if (isFocused())
				{
					g.setColor(StyleManager.getColor(slot, 2));
					// The frame is drawn 3 pixels outside the image on each side; (w + 1) / 2
					// matches the rounding of the centered draw.
					g.drawRect(left + imageCenterX - 3 - (currentImage.getWidth() + 1) / 2, top + y - 3 - (currentImage.getHeight() + 1) / 2, currentImage.getWidth() + 6, currentImage.getHeight() + 6);
				}

				y += StyleManager.spacerTop[0] + MessageListScreen.itemWidth / 2;

				// Calculate positions for navigation indicators
				int leftX = imageCenterX - 10 - currentImage.getWidth() / 2;
				int rightX = imageCenterX + currentImage.getWidth() / 2 + 10;
				int centerY = y - (MessageListScreen.itemWidth / 2);

				// Draw navigation arrows if neighbors exist
				if (hasPrevious || hasNext)
				{
					// 0x000001 is used for both arrows. Both arrows are drawn when either
					// neighbour exists.
					g.setColor(0x000001);
					g.fillTriangle(left + leftX, top + centerY, left + leftX, top + centerY + 10, left + leftX - 10, top + centerY + 5);

					g.setColor(0x000001);
					g.fillTriangle(left + rightX, top + centerY, left + rightX, top + centerY + 10, left + rightX + 10, top + centerY + 5);
				}

				y += MessageListScreen.itemWidth / 4;			
			}

			// Calculate text layout width
			int textWidth = width - 2 * StyleManager.contactItemSize[0];
			g.setColor(textColor);

			// Layout and draw title
			titleField.layout();
			if (titleField.getWidth() > textWidth) titleField.setWidth(textWidth);
			titleField.setPosition((left + itemWidth - titleField.getWidth()) / 2, top + y + StyleManager.spacerTop[0]);
			titleField.paint(g);

			// Update Y for metadata row
			y += titleField.getTextHeight() + StyleManager.spacerTop[0];
			g.setColor(textColor);

			// Layout and draw metadata: Index, Size, Detail
			countField.layout();
			countField.setWidth(countField.getWidth() + StyleManager.contactItemSize[0]);
			// The index label is placed at the top of the panel, not at the running y.
			countField.setPosition(left + StyleManager.contactItemSize[0], top + StyleManager.spacerTop[0]);
			countField.paint(g);

			sizeField.layout();
			sizeField.setWidth(sizeField.getWidth());
			sizeField.setPosition(left + itemWidth - StyleManager.contactItemSize[0] - sizeField.getWidth(), top + y);
			sizeField.paint(g);

			detailField.layout();
			detailField.setWidth(detailField.getWidth() + StyleManager.contactItemSize[0]);
			detailField.setPosition(left + StyleManager.contactItemSize[0], top + y);
			detailField.paint(g);

			// Draw bottom border
			g.setColor(StyleManager.getColor(slot, 2));
			// A 2-pixel border is drawn at the bottom edge of the height from measureHeight.
			g.fillRect(left, top + measureHeight() - 2, itemWidth, 2);
		}

		// Schedule delayed rendering for text scrolling animation if the title has content
		if (focused && titleField.hasContent())
		{
			ScreenManager.getInstance().scheduleEvent(TextLabel.eventId, this);
		}
	}

	// Calculates the total height of the component based on current layout settings
	private int measureHeight()
	{
		// 2 * spacers + countLabel + image area + titleLabel + taller of detail and size labels + landscape spacer + padding
		return (2 * StyleManager.spacerTop[0]) + countField.getTextHeight() + (currentImage != null ? (3 * MessageListScreen.itemWidth / 2) : 0) +
		titleField.getTextHeight() + Math.max(detailField.getTextHeight(), sizeField.getTextHeight()) + (StyleManager.landscape ? StyleManager.spacerTop[0] : 0) + 10;
	}

	public final int getHeight()
	{
		return measureHeight();
	}

	// Sets the component width and updates inner text label widths
	public final void setWidth(int width)
	{
		super.setWidth(width);
		itemWidth = width;
		// The title width leaves room for the item inset, presence area, offset and inset margins.
		int textWidth =  width - (StyleManager.contactItemSize[0] + StyleManager.presenceW + StyleManager.contactItemOffset[0] + StyleManager.contactItemInset[0]);
		titleField.setWidth(textWidth);
	}

	// Helper to determine if a label should be drawn based on focus and content
	private boolean canShowLabel(TextLabel label)
	{
		if (focused && label.hasContent()) return true;
		return false;
	}

	public final String getCaption()
	{
		return titleField.getText();
	}

	// True if a real image (not the loading or missing placeholder) is shown
	public final boolean hasImage()
	{
		if ((currentImage != null) && (currentImage != missingImage) && (currentImage != loadingImage))
		{
			return true;
		}
		return false;
	}

	public final int getSlot()
	{
		return slot;
	}

	// The screen that shows the panel
	public final BaseScreen2 getOwner()
	{
		return listener;
	}

	public final void setSlot(int slot)
	{
		this.slot = slot;
		// textColor is static, so this changes the text color for every PhotoPanel.
		textColor = StyleManager.getColor(slot, 3);
	}

	// Handles pointer press to determine navigation zones (Prev/Center/Next)
	@Override
	public final boolean onPointerPressed(int x, int y, int width, int height)
	{
		// Define touch zones based on image position
		if (hasPrevious || hasNext)
		{
			int w = 0;
			if (currentImage != null) w = currentImage.getWidth(); 
			else w = loadingImage.getWidth();

			// The previous zone runs from x = 3 to 5 pixels left of the image; the next zone
			// starts 5 pixels past the right edge of the image.
			if ((x >= 3) && (x <= (imageCenterX - (w / 2)) - 5))
			{
				// Swipe to previous
				listener.onTimer(id, 0);
				return true;
			} 
			else if ((x >= (imageCenterX - (w / 2)) + 5 + w) && (x <= getRight() - 3)) 
			{
				// Swipe to next
				listener.onTimer(id, 1);
				// Both zones return early, so their state is not overwritten with 3.
				return true;
			}
		}

		// Default touch state
		listener.onTimer(id, 3);
		return super.onPointerPressed(x, y, width, height);
	}

	// Handles pointer release to trigger image clicks
	@Override
	public final boolean onPointerReleased(int x, int y, int width, int height)
	{
		// Check if the release point is roughly within the center image area
		int w = 0;
		if (currentImage != null) w = currentImage.getWidth(); else w = loadingImage.getWidth();
		// The hit range runs from the image's left edge to its right edge.
		if ((x >= imageCenterX - w / 2) && (x <= imageCenterX + w / 2)) listener.onTimer(id, 5);
		return super.onPointerReleased(x, y, width, height);
	}

	// Returns the index of the given panel's current item
	static int getPosition(PhotoPanel panel)
	{
		return panel.position;
	}
}
