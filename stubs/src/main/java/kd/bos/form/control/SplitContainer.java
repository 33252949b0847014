// Stand-in of the host platform's kd.bos.form.control class: SplitContainer.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

/** A container split into panels; each side's panel can be expanded or collapsed. */
public class SplitContainer {

    private final Map<SplitDirection, Boolean> flexStatus = new EnumMap<>(SplitDirection.class);

    public void changeFlexStatus(SplitDirection direction, Boolean status) {
        flexStatus.put(direction, status);
    }

    /** The flex state last set for that side, or null when it was never changed. */
    public Boolean getFlexStatus(SplitDirection direction) {
        return flexStatus.get(direction);
    }
}
