/*
 * Recomputes a trade bill's total amount and draft count from its entries, overwriting the stored
 * values.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务处理单金额计算
 */
public class TradeBillAmountHelper {

    /**
     * 按分录重算业务处理单的票据张数与交易金额
     */
    public static void calcTradeBillAmount(DynamicObject tradeBill) {
        BigDecimal amount = BigDecimal.ZERO;
        int count = 0;
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            // Entries without a draft count toward neither total; entries of 100, 200 and one
            // empty give 300 and 2.
            if (entry.getDynamicObject("draftbill") != null) {
                amount = amount.add(entry.getBigDecimal("billamt"));
                count++;
            }
        }
        tradeBill.set("amount", amount);
        tradeBill.set("billcount", count);
    }
}
