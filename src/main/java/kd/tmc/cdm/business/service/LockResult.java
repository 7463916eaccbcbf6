/*
 * Outcome of updateBills for one source bill. Success is false when any of its entries failed, and
 * billIdLogIdMap then stays empty; otherwise the map holds each draft's saved log id.
 */
package kd.tmc.cdm.business.service;

import java.util.Map;

public class LockResult {
    private boolean success;
    private Long sourceBillId;
    private Map<Long, Long> billIdLogIdMap;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }
}
