// Stand-in of the host platform's kd.bos.schedule.form.event class: ClickEventArgs.
package kd.bos.schedule.form.event;

/** The click on a task's progress entry; the handler may ask for the task to be cleared. */
public class ClickEventArgs {

    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
