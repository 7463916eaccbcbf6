/*
 * Pass-through that numbers a bill through the shared coding-rule helper, forwarding entity, bill,
 * org id and default number unchanged.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码规则
 */
public class CodeRuleHelper {

    /**
     * 按编码规则生成单据编号
     */
    public static String generateNumber(String entity, DynamicObject bill, String orgId, String defaultNumber) {
        return kd.tmc.fbp.common.helper.CodeRuleHelper.generateNumber(entity, bill, orgId, defaultNumber);
    }
}
