// Stand-in of the host platform's kd.bos.servicehelper class: TimeServiceHelper.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    /** The current time. */
    public static Date now() {
        return new Date();
    }
}
