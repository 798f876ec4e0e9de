package unnamed;

/**
 * Work unit that runs inline or on its own thread.
 */
public abstract class Action implements Runnable {
  private boolean threaded = false;

  /**
   * The argument is stored and decides whether execute runs inline or on a new thread.
   */
  public Action(boolean threaded) {
    this.threaded = threaded;
  }

  public final void execute() {
    if (threaded) {
      Thread thread = new Thread(this);
      thread.start();
    } else {
      run();
    }
  }

  /**
   * Returns false only for a null action; the built name is not used.
   */
  public static boolean dispatch(Action action) {
    if (action != null) {

      String actionName = "ACTION: " + action.toString();
      action.execute();
      return true;
    } else {
      return false;
    }
  }

  public abstract void run();

}
