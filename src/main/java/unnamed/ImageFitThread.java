/*
 * Scales the viewer's image to the largest size that fits the host's available area at the same
 * aspect ratio, stores that size in the viewer's pageWidth and pageHeight, and rebuilds the menu
 * and scroll state. If a progress screen is showing for the user, it then restores and refreshes
 * that user's screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Thread that scales the viewer's image to fit the available area.
 */
final class ImageFitThread extends Thread {

	private final Image image;
	private final ImageViewer screen;

	ImageFitThread(ImageViewer viewer, Image image) {
		this.screen = viewer;
		this.image = image;
	}

	public final void run() {
		int width = ImageViewer.getTargetHost(screen).getAvailableWidth();
		int height = ImageViewer.getOwnerHost(screen).getAvailableHeight();
		// This checks whether the image, scaled to full width, would be too tall; if so, height
		// sets the size. For example, 240x300 with a 400x600 image gives 360 > 300, so the size is
		// 200x300. Integer division truncates.
		if (width * image.getHeight() / image.getWidth() > height) {
			screen.pageWidth = height * image.getWidth() / image.getHeight();
			screen.pageHeight = height;
		}
		else {
			screen.pageWidth = width;
			screen.pageHeight = screen.pageWidth * image.getHeight() / image.getWidth();
		}
		// now do the scaling
		ImageViewer.clearInteractive(screen, false);
		ImageViewer.setPendingReset(screen, true);
		ImageViewer.setScaledImage(screen, GraphicsUtil.scaleImage(ImageViewer.getImage(screen), screen.pageWidth,
								screen.pageHeight, 0));
		ImageViewer.clearScrollable(screen, false);
		ImageViewer.rebuildMenuOf(screen);
		ImageViewer.restoreScrollStateOf(screen, false);

		// The screen is restored only when a progress screen is up, so any other screen shown
		// meanwhile is left alone.
		if(AppController.getInstance().getScreen(screen.userId) instanceof ProgressScreen){
			AppController.getInstance().restoreScreen(screen.userId);
			AppController.getInstance().refreshScreen(screen.userId, 0);
		}

	}
}//ImageFitThread
