/*
 * Reads a user's credit file and creates one at a given level.
 */
package kd.fi.fircm.business.service.credit;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class CreditFilesService {

    private static final String METADATA_NUMBER_CREDIT_RECORD = "task_creditfiles";

    /**
     * @return the user's file whose status is not D, or null
     */
    public DynamicObject getCreditFile(long userId) {
        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter statusFilter = new QFilter("status", "!=", 'D');
        return BusinessDataServiceHelper.loadSingle(METADATA_NUMBER_CREDIT_RECORD,
                "id,user,creditvalue,creditlevel,bonuspointnum,unqualifiedtotalnum", new QFilter[]{userFilter, statusFilter});
    }

    /**
     * Saves a new enabled file at the level, scored with the level's defaultvalue; dept and company
     * come from the user's main org, as in queryCreditLevelByUserId.
     */
    public DynamicObject initCreditFile(long userId, DynamicObject level) {
        Date date = new Date();
        Long mainOrgID = UserServiceHelper.getUserMainOrgId(userId);
        DynamicObject creditFile = BusinessDataServiceHelper.newDynamicObject(METADATA_NUMBER_CREDIT_RECORD);
        creditFile.set("user", userId);
        creditFile.set("creditlevel", level);
        creditFile.set("creditvalue", level.getBigDecimal("defaultvalue"));
        creditFile.set("enable", 1);
        creditFile.set("status", "A");
        creditFile.set("createtime", date);
        creditFile.set("modifytime", date);
        creditFile.set("dept", mainOrgID);
        creditFile.set("company", OrgServiceHelper.getCompanyfromOrg(mainOrgID).get("id"));
        OperationServiceHelper.executeOperate("save", METADATA_NUMBER_CREDIT_RECORD, new DynamicObject[]{creditFile}, null);
        return creditFile;
    }
}
