// Stand-in of the host platform's kd.bos.logging class: Log.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void error(String msg);

    void warn(String msg);

    void debug(String msg);

    boolean isInfoEnabled();

    boolean isErrorEnabled();

    boolean isDebugEnabled();
}
