/*
 * Runnable that loads trade bills by id and pushes each through the
 * cdm_drafttradebill_gm_pledgebill conversion rule, then saves every generated pledge bill in one
 * call.
 */
package kd.tmc.cdm.business.service.allocation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.helper.BotpHelper;

/**
 * 质押业务处理单异步下推担保质押单（gm_pledgebill）
 */
public class AsyncPushPledgeBill implements Runnable {

    private final Object[] tradeBillIds;

    public AsyncPushPledgeBill(Object[] tradeBillIds) {
        this.tradeBillIds = tradeBillIds;
    }

    @Override
    public void run() {
        // Capacity is one per trade bill, though a push may yield zero or several pledge bills.
        List<DynamicObject> pledgeBills = new ArrayList<>(tradeBillIds.length);
        for (DynamicObject tradeBill : BusinessDataServiceHelper.load(tradeBillIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"))) {
            for (DynamicObject pledgeBill : BotpHelper.pushByRule(tradeBill, "gm_pledgebill", "cdm_drafttradebill_gm_pledgebill")) {
                pledgeBills.add(pledgeBill);
            }
        }
        // Saving waits for every push, so an exception in any push saves nothing for the batch.
        SaveServiceHelper.save(pledgeBills.toArray(new DynamicObject[0]));
    }
}
