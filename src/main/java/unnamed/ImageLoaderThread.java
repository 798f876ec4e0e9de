package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoaderThread extends Thread {

    private final PhotoPanel panel;

    ImageLoaderThread(final PhotoPanel panel) {
        this.panel = panel;

    }

    public final void run() {
        Image downloadedImg = null;
        
        // Fetch the image we want to render
        final ImageCache contentManager = ImageCache.getInstance();
        // The position is wrapped in an Integer because ImageCache looks images up by that
        // key.
        final Integer index = new Integer(PhotoPanel.getPosition(panel));
        downloadedImg = contentManager.getImage(index);        
        
        panel.onImageLoaded(downloadedImg);

        // A failed load asks the owner to refetch the list.
        if (downloadedImg == null) {
            // Force the list to be refetched
            panel.getOwner().refresh();
        }
    }

}
