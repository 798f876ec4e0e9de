package unnamed;

import java.util.TimerTask;

/**
 * A timer task that runs one of three {@link ScreenManager} actions,
 * chosen by its task id, and then clears its slot in
 * {@link ScreenManager}'s task array.
 */
final class ScheduledTask extends TimerTask {

    /**
     * Selects both the action and the slot in ScreenManager.timerTasks.
     */
    private int taskId;
    /** Reference to the owning screen manager. */
    private final ScreenManager owner;

    /**
     * @param owner the {@link ScreenManager} whose action is run
     * @param taskId 0, 1 or 2, selecting the action and the task slot
     */
    public ScheduledTask(ScreenManager owner, int taskId) {
        this.owner = owner;
        this.taskId = taskId;
    }

    /**
     * Runs the action selected by the task id, then clears the task
     * slot.
     */
    public final void run() {
        switch (this.taskId) {
            case 0:
                this.owner.requestRepaint();
                break;
            case 1:
                this.owner.requestPartialRepaint();
                break;
            case 2:
                this.owner.closeDialog();
                break;
        }
        // Clearing the slot after the action lets a new task be scheduled for the same id.
        this.owner.timerTasks[this.taskId] = null;
    }
}
