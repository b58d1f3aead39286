/*
 * Stand-in for the platform's SaveServiceHelper: writes a row straight to the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static void update(DynamicObject object) {
        MemoryStore.save(object.getDataEntityType().getName(), new DynamicObject[]{object});
    }
}
