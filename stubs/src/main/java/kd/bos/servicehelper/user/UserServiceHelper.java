/*
 * Stand-in for the platform's UserServiceHelper: read from the bos_user rows of the store.
 */
package kd.bos.servicehelper.user;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {

    /**
     * @return the id of the user's mainorg, 0 when there is none
     */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = MemoryStore.find("bos_user", userId);
        return user == null ? 0L : user.getLong("mainorg.id");
    }
}
