/*
 * Thread whose run calls the subclass's execute; sleep swallows any exception Thread.sleep throws.
 */
package unnamed;

public abstract class WorkerThread extends Thread {
    public abstract void execute();

    public static void sleep(final long l) {
        try {
            Thread.sleep(l);
        } catch (Exception ex) {
        }
    }

    public final void run() {
        this.execute();
    }
}
