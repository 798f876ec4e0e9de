package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Horizontal navigation list
// Displays a horizontal scrollable strip of icons with a caption for the focused item
public final class ThumbnailStrip extends Component implements ClickListener, PermissionChecker
{
	// Icon data provider
	private ItemSource source;

	// Style preset index (0 = base, 1 = variant)
	private int styleIndex;

	// Configuration flags
	private boolean hasLabel, hasBorder, wrapAround, readOnly, interactive;

	// Optional caption label below the strip
	private TextLabel label;

	// Last selected index
	private int lastSelected;

	// Current focused icon index
	private int focusIndex;

	// Margin reserved on each side of the strip
	private int labelWidth;

	// Linked strip
	private ThumbnailStrip parentStrip;

	// Constructor — wires up the item source and reads control flags
	public ThumbnailStrip(ItemSource source)
	{
		// Store reference to the data source
		this.source = source;

		// Read feature flags from the source
		hasLabel = ((source.getIndex() & 1) != 0);
		// The source flag bits are: 1 caption, 2 wrap, 4 bordered variant, 8 commit on move, 0x10
		// interactive.
		wrapAround = ((source.getIndex() & 2) != 0);
		readOnly = ((source.getIndex() & 8) != 0);
		interactive = ((source.getIndex() & 0x10) != 0);

		// Determine style variant (the variant also draws a border on the focused icon)
		if ((source.getIndex() & 4) != 0)
		{
			styleIndex = 1;
			hasBorder = true;
		}
		else
		{
			styleIndex = 0;
			hasBorder = false;
		}

		// Create the caption label (only if the source supports text)
		if (hasLabel)
		{
			label = new TextLabel();
			label.setWrap(true);
			label.setFont(StyleManager.menuFonts[styleIndex]);
			label.setColor(StyleManager.menuColorsC[styleIndex]);
		}

		// Start with no icon selected
		lastSelected = -1;

		// Start with no icon focused
		focusIndex = -1;

		// Register with the source
		source.setListener(this);
	}

	// Label color — only applied when the strip has a label
	public final void setLabelColor(int color)
	{
		if (hasLabel)
		{
			label.setColor(color);
		}
	}

	// -----------------------------------------------------------------------
	// Focus navigation
	// -----------------------------------------------------------------------

	// Move focus to the next icon. Returns false if clamped at the end.
	public final boolean moveNext()
	{
		if (source.getCount() > 0)
		{
			int next = focusIndex + 1;

			// Wrap around if enabled
			if (wrapAround)
			{
				// Focus can start at -1, so the first move goes to wrapIndex(0).
				setFocusIndex(StringUtil.wrapIndex(next, source.getCount()));
				return true;
			}

			// Otherwise move only while in range
			if (next < source.getCount())
			{
				setFocusIndex(next);
				return true;
			}
		}

		return false;
	}

	// Move focus to the previous icon. Returns false if clamped at the start.
	public final boolean movePrevious()
	{
		if (source.getCount() > 0)
		{
			int prev = focusIndex - 1;

			// Wrap around if enabled
			if (wrapAround)
			{
				setFocusIndex(StringUtil.wrapIndex(prev, source.getCount()));
				return true;
			}

			// Otherwise move only while in range
			if (prev >= 0)
			{
				setFocusIndex(prev);
				return true;
			}
		}

		return false;
	}

	// Returns the index of the currently focused icon
	public final int getFocusIndex()
	{
		return focusIndex;
	}

	// Returns the index of the last selected icon
	public final int getLastSelected()
	{
		return lastSelected;
	}

	// Sets the focused icon and updates the caption
	public final void setFocusIndex(int index)
	{
		// A negative index or an empty source clears focus to -1; upper bounds are not checked.
		if ((index >= 0) && (source.getCount() > 0))
		{
			focusIndex = index;

			// Sync the caption label text
			if (hasLabel)
			{
				label.setText(source.getText(index));
			}
		}
		else
		{
			focusIndex = -1;
		}
	}

	// Called when focus state changes
	// Notifies the source when focus is gained or lost
	public final void setFocused(boolean isFocused)
	{
		boolean old = focused;
		super.setFocused(isFocused);

		// Only real focus changes notify the source; a repeated gain or loss does nothing.
		if (isFocused && !old)
		{
			source.clear();
		}
		else if (!isFocused && old)
		{
			source.refresh();
		}
	}

