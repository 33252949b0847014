// Stand-in of the host platform's QueryServiceHelper: flat queries over the in-memory store (see QueryRows).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import java.util.List;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String> select = QueryRows.selectFields(selectFields);
        return QueryRows.flatten(entityName, select, QueryRows.matching(entityName, select, filters));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !QueryRows.matching(entityName, QueryRows.selectFields(null), filters).isEmpty();
    }

    /**
     * algoKey and orderBys are ignored, so rows come in store order; the platform's queryDataSet
     * sorts them by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return new DataSet(query(entityName, selectFields, filters));
    }
}
