/*
 * Converts sub-draft ranges between the system form start-end and the bank form of two 12-digit
 * zero-padded numbers joined by a comma. Every public converter first parses through
 * tranSubRangeToLeftRight, so either form is accepted as input. A blank or malformed range yields
 * an empty string from the converters and "0" from the start and end getters.
 */
package kd.tmc.cdm.common.helper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;

/**
 * 电子票据工具类。子票区间在系统内保存为 "起始号-截止号"（如 1-10000，每个号为 0.01 元），
 * 与银行交互时为12位补零、逗号分隔（如 000000000001,000000010000）。
 */
public class EleDraftHelper {

    private static final int RANGE_NO_LENGTH = 12;

    /**
     * 是否新一代票据：存在子票区间即为新一代票据
     */
    public static String isNewECDs(String noteStatus, String subRange) {
        // Any non-blank range gives "1" and a blank or null one gives "0".
        return StringUtils.isNotBlank(subRange) ? EleDraftIsNewECDS.NEW.getValue() : "0";
    }

    /**
     * 银行子票区间转为系统格式，如 000000000001,000000010000 转为 1-10000
     */
    public static String tranSubRangeStyle(String subRange) {
        Pair<Long, Long> range = tranSubRangeToLeftRight(subRange);
        return range == null ? "" : range.getLeft() + "-" + range.getRight();
    }

    /**
     * 系统子票区间转为银行格式，如 1-10000 转为 000000000001,000000010000
     */
    public static String tranSubRangeToYQ(String subRange) {
        Pair<Long, Long> range = tranSubRangeToLeftRight(subRange);
        // For example 5-20 becomes 000000000005,000000000020; leftPad does not truncate, so a
        // number past 12 digits is written whole.
        return range == null ? "" : StringUtils.leftPad(String.valueOf(range.getLeft()), RANGE_NO_LENGTH, '0') + ","
                + StringUtils.leftPad(String.valueOf(range.getRight()), RANGE_NO_LENGTH, '0');
    }

    public static String tranSubRangeStartNo(String subRange) {
        Pair<Long, Long> range = tranSubRangeToLeftRight(subRange);
        return range == null ? "0" : String.valueOf(range.getLeft());
    }

    public static String tranSubRangeEndNo(String subRange) {
        Pair<Long, Long> range = tranSubRangeToLeftRight(subRange);
        return range == null ? "0" : String.valueOf(range.getRight());
    }

    /**
     * 子票区间（任一格式）的起始号与截止号，格式不对时为 null
     */
    public static Pair<Long, Long> tranSubRangeToLeftRight(String subRange) {
        if (StringUtils.isBlank(subRange)) {
            return null;
        }
        // Splits on a hyphen, comma or tilde, so "1-10000", "1,10000" and "1~10000" all parse to
        // (1, 10000); isNumeric rejects signs and decimals.
        String[] parts = subRange.trim().split("[-,~]");
        if (parts.length != 2 || !StringUtils.isNumeric(parts[0].trim()) || !StringUtils.isNumeric(parts[1].trim())) {
            return null;
        }
        return Pair.of(Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim()));
    }
}
