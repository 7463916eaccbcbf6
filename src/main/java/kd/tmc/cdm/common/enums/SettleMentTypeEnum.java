/*
 * Settlement methods for a draft, covering bank and commercial acceptances, cheques and promissory
 * notes, each by a lowercase value.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据结算方式
 */
public enum SettleMentTypeEnum {
    // 银行承兑汇票
    BANK("bank"),
    // 商业承兑汇票
    BUSINESS("business"),
    // 支票
    CHECK("check"),
    // 本票
    PROMISSORY("promissory");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
