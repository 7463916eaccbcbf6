/*
 * Circulation states of a draft, where each constant's value is exactly its own name, such as
 * TF0302 for locked.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据流转状态
 */
public enum EleDraftCirStatusEnum {
    // 可流通
    TF0301("TF0301"),
    // 已锁定
    TF0302("TF0302"),
    // 不可转让
    TF0304("TF0304"),
    // 已结清
    TF0501("TF0501");

    private final String value;

    EleDraftCirStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
