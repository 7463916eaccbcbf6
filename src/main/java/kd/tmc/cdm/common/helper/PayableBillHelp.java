/*
 * Returns the endorsee organisation id of a trade bill when the payee is an internal organisation.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应付票据工具类
 */
public class PayableBillHelp {

    /**
     * 收款方（被背书人）为内部组织时返回该组织ID，否则返回 null
     */
    public static Object getCompanyIdByBeen(DynamicObject tradeBill) {
        DynamicObject beendorsor = tradeBill.getDynamicObject("beendorsor");
        // Requires payeetypetext to equal bos_org and an endorsee to exist; otherwise null.
        if (!"bos_org".equals(tradeBill.getString("payeetypetext")) || beendorsor == null) {
            return null;
        }
        return beendorsor.getLong("id");
    }
}
