/*
 * Sync state of a dispatch bill, with only SUCCESS defined, valued "success".
 */
package kd.tmc.cdm.common.enums;

/**
 * 调度单同步状态
 */
public enum TransBillOpStatusEnum {
    // 成功
    SUCCESS("success");

    private final String value;

    TransBillOpStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
