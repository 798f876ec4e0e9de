/*
 * Paints the viewer's image inside this component, reading every size and offset from the viewer
 * and its hosts at paint time. While the viewer is pending it centres the scaled image; otherwise
 * it places the display image axis by axis and, when the viewer is scrollable, overlays a scroll
 * bar for each axis that scrolls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class SideIconPainter extends Component {
    private final ImageViewer viewer;

    SideIconPainter(ImageViewer iv) {
        viewer = iv;
    }

    public final void paint(Graphics g) {
        if (ImageViewer.getDisplayImage(viewer) == null) {
            return;
        }

        if (ImageViewer.isPending(viewer)) {
            // Centring here pairs pageHeight with the host width and pageWidth with the host
            // height; for example, host width 240 and pageHeight 200 give cx = left + 20.
            int cx = left + (ImageViewer.getMenuHost(viewer).getWidth() - viewer.pageHeight) / 2;
            int cy = top + (ImageViewer.getDisplayHost(viewer).getHeight() - viewer.pageWidth) / 2;
            g.drawImage(ImageViewer.getScaledImage(viewer),
                        cx, cy, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Each axis is decided on its own: a scrolling axis uses the viewer offset and a fixed
        // axis centres the image, so host width 240 and image width 100 give dx = 70.
        int dx = ImageViewer.getCanScrollX(viewer)
                 ? ImageViewer.getOffsetX(viewer)
                 : (ImageViewer.getLayoutHost(viewer).getWidth() - ImageViewer.getDisplayImage(viewer).getWidth()) / 2;

        int dy = ImageViewer.getCanScrollY(viewer)
                 ? ImageViewer.getOffsetY(viewer)
                 : (ImageViewer.getCanvasHost(viewer).getHeight() - ImageViewer.getDisplayImage(viewer).getHeight()) / 2;

        g.drawImage(ImageViewer.getDisplayImage(viewer),
                    left + dx, top + dy, Graphics.TOP | Graphics.LEFT);

        if (ImageViewer.isScrollable(viewer)) {
            int h = ImageViewer.getSurfaceHost(viewer).getHeight();
            int w = ImageViewer.getRootHost(viewer).getWidth();

            // Each bar sits along an inner edge, set in by the bar size and shortened by the edge
            // margin, and receives the full image extent and the current offset for that axis.
            if (ImageViewer.getCanScrollY(viewer)) {
                viewer.drawVScrollbar(g,
                                      left + w - ImageViewer.getBarSize(), top,
                                      h - ImageViewer.getEdgeMargin(viewer),
                                      ImageViewer.getImage(viewer).getHeight(),
                                      ImageViewer.getOffsetY(viewer));
            }

            if (ImageViewer.getCanScrollX(viewer)) {
                viewer.drawHScrollbar(g,
                                      left, top + h - ImageViewer.getBarSize(),
                                      w - ImageViewer.getEdgeMargin(viewer),
                                      ImageViewer.getImage(viewer).getWidth(),
                                      ImageViewer.getOffsetX(viewer));
            }
        }
    }
}
