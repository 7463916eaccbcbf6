/*
 * Query categories for electronic drafts, telling held, formerly held and pre-registered drafts
 * apart by a lowercase value.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票查询类别
 */
public enum EleDraftExistCatEnum {
    // 持有票据
    HOLD("hold"),
    // 历史持有票据
    HISTORYHOLD("historyhold"),
    // 预登记票据
    PREREGISTER("preregister");

    private final String value;

    EleDraftExistCatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
