// Stand-in of the host platform's kd.bos.schedule.form class: AbstractTaskClick.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskScheduler;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Handles a click on a task's progress entry. The host sets the views, the job form info and the
 * task id, then calls {@link #click}.
 */
public class AbstractTaskClick {

    private IFormView mainView;
    private IFormView parentView;
    private JobFormInfo jobFormInfo;
    private String taskId;
    private String progressPageId;

    public AbstractTaskClick() {
    }

    /** The base does nothing; subclasses add their handling. */
    public void click(ClickEventArgs e) {
    }

    /** The TaskInfo of {@link #getTaskId()} from the scheduler, or null when no such task ran. */
    protected TaskInfo queryTask() {
        return TaskScheduler.queryTask(taskId);
    }

    /** True when a progress form page id is recorded for this click. */
    protected boolean isExistProgressForm() {
        return progressPageId != null && !progressPageId.isEmpty();
    }

    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    /** The view that opened the main view, or null when it has been closed. */
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public void setJobFormInfo(JobFormInfo jobFormInfo) {
        this.jobFormInfo = jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Records the page id of the progress form opened for this task; null when it is closed. */
    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
