/*
 * Shows one picture inside the titleBar area, with centering, key and pointer scrolling, drawn
 * scroll bars, a fit-to-screen step and camera snapshot hooks; screen id -1 builds a bare splash
 * viewer instead. getInstance keeps one shared instance per screen id. showImage and setImage
 * derive the offsets and scroll flags that scroll, the scroll bars and the pointer handlers then
 * read and change. Static state (imageData, cache, imageTypes, currentScreen, instance) is shared
 * by all instances, and releaseMemory clears part of it. Painting goes through an off-screen
 * buffer that is rebuilt whenever needsRedraw is set, and the static accessors at the end expose
 * private fields to other classes in the package.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class ImageViewer extends BaseScreen implements ResultListener {
    /**
     * image is the last loaded picture, displayImage is what is drawn, and scaledImage holds a
     * fitted copy when one exists.
     */
    private Image image;
    private Image scaledImage;
    /**
     * Raw bytes of the last loaded picture, shared across instances. rebuildMenu offers saving
     * only while this is non-null, and releaseMemory clears it.
     */
    private static byte[] imageData = null;
    private boolean ready;
    /**
     * Set by showImage. rebuildMenu checks it: 4 drops every option tied to editable, 2 drops the
     * first option, and 1 drops the save option.
     */
    private int mode;
    private Player player;
    private VideoControl videoControl;
    private static Vector imageTypes;
    /**
     * Screen position of the image origin. It is positive when a smaller image is centered, and
     * zero or negative once the image has scrolled.
     */
    private int offsetY;
    private int offsetX;
    /**
     * Pixels moved per scroll step: 30% of the screen width after construction, and 3% for the
     * duration of a pointer release.
     */
    private int scrollStep;
    private boolean canScrollY;
    private boolean canScrollX;
    private boolean scrollable;
    /**
     * Bar palette: 0 is the thumb outline, 1 the thumb fill, 2 the track outline and 3 the track
     * background.
     */
    private static int[] colors = new int[5];
    /**
     * Scroll-bar thickness. It is static, so every full construction overwrites it with the
     * titleBar border width.
     */
    private static int barSize = 10;
    /**
     * Equals barSize when both bars show, so each scroll limit grows by the width of the bar on
     * the other axis.
     */
    private int edgeMargin;
    private boolean atTop;
    private boolean atLeft;
    /**
     * One-element array that is both the monitor and a busy flag. A scroll that finds the flag
     * false returns at once instead of running alongside another.
     */
    private boolean[] lock;
    /**
     * While true, the fit option is offered and a drag outside the bars starts a fit.
     */
    private boolean interactive;
    /**
     * While true, a fitted view is shown and the reset option is offered.
     */
    private boolean pendingReset;
    private Image displayImage;
    private Component imageMenu;
    /**
     * Screen that was current when the viewer was built; closeImage returns to it.
     */
    private static BaseScreen2 currentScreen;
    protected int pageWidth;
    protected int pageHeight;
    private static ImageViewer instance;
    private String imageKey;
    private String imageType;
    /**
     * Maps an image key to a stored string. A key that is present here keeps the save option out
     * of the menu.
     */
    private static Hashtable cache = new Hashtable();

    /**
     * Thumb and track positions recorded while drawing, hit-tested by the pointer handlers. They
     * keep their last values until the next draw.
     */
    private int vBarTop;
    private int vBarLength;
    private int vBarLeft;
    private int hBarLeft;
    private int hBarLength;
    private int hBarY;
    /**
     * True from saveImage until resetView. While it is set, refresh runs saveImage again.
     */
    private boolean saving;
    private Image buffer;
    private boolean needsRedraw;
    /**
     * Scroll flags parked by swapScrollState(false) and brought back by swapScrollState(true).
     */
    private boolean savedCanScrollX;
    private boolean savedCanScrollY;
    /**
     * Set by takeSnapshot. onHide sends the Back action only while a video control exists and no
     * snapshot has been taken.
     */
    private boolean snapshotTaken;

    private ImageViewer(int screenId) {
        super(screenId,
                new SoftKeyBar(null, new Link(Strings.getString(screenId, Strings.LABEL_BACK),
                        new ActionTask(screenId, 42))));
        this.saving = false;
        this.buffer = null;
        this.needsRedraw = true;
        this.snapshotTaken = false;
        this.imageType = "";
        this.scaledImage = null;
        this.interactive = false;
        this.displayImage = null;
        this.ready = false;
        this.mode = 0;
        this.player = null;
        this.videoControl = null;
        this.offsetY = 0;
        this.offsetX = 0;
        this.scrollStep = 10;
        this.canScrollY = false;
        this.canScrollX = false;
        this.scrollable = false;
        this.edgeMargin = 0;
        this.image = null;
        // A splash viewer (id -1) has no soft keys and stops after remembering the current screen,
        // with no layout and no registration as instance.
        if (screenId == -1) {
            this.softKeys = null;
        }
        try {
            this.currentScreen = AppController.getCurrentScreen();
        } catch (Exception ignored) {
        }
        if (screenId == -1) {
            return;
        }
        // Registers this object as the shared instance even when it is built outside getInstance.
        this.instance = this;
        // userId must be set before setActive and the menu code run, because both read it for
        // their strings.
        this.userId = screenId;
        this.lock = new boolean[]{true};
        this.colors[0] = StyleManager.colorCmdA;
        this.colors[1] = StyleManager.colorCmdB;
        this.colors[2] = StyleManager.barColorA;
        this.colors[3] = StyleManager.colorBackgroundAlt;
        this.colors[4] = StyleManager.colorSecondary;
        this.barSize = titleBar.getBorderWidth();
        this.loadImageTypes();
        // Marks the viewer ready and shows the loading message in the header until showImage
        // clears it.
        this.setActive(true);
        this.imageMenu = new SideIconPainter(this);
        this.titleBar.setItems(new Component[]{imageMenu});
        rootLayer.setItems(new Component[]{this.menuContainer, headerBar, this.titleBar, footerBar});
        rootLayer.relayout();
        // E.g. a 240-pixel-wide viewport gives 72-pixel key steps.
        this.scrollStep = 3 * this.getScreenWidth() / 10;
    }

    /**
     * Reads the comma-separated type list from config into lowercase entries. An entry's position
     * is the index that indexOfType and setImageKey use, and an empty setting gives an empty list.
     */
    private static void loadImageTypes() {
        imageTypes = new Vector();
        String types;
        int count = StringUtil.countTokens(
                types = ConfigManager.getInstance().getString("SupportedImageTypes", ""),
                ',');
        for (int i = 0; i < count; ++i) {
            // Tokens are requested by 1-based position, hence i + 1.
            imageTypes.addElement(StringUtil.getToken(types, ',', i + 1).toLowerCase());
        }
        if (count > 0) {
            ((String) imageTypes.elementAt(0)).toLowerCase();
        }
    }

    public final boolean loadImage(byte[] data, int size) {
        this.imageData = data;
        this.scaledImage = null;
        this.pendingReset = false;
        if (data == null) {
            this.image = null;
            return false;
        }
        try {
            // If decoding throws, image keeps its earlier value while imageData already points at
            // the new bytes.
            this.image = Image.createImage(data, 0, data.length);
        } catch (Throwable e) {
            DebugForm.logError(this, e, e.getMessage());
            return false;
        }
        // The size argument becomes the display mode that showImage stores.
        final boolean shown = this.showImage(this.image, size);
        this.imageData = data;
        return shown;
    }

    public static Image scaleImage(Image image, int targetHeight) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        // Integer division: a height of zero throws; a tiny aspect still gives a targetWidth of 1.
        final int targetWidth = Math.max(1, targetHeight * width / height);

        // Returns the original only when both sides are already below the target. Anything else is
        // resampled, including enlargement.
        if (height < targetHeight && width < targetWidth) {
            return image;
        }

        int[] row = new int[width];
        // Step factors are clamped to at least 1 so that sampling always moves forward.
        int scaleY = StringUtil.divide(height, targetHeight);
        int scaleX = StringUtil.divide(width, targetWidth);

        if (scaleY < 1) {
            scaleY = 1;
        }
        if (scaleX < 1) {
            scaleX = 1;
        }

        final int[] out = new int[targetWidth * targetHeight];

        for (int y = 0; y < targetHeight; ++y) {
            // Nearest-neighbour sampling: with a step of 3, output row 10 reads source row 30.
            // Rows past the bottom, and columns past the right edge, reuse the last one.
            final int srcY = y * scaleY;
            image.getRGB(row, 0, width, 0, srcY >= height ? height - 1 : srcY, width, 1);
            for (int x = 0; x < targetWidth; ++x) {
                final int srcX = x * scaleX;
                out[targetWidth * y + x] = row[srcX >= width ? width - 1 : srcX];
            }
        }

        // Built with alpha enabled so transparent pixels survive.
        return Image.createRGBImage(out, targetWidth, targetHeight, true);
    }

    /**
     * Builds a vertically mirrored copy of the lower half of the image,
     * fading out towards the mirrored edge.
     */
    public static Image reflectImage(Image image) {
        final int width = image.getWidth();
        final int half = image.getHeight() / 2;
        final int[] out = new int[width * half];
        final int[] row = new int[width];

        for (int y = 0; y < half; ++y) {
            // Only rows from half onward are read. With an odd height the last row is skipped,
            // e.g. height 101 gives half 50 and rows 50 to 99.
            image.getRGB(row, 0, width, 0, y + half, width, 1);
            for (int x = 0; x < row.length; ++x) {
                // Source row half+y lands on output row half-1-y, so the image's bottom row
                // becomes the top. Alpha is capped at y*127/half, e.g. 63 for half 50 and y 25.
                // The result is transparent at its bottom row and never above about half opacity.
                out[(half - 1) * width - y * width + x] =
                        row[x] & (y * 127 / half << 24 | 16777215);
            }
        }

        return Image.createRGBImage(out, width, half, true);
    }

    public static byte[] getImageData() {
        return imageData;
    }

    public final boolean showImage(Image image, int mode) {
        this.image = image;
        this.imageKey = null;
        this.mode = mode;
        this.pendingReset = false;
        this.scaledImage = null;

        // The splash viewer only clears its header and reports false.
        if (this.userId == -1) {
            headerBar.setItems(new Component[0]);
            headerBar.relayout();
            return false;
        } else if (image == null) {
            this.displayImage = null;
            ScreenManager.getInstance().requestRepaint();
            return false;
        } else {
            // The picture is in: the loading message (setActive) goes.
            headerBar.setItems(new Component[0]);
            headerBar.relayout();
            titleBar.relayout();
            // Smaller images are centered, e.g. 100 wide in a 240-wide viewport gives offsetX 70.
            // Larger ones start at 0.
            this.offsetX = image.getWidth() < this.getScreenWidth() ? (this.getScreenWidth() - image.getWidth()) / 2 : 0;
            this.offsetY = image.getHeight() < this.getScreenHeight() ? (this.getScreenHeight() - image.getHeight()) / 2 : 0;
            this.canScrollX = image.getWidth() > this.getScreenWidth();
            this.canScrollY = image.getHeight() > this.getScreenHeight();
            // A bar on one axis takes barSize from the other, so that axis is checked again
            // against the reduced space. E.g. viewport 240x300, barSize 10, image 235x400: it
            // scrolls vertically, and 235 > 230 turns on horizontal scrolling too.
            if (this.canScrollY) {
                this.canScrollX = image.getWidth() > this.getScreenWidth() - this.barSize;
            } else if (this.canScrollX) {
                this.canScrollY = image.getHeight() > this.getScreenHeight() - this.barSize;
            }

            this.edgeMargin = this.canScrollY && this.canScrollX ? this.barSize : 0;
            this.displayImage = image;
            this.scrollable = this.canScrollX || this.canScrollY;
            // A scrollable image also gets the fit option and drag-to-fit.
            this.interactive = this.scrollable;
            this.rebuildMenu();
            // With false, this only requests a repaint; the menu was just rebuilt above.
            this.onFocusChanged(false);
            return true;
        }
    }

    /**
     * Shows an image without enabling key scrolling. The splash viewer stores it and returns, and
     * paint centers it.
     */
    public final void setImage(Image image) {
        this.image = image;
        if (this.userId == -1) {
            return;
        }
        this.scaledImage = null;
        if (image == null) {
            if (this.titleBar.getItems().length > 0) {
                this.titleBar.setItems(new Component[0]);
            }

            this.displayImage = null;
            ScreenManager.getInstance().requestRepaint();
        } else {
            this.offsetX = image.getWidth() < this.getScreenWidth() ? (this.getScreenWidth() - image.getWidth()) / 2 : 0;
            this.offsetY = image.getHeight() < this.getScreenHeight() ? (this.getScreenHeight() - image.getHeight()) / 2 : 0;
            this.canScrollX = image.getWidth() > this.getScreenWidth();
            this.canScrollY = image.getHeight() > this.getScreenHeight();
            this.edgeMargin = this.canScrollY && this.canScrollX ? this.barSize : 0;
            this.displayImage = image;
            this.scrollable = false;
            if (this.titleBar.getItems() == null) {
                this.titleBar.setItems(new Component[0]);
            }

            this.titleBar.addItem(new FixedIconPainter(this));
        }
    }

    public final void paint(Graphics graphics) {
        if (this.userId == -1) {
            // Anchor 3 is HCENTER|VCENTER, which centers the splash on screen.
            graphics.drawImage(this.image, StyleManager.screenWidth / 2,
                    StyleManager.screenHeight / 2, 3);
        } else {
            try {
                // The buffer is reallocated only when needsRedraw is set. Dropping the old one and
                // collecting garbage first frees its memory before the new allocation.
                if (this.needsRedraw) {
                    this.needsRedraw = false;
                    this.buffer = null;
                    System.gc();
                    this.buffer = Image.createImage(StyleManager.screenWidth, StyleManager.screenHeight);
                }
                super.paint(this.buffer.getGraphics());
                // Anchor 20 is TOP|LEFT.
                graphics.drawImage(this.buffer, 0, 0, 20);
            } catch (Throwable e) {
                super.paint(graphics);
                DebugForm.logError(this, e, e.getMessage());
                this.needsRedraw = true;
            }
        }
    }

    public final void deactivate(boolean force) {
        // Clears ready, so handleKey ignores keys from now on.
        ready = false;
    }

    /**
     * Handles a key code: -5 and 10 trigger the camera, -1/-2 scroll
     * vertically and -3/-4 scroll horizontally.
     */
    public final boolean scroll(int direction) {
        boolean moved = true;
        final ImageViewer self = this;
        boolean changed = true;
        this.needsRedraw = true;
        if (self.userId == -1) {
            return true;
        }
        // Test-and-clear of the busy flag under the monitor. Every exit path below sets it true
        // again.
        synchronized (self.lock) {
            if (!self.lock[0]) {
                return true;
            }
            self.lock[0] = false;
        }
        try {
            if (-5 == direction || 10 == direction) {
                if (!self.ready) {
                    // The capture starts only while the viewer is not ready.
                    CameraController.getInstance().capture();
                }
                synchronized (self.lock) {
                    self.lock[0] = true;
                    return true;
                }
            } else if (!self.ready || !self.scrollable) {
                synchronized (self.lock) {
                    self.lock[0] = true;
                }
                return true;
            } else if (-2 == direction) {
                if (self.image != null && self.canScrollY) {
                    // The lower limit of offsetY is −(image height − viewport height +
                    // edgeMargin), and delta is the room left, capped at scrollStep. E.g. image
                    // 500, viewport 300, margin 10, offset −200: delta 10 gives −210. The next
                    // press gets delta 0 and reports no move.
                    int delta = self.image.getHeight() - self.getScreenHeight() + self.edgeMargin + self.offsetY;
                    if (delta > self.scrollStep) {
                        delta = self.scrollStep;
                    }
                    self.offsetY -= delta;
                    if (delta == 0) {
                        changed = false;
                    }
                }
            } else if (-1 == direction) {
                if (self.image != null && self.canScrollY) {
                    int remaining = self.image.getHeight() - self.getScreenHeight() + self.edgeMargin + self.offsetY;
                    // This works out to −offsetY, the distance back to 0, capped at scrollStep.
                    // E.g. offset −100 with step 72 goes to −28 and then to 0.
                    int delta = self.image.getHeight() - self.getScreenHeight() + self.edgeMargin - remaining;
                    if (delta > self.scrollStep) {
                        delta = self.scrollStep;
                    }
                    self.offsetY += delta;
                    // The first arrival at 0 still counts as a change, so the repaint happens. A
                    // further press at the top reports no move.
                    if (self.offsetY == 0) {
                        if (self.atTop) {
                            changed = false;
                        } else {
                            self.atTop = true;
                        }
                    } else {
                        self.atTop = false;
                    }
                }
            } else if (-4 == direction) {
                if (self.image != null && self.canScrollX) {
                    int delta = self.image.getWidth() - self.getScreenWidth() + self.edgeMargin + self.offsetX;
                    if (delta > self.scrollStep) {
                        delta = self.scrollStep;
                    }
                    self.offsetX -= delta;
                    if (delta == 0) {
                        changed = false;
                    }
                }
            } else if (-3 == direction && self.image != null && self.canScrollX) {
                int remaining = self.image.getWidth() - self.getScreenWidth() + self.edgeMargin + self.offsetX;
                int delta = self.image.getWidth() - self.getScreenWidth() + self.edgeMargin - remaining;
                if (delta > self.scrollStep) {
                    delta = self.scrollStep;
                }
                self.offsetX += delta;
                if (self.offsetX == 0) {
                    if (self.atLeft) {
                        changed = false;
                    } else {
                        self.atLeft = true;
                    }
                } else {
                    self.atLeft = false;
                }
            }

            // A repaint happens only when something changed. Otherwise the caller gets false.
            if (changed) {
                ((Canvas) ScreenManager.getInstance()).repaint();
            } else {
                moved = false;
            }
        } catch (Exception ignored) {
        }
        // The busy flag is cleared even when the body threw, because exceptions are swallowed
        // above.
        synchronized (self.lock) {
            self.lock[0] = true;
        }
        return moved;
    }

    public final boolean handleKey(int key) {
        return this.ready ? this.scroll(key) : false;
    }

    public static ImageViewer getInstance(int screenId) {
        // A new instance replaces the shared one whenever the screen id differs.
        if (instance == null || instance.userId != screenId) {
            instance = new ImageViewer(screenId);
        }
        return instance;
    }

    public static int indexOfType(String type) {
	    if (imageTypes == null) {
	        loadImageTypes();
	    }
	    // Case-insensitive lookup in the configured list. It gives -1 for types that are not
	    // listed.
	    return imageTypes.indexOf(type.toLowerCase());
    }

    public final void onTransition(final BaseScreen2 from, final boolean success, final int mode) {
        NotificationManager.getInstance().tryLock(this.userId);
    }

    public final void onShow(final BaseScreen2 screen, final boolean enabled) {
        // Leaving for any screen other than a viewer or a message list drops the buffer and frees
        // memory. The flag passed to clearSlot is false only for a ConversationScreen.
        if (enabled && !(screen instanceof ImageViewer)
                && !(screen instanceof MessageListScreen)) {
            this.buffer = null;
            System.gc();
            NotificationManager.getInstance().clearSlot(this.userId,
                    !(screen instanceof ConversationScreen));
        }
    }

    public final void drawHScrollbar(Graphics graphics, int x, int y, int width, int contentHeight, int scrollPosition) {
        // Recorded for pointer hit-testing. Here contentHeight is compared with width, so it is
        // the content length along this bar.
        this.hBarY = y;
        graphics.setColor(this.colors[3]);
        graphics.fillRect(x, y, width, this.barSize);
        if (contentHeight > width) {
            graphics.setColor(this.colors[2]);
            graphics.drawRect(x, y, width, this.barSize);
            // The thumb position and length scale with the viewport-to-content ratio. E.g. width
            // 240, content 480, scroll −120: the thumb is 120 long and starts at x+60.
            int thumbX = x + -scrollPosition * width / contentHeight;
            int thumbLen = width * width / contentHeight;
            int end = x + width;
            // Keeps the thumb's end one pixel inside the track.
            if (thumbX + thumbLen >= end) {
                thumbX = end - thumbLen - 1;
            }
            graphics.setColor(this.colors[1]);
            graphics.fillRect(thumbX, y, thumbLen, this.barSize - 1);
            graphics.setColor(this.colors[0]);
            graphics.drawRect(thumbX, y, thumbLen, this.barSize - 1);
            // The thumb is recorded only when content exceeds the track, so otherwise the old
            // values remain.
            this.hBarLeft = thumbX;
            this.hBarLength = thumbLen;
        }
    }

    public final void drawVScrollbar(Graphics graphics, int x, int y, int height, int contentHeight, int scrollPosition) {
        this.vBarLeft = x;
        graphics.setColor(this.colors[3]);
        graphics.fillRect(x, y, this.barSize, height);
        if (contentHeight > height) {
            graphics.setColor(this.colors[2]);
            graphics.drawRect(x, y, this.barSize, height);
            // Same scaling as the horizontal bar, applied along y.
            int thumbY = y + -scrollPosition * height / contentHeight;
            int thumbLen = height * height / contentHeight;
            int end = y + height;
            if (thumbY + thumbLen >= end) {
                thumbY = end - thumbLen - 1;
            }
            graphics.setColor(this.colors[1]);
            graphics.fillRect(x, thumbY, this.barSize - 1, thumbLen);
            graphics.setColor(this.colors[0]);
            graphics.drawRect(x, thumbY, this.barSize - 1, thumbLen);
            this.vBarTop = thumbY;
            this.vBarLength = thumbLen;
        }
    }

    public final void setVideoControl(VideoControl videoControl) {
        this.videoControl = videoControl;
    }

    public final VideoControl getVideoControl() {
        return this.videoControl;
    }

    public final void setPlayer(Player player) {
        this.player = player;
    }

    public final Player getPlayer() {
        return this.player;
    }

    public final void setActive(final boolean active) {
        // true marks the viewer ready and shows the loading message. false clears ready and sets
        // Options (action 20) and Back (42) soft keys.
        this.ready = active;
        if (active) {
            showMessage(Strings
                    .getString(this.userId, Strings.MESSAGE_LOADING));
        } else {
            this.softKeys = new SoftKeyBar(new Link(Strings.getString(this.userId, Strings.LABEL_OPTIONS), new ActionTask(this.userId, 20)),new Link(Strings.getString(this.userId, Strings.LABEL_BACK), new ActionTask(this.userId, 42)));
		}
	}

    public final void showMessage(final String msg) {
        // Writes the message into the shared instance's header, then relayouts this header and
        // repaints.
        instance.headerBar.setItems(new Component[]{new TitleLabel(this.userId, msg)});
        this.headerBar.relayout();
        this.onFocusChanged(false);
    }

    public final void onFocusChanged(boolean focused) {
        if (focused) {
            this.rebuildMenu();
        }
        ScreenManager.getInstance().requestRepaint();
    }

    public final int getPanelHeight() {
        return headerBar.getHeight();
    }

    public final int getScreenHeight() {
        // The viewport is the titleBar container's size, not the full screen, and all centering,
        // scroll limits and drag steps use it.
        return titleBar.getHeight();
    }

    public final int getScreenWidth() {
        return this.titleBar.getWidth();
    }

    /**
     * Shows a saving message screen with empty soft keys and hands the current image to a
     * background ImageFitThread. If starting that thread throws, the previous screen is restored.
     */
    public final void saveImage() {
        this.needsRedraw = true;
        if (this.image != null) {
            this.saving = true;
            final Image ref = this.image;
            ActionTask.showMessageScreen(userId,
                    Strings.getString(userId, Strings.MESSAGE_SAVING), 1,
                    new SoftKeyBar((Link) null, (Link) null), true);

            try {
                final Thread t = new ImageFitThread(this, ref);
                t.start();
            } catch (Exception ignored) {
                AppController.getInstance().restoreScreen(userId);
                AppController.getInstance().refresh();
            }
        }
    }

    /**
     * Call with false before true. Otherwise true restores the default false flags and scrolling
     * stays off.
     */
    private void swapScrollState(boolean activate) {
        if (activate) {
            this.canScrollX = this.savedCanScrollX;
            this.canScrollY = this.savedCanScrollY;
        } else {
            this.savedCanScrollX = this.canScrollX;
            this.savedCanScrollY = this.canScrollY;
            this.canScrollX = false;
            this.canScrollY = false;
        }

    }

    /**
     * Returns to the unscaled picture: the fitted copy is dropped, the scroll flags come back from
     * swapScrollState, and the fit option is offered again.
     */
    public final void resetView() {
        this.saving = false;
        this.scrollable = true;
        this.displayImage = this.image;
        this.pendingReset = false;
        this.scaledImage = null;
        this.interactive = true;
        this.swapScrollState(true);
        AppController.getInstance().refresh();
        this.rebuildMenu();
        this.needsRedraw = true;
    }

    private void rebuildMenu() {
        // mode, imageKey and interactive are read from the shared instance, but pendingReset is
        // read from this object.
        final ImageViewer state = ImageViewer.getInstance(this.userId);
        boolean hasActive = false;
        final boolean editable = state.mode != 4;
        DialogScreen optReload = null, optResume = null, optCapture = null, optReset = null, zoom = null;

        // Each option is a DialogScreen bound to an action number: 22, 38, 21, 44 and 43 in menu
        // order.
        if (editable && state.mode != 2) {
            hasActive = true;
            optReload = new DialogScreen(
                    new ActionTask(this.userId, 22),
                    Strings.getString(this.userId, Strings.LABEL_OPTION_A));
        }
        // Saving is offered only for loaded data that is not cached yet
        if (ConfigManager.getInstance().getBoolean("enableSavingPictures", false)
                && editable && state.mode != 1
                && (imageData != null && (state.imageKey == null || cache
                        .get(state.imageKey) == null))) {
            hasActive = true;
            optResume = new DialogScreen(
                    new ActionTask(this.userId, 38),
                    Strings.getString(this.userId, Strings.LABEL_SAVE_PICTURE));
        }

        // Capturing is offered only while the camera controller is active.
        if (editable && CameraController.getInstance().isActive()) {
            hasActive = true;
            optCapture = new DialogScreen(
                    new ActionTask(this.userId, 21),
                    Strings.getString(this.userId, Strings.LABEL_OPTION_B));
        }

        if (state.interactive) {
            hasActive = true;
            optReset = new DialogScreen(
                    new ActionTask(this.userId, 44),
                    Strings.getString(this.userId, Strings.LABEL_OPTION_C));
        }

        if (this.pendingReset) {
            hasActive = true;
            zoom = new DialogScreen(
                    new ActionTask(this.userId, 43),
                    Strings.getString(this.userId, Strings.LABEL_OPTION_D));
        }

        // The array always has five slots, with null for any option that was left out.
        DialogScreen[] entries = new DialogScreen[]{optReload, optResume, optCapture, optReset, zoom};
        MenuLayer sub = hasActive ? new MenuLayer(entries) : null;
        boolean hasMenu = sub != null;
        // The menu soft key appears only when at least one option exists. Back (42) is always
        // present.
        this.softKeys = new SoftKeyBar(
                hasMenu ? new Link(
                        Strings.getString(userId,
                                Strings.TITLE_MENU), new ContactMenuTask(
                                14, sub, userId)) : null,
                new Link(Strings.getString(userId,
                        Strings.LABEL_BACK), new ActionTask(userId,
                        42)));
    }

    public final void closeImage() {
        // Releases the camera and forgets both images only while the camera is active. A
        // MediaException from the release is ignored.
        if (CameraController.getInstance() != null && CameraController.getInstance().isActive()) {
            try {
                CameraController.getInstance().release(true);
                this.clearImages();
            } catch (MediaException ignored) {
            }
        }
        Object screenObj;
        // When the remembered screen is a ProgressScreen, the target comes from peekScreen, so the
        // viewer does not return to the progress screen.
        if (ImageViewer.currentScreen instanceof ProgressScreen) {
            screenObj = AppController.getInstance().peekScreen(this.userId);
            AppController.pushScreenObject((BaseScreen) screenObj);
        } else {
            AppController
                    .pushScreenObject((BaseScreen) ImageViewer.currentScreen);
        }
        AppController.getInstance().refreshScreen(this.userId, 0);
        // Clears the shared instance, so the next getInstance builds a new viewer.
        releaseMemory();
    }

    /**
     * The viewer's Back key (ActionTask 42).
     */
    public final void showNext() {
        closeImage();
    }

    /**
     * Shows the image at its own size again after a fit (ActionTask 43).
     */
    public final void showPrevious() {
        resetView();
    }

    /**
     * Fits the image to the screen (ActionTask 44).
     */
    public final void toggleFullScreen() {
        saveImage();
    }

    public static void releaseImage() {
        releaseMemory();
    }

    /**
     * Leaves cache, imageTypes and currentScreen untouched.
     */
    public static void releaseMemory() {
        imageData = null;
        instance = null;
        Runtime.getRuntime().gc();
    }

    public static void setCurrentScreen(final BaseScreen2 screen) {
        currentScreen = screen;
    }

    public static BaseScreen2 getCurrentScreen() {
        return currentScreen;
    }

    public final void clear() {
        clearImages();
    }

    public final void clearImages() {
        image = null;
        displayImage = null;
    }

    public final void onResult(final Object result) {
    }

    /**
     * The key is the image link; the file type it names becomes the type the image is saved as.
     */
    public final void setImageKey(final String key) {
        this.imageKey = key;
        if (key != null && key.length() > 0) {
            // The key is parsed as an integer and used as an index into the configured type list.
            // It must be within that list, or elementAt throws.
            final int id = StringUtil.parseInt(this.imageKey);
            this.imageType = (String) imageTypes.elementAt(id);
        }
    }

    public static String getCachedPath(String id) {
        // Same lookup as getCachedValue, giving null when the key is absent.
        return getCachedValue(id);
    }

    public static String getCachedValue(String id) {
        return (String) ImageViewer.cache.get(id);
    }

    public final void setImageType(final String imageType) {
        this.imageType = imageType;
    }

    public static void removeCached(String key) {
        try {
            // Exceptions are swallowed here, so a null key, which Hashtable rejects, does nothing.
            ImageViewer.cache.remove(key);
        } catch (Exception ignored) {
        }
    }

    public final String getImageKey() {
        return this.imageKey;
    }

    public static void putCached(String key, String value) {
        // Hashtable throws on a null key or value.
        ImageViewer.cache.put(key, value);
    }

    public final String getImageType() {
        return this.imageType;
    }

    public final String getExtension() {
        return getImageType();
    }

    public final void onHide() {
        if (this.videoControl != null && !this.snapshotTaken) {
            // Leaving the screen during a camera preview with no snapshot taken sends the Back
            // action.
            Action.dispatch(new ActionTask(this.userId, 42));
        }
        super.onHide();
    }

    public final byte[] takeSnapshot(String format) {
        if (this.videoControl != null) {
            try {
                // Success sets snapshotTaken. A MediaException is logged and gives null, as does a
                // missing video control.
                final byte[] data = this.videoControl.getSnapshot(format);
                this.snapshotTaken = true;
                return data;
            } catch (MediaException e) {
                DebugForm.logError(this, e, e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    public final boolean handlePointerPress(int screenId, int slot, int x, int y) {
        // Regions are tested in order: the bottom soft-key strip, the top title strip, and then
        // the scroll-bar tracks.
        if (this.softKeys != null && y >= StyleManager.screenHeight - SoftKeyBar.barHeight
                && y <= StyleManager.screenHeight - SoftKeyBar.barHeight + SoftKeyBar.barHeight) {
            return this.softKeys.onPointerPressed(screenId, slot, x, y);
        } else if (this.menuContainer != null && y >= 0 && y <= TitleBar.barHeight) {
            return this.menuContainer.onPointerPressed(screenId, slot, x, y);
        } else {
            if (this.canScrollY && x >= this.vBarLeft && x <= this.vBarLeft + this.barSize) {
                // A tap at or above the thumb scrolls up (-1), and a tap at or below its end
                // scrolls down (-2). Taps on the thumb itself fall through.
                if (this.vBarTop >= y) {
                    return this.scroll(-1);
                }
                if (this.vBarTop + this.vBarLength <= y) {
                    return this.scroll(-2);
                }
            }

            if (this.canScrollX && y >= this.hBarY && y <= this.hBarY + this.barSize) {
                // The same rule applies on the horizontal bar: left of the thumb gives -3, right
                // of it gives -4.
                if (this.hBarLeft >= x) {
                    return this.scroll(-3);
                }
                if (this.hBarLeft + this.hBarLength <= x) {
                    return this.scroll(-4);
                }
            }

            // Taps outside every region are still consumed.
            return true;
        }
    }

    public final boolean handlePointerDrag(int screenId, int slot, int x, int y) {
        if (this.softKeys != null && y >= StyleManager.screenHeight - SoftKeyBar.barHeight
                && y <= StyleManager.screenHeight - SoftKeyBar.barHeight + SoftKeyBar.barHeight) {
            return this.softKeys.onPointerPressed(screenId, slot, x, y);
        } else {
            // A drag outside both bar strips runs a fit while interactive, or a reset while a
            // fitted view is pending.
            if ((x < this.vBarLeft || x > this.vBarLeft + this.barSize)
                    && (y < this.hBarY || y > this.hBarY + this.barSize)) {
                if (this.interactive) {
                    this.saveImage();
                } else if (this.pendingReset) {
                    this.resetView();
                }
            }

            return true;
        }
    }

    public final boolean handlePointerRelease(int screenId, int slot, int x, int y) {
        // handleDrag treats its first two arguments as the start point of the drag.
        return this.handleDrag(screenId, slot, x, y);
    }

    private boolean handleDrag(int startX, int startY, int x, int y) {
        int saved = this.scrollStep;

        this.needsRedraw = true;
        // Uses finer steps for drags, e.g. 7 pixels on a 240-wide viewport. The finally block
        // restores the old step on every return path.
        this.scrollStep = 3 * this.getScreenWidth() / 100;

        boolean result;
        try {
            int diff;
            // In the vertical strip, moving up scrolls with -1 and moving down with -2. Horizontal
            // movement maps to -3 and -4 the same way.
            if (this.canScrollY && startX >= this.vBarLeft && startX <= this.vBarLeft + this.barSize) {
                diff = y - startY;
                if (diff < 0) {
                    return this.scroll(-1);
                }

                if (diff > 0) {
                    return this.scroll(-2);
                }
            }

            if (this.canScrollX && startY >= this.hBarY && startY <= this.hBarY + this.barSize) {
                diff = x - startX;
                if (diff < 0) {
                    return this.scroll(-3);
                }

                if (diff > 0) {
                    return this.scroll(-4);
                }
            }

            // False when the start point is on neither bar or there was no movement.
            result = false;
        } finally {
            this.scrollStep = saved;
        }

        return result;
    }

    public final void refresh() {
        super.refresh();
        if (this.userId == -1) {
            // The splash viewer picks the wide or tall splash by orientation.
            this.setImage(StyleManager.getImage(StyleManager.landscape ? "splash_long.png" : "splash.png"));
        } else {
            CameraController.getInstance().toggleTorch();
            // While ready, a pending fit runs again or the view resets, and then showImage
            // recomputes offsets and scroll flags for the current size.
            if (this.ready) {
                if (this.saving) {
                    this.saveImage();
                } else {
                    this.resetView();
                }

                this.showImage(this.image, this.mode);
            }
        }

    }

    /**
     * Package-level accessors. Every ScrollableBag getter returns the same titleBar.
     */
    static Image getDisplayImage(ImageViewer viewer) { return viewer.displayImage; }
    static boolean isPending(ImageViewer viewer) { return viewer.pendingReset; }
    static ScrollableBag getMenuHost(ImageViewer viewer) { return viewer.titleBar; }
    static ScrollableBag getDisplayHost(ImageViewer viewer) { return viewer.titleBar; }
    static Image getScaledImage(ImageViewer viewer) { return viewer.scaledImage; }
    static boolean getCanScrollX(ImageViewer viewer) { return viewer.canScrollX; }
    static ScrollableBag getLayoutHost(ImageViewer viewer) { return viewer.titleBar; }
    static int getOffsetX(ImageViewer viewer) { return viewer.offsetX; }
    static boolean getCanScrollY(ImageViewer viewer) { return viewer.canScrollY; }
    static ScrollableBag getCanvasHost(ImageViewer viewer) { return viewer.titleBar; }
    static int getOffsetY(ImageViewer viewer) { return viewer.offsetY; }
    static boolean isScrollable(ImageViewer viewer) { return viewer.scrollable; }
    static ScrollableBag getSurfaceHost(ImageViewer viewer) { return viewer.titleBar; }
    static ScrollableBag getRootHost(ImageViewer viewer) { return viewer.titleBar; }
    static int getBarSize() { return ImageViewer.barSize; }
    static int getEdgeMargin(ImageViewer viewer) { return viewer.edgeMargin; }
    static Image getImage(ImageViewer viewer) { return viewer.image; }
    static ScrollableBag getTargetHost(ImageViewer viewer) { return viewer.titleBar; }
    static ScrollableBag getOwnerHost(ImageViewer viewer) { return viewer.titleBar; }
    /**
     * The boolean argument is not used by any of these setters: each writes a fixed value, and
     * restoreScrollStateOf always calls swapScrollState(false).
     */
    static boolean clearInteractive(ImageViewer viewer, boolean v) { viewer.interactive = false; return false; }
    static boolean setPendingReset(ImageViewer viewer, boolean v) { return viewer.pendingReset = true; }
    static Image setScaledImage(ImageViewer viewer, Image v) { return viewer.scaledImage = v; }
    static boolean clearScrollable(ImageViewer viewer, boolean v) { viewer.scrollable = false; return false; }
    static void rebuildMenuOf(ImageViewer viewer) { viewer.rebuildMenu(); }
    static void restoreScrollStateOf(ImageViewer viewer, boolean v) { viewer.swapScrollState(false); }
}
