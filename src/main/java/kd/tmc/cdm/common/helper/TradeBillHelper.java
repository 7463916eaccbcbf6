/*
 * Collects the drafts referenced by trade-bill entries and locks them per bill. A shared id
 * gatherer feeds the loaders and the locker, keeping each draft id once in first-seen order.
 * lockByBillId reports lock successes and the bills that met a held lock, so callers can process
 * only fully lockable bills.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

/**
 * 业务处理单工具类
 */
public class TradeBillHelper {

    /**
     * 业务处理单分录引用的票据（应收或应付票据）
     */
    public static DynamicObject[] getDraftArrByTradeBillArr(DynamicObject[] tradeBills) {
        List<DynamicObject> drafts = new ArrayList<>(8);
        for (Long draftId : getDraftIds(tradeBills)) {
            // Each id is tried as a receivable draft first, then as a payable one; ids found in
            // neither are dropped, so the result may be shorter than the id set.
            DynamicObject draft = BusinessDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
            if (draft == null) {
                draft = BusinessDataServiceHelper.loadSingle(draftId, "cdm_payablebill");
            }
            if (draft != null) {
                drafts.add(draft);
            }
        }
        return drafts.toArray(new DynamicObject[0]);
    }

    /**
     * 业务处理单分录引用的应收票据
     */
    public static DynamicObject[] getDraftArrByTradeBillArr2(DynamicObject[] tradeBills) {
        // Loads every id as a receivable draft in one query, so payable drafts are not returned
        // here.
        return BusinessDataServiceHelper.load(getDraftIds(tradeBills).toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
    }

    private static Set<Long> getDraftIds(DynamicObject[] tradeBills) {
        // LinkedHashSet drops a draft used by several entries or bills while keeping first-seen
        // order.
        Set<Long> draftIds = new LinkedHashSet<>(8);
        for (DynamicObject tradeBill : tradeBills) {
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                if (draft != null) {
                    draftIds.add(draft.getLong("id"));
                }
            }
        }
        return draftIds;
    }

    /**
     * 拆分生成的子票据，键为 业务处理单ID_母票ID
     */
    public static Map<String, DynamicObject> getTradeBillIdAndSubBillMap(Set<Long> draftIds, Set<Long> tradeBillIds) {
        Map<String, DynamicObject> subBillMap = new HashMap<>(8);
        DynamicObject[] subBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,supperbillid,equaltradebillid,sourcebillid",
                new QFilter[]{new QFilter("supperbillid", "in", draftIds), new QFilter("equaltradebillid", "in", tradeBillIds)});
        for (DynamicObject subBill : subBills) {
            // Trade bill 7 splitting draft 3 gives key 7_3; a later record with the same pair
            // replaces the earlier one.
            subBillMap.put(subBill.getLong("equaltradebillid") + "_" + subBill.getLong("supperbillid"), subBill);
        }
        return subBillMap;
    }

    /**
     * 按业务处理单锁定其票据：succLockSet 为加锁成功的票据ID，notNeedDealTradeBillSet 为有票据被占用的业务处理单ID
     */
    public static Map<String, Set<String>> lockByBillId(DynamicObject[] tradeBills, String billType) {
        Set<String> succLockSet = new HashSet<>(8);
        Set<String> notNeedDealTradeBillSet = new HashSet<>(8);
        for (DynamicObject tradeBill : tradeBills) {
            for (Long draftId : getDraftIds(new DynamicObject[]{tradeBill})) {
                String key = String.valueOf(draftId);
                // A draft already locked earlier in this call is not requested again, so two bills
                // sharing it both count as locked; a failed request marks the bill, yet the loop
                // still locks its remaining drafts.
                if (succLockSet.contains(key) || MutexServiceHelper.request(key, "tmc-cdm-business", billType)) {
                    succLockSet.add(key);
                } else {
                    notNeedDealTradeBillSet.add(tradeBill.getString("id"));
                }
            }
        }
        Map<String, Set<String>> resultMap = new HashMap<>(2);
        resultMap.put("succLockSet", succLockSet);
        resultMap.put("notNeedDealTradeBillSet", notNeedDealTradeBillSet);
        return resultMap;
    }
}
