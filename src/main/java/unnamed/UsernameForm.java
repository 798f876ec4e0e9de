/*
 * Wraps one text input inside an ImageItem: the constructor picks a WrappedTextBox or
 * MultiTapTextField and its key map from the flags and config, fills it with the initial value and
 * makes this item its parent. Most methods forward to that field, while focus, listener and id
 * changes go to both the field and the superclass. paintContent moves the field to the given
 * coordinates before painting it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class UsernameForm extends ImageItem implements PermissionChecker{
    private T9TextInput inputField;

    public UsernameForm(int owner, int flags, int maxLength, String value, String label, String altPlaceholder, int defaultMode){
        this(owner, flags, maxLength, value, label, altPlaceholder, defaultMode, false);
    }

    public UsernameForm(int owner, int flags, int maxLength, String value, String label, String altPlaceholder, int defaultMode, boolean useWrappedTF){
        super(owner, label);
        // These commands are created but never attached to the form
        new Command(Strings.get(owner, Strings.OK_COMMAND), 4, 0);
        new Command(Strings.get(owner, Strings.CANCEL_COMMAND), 3, 1);

        // Numeric usernames need billing inactive and the useNumericUsername config flag,
        // defaulting to false.
        boolean allowNumericInput = !BillingManager.isBillingActive() && ConfigManager.getInstance().getBoolean(owner, "useNumericUsername", false);

        // Flag 0x40000 alone is not enough: with billing active it falls through to the 0x80000
        // check. The numbers-only branch uses UiSettings.numericMode and ignores defaultMode, and
        // only its multi-tap path switches to a QWERTY key map.
        if(((flags & 0x40000) == 0x40000) && allowNumericInput){
            if(useWrappedTF){
                this.inputField = new WrappedTextBox(owner, new KeyMap[]{KeyMap.numbersOnly}, maxLength, flags, UiSettings.numericMode);
            }else{
                this.inputField = new MultiTapTextField(owner, new KeyMap[]{UiSettings.isQwertyEnabled() ? KeyMap.qwertyNumbersOnly : KeyMap.numbersOnly}, maxLength, flags, UiSettings.numericMode);
            }
        }else if((flags & 0x80000) == 0x80000){
            if(useWrappedTF){
                this.inputField = new WrappedTextBox(owner, new KeyMap[]{KeyMap.numeric}, maxLength, flags, defaultMode);
            }else{
                this.inputField = new MultiTapTextField(owner, new KeyMap[]{KeyMap.numeric}, maxLength, flags, defaultMode);
            }
        }else if(useWrappedTF){
            this.inputField = new WrappedTextBox(owner, maxLength, flags, defaultMode);
        }else{
            this.inputField = new MultiTapTextField(owner, maxLength, flags, defaultMode);
        }

        // The initial value is inserted before setParent links the field to this item.
        this.inputField.insertText(value, true);
        this.inputField.setParent(this);
    }

    public final void setInputText(String value){
        this.inputField.insertText(value, true);
    }

    public final String getInputText(){
        return this.inputField.getText();
    }

    public final String getText(){
        return getInputText();
    }

    public final void setLabel(String label){
        setText(label);
    }

    public final boolean isAvailable(int type){
        return this.inputField.isAvailable(type);
    }

    public final boolean isBlocked(int type){
        return this.inputField.isBlocked(type);
    }

    public final void setFocused(boolean b){
        this.inputField.setFocused(b);
        super.setFocused(b);
    }

    /** A bag marks its selected item active (ScrollableBag.setFocusIndex): for this field that is the focus. */
    public final void setActive(boolean b){
        // setFocused updates the field and superclass focus before super.setActive runs.
        setFocused(b);
        super.setActive(b);
    }

    public final void setCaret(int pos){
        // First moves by minus the current index, then by pos; with index 7 and pos 3 this is
        // moveCursor(-7) then moveCursor(3).
        this.inputField.moveCursor((-1) * this.inputField.getIndex());
        this.inputField.moveCursor(pos);
    }

    public final void setCursor(int pos){
        setCaret(pos);
    }

    public final boolean isValid(){
        // The result comes from the field's isDeactivated; isEditing returns the same value.
        return this.inputField.isDeactivated();
    }

    public final boolean isEditing(){
        return isValid();
    }

    public final void paintContent(Graphics g, int x, int y){
        this.inputField.setPosition(x, y);
        this.inputField.paint(g);
    }

    public final int getContentHeight(){
        return this.inputField.getHeight();
    }

    public final void refreshContent(){
        this.inputField.relayout();
    }

    public final void setContentWidth(int width){
        this.inputField.setWidth(width);
    }

    public final void onSubmit(){
        // hasText and textView are superclass state; without text nothing is refreshed.
        if(this.hasText){
            this.textView.refresh();
        }
    }

    public final int getFieldIndex(){
        // Reads the field's index member directly; getCaretPosition returns this value.
        return this.inputField.index;
    }

    public final int getCaretPosition(){
        return getFieldIndex();
    }

    public final void refresh(){
        relayout();
    }

    public final void handleKeyPressed(){
        refresh();
    }

    public final void addListener(BaseScreen2 screen){
        setListener(screen);
    }

    public final void setRows(int rows){
        // Routes through this class's setId, so the row count reaches both the field and the
        // superclass as an id.
        setId(rows);
    }

    public final boolean onPointerPressed(int touchAction, int touchStarted, int x, int y){
        return this.inputField.onPointerPressed(touchAction, touchStarted, x, y);
    }

    public final boolean onDoubleTap(int key, int scanCode, int directionCode, int gameAction){
        return this.inputField.onDoubleTap(key, scanCode, directionCode, gameAction);
    }

    public final boolean onPointerReleased(int key, int scanCode, int directionCode, int gameAction){
        return this.inputField.onPointerReleased(key, scanCode, directionCode, gameAction);
    }

    public final boolean onPointerDrag(int key, int scanCode, int directionCode, int gameAction){
        return this.inputField.onPointerDrag(key, scanCode, directionCode, gameAction);
    }

    public final boolean isDirty(){
        return this.inputField.isDirty();
    }

    public final void setId(long currentTime){
        // The field is updated before the superclass; setListener below follows the same order.
        this.inputField.setId(currentTime);

        super.setId(currentTime);
    }

    public final void setListener(BaseScreen2 screen){
        this.inputField.setListener(screen);
        super.setListener(screen);
    }

    public final void setHint(String hint){
        this.inputField.appendString(hint);
    }
}
