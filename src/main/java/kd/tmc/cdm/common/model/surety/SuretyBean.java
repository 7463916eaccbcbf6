/*
 * Mutable holder for a surety record, where every getter returns its field and every setter
 * assigns it without checks, so any field left unset stays null.
 */
package kd.tmc.cdm.common.model.surety;

import java.math.BigDecimal;
import java.util.Date;

public class SuretyBean {
    private Long suretyBillId;
    private Long orgId;
    private Long currencyId;
    private BigDecimal amount;
    private String srcBillNo;
    private String srcBillType;
    /**
     * srcBillId, srcBillType and srcBillNo are set independently; nothing here checks that they
     * name the same bill.
     */
    private Long srcBillId;
    private Long finOrgId;
    /**
     * intDate and expireDate are java.util.Date values with no ordering enforced between them.
     */
    private Date intDate;
    private Date expireDate;
    private String bizStatus;
    private String bizNo;
    private String term;
    private String finOrgOther;
    private String investOrgType;
    /**
     * Held apart from amount; nothing here keeps it at or below amount.
     */
    private BigDecimal surplusAmount;
    private String suretySource;
    /**
     * A wrapper Long like the other ids, so an unset credit stays null rather than 0.
     */
    private Long creditId;

    public Long getSuretyBillId() {
        return suretyBillId;
    }

    public void setSuretyBillId(Long suretyBillId) {
        this.suretyBillId = suretyBillId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public Date getIntDate() {
        return intDate;
    }

    public void setIntDate(Date intDate) {
        this.intDate = intDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public String getBizNo() {
        return bizNo;
    }

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getFinOrgOther() {
        return finOrgOther;
    }

    /**
     * Spelled setfinOrgOther, with a lowercase f after set, so reflective or bean-property callers
     * must match this exact name.
     */
    public void setfinOrgOther(String finOrgOther) {
        this.finOrgOther = finOrgOther;
    }

    public String getInvestOrgType() {
        return investOrgType;
    }

    /**
     * Spelled setinvestOrgType with a lowercase i; callers by name must use this exact spelling.
     */
    public void setinvestOrgType(String investOrgType) {
        this.investOrgType = investOrgType;
    }

    public BigDecimal getSurplusAmount() {
        return surplusAmount;
    }

    /**
     * Spelled setsurplusAmount with a lowercase s; callers by name must use this exact spelling.
     */
    public void setsurplusAmount(BigDecimal surplusAmount) {
        this.surplusAmount = surplusAmount;
    }

    public String getSuretySource() {
        return suretySource;
    }

    public void setSuretySource(String suretySource) {
        this.suretySource = suretySource;
    }

    public Long getCreditId() {
        return creditId;
    }

    public void setCreditId(Long creditId) {
        this.creditId = creditId;
    }
}
