/*
 * Loads an allocation bill and its matching entry rows from a trade bill's source references,
 * marks those rows successful and passes them to a transfer executor. The constructor fills both
 * fields, so it always runs before sync reads them. sync returns whatever the executor returns.
 */
package kd.tmc.cdm.business.pool.sync;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.pool.ITransferExecutor;
import kd.tmc.cdm.business.pool.TransferExecutorFactory;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;

/**
 * 贴现业务处理单同步汇总调拨单转账服务类
 */
public class TradeBillSyncTransBillService {

    /** 调拨单数据 */
    private DynamicObject transBill;
    /** 调拨单分录单据数据 */
    private List<DynamicObject> entryList;

    /**
     * 贴现业务处理单同步汇总调拨单执行转账构造函数
     * @param tradeBill <b>调拨单流水</b> 业务处理单数据对象
     */
    public TradeBillSyncTransBillService(DynamicObject tradeBill) {
        initTransBill(tradeBill);
    }

    /**
     * 业务处理单审核生成转账数据执行转账并更新相关状态
     * @return <b>boolean</b> 执行结果
     */
    public boolean sync() {
        // 修改分录单流转状态
        for (DynamicObject entry : entryList) {
            // The rows come from transBill's own entry collection, so this status change goes to
            // the executor inside transBill. Nothing in this class saves it.
            entry.set("e_transoptionstatus", TransBillOpStatusEnum.SUCCESS.getValue());
        }
        // Only the ids of the filtered rows are passed, which tells the executor which entries of
        // transBill to act on.
        List<Long> entryIdList = entryList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        ITransferExecutor transExecutor = TransferExecutorFactory.createTransferExecutor();
        return transExecutor.execute(this.transBill, entryIdList);
    }

    /**
     * 初始化调拨单及其分录单
     * @param tradeBill <b>调拨单流水</b> 业务处理单数据对象
     */
    private void initTransBill(DynamicObject tradeBill) {
        // Reloads the trade bill by primary key and entity type name, so sourcebillid and
        // sourcebillentryid are read from the stored record rather than from the object the caller
        // passed.
        tradeBill = BusinessDataServiceHelper.loadSingle(tradeBill.getPkValue(), tradeBill.getDynamicObjectType().getName());
        // 1.虚拟调拨单/实际调拨单
        this.transBill = BusinessDataServiceHelper.loadSingle(tradeBill.getLong("sourcebillid"), "cdm_draftallocation");
        // 2.资金调拨单分录单
        long sourceEntryId = tradeBill.getLong("sourcebillentryid");
        // sourceEntryId is boxed to Long, so a row matches only when its primary key is a Long of
        // the same value. With no match the list is empty, and sync marks nothing and passes an
        // empty id list.
        this.entryList = transBill.getDynamicObjectCollection("entryentity").stream().filter(row ->
                Objects.equals(sourceEntryId, row.getPkValue())).collect(Collectors.toList());
    }

}
