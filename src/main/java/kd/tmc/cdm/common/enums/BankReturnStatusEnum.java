/*
 * Bank return status with a single constant whose value string equals its name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 银行返回状态
 */
public enum BankReturnStatusEnum {
    // 银行交易成功
    BANK_SUCCESS("BANK_SUCCESS");

    private final String value;

    BankReturnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
