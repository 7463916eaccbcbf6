/*
 * Criteria for an electronic draft query together with its paging state, plus a record the caller
 * attaches in obj. Only keepFlag and pageNum have defaults; every other field stays null until
 * set.
 */
package kd.tmc.cdm.common.bean;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

public class EleDraftBillQueryInfo {
    /**
     * Held as-is; nothing here reads from it.
     */
    private DynamicObject obj;
    private String status;
    private String currencyNumber;
    private String draftType;
    /**
     * startDate and endDate are independent, and nothing here checks their order.
     */
    private Date startDate;
    private Date endDate;
    private String acct;
    private String bizSubType;
    private String queryBatchSeq;
    /**
     * Defaults to "0" rather than null, so readers get a value even when no caller sets it.
     */
    private String keepFlag = "0";
    /**
     * Pages start at 1, and as an int the field is never null.
     */
    private int pageNum = 1;

    public DynamicObject getObj() {
        return obj;
    }

    public void setObj(DynamicObject obj) {
        this.obj = obj;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getAcct() {
        return acct;
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    public String getBizSubType() {
        return bizSubType;
    }

    public void setBizSubType(String bizSubType) {
        this.bizSubType = bizSubType;
    }

    public String getQueryBatchSeq() {
        return queryBatchSeq;
    }

    public void setQueryBatchSeq(String queryBatchSeq) {
        this.queryBatchSeq = queryBatchSeq;
    }

    public String getKeepFlag() {
        return keepFlag;
    }

    public void setKeepFlag(String keepFlag) {
        this.keepFlag = keepFlag;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
}
