package unnamed;

/**
 * The base for selectable components; subclasses decide availability, blocking and selection per
 * direction.
 */
public abstract class AbstractSelector extends Component implements ItemControls
{
	protected int cursor, rows, columns;

	// Selected flag
	protected boolean selected;

	// Selection state
	protected int index;

	// Implemented by subclasses
	public abstract void reset();
	public abstract void refresh();
	public abstract boolean isSelectable();
	public abstract boolean hasContent();
	public abstract boolean isEnabled();
	public abstract boolean isAvailable(int direction);
	public abstract boolean isBlocked(int direction);
	public abstract boolean selectItem(int selectAction);

	// Returns the selected flag
	public final boolean isSelected()
	{
		return selected;
	}

	// Sets the selected item index
	public void setIndex(int value)
	{
		index = value;
	}
}
