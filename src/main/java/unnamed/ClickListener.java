package unnamed;

/**
 * An item that acts when it is clicked (the fire key on the focused row).
 */
public interface ClickListener {

    /**
     * @return true if the click was handled
     */
    boolean handleClick();
}
