// Stand-in of the maker's treasury base module.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

import java.util.List;

public class DraftBillSyncResponseBody {
    private List<DraftBillSyncDetail> details;

    public List<DraftBillSyncDetail> getDetails() {
        return details;
    }

    public void setDetails(List<DraftBillSyncDetail> details) {
        this.details = details;
    }
}
