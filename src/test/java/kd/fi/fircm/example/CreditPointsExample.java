/*
 * Does the platform's part once: saves credit levels, a credit parameter for one bill type, a
 * score limit, two deduction rules and a user with a credit file, then gives the user the bonus of
 * an approved bill and a deduction by both rules, and prints the credit file and its change log.
 */
package kd.fi.fircm.example;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fircm.business.helper.CreditPlusAndMinusPointsHelper;
import kd.fi.fircm.business.helper.CreditServiceHelper;
import kd.sdk.fi.fircm.extpoint.common.enums.ModifySourceEnum;
import kd.ssc.task.workflow.dto.CreditPointDTO;

public class CreditPointsExample {

    public static void main(String[] args) {
        DynamicObject company = save("bos_org", "name", "Head office", "iscompany", true);
        DynamicObject user = save("bos_user", "name", "Alice", "mainorg", company);
        save("task_creditlevel", "name", "C", "minvalue", 0, "maxvalue", 60, "defaultvalue", 50, "enable", "1");
        DynamicObject levelB = save("task_creditlevel", "name", "B", "minvalue", 60, "maxvalue", 80, "defaultvalue", 70,
                "defaultlevel", "1", "enable", "1");
        save("task_creditlevel", "name", "A", "minvalue", 80, "maxvalue", 100, "defaultvalue", 90, "enable", "1");
        DynamicObject billType = save("bos_entityobject", "id", "er_dailyreimbursebill", "number", "er_dailyreimbursebill");
        save("fircm_creditarg", "bizbill", billType, "appobj", "applier", "status", "C", "enable", "1");
        save("task_creditscorelimit", "addscoreper", 5, "enable", "1");
        DynamicObject late = save("fircm_subscorerule", "name", "Late receipts", "subscore", 8, "enable", "1");
        DynamicObject wrong = save("fircm_subscorerule", "name", "Wrong amount", "subscore", 4, "enable", "1");
        save("task_creditfiles", "user", user, "creditlevel", levelB, "creditvalue", 78, "status", "A", "enable", "1");

        CreditPointDTO dto = new CreditPointDTO("1001", "er_dailyreimbursebill", "BX-0001", (Long) user.getPkValue());
        CreditPlusAndMinusPointsHelper.addCreditPointsByPerBill(dto);
        CreditServiceHelper.deductCreditPoints(Arrays.asList((Long) late.getPkValue(), (Long) wrong.getPkValue()),
                ModifySourceEnum.SSC_QUALITY_TASK.getValue(), JSONObject.toJSONString(dto), "Quality check");

        DynamicObject creditFile = CreditPlusAndMinusPointsHelper.getCreditRecordByUserId((Long) user.getPkValue());
        System.out.println("score " + creditFile.getBigDecimal("creditvalue") + ", level " + creditFile.getString("creditlevel.name"));
        for (DynamicObject modifyLog : QueryServiceHelper.query("task_creditmodifylog", "description", new QFilter[0])) {
            System.out.println(modifyLog.getString("description"));
        }
    }

    /**
     * Saves a new row of the entity with the given field and value pairs, as the platform's forms do.
     */
    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{row}, OperateOption.create());
        return row;
    }
}
