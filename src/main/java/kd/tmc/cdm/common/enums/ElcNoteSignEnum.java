/*
 * Pairs each pending-sign draft state name with the bank code used to sign it, resolving a name to
 * its constant or null.
 */
package kd.tmc.cdm.common.enums;

/**
 * 待签收的票据状态与签收的银行业务码
 */
public enum ElcNoteSignEnum {
    // 提示承兑待签收
    acceptance("acceptance", "SU02"),
    // 提示收票待签收
    invoice("invoice", "SU03"),
    // 背书待签收
    recite("recite", "SU10"),
    // 保证待签收
    ensure("ensure", "SU14");

    private final String name;
    private final String code;

    ElcNoteSignEnum(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null or unmatched name returns null because equals is called on the stored name; "recite"
     * yields the constant whose code is SU10.
     */
    public static ElcNoteSignEnum getByName(String name) {
        for (ElcNoteSignEnum e : values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }
}
