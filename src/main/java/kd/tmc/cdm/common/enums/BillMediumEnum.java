/*
 * Bill medium codes; only the electronic medium is defined, as code "2".
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据介质
 */
public enum BillMediumEnum {
    // 电子票据
    ELECTRIC("2");

    private final String value;

    BillMediumEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
