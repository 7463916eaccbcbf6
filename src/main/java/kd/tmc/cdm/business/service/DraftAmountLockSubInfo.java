/*
 * Plain mutable holder for one draft's amount-lock details: a bill id, an operate type, a log id,
 * a regenerate flag, an amount and two trade strings. It has no logic and no validation, and the
 * setters accept null for every object field.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;

public class DraftAmountLockSubInfo {
    /**
     * Long ids are null until set.
     */
    private Long billId;
    private String operateType;
    private Long billLogId;
    /**
     * Primitive, so it is false when unset; it is read through getReGenerate rather than an
     * is-prefixed getter.
     */
    private boolean reGenerate;
    /**
     * Null until set; BigDecimal keeps the exact amount.
     */
    private BigDecimal dealAmount;
    private String billTradeStatus;
    private String billTrade;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public boolean getReGenerate() {
        return reGenerate;
    }

    public void setReGenerate(boolean reGenerate) {
        this.reGenerate = reGenerate;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }
}
