package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps a text input field as a form item and forwards input, paint and focus to it.
 */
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

        // Numeric input is allowed only when billing is inactive and the "useNumericUsername"
        // setting is on.
        boolean allowNumericInput = !BillingManager.isBillingActive() && ConfigManager.getInstance().getBoolean(owner, "useNumericUsername", false);

        // Flag 0x40000 selects the numeric key maps only when numeric input is allowed; otherwise
        // the 0x80000 test or the default field applies.
        if(((flags & 0x40000) == 0x40000) && allowNumericInput){
            if(useWrappedTF){
                this.inputField = new WrappedTextBox(owner, new KeyMap[]{KeyMap.keyMapE}, maxLength, flags, UiSettings.numericMode);
            }else{
                this.inputField = new MultiTapTextField(owner, new KeyMap[]{UiSettings.isQwertyEnabled() ? KeyMap.keyMapH : KeyMap.keyMapE}, maxLength, flags, UiSettings.numericMode);
            }
        }else if((flags & 0x80000) == 0x80000){
            if(useWrappedTF){
                this.inputField = new WrappedTextBox(owner, new KeyMap[]{KeyMap.keyMapD}, maxLength, flags, defaultMode);
            }else{
                this.inputField = new MultiTapTextField(owner, new KeyMap[]{KeyMap.keyMapD}, maxLength, flags, defaultMode);
            }
        }else if(useWrappedTF){
            this.inputField = new WrappedTextBox(owner, maxLength, flags, defaultMode);
        }else{
            this.inputField = new MultiTapTextField(owner, maxLength, flags, defaultMode);
        }

        // The initial value goes in before the permission checker is set.
        this.inputField.insertText(value, true);
        ((TextInputView) this.inputField).setPermissionChecker(this);
    }

    public final void setInputText(String value){
        this.inputField.insertText(value, true);
    }

    public final String getInputText(){
        return this.inputField.getText();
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

    public final void setCaret(int pos){
        // Moving back by the current index puts the cursor at 0, so pos is then absolute.
        this.inputField.moveCursor((-1) * this.inputField.getIndex());
        this.inputField.moveCursor(pos);
    }

    public final boolean isValid(){
        // Reports the field's deactivated state as validity.
        return this.inputField.isDeactivated();
    }

    public final void paintContent(Graphics g, int x, int y){
        ((TextInputView) this.inputField).setPosition(x, y);
        this.inputField.paint(g);
    }

    public final int getContentHeight(){
        return ((TextInputView) this.inputField).getHeight();
    }

    public final void refreshContent(){
        ((TextInputView) this.inputField).refresh();
    }

    public final void setContentWidth(int width){
        ((TextInputView) this.inputField).setWidth(width);
    }

    public final void onSubmit(){
        if(this.hasText){
            this.textView.refresh();
        }
    }

    public final int getFieldIndex(){
        return this.inputField.index;
    }

    public final boolean handlePointer(int touchAction, int touchStarted, int x, int y){
        return this.inputField.handlePointer(touchAction, touchStarted, x, y);
    }

    public final boolean handleKeyPressed(int key, int scanCode, int directionCode, int gameAction){
        return ((TextInputView) this.inputField).handleKeyPressed(key, scanCode, directionCode, gameAction);
    }

    public final boolean handleKeyReleased(int key, int scanCode, int directionCode, int gameAction){
        return ((TextInputView) this.inputField).handleKeyReleased(key, scanCode, directionCode, gameAction);
    }

    public final boolean handleKeyRepeated(int key, int scanCode, int directionCode, int gameAction){
        return ((TextInputView) this.inputField).handleKeyRepeated(key, scanCode, directionCode, gameAction);
    }

    public final boolean isDirty(){
        return this.inputField.isDirty();
    }

    public final void onTimer(long currentTime){
        ((TextInputView) this.inputField).onTimer(currentTime);

        super.onTimer(currentTime);
    }

    public final void setNextScreen(BaseScreen2 screen){
        ((TextInputView) this.inputField).setNextScreen(screen);
        super.setNextScreen(screen);
    }

    public final void setHint(String hint){
        this.inputField.appendString(hint);
    }
}
