/*
 * The only sign opinion, SIGN, agrees to sign and carries bank code SU00.
 */
package kd.tmc.cdm.common.enums;

/**
 * 签收意见
 */
public enum SignOpinionEnum {
    // 同意签收
    SIGN("SU00");

    private final String value;

    SignOpinionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
