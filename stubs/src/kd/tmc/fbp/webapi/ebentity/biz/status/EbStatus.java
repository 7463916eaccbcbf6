// Stand-in of the maker's treasury base module: the bank status of an electronic-banking request.
package kd.tmc.fbp.webapi.ebentity.biz.status;

public enum EbStatus {
    BANK_PROCESSING, BANK_SUCCESS, BANK_FAIL;

    public String getName() {
        return name();
    }
}
