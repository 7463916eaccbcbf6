// Stand-in of the maker's treasury base module.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

import java.util.List;

public class DraftBillInfo {
    private String grdBag;
    private String cirStatus;
    private String subRange;
    private String startNo;
    private String endNo;
    private String settleWay;
    private String clearType;
    private String noteNo;
    private String noteStatus;
    private String isNoteSidesError;
    private List<Object> noteSidesInfo;
    private String amount;
    private String isNewECDS;

    public String getGrdBag() {
        return grdBag;
    }

    public void setGrdBag(String grdBag) {
        this.grdBag = grdBag;
    }

    public String getCirStatus() {
        return cirStatus;
    }

    public void setCirStatus(String cirStatus) {
        this.cirStatus = cirStatus;
    }

    public String getSubRange() {
        return subRange;
    }

    public void setSubRange(String subRange) {
        this.subRange = subRange;
    }

    public String getStartNo() {
        return startNo;
    }

    public void setStartNo(String startNo) {
        this.startNo = startNo;
    }

    public String getEndNo() {
        return endNo;
    }

    public void setEndNo(String endNo) {
        this.endNo = endNo;
    }

    public String getSettleWay() {
        return settleWay;
    }

    public void setSettleWay(String settleWay) {
        this.settleWay = settleWay;
    }

    public String getClearType() {
        return clearType;
    }

    public void setClearType(String clearType) {
        this.clearType = clearType;
    }

    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    public String getNoteStatus() {
        return noteStatus;
    }

    public void setNoteStatus(String noteStatus) {
        this.noteStatus = noteStatus;
    }

    public String getIsNoteSidesError() {
        return isNoteSidesError;
    }

    public void setIsNoteSidesError(String isNoteSidesError) {
        this.isNoteSidesError = isNoteSidesError;
    }

    public List<Object> getNoteSidesInfo() {
        return noteSidesInfo;
    }

    public void setNoteSidesInfo(List<Object> noteSidesInfo) {
        this.noteSidesInfo = noteSidesInfo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }
}
