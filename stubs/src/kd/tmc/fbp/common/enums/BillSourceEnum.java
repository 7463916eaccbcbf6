// Stand-in of the maker's treasury base module.
package kd.tmc.fbp.common.enums;

/**
 * 单据来源
 */
public enum BillSourceEnum {
    // 手工录入
    HAND("hand");

    private final String value;

    BillSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
