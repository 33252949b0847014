// Stand-in of the host platform's database: an in-memory store of bills per entity, keyed by id.
// It keeps copies, so a loaded bill reaches the store only when it is saved.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DataStore {

    private static Map<String, Map<Long, DynamicObject>> bills = new HashMap<>();
    private static long lastId = 100000L;

    private DataStore() {
    }

    /** Gives the bill and its rows fresh ids where they have none, and stores a copy. */
    public static synchronized void put(DynamicObject bill) {
        assignIds(bill);
        bills.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(bill.getLong("id"), bill.copy());
    }

    private static void assignIds(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0L) {
            obj.set("id", ++lastId);
        } else if (id > lastId) {
            lastId = id;
        }
        for (String entry : obj.getDataEntityType().getEntries().keySet()) {
            for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                assignIds(row);
            }
        }
    }

    /** A copy of the stored bill, or null. */
    public static synchronized DynamicObject get(String entity, long id) {
        Map<Long, DynamicObject> stored = bills.get(entity.toLowerCase());
        DynamicObject bill = stored == null ? null : stored.get(id);
        return bill == null ? null : bill.copy();
    }

    /** Copies of every stored bill of an entity. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Long, DynamicObject> stored = bills.get(entity.toLowerCase());
        if (stored != null) {
            for (DynamicObject bill : stored.values()) {
                result.add(bill.copy());
            }
        }
        return result;
    }

    /** The whole store as it is now, to put back with restore(). */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> entity : bills.entrySet()) {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> bill : entity.getValue().entrySet()) {
                rows.put(bill.getKey(), bill.getValue().copy());
            }
            copy.put(entity.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        bills = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    /** Empties the store (a fresh database). */
    public static synchronized void clear() {
        bills = new HashMap<>();
    }
}
