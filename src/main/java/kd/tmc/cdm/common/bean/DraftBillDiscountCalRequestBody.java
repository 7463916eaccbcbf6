/*
 * Request body for a discount calculation over a batch of electronic bills, holding a batch
 * sequence id, a count and the detail lines. totalCount is stored as given and is not derived from
 * details.
 */
package kd.tmc.cdm.common.bean;

import java.util.List;

public class DraftBillDiscountCalRequestBody {
    private String batchSeqId;
    private int totalCount;
    private List<EleBillDiscountCalDetail> details;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }

    /**
     * Held as a String flag, not a boolean.
     */
    private String isNewECDS;

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }
}
