// Stand-in of the maker's treasury base module.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

import java.util.List;

public class DraftBillQueryResponseBody {
    private String keepFlag;
    private List<DraftBillInfo> details;

    public String getKeepFlag() {
        return keepFlag;
    }

    public void setKeepFlag(String keepFlag) {
        this.keepFlag = keepFlag;
    }

    public List<DraftBillInfo> getDetails() {
        return details;
    }

    public void setDetails(List<DraftBillInfo> details) {
        this.details = details;
    }
}
