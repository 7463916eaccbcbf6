/*
 * Pairs each draft status value with the trade type whose completion leads to it, and looks a
 * status up from a trade type.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据状态：每种交易类型完成后票据所处的状态
 */
public enum DraftBillStatusEnum {
    // 已登记
    REGISTERED("registered", "retrieve"),
    // 已背书
    ENDORSED("endorsed", "endorse"),
    // 已贴现
    DISCOUNTED("discounted", "discount"),
    // 已质押
    PLEDGED("pledged", "pledge"),
    // 已托收
    COLLECTED("collected", "collect"),
    // 已付款
    PAYOFFED("payoffed", "payoff"),
    // 已退票
    REFUNDED("refunded", "refund");

    private final String value;
    private final String tradeType;

    DraftBillStatusEnum(String value, String tradeType) {
        this.value = value;
        this.tradeType = tradeType;
    }

    public String getValue() {
        return value;
    }

    public String getTradeType() {
        return tradeType;
    }

    /**
     * 交易类型对应的票据状态，未知交易类型返回 null
     */
    public static String getValue(String tradeType) {
        for (DraftBillStatusEnum e : values()) {
            // Each constant's tradeType is non-null, so a null argument matches nothing and
            // returns null. Example: "discount" yields "discounted", while "unknown" yields null.
            if (e.tradeType.equals(tradeType)) {
                return e.value;
            }
        }
        return null;
    }
}
