/*
 * Stand-in for the platform's OperationServiceHelper: runs the save operation on the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /**
     * Save is the only operation here; any other fails and changes nothing.
     */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        if (!"save".equals(operationKey)) {
            return new OperationResult(false, "unknown operation: " + operationKey);
        }
        MemoryStore.save(entity, objects);
        return new OperationResult(true, "");
    }
}
