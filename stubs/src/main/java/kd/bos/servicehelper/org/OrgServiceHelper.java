/*
 * Stand-in for the platform's OrgServiceHelper: read from the bos_org rows of the store, each with
 * its parent and whether it is a company.
 */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgServiceHelper {

    /**
     * @return "id", the id of the org itself or of its nearest parent marked iscompany; empty when
     * there is none
     */
    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>(1);
        for (DynamicObject org = MemoryStore.find("bos_org", orgId); org != null; org = MemoryStore.find("bos_org", org.get("parent.id"))) {
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getLong("id"));
                break;
            }
        }
        return company;
    }
}
