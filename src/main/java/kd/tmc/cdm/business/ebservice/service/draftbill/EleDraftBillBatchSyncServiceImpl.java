/*
 * Sends a batch of electronic draft bills to the bank-enterprise service for status sync, then
 * writes the returned details back onto those bills. The constructor indexes the bills by id and
 * by billno plus detailseqid, and creates one NoteResult per bill in a shared result list.
 * handleResultBody and the two failure handlers all write into that list, and getEBResult returns
 * it. For each returned detail, handleResultBody finds the bill and applies the update. It then
 * marks the matching results successful and syncs other records with the same bill number through
 * dealSameBillNo. Finally it sets the holding category and saves the bill in its own distributed
 * transaction, which also registers the receipt storage service.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillSyncRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.business.service.param.TxServiceParam;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * 电票业务单据批量同步接口
 */
public class EleDraftBillBatchSyncServiceImpl implements IEBService<List<NoteResult>> {

    private static final Log logger = LogFactory.getLog(EleDraftBillBatchSyncServiceImpl.class);
    /**
     * 请求集合
     */
    private final List<DynamicObject> bills;
    /**
     * 电票处理结果
     */
    private final List<NoteResult> result;
    /**
     * 待写入电票请求集合
     */
    private final Map<String, DynamicObject> billMap;
    /**
     * Bills keyed by billno + "_" + detailseqid; used as the fallback lookup in getUpdateBill and
     * to match results by bill id; on duplicate keys the first bill is kept.
     */
    private final Map<String, DynamicObject> billNoMap;

    /**
     * Expects a non-null list; result starts with one entry per bill, in list order, that holds
     * only the bill id until a handler fills in status and message.
     */
    public EleDraftBillBatchSyncServiceImpl(List<DynamicObject> bills){
        this.bills = bills;
        this.result = new ArrayList<>(bills.size());
        // Keyed by the id as a string so the bank's detailSeqID can be looked up directly; the
        // merge function keeps the first bill on duplicate keys instead of letting toMap throw
        // IllegalStateException.
        this.billMap = bills.stream().collect(Collectors.toMap(o -> o.getString("id"), Function.identity(), (k1, k2) -> k1));
        // Example: billno "A1" and detailseqid "9" give the key "A1_9"; a null part is
        // concatenated as the text "null".
        this.billNoMap = bills.stream().collect(Collectors.toMap(o -> o.getString("billno")+"_"+o.getString("detailseqid"), Function.identity(), (k1, k2) -> k1));

        for (DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            this.result.add(noteResult);
        }
    }

