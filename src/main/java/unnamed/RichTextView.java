package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Word-wrapped text view whose link-like elements (types 3, 4 and 6) can be stepped through with
 * up/down keys or picked by pointer; layout and paint share the cached lines array under lock.
 */
public final class RichTextView extends TextItem implements ItemControls {
    private int lineHeight;                     // height of a line of text in pixels
    private int contentHeight;             // total height of the word wrapped text in pixels
    private int firstVisibleLine;           // first line to show within view
    private int lastVisibleLine;            // last line to show within view
    private int caretStart = 0;
    private Metrics[][] lines;                  // contains the text in word wrapped format broken down into metrics for caching
    private Object lock = new Object();
    private int lineCount;                    //  number of lines in lines []

    private boolean wrapEnabled = true;        // if false the text is not scrolled
    // yOffset is the distance from the top of the view area to the top of the first visible line,
    // scrollPosition is the offset of the view area within the text
    private int yOffset;
    private int scrollPosition;

    private boolean overflows;                         // true if there is too much text to fit
    private int styleId;

    private boolean dirty = false;                // set by markDirty, passed on to layoutText

    private boolean selectable = false;        // if true, the selectable elements of the text can be selected
    private int selectableCount = 0;           // total number of selectable elements in the text

    private int selectedIndex = -1;             // index of the selected element within selectableElements, -1 if none

    private Vector selectableElements; // all the selectable elements in this text view


    public RichTextView(int styleId) {
        super();
        this.styleId = styleId;
    }

    public final void setText(String text) {
        synchronized (lock) {
            super.setText(text);
            // Dropping the cached lines makes paint skip drawing until the next layout rebuilds
            // them for the new text.
            lines = null;
        }
    }

    public final void setFont(Font font) {
        super.setFont(font);
        lineHeight = font.getHeight();
    }

    public final void markDirty(boolean mark) {
        dirty = true;
    }

    public final void enableSelection(boolean isClient) {
        selectable = true;
    }

    public final void setEmphasized(boolean mark) {
        markDirty(mark);
    }

    /**
     * With autoHeight the view grows to hold all its lines instead of scrolling them.
     */
    public final void setAutoHeight(boolean fit) {
        autoHeight = fit;
    }

    public final void setWrap(boolean fit) {
        setAutoHeight(fit);
    }

    public final void setWrapEnabled(boolean fit) {
        setAutoHeight(fit);
    }

    public final void setWrapText(boolean fit) {
        setAutoHeight(fit);
    }

    public final void setWrapping(boolean fit) {
        setAutoHeight(fit);
    }

    public final void setWordWrap(boolean fit) {
        setAutoHeight(fit);
    }

    public final void setMultiline(boolean fit) {
        setAutoHeight(fit);
    }

    public final void setTransparent(boolean fit) {
        setAutoHeight(fit);
    }

    // The callers' names for the text colour
    public final void setBackgroundColor(int color) {
        setTextColor(color);
    }

    public final void setLineHeight(int color) {
        setTextColor(color);
    }

    public final int getContentHeight() {
        return contentHeight;
    }

    public final String getSelectedText() {
        // Valid indices are 0..selectableCount-1; -1 (nothing selected) and indices left over from
        // an earlier, longer text both return null.
        if (selectedIndex < 0 || selectedIndex > (selectableCount - 1)) {
            return null;
        } else {
            String url = null;
            Metrics metrics = (Metrics) selectableElements.elementAt(selectedIndex);
            // For a selectable element getMinHeight holds its line index, so the draw position
            // below is line index times lineHeight.
            int y = metrics.getMinHeight();      // startLine

            // The window reaches one line above the view top so a line that is only partly
            // scrolled off still counts as visible.
            int upperLimit = clipTop - lineHeight;
            int lowerLimit = clipTop + clipHeight;      //includes lineHeight

            // get the draw position (Y) for the start of the line
            int yPos = top + paddingTop + yOffset + (lineHeight * y);

            // only if the element is within the viewport
            if ((yPos >= upperLimit) && (yPos <= lowerLimit)) {
                int elementStart = metrics.getWidth();
                int elementEnd = metrics.getMaxWidth();
                int elementType = metrics.getWeight();

                // Type 0 yields null; any other type returns the text range from getWidth to the
                // extended end that layoutText stores with setMaxWidth.
                if (elementType != 0) {
                    url = text.substring(elementStart, elementEnd);
                }
                // Type 6 also makes the controller show its overlay, as a side effect of reading
                // the text.
                if (elementType == 6) {
                    AppController controller = AppController.getInstance();
                    controller.setOverlayVisible(true);
                }
            }
            return url;
        }
    }

