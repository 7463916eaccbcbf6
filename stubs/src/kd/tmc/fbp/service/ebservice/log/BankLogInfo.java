// Stand-in of the maker's treasury base module: what the bank log of one request records.
package kd.tmc.fbp.service.ebservice.log;

public class BankLogInfo {
    private Long companyId;
    private String bizBillNo;
    private String bizType;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }
}
