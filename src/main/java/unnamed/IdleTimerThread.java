/*
 * A single monitor thread waits on its own instance and compares the time since the last recorded
 * activity with the timeout. Callers on other threads change shared static flags and notify that
 * monitor. resetIdleTimer records activity, and suspendIdleCheck and resumeIdleCheck gate the
 * timeout. exitIdleMode leaves idle mode and clears layer 5, and stopMonitor ends the loop. On
 * each change of idle state, every connected community's data gets setSyncing with the new idle
 * value.
 */
package unnamed;

/**
 * One shared idle monitor; after idleTimeout ms without resetIdleTimer it enters idle mode and
 * shows IdlePanel.
 */
public final class IdleTimerThread extends Thread {
 private static long lastActivityTime = 0;

 private static boolean idle = false;
 private static IdleTimerThread instance = null;
 private static boolean running = false;
 private static boolean suspended = false;

 protected IdleTimerThread() {
  idle = false;
  // The instance is set before resetIdleTimer, which does nothing while instance is null, so the
  // starting activity time is recorded.
  instance = this;
  running = true;
  suspended = false;
  resetIdleTimer();
 }

 /**
  * Creates and starts the thread only on the first call; later calls return without change until
  * stopMonitor clears the instance.
  */
 public static void startIdleMonitor(boolean enabled) {
  if (instance == null) {
   instance = new IdleTimerThread();
   instance.start();
  }
 }

 public final void run() {
  ConfigManager config = ConfigManager.getInstance();
  // Read once when the thread starts, with a default of 500000 ms.
  int timeoutMs = config.getInt("idleTimeout", 500000);
  while (running) {
   try {
    synchronized (instance) {
     if (idle){
      // While idle, the thread waits with no timeout until a notify from resetIdleTimer,
      // resumeIdleCheck or stopMonitor.
      instance.wait();
     }
     else{
      instance.wait(timeoutMs);
      // A notify can end the wait early, so the elapsed time decides. With a 500000 ms timeout and
      // the last activity 200000 ms ago, nothing happens and the loop waits again.
      boolean timedOut = (System.currentTimeMillis()
                          - lastActivityTime) > timeoutMs;
      if (!suspended && running && !idle && timedOut){
        idle = true;
        applyIdleState();
        BaseScreen2 current2 = ScreenManager.getInstance().getCurrentForm();
            // An image viewer in front is hidden before the idle panel replaces the screen.
            if (current2 instanceof ImageViewer) {
                current2.onHide();
            }
            BaseScreen2 currentScreen2 = ScreenManager.getInstance().getCurrentScreen();
            new StringBuffer().append("IdleModeThread.displayIdleLayer() - communityId is ").append(currentScreen2.userId).toString();
            IdlePanel st = new IdlePanel(AppController.getCurrentIndex());
            ScreenManager.getInstance().setScreen(st);
      }
     }
    }
   }
   catch (Throwable exc) {
    exc.printStackTrace();
   }
  }
 }

 private static void applyIdleState() {
  String state = idle ? "start" : "stop";
  new StringBuffer().append("Idle mode change: ").append(state).toString();
  for (int communityIndex = 0; communityIndex < AppController.communityCount; communityIndex++) {
   if (AppController.getCommunity(communityIndex).isConnected()) {
     new StringBuffer()
        .append("Idle for community ")
        .append(communityIndex)
        .append(": ")
        .append(idle ? "started" : "stopped")
        .toString();
    CommunityUIHandler data2 = AppController.getCommunityData(communityIndex);
    data2.setSyncing(idle);
   }
  }
 }

 public static void resetIdleTimer() {
  if (instance != null){
   lastActivityTime = System.currentTimeMillis();
   synchronized (instance) {
    instance.notify();
   }
  }
 }

 public static void stopMonitor() {
  if (instance != null) {
   // running is cleared before the notify so that the woken thread leaves its loop. Clearing
   // instance lets startIdleMonitor create a new thread.
   running = false;
   synchronized (instance) {
    instance.notify();
   }
   instance = null;
  }
 }

 public static void suspendIdleCheck() {
  if (instance != null) {
   suspended = true;
  }
 }

 public static void resumeIdleCheck() {
  if (instance != null) {
   suspended = false;
   try {
    synchronized (instance) {
     resetIdleTimer();
     instance.notify();
    }
   } catch (Throwable exc) {
    exc.printStackTrace();
   }
  }
 }

 public static void exitIdleMode() {
  // The timer is reset after leaving idle mode, so the next timeout counts from this moment.
  if (idle) {
   idle = false;
   ScreenManager.getInstance().clearLayer(5);
   applyIdleState();
   resetIdleTimer();
  }
 }
}
