/*
 * Links each system draft status to the clearing-house status it corresponds to and resolves a
 * status string back to its constant, a one-way mapping because several statuses share one code.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票票据状态与对应的票交所票据状态（多个以逗号分隔）
 */
public enum EleDraftBillStatusEnum {
    // 已出票
    REGISTED("registed", "CS01"),
    // 提示承兑待签收
    ACCEPTANCE("acceptance", "CS01"),
    // 承兑已签收
    ACCEPTANCESIGNED("acceptancesigned", "CS02"),
    // 提示收票待签收
    INVOICE("invoice", "CS02"),
    // 收票已签收
    INVOICESIGNED("invoicesigned", "CS03"),
    // 背书待签收
    RECITE("recite", "CS03"),
    // 背书已签收
    RECITESIGNED("recitesigned", "CS03"),
    // 保证待签收
    ENSURE("ensure", "CS03"),
    // 质押已签收
    PLEDGESIGNED("pledgesigned", "CS03"),
    // 已作废
    DESTROY("destroy", "CS05,CS06");

    private final String value;
    private final String ebValueState;

    EleDraftBillStatusEnum(String value, String ebValueState) {
        this.value = value;
        this.ebValueState = ebValueState;
    }

    public String getValue() {
        return value;
    }

    /**
     * May hold a comma-separated list, as DESTROY does with two codes, so callers must split it
     * before comparing with a single status.
     */
    public String getEbValueState() {
        return ebValueState;
    }

    public static EleDraftBillStatusEnum getByValue(String value) {
        for (EleDraftBillStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
