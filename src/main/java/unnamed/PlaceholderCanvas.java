/*
 * A Canvas that leaves the screen blank whenever it is painted.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class PlaceholderCanvas extends Canvas {

	protected final void paint(Graphics graphics) {
	}
}
