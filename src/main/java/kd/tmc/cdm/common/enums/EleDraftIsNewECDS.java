/*
 * The only constant, NEW, carries "1", the value marking a new-generation draft.
 */
package kd.tmc.cdm.common.enums;

/**
 * 是否新一代票据系统
 */
public enum EleDraftIsNewECDS {
    // 新一代票据
    NEW("1");

    private final String value;

    EleDraftIsNewECDS(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
