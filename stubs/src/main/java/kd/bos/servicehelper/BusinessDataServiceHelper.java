// Stand-in of the host platform's BusinessDataServiceHelper: new bills, and whole bills loaded from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DataEntityType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DataEntityType.of(entityName));
    }

    /** A copy of the stored bill with all its entries, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        return DataStore.get(entityName, Long.parseLong(pk.toString()));
    }

    /** Each bill that has a row holding all the filters, whole, once. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, DynamicObject> row : QueryRows.matching(entityName, QueryRows.selectFields(null), filters)) {
            ids.add(row.get("").getLong("id"));
        }
        DynamicObject[] bills = new DynamicObject[ids.size()];
        int i = 0;
        for (Long id : ids) {
            bills[i++] = DataStore.get(entityName, id);
        }
        return bills;
    }
}
