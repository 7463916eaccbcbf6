/*
 * Describes one draft inside a DraftOperateInfo list: ids, an amount, two status strings, a source
 * bill id, a Long flag and a split flag. It is a data holder with plain getters and setters and no
 * checks.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;

public class DraftOperateSubInfo {
    /**
     * The Long ids and the Long subbillendflag are null until set, so unboxing them unchecked can
     * throw.
     */
    private Long billlog;
    private Long draftbillId;
    /**
     * Null when unset; callers doing arithmetic must check first.
     */
    private BigDecimal billamt;
    private String draftbilltranstatus;
    private Long sourcebillid;
    private Long subbillendflag;
    private String transtatus;
    /**
     * Primitive, so it is false when never set; it is read through isIsneedsplit and written
     * through setIsneedsplit.
     */
    private boolean isneedsplit;

    public Long getBilllog() {
        return billlog;
    }

    public void setBilllog(Long billlog) {
        this.billlog = billlog;
    }

    public Long getDraftbillId() {
        return draftbillId;
    }

    public void setDraftbillId(Long draftbillId) {
        this.draftbillId = draftbillId;
    }

    public BigDecimal getBillamt() {
        return billamt;
    }

    public void setBillamt(BigDecimal billamt) {
        this.billamt = billamt;
    }

    public String getDraftbilltranstatus() {
        return draftbilltranstatus;
    }

    public void setDraftbilltranstatus(String draftbilltranstatus) {
        this.draftbilltranstatus = draftbilltranstatus;
    }

    public Long getSourcebillid() {
        return sourcebillid;
    }

    public void setSourcebillid(Long sourcebillid) {
        this.sourcebillid = sourcebillid;
    }

    public Long getSubbillendflag() {
        return subbillendflag;
    }

    public void setSubbillendflag(Long subbillendflag) {
        this.subbillendflag = subbillendflag;
    }

    public String getTranstatus() {
        return transtatus;
    }

    public void setTranstatus(String transtatus) {
        this.transtatus = transtatus;
    }

    public boolean isIsneedsplit() {
        return isneedsplit;
    }

    public void setIsneedsplit(boolean isneedsplit) {
        this.isneedsplit = isneedsplit;
    }
}
