/*
 * One electronic bill's line in a discount calculation. The request body and the result both use
 * it, so the same shape carries inputs and returned figures. Every field, amounts, rates and dates
 * included, is a String. Formatting and parsing are left to the code that fills or reads it.
 */
package kd.tmc.cdm.common.bean;

public class EleBillDiscountCalDetail {
    private String noteNo;
    /**
     * Text, not BigDecimal; parse it as BigDecimal rather than double to keep it exact.
     */
    private String amount;
    private String draftType;
    private String currency;
    /**
     * Dates are strings too, and nothing here fixes their format.
     */
    private String issueDate;
    private String dueDate;
    private String payRateType;
    private String increaseRate;
    /**
     * startNo and endNo are separate strings; nothing here checks that one precedes the other.
     */
    private String startNo;
    private String endNo;
    private String intDaysAdjust;
    private String intDays;
    /**
     * Like the other rates, compare it only after parsing; string order differs from numeric
     * order, as "10" sorts before "9".
     */
    private String discountRate;
    private String payeeCnapsCode;

    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getPayRateType() {
        return payRateType;
    }

    public void setPayRateType(String payRateType) {
        this.payRateType = payRateType;
    }

    public String getIncreaseRate() {
        return increaseRate;
    }

    public void setIncreaseRate(String increaseRate) {
        this.increaseRate = increaseRate;
    }

    public String getStartNo() {
        return startNo;
    }

    public void setStartNo(String startNo) {
        this.startNo = startNo;
    }

    public String getEndNo() {
        return endNo;
    }

    public void setEndNo(String endNo) {
        this.endNo = endNo;
    }

    public String getIntDaysAdjust() {
        return intDaysAdjust;
    }

    public void setIntDaysAdjust(String intDaysAdjust) {
        this.intDaysAdjust = intDaysAdjust;
    }

    public String getIntDays() {
        return intDays;
    }

    public void setIntDays(String intDays) {
        this.intDays = intDays;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public String getPayeeCnapsCode() {
        return payeeCnapsCode;
    }

    public void setPayeeCnapsCode(String payeeCnapsCode) {
        this.payeeCnapsCode = payeeCnapsCode;
    }
}
