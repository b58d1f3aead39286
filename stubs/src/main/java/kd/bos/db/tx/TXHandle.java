/*
 * Stand-in for the platform's TXHandle: an open transaction over the store.
 */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<String, DynamicObject>> snapshot = MemoryStore.snapshot();
    private boolean rollback;

    TXHandle() {
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(snapshot);
        }
    }
}
