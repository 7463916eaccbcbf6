// Stand-in of the maker's treasury base module.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

public class DraftBillQueryRequestBody {
    private String isNewECDS;
    private String startIssueDate;
    private String endIssueDate;
    private String startDueDate;
    private String endDueDate;
    private String tranType;
    private String draftType;
    private String pageNum;

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    public String getStartIssueDate() {
        return startIssueDate;
    }

    public void setStartIssueDate(String startIssueDate) {
        this.startIssueDate = startIssueDate;
    }

    public String getEndIssueDate() {
        return endIssueDate;
    }

    public void setEndIssueDate(String endIssueDate) {
        this.endIssueDate = endIssueDate;
    }

    public String getStartDueDate() {
        return startDueDate;
    }

    public void setStartDueDate(String startDueDate) {
        this.startDueDate = startDueDate;
    }

    public String getEndDueDate() {
        return endDueDate;
    }

    public void setEndDueDate(String endDueDate) {
        this.endDueDate = endDueDate;
    }

    public String getTranType() {
        return tranType;
    }

    public void setTranType(String tranType) {
        this.tranType = tranType;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public String getPageNum() {
        return pageNum;
    }

    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }
}
