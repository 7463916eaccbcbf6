// Stand-in of the maker's treasury base module.
package kd.tmc.fbp.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    // 暂存
    SAVE("A"),
    // 已审核
    AUDIT("C"),
    // 已付款
    PAYED("D"),
    // 已作废
    DISCARD("H");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
