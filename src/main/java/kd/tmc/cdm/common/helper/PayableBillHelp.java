package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应付票据工具类
 */
public class PayableBillHelp {

    /**
     * 收款方（被背书人）为内部组织时返回该组织ID，否则返回 null
     */
    public static Object getCompanyIdByBeen(DynamicObject tradeBill) {
        String beendorsor = tradeBill.getString("beendorsortext");
        if (!"bos_org".equals(tradeBill.getString("payeetypetext")) || beendorsor.isEmpty()) {
            return null;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("name", "=", beendorsor)});
        return org == null ? null : org.getLong("id");
    }
}
