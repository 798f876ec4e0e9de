/*
 * Acts as the one full-screen Canvas that holds the current screen, the current and previous form,
 * and up to six ContentScreen layers stacked over the form. It routes key and pointer input to
 * them and paints them. Every screen change goes through setScreenTransition, which rebuilds the
 * layer stack, notifies the old and new screens, may start an animated slide or push, and restarts
 * the frame clock. paint measures time from the first frame after that change, fires region events
 * whose time has come, draws in full, current-screen or partial mode, and then arms Timer slots
 * rounded up to 50 ms. Shared state is guarded by synchronizing on the instance.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Main;

public final class ScreenManager extends Canvas {
	
	private static ScreenManager instance;

	private Displayable currentDisplayable;
	/**
	 * Set whenever this class switches the Displayable itself, so that the next showNotify or
	 * hideNotify caused by the switch is skipped once.
	 */
	private boolean ignoreNextNotify;

	private BaseScreen2 currentScreen;
	private BaseScreen currentForm;
	private BaseScreen previousForm;
	private boolean hidden;
	/**
	 * With the default true, hiding and showing the canvas leaves the idle check running.
	 */
	private static boolean idleIgnoresPause = ConfigManager.getInstance().getBoolean("idleIgnoresPauseState", true);

	/**
	 * Indexed by ContentScreen.getMenuKind(); a higher index is painted later, so it appears on
	 * top. Indices 2 and 3 are the ones clearOverlays empties.
	 */
	private ContentScreen[] layers = new ContentScreen[6];
	private ThumbnailStrip dialog;
	/**
	 * True while the bottom strip has been opened from the keypad; dialog then holds that strip
	 * until closeDialog.
	 */
	private boolean dialogOpen;

	private boolean repaintRequested;
	private boolean fullRepaintRequested;
	/**
	 * These three flags choose the paint mode. paint clears the first two after each frame.
	 */
	private boolean partialRepaint;

	private boolean transitioning;
	private int transitionFrame;
	private int transitionProgress;
	private int transitionType;
	private BaseScreen2 transitionFrom;
	private BaseScreen2 transitionTo;
	/**
	 * True when the target was a different form, which makes it the forward flag passed on to
	 * onTransition at the end.
	 */
	private boolean transitionPushed;
	private static int slideDuration = 500;
	private static int pushDuration = 250;
	/**
	 * Milliseconds: slideDuration for types 1-4, pushDuration for type 5, transitionDelay between
	 * animation frames.
	 */
	private static int transitionDelay = 50;
	/**
	 * When true, the outgoing form is drawn once into transitionImage and blitted on each frame
	 * instead of being repainted.
	 */
	private static boolean cacheTransitions = true;
	private Image transitionImage;

	private int lastKeyCode;
	
	private long lastPointerTime;
	private int pointerDownX = -1;
	private int pointerDownY = -1;
	private boolean doubleClicked;
	public static final int doubleClickArea = ConfigManager.getInstance().getInt("doubleClickProximityArea", 10);
	/**
	 * A second press counts as a double click when it comes within doubleClickSpan ms and within
	 * doubleClickArea pixels on each axis of the first press.
	 */
	private static int doubleClickSpan = ConfigManager.getInstance().getInt("doubleClickTimeSpan", 500);
	private boolean dragging;
	private BaseScreen2 pointerDownScreen;

	private long currentTime;
	private int paintCount;
	/**
	 * Milliseconds since the first paint after the last screen change; all due times below are
	 * measured on this clock.
	 */
	private int frameElapsed;
	private long frameStartTime;
	private Timer timer;
	/**
	 * Slot 0 repaints, slot 1 fires events, slot 2 holds the 2000 ms timer started when the bottom
	 * strip opens.
	 */
	protected ScheduledTask timerTasks[] = new ScheduledTask[3];
	private int nextRepaintAt = Integer.MAX_VALUE;
	private int nextEventAt = Integer.MAX_VALUE;
	/**
	 * DisplayRegion entries; paint reads offsetX as the due time and offsetY as a tag passed to
	 * paintRegion.
	 */
	private Vector scheduledEvents = new Vector();
	private Vector pendingRepaints = new Vector();
	/**
	 * paintScreen turns this off while a screen that is not on top paints, so scheduleEventFor
	 * drops what that screen asks for.
	 */
	private boolean allowScheduling = true;

	public static ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager();
			System.currentTimeMillis();
		}
		return instance;
	}

	public synchronized void showNotify() {
		if (ignoreNextNotify) {
			ignoreNextNotify = false;
			return;
		}
		if (hidden && currentScreen != null) {
			hidden = false;
			requestFullRepaint();
			if (!idleIgnoresPause)
				IdleTimerThread.resumeIdleCheck();
		}
	}

	public synchronized void hideNotify() {
		if (ignoreNextNotify) {
			ignoreNextNotify = false;
			return;
		}
		if (!hidden && currentScreen != null) {
			hidden = true;
			currentScreen.onHide();
			if (!idleIgnoresPause)
				IdleTimerThread.suspendIdleCheck();
		}
	}

	/**
	 * Switches the Display only when the target differs. The flag is set first so the notify that
	 * the switch triggers does not count as a real hide or show.
	 */
	public synchronized void setDisplayable(Displayable disp) {
		if (currentDisplayable != disp) {
			currentDisplayable = disp;
			ignoreNextNotify = true;
			Display.getDisplay(Main.instance).setCurrent(disp);
		}
	}

	public synchronized void showCanvas() {
		if (currentDisplayable != this) {
			currentDisplayable = this;
			ignoreNextNotify = true;
			Display.getDisplay(Main.instance).setCurrent(this);
			setFullScreenMode(true);
			requestFullRepaint();
		}
	}

	protected void keyReleased(int key) {
		if (key == -24) {
			DebugForm.getInstance();
			DebugForm.show();
		}
		super.keyReleased(key);
	}

	/**
	 * Input goes first to the current screen's soft keys or handleKey (unless a transition runs),
	 * then to the form's header view, then to the bottom strip. If the screen consumes the key
	 * while the dialog is open, the dialog closes.
	 */
	public synchronized void keyPressed(int key) {
		if (ConfigManager.getInstance().getBoolean("ignoreRskLskEvents", false)) {
			if (key == -6 || key == -7) {
				return;
			}
		}
		lastKeyCode = key;
		IdleTimerThread.resetIdleTimer();
		if (currentScreen != null && !transitioning && (currentScreen.softKeys != null &&
				currentScreen.softKeys.isAvailable(key) || currentScreen.handleKey(key))) {
			if (dialogOpen)
				closeDialog();
			else
				requestRepaint();
			return;
		}
		PermissionChecker headerView;
		if (currentForm != null && (headerView = currentForm.getHeaderView()) != null && headerView.isAvailable(key))
			return;
		ThumbnailStrip strip;
		if ((strip = getActiveDialog()) != null && strip.isVisible()) {
			if (!dialogOpen)
				strip.setFocused(true);
			// Keys -3 and -4 open the strip as a dialog docked 3 px above the soft key bar.
			// Example: screen height 320, bar 30, strip 40 gives y = 320-30-40-3 = 247.
			if (!AppController.getInstance().isOverlayVisible() && (key == -3 || key == -4)) {
				boolean available = strip.isAvailable(key);
				// An open dialog that rejects the key causes neither a repaint nor a restart of
				// the slot 2 timer.
				boolean ignored = !available && dialogOpen;
				if (!dialogOpen) {
					dialogOpen = true;
					dialog = strip;
					strip.setWidth(StyleManager.screenWidth);
					strip.setPosition(0, StyleManager.screenHeight - SoftKeyBar.barHeight - strip.getHeight() - 3);
					strip.layout();
				}
				if (!ignored) {
					requestFullRepaint();
					scheduleTimer(2, 2000, true);
				}
			}
		}
	}

	public synchronized void keyRepeated(int key) {
		// Only repeats of the most recently pressed key are handled.
		if (key != lastKeyCode)
			return;
		IdleTimerThread.resetIdleTimer();
		if (currentScreen != null && !transitioning &&
				(currentScreen.softKeys != null &&
				currentScreen.softKeys.isBlocked(key) ||
				currentScreen.handleKeyRepeat(key))) {
			requestRepaint();
		}
	}

	public BaseScreen2 getCurrentScreen() {
		return currentScreen;
	}

	public BaseScreen getCurrentForm() {
		return currentForm;
	}

	public BaseScreen getPreviousForm() {
		return previousForm;
	}

	public BaseScreen getActiveScreen() {
		return getCurrentForm();
	}

	public BaseScreen getPreviousScreen() {
		return getPreviousForm();
	}

	public synchronized void setScreen(BaseScreen2 screen) {
		setScreenTransition(screen, 0);
	}

	public void show(BaseScreen2 screen, int transitionType) {
		setScreenTransition(screen, transitionType);
	}

	public void pushEvent(BaseScreen2 screen, int transitionType) {
		setScreenTransition(screen, transitionType);
	}

	public synchronized void setScreenTransition(BaseScreen2 screen, int transitionType) {
		boolean transition = false;
		if (currentScreen != null) {
			// An incoming form whose width differs from the current form's, for example after a
			// rotation, is refreshed before it is shown.
			if (screen instanceof BaseScreen) {
				if (currentForm.rootLayer.getWidth() != screen.rootLayer.getWidth())
					((BaseScreen)screen).refresh();
			}
			// Types 1-4 animate only to a BaseScreen and type 5 only to a ContentScreen; any other
			// type, or the first screen ever shown, switches at once.
			switch (transitionType) {
			case 1:
			case 2:
			case 3:
			case 4:
				transition = (screen instanceof BaseScreen);
				break;
			case 5:
				transition = (screen instanceof ContentScreen);
				break;
			}
		}
		// startTransition runs before currentScreen changes so it can snapshot the outgoing form.
		if (transition)
			startTransition(transitionType, currentScreen, screen);
		BaseScreen2 prevScreen = currentScreen;
		currentScreen = screen;
		boolean pushScreen = false;
		// previousForm moves only when a different form arrives; re-showing the same form keeps it
		// and gives pushScreen false.
		if (screen instanceof BaseScreen) {
			if (screen != currentForm) {
				previousForm = currentForm;
				pushScreen = true;
			}
			currentForm = (BaseScreen)screen;
		}
		if (prevScreen != null)
			prevScreen.onShow(currentScreen, pushScreen);
		// A form clears every layer. A ContentScreen clears its own index and every index above
		// it, and also clears 2 and 3 when its kind is 0, 4 or 5. Example: kind 3 empties 3, 4 and
		// 5 and keeps 0-2.
		if (currentScreen instanceof BaseScreen) {
			for (int i = 0; i < layers.length; i++) {
				layers[i] = null;
			}
		} else {
			ContentScreen content = (ContentScreen)currentScreen;
			int layer = content.getMenuKind();
			for (int i = layer; i < layers.length; i++) {
				layers[i] = null;
			}
			if (layer == 0 || layer == 4 || layer == 5)
				clearOverlays();
			layers[layer] = content;
		}
		if (currentScreen.rootLayer != null)
			currentScreen.rootLayer.reset();
		// The new screen gets type 1 when an animation starts and 0 otherwise; endTransition later
		// sends 2.
		currentScreen.onTransition(prevScreen, pushScreen, transition ? 1 : 0);
		if (transition)
			beginTransition(pushScreen);
		// The frame clock restarts, so events and timers measured on the old clock are dropped and
		// slots 0 and 1 cancelled.
		paintCount = 0;
		cancelTimer(1);
		partialRepaint = false;
		nextEventAt = Integer.MAX_VALUE;
		scheduledEvents.removeAllElements();
		cancelTimer(0);
		showCanvas();
		requestFullRepaint();
	}

	public void returnToForm() {
		setScreen((BaseScreen2)currentForm);
	}

	/**
	 * After removing the layer, the topmost remaining layer or the form is shown again through
	 * setScreen.
	 */
	public void clearLayer(int layer) {
		layers[layer] = null;
		refreshTopScreen();
	}

	public void resetLayers() {
		clearOverlays();
		refreshTopScreen();
	}

	public synchronized void requestRepaint() {
		repaintRequested = true;
		repaint();
	}

	public synchronized void requestFullRepaint() {
		fullRepaintRequested = true;
		repaint();
	}

	public synchronized void requestPartialRepaint() {
		partialRepaint = true;
		repaint();
	}

	public synchronized void paint(Graphics g) {
		currentTime = System.currentTimeMillis();
		if (paintCount == 0) {
			frameStartTime = currentTime;
			frameElapsed = 0;
		} else {
			frameElapsed = (int)(currentTime - frameStartTime);
		}
		paintCount++;
		nextRepaintAt = Integer.MAX_VALUE;
		nextEventAt = Integer.MAX_VALUE;
		pendingRepaints.removeAllElements();
		int size = scheduledEvents.size();
		// Walks backwards so removals do not skip entries. Due events are always removed, but only
		// a partial repaint keeps them to redraw.
		for (int i = size - 1; i >= 0; i--) {
			DisplayRegion display = (DisplayRegion)scheduledEvents.elementAt(i);
			if (display.offsetX > frameElapsed)
				continue;
			scheduledEvents.removeElementAt(i);
			if (partialRepaint)
				pendingRepaints.addElement(display);
		}

		int eventCount = scheduledEvents.size();
		for (int i = 0; i < eventCount; i++) {
			int eventTime = ((DisplayRegion)scheduledEvents.elementAt(i)).offsetX;
			if (eventTime < nextEventAt)
				nextEventAt = eventTime;
		}

		// A transition paints its frame. A full request, or no specific request, paints the form
		// and then every layer, with a modal backdrop under the top layer if it is modal.
		// Otherwise only the current screen or only the due regions are painted.
		if (transitioning)
			paintTransition(g);
		else if (fullRepaintRequested || !partialRepaint && !repaintRequested) {
			if (currentForm != null)
				paintScreen(g, currentForm, currentForm == getTopScreen());
			ContentScreen topLayer = getTopLayer();
			for (int i = 0; i < layers.length; i++) {
				if (layers[i] != null) {
					if (layers[i].isModal() && layers[i] == topLayer)
						GraphicsUtil.drawBackground(g);
					paintScreen(g, layers[i], layers[i] == topLayer);
				}
			}
		} else {
			if (repaintRequested) {
				if (currentScreen != null)
					paintScreen(g, currentScreen, currentScreen == getTopScreen());
			} else if (partialRepaint) {
				for (int i = 0, pendingCount = pendingRepaints.size(); i < pendingCount; i++) {
					DisplayRegion display = (DisplayRegion)pendingRepaints.elementAt(i);
					Component target = display.target;
					setFullClip(g);
					// Each region is clipped to the bounds of every ancestor, so it cannot draw
					// outside its containers.
					for (Component parent = target; (parent = parent.getParent()) != null;)
						g.clipRect(parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());

					target.paintRegion(g, display.offsetY);
				}
				pendingRepaints.removeAllElements();
			}
		}

		fullRepaintRequested = false;
		repaintRequested = false;
		if (dialogOpen) {
			setFullClip(g);
			getActiveDialog().paint(g);
		}
		// In mode 0, drawTicks is drawn at the four corners, inset by listSlotCount from the right
		// and bottom edges.
		if (StyleManager.mode == 0) {
			setFullClip(g);
			g.setColor(0);
			GraphicsUtil.drawTicks(g, 0, 0, StyleManager.contactPaddingA);
			GraphicsUtil.drawTicks(g, StyleManager.screenWidth - StyleManager.listSlotCount, 0, StyleManager.contactPaddingB);
			GraphicsUtil.drawTicks(g, 0, StyleManager.screenHeight - StyleManager.listSlotCount, StyleManager.contactMarginA);
			GraphicsUtil.drawTicks(g, StyleManager.screenWidth - StyleManager.listSlotCount, StyleManager.screenHeight -
					StyleManager.listSlotCount, StyleManager.contactMarginB);
		}
		// Both due times are turned into delays rounded up to 50 ms, and the earlier one picks the
		// slot. Example: elapsed 120, repaint at 170 gives 50 and event at 183 gives 100, so slot
		// 0 is armed for 50 ms.
		int elapsed = (int)(System.currentTimeMillis() - frameStartTime);
		int repaintDelay = Integer.MAX_VALUE;
		int eventDelay = Integer.MAX_VALUE;
		boolean setTimer = false;
		if (nextRepaintAt != Integer.MAX_VALUE) {
			repaintDelay = roundUp50(Math.max(0, nextRepaintAt - elapsed));
			nextRepaintAt = elapsed + repaintDelay;
			setTimer = true;
		}
		if (nextEventAt != Integer.MAX_VALUE) {
			eventDelay = roundUp50(Math.max(0, nextEventAt - elapsed));
			nextEventAt = elapsed + eventDelay;
			setTimer = true;
		}
		if (setTimer) {
			// Equal delays share one slot 0 timer; an event that is earlier than the repaint, or
			// pending alone, uses slot 1.
			if (repaintDelay == eventDelay) {
				scheduleTimer(0, repaintDelay, true);
			} else if ((repaintDelay == Integer.MAX_VALUE) || (repaintDelay >= eventDelay)) {
				if (eventDelay != Integer.MAX_VALUE)
					scheduleTimer(1, eventDelay, true);
			} else {
				scheduleTimer(0, repaintDelay, true);
			}
		}
	}

	private synchronized void paintScreen(Graphics g, BaseScreen2 screen, boolean selected) {
		// Only the screen painted as selected may schedule events while it paints; the flag is
		// restored afterwards.
		allowScheduling = selected;
		AppController.getInstance().updateAlerts(screen.userId);
		setFullClip(g);
		screen.paint(g);
		// Soft keys belong to the current screen, or to the source of an uncached transition
		if (screen.softKeys != null && (screen.equals(getInstance().currentScreen) ||
				getInstance().transitioning && !cacheTransitions && screen.equals(getInstance().transitionFrom)))
		{
			setFullClip(g);
			screen.softKeys.paint(g);
		}
		allowScheduling = true;
	}

	public static void setFullClip(Graphics g) {
		g.setClip(0, 0, StyleManager.screenWidth, StyleManager.screenHeight);
	}

	/**
	 * Returns x, y, width and height in the order restoreClip reads them.
	 */
	public static int[] saveClip(Graphics g) {
		return new int[] {
				g.getClipX(), g.getClipY(),
				g.getClipWidth(), g.getClipHeight()
		};
	}

	public static void restoreClip(Graphics g, int previousClip[]) {
		g.setClip(previousClip[0], previousClip[1], previousClip[2], previousClip[3]);
	}

	private void clearOverlays() {
		layers[2] = null;
		layers[3] = null;
	}

	/**
	 * Returns the layer with the highest non-null index, or null when the stack is empty.
	 */
	private ContentScreen getTopLayer() {
		for (int i = layers.length - 1; i > -1; i--) {
			if (layers[i] != null)
				return layers[i];
		}
		return null;
	}

	public BaseScreen2 getTopScreen() {
		ContentScreen topLayer;
		if ((topLayer = getTopLayer()) != null)
			return topLayer;
		return currentForm;
	}

	private void refreshTopScreen() {
		BaseScreen2 top;
		if ((top = getTopScreen()) != null)
			setScreen(top);
	}

	/**
	 * For slides, the outgoing form is drawn into one off-screen image that is reused between
	 * transitions. If the image cannot be created it stays null, and each frame repaints
	 * transitionFrom instead. A push (type 5) draws only the incoming layer over what is already
	 * on screen.
	 */
	private synchronized void startTransition(int transitionType, BaseScreen2 from, BaseScreen2 to) {
		this.transitionType = transitionType;
		transitionFrom = from;
		transitionTo = to;
		if (transitionType != 5) {
			if (cacheTransitions && transitionImage == null) {
				try {
					transitionImage = Image.createImage(StyleManager.screenWidth, StyleManager.screenHeight);
				} catch (Exception e) { }
			}
			if (cacheTransitions && transitionImage != null)
				paintScreen(transitionImage.getGraphics(), currentForm, false);
		}
	}

	private synchronized void beginTransition(boolean screenIsForm) {
		transitionPushed = screenIsForm;
		transitioning = true;
		AppController.getInstance().flushAlerts();
		// Starting at frame 0 lets a push draw its modal backdrop on the first frame only.
		transitionFrame = 0;
	}

	private synchronized void paintTransition(Graphics g) {
		if (transitionType == 5) {
			if (transitionFrame == 0) {
				if (((ContentScreen)transitionTo).isModal())
					GraphicsUtil.drawBackground(g);
			}
			int distance = ((ContentScreen)transitionTo).getHeight();
			// The layer rises from below by its own height. Example: height 100, 125 ms into 250
			// gives progress 50, so it is drawn 50 px below its place.
			transitionProgress = StringUtil.divide(distance * frameElapsed, pushDuration);
			if (transitionProgress >= distance) {
				paintScreen(g, transitionTo, true);
				endTransition();
			} else {
				g.translate(0, distance - transitionProgress);
				paintScreen(g, transitionTo, false);
				g.translate(0, -(distance - transitionProgress));
			}
			scheduleRepaint(transitionDelay);
		} else {
			// Type 1 slides left, 2 right, 3 down and 4 up. The incoming screen sits one screen
			// width or height away and follows the outgoing one.
			int translation = 1;
			if (transitionType == 1 || transitionType == 4)
				translation = -1;
			int i = 0;
			int j = 0;
			if (transitionType == 1 || transitionType == 2)
				i = 1;
			if (transitionType == 3 || transitionType == 4)
				j = 1;
			int distance = StyleManager.screenHeight;
			if (transitionType == 1 || transitionType == 2)
				distance = StyleManager.screenWidth;
			transitionProgress = StringUtil.divide(distance * frameElapsed, slideDuration);
			if (transitionProgress >= distance) {
				paintScreen(g, transitionTo, true);
				endTransition();
			} else {
				final int tx = translation * i;
				final int ty = translation * j;
				// Example for type 1 with width 240 at 250 of 500 ms: progress 120, the old screen
				// is drawn at x -120 and the new one at 120. The three translations add up to
				// zero, so the origin is restored.
				g.translate(transitionProgress * tx, transitionProgress * ty);
				if (cacheTransitions && transitionImage != null)
					g.drawImage(transitionImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				else
					paintScreen(g, transitionFrom, false);
				g.translate(-distance * tx, -distance * ty);
				paintScreen(g, transitionTo, false);
				g.translate(-(transitionProgress - distance) * tx, -(transitionProgress - distance) * ty);
			}
			// Each frame asks for the next one transitionDelay ms later; paint turns that request
			// into a timer.
			scheduleRepaint(transitionDelay);
		}
		transitionFrame++;
	}

	private synchronized void endTransition() {
		transitioning = false;
		transitionFrom = null;
		transitionTo.onTransition(transitionFrom, transitionPushed, 2);
		AppController.getInstance().clearAlerts();
		transitionTo = null;
	}

	private ThumbnailStrip getActiveDialog() {
		if (dialogOpen)
			return dialog;
		else if (currentForm != null)
			return currentForm.getBottomView();
		return null;
	}

	/**
	 * The form is told the dialog closed through onTransition type 3.
	 */
	public synchronized void closeDialog() {
		if (dialogOpen) {
			dialogOpen = false;
			dialog.setFocused(false);
			dialog = null;
			if (currentForm != null)
				currentForm.onTransition(currentForm, false, 3);
			requestFullRepaint();
		}
	}

	public boolean isDialogOpen() {
		return dialogOpen;
	}

	/**
	 * Any task already in the slot is cancelled first, so each slot holds at most one pending
	 * task. The Timer is created on first use, and the delay is in milliseconds.
	 */
	private synchronized boolean scheduleTimer(int slotId, int scheduledTime, boolean unused) {
		if (timerTasks[slotId] != null) {
			timerTasks[slotId].cancel();
			timerTasks[slotId] = null;
		}
		if (timer == null)
			timer = new Timer();
		timerTasks[slotId] = new ScheduledTask(this, slotId);
		timer.schedule(timerTasks[slotId], scheduledTime);
		return true;
	}

	private synchronized void cancelTimer(int slotId) {
		if (timerTasks[slotId] != null) {
			timerTasks[slotId].cancel();
			timerTasks[slotId] = null;
		}
	}

	public int getFrameElapsed() {
		return frameElapsed;
	}

	/**
	 * Rounds up to a multiple of 50: 0 stays 0, 50 stays 50, 51 becomes 100.
	 */
	private static int roundUp50(int n) {
		return (n / 50) * 50 + ((n % 50 > 0) ? 50 : 0);
	}

	/**
	 * The due time can only move earlier; a wait of zero or less is ignored.
	 */
	public synchronized void scheduleRepaint(int waitTime) {
		if (waitTime > 0) {
			int next = frameElapsed + waitTime;
			if (next < nextRepaintAt)
				nextRepaintAt = next;
		}
	}

	public synchronized void scheduleEvent(int waitTime, Component component) {
		scheduleEventFor(waitTime, component, 1);
	}

	/**
	 * Keeps at most one pending entry per target and offsetY pair by replacing an older match.
	 * nextEventAt moves only if the new time also comes before the pending repaint. The result is
	 * true even when the request is dropped.
	 */
	public synchronized boolean scheduleEventFor(int waitTime, Component component, int offsetY) {
		if (!allowScheduling)
			return true;
		if (waitTime > 0) {
			int time = frameElapsed + waitTime;
			DisplayRegion display = new DisplayRegion(this, component, time, offsetY);
			int eventCount = scheduledEvents.size();
			for (int i = 0; i < eventCount; i++) {
				DisplayRegion other = (DisplayRegion)scheduledEvents.elementAt(i);
				if (!other.target.equals(display.target) || other.offsetY != display.offsetY)
					continue;
				scheduledEvents.removeElementAt(i);
				break;
			}

			scheduledEvents.addElement(display);
			if ((time <= nextEventAt) && (time < nextRepaintAt))
				nextEventAt = time;
		}
		return true;
	}

	public void cancelEvents(Component target) {
		for (int i = scheduledEvents.size() - 1; i >= 0; i--) {
			final DisplayRegion event = (DisplayRegion)scheduledEvents.elementAt(i);
			if (event.target.equals(target))
				scheduledEvents.removeElementAt(i);
		}
	}

	/**
	 * When StyleManager reports a new size, the form and all layers are refreshed and laid out
	 * again. An open dialog is re-docked. The snapshot is discarded so the next transition
	 * allocates one at the new size.
	 */
	public synchronized void sizeChanged(int w, int h) {
		if (StyleManager.setScreenSize(w, h, false)) {
			currentForm.refresh();
			for (int i = 0; i < layers.length; i++) {
				if (layers[i] != null) {
					layers[i].refresh();
					if (layers[i].rootLayer != null)
						layers[i].rootLayer.layout();
				}
			}
			requestFullRepaint();
		}
		ThumbnailStrip strip;
		if (dialogOpen && (strip = getActiveDialog()) != null && strip.isVisible()) {
			strip.setWidth(StyleManager.screenWidth);
			strip.setPosition(0, StyleManager.screenHeight - SoftKeyBar.barHeight - strip.getHeight() - 3);
			strip.layout();
		}
		transitionImage = null;
	}

	public Displayable getDisplayable() {
		return currentDisplayable;
	}

	public void clearPreviousForm(BaseScreen form) {
		previousForm = null;
	}

	/**
	 * After a double click the down point is reset to -1, so the next press starts a new sequence.
	 * A double click is delivered only when the first press happened on the screen that is still
	 * current.
	 */
	protected void pointerPressed(int x, int y) {
		IdleTimerThread.resetIdleTimer();
		IdleTimerThread.exitIdleMode();
		if (System.currentTimeMillis() - lastPointerTime <= doubleClickSpan &&
				isNearPointerDown(x, y)) {
			if (pointerDownScreen != null && pointerDownScreen.equals(currentScreen) &&
					currentScreen.handleDoubleClick(pointerDownX, pointerDownY, x, y)) {
				currentScreen.rootLayer.layout();
				requestRepaint();
			}
			doubleClicked = true;
			pointerDownX = -1;
			pointerDownY = -1;
			pointerDownScreen = null;
		} else {
			doubleClicked = false;
			pointerDownX = x;
			pointerDownY = y;
			pointerDownScreen = currentScreen;
		}
		lastPointerTime = System.currentTimeMillis();
		super.pointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		if (dragging) {
			dragging = false;
			// Deliver the end of a drag to the first child under the pointer that accepts it
			Component children[] = currentScreen.rootLayer.getChildren();
			for (int i = 0; i < children.length; i++) {
				int left = children[i].getX();
				int top = children[i].getY();
				int right = left + children[i].getWidth();
				int bottom = top + children[i].getHeight();
				if (x >= left && x <= right && y >= top && y <= bottom &&
						children[i].handlePointerRelease(pointerDownX, pointerDownY, x, y))
					break;
			}
			return;
		}
		// A tap is a release near the down point that is not part of a double click; if the screen
		// declines it, the overlays are cleared and the top screen is shown again.
		if (isNearPointerDown(x, y) && !doubleClicked) {
			if (currentScreen.handlePointerPress(pointerDownX, pointerDownY, x, y))
				requestRepaint();
			else
				resetLayers();
		}
		super.pointerReleased(x, y);
	}

	protected void pointerDragged(int x, int y) {
		doubleClicked = false;
		// Dragging begins once the pointer leaves the doubleClickArea box around the down point,
		// and it stays on until the release.
		if (dragging || !isNearPointerDown(x, y)) {
			dragging = true;
			if (currentScreen.handlePointerDrag(pointerDownX, pointerDownY, x, y))
				requestRepaint();
		}
		super.pointerDragged(x, y);
	}

	private boolean isNearPointerDown(int x, int y) {
		// The box test is inclusive. Example with area 10 and down at (50,50): (60,41) is near and
		// (61,50) is not.
		return (Math.abs(pointerDownX - x) <= doubleClickArea && Math.abs(pointerDownY - y) <= doubleClickArea);
	}

}
