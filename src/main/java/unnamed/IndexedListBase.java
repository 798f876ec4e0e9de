package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class IndexedListBase extends BaseWidget
{
    protected int direction;
    protected int lastIndex;
    protected int scrollStep;
    protected int firstVisible, lastVisible;
    protected boolean empty;
    

    public abstract int nextIndex(int from);

    public abstract int previousIndex(int from);

    public abstract boolean selectIndex(int index);
    
    public final void setItemCount(int value)
    {
        super.setItemCount(value);
        
        // A zero or negative count clears the last selection to -1.
        if (value <= 0)
        {
            this.lastIndex = -1;
        }
    }
    
    public final boolean isLastItem()
    {
        boolean lastItem = false;
        
        if (this.innerHeight == 0) 
            lastItem = false; 
        else if (this.scrollOffset == this.contentHeight - this.innerHeight) 
            lastItem = true;
        
        return lastItem;
    }
    
    public final boolean moveNext()
    {
        if (this.scrollStep > 0)
        {
            // scroll by a page
            return selectItem(this.lastScroll + this.scrollStep);
        } 
        else
        {
            return selectNext();
        }
    }


    public final boolean movePrevious()
    {
        if (this.scrollStep > 0)
        {
            // scroll by a page
            return selectItem(this.lastScroll - this.scrollStep);
        } 
        else
        {
            return selectPrevious();
        }
    }


    public final boolean selectNext()
    {
        boolean success = false;
        // Steps from the last selected index, not from currentIndex.
        int proposedIndex = this.lastIndex + 1;
        
        if (this.direction == 1)
        {
            // wrap the index around and move to the next selectable item
            success = selectIndex(nextIndex(StringUtil.clamp(proposedIndex, this.count)));
        } 
        else
        {
            // determine the next valid index
            int nextValidIndex = nextIndex(proposedIndex);
            
            // move unless the next index is invalid or out of range
            if ((proposedIndex < this.count) && (nextValidIndex >= 0))
            { 
                success = selectIndex(nextValidIndex);
            }
        }

        return success;
    }


    public final boolean selectPrevious()
    {
        boolean success = false;
        
        int proposedIndex = this.lastIndex - 1;
        
        if (this.direction == 1)
        {
            // wrap the index around and move to the previous selectable item
            success = selectIndex(previousIndex(StringUtil.clamp(proposedIndex, this.count)));
        } 
        else
        {
            // determine the previous valid index
            int nextValidIndex = previousIndex(proposedIndex);
            
            // move unless the previous index is invalid or out of range
            if ((proposedIndex >= 0) && (nextValidIndex >= 0))
            {
                success = selectIndex(nextValidIndex);
            }

        }
        
        return success;
    }


    public final void setDirection(int value)
    {
        this.direction = value;
    }


    public final void setAlignMode(int value)
    {
        setDirection(value);
    }


    public final void setLayoutMode(int value)
    {
        setDirection(value);
    }


    public void refresh()
    {
        setFocused(false);
    }


    public void reset()
    {
        setFocused(false);

        if (this.scrollStep > 0)
        {
            // MAX_VALUE asks selectItem for the end, so paged lists restart from the bottom.
            selectItem(Integer.MAX_VALUE);
        } 
    }


    public boolean isEnabled()
    {
        boolean rc = false;
        
        // always enter from the end
        if (this.scrollStep > 0)
        {
            setFocused(true);
            selectItem(Integer.MAX_VALUE);
            rc = true;
        } 
        else 
        {
            // Searching back from MAX_VALUE finds the last selectable item; negative means none.
            int nextValidIndex = previousIndex(Integer.MAX_VALUE);
            
            // always enter from the last valid index
            if (nextValidIndex >= 0)
            {
                setFocused(true);
                selectIndex(nextValidIndex);
                rc = true;
            }
        }
        
        return rc;
    }


    public boolean hasContent()
    {
        boolean hasContent = false;
        
        // always enter from the top
        if (this.scrollStep > 0)
        {
            setFocused(true);
            selectItem(0);
            hasContent = true;
        } 
        else 
        {
            int nextValidIndex = nextIndex(0);
            
            // always enter from the first valid index
            if (nextValidIndex >= 0)
            {
                setFocused(true);
                selectIndex(nextValidIndex);
                hasContent = true;
            }
        }
        
        return hasContent;
    }


    public final void paint(Graphics g, Widget sb)
    {
        // the scroll bar is calculated from the size/position of all the
        // elements in the scroll list
        int greatestElementIndex = this.innerHeight;
        int scrollBarSize = 0;
        int scrollBarPosition = 0;

        // greatestElementIndex equals innerHeight, so the size scales innerHeight squared by contentHeight.
        scrollBarSize = StringUtil.scale((this.innerHeight * greatestElementIndex), this.contentHeight);
        
        if (scrollBarSize >= sb.getMinimumSize())
        {
            scrollBarPosition = StringUtil.scale((this.lastScroll * greatestElementIndex), this.contentHeight);
        }
        else
        {
            // use the minimum size and scale the position to the remaining space
            scrollBarSize = sb.getMinimumSize();
            // When the bar is below its minimum size, the position is scaled into contentHeight minus
            // innerHeight.
            scrollBarPosition = 
                StringUtil.scale((this.lastScroll * (greatestElementIndex - scrollBarSize)), this.contentHeight - this.innerHeight);
        }

        // paint the scroll bar
        if (scrollBarSize <= greatestElementIndex)
        {
            sb.paint(g, this.left + this.width,
                     this.top + this.paddingTop, scrollBarPosition,
                     scrollBarSize);
        }
    }
}
