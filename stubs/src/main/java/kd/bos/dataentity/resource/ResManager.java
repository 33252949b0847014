// Stand-in of the host platform's kd.bos.dataentity.resource class: ResManager (localised texts).
package kd.bos.dataentity.resource;

/**
 * Gives back the text the caller passes in. There are no resource bundles here, so the resource
 * key and the project are not used. When args are given, the text is a format string and is
 * formatted with them.
 */
public class ResManager {

    private ResManager() {
    }

    /** Serves both the 3-arg and the 4-arg callers. */
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resKey, String project, Object... args) {
        return format(text, args);
    }

    private static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
