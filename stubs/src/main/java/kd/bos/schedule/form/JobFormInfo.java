// Stand-in of the host platform's kd.bos.schedule.form class: JobFormInfo.
package kd.bos.schedule.form;

import java.io.Serializable;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/** The job a form started: its caption, the job, and the callback when its progress form closes. */
public class JobFormInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String caption;
    private JobInfo jobInfo;
    private CloseCallBack closeCallBack;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
