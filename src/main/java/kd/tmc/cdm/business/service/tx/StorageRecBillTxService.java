/*
 * Transaction branch that writes back from an electronic bill's receivable draft. A received bill
 * with bank success is first registered as a receivable draft. Any other bill uses the draft
 * already linked through sourceid. params[0] is the electronic bill id and params[1] the company.
 */
package kd.tmc.cdm.business.service.tx;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.business.service.param.TxServiceParam;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 分布式事务分支：同步后银行成功的收票电票登记入库为应收票据，再按其应收票据反写票据业务处理单
 */
public class StorageRecBillTxService {

    public void execute(TxServiceParam param) {
        Object[] params = param.getParams();
        DynamicObject eleBill = BusinessDataServiceHelper.loadSingle(params[0], "cdm_electronicbill");
        long recBillId = eleBill.getLong("sourceid");
        if (ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(eleBill.getString("rptype"))
                && EbStatus.BANK_SUCCESS.getName().equals(eleBill.getString("ebstatus"))) {
            // The cast requires params[0] to be a Long; params[1] may be null to keep the bill's
            // own company.
            StorageResult result = RecEleBillStorageService.storage(Collections.singletonList((Long) params[0]), (DynamicObject) params[1]).get(0);
            // A failed storage yields 0, which skips the write-back.
            recBillId = result.getSuccess() ? result.getBillId() : 0L;
        }
        // Writes back only when the draft still exists as a receivable.
        if (recBillId != 0L && BusinessDataServiceHelper.loadSingle(recBillId, "cdm_receivablebill") != null) {
            ElcDraftBillWriteBackDraftBill.validateAndWriteBack(recBillId);
        }
    }
}
