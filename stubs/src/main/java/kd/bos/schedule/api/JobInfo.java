// Stand-in of the host platform's kd.bos.schedule.api class: JobInfo.
package kd.bos.schedule.api;

import java.io.Serializable;

/** A scheduled job: the app it runs in. */
public class JobInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
