/*
 * Stand-in for the platform's OrgUnitServiceHelper: read from the bos_org rows of the store.
 */
package kd.bos.servicehelper.org;

import kd.bos.data.MemoryStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /**
     * @return the id of the org without a parent, 0 when there is none
     */
    public static long getRootOrgId() {
        return MemoryStore.load("bos_org", new QFilter[0], null).stream().filter(org -> org.get("parent") == null)
                .mapToLong(org -> org.getLong("id")).findFirst().orElse(0L);
    }
}
