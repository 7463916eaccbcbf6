/*
 * Turns electronic bill records into draft records of a given entity. It reuses the draft already
 * linked through the bill's sourceid or creates a registered one. The draft and bill are then
 * linked both ways and saved one pair at a time, giving one StorageResult per input id in input
 * order.
 */
package kd.tmc.cdm.business.service.billstorage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;

/**
 * 在手电票登记入库为应收票据（cdm_receivablebill）；已入库的电票更新其应收票据
 */
public class RecEleBillStorageService {

    /**
     * Receivable entry point; a null company keeps each electronic bill's own company.
     */
    public static List<StorageResult> storage(List<Long> eleBillIds, DynamicObject company) {
        return storage(eleBillIds, company, "cdm_receivablebill");
    }

    /**
     * Package-private so the payable service can reuse it with its own entity.
     */
    static List<StorageResult> storage(List<Long> eleBillIds, DynamicObject company, String draftEntity) {
        List<StorageResult> results = new ArrayList<>(eleBillIds.size());
        for (Long eleBillId : eleBillIds) {
            StorageResult result = new StorageResult();
            DynamicObject eleBill = BusinessDataServiceHelper.loadSingle(eleBillId, "cdm_electronicbill");
            if (eleBill == null) {
                result.setSuccess(false);
                result.setErrMsg("电票不存在：" + eleBillId);
                results.add(result);
                continue;
            }
            // A zero sourceid, or one naming no record of this entity, leads to a new draft.
            DynamicObject draft = eleBill.getLong("sourceid") == 0L ? null : BusinessDataServiceHelper.loadSingle(eleBill.getLong("sourceid"), draftEntity);
            if (draft == null) {
                // Defaults are set only for new drafts; an existing draft keeps its statuses and
                // lockedamount.
                draft = BusinessDataServiceHelper.newDynamicObject(draftEntity);
                draft.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
                draft.set("draftbilltranstatus", "success");
                draft.set("lockedamount", java.math.BigDecimal.ZERO);
                draft.set("billstatus", "C");
                draft.set("billno", eleBill.getString("billno"));
            }
            draft.set("draftbillno", eleBill.getString("billno"));
            // The face amount is refreshed even on an existing draft, while lockedamount and
            // availableamount are not touched here.
            draft.set("amount", eleBill.getBigDecimal("amount"));
            draft.set("company", company != null ? company : eleBill.getDynamicObject("company"));
            draft.set("subbillrange", eleBill.getString("subrange"));
            draft.set("grdbag", eleBill.getString("grdbag"));
            draft.set("electag", "1");
            draft.set("sourcebillid", eleBill.getLong("id"));
            // The draft is saved first so its id can be written into the bill's sourceid.
            SaveServiceHelper.save(new DynamicObject[]{draft});
            eleBill.set("sourceid", draft.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{eleBill});
            result.setSuccess(true);
            result.setBillId(draft.getLong("id"));
            result.setBillNo(draft.getString("draftbillno"));
            results.add(result);
        }
        return results;
    }
}
