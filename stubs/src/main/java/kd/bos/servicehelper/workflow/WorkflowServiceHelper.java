// Stand-in of the host platform's kd.bos.servicehelper.workflow class: WorkflowServiceHelper.
package kd.bos.servicehelper.workflow;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers whether a bill (by business key, its pk as text) is in a workflow, from the keys the
 * host has marked.
 */
public class WorkflowServiceHelper {

    private static final Set<String> IN_PROCESS = ConcurrentHashMap.newKeySet();

    private WorkflowServiceHelper() {
    }

    public static boolean inProcess(String businessKey) {
        return businessKey != null && IN_PROCESS.contains(businessKey);
    }

    /** Host side: the bill with this business key has entered a workflow. */
    public static void markInProcess(String businessKey) {
        IN_PROCESS.add(businessKey);
    }

    /** Host side: no bill is in a workflow. */
    public static void clear() {
        IN_PROCESS.clear();
    }
}
