/*
 * Extension point asked before a bill's direct bonus; the platform loads customers'
 * implementations of it.
 */
package kd.sdk.fi.fircm.extpoint;

import java.util.Map;

import kd.ssc.task.workflow.dto.CreditPointDTO;

public interface IAddCreditPoints {

    /**
     * @return false to stop the bonus for this bill
     */
    Boolean validateAddScoreByPerBill(CreditPointDTO dto, Map<String, Object> params);
}
