/*
 * Builds a screen whose root dock layout covers the display minus the soft-key bar height and
 * holds the menu container plus three scrollable bars: header, title and footer. Subclasses fill
 * the bars, and they may replace the root items. Two configuration flags, both true by default,
 * tell subclasses whether to add a header bar and whether to use the overlay carousel. The
 * header-view and bottom-view hooks return null unless a subclass overrides them.
 */
package unnamed;

public class BaseScreen extends BaseScreen2 {
  protected ScrollableBag headerBar;
  protected ScrollableBag titleBar;
  protected ScrollableBag footerBar;
  protected boolean overlayCarousel;
  protected boolean showHeaderBar;

  public BaseScreen(int userId) {
    this(userId, null);
  }

  public BaseScreen(int userId, SoftKeyBar softKeys) {
    super(userId, softKeys);
    rootLayer = new DockLayout();
    // The soft-key bar's height is subtracted so the layout stops above the soft keys.
    rootLayer.setBounds(0, 0, StyleManager.screenWidth, StyleManager.screenHeight - SoftKeyBar.barHeight);
    headerBar = new ScrollableBag(new ScreenBackground(userId, 0));
    headerBar.setScrollEnabled(true);
    titleBar = new ScrollableBag(new ScreenBackground(userId, 1));
    footerBar = new ScrollableBag(new ScreenBackground(userId, 0));
    footerBar.setScrollEnabled(true);

    // The order is menu container, header, title, footer; SearchResultsScreen later swaps the
    // title slot for its list.
    rootLayer.setItems(new Component[] { 
        menuContainer, 
        headerBar, 
        titleBar, 
        footerBar 
      });
    rootLayer = rootLayer;

    headerBar.setAlignMode(2);
    titleBar.setAlignMode(2);
    footerBar.setAlignMode(2);
    overlayCarousel  = ConfigManager.getInstance().getBoolean("DisplayOverlayCarousel", true);
    showHeaderBar = ConfigManager.getInstance().getBoolean("DisplayHeaderBar", true);
    
  }

  public void onFocusChanged(boolean focused) {
  }

  public PermissionChecker getHeaderView() {
    return null;
  }

  public ThumbnailStrip getBottomView() {
    return null;
  }
}
