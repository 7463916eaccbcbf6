/*
 * Holds one entry of the lists returned by the IDraftOperateService calls: a draft id, a
 * DynamicObject, an amount and a log id.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;

public class DraftOperateResultInfo {
    /**
     * All fields are objects and stay null until set.
     */
    private Long draftId;
    private DynamicObject subBillDy;
    /**
     * BigDecimal keeps the exact amount; null means it was never set.
     */
    private BigDecimal dealAmount;
    private Long logid;

    public Long getDraftId() {
        return draftId;
    }

    public void setDraftId(Long draftId) {
        this.draftId = draftId;
    }

    public DynamicObject getSubBillDy() {
        return subBillDy;
    }

    public void setSubBillDy(DynamicObject subBillDy) {
        this.subBillDy = subBillDy;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public Long getLogid() {
        return logid;
    }

    public void setLogid(Long logid) {
        this.logid = logid;
    }
}
