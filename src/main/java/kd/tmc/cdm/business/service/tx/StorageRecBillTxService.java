package kd.tmc.cdm.business.service.tx;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.business.service.param.TxServiceParam;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;

/**
 * 分布式事务分支：同步后的电票登记入库为应收票据，再反写其票据业务处理单
 */
public class StorageRecBillTxService {

    public void execute(TxServiceParam param) {
        Object[] params = param.getParams();
        List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList((Long) params[0]), (DynamicObject) params[1]);
        if (results.get(0).getSuccess()) {
            ElcDraftBillWriteBackDraftBill.validateAndWriteBack(results.get(0).getBillId());
        }
    }
}
