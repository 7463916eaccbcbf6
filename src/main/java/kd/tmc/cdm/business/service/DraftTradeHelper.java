/*
 * Gathers the distinct draft ids referenced by the entrys of the given trade bills, as strings in
 * first-seen order.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 票据交易工具类
 */
public class DraftTradeHelper {

    /**
     * 校验器已加锁的票据ID，即业务处理单分录引用的票据
     */
    public static List<String> getSuccLockDraftIdSet(DynamicObject[] tradeBills) {
        List<String> draftIds = new ArrayList<>(8);
        for (DynamicObject tradeBill : tradeBills) {
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                // Entries without a draft are skipped.
                if (entry.getDynamicObject("draftbill") != null) {
                    String draftId = entry.getDynamicObject("draftbill").getString("id");
                    // contains keeps a draft named on several entries or bills to one id.
                    if (!draftIds.contains(draftId)) {
                        draftIds.add(draftId);
                    }
                }
            }
        }
        return draftIds;
    }
}
