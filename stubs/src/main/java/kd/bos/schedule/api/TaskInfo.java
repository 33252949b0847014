// Stand-in of the host platform's kd.bos.schedule.api class: TaskInfo.
package kd.bos.schedule.api;

import java.io.Serializable;

/**
 * The state of one task run: its progress and progress text, the custom data it fed back (as
 * JSON), and whether it has ended.
 */
public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private volatile int progress;
    private volatile String desc;
    private volatile String data;
    private volatile boolean taskEnd;

    public TaskInfo() {
    }

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The last percent fed back, 0 to 100. */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** The last progress text fed back. */
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** The JSON of the custom data the task fed back last, or null. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
