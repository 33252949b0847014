// Stand-in of the host platform's kd.bos.workflow.component class: ApprovalRecord.
package kd.bos.workflow.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The approval record control of a form; it keeps the parameters it was given. */
public class ApprovalRecord {

    private Map<String, Object> parameters = new LinkedHashMap<>();

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
    }

    public Map<String, Object> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }
}
