/*
 * Pairs a display label with an optional Action; hasTarget and activate both return
 * Action.dispatch applied to that action.
 */
package unnamed;

public final class Link{
    /**
     * Shared instances with fixed labels and a null action, so dispatching them passes null.
     */
    public static final Link firstNode = new Link(Strings.get(Strings.FIRST_LINK_LABEL), null);
    public static final Link secondNode = new Link(Strings.get(Strings.SECOND_LINK_LABEL), null);

    private String label;
    private Action target;

    public Link(String label, Action target){
        super();
        this.label = label;
        this.target = target;
    }

    public final String getLabel(){
        return this.label;
    }

    public final boolean hasTarget(){
        return Action.dispatch(this.target);
    }

    /**
     * Runs the link's action; same as hasTarget.
     */
    public final boolean activate(){
        return this.hasTarget();
    }

    public final Action getTarget(){
        return this.target;
    }
}