	// Passes data on to the source
	public final void setData(Object data)
	{
		source.add(data);
	}

	public final void setState(String state)
	{
		setData(state);
	}

	public final void selectCommunity(int index)
	{
		setFocusIndex(index);
	}

	// Returns the total height of the strip including padding
	public final int getHeight()
	{
		if (isVisible())
		{
			return StyleManager.popupIconsA[styleIndex] + source.getLength() + (hasLabel ? StyleManager.popupIconsB[styleIndex] + label.getHeight() : 0) + StyleManager.popupWidthsB[styleIndex];
		}

		return 0;
	}

	// True when the strip is visible and not interactive
	public final boolean isPendingSelect()
	{
		return (!interactive && isVisible());
	}

	// Visibility is decided by the source
	public final boolean isVisible()
	{
		// The strip is shown when the source's isEmpty returns true.
		return source.isEmpty();
	}

	public final void paint(Graphics g)
	{
		paint(g, 0);
	}

	// Renders the strip in base or foreground layer
	public final void paint(Graphics g, int layer)
	{
		if (isVisible())
		{
			// Recalculate side margins and inner width
			recalcLayout();

			// Only show the label when the strip is focused
			if (hasLabel) label.setVisible(focused);

			if (layer == 1)
			{
				// Paint the caption label as foreground element
				if ((hasLabel && focused) && label.hasContent())
				{
					g.setColor(StyleManager.menuColorsB[styleIndex]);
					label.paintBackground(g);
					label.paintLayer(g, layer);
				}
			}
			else
			{
				// Fill the background
				g.setColor(StyleManager.menuColorsB[styleIndex]);
				g.fillRect(left, top, width, getHeight());

				// Draw directional arrows when icons overflow the strip width
				if (hasOverflow())
				{
					int ofsY = top + StyleManager.popupIconsA[styleIndex];
					// The arrow images are centered vertically using the icon width value.
					ofsY += (source.getSelected() - StyleManager.totalSteps) / 2;

					g.setColor(StyleManager.menuColorsA[styleIndex]);
					GraphicsUtil.drawTicks(g, left + StyleManager.popupOffsetsA[styleIndex], ofsY, StyleManager.fadeRight);
					GraphicsUtil.drawTicks(g, left + labelWidth + innerWidth + StyleManager.popupWidthsA[styleIndex], ofsY, StyleManager.fadeLeft);
				}

				// Icon cell size
				int w = source.getSelected(), h = source.getLength();

				// Determine visible column count
				int columns;
				if (hasOverflow())
				{
					// Odd number of columns that fit the inner width
					columns = innerWidth / source.getSelected();
					// The column count is forced odd so the focused icon can sit in the middle,
					// e.g. 5 fit, 4 become 3.
					if ((columns & 1) == 0) columns--;
				}
				else columns = source.getCount();

				// Guard against negative column count
				if (columns < 0) columns = 0;

				// Calculate horizontal spacing between icons
				int gap = (innerWidth - (columns * w)) / (columns + 1);
				// The local name hides the field top; this is the x of the first icon, so the row
				// stays centered.
				int top = left + labelWidth + (innerWidth - ((w + gap) * columns - gap)) / 2;

				// Vertical position of the icon row
				int y = this.top + StyleManager.popupIconsA[styleIndex];

				// Scroll window configuration
				int mode = 0, half = columns / 2;

				// Scroll offset into the source item list
				int offset = 0;

				// Determine scroll mode based on column parity
				if ((columns & 1) == 0)
				{
					// Even column count — scroll by half
					mode = (focusIndex >= half) ? 1 : -1;
				}
				else
				{
					// Odd column count — center the focused item
					mode = focusIndex - half;

					// Advance offset when focus is past the center
					if (focusIndex > half)
					{
						// When focus passes the center, the window scrolls but is clamped so the
						// last page stays full; with the clamp, mode is still positive and the
						// label anchors to the left.
						if ((offset = focusIndex - half) > (source.getCount() - columns))
						{
							offset = source.getCount() - columns;
						}
						else
						{
							mode = 0;
						}
					}
				}

				// Horizontal position of the focused icon (for label anchoring)
				int offsetX = 0;

				// Render each visible icon
				for (int n = 0; n < columns; n++)
				{
					// Horizontal position of this icon slot
					int place = top + n * (w + gap);

					// True if this slot holds the focused item
					boolean focus;

					// Only an interactive or focused strip highlights the focused cell.
					if (focus = ((interactive || focused) && ((n + offset) == focusIndex)))
					{
						offsetX = place;
					}

					// Draw selection border for the variant style
					if (hasBorder && focus)
					{
						g.setColor(StyleManager.menuColors[styleIndex][0]);
						g.fillRect(place, y, w, h);

						g.setColor(StyleManager.menuColors[styleIndex][1]);
						// Each corner pixel is drawn over in the second color.
						g.fillRect(place, y, 1, 1);
						g.fillRect(place + w - 1, y, 1, 1);
						g.fillRect(place, y + h - 1, 1, 1);
						g.fillRect(place + w - 1, y + h - 1, 1, 1);
					}

					// Draw the icon image centered in the slot
					Image icon;
					if ((icon = source.getIcon(n + offset, focus)) != null)
					{
						g.drawImage(icon, place + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
					}
				}

				// Render the caption label below the icon row
				if (hasLabel && focused)
				{
					int lOfsY = y + (source.getLength() + StyleManager.popupIconsB[styleIndex]);
					int typ = 0, len = 0, nlz = 0;

					if (mode < 0)
					{
						// Label runs from the focused icon to the right edge
						typ = 0;
						len = offsetX;
						nlz = left + labelWidth + innerWidth - len;
					}
					else if (mode == 0)
					{
						// Label spans the whole strip
						typ = 1;
						len = left + labelWidth;
						nlz = innerWidth;
					}
					else
					{
						// Label runs from the left edge to the focused icon's right side
						typ = 2;
						len = left + labelWidth;
						nlz = offsetX + w - len;
					}

					// Configure and paint the caption
					label.setOffset(typ, 0);
					label.setWidth(nlz);
					label.setPosition(len, lOfsY);
					label.paint(g);
				}
			}

			// Schedule delayed render for text scrolling animation
			if ((hasLabel && focused) && label.hasContent())
			{
				ScreenManager.getInstance().scheduleEvent(TextLabel.eventId, this);
			}
		}
	}

	// Moves focus on the left and right keys
	public final boolean isAvailable(int dir)
	{
		if (isVisible())
		{
			// Remember the previous focus index
			int calc = focusIndex; boolean ch = false;
			if (dir < 0)
			{
				if (dir == -3) ch = movePrevious();
				else if (dir == -4) ch = moveNext();
			}

			// Focus has moved
			if (ch)
			{
				// Commit the new index to the source
				if (readOnly)
				{
					// In read-only mode the focus change is committed at once and the index before
					// the move is kept.
					lastSelected = calc;
					source.isEnabled(focusIndex);
				}
				return true;
			}
		}

		return false;
	}

	public final boolean isBlocked(int dir)
	{
		return false;
	}
	
	public final boolean canSelect()
	{
		// An explicit select goes to the source only in non-read-only mode.
		if (!readOnly) return source.isEnabled(focusIndex);
		return false;
	}

	public final boolean handleClick()
	{
		return canSelect();
	}

	// Returns true if the icon row is wider than the available strip width
	private boolean hasOverflow()
	{
		// Overflow is when the total icon width is greater than the width less the plain side
		// margins.
		if ((source.getCount() * source.getSelected()) > (width - (StyleManager.popupOffsetsB[styleIndex] << 1)))
		{
			return true;
		}
		return false;
	}

	// Sets the outer width and recalculates inner layout
	public final void setWidth(int width)
	{
		super.setWidth(width);
		recalcLayout();
	}

	// Recalculates side margins and inner width based on current source state
	private void recalcLayout()
	{
		// Calculate side margin width
		if (hasOverflow())
		{
			labelWidth = StyleManager.popupOffsetsA[styleIndex] + StyleManager.halfSteps + StyleManager.popupWidthsA[styleIndex];
		}
		else labelWidth = StyleManager.popupOffsetsB[styleIndex];

		// The same margin is kept on both sides.
		innerWidth = width - (labelWidth << 1);
	}

	// Stores the linked strip
	public final void setParentStrip(ThumbnailStrip parent)
	{
		parentStrip = parent;
	}

	// Returns the linked strip
	public final ThumbnailStrip getParentStrip()
	{
		return parentStrip;
	}
}
