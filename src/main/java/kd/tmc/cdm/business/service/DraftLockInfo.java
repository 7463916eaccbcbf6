/*
 * Carries one source bill's request to occupy or release draft amounts and to lock or unlock whole
 * drafts. LockDraftHelper.updateBills reads lockSubInfoList. releaseOrLockDrafts reads the two id
 * lists. The source bill fields are copied onto new occupancy logs and onto lock marks.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.List;

public class DraftLockInfo {
    private Long sourceBillId;
    private String sourceBillType;
    /**
     * Bill-level operation type. An entry's own operate type overrides it, and when both are
     * empty, updateBills creates or updates the occupancy.
     */
    private String operateType;
    /**
     * Starts as an empty list so reCallAddLog can add to it directly; updateBills iterates it
     * without a null check.
     */
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>();
    /**
     * Has no default, unlike the lists around it; releaseOrLockDrafts treats null as empty.
     */
    private List<Long> lockBillIdList;
    /**
     * Defaults to empty, and releaseOrLockDrafts iterates it without a null check.
     */
    private List<Long> releaseBillIdList = new ArrayList<>();
    /**
     * Fallback billtrade written to a log when the entry supplies none.
     */
    private String billTrade;
    /**
     * Written onto new logs as sourcebillno.
     */
    private String bizBillNo;
    private String billTradeStatus;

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

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }

    public List<Long> getLockBillIdList() {
        return lockBillIdList;
    }

    public void setLockBillIdList(List<Long> lockBillIdList) {
        this.lockBillIdList = lockBillIdList;
    }

    public List<Long> getReleaseBillIdList() {
        return releaseBillIdList;
    }

    public void setReleaseBillIdList(List<Long> releaseBillIdList) {
        this.releaseBillIdList = releaseBillIdList;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }
}
