/*
 * Distinguishes receivable from payable drafts through the value strings receivebill and paybill.
 */
package kd.tmc.cdm.common.enums;

/**
 * 收付类型
 */
public enum ReceivePayTypeEnum {
    // 应收票据
    RECEIVEBILL("receivebill"),
    // 应付票据
    PAYBILL("paybill");

    private final String value;

    ReceivePayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
