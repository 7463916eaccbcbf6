/*
 * Per-bill outcome of electronic bill storage: success with the draft's id and number, or failure
 * with a message. success is a Boolean and stays null until set.
 */
package kd.tmc.cdm.business.service.billstorage.bean;

public class StorageResult {
    private Boolean success;
    private Long billId;
    private String billNo;
    private String errMsg;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
