/*
 * Draws the viewer's current display image at the viewer's stored x and y offsets, anchored
 * top-left and not shifted by this component's own position, and draws nothing while no display
 * image is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class FixedIconPainter extends Component {
    private final ImageViewer viewer;

    FixedIconPainter(ImageViewer iv) {
        viewer = iv;
    }

    public final void paint(Graphics g) {
        if (ImageViewer.getDisplayImage(viewer) != null) {
            g.drawImage(ImageViewer.getDisplayImage(viewer),
                        ImageViewer.getOffsetX(viewer),
                        ImageViewer.getOffsetY(viewer),
                        Graphics.TOP | Graphics.LEFT);
        }
    }
}
