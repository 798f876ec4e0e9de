package unnamed;

import javax.microedition.lcdui.Font;

public class TextItem extends Component {

    protected Font font;
    protected String text;
    protected int textColor;
    protected int offsetX, offsetY;

    /**
     * The text colour and both offsets start at 0, and the font and text stay null until they are
     * set.
     */
    public TextItem() {
        // Default values
        textColor = 0;
        offsetX = 0;
        offsetY = 0;
    }

    public void setFont(Font newFont) {
        font = newFont;
    }

    public void setText(String newText){
        text = newText;
    }
    
    /**
     * Set the text color
     * 
     * @param color
     */
    public final void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Set this item horizontal and vertical offsets
     * 
     * @param x
     * @param y
     */
    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Set the text color; the callers name it setColor, setStyle or setBackground
     * 
     * @param color
     */
    public void setColor(int color) {
        setTextColor(color);
    }

    public final void setStyle(int color) {
        setTextColor(color);
    }

    public final void setBackground(int color) {
        setTextColor(color);
    }

    /**
     * Set the horizontal offset only
     * 
     * @param x
     */
    public final void setAlignment(int x) {
        offsetX = x;
    }

    public final void setAlignment(int x, int y) {
        setOffset(x, y);
    }

    public final void setMargins(int x, int y) {
        setOffset(x, y);
    }

    public final void setMargins(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    public final Font getFont(){
        return font;
    }
    public final String getText(){
        return text;
    }
}