    @Override
    public boolean validate() {
        // Only the first bill's company is checked, so the batch is expected to share one company;
        // an empty bills list makes get(0) throw IndexOutOfBoundsException.
        return EleBillCommonHelper.isCorrectTimeToEB(result,bills.get(0).getDynamicObject("company").getLong("id"));
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Marks every entry, including any error entries that handleResultBody appended for
        // unknown detailSeqIDs.
        for (NoteResult noteResult : result) {
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Same blanket marking as rollback but with ERROR; resultBody and e are not used.
        for (NoteResult noteResult : result) {
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody do");
        // getDetails must return a list here, otherwise the loop below throws
        // NullPointerException.
        DraftBillSyncResponseBody draftBillSyncResponseBody = JSON.parseObject(resultBody, DraftBillSyncResponseBody.class);
        List<DraftBillSyncDetail> detailList = draftBillSyncResponseBody.getDetails();
        for (DraftBillSyncDetail syncInfo : detailList) {
            // 更新单据
            DynamicObject bill = this.getUpdateBill(syncInfo);
            // An unknown detail adds an extra ERROR entry, so result can end up longer than bills;
            // Long.parseLong needs a numeric detailSeqID, else NumberFormatException stops all
            // remaining details.
            if (bill == null) {
                NoteResult noteResult = new NoteResult();
                noteResult.setBillId(Long.parseLong(syncInfo.getDetailSeqID()));
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg(ResManager.loadKDString("银企返回的detailSeqID不存在对应数据","EleDraftBillQueryServiceImpl_1","tmc-cdm-business", new Object[0]));
                result.add(noteResult);
                continue;
            }
            // 已成功的单据不再更新
            if (EbStatus.BANK_SUCCESS.getName().equals(bill.getString("ebstatus"))) {
                // Skipped bills are neither saved nor marked, so their results keep their previous
                // status.
                continue;
            }
            // Read before syncUpdate and later passed to the storage service together with the
            // bill key.
            DynamicObject company = bill.getDynamicObject("company");
            EleDraftBillUpdater.getInstance().syncUpdate(bill, syncInfo);
            bill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());

            // A result matches either by its bill id equalling detailSeqID, or through billNoMap:
            // detailSeqID "9" and billNo "A1" find key "A1_9", so if that bill has id 1001, the
            // result with id 1001 becomes SUCCESS. The catch block below may later reset it to
            // ERROR.
            for (NoteResult noteResult : result) {
                if (syncInfo.getDetailSeqID().equals(noteResult.getBillId().toString()) ||
                        (billNoMap.get(syncInfo.getBillNo()+"_"+syncInfo.getDetailSeqID()) != null &&
                                billNoMap.get(syncInfo.getBillNo()+"_"+syncInfo.getDetailSeqID()).getLong("id") == noteResult.getBillId())) {
                    noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
                }
            }

            //签收原义务签收/背书未背书的单据逻辑处理
            dealSameBillNo(bill);

            // Read after syncUpdate and dealSameBillNo, so these reflect the bank's returned
            // state.
            String ebStatus = bill.getString("ebstatus");
            String tradeType = bill.getString("tradetype");
            String noteStatus = bill.getString("notestatus");
            String cirStatus = bill.getString("cirstatus");
            String ticketStatus = bill.getString("ticketstatus");
            //签收成功设置“持有”状态，提示付款成功设置“历史持有”状态
            if(EbStatus.BANK_SUCCESS.getName().equals(ebStatus) &&
                    ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType)){
                // With BANK_SUCCESS and NOTESIGNIN, notestatus CS03 plus cirstatus TF0304, or
                // ticketstatus PLEDGESIGNED, clears querydrafttype; any other status sets HOLD.
                // Other trade types, or a non-success ebstatus, leave the field unchanged.
                if((StringUtils.equals(noteStatus, EleDraftNoteStatusEnum.CS03.getValue()) &&
                        StringUtils.equals(cirStatus, EleDraftCirStatusEnum.TF0304.getValue())) ||
                        StringUtils.equals(ticketStatus, EleDraftBillStatusEnum.PLEDGESIGNED.getValue())){
                    bill.set("querydrafttype","");
                }else {
                    bill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                }
            }else if(EbStatus.BANK_SUCCESS.getName().equals(ebStatus) &&
                    ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(tradeType)){
                bill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
            }
            // Each detail gets its own requiresNew transaction, so a failure here does not undo
            // bills saved in earlier iterations; try-with-resources closes the handle on every
            // path.
            try(DTXHandle dtx = DTX.requiresNew("cdm_storage_rec", DBRoute.of("tmc"))){
                TmcDataServiceHelper.save(new DynamicObject[]{bill});
                //收票登记入库
                if (!ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType) &&
                        !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
                    logger.info(String.format("调用收票登记入库接口，%s",JSON.toJSONString(Collections.singletonList(bill.getPkValue()))));
                    try {
                        TxServiceParam param = new TxServiceParam();
                        param.setParams(new Object[]{bill.getPkValue(), company });
                        // The storage service receives the bill key and the company captured
                        // before the update; the key's string form is the business key for this
                        // registration.
                        dtx.register("tmc", "cdm", "StorageRecBillTxService", param, "", bill.getPkValue().toString());
                    } catch (Exception e){
                        logger.error(String.format("调用下游入库或者反写异常，%s",JSON.toJSONString(Collections.singletonList(bill.getPkValue()))));
                        for (NoteResult noteResult : result) {
                            // Only results whose bill id string equals detailSeqID are reset;
                            // results matched through billNoMap keep SUCCESS.
                            if (syncInfo.getDetailSeqID().equals(noteResult.getBillId().toString())) {
                                noteResult.setBillId(bill.getLong("id"));
                                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                                noteResult.setErrMsg(ResManager.loadKDString("调用入库或反写异常, 请核对", "EleDraftBillQueryServiceImpl_0", "tmc-cdm-business", new Object[0]));
                            }
                        }
                        logger.error("调用收票登记入库接口微服务分布式事务error.",e);
                        // The rollback mark comes before the rethrow; the RuntimeException leaves
                        // handleResultBody, so later details are not processed.
                        dtx.markRollback();
                        throw  new RuntimeException(e);
                    }
                } else {
                    // Reject and cancel trade types are still saved above, but nothing is
                    // registered for storage.
                    logger.info("拒收/撤销操作的电票不入库应收票据,noteNo = {},oldnoteStatus = {},newnoteStatus = {},cirstatus = {},tradeType = {}", bill.getString("billno"),bill.getString("ticketstatus"), bill.getString("notestatus"), bill.getString("cirstatus"),bill.getString("tradetype"));
                }
            }
        }

        logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody done");
    }

    /**
     * 获取需更新单据, 优先按id更新, 否则按单号更新
     * @param syncInfo 更新实体
     * @return 更新单据
     */
    private DynamicObject getUpdateBill(DraftBillSyncDetail syncInfo) {
        // On a billMap miss, the detailSeqID is tried as a primary key of cdm_electronic_rec_deal.
        // A bill loaded this way is not in bills, so its result can only match by id. Only if
        // nothing loads does the billNoMap key decide.
        if ( this.billMap.get(syncInfo.getDetailSeqID()) == null) {
            DynamicObject[] updateBillDb =
                    TmcDataServiceHelper.load(new Object[]{syncInfo.getDetailSeqID()},
                            EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
            if (updateBillDb.length > 0) {
                return updateBillDb[0];
            } else {
                if (this.billNoMap.get(syncInfo.getBillNo()+"_"+syncInfo.getDetailSeqID()) != null){
                    return this.billNoMap.get(syncInfo.getBillNo()+"_"+syncInfo.getDetailSeqID());
                } else {
                    return null;
                }
            }
        }
        return this.billMap.get(syncInfo.getDetailSeqID());
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The request covers every bill in the batch, in list order.
        return new EleDraftBillSyncRequestBuilder(new EleDraftBillBatchRequestDataSource(bills));
    }

    /**
     * Not marked as an override, unlike the other interface methods here.
     */
    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // Builds one bank log record from the whole batch.
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<NoteResult> getEBResult() {
        return result;
    }

    @Override
    public String getServiceUrl() {
        // Relative service path that the request is sent to.
        return "/kapi/app/note/queryNoteReceivable";
    }

    public Long getBankCateId() {
        // Uses the first bill's applicant account only; an empty bills list throws
        // IndexOutOfBoundsException.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }

    /**
     * 根据票交所签收产生的电票特征，判断是否存在背书或签收的单据，票面信息相同电票进行票据状态的同步
     * @param electBill 本次更新的单据
     */
    private void dealSameBillNo(DynamicObject electBill){
        String tradeType = electBill.getString("tradetype");
        String ebStatus = electBill.getString("ebstatus");
        logger.info("EleDraftBillBatchSyncServiceImpl.dealSameBillNo noteNo = {}, tradeType = {} ,ebStatus = {}",
                electBill.getString("billno"),tradeType,ebStatus);
        // Only a successful NOTESIGNIN triggers the sync; every other case returns without
        // querying.
        if(ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType) && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)){
            QFilter eleRecQFilter = new QFilter("id","!=",electBill.getLong("id"));
            eleRecQFilter.and("billno","=",electBill.getString("billno"));
            // The holder matches if either the company name equals preholdername or conectno
            // equals holderaccno.
            eleRecQFilter.and(new QFilter("company.name","=",electBill.getString("preholdername"))
                    .or(new QFilter("conectno","=",electBill.getString("holderaccno"))));
            eleRecQFilter.and(new QFilter("querydrafttype","=",EleDraftExistCatEnum.HOLD.getValue()));
            eleRecQFilter.and(new QFilter("tradetype","=",ElcDraftBillOpEnum.NOTEENDORSE.getValue()));
            // The updated bill's grdbag decides whether the filter uses notestatus and cirstatus
            // or ticketstatus.
            if (electBill.getBoolean("grdbag")) {
                eleRecQFilter.and(new QFilter("notestatus","=", EleDraftNoteStatusEnum.CS03.getValue()));
                eleRecQFilter.and(new QFilter("cirstatus","=", EleDraftCirStatusEnum.TF0302.getValue()));
            }else {
                eleRecQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.RECITE.getValue()));
            }
            eleRecQFilter.and(new QFilter("rptype","=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));

            DynamicObjectCollection electRecBills = QueryServiceHelper.query("cdm_electronic_sign_deal","id", new QFilter[]{eleRecQFilter});
            // Requires exactly one match; zero or several candidates leave the records untouched.
            if(electRecBills.size() == 1){
                long existEleRecId = electRecBills.get(0).getLong("id");
                logger.info(String.format("内部调票背书待签收更新操作结果，查询同票号id = %s",existEleRecId));
                DynamicObject[] existElectRecBills = BusinessDataServiceHelper.load(new Object[]{existEleRecId},
                        EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                if(existElectRecBills.length == 0){
                    // This return ends the whole method, so the pay-side check below is also
                    // skipped.
                    return;
                }
                for ( DynamicObject existElectBill : existElectRecBills) {
                    // Uses the loaded record's own grdbag, not electBill's, to choose which status
                    // fields to set.
                    if (existElectBill.getBoolean("grdbag")) {
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                    } else {
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.RECITESIGNED.getValue());
                    }
                    existElectBill.set("ebstatus",electBill.getString("ebstatus"));
                }
                // Saved immediately, outside the distributed transaction that handleResultBody
                // opens afterwards for the current bill.
                SaveServiceHelper.save(existElectRecBills);
                logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口id = %s",existEleRecId));
                // Storage is called directly with the loaded record's company; only the first
                // returned result is logged.
                List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(existEleRecId),existElectRecBills[0].getDynamicObject("company"));
                logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口完成，返回信息 %s",results.size() >0 ? results.get(0).getBillId()+"_"+results.get(0).getErrMsg():""));
            }

            QFilter elePayQFilter = new QFilter("id","!=",electBill.getLong("id"));
            elePayQFilter.and("billno","=",electBill.getString("billno"));
            // Unlike the receipt side, the holder is matched by company name only, without the
            // account alternative.
            elePayQFilter.and(new QFilter("company.name","=",electBill.getString("preholdername")));
            if (electBill.getBoolean("grdbag")) {
                elePayQFilter.and(new QFilter("notestatus","=", EleDraftNoteStatusEnum.CS02.getValue()));
                elePayQFilter.and(new QFilter("cirstatus","=", EleDraftCirStatusEnum.TF0302.getValue()));
            }else {
                elePayQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.INVOICE.getValue()));
            }
            elePayQFilter.and(new QFilter("rptype","=", ReceivePayTypeEnum.PAYBILL.getValue()));
            DynamicObjectCollection electPayBills = QueryServiceHelper.query("cdm_electronic_pay_deal","id", new QFilter[]{elePayQFilter});

            // Same single-match rule as the receipt side.
            if(electPayBills.size() == 1){
                long existElectPayId = electPayBills.get(0).getLong("id");
                logger.info(String.format("内部调票提示收票待签收更新操作结果，查询同票号id = %s",existElectPayId));
                DynamicObject[] existElectPayBills = BusinessDataServiceHelper.load(new Object[]{existElectPayId},
                        EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
                if(existElectPayBills.length == 0){
                    return;
                }
                for ( DynamicObject existElectBill : existElectPayBills) {
                    if (existElectBill.getBoolean("grdbag")) {
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                    } else {
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.INVOICESIGNED.getValue());
                    }
                    existElectBill.set("ebstatus",electBill.getString("ebstatus"));
                }
                SaveServiceHelper.save(existElectPayBills);
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口id = %s",existElectPayId));
                // The pay storage call takes only the id, with no company argument.
                List<StorageResult> results = PayEleBillStorageService.storage(Collections.singletonList(existElectPayId));
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口完成，返回信息 %s",results.size() >0 ? results.get(0).getBillId() + "_" + results.get(0).getErrMsg() : ""));
            }
        }
    }
}
