// Stand-in of the maker's treasury base module.
package kd.tmc.fbp.service.ebservice.enums;

/**
 * 银行返回状态
 */
public enum BankReturnStatusEnum {
    BANK_SUCCESS("BANK_SUCCESS");

    private final String value;

    BankReturnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
