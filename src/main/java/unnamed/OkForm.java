package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A text field that stays hidden until a key activates it and that
 * notifies its listener of input.
 */
public final class OkForm extends MultiTapTextField implements PermissionChecker {
	private boolean active2;
	private CallLogScreen listener;

	public OkForm(int w, int h, CallLogScreen screen) {
		super(w, h, TextField.UNEDITABLE, UiSettings.textMode);
		listener = screen;
		// make sure we don't steal focus!
		super.setFocusable(false);
		setPadding(4, 4, 4, 4);
	}


	/**
	 * Return true if the form is in an interactive state.
	 *
	 * @return true if the form is activated on screen
	 */
	public final boolean isActive() {
		return active2;
	}


	public final void commandAction(Command cmd, Displayable d) {
System.out.println(" command == cOK "+cmd+" "+confirmCommand);
		// Compare before calling super, which may change the command state.
		boolean isOk = cmd == confirmCommand;
		super.commandAction(cmd, d);
		if(isOk)
			listener.onFocusChanged(true);
		// Input that ends up empty hides the form again.
		if(isEmpty())
			dismiss();
	}


	/**
	 * Dismiss this form from the screen.
	 */
	public final void dismiss() {
		if (active2) {
			resetInput();
			active2 = false;
			ScreenManager.getInstance().requestRepaint();
		}
	}


	public final boolean handleClear() {
		boolean cleared = super.handleClear();
		if(cleared){
			listener.onFocusChanged(true);
		}
		// when it is empty it has to be dismissed
		if(isEmpty())
			dismiss();
		return cleared;
	}


	/**
	 * Check if the key is supported for this text field.
	 *
	 * @param key the key to check
	 * @return true if the key can be handled by the text field
	 */
	public final boolean isAvailable(int key) {
		return handleKey(key, false);
	}


	public final boolean isBlocked(int key) {
		return handleKey(key, true);
	}


	private boolean handleKey(int key, boolean blocked) {
		// Keys -3 and -4 are always refused, whatever the parent field accepts.
		if (key == -3 || key == -4) {
			return false;
		}

		boolean ret;

		if (blocked) {
			ret = super.isBlocked(key);
		}
		else {
			ret = super.isAvailable(key);
		}

		if (ret) {
			// Ignore backspace to prevent activation
			if (key == -8) {
				return true;
			}

			if (!active2) {
				active2 = true;
				ScreenManager.getInstance().requestRepaint();
			}
			listener.onFocusChanged(true);
		}

		return ret;
	}


	/**
	 * Get the current best size of the component.
	 */
	public final int getHeight() {
		// The form takes zero height while inactive, so it uses no layout space until a key
		// activates it.
		return active2 ? super.getHeight() : 0;
	}


	/**
	 * Override to make sure form does not get painted when inactive
	 */
	public final void paint(Graphics g) {
		if(active2){
			visible = true;
			super.paint(g);
		}
	}

}//OkForm
