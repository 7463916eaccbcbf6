/*
 * Carries the input of the IDraftOperateService confirm, cancel and split calls: the ids of a
 * trade bill and a draft bill, flags, the trade type, a type name, a number, per-draft sub entries
 * and a set of draft ids. It is a plain mutable holder without logic. The getters hand out the
 * stored list and set themselves, so changes made through them show up in this object.
 */
package kd.tmc.cdm.business.lock;

import java.util.Set;

import java.util.List;
public class DraftOperateInfo {
    /**
     * Boxed ids stay null until set, so readers must check before unboxing.
     */
    private Long tradeBillId;
    private Long draftBillIdFromEle;
    /**
     * Primitive flags are false when never set.
     */
    private boolean formEleUpdate;
    private boolean rejectRefundGen;
    private String tradetype;
    private String dyTypename;
    /**
     * Null until set; the list is kept by reference, not copied.
     */
    private List<DraftOperateSubInfo> draftOperateSubInfoList;
    private String number;
    /**
     * A boxed Boolean with three states: true, false, and null when unset; unboxing a null value
     * throws NullPointerException.
     */
    private Boolean isequalsplit;
    /**
     * Stored by reference, like the sub-info list.
     */
    private Set<Long> needDealDraftIdSet;

    public Long getTradeBillId() {
        return tradeBillId;
    }

    public void setTradeBillId(Long tradeBillId) {
        this.tradeBillId = tradeBillId;
    }

    public Long getDraftBillIdFromEle() {
        return draftBillIdFromEle;
    }

    public void setDraftBillIdFromEle(Long draftBillIdFromEle) {
        this.draftBillIdFromEle = draftBillIdFromEle;
    }

    public boolean isFormEleUpdate() {
        return formEleUpdate;
    }

    public void setFormEleUpdate(boolean formEleUpdate) {
        this.formEleUpdate = formEleUpdate;
    }

    public boolean isRejectRefundGen() {
        return rejectRefundGen;
    }

    public void setRejectRefundGen(boolean rejectRefundGen) {
        this.rejectRefundGen = rejectRefundGen;
    }

    public String getTradetype() {
        return tradetype;
    }

    public void setTradetype(String tradetype) {
        this.tradetype = tradetype;
    }

    public String getDyTypename() {
        return dyTypename;
    }

    public void setDyTypename(String dyTypename) {
        this.dyTypename = dyTypename;
    }

    public List<DraftOperateSubInfo> getDraftOperateSubInfoList() {
        return draftOperateSubInfoList;
    }

    public void setDraftOperateSubInfoList(List<DraftOperateSubInfo> draftOperateSubInfoList) {
        this.draftOperateSubInfoList = draftOperateSubInfoList;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Boolean getIsequalsplit() {
        return isequalsplit;
    }

    public void setIsequalsplit(Boolean isequalsplit) {
        this.isequalsplit = isequalsplit;
    }

    public Set<Long> getNeedDealDraftIdSet() {
        return needDealDraftIdSet;
    }

    public void setNeedDealDraftIdSet(Set<Long> needDealDraftIdSet) {
        this.needDealDraftIdSet = needDealDraftIdSet;
    }
}
