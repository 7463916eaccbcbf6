/*
 * Fixed set of transaction states for a draft trade, each carrying the lowercase string that
 * getValue returns unchanged.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据交易状态
 */
public enum DraftTranStatusEnum {
    // 待处理
    PENDING("pending"),
    // 处理中
    HANDLEING("handleing"),
    // 部分成功
    PORSUCCESS("porsuccess"),
    // 交易成功
    SUCCESS("success"),
    // 交易失败
    FAILING("failing");

    private final String value;

    DraftTranStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
