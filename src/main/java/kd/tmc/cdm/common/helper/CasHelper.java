/*
 * Reverses a cashier payment bill through a remote service call.
 */
package kd.tmc.cdm.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 出纳单据工具类
 */
public class CasHelper {

    /**
     * 出纳付款单冲销：由出纳生成红冲付款单，返回红冲单（未生成时为 null）
     */
    public static DynamicObject dealReverse(DynamicObject payBill, Set<Long> draftIds) {
        // Passes the bill's primary key and the draft ids to the reverse service; a null reply
        // returns null, otherwise the reply is loaded as a cas_paybill id.
        Object reverseId = DispatchServiceHelper.invokeBizService("fi", "cas", "PayBillReverseService", "reverse",
                payBill.getPkValue(), draftIds);
        return reverseId == null ? null : BusinessDataServiceHelper.loadSingle(reverseId, "cas_paybill");
    }
}
