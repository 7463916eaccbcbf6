/*
 * Three clearing-house draft status codes, for accepted, received and settled, each stored as its
 * own constant name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据状态（票交所）
 */
public enum EleDraftNoteStatusEnum {
    // 已承兑
    CS02("CS02"),
    // 已收票
    CS03("CS03"),
    // 已结清
    CS05("CS05");

    private final String value;

    EleDraftNoteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
