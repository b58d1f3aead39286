/*
 * Extension point that sees the enabled deduction rules before they are added up; the platform
 * loads customers' implementations of it.
 */
package kd.sdk.fi.fircm.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.fi.fircm.extpoint.common.enums.ModifySourceEnum;
import kd.ssc.task.workflow.dto.CreditPointDTO;

public interface IDeductCreditPoints {

    /**
     * A change to subScoreRules carries into the deduction.
     */
    void afterGotSubScoreRule(CreditPointDTO dto, ModifySourceEnum modifySource, List<DynamicObject> subScoreRules,
                              Map<String, Object> params);
}
