/*
 * A customer's extension, registered in META-INF/services: it stops the bonus of the bill
 * numbered VETOED and waives the deduction rules named Waived.
 */
package kd.fi.fircm.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.fircm.extpoint.IAddCreditPoints;
import kd.sdk.fi.fircm.extpoint.IDeductCreditPoints;
import kd.sdk.fi.fircm.extpoint.common.enums.ModifySourceEnum;
import kd.ssc.task.workflow.dto.CreditPointDTO;

public class BillCheckPlugin implements IAddCreditPoints, IDeductCreditPoints {

    @Override
    public Boolean validateAddScoreByPerBill(CreditPointDTO dto, Map<String, Object> params) {
        return !"VETOED".equals(dto.getBillNo());
    }

    @Override
    public void afterGotSubScoreRule(CreditPointDTO dto, ModifySourceEnum modifySource, List<DynamicObject> subScoreRules,
                                     Map<String, Object> params) {
        subScoreRules.removeIf(rule -> "Waived".equals(rule.getString("name")));
    }
}
