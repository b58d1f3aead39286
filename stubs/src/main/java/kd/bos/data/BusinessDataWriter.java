/*
 * Stand-in for the platform's BusinessDataWriter: writes rows straight to the store.
 */
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class BusinessDataWriter {

    /**
     * @return the saved objects, each with its id
     */
    public static Object[] save(MainEntityType type, Object[] objects) {
        return MemoryStore.save(type.getName(), Arrays.copyOf(objects, objects.length, DynamicObject[].class));
    }
}
