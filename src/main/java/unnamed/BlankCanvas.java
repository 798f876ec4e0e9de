/*
 * A Canvas whose paint method draws nothing, so nothing appears on screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas {

	protected final void paint(Graphics g) {
	}
}
