/*
 * Multi-line keypad text input that wraps its text into lines and shows a two-line window with a
 * scroll bar. Each edit (appendChar, handleDigit, handleClear, insertText) calls wrapText, which
 * rebuilds lineStarts/lineLengths and then calls updateVisibleLines to move firstLine/lastLine so
 * the caret's line is in view. paintText draws only the window's lines and records caretX and
 * currentLine; onSelectChanged later reads these to move the caret up or down while keeping its x
 * position. Text being composed is drawn underlined at the caret, and pointer presses are mapped
 * back to a line and a character offset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedTextBox extends T9TextInput
{
    /**
     * One font shared by every instance; it drives line height, wrapping widths and caret
     * positions.
     */
    private static Font font = StyleManager.fontMedium;
    /**
     * Index 0 is text and top border, 1 is background, 2 is the code label while T9 is inactive,
     * and 3 is the code label while T9 is active.
     */
    private int[] colors;
    private String composingText;
    private int leftPadding;

    /**
     * Width of the widest dictionary code, reserved on the right of the text area; -1 until the
     * constructor measures it.
     */
    private int labelWidth;
    private ArrowScrollBar scrollBar;
    private int textWidth;

    /**
     * Pixel height of one line, taken from the font at construction.
     */
    private int lineHeight;
    /**
     * Number of valid entries in lineStarts/lineLengths after the last wrapText.
     */
    private int lineCount;
    private int spare;
    /**
     * Line holding the caret, as found by the last paintText; onSelectChanged and the pointer code
     * move from it.
     */
    private int currentLine;
    /**
     * Inclusive range of lines shown; resetInput sets it to two lines, matching
     * getPreferredHeight.
     */
    private int firstLine;
    private int lastLine;

    /**
     * Parallel per-line start offsets and lengths into text; entries past lineCount stay zero, and
     * paintText and updateVisibleLines rely on that as the end marker.
     */
    private short[] lineStarts;
    private short[] lineLengths;

    /**
     * Key of the previous digit press, which multi-tap needs to detect a repeated key; -1 means
     * none.
     */
    private int lastKey;
    private int markStart;
    private int selectionAnchor = 0;

    /**
     * Caret x in pixels from the last paint, including the left edge and padding; onSelectChanged
     * uses it as the target column.
     */
    private int caretX;
    /**
     * Number of composing characters before the composing cursor; paintText caps it at the
     * composing text's length.
     */
    private int composingPos;

    public WrappedTextBox(final int conversationId, final KeyMap[] dicts, final int maxLength, final int w, final int h)
    {
        super(w, h, dicts);

        this.spare = 0;

        this.conversationId = conversationId;
        this.maxLength = maxLength;
        this.dictIndex = 0;

        // Line height is fixed here; wrapText and paintText use it without remeasuring.
        this.lineHeight = font.getHeight();

        setInteractive(true);

        colors = new int[]
        {
            0, 0xFFFFFF, 0xE90000, 0x7C7D80
        };

        labelWidth = -1;

        // labelWidth keeps the largest code width, so any dictionary's label fits in the reserved
        // space.
        int len = this.dictionaries.length;
        for (int i = 0; i < len; i++)
        {
            // The predictive slot (null) has no label.
            if (this.dictionaries[i] == null)
                continue;
            int tempLabelWidth = font.stringWidth(this.dictionaries[i].getCode());
            if (tempLabelWidth > labelWidth)
            {
                labelWidth = tempLabelWidth;
            }
        }

        this.leftPadding = 4;

        this.scrollBar = new ArrowScrollBar(this);
        // The bar spans the full box height minus one pixel.
        scrollBar.setBarHeight(getPreferredHeight()-1);

        // Allocates the buffer and line arrays, so the box is usable before any text is set.
        resetInput();
    }

    /**
     * With QWERTY enabled, only slot 3 holds a map; otherwise slots 0 to 2 hold Latin, capital
     * Latin and numeric maps and slot 3 is null.
     */
    public WrappedTextBox(final int conversationId, final int maxLength, final int w, final int h)
    {
        this(conversationId, new KeyMap[]
        {
            UiSettings.isQwertyEnabled() ? null : KeyMap.currentLatin,
            UiSettings.isQwertyEnabled() ? null : KeyMap.currentLatinCapital,
            UiSettings.isQwertyEnabled() ? null : KeyMap.numeric,
            UiSettings.isQwertyEnabled() ? KeyMap.currentQwerty : null,
        }, maxLength, w, h);
    }


    protected final void resetInput()
    {
        super.resetInput();

        // Buffer and line arrays are sized to maxLength, one line slot per possible character.
        this.text = new StringBuffer(maxLength);
        this.index = 0;
        this.lineStarts = new short[maxLength];
        this.lineLengths = new short[maxLength];
        this.markStart = 0;


        this.lastKey = -1;
        this.firstLine = 0;
        this.lastLine = firstLine + 2 - 1;


        new Vector();

        this.composingText = "";
        this.composingPos = 0;

        this.pendingReset = true;

        this.active = true;

        this.autoCommit = false;
    }

    public final int getPreferredHeight()
    {
        // Two rows of font height plus 2 each, plus 2 for the top border; with a 16 px font that
        // is 2 + 2*18 = 38.
        return 2 + 2*(this.font.getHeight()+2);
    }

    public final void setWidth(final int w)
    {
        super.setWidth(w);
        // Text width is the width minus the 4 px left padding and label, a 2 px margin and the
        // scroll bar; for example 200 - (4 + 20) - 2 - 8 = 166.
        this.textWidth = this.width - (4 + this.labelWidth) - 2 - scrollBar.getBarWidth();
    }


    /**
     * Multi-tap: a second press of the same key within 800 ms, while keyPressed is set and the key
     * has several characters, replaces the character the previous press inserted. Otherwise the
     * key's first character is inserted at the caret. For a three-character key pressed four times
     * quickly, keyCounts goes 0, 1, 2, 0.
     */
    protected final boolean handleDigit(final int key)
    {
        boolean retVal = false;

        // When no dictionary is selected, slot 0 is used.
        final int dictSelection = isNoDictionary() ? 0 : dictIndex;

        if (dictionaries[dictSelection].getKeyCount(key) >= 1)
        {
            final long currentTime = System.currentTimeMillis();
            final long interval = currentTime - lastKeyTime;
            lastKeyTime = currentTime;

            if (key == lastKey && dictionaries[dictSelection].getKeyCount(key) > 1 && interval < 800L)
            {


                if (keyPressed)
                {

                    // The count wraps modulo the key's character count, so cycling returns to the
                    // first character.
                    keyCounts[key] = (keyCounts[key] + 1) % dictionaries[dictSelection].getKeyCount(key);
                    final char pickKeyC = dictionaries[dictSelection].charAt2(key, keyCounts[key]);

                    if (index <= text.length())
                    {
                        // The character left of the caret is the one the previous press inserted,
                        // since appendChar advanced index past it.
                        text.setCharAt(index - 1, pickKeyC);
                        retVal = true;
                    }
                }
            }

            else if (text.length() < maxLength)
            {
                keyCounts[key] = 0;

                final char pickKeyC = dictionaries[dictSelection].charAt2(key, 0);
                retVal = appendChar(pickKeyC);
            }
            else
            {
                // At maxLength, clearing keyPressed stops later quick presses of this key from
                // cycling the last character.
                keyPressed = false;
            }

            // Stored even when nothing changed, so the next press of this key counts as a repeat.
            lastKey = key;
        }

        if (retVal)
        {
            wrapText();
        }

        return retVal;
    }

    /**
     * Accepts only positions 0 to length inclusive; otherwise index is unchanged and false is
     * returned.
     */
    protected final boolean moveCursor(final int offset)
    {
        boolean retVal = false;
        final int newIndex = index + offset;

        if (newIndex >= 0 && newIndex <= text.length())
        {
            index = newIndex;
            updateVisibleLines();
            retVal = true;
        }

        return retVal;
    }

    /**
     * Moves one line up or down unless already at the first or last line. The caret lands at the
     * first offset in the target line whose prefix width plus leftPadding reaches caretX, capped
     * at the line length. With caretX 30, padding 4 and 6 px characters, the prefix widths checked
     * are 4, 10, 16, 22, 28 and 34, so the caret goes 5 characters in.
     */
    protected final boolean onSelectChanged(final boolean up)
    {
        boolean retVal = false;
        if ((!up || currentLine != 0) && (up || currentLine != lineCount - 1))
        {
            final int newLine = up ? (currentLine - 1) : (currentLine + 1);
            final int lastChar = lineLengths[newLine] - 1;
            final int leftX = leftPadding;
            int charCount = 0;

            final String lineString = text.toString();

            while (charCount <= lastChar && leftX + font.substringWidth(lineString, lineStarts[newLine], charCount) < caretX)
            {
                charCount++;
            }
            index = lineStarts[newLine] + charCount;
            updateVisibleLines();
            retVal = true;
        }

        return retVal;
    }

    /**
     * Shifts the range of visible lines until it contains the cursor.
     */
    private void updateVisibleLines()
    {
        // A short text with the window still at the start needs no shifting.
        if (lineCount < 2 && lastLine < 2)
        {
            return;
        }

        // Scrolls up while the caret is before the first visible line, or sits at that line's
        // start when this is also the end of the text.
        while (index < lineStarts[firstLine] || (index == lineStarts[firstLine] && index == text.length()))
        {
            firstLine--;
            lastLine--;
        }

        // Scrolls down while the caret is past the last visible line's end and the next line slot
        // is non-empty.
        while (index > (lineStarts[lastLine] + lineLengths[lastLine]) && lineLengths[lastLine + 1] != 0)
        {
            firstLine++;
            lastLine++;
        }
    }

    /**
     * Inserts at the caret, not only at the end, and advances the caret past the new character. It
     * returns false and changes nothing once maxLength is reached.
     */
    protected final boolean appendChar(final char c)
    {
        if (text.length() < maxLength)
        {
            keyPressed = true;

            // Typing with the caret at position 0 marks the box dirty and updates the title.
            if (index == 0)
            {
                dirty = true;
                updateTitle(dirty);
            }

            index++;
            text.insert(index - 1, c);
            wrapText();
            return true;
        }

        return false;
    }

    /**
     * A bag lays the box out as it lays out any item: the box takes its height and wraps its text.
     */
    public final void relayout()
    {
        wrapText();
    }

    /**
     * Splits the text into lines that fit the content width, preferring breaks
     * at spaces, hyphens and explicit line breaks.
     */
    public final void wrapText()
    {
        // Padding, inner width and height are reapplied on every wrap, so a changed textWidth
        // takes effect here.
        setPadding(leftPadding, 2, 2, 2);
        innerWidth = textWidth;
        height = getPreferredHeight();

        lineCount = 0;
        final int strlen = text.length();
        // Fresh arrays leave every slot past the new lineCount at zero.
        lineStarts = new short[maxLength];
        lineLengths = new short[maxLength];

        int minus = 0;

        // -2 means no position yet; it cannot equal i - 1 even at i = 0.
        int lastSpace = -2;
        int lastDash = -2;
        int lastBreak = -2;
        int wordBreak = -2;
        int breakType = 0;
        // This local shadows the field; it stays true from a hard line break until the first width
        // wrap.
        boolean firstLine = true;

        int lineStart = 0;
        int lineFits = 0;

        char lastChar = 0;
        char nextChar;
        char thisChar = 0;

        for (int i = 0; i < strlen; i++)
        {
            lastChar = thisChar;
            thisChar = text.charAt(i);
            nextChar = (i + 1 < strlen) ? text.charAt(i + 1) : 0;

            // A line feed right after a carriage return only moves lineStart, so CR LF ends a
            // single line.
            if ((thisChar == '\r') || (thisChar == '\n'))
            {
                if (lastChar == '\r')
                {
                    lineStart = i + 1;

                    continue;
                }

                // When a width wrap has just ended a line at the previous character, the hard
                // break adds no extra empty line.
                if (lastBreak != i - 1)
                {
                    addLine(lineStart, lineFits);
                }

                firstLine = true;
                lineStart = i + 1;
                lineFits = 0;
                breakType = 0;

                continue;
            }

            else if ((thisChar == ' ') && ((lastChar != ' ') || (lineStart == i)))
            {
                lastSpace = i;
                breakType = 3;
                wordBreak = i;
            }

            else if ((thisChar != ' ') && ((lastChar == ' ') || (lineStart == i) || (lastDash == i - 1)))
            {
                wordBreak = i;
                breakType = 3;
            }

            else if ((wordBreak != i) && thisChar == '-' && lastChar != '-' && nextChar != '\0' && nextChar != ' ' && nextChar != '\r' && nextChar != '\n')
            {
                lastDash = i;
            }

            // Width of the current line including this character. A line breaks once this reaches
            // innerWidth.
            int newWidth = minus + font.substringWidth(text.toString(), lineStart, lineFits + 1);

            if (newWidth >= innerWidth)
            {

                if (breakType == 2)
                {

                    while ((lastSpace + 1 < strlen) && (text.charAt(lastSpace + 1) == ' '))
                    {
                        lastSpace++;
                    }

                    if (firstLine || wordBreak >= lineStart)
                        addLine(lineStart, lastSpace - lineStart);

                    lineStart = lastSpace + 1;
                    lastBreak = lineStart - 1;

                    i = lastBreak;
                }

                else if ((breakType == 3) && (lastDash >= lineStart) && (lastDash < wordBreak))
                {
                    addLine(lineStart, wordBreak - lineStart);
                    lineStart = wordBreak;
                    i = wordBreak - 1;
                }

                else if ((breakType == 3) && (lastSpace >= lineStart))
                {
                    addLine(lineStart, wordBreak - lineStart);
                    lineStart = wordBreak;

                    i = wordBreak - 1;

                }

                else
                {
                    // Without a usable break point, the line is cut after the characters that fit,
                    // and at least one is taken so a single too-wide character still advances.
                    int breakLen = lineFits + ((lineFits == 0) ? 1 : 0);
                    addLine(lineStart, breakLen);
                    lineStart = lineStart + breakLen;
                    lastBreak = lineStart - 1;

                    i = lastBreak;
                }

                // Reloaded so the next iteration's lastChar is the character just before the new
                // line start.
                thisChar = text.charAt(i);
                lineFits = 0;
                breakType = 0;
                firstLine = false;
            }

            else
            {
                ++lineFits;
            }
        }

        // Adds the last unfinished line; a text ending in a line break adds none here.
        if (lineFits != 0)
        {
            addLine(lineStart, lineFits);
        }

        updateVisibleLines();
    }

    public final void paint(final Graphics g, final int layer)
    {
        g.setFont(font);

        // Fills the background, then draws a 2 px top border.
        g.setColor(colors[1]);
        g.fillRect(this.left, this.top, this.width, this.height);
        g.setColor(colors[0]);
        g.fillRect(this.left , this.top, this.width, 2);

        if (isFocused())
        {
            if (isT9Active())
            {
                g.setColor(colors[3]);
            }
            else
            {
                g.setColor(colors[2]);
            }

            String codeText;

            // The code label is right-aligned just left of the scroll bar and centred within
            // labelWidth.
            final int codeLabelX = this.left + this.width - 2 - 3  - scrollBar.getBarWidth() ;

            if (!isT9Active())
            {
                if (UiSettings.isQwertyEnabled())
                {
                    // With QWERTY, the label is the first two letters of the key map language with
                    // the first one capitalised.
                    codeText = StringUtil.keyMapLanguage.substring(0, 1).toUpperCase() + StringUtil.keyMapLanguage.substring(1, 2);
                }
                else
                {
                    codeText = dictionaries[dictIndex].getShortCode();
                }
                g.drawString(codeText, codeLabelX + (-(labelWidth - font.stringWidth(codeText)) / 2), this.top + 2 + 2, Graphics.TOP | Graphics.RIGHT);
            }

            else
            {
                // While T9 is active, the label space is dropped and the padding narrows to 2.
                labelWidth = 0;
                leftPadding = 2;
            }
        }

        // Layer 2 paints toggle the caret, which makes it blink.
        if (layer == 2)
        {
            cursorOn = !cursorOn;
        }

        if (isDeactivated() && isFocused())
        {
            // Scheduling another layer-2 event keeps the blink going while focused and
            // deactivated.
            ScreenManager.getInstance().scheduleEventFor(cursorBlinkDelay, this, 2);
        }

        paintText(g);
        scrollBar.paint(g);
    }

    /**
     * Draws the window's lines inside a clip, finds the first visible line holding the caret, and
     * records caretX, currentLine and the scroll arrow states. It then draws the composing text
     * and the caret.
     */
    private void paintText(final Graphics g)
    {
        if (text != null)
        {
            final String s = text.toString();

            int textX = this.left + leftPadding;
            int textY = this.top + this.paddingTop + 2;

            beginPaint(g);
            g.clipRect(textX, textY, innerWidth, height);

            int i;
            // Lines whose top is above clipTop - lineHeight or below the viewport bottom are
            // skipped, but top still advances so later lines keep their rows.
            int visibleTop = clipTop - lineHeight;
            int visibleBottom = clipTop + clipHeight;


            g.setColor(colors[0]);
            g.setFont(font);

            int top = textY;
            int cursorY = textY;
            boolean gotCursor = false;
            boolean gotCursorOnStart = false;

            for (i = firstLine; i <= lastLine; i++)
            {
                int bottom = top + lineHeight;

                if ((top < visibleTop) || (top > visibleBottom))
                {
                    top = bottom;
                    continue;
                }

                int lineStart = lineStarts[i];
                int lineLength = lineLengths[i];

                g.drawSubstring(s, lineStart, lineLength, textX, top, Graphics.TOP | Graphics.LEFT);

                if (isFocused()  && !gotCursor)
                {
                    // A zero start in the next slot marks the last line, so a caret past every
                    // visible line still gets placed there.
                    if (lineStart <= index && index <= lineStart + lineLength || (lineStarts[i + 1] == 0))
                    {
                        int charsBeforeCursor = index - lineStart;
                        caretX = font.stringWidth(s.substring(lineStart, lineStart + charsBeforeCursor)) + textX;

                        cursorY = top;
                        currentLine = i;
                        gotCursor = true;

                        scrollBar.setUpEnabled(currentLine <= 0);
                        scrollBar.setDownEnabled(currentLine == lineCount - 1 || lineCount == 0);

                        // When the caret is at the end of a line, the composing text is drawn from
                        // the start of the next row.
                        if (index == lineStart + lineLength)
                        {
                            gotCursorOnStart = true;
                        }
                    }
                }
                top = bottom;
            }
            if (composingPos > composingText.length())
            {
                composingPos = composingText.length();
            }
            int uDrawY = cursorY;
            int uDrawX = caretX;
            int composingCursorX = caretX + font.substringWidth(composingText, 0, composingPos);

            if (gotCursorOnStart)
            {
                composingCursorX = textX + font.substringWidth(composingText, 0, composingPos);
                uDrawY += lineHeight;
                uDrawX = textX;
            }


            // The composing part after the composing cursor is drawn on a grey box.
            if (composingPos > 0 && composingPos < composingText.length())
            {
                g.setColor(0xB4B4B4);
                final String uText = composingText.substring(composingPos, composingText.length());
                g.fillRect(composingCursorX, uDrawY, font.stringWidth(uText), font.getHeight());
                g.setColor(colors[0]);
                g.drawString(uText, composingCursorX, uDrawY, Graphics.TOP | Graphics.LEFT);
            }

            // The composing part before the composing cursor is underlined just below the text
            // row.
            if (composingPos > 0)
            {
                g.drawLine(uDrawX, uDrawY + 1 + font.getHeight(), uDrawX + font.stringWidth(composingText.substring(0, composingPos)), uDrawY + 1 + font.getHeight());
            }

            if (gotCursor && cursorOn)
            {
                g.drawLine(caretX, cursorY, caretX, cursorY + font.getHeight());
            }

            endPaint(g);
        }
    }

    /**
     * Appends one line record. When the arrays are full, it doubles maxLength and copies both
     * arrays into ones of the new size; maxLength is also the text cap, so this raises it too (100
     * becomes 200).
     */
    private void addLine(int lineStart, int length)
    {

        if (lineCount + 1 > maxLength )
        {
            this.maxLength <<= 1;
            short[] biggerStart = new short[this.maxLength];
            System.arraycopy(lineStarts, 0, biggerStart, 0, lineStarts.length);
            lineStarts = biggerStart;

            short[] biggerLength = new short[this.maxLength];
            System.arraycopy(lineLengths, 0, biggerLength, 0, lineLengths.length);
            lineLengths = biggerLength;
        }

        lineStarts[lineCount] = (short) lineStart;
        lineLengths[lineCount] = (short) length;
        lineCount++;
    }

    /**
     * Replaces the whole content, because resetInput discards the old text. The caret stays at 0
     * unless moveCursorToEnd is set, and the title is updated only when focused and deactivated.
     */
    public final void insertText(final String newText, final boolean moveCursorToEnd)
    {
        resetInput();
        text.append(newText);
        wrapText();

        if (moveCursorToEnd)
        {
            index = text.length();
            updateVisibleLines();
        }

        dirty = text.length() > 0;

        if (isFocused() && isDeactivated())
        {
            updateTitle(dirty);
        }
    }

    /**
     * Deletes the character before the caret and moves the caret back; emptying the box clears
     * dirty. Returns false at position 0.
     */
    public final boolean handleClear()
    {
        if (index > 0)
        {
            text.deleteCharAt(index - 1);
            moveCursor( -1);
            wrapText();

            if (isEmpty())
            {
                dirty = false;
                updateTitle(dirty);
            }

            return true;
        }

        return false;
    }

    public final String getText()
    {
        // endIndex is inclusive, hence length - 1.
        return getSubstring(0, text.length() - 1);
    }

    /**
     * Both indices are inclusive, so (2, 4) returns three characters; an empty buffer returns ""
     * for any arguments.
     */
    protected final String getSubstring(final int startIndex, final int endIndex)
    {
        if (text.length() == 0)
        {
            return "";
        }
        else if (startIndex < 0 || endIndex > text.length())
        {
            throw new IllegalArgumentException("Illegal arguments. Debug:\nstartIndex = " + startIndex + "\nendIndex = " + endIndex + "\nbuffer.size() = " + text.length());
        }

        final char[] charArray = new char[endIndex - startIndex + 1];

        for (int i = startIndex; i <= endIndex; i++)
        {
            charArray[i - startIndex] = text.charAt(i);
        }

        return new StringBuffer().append("").append(new String(charArray)).toString();
    }

    public final boolean isAvailable(final int numKey)
    {
        return super.isAvailable(numKey);
    }

    /**
     * Only a repeat of the last key code while deactivated can block. For a digit key with T9 off,
     * it blocks when the character before the caret is a digit; other keys defer to isAvailable.
     */
    public final boolean isBlocked(final int numkey)
    {
        boolean retValue = false;

        if (numkey == lastKeyCode)
        {
            if (isDeactivated())
            {
                if (numkey >= '0' && numkey <= '9' && !isT9Active())
                {
                    for (int i = 0; i < dictionaries[dictIndex].getKeyCount(numkey - '0'); i++)
                    {
                        if (index > 0 && text.charAt(index - 1) >= '0' && text.charAt(index - 1) <= '9')
                        {
                            retValue = true;
                            break;
                        }

                        lastKeyTime = System.currentTimeMillis();
                        isAvailable(numkey);
                    }
                }
                else
                {
                    retValue = isAvailable(numkey);
                }
            }
        }

        return retValue;
    }


    /**
     * In the text area with T9 active, a press either opens the native text box or picks a line
     * and then a character. The line is the first whose bottom reaches y; for example, with the
     * text top at 10 and 16 px lines, y = 30 passes 26 and stops at 42, so it picks the second
     * visible line. The caret is then set before the first character whose prefix reaches x.
     */
    public final boolean onPointerPressed(final int type, final int key, final int x, final int y)
    {
        boolean retValue;

        if (isT9Active() && active && x >= (this.left + leftPadding) && x <= (this.left + leftPadding + this.innerWidth))
        {
            if (T9TextInput.isAutoStartNative())
            {
                openTextBox("");
                retValue = true;
            }
            else
            {
                int line = -1;
                int drawedHeight = this.top + this.paddingTop + 2;

                for (int i = firstLine; i <= lastLine; i++)
                {
                    drawedHeight += lineHeight;

                    if (drawedHeight >= y)
                    {
                        line = i;
                        break;
                    }
                }
                // A press below the visible lines goes to the base class.
                if (line == -1)
                {
                    return super.onPointerPressed(type, key, x, y);
                }
                currentLine = line;


                String lineText = getSubstring(lineStarts[currentLine], lineStarts[currentLine] + lineLengths[currentLine] - 1);

                int charsTracesLength = this.left + leftPadding;
                for (int i = 0; i < lineText.length(); i++)
                {
                    if (charsTracesLength + getFont().stringWidth(lineText.substring(0, i)) >= x)
                    {
                        index = lineStarts[currentLine] + i;
                        retValue = true;
                        return retValue;
                    }
                }

                retValue = super.onPointerPressed(type, key, x, y);
            }
        }
        else if (scrollBar.handlePointer(type, key, x, y))
        {
            retValue = true;
        }


        else
        {
            retValue = super.onPointerPressed(type, key, x, y);

        }
        return retValue;
    }


    public final boolean onPointerReleased(final int type, final int key, final int x, final int y)
    {
        boolean retValue;

        // The scroll bar handles drags first; other releases go to the base class.
        if (scrollBar.handleDrag(type, key, x, y))
        {
            retValue = true;
        }
        else
        {
            retValue = super.onPointerReleased(type, key, x, y);
        }


        return retValue;
    }

    public final void setSize(final int w, final int h)
    {
        super.setSize(w, h);

        final int scrollBarW = scrollBar.getBarWidth();
        // The bar is placed at the box's right edge.
        final int x = getX() + getWidth() - scrollBarW;

        scrollBar.place(x, h + 1);
        scrollBar.setMargins(0, 0, 3, 0);
    }


    public final boolean isFocusable()
    {
        // Always reports that the box cannot take focus.
        return false;
    }

}
