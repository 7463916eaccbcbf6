/*
 * Electronic bill operation status; its one constant stores the lowercase value sync_success.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票操作状态
 */
public enum DraftBillOpStatusEnum {
    // 同步成功
    SYNC_SUCCESS("sync_success");

    private final String value;

    DraftBillOpStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
