/*
 * Stand-in for the phone book API (JSR-75 PIM): a failure of the phone book.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
