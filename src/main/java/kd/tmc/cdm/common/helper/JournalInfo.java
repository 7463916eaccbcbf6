/*
 * Plain carrier for one cashier journal entry, filled by setters and read back by getters with no
 * checks or defaults, naming the source bill, company, bank account, currency, direction, amount
 * and business date.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;

/**
 * 出纳日记账登账信息
 */
public class JournalInfo {
    private Long sourceBillId;
    private String sourceBillType;
    private String billNo;
    private Long companyId;
    private Long accountBankId;
    private Long currencyId;
    /**
     * The journal builder shown writes only "pay" here.
     */
    private String direction;
    /**
     * Holds the bill's amount as read, without rounding or sign change, and may be null.
     */
    private BigDecimal amount;
    /**
     * Kept as a yyyy-MM-dd string rather than a Date.
     */
    private String bizDate;

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getAccountBankId() {
        return accountBankId;
    }

    public void setAccountBankId(Long accountBankId) {
        this.accountBankId = accountBankId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBizDate() {
        return bizDate;
    }

    public void setBizDate(String bizDate) {
        this.bizDate = bizDate;
    }
}
