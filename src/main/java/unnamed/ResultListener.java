/*
 * Callback that receives a single result object of any type.
 */
package unnamed;

public interface ResultListener {
    void onResult(final Object p0);
}
