/*
 * Response of a discount calculation: a success flag, a message and per-bill details in the same
 * shape as the request's. successFlg is a Boolean and may be null, so test it with
 * Boolean.TRUE.equals.
 */
package kd.tmc.cdm.common.bean;

import java.util.List;

public class EleBillDiscountCalResult {
    private Boolean successFlg;
    private String responseMsg;
    private List<EleBillDiscountCalDetail> details;

    public Boolean getSuccessFlg() {
        return successFlg;
    }

    public void setSuccessFlg(Boolean successFlg) {
        this.successFlg = successFlg;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }
}
