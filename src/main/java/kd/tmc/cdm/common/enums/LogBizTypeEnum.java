/*
 * Business types recorded in draft logs, discount and pledge applications, each with a lowercase
 * value.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据日志业务类型
 */
public enum LogBizTypeEnum {
    // 贴现申请
    DISCOUNT("discount"),
    // 质押申请
    PLEDGE("pledge");

    private final String value;

    LogBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
