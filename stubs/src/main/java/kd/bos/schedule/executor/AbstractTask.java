// Stand-in of the host platform's kd.bos.schedule.executor class: AbstractTask.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

/**
 * A scheduled task. {@link TaskScheduler#run} runs it for a task id; it may also be executed
 * directly, and then reports into a TaskInfo of its own (see {@link #getTaskInfo()}).
 */
public abstract class AbstractTask {

    /** The code of the KDException {@link #stop()} throws. */
    public static final String STOPPED_CODE = "sch.taskStopped";

    private volatile TaskInfo taskInfo = new TaskInfo(UUID.randomUUID().toString());

    protected AbstractTask() {
    }

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    /**
     * Reports progress: the percent and its text are kept on the TaskInfo. The stand-in does not
     * keep the data map.
     */
    protected void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        taskInfo.setProgress(percent);
        taskInfo.setDesc(desc);
    }

    /** Reports the task's custom data; the TaskInfo keeps it as JSON ({@link TaskInfo#getData()}). */
    protected void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(data == null ? null : SerializationUtils.toJsonString(data));
    }

    /** Whether a stop was asked for this task's id ({@link TaskScheduler#requestStop}). */
    protected boolean isStop() {
        return TaskScheduler.isStopRequested(taskInfo.getId());
    }

    /** Ends the task here, by throwing a KDException with code {@link #STOPPED_CODE}. */
    protected void stop() {
        throw new KDException(new ErrorCode(STOPPED_CODE, "Task " + taskInfo.getId() + " was stopped."));
    }

    /** The TaskInfo this task reports into. */
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    void bind(TaskInfo info) {
        this.taskInfo = info;
    }
}
