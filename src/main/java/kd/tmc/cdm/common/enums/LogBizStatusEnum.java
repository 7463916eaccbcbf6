/*
 * Business states written to draft logs, processing, success or failure, each exposed as a
 * lowercase value string.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据日志业务状态
 */
public enum LogBizStatusEnum {
    // 处理中
    PROCESS("process"),
    // 成功
    SUCCESS("success"),
    // 失败
    FAIL("fail");

    private final String value;

    LogBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
