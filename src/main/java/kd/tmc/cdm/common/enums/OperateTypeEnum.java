/*
 * Kinds of operation on a draft occupation, finish, cancel or delete, each identified by a
 * lowercase value string.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据占用操作类型
 */
public enum OperateTypeEnum {
    // 完成
    FINISH("finish"),
    // 取消
    CANCEL("cancel"),
    // 删除
    DELETE("delete");

    private final String value;

    OperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
