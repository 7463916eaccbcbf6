// Stand-in of the maker's treasury base module: the credit-limit service of another module. Each
// return or cancel is kept as a record of entity cfm_creditlimit_use and succeeds.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;

public class CreditLimitServiceHelper {
    public static CreditLimitInfo returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isSubmit, BigDecimal amount,
                                                    Long billId, boolean isCancel, Date bizDate) {
        return record("return", bill, amount, billId);
    }

    public static CreditLimitInfo cancelReturnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isSubmit, BigDecimal amount,
                                                          Long billId) {
        return record("cancelreturn", bill, amount, billId);
    }

    private static CreditLimitInfo record(String action, DynamicObject bill, BigDecimal amount, Long billId) {
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject("cfm_creditlimit_use");
        use.set("action", action);
        use.set("creditlimit", bill.getDynamicObject("creditlimit"));
        use.set("amount", amount);
        use.set("billid", billId);
        SaveServiceHelper.save(new DynamicObject[]{use});
        CreditLimitInfo info = new CreditLimitInfo();
        info.setSuccess(true);
        info.setMessage("");
        return info;
    }
}
