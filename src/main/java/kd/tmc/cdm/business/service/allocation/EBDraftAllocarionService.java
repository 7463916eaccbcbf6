/*
 * Singleton that assigns drafts to a pay bill by setting allocpaybillid on their cdm_draftbillf7
 * records. It reports one NoteResult per draft, in input order.
 */
package kd.tmc.cdm.business.service.allocation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 付款单的票据调度：已锁定的票据分配给付款单
 */
public class EBDraftAllocarionService {

    /**
     * Created eagerly; the class has no other fields, so one instance serves all callers.
     */
    private static final EBDraftAllocarionService INSTANCE = new EBDraftAllocarionService();

    public static EBDraftAllocarionService getInstance() {
        return INSTANCE;
    }

    /**
     * 把票据分配给付款单；已分配给其他付款单的票据分配失败。左值为是否全部分配成功
     */
    public Pair<Boolean, List<NoteResult>> autoService(DynamicObject payBill, List<Long> draftIds) {
        List<NoteResult> results = new ArrayList<>(draftIds.size());
        boolean allSuccess = true;
        for (Long draftId : draftIds) {
            NoteResult result = new NoteResult();
            result.setBillId(draftId);
            DynamicObject draft = BusinessDataServiceHelper.loadSingle(draftId, "cdm_draftbillf7");
            // Zero means unallocated. A draft already allocated to this same pay bill succeeds
            // again, so a retry repeats without error.
            long allocated = draft == null ? 0L : draft.getLong("allocpaybillid");
            // A failure does not stop the loop, and each draft is saved on its own, so earlier
            // successes stay saved.
            if (draft == null || (allocated != 0L && allocated != payBill.getLong("id"))) {
                result.setStatusCode(EBResultStatusCode.ERROR);
                result.setErrMsg(draft == null ? "票据不存在" : "票据已调度给其他付款单");
                allSuccess = false;
            } else {
                draft.set("allocpaybillid", payBill.getLong("id"));
                SaveServiceHelper.save(new DynamicObject[]{draft});
                result.setStatusCode(EBResultStatusCode.SUCCESS);
            }
            results.add(result);
        }
        // False when any draft failed. An empty id list yields true with no results.
        return Pair.of(allSuccess, results);
    }
}
