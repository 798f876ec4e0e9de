/*
 * Supplies community logo images to a ThumbnailStrip and switches the current community when
 * another index is selected. Two logos per community are loaded once, in a static block.
 * setListener must run before add, because add reads the view it stores.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LogoCarousel implements ItemSource {
	private static Image[] logos;
	private ThumbnailStrip overlayView;
	private ThumbnailStrip view;
	
	static {
		// Community c uses slots 2c (normal) and 2c+1 (selected). If either image fails to load,
		// both slots for that community stay null.
		logos = new Image[AppController.communityCount << 1];
		for (int i = 0; i < AppController.communityCount << 1; i += 2) {
			try
			{
				logos[i] = StyleManager.getIndexedImage(0 + i / 2, "ISP_logo_01.png");
				logos[i + 1] = StyleManager.getIndexedImage(0 + i / 2, "ISP_logo_02.png");
			}
			catch (Exception e)
			{
				logos[i] = null;
				logos[i + 1] = null;
			}
		}
	}
	
	public final void setListener(ThumbnailStrip listener) {
		view = listener;
		if (ConfigManager.getInstance().getBoolean("DisplayOverlayCarousel", true)) {
			if (overlayView == null) {
				// The overlay strip is created once and reused by later setListener calls, and
				// only when the "DisplayOverlayCarousel" config is true.
				overlayView = new ThumbnailStrip(new NavigationModel(this, true));
			}
			view.setParentStrip(overlayView);
		}
		view.setFocusIndex(AppController.getCurrentIndex());
	}

	public final int getCount() {
		return AppController.communityCount;
	}

	public final boolean isEnabled(int index) {
		int offset;
		// A different index makes it the current community and refreshes toward it: 1 when moving
		// forward, 2 when moving back. For example, current 1 and index 3 give offset 2 and
		// refreshCurrent(1). The same index changes nothing and returns false.
		if ((offset = index - AppController.getCurrentIndex()) != 0) {
			AppController.setCurrentIndex(index);
			AppController.getInstance().refreshCurrent(offset > 0 ? 1 : 2);
			return true;
		} else {
			return false;
		}
	}

	public final void add(Object target) {
		BaseScreen screen;
		// Acts only while the strip belongs to the current form's root layer. target is compared
		// by reference with the literal "ON".
		if ((screen = ScreenManager.getInstance().getCurrentForm()) != null && view.getRootLayer().equals(screen.rootLayer)) {
			if (target == "ON") {
				if (view.isFocused()) {
					ItemControls controls;
					screen.setFocus((controls = (ItemControls) view.getParent()));
				}
			} else {
				view.setFocusIndex(AppController.getCurrentIndex());
			}
			screen.rootLayer.relayout();
			ScreenManager.getInstance().requestFullRepaint();
		}
	}

	public final void clear() {
	}

	public final void refresh() {
	}

	public final boolean isEmpty() {
		// The strip is reported as empty whenever the overlay carousel is disabled.
		if (!AppController.getInstance().isOverlayCarouselEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	public final int getIndex() {
		return 24;
	}

	public final Image getIcon(int id, boolean selected) {
		// For example, id 2 selected reads slot 5, and id 2 unselected reads slot 4.
		return logos[(id << 1) + (selected ? 1 : 0)];
	}

	public final int getSelected() {
		return 31;
	}

	public final int getLength() {
		return 27;
	}

	public final String getText(int id) {
		return null;
	}
}