    public final void relayout() {
        // The wrap width must be set before layoutText runs, because wrapping is done against
        // innerWidth.
        innerWidth = width - paddingLeft - paddingRight;

        // With autoHeight the item grows to fit every line, so all lines are visible and nothing
        // scrolls.
        if (autoHeight) {
            layoutText(text, dirty || selectable);
            contentHeight = lineCount * lineHeight;
            innerHeight = contentHeight;
            height = innerHeight + paddingTop + paddingBottom;

            firstVisibleLine = 0;
            lastVisibleLine = lineCount - 1;
            yOffset = 0;
        } else {
            // With a fixed height, innerHeight comes from height and the text may be larger
            // or smaller than the box.
            innerHeight = height - paddingTop - paddingBottom;

            if (text != null && innerWidth > 0) {
                layoutText(text, dirty || selectable);

                int originalScrollPosition = scrollPosition;

                contentHeight = lineCount * lineHeight;
                overflows = (contentHeight > innerHeight);

                int scrollY = 0;

                if (!wrapEnabled) {
                    scrollPosition = 0;
                } else {
                    if (!overflows) {
                        scrollPosition = 0;

                        // Content shorter than the box: 1 shifts it by half the difference and 2
                        // by the full difference. Both values are negative, which pushes the text
                        // down. For example, content 40 and box 100 give scrollY -30 for mode 1
                        // and -60 for mode 2.
                        switch (offsetY) {
                            case 1:
                                scrollY = (contentHeight - innerHeight) / 2;
                                break;

                            case 2:
                                scrollY = contentHeight - innerHeight;
                                break;
                        }
                    } else {
                        // The clamp takes 0 as its value, so scrollPosition ends up at its lower
                        // bound and overflowing text always starts at the top.
                        scrollPosition = StringUtil.clamp(0, 0, contentHeight - innerHeight);
                        scrollY = scrollPosition;
                    }
                }

                // determine the first and last visible lines
                firstVisibleLine = lineForY(scrollY);
                // innerHeight - 1 picks the line holding the last visible pixel. Example:
                // lineHeight 10 and innerHeight 30 at scrollY 0 give lines 0 to 2, not 3.
                lastVisibleLine = lineForY(scrollY + innerHeight - 1);

                // yOffset is the difference between the top of the viewable area and the top of
                // the first visible line
                yOffset = (firstVisibleLine * lineHeight) - scrollY;

                if (scrollPosition != originalScrollPosition) {
                }
            }
        }
    }

    public final void paint(Graphics g) {
        synchronized (lock) {
            // lines is null between setText and the next layout; this check stops paint from
            // indexing a stale or missing array.
            if (((text != null) && (lines != null) && (innerWidth > 0))) {
                int startX = left + paddingLeft;

                int startY = top + paddingTop;

                beginPaint(g);
                // Clipping to the inner box hides parts of lines that extend past the padding when
                // yOffset is non-zero.
                g.clipRect(startX, startY, this.innerWidth, this.innerHeight);

                int upperLimit = clipTop - lineHeight;
                int lowerLimit = clipTop + clipHeight;      //includes lineHeight

                // y contains the draw position for the start of line
                int y = startY + yOffset;

                int x = startX;

                // set the default text color
                g.setColor(textColor);
                g.setFont(font);

                for (int i = firstVisibleLine; i <= lastVisibleLine; i++) {
                    // Alignment 1 centres and 2 right-aligns; the line width is the sum of its
                    // element widths, which getMaxHeight holds here.
                    if ((offsetX == 1) || (offsetX == 2)) {
                        int lineWidth = 0;

                        for (int h = 0; h < lines[i].length; h++) {
                            lineWidth += lines[i][h].getMaxHeight();      // width;
                        }

                        if (offsetX == 1) {
                            x += (innerWidth - lineWidth) / 2;
                        } else if (offsetX == 2) {
                            x += innerWidth - lineWidth;
                        }
                    }

                    for (int j = 0; j < lines[i].length; j++) {
                        Metrics elementMetrics = lines[i][j];

                        // only draw if the element is within the viewport
                        if ((y >= upperLimit) && (y <= lowerLimit)) {
                            // Drawing uses the text passed in at this moment. If the text changed
                            // after layout, the offsets may not fit; drawElement catches and logs
                            // that exception.
                            drawElement(text, g, elementMetrics, x, y + StyleManager.noneMode, this);
                        }
                        x += elementMetrics.getMaxHeight();    // width;
                    }
                    y += lineHeight;
                    // x goes back to the left edge for each line, so the alignment shift is worked
                    // out per line.
                    x = startX;
                }
                endPaint(g);
            }
        }
    }

