// Stand-in of the host platform's SaveServiceHelper: saves into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    /** Gives new bills and rows fresh ids, stores a copy of each, and returns the saved objects. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            DataStore.put(bill);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.put(dataEntity);
    }
}
