/*
 * Refreshes the bank-platform status of the electronic bills behind each trade bill. process does
 * nothing; afterProcess handles one bill at a time. For each bill it takes the draftbill ids of
 * its entries and maps them to electronic bill ids through cdm_receivablebill.sourcebillid. It
 * then passes those ids to syncEleRecEbStatus, which adds their successes and errors to those of
 * the bills before it on operationResult.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 电票更新状态 业务操作类
 */
public class TradeBillSyncEbStatusService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillSyncEbStatusService.class);

    /**
     * Successes and errors of every bill in the operation, so each sync adds to those before it.
     */
    private final List<Object> successBillIdList = new ArrayList<>(10);
    private final List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(10);

    /**
     * 取值的字段，放入自定义实体。
     */
    @Override
    public List<String> getSelector() {
        // Loads the head status and each entry's draftbill and transtatus, which afterProcess
        // reads.
        List<String> selector = super.getSelector();

        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("entrys");

        selector.add("electag");
        selector.add("entrys.draftbill");
        selector.add("entrys.transtatus");
        return selector;
    }

    /**
     * Left empty, so nothing is saved here.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("TradeBillSyncEbStatusService.afterProcess do");
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection subDynamicObject = dataEntity.getDynamicObjectCollection("entrys");
            //取未成功的票据查询状态
            Object[] recBillIds = subDynamicObject.stream().
                    filter(e -> !"success".equals(e.getString("transtatus")))
                    .map(e -> e.getDynamicObject("draftbill").getLong("id")).toArray();
            List<Long> electBillIds;
            // When every entry is "success", only the first entry's receivable bill is queried.
            // For example, with 3 successful entries a single electronic bill is synced.
            // recBills.get(0) needs at least one entry and a matching receivable row.
            if (recBillIds.length == 0) {
                recBillIds = subDynamicObject.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).toArray();
                //全部成功时，取第一张票据同步
                DynamicObjectCollection recBills = QueryServiceHelper.query("cdm_receivablebill"
                        , "sourcebillid", new QFilter[]{new QFilter("id", "=", recBillIds[0])});
                electBillIds = Collections.singletonList(recBills.get(0).getLong("sourcebillid"));
                logger.info("TradeBillSyncEbStatusService.afterProcess filter draftBill sourceBillId not success is empty,choose latest one is {}", electBillIds);
            } else {
                // Uses an "in" filter, so the result has one sourcebillid per matching receivable
                // row, in query order rather than entry order.
                DynamicObjectCollection recBills = QueryServiceHelper.query("cdm_receivablebill"
                        , "sourcebillid", new QFilter[]{new QFilter("id", "in", recBillIds)});
                electBillIds = recBills.stream().map(e -> e.getLong("sourcebillid")).collect(Collectors.toList());
                logger.info("TradeBillSyncEbStatusService.afterProcess filter draftBill sourceBillId is {}", electBillIds);
            }
            logger.info("TradeBillSyncEbStatusService.afterProcess filter draftBill sourceBillId final is {}", electBillIds);
            // Runs once per trade bill, so the bank is called once for each bill in the batch.
            this.syncEleRecEbStatus(electBillIds);
        }
        logger.info("TradeBillSyncEbStatusService .afterProcess done");
    }

    /**
     * 与网银平台同步电子票据单据
     *
     * @param eleBillPkIds 电票单据id
     */
    private void syncEleRecEbStatus(List<Long> eleBillPkIds) {
        logger.info("TradeBillSyncEbStatusService.syncEleRecEbStatus do");
        try {
            IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
            List<NoteResult> noteResults = bankService.draftBillSync(eleBillPkIds);
            // A null or empty result adds nothing to either list.
            if (noteResults != null && noteResults.size() != 0) {
                for (NoteResult noteResult : noteResults) {
                    // Each non-success result adds an error line of the form "billId:errMsg", and
                    // the error list is passed again after each addition.
                    if (!EBResultStatusCode.SUCCESS.equals(noteResult.getStatusCode())) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setMessage(noteResult.getBillId() + ":" + noteResult.getErrMsg());
                        operateErrorInfoList.add(operateErrorInfo);
                        operationResult.setAllErrorInfo(operateErrorInfoList);
                        continue;
                    }
                    successBillIdList.add(noteResult.getBillId());
                }
            }
            operationResult.setSuccessPkIds(successBillIdList);
        } catch (Exception ex) {
            logger.error("TradeBillSyncEbStatusService.syncEleRecEbStatus exception：", ex);
            // The original exception is logged and rethrown unchanged.
            throw ex;
        }
        logger.info("TradeBillSyncEbStatusService.syncEleRecEbStatus done");
    }
}
