/*
 * A waiting screen that shows an animated progress icon above a centered message. Its header is
 * either a lone HeaderBar (index -1) or an optional HeaderBar followed by the app's overlay or
 * alert manager. ScreenManager drives it through onTransition: notifications are locked for the
 * user, the header takes focus, the animation starts when an animated transition begins (type 1)
 * and stops when one ends (type 2). getHeaderView and getBottomView give ScreenManager the
 * component that is offered keys first and the strip used as its bottom dialog.
 */
package unnamed;

public final class ProgressScreen extends BaseScreen {
	
	private int screenId;
	private String title;
	private RichTextView messageLabel;
	private AnimatedIcon progressAnim;
	private boolean dismissed = false;
	
	public ProgressScreen(int index, String title, int screenId, SoftKeyBar softKeys) {
		super(index, softKeys);
		this.title = title;
		this.screenId = screenId;
		
		if (index != -1) {
			// When showHeaderBar is false, the first child is null.
			headerBar.setChildren(new Component[] { showHeaderBar ?
					new HeaderBar(index) : null,
					overlayCarousel ?
							AppController.getInstance().getOverlay() :
							AppController.getInstance().getAlertManager() });
		} else {
			headerBar.setChildren(new Component[] { new HeaderBar(index) });
		}

		messageLabel = new RichTextView(index);
		messageLabel.setFont(StyleManager.fontMedium);
		messageLabel.setStyle(0);
		messageLabel.setAlignment(1, 0);
		messageLabel.setTransparent(true);
		messageLabel.setWidth(StyleManager.screenWidth);
		messageLabel.setPadding(4, 4, 4, 4);

		progressAnim = new AnimatedIcon(StyleManager.getIndexedImage(index, "progress_anim.png"));
		progressAnim.initAnimation(250);
		progressAnim.setTransparent(true);
		
		titleBar.setChildren(new Component[] { progressAnim, messageLabel });
		titleBar.setBackground(new ScreenBackground(index, 1));
		titleBar.setLayoutMode(1);
		
		setMessage(this.title);
	}

	public void setMessage(String message) {
		messageLabel.setText(message);
		messageLabel.layout();
		titleBar.layout();
	}

	public void onTransition(BaseScreen2 source, boolean forward, int type) {
		if (userId != -1) {
			NotificationManager.getInstance().tryLock(userId);
			// A forward arrival of type 0 or 2 shows the user's next notification only while
			// peekScreen returns a SignInScreen.
			if (forward && (type == 0 || type == 2)) {
				BaseScreen2 current = AppController.getInstance().peekScreen(userId);
				if (current instanceof SignInScreen)
					NotificationManager.getInstance().showNext(userId);
			}
		}
		if (forward) {
			if (type == 0 || type == 1) {
				setFocus(headerBar);
				rootLayer.layout();
			}
			if (type == 1) {
				progressAnim.startAnimation();
			} else if (type == 2) {
				progressAnim.stopAnimation();
			}
		}
	}

	public PermissionChecker getHeaderView() {
		if (userId != -1) {
			if (overlayCarousel) {
				return AppController.getInstance().getOverlay();
			} else {
				return AppController.getInstance().getAlertManager();
			}
		}
		return null;
	}

	public ThumbnailStrip getBottomView() {
		if (overlayCarousel) {
			return AppController.getInstance().getOverlay().getParentStrip();
		}
		return null;
	}

	/**
	 * With screenId 1, a release point inside any root child (edges included) returns false, and
	 * ScreenManager.pointerReleased answers false with resetLayers.
	 */
	public boolean handlePointerPress(int x1, int y1, int x2, int y2) {
		if (screenId == 1) {
			Component children[] = rootLayer.getChildren();
			for (int i = 0; i < children.length; i++) {
				int left = children[i].getX();
				int top = children[i].getY();
				int right = left + children[i].getWidth();
				int bottom = top + children[i].getHeight();
				if (x2 >= left && x2 <= right && y2 >= top && y2 <= bottom)
					return false;
			}
		}
		return super.handlePointerPress(x1, y1, x2, y2);
	}

}
