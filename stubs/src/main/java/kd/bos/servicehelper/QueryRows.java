// Stand-in of the host platform's query layer: a query row is one path through a bill, the header joined to
// one row of each entry that the select list or the filters name, down to the deepest (a left join).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DataEntityType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class QueryRows {

    private QueryRows() {
    }

    /** The select list's names as written, in order. */
    static List<String> selectFields(String selectFields) {
        List<String> names = new ArrayList<>();
        if (selectFields != null) {
            // Names are only split on commas and trimmed, so an alias such as "billno as no" is
            // read as one property path and read() throws, while the platform's query accepts
            // aliases in the select list.
            for (String name : selectFields.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    /** The rows of every stored bill of the entity that hold all the filters, each as {entry path: row}. */
    static List<Map<String, DynamicObject>> matching(String entity, List<String> select, QFilter[] filters) {
        DataEntityType billType = DataEntityType.of(entity);
        Set<String> paths = new LinkedHashSet<>(select);
        if (filters != null) {
            for (QFilter filter : filters) {
                filter.collectProperties(paths);
            }
        }
        Set<String> entryPaths = new LinkedHashSet<>();
        for (String path : paths) {
            entryPaths.addAll(entryPrefixes(billType, path));
        }
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        for (DynamicObject bill : DataStore.all(entity)) {
            for (Map<String, DynamicObject> row : expand(bill, "", entryPaths)) {
                if (holds(billType, row, filters)) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static boolean holds(DataEntityType billType, Map<String, DynamicObject> row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches((path, what) -> what == 0
                        ? read(billType, row, path)[0] : read(billType, row, path)[1])) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<String> entryPrefixes(DataEntityType billType, String path) {
        List<String> prefixes = new ArrayList<>();
        DataEntityType type = billType;
        String prefix = "";
        for (String segment : path.toLowerCase().split("\\.")) {
            DataEntityType entryType = type.getEntryType(segment);
            if (entryType == null) {
                break;
            }
            prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
            prefixes.add(prefix);
            type = entryType;
        }
        return prefixes;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, String prefix, Set<String> entryPaths) {
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        Map<String, DynamicObject> first = new HashMap<>();
        first.put(prefix, obj);
        rows.add(first);
        for (String entry : obj.getDataEntityType().getEntries().keySet()) {
            String entryPath = prefix.isEmpty() ? entry : prefix + "." + entry;
            if (!entryPaths.contains(entryPath)) {
                continue;
            }
            List<Map<String, DynamicObject>> subRows = new ArrayList<>();
            DynamicObjectCollection collection = obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : collection) {
                subRows.addAll(expand(entryRow, entryPath, entryPaths));
            }
            if (subRows.isEmpty()) {
                subRows.add(Collections.<String, DynamicObject>emptyMap());
            }
            List<Map<String, DynamicObject>> joined = new ArrayList<>();
            for (Map<String, DynamicObject> row : rows) {
                for (Map<String, DynamicObject> subRow : subRows) {
                    Map<String, DynamicObject> both = new HashMap<>(row);
                    both.putAll(subRow);
                    joined.add(both);
                }
            }
            rows = joined;
        }
        return rows;
    }

    /** {value, field type} of a path on a row; the value is null where a left-joined entry has no row. */
    static Object[] read(DataEntityType billType, Map<String, DynamicObject> row, String path) {
        DataEntityType type = billType;
        DynamicObject obj = row.get("");
        String prefix = "";
        String[] segments = path.trim().toLowerCase().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            DataEntityType entryType = type.getEntryType(segment);
            if (entryType != null) {
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                obj = row.get(prefix);
                type = entryType;
                continue;
            }
            String fieldType = type.getFieldType(segment);
            if (fieldType == null) {
                throw new IllegalArgumentException("entity " + billType.getName() + " has no property " + path);
            }
            Object value = obj == null ? null : obj.get(segment);
            if (i == segments.length - 1) {
                return new Object[]{value, fieldType};
            }
            if (!fieldType.startsWith("ref:")) {
                throw new IllegalArgumentException("entity " + billType.getName() + " has no property " + path);
            }
            obj = (DynamicObject) value;
            type = DataEntityType.of(fieldType.substring(4));
        }
        return new Object[]{obj == null ? null : obj.getPkValue(), "long"};
    }

    /** One flat DynamicObject per row, keyed by the select list's names as written. */
    static DynamicObjectCollection flatten(String entity, List<String> select, List<Map<String, DynamicObject>> rows) {
        DataEntityType billType = DataEntityType.of(entity);
        DataEntityType rowType = new DataEntityType(entity);
        for (String name : select) {
            rowType.addField(name, (String) read(billType, Collections.<String, DynamicObject>emptyMap(), name)[1]);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Map<String, DynamicObject> row : rows) {
            DynamicObject flat = result.addNew();
            for (String name : select) {
                flat.set(name, read(billType, row, name)[0]);
            }
        }
        return result;
    }
}