    // draws a single element of the text at the given position, depending on its type
    private static void drawElement(String text, Graphics g, Metrics metrics, int x, int y, RichTextView view) {
        try {
            switch (metrics.getWeight()) {
                case 1:
                    g.setColor(view.textColor);
                    // getWidth and getHeight are the start and end offsets, so the second argument
                    // is the length.
                    g.drawSubstring(text, metrics.getWidth(), metrics.getHeight() - metrics.getWidth(), x, y,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 2: {
                    Image image = Emoticons.getInstance(view.styleId).getImage(text, metrics.getWidth(),
                            metrics.getHeight());
                    if (image != null) {
                        g.drawImage(image, x,
                                y + (Math.max(g.getFont().getHeight(), image.getHeight()) - image.getHeight() + 1) / 2,
                                Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    // no image available, draw the text instead
                    g.setColor(view.textColor);
                    g.drawSubstring(text, metrics.getWidth(), metrics.getHeight() - metrics.getWidth(), x, y,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                }

                case 3:
                    if (view.selectable) {
                        // getSpacing holds the index of the selectable element this piece belongs
                        // to, so every piece of a multi-piece link is highlighted together.
                        if (view.focused && metrics.getSpacing() == view.selectedIndex) {
                            g.setColor(0, 0, 255);
                            int underlineY = y + g.getFont().getBaselinePosition() + 1 + StyleManager.underlineUrl;
                            g.drawLine(x, underlineY, x + metrics.getMaxHeight(), underlineY);
                        } else {
                            g.setColor(view.textColor);
                            int underlineY = y + g.getFont().getBaselinePosition() + 1 + StyleManager.underlineUrl;
                            g.drawLine(x, underlineY, x + metrics.getMaxHeight(), underlineY);
                        }
                    } else {
                        g.setColor(view.textColor);
                    }
                    g.drawSubstring(text, metrics.getWidth(), metrics.getHeight() - metrics.getWidth(), x, y,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 4:
                    if (view.selectable) {
                        if (view.focused && metrics.getSpacing() == view.selectedIndex) {
                            g.setColor(0, 255, 255);
                            g.fillRect(x, y, metrics.getMaxHeight(), metrics.getDrawHeight());
                            g.setColor(0, 0, 255);
                        } else {
                            g.setColor(view.textColor);
                            int underlineY = y + g.getFont().getBaselinePosition() + 1 + StyleManager.underlineUrl;
                            g.drawLine(x, underlineY, x + metrics.getMaxHeight(), underlineY);
                        }
                    } else {
                        g.setColor(view.textColor);
                    }
                    g.drawSubstring(text, metrics.getWidth(), metrics.getHeight() - metrics.getWidth(), x, y,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 6: {
                    Emoticons.getInstance(view.styleId);
                    Image image = Emoticons.getIcon(view.focused && metrics.getSpacing() == view.selectedIndex);
                    g.drawImage(image, x,
                            y + (Math.max(g.getFont().getHeight(), image.getHeight()) - image.getHeight() + 1) / 2,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
            DebugForm.logError("drawElement", e,
                    "probably because the text changed and we're trying to draw the previous text...");
        }
    }

    // determine the line that is at a specified Y coordinate

    private int lineForY(int y) {
        int result;

        if (y <= 0) {
            result = 0;
        } else if (y >= (lineCount * lineHeight)) {
            result = lineCount - 1;
        } else {
            result = y / lineHeight;
        }

        return result;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    private void layoutText(String text, boolean antiAliased) {
        // Empty text keeps the earlier lines, lineCount and selection data unchanged.
        if (!"".equals(text)) {
            lines = StringUtil.wrapText(styleId, text, font, innerWidth, antiAliased);
            if (lines != null) {
                int countIndex = -1;
                int previousId = 0;

                selectableElements = new Vector();

                // identify the selectable items in the text
                for (int i = 0; i < lines.length; i++) {    // loop through all lines
                    for (int j = 0; j < lines[i].length; j++) {     // loop through the text elements in this line
                        Metrics metrics = lines[i][j];
                        int id = metrics.getWeight();

                        boolean selectableElement = (id == 4
                                || id == 3
                                || id == 6);

                        if (selectableElement) {
                            // Adjacent pieces of the same selectable type are merged into one
                            // element. The first piece becomes the element and its end (maxWidth)
                            // is pushed out by each later piece's length. A non-selectable piece
                            // between two pieces of the same type starts a new element.
                            if (previousId != id) {
                                selectableElements.addElement(metrics);
                                countIndex++;
                                metrics.setMaxWidth(metrics.getHeight());
                            } else {
                                // same type as the previous element: extend the selectable element
                                Metrics element = (Metrics) selectableElements.elementAt(countIndex);
                                element.setMaxWidth(element.getMaxWidth()
                                        + (metrics.getHeight() - metrics.getWidth()));
                            }

                            // each element remembers the index of the selectable element it belongs to
                            metrics.setSpacing(countIndex);
                        }
                        previousId = id;
                    }
                }

                // countIndex starts at -1, so text with no selectable pieces gives a count of 0.
                selectableCount = countIndex + 1;

                // Setting the lineHeight to the word wrapped lines
                if (antiAliased) {
                    // Only in this mode can inline elements be taller than the font, so the line
                    // height grows to the tallest element.
                    lineHeight = Math.max(font.getHeight(), StringUtil.maxElementHeight(lines));
                } else {
                    lineHeight = font.getHeight();
                }

                lineCount = lines.length;
            }
        }
    }

    public final boolean isAvailable(int code) {
        // Up and down keys are used only while selectable elements exist; otherwise they go to the
        // container.
        if (selectable && selectableCount > 0) {        // only if the text has selectable elements
            switch (code) {
                case -1:
                    return handleUpKey();

                case -2:
                    return handleDownKey();
            }
        }
        return false;
    }

    public final boolean isBlocked(int code) {
        return false;
    }

    private boolean handleUpKey() {
        boolean handled = false;

        Metrics selectedElement = null;

        if (selectedIndex > 0) {
            selectedElement = (Metrics) selectableElements.elementAt(selectedIndex - 1);
        }

        if (selectedElement != null) {
            int element = selectedElement.getMinHeight();

            int upperLimit = clipTop - lineHeight;
            int lowerLimit = clipTop + clipHeight;      //includes lineHeight

            // get the draw position (Y) for the start of the line
            int yPos = top + paddingTop + yOffset + (lineHeight * element);

            // only if the element is within the viewport
            if ((selectedIndex > 0) && (yPos >= upperLimit) && (yPos <= lowerLimit)) {
                selectedIndex--;     // select the previous element
                handled = true;
            }
        }
        return handled;
    }

    private boolean handleDownKey() {
        boolean handled = false;

        Metrics selectedElement = null;

        if ((selectedIndex + 1) < (selectableElements.size())) {
            selectedElement = (Metrics) selectableElements.elementAt(selectedIndex + 1);
        }

        if (selectedElement != null) {
            int startY = selectedElement.getMinHeight();      // startLine

            int upperLimit = clipTop - lineHeight;
            int lowerLimit = clipTop + clipHeight;          //includes lineHeight

            // get the draw position (Y) for the start of the line
            int yPos = top + paddingTop + yOffset + (lineHeight * startY);

            // only if the element is within the viewport
            if ((selectedIndex < (selectableCount - 1)) && (yPos >= upperLimit) && (yPos <= lowerLimit)) {
                selectedIndex++;    // select the next element
                handled = true;
            }
        }
        return handled;
    }


    public final boolean handlePointer(int px, int py) {
        boolean handled = false;
        int previousSelection = selectedIndex;
        // Any press clears the selection first; a miss on every element leaves it at -1.
        selectedIndex = -1;

        for (int i = 0; i < selectableElements.size(); i++) {
            Metrics metrics = (Metrics) selectableElements.elementAt(i);
            if (metrics != null) {
                // check if the y component of the click is between the top of
                // the element and its bottom, then check if the x component of the
                // click event is between the start and end of the element
                int linklineY = metrics.getMinHeight();
                int startY = top + paddingTop + yOffset + (lineHeight * linklineY);
                // getMinWidth is the element's x within the line, offset by the global item left
                // margin rather than by this view's origin.
                int startX = metrics.getMinWidth() + StyleManager.itemLeft;
                int width = metrics.getMaxHeight();

                if ((px >= startX) && (px <= (startX + width))
                        && (py >= startY) && (py <= (startY + lineHeight))) {

                    selectedIndex = i;
                    break;
                }
            }
        }

        if (selectedIndex != -1) {
            // an element only counts as handled when it was already selected before
            if (selectedIndex == previousSelection) {
                handled = true;
            }
        }
        return handled;
    }

    public final boolean isSelectable() {
        return false;
    }

    public final boolean isEnabled() {
        // Calling this selects the last element as a side effect, even though it always returns
        // false.
        selectedIndex = selectableCount - 1;
        return false;
    }

    public final boolean hasContent() {
        // Calling this selects the first element as a side effect, even though it always returns
        // false.
        selectedIndex = 0;
        return false;
    }

    public final void reset() {
        selectedIndex = -1;
    }

    public final void refresh() {
        selectedIndex = -1;
    }
}
