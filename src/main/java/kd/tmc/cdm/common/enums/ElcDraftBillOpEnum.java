/*
 * Maps each electronic draft operation to its operation value, bank business code, underscore
 * sub-business type and an extra tag that only the discount and pledge entries fill, with two
 * linear lookups that return the first match or null.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票交易操作：操作值、银行业务码、子业务类型、附加信息
 */
public enum ElcDraftBillOpEnum {
    // 提示承兑
    REMITACCEPT("remitaccept", "02", "remit_accept", ""),
    // 出票撤销
    REMITCANCLE("remitcancle", "03", "remit_cancle", ""),
    // 撤票
    REMITREVOCATION("remitrevocation", "04", "remit_revocation", ""),
    // 签收
    NOTESIGNIN("notesignin", "SU00", "note_signin", ""),
    // 拒收
    NOTESIGNINREJECT("notesigninreject", "SU01", "note_signinreject", ""),
    // 背书
    NOTEENDORSE("noteendorse", "10", "note_endorse", ""),
    // 贴现
    NOTEDISCOUNT("notediscount", "RM00", "note_discount", "discount"),
    // 质押
    PLEDGENOTE("pledgenote", "18", "pledge_note", "pledge"),
    // 提示付款
    PRESENTPAYMENT("presentpayment", "20", "present_payment", ""),
    // 撤销
    NOTECANCLE("notecancle", "CN00", "note_cancle", "");

    private final String value;
    private final String code;
    private final String subBizType;
    private final String otherInfo;

    ElcDraftBillOpEnum(String value, String code, String subBizType, String otherInfo) {
        this.value = value;
        this.code = code;
        this.subBizType = subBizType;
        this.otherInfo = otherInfo;
    }

    public String getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public String getSubBizType() {
        return subBizType;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    /**
     * Compares with e.value.equals(value), so a null or unknown argument returns null rather than
     * throwing; for example "notediscount" returns NOTEDISCOUNT.
     */
    public static ElcDraftBillOpEnum getByValue(String value) {
        for (ElcDraftBillOpEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
    /**
     * Looks up by the underscore form, so "pledge_note" gives PLEDGENOTE while "pledgenote" gives
     * null.
     */
    public static ElcDraftBillOpEnum getBySub(String subBizType) {
        for (ElcDraftBillOpEnum e : values()) {
            if (e.subBizType.equals(subBizType)) {
                return e;
            }
        }
        return null;
    }
}
