// Stand-in of the host platform's kd.bos.schedule.executor class: TaskScheduler (the stand-in's scheduler).
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

/**
 * Runs tasks by task id, in the calling thread, and keeps each run's TaskInfo so that a click can
 * look it up by task id.
 */
public class TaskScheduler {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Set<String> STOP_REQUESTS = ConcurrentHashMap.newKeySet();

    private TaskScheduler() {
    }

    /**
     * Runs the task under this task id and returns its TaskInfo, which is marked ended when
     * execute returns or throws. An exception from execute is passed on after that.
     */
    public static TaskInfo run(String taskId, AbstractTask task, RequestContext ctx, Map<String, Object> params) {
        TaskInfo info = new TaskInfo(taskId);
        TASKS.put(taskId, info);
        task.bind(info);
        try {
            task.execute(ctx, params);
        } finally {
            info.setTaskEnd(true);
            STOP_REQUESTS.remove(taskId);
        }
        return info;
    }

    /** The TaskInfo of the task run under this id, or null when none was run. */
    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** Asks the task with this id to stop; its isStop() answers true until its run ends. */
    public static void requestStop(String taskId) {
        STOP_REQUESTS.add(taskId);
    }

    static boolean isStopRequested(String taskId) {
        return taskId != null && STOP_REQUESTS.contains(taskId);
    }

    /** Forgets every task. */
    public static void clear() {
        TASKS.clear();
        STOP_REQUESTS.clear();
    }
}
