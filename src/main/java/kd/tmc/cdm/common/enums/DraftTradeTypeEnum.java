package kd.tmc.cdm.common.enums;

/**
 * 票据交易类型
 */
public enum DraftTradeTypeEnum {
    // 背书
    ENDORSE("endorse"),
    // 贴现
    DISCOUNT("discount"),
    // 质押
    PLEDGE("pledge"),
    // 质押解除
    RLSPLEDGE("rlspledge"),
    // 托收
    COLLECT("collect"),
    // 付款
    PAYOFF("payoff"),
    // 退票
    REFUND("refund"),
    // 回收
    RETRIEVE("retrieve"),
    // 拆票
    BILLSPLIT("billsplit"),
    // 付息
    PAYINTEREST("payinterest");

    private final String value;

    DraftTradeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
