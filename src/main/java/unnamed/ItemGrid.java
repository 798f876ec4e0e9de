package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid component that lays out a collection of items in rows and
 * columns.
 * <p>
 * The grid supports two item types, chosen by {@link #mode}:
 * <ul>
 *   <li><b>0</b> &ndash; Displays images. When animated, each image
 *       is treated as a vertical strip of frames that are shown in
 *       turn.</li>
 *   <li><b>1</b> &ndash; Displays text symbols. Each symbol is
 *       centered horizontally within its cell.</li>
 * </ul>
 * Labels for image items come from a parallel label array.
 * </p>
 */
public final class ItemGrid extends Component {

    // Font used to draw and measure symbol items.
    private static Font font = StyleManager.fontDefault;
    // Spacing applied around each cell; the extra spacing is only
    // added when the stylus is not used.
    private int margin = 3;
    // Text labels associated with each item in the grid; used by
    // {@link #getSelectedLabel()} for image grids.
    private String[] labels;
    // Backing data array for the grid cells: {@link Image}[] in mode 0,
    // {@link String}[] in mode 1.
    private Object[] items;
    // {@code true} when the frames of each item are cycled.
    private boolean animated;
    // Number of animation frames stacked vertically in one item;
    // {@code 1} when not animated.
    private int frameRatio;
    // Current animation frame index (incremented modulo
    // {@link #frameRatio}).
    private int frame;
    // Colour used to fill the grid background when
    // {@link #showBackground} is set.
    private int highlightColor;
    // {@code true} when {@code StyleManager.mode == 0}, i.e. a
    // background fill is painted behind the grid before the cells
    // are drawn.
    private boolean showBackground;
    // Number of columns this grid lays out horizontally.  Computed
    // in {@link #setWidth(int)} from the layout width and the cell
    // width.
    private int columns;
    // Index of the currently selected item in the flat
    // {@link #items} array.
    private int selected = 0;
    // Total number of rows: {@code ceil(itemCount / columns)}.
    private int rows;
    // Number of rows visible on one page.
    private int pageIndex;
    // Index of the first row on the current page (0-based, inclusive).
    private int firstPage = 0;
    // Index of the last row on the current page (0-based, inclusive).
    private int lastPage = 0;
    // Height of the first item image, or 16 if it is not an image.
    private int cellHeight;
    // Width of the first item image, or 16 if it is not an image.
    private int cellWidth;
    // Rendering mode: 0 = image cells, 1 = text symbol cells.
    private int mode;

    /**
     * Creates an image grid with labels.
     *
     * @param themeId  theme ID used for colour resolution
     * @param items    array of {@link javax.microedition.lcdui.Image} objects to display
     * @param labels   array of {@link String} labels (one per image)
     * @param animated ignored; animation is always off
     */
    public ItemGrid(int themeId, Object[] items, String[] labels, boolean animated) {
        // The animated argument is dropped here and false is passed, so grids built through this
        // constructor never animate.
        this(themeId, 0, items, labels, false);
    }

    /**
     * Creates a grid of the given mode without labels.
     *
     * @param themeId  theme ID
     * @param mode     the mode, 0 for images or 1 for symbols
     * @param items    item data (interpretation depends on mode)
     * @param animated ignored; animation is always off
     */
    public ItemGrid(int themeId, int mode, Object[] items, boolean animated) {
        // As with the labelled constructor, false replaces the animated argument; labels stay
        // null, so getSelectedLabel in mode 0 would read a null array.
        this(themeId, mode, items, null, false);
    }

    /**
     * Full constructor.  Initialises cell dimensions from the first
     * item's size, copies the data array, and computes the animation
     * frame ratio.
     *
     * @param themeId     theme ID
     * @param mode        rendering mode (0 or 1)
     * @param items       data array
     * @param labels      label strings (may be {@code null})
     * @param animated    {@code true} to enable frame animation
     */
    private ItemGrid(int themeId, int mode, Object[] items, String[] labels, boolean animated) {
        try {
            // Cell size is taken from the first item only; later items of another size still get
            // their own width and height when painted.
            cellWidth = ((Image) items[0]).getWidth();
            cellHeight = ((Image) items[0]).getHeight();
        }
        catch (Exception ex) {
            // Reached when the first item is not an Image (mode 1 strings) or the array is empty;
            // 16x16 is then used as the nominal cell size.
            cellWidth = 16;
            cellHeight = 16;
        }
        this.labels = labels;
        this.mode = mode;
        // Read once at construction; a later change of StyleManager.mode does not affect this
        // grid's background.
        this.showBackground = StyleManager.mode == 0;
        this.highlightColor = StyleManager.getColor(themeId, 0);
        switch (mode) {
            case 0:
                // The copy is typed by mode, so a wrong element type fails at the store below with
                // an ArrayStoreException rather than at paint time.
                this.items = new Image[items.length];
                // Margins come from configuration with per-mode defaults: 12 for images, 6 for
                // symbols. A mode other than 0 or 1 leaves this.items null and the loop below
                // throws.
                margin = ConfigManager.getInstance().getInt("emoticonMargin", 12);
                break;
            case 1:
                this.items = new String[items.length];
                margin = ConfigManager.getInstance().getInt("symbolMargin", 6);
                break;
        }
        // animated and frameRatio are overwritten on each pass, so the last item decides the frame
        // ratio for the whole grid.
        for (int i = 0; i < items.length; i++) {
            this.items[i] = items[i];
            this.animated = animated;
            if (animated) {
                switch (mode) {
                    case 0:
                        // A strip of frames stacked vertically: a 16x64 image gives 64 / 16 = 4
                        // frames. An image shorter than it is wide gives 0, which later divides by
                        // zero in paint.
                        this.frameRatio = ((Image) items[i]).getHeight() / ((Image) items[i]).getWidth();
                        break;
                    case 1:
                        this.frameRatio = 1;
                }
                continue;
            }
            this.frameRatio = 1;
        }
    }

    /**
     * Computes the column count for the given container width.
     * <p>
     * The column count is computed by dividing the container width by
     * the cell size, which is {@link #cellWidth} plus 1 pixel and the margin.  When
     * the stylus is <em>not</em> used, an additional
     * {@code 2 * margin} is reserved per cell.
     * </p>
     * <p>The row count is then {@code ceil(items.length / columns)}.</p>
     *
     * @param width the available container width in pixels
     */
    public final void setWidth(int width) {
        // Each cell takes the step paint advances by: its width, 1 pixel and margin; without a
        // stylus 2 * margin is added. Example: cellWidth 16, margin 12, no stylus: 29 + 24 = 53,
        // so a width of 240 gives 4 columns.
        int cellW = this.cellWidth + 1 + this.margin;
        if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
            cellW += 2 * this.margin;
        }
        // A width narrower than one cell gives 0 columns, and the division on the next line then
        // throws ArithmeticException.
        this.columns = width / cellW;
        // Ceiling division: 11 items in 5 columns gives 2 full rows, plus 1 for the remainder, so
        // 3.
        this.rows = this.items.length / this.columns;
        if (this.items.length % this.columns != 0) {
            ++this.rows;
        }
        super.setWidth(width);
    }

    /**
     * Returns the total pixel height of all rows.
     * <p>The final {@code + 2} and, when the stylus is not used, an
     * extra {@code 2 * margin} are added to the row heights.</p>
     *
     * @return total content height in pixels
     */
    public final int getHeight() {
        // Uses the uniform row height from getCellHeight, not the per-item heights paint uses, so
        // mixed-size images can overflow this height.
        int height = this.getCellHeight() * this.rows + 2;
        if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
            height += 2 * this.margin;
        }
        return height;
    }

    /**
     * Paints the grid background and all cells.
     * <p>
     * The algorithm iterates over rows and columns, computing each
     * cell's pixel position from the accumulated offsets.  A row
     * stops at the last item.  For each cell:
     * </p>
     * <ul>
     *   <li>If selected, a 1-pixel rectangle outline is drawn around
     *       the cell.</li>
     *   <li>If animated, only the current frame is painted by clipping
     *       to the cell and shifting the item up by the frame offset;
     *       the frame counter is advanced and a repaint is scheduled
     *       after 100&nbsp;ms.</li>
     * </ul>
     * <p>After painting the grid, {@link #paintOverlay(Graphics)}
     * draws any overlay content.</p>
     *
     * @param graphics the current drawing context
     */
    public final void paint(Graphics graphics) {
        if (this.showBackground) {
            graphics.setColor(this.highlightColor);
            // The fill uses getHeight(), so it covers the whole content height rather than only
            // the visible page.
            graphics.fillRect(this.left, this.top, this.getWidth(), this.getHeight());
        }
        if (this.items != null) {
            this.paintBackground(graphics);
            // rowGap and colGap are running offsets from posY and posX; each starts at 1, plus
            // margin without a stylus, leaving room for the 1-pixel outline.
            int rowGap = 1;
            if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                rowGap += this.margin;
            }
            int w = 0;
            int h = 0;
            // The same offset arithmetic is repeated in onPointerPressed; the two must stay in step
            // or taps will select cells other than the ones drawn.
            for (int i = 0; i < this.rows; ++i) {
                int colGap = 1;
                if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                    colGap += this.margin;
                }
                for (int j = 0; j < this.columns; ++j) {
                    int pos = j + i * this.columns;
                    // The last row may be partial; stop there so no index past the end of items is
                    // read.
                    if (pos > this.items.length - 1) {
                        break;
                    }
                    switch (this.mode) {
                        case 0:
                            w = ((Image) this.items[pos]).getWidth();
                            // Height of one frame: the image height divided by frameRatio, which
                            // is 1 when not animated.
                            h = ((Image) this.items[pos]).getHeight() / this.frameRatio;
                            break;
                        case 1:
                            w = StyleManager.symbolWidth;
                            h = ItemGrid.font.getHeight() / this.frameRatio;
                    }
                    int posX = this.left + colGap + 1;
                    int posY = this.top + rowGap + 1;
                    int cellGap = 0;
                    if (this.mode == 1) {
                        // Centres the symbol in a cell of symbolWidth: a 10-pixel string in a
                        // 16-pixel cell gives an offset of 3.
                        cellGap = (StyleManager.symbolWidth - ItemGrid.font.stringWidth((String) this.items[pos])) / 2;
                    }
                    if (pos == this.selected) {
                        graphics.setColor(0);
                        // The outline sits one pixel outside the cell on every side; drawRect
                        // spans w + 2 pixels, within the step setWidth counts per cell.
                        graphics.drawRect(posX - 1, posY - 1, w + 1, h + 1);
                    }
                    graphics.setColor(0);
                    if (this.animated) {
                        // clipRect narrows the clip and is never restored in this method, so every
                        // later cell and paintOverlay draw inside the intersection.
                        graphics.clipRect(posX, posY, w + this.margin, h + this.margin);
                        switch (this.mode) {
                            case 0:
                                // Shifting the strip up by frame * h puts the current frame in the
                                // clipped cell. Anchor 20 is TOP|LEFT.
                                graphics.drawImage((Image) this.items[pos], posX, posY - this.frame * h, 20);
                                break;
                            case 1:
                                graphics.drawString((String) this.items[pos], posX + cellGap, posY - this.frame * h, 20);
                        }
                        // The frame advances once per painted cell, not once per paint, so
                        // neighbouring cells show different frames.
                        this.frame = (this.frame + 1) % this.frameRatio;
                        // Keeps the animation running by asking for another paint 100 ms later.
                        ScreenManager.getInstance().scheduleRepaint(100);
                    } else {
                        switch (this.mode) {
                            case 0:
                                graphics.drawImage((Image) this.items[pos], posX, posY, 20);
                                break;
                            case 1:
                                graphics.drawString((String) this.items[pos], posX + cellGap, posY, 20);
                        }
                    }
                    // Advance by the cell width, 1 pixel and margin; without a stylus a further 2
                    // * margin is added, matching the paint start offset.
                    colGap += w + 1 + this.margin;
                    if (ConfigManager.getInstance().getBoolean("isStylusUsed", true)) continue;
                    colGap += 2 * this.margin;
                }
                // Row advance uses h of the last cell drawn in the row, so rows assume equal
                // heights.
                rowGap += h + 1 + this.margin;
                if (ConfigManager.getInstance().getBoolean("isStylusUsed", true)) continue;
                rowGap += 2 * this.margin;
            }
            this.paintOverlay(graphics);
        }
    }

    /**
     * Moves the cursor in the given direction.
     * <ul>
     *   <li>{@code -2} (down): move forward by one row
     *       ({@code columns} cells).  If the result exceeds the last
     *       cell, {@code columns * rows} is subtracted.</li>
     *   <li>{@code -1} (up): move backward by one row
     *       ({@code columns} cells).  If negative,
     *       {@code columns * rows} is added.</li>
     *   <li>{@code -4}: move forward by one cell.  If past the end,
     *       wrap to cell 0.</li>
     *   <li>{@code -3}: move backward by one cell.  If negative, wrap
     *       to the last cell.</li>
     * </ul>
     * <p>After the move, a cursor outside [0, items.length-1] is set
     * to the last cell.</p>
     *
     * @param direction direction constant: {@code -1} up,
     *                  {@code -2} down, {@code -3} step-back,
     *                  {@code -4} step-forward
     * @return {@code true} if the cursor moved to a different row
     */
    public final boolean moveSelection(int direction) {
        // previous is kept to detect a row change after the move.
        int previous = this.selected;
        boolean changed = true;
        switch (direction) {
            case -4:
                ++this.selected;
                if (this.selected > this.items.length - 1) {
                    this.selected = 0;
                }
                break;
            case -3:
                --this.selected;
                if (this.selected < 0) {
                    this.selected = this.items.length - 1;
                }
                break;
            case -2:
                this.selected += this.columns;
                if (this.selected > this.items.length - 1) {
                    // Wrapping down subtracts columns * rows, which can go negative when the last
                    // row is partial; the clamp below then moves the cursor to the last item.
                    this.selected -= this.columns * this.rows;
                }
                break;
            case -1:
                this.selected -= this.columns;
                if (this.selected < 0) {
                    // Wrapping up can land past the end in a partial last row; the clamp below
                    // catches that too.
                    this.selected += this.columns * this.rows;
                }
        }
        // Any result outside the item range ends on the last item rather than being rejected.
        if (this.selected < 0 || this.selected > this.items.length - 1) {
            this.selected = this.items.length - 1;
        }
        // Row comparison by integer division; columns must be non-zero here, as setWidth is
        // expected to have run.
        if (previous / this.columns == this.selected / this.columns) {
            changed = false;
        }
        return changed;
    }

    /**
     * Advances or retreats the page when the cursor crosses a page
     * boundary.  If the cursor is past the last visible row, the page
     * scrolls forward by one; if it is before the first visible row,
     * the page scrolls backward by one.  When the cursor sits at the
     * start of the last visible row, the page moves by {@code pageStep}.
     *
     * @param y        the visible height used to compute the number of
     *                 rows on a page
     * @param pageStep {@code 1} to scroll down, {@code -1} to scroll
     *                 up, any other value for no step
     * @return {@code true} if the page may have changed
     */
    public final boolean updatePage(int y, int pageStep) {
        // Rows per page are recomputed from the visible height on every call: 100 pixels with
        // 20-pixel rows gives 5 rows.
        this.pageIndex = y / this.getCellHeight();
        this.lastPage = this.firstPage + this.pageIndex - 1;
        // Compares an item index with the first index of the last visible row, so any cell after
        // that row's first cell counts as past the page.
        if (this.selected > this.lastPage * this.columns) {
            ++this.firstPage;
            ++this.lastPage;
            return true;
        }
        if (this.selected < this.firstPage * this.columns) {
            --this.firstPage;
            --this.lastPage;
            return true;
        }
        // Reached only when the cursor is exactly on the first cell of the last visible row;
        // pageStep then decides the scroll.
        if (this.selected != this.lastPage * this.columns && this.selected >= this.firstPage * this.columns) {
            // cursor is within the current page -- no need for paging
            return false;
        }
        if (pageStep == 1) {
            ++this.firstPage;
            ++this.lastPage;
        } else if (pageStep == -1) {
            --this.firstPage;
            --this.lastPage;
        }
        return true;
    }

    /**
     * Checks whether the current selection is outside the visible page
     * bounds and resets the page if necessary.
     * <p>If the cursor is past the last visible row, the page is set
     * to end at the last row; if before the first, the page is set to
     * start from row 0.</p>
     *
     * @return {@code 1} if the page was moved to the bottom,
     *         {@code 2} if moved to the top, {@code 0} if the
     *         selection is within bounds
     */
    public final int checkPageBounds() {
        if (this.selected > this.lastPage * this.columns) {
            // Sets lastPage to rows, one past the last 0-based row index, so firstPage becomes
            // rows - pageIndex.
            this.lastPage = this.rows;
            this.firstPage = this.lastPage - this.pageIndex;
            return 1;
        }
        if (this.selected < this.firstPage * this.columns) {
            this.firstPage = 0;
            // Back to the top: the page shows rows 0 to pageIndex - 1.
            this.lastPage = this.firstPage + this.pageIndex - 1;
            return 2;
        }
        return 0;
    }

    /**
     * Returns the text label for the currently selected item.
     * <p>For symbol grids (mode 1), the label is the item string
     * itself.  Otherwise the label is taken from the parallel
     * {@link #labels} array by the selected index.</p>
     *
     * @return the label string of the selected item
     */
    public final String getSelectedLabel() {
        switch (this.mode) {
            case 1:
                // For symbol grids the label is the item string itself, so no labels array is
                // needed.
                return (String) this.items[this.selected];
        }
        // Requires labels to be non-null with an entry at the selected index.
        return this.labels[this.selected];
    }

    /**
     * Returns the height of a single row.
     * <p>The computation depends on the mode:</p>
     * <ul>
     *   <li>Image grids: height of the first image {@code + 2}.</li>
     *   <li>Symbol grids: {@code font.getHeight() + 2}.</li>
     * </ul>
     * <p>When the stylus is not used, {@code 2 * margin} is added.</p>
     *
     * @return row height in pixels
     */
    public final int getCellHeight() {
        int extra = 0;
        if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
            // Shift by one doubles margin, matching the 2 * margin used in setWidth and getHeight.
            extra = margin << 1;
        }
        int height2;
        switch (this.mode) {
            case 0:
                // Mode 0 reads items[0] as an Image; an empty array throws here.
                height2 = extra + (((Image) items[0]).getHeight() + 2);
                break;
            case 1:
                height2 = extra + (ItemGrid.font.getHeight() + 2);
                break;
            default:
                height2 = 0;
        }
        return height2;
    }

    /**
     * Hit-tests a pointer position and, if a cell was hit, updates
     * {@link #selected} to that cell's index.
     * <ul>
     *   <li><b>Stylus mode</b> (isStylusUsed = true): the tap area
     *       for each cell is the exact bounding rectangle
     *       {@code (cellX, cellY, cellX+cellW, cellY+cellH)}.</li>
     *   <li><b>Non-stylus mode</b>: the tap area is expanded on each
     *       side by {@code margin + margin / 2}.</li>
     * </ul>
     *
     * @param x0 unused
     * @param y0 unused
     * @param x the pointer x-coordinate
     * @param y the pointer y-coordinate
     * @return {@code true} if a cell was hit and selected, {@code false}
     *         if the tap landed outside all cells
     */
    public final boolean onPointerPressed(int x0, int y0, int x, int y) {
        int rowGap = 1;
        if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
            rowGap += this.margin;
        }
        int h = 0;
        for (int i = 0; i < this.rows; ++i) {
            int colGap = 1;
            if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                colGap += this.margin;
            }
            for (int j = 0; j < this.columns; ++j) {
                int pos = j + i * this.columns;
                if (pos > this.items.length - 1) {
                    break;
                }
                int w = 0;
                switch (this.mode) {
                    case 0:
                        w = ((Image) this.items[pos]).getWidth();
                        h = ((Image) this.items[pos]).getHeight() / this.frameRatio;
                        break;
                    case 1:
                        w = StyleManager.symbolWidth;
                        h = ItemGrid.font.getHeight() / this.frameRatio;
                }
                int posX = this.left + colGap + 1;
                int posY = this.top + rowGap + 1;
                // The stylus flag is read again for every cell; it is assumed not to change during
                // the loop.
                if (ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                    if (x < posX || x > posX + w || y < posY || y > posY + h) {
                        colGap += w + 1 + this.margin;
                        // Inside the stylus branch this check always continues, so the 2 * margin
                        // step below it is never reached.
                        if (ConfigManager.getInstance().getBoolean("isStylusUsed", true)) continue;
                        colGap += 2 * this.margin;
                        continue;
                    }
                    this.selected = pos;
                    return true;
                }
                // Without a stylus the hit box grows by 1.5 * margin on every side: margin 12
                // gives 18 pixels, so boxes of neighbours can overlap and the first in row order
                // wins.
                if (x < posX - this.margin - this.margin / 2 || x > posX + w + 1 * this.margin + this.margin / 2 || y < posY - this.margin - this.margin / 2 || y > posY + h + 1 * this.margin + this.margin / 2) {
                    colGap += w + 1 + this.margin;
                    if (ConfigManager.getInstance().getBoolean("isStylusUsed", true)) continue;
                    colGap += 2 * this.margin;
                    continue;
                }
                this.selected = pos;
                return true;
            }
            // Row advance uses h of the last cell tested in the row, as paint does.
            rowGap += h + 1 + this.margin;
            if (ConfigManager.getInstance().getBoolean("isStylusUsed", true)) continue;
            rowGap += 2 * this.margin;
        }
        return false;
    }

    /**
     * Selects the cell under the pointer; same as onPointerPressed.
     */
    public final boolean selectAt(int x0, int y0, int x, int y) {
        return this.onPointerPressed(x0, y0, x, y);
    }
}
