/*
 * Action that hands a fixed result object to a ResultListener: to the one given at construction,
 * otherwise to the current form if it implements ResultListener; with neither, run does nothing.
 */
package unnamed;

public final class ResultAction extends Action {
    private Object target;
    private ResultListener listener;

    public ResultAction(Object target) {
        super(false);
        this.target = target;
    }

    public ResultAction(Object target, ResultListener listener) {
        super(false);
        this.target = target;
        this.listener = listener;
    }

    public final void run() {
        if (this.listener != null) {
            this.listener.onResult(this.target);
        } else {
            BaseScreen screen;
            if ((screen = ScreenManager.getInstance().getCurrentForm()) instanceof ResultListener) {
                ((ResultListener)screen).onResult(this.target);
            }
        }
    }
}
