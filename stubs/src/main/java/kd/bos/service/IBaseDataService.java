/*
 * Stand-in for the platform's IBaseDataService: which base data rows an org may use.
 */
package kd.bos.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public interface IBaseDataService {

    /**
     * @return a filter for the rows that the org created, and those of the root org, which are
     * shared to all
     */
    default QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "in", new Long[]{orgId, OrgUnitServiceHelper.getRootOrgId()});
    }
}
