// Stand-in of the host platform's DataSet: the rows of one query, iterable and closeable.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<DynamicObject> queryRows) {
        for (DynamicObject row : queryRows) {
            rows.add(new Row(row));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        rows.clear();
    }
}
