package kd.tmc.cdm.common.enums;

/**
 * 电票票据状态与银行状态码（多个以逗号分隔）
 */
public enum EleDraftBillStatusEnum {
    // 已出票
    REGISTED("registed", "CS01"),
    // 提示承兑待签收
    ACCEPTANCE("acceptance", "CS02"),
    // 承兑已签收
    ACCEPTANCESIGNED("acceptancesigned", "CS03"),
    // 提示收票待签收
    INVOICE("invoice", "CS04"),
    // 收票已签收
    INVOICESIGNED("invoicesigned", "CS05"),
    // 背书待签收
    RECITE("recite", "CS06"),
    // 背书已签收
    RECITESIGNED("recitesigned", "CS07"),
    // 保证待签收
    ENSURE("ensure", "CS08"),
    // 质押已签收
    PLEDGESIGNED("pledgesigned", "CS09"),
    // 已作废
    DESTROY("destroy", "CS10,CS11");

    private final String value;
    private final String ebValueState;

    EleDraftBillStatusEnum(String value, String ebValueState) {
        this.value = value;
        this.ebValueState = ebValueState;
    }

    public String getValue() {
        return value;
    }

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
