// Stand-in of the host platform's TXHandle: remembers the store when opened; after markRollback() it puts it back on close.
package kd.bos.db.tx;

import kd.bos.servicehelper.DataStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
