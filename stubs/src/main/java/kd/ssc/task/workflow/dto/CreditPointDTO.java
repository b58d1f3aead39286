/*
 * Replacement for CreditPointDTO of the shared-service task module, which calls the credit helpers
 * with it: the bill and the user that a credit change is for.
 */
package kd.ssc.task.workflow.dto;

public class CreditPointDTO {

    private String billId;
    private String billNumber;
    private String billNo;
    private long userId;
    private Long hisTaskId;

    public CreditPointDTO() {
    }

    public CreditPointDTO(String billId, String billNumber, String billNo, long userId) {
        this.billId = billId;
        this.billNumber = billNumber;
        this.billNo = billNo;
        this.userId = userId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Long getHisTaskId() {
        return hisTaskId;
    }

    public void setHisTaskId(Long hisTaskId) {
        this.hisTaskId = hisTaskId;
    }

    @Override
    public String toString() {
        return "CreditPointDTO{billId=" + billId + ", billNumber=" + billNumber + ", billNo=" + billNo
                + ", userId=" + userId + ", hisTaskId=" + hisTaskId + "}";
    }
}
