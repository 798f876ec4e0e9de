package unnamed;

/**
 * Holds layout size limits and hints; -1 means a value is not set.
 */
public final class Metrics
{
	// Dimensions
	private int minWidth, minHeight, width, height, maxWidth, maxHeight;

	// Sizing hints
	private int gap, weight, spacing;

	// Height the content is drawn with
	private int drawHeight;

	// Constructor — initializes all metrics to sentinel / zero values (-1 = unset)
	public Metrics()
	{
		minWidth = -1;
		minHeight = -1;
		width = -1;
		height = -1;
		maxWidth = -1;
		maxHeight = -1;
		gap = -1;
		// Weight starts at 0, not -1.
		weight = 0;
		spacing = -1;
	}

	// Constructor — sets explicit width, height, and weight
	public Metrics(int width, int height, int weight)
	{
		this();
		this.width = width;
		this.height = height;
		this.weight = weight;
	}

	// Returns current width
	public final int getWidth()
	{
		return width;
	}

	// Returns current height
	public final int getHeight()
	{
		return height;
	}

	// Sets current height
	public final void setHeight(int height)
	{
		this.height = height;
	}

	// Returns maximum allowed width
	public final int getMaxWidth()
	{
		return maxWidth;
	}

	public final void setMaxWidth(int value)
	{
		this.maxWidth = value;
	}

	public final int getMinWidth()
	{
		return minWidth;
	}

	// Sets minimum allowed width
	public final void setMinWidth(int minWidth)
	{
		this.minWidth = minWidth;
	}

	public final int getWeight()
	{
		return weight;
	}

	// Minimum allowed height
	public final void setMinHeight(int minHeight)
	{
		this.minHeight = minHeight;
	}

	public final int getMinHeight()
	{
		return minHeight;
	}

	public final void setGap(int gap)
	{
		this.gap = gap;
	}

	// Maximum allowed height
	public final int getMaxHeight()
	{
		return maxHeight;
	}

	public final void setMaxHeight(int maxHeight)
	{
		this.maxHeight = maxHeight;
	}

	public final int getGap()
	{
		return gap;
	}

	public final void setSpacing(int spacing)
	{
		this.spacing = spacing;
	}

	public final int getSpacing()
	{
		return spacing;
	}

	public final void setDrawHeight(int drawHeight)
	{
		this.drawHeight = drawHeight;
	}

	public final int getDrawHeight()
	{
		return drawHeight;
	}
}
