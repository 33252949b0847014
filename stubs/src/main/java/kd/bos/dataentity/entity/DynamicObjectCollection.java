// Stand-in of the host platform's DynamicObjectCollection: the rows of one entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DataEntityType rowType;

    public DynamicObjectCollection(DataEntityType rowType) {
        this.rowType = rowType;
    }

    /** Appends a new empty row of the entry type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
