// Stand-in of the maker's treasury base module.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

import java.util.List;

public class DraftBillOpRequestBody {
    private String batchSeqId;
    private int totalCount;
    private String totalAmount;
    private List<DraftRecBillNoteDetail> details;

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

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public List<DraftRecBillNoteDetail> getDetails() {
        return details;
    }

    public void setDetails(List<DraftRecBillNoteDetail> details) {
        this.details = details;
    }
}
