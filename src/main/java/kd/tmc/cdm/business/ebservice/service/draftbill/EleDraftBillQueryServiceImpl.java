/*
 * Queries a bank's electronic draft bills page by page and reconciles each returned note with
 * local records. Receive-side bills are created or updated for most query subtypes, and pay-side
 * deal records for pre-registration queries. getRequestBuilder sends the current page and advances
 * the page counter kept in eleDraftBillQueryInfo, while validate, rollback and handleEBException
 * reset the shared resultList. handleResultBody matches notes by the composite key from
 * getUniqueKey and getLocalDraftBillMap, saves in a new transaction and stamps each bill with the
 * query batch sequence. Once keepFlag is "1", a final pass marks that batch's bills as held, moves
 * other held bills to history and sends them to storage per company.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillCreator;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillCreator;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillQueryRequestBuilder;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 *
 * 描述: 电子票据查询服务实现类
 *
 **/
public class EleDraftBillQueryServiceImpl implements IEBService<List<NoteResult>> {

    private static Log logger = LogFactory.getLog(EleDraftBillQueryServiceImpl.class);

    /**
     * Outcome list returned by getEBResult; validate (on success), rollback and handleEBException
     * clear it, while handleResultBody only appends, so entries from earlier pages remain unless
     * one of those methods runs.
     */
    private List<NoteResult> resultList;

    /**
     * Receive-side creator and updater, used by handleResultBody for every subtype except
     * pre-registration; each instance is obtained through getInstance when the service is
     * constructed.
     */
    private EleDraftBillCreator billCreator = EleDraftBillCreator.getInstance();

    private EleDraftBillUpdater billUpdater = EleDraftBillUpdater.getInstance();

    /**
     * Pay-side counterparts, used only by saveOrUpdatePreRegisterResultBody when the query subtype
     * is pre-registration.
     */
    private EleDraftPayBillCreator payBillCreator = EleDraftPayBillCreator.getInstance();

    private EleDraftPayBillUpdater payBillUpdater = EleDraftPayBillUpdater.getInstance();

    /**
     * 电子票据查询实体类
     */
    private EleDraftBillQueryInfo eleDraftBillQueryInfo;

    /**
     * Bank-side state codes for registered, acceptance and acceptance-signed notes; in a HOLD
     * query a note whose status is in this list is skipped before matching, so it is neither
     * created nor updated.
     */
    private static final List<String> ELECT_PAYBILL_NOT_IN = Arrays.asList(EleDraftBillStatusEnum.REGISTED.getEbValueState(),
            EleDraftBillStatusEnum.ACCEPTANCE.getEbValueState(),
            EleDraftBillStatusEnum.ACCEPTANCESIGNED.getEbValueState());

    /**
     * The query info object is kept rather than copied and is mutated later (page number,
     * keepFlag), so the caller sees those changes on the instance it passed in.
     */
    public EleDraftBillQueryServiceImpl(EleDraftBillQueryInfo eleDraftBillQueryInfo) {
        this.resultList = new ArrayList<>(10);
        this.eleDraftBillQueryInfo = eleDraftBillQueryInfo;
    }

    /**
     * Builds the request body from the query info: the new-ECDS flag comes from the account,
     * tranType from the query status, and the issue and due date windows either from the given
     * dates or from a window around today.
     */
    @Override
    public IEBRequestBuilder getRequestBuilder() {
        DraftBillQueryRequestBody body = new DraftBillQueryRequestBody();
        // 是否为新 ECDS
        String isNewECDS = BankCateHelper.isNewECDs(eleDraftBillQueryInfo.getAcct());
        body.setIsNewECDS(isNewECDS);
        body.setTranType(eleDraftBillQueryInfo.getStatus());
        body.setDraftType(eleDraftBillQueryInfo.getDraftType());
        // Both dates must be set for them to be used; with only one set, the default window below
        // applies. Due dates run from the start date to getNextYear applied to getLastDay of the
        // end date, so the due window reaches past the issue window.
        if (eleDraftBillQueryInfo.getStartDate() != null && eleDraftBillQueryInfo.getEndDate() != null) {
            body.setStartIssueDate(DateUtils.formatString(eleDraftBillQueryInfo.getStartDate(), "yyyyMMdd"));
            body.setEndIssueDate(DateUtils.formatString(eleDraftBillQueryInfo.getEndDate(), "yyyyMMdd"));
            body.setStartDueDate(DateUtils.formatString(eleDraftBillQueryInfo.getStartDate(), "yyyyMMdd"));
            body.setEndDueDate(DateUtils.formatString(DateUtils.getNextYear(DateUtils.getLastDay(eleDraftBillQueryInfo.
                    getEndDate(), 1), 1), "yyyyMMdd"));
        } else {
            // 查询一年内数据
            body.setStartIssueDate(DateUtils.formatString(DateUtils.getLastYear(new Date(), 1), "yyyyMMdd"));
            body.setEndIssueDate(DateUtils.formatString(new Date(), "yyyyMMdd"));
            body.setStartDueDate(DateUtils.formatString(new Date(), "yyyyMMdd"));
            body.setEndDueDate(DateUtils.formatString(DateUtils.getNextYear(new Date(), 1), "yyyyMMdd"));
        }
        // 当前页
        body.setPageNum(String.valueOf(eleDraftBillQueryInfo.getPageNum()));
        // The page sent is the current counter value and the stored counter is then advanced, so
        // each call requests the next page; for example pageNum 1 is sent as "1" and left as 2,
        // and building a second request for the same page would skip one.
        eleDraftBillQueryInfo.setPageNum(eleDraftBillQueryInfo.getPageNum() + 1);

        return new EleDraftBillQueryRequestBuilder(body, eleDraftBillQueryInfo);
    }

    /**
     * Names the receive-side bill entity, which getLocalDraftBillMap queries for both receive-side
     * and pre-registration matching.
     */
    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // Finds the bank account whose number equals the query's account and logs under that
        // account's company; at least one match is expected because element 0 is read directly.
        DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,company",
                new QFilter[]{new QFilter("number", "=", eleDraftBillQueryInfo.getAcct())});
        return BankLogInfoElcFactory.generateBankLogInfo("",
                accountBank[0].getDynamicObject("company").getLong("id"), null);
    }

    @Override
    public List<NoteResult> getEBResult() {
        return resultList;
    }

    @Override
    public boolean validate() {
        // A placeholder result is added first because isCorrectTimeToEB receives resultList; on
        // success the placeholder is cleared so the list starts empty, on failure the list is left
        // as is and keepFlag is set to "1".
        NoteResult result = new NoteResult();
        resultList.add(result);
        boolean isCorrectTime = EleBillCommonHelper.isCorrectTimeToEB(resultList, eleDraftBillQueryInfo.
                getObj().getDynamicObject("company").getLong("id"));
        if (isCorrectTime) {
            resultList.clear();
            return true;
        } else {
            eleDraftBillQueryInfo.setKeepFlag("1");
            return false;
        }
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Drops any results gathered so far and leaves a single entry with the status and message;
        // keepFlag becomes "1", the value handleResultBody tests before its final hold-data pass.
        NoteResult result = new NoteResult();
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
        this.resultList.clear();
        this.resultList.add(result);
        eleDraftBillQueryInfo.setKeepFlag("1");
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Same pattern as rollback, but the single remaining entry is marked ERROR.
        NoteResult result = new NoteResult();
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
        this.resultList.clear();
        this.resultList.add(result);
        eleDraftBillQueryInfo.setKeepFlag("1");
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info("EleDraftBillQueryServiceImpl handleResultBody resultBody.length is :" + resultBody.length());
        // All creation and update work for one page runs in one new transaction; save failures
        // call markRollback and are logged instead of thrown, while other exceptions leave the
        // method.
        try (TXHandle tx = TX.requiresNew()) {
            DraftBillQueryResponseBody draftBillQueryResponseBody = JSON.parseObject(resultBody, DraftBillQueryResponseBody.class);
            // Only HOLD and PREREGISTER queries take keepFlag from the bank; every other subtype
            // is set to "1" on each page, which triggers the final pass below for that page.
            if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                //保存最后一页的标志
                eleDraftBillQueryInfo.setKeepFlag(draftBillQueryResponseBody.getKeepFlag());
            } else if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                //保存最后一页的标志
                eleDraftBillQueryInfo.setKeepFlag(draftBillQueryResponseBody.getKeepFlag());
            } else {
                eleDraftBillQueryInfo.setKeepFlag("1");
            }
            List<DraftBillInfo> draftInfoList = draftBillQueryResponseBody.getDetails();
            // Note numbers are collected into a set so existing local bills are fetched in one
            // query rather than one per note.
            Set<String> draftBillNoSet = draftInfoList.stream().map(DraftBillInfo::getNoteNo).collect(Collectors.toSet());
            Map<String, DynamicObject> localDraftBillMap = getLocalDraftBillMap(draftBillNoSet);

            List<DraftBillInfo> addNewInfoList = new ArrayList<>(10);
            List<Tuple<DraftBillInfo, Object>> updateInfoList = new ArrayList<>(10);

            for (DraftBillInfo draftBillInfo : draftInfoList) {
                // This subtype test is case-sensitive, unlike the equalsIgnoreCase checks
                // elsewhere in this method.
                if (ELECT_PAYBILL_NOT_IN.contains(draftBillInfo.getNoteStatus())
                        && EleDraftExistCatEnum.HOLD.getValue().equals(eleDraftBillQueryInfo.getBizSubType())) {
                    logger.info("EleDraftBillQueryServiceImpl handleResultBody is paybill and noteNo {},noteStatus {}",
                            draftBillInfo.getNoteNo(), draftBillInfo.getNoteStatus());
                    continue;
                }

                // The key has the same note_account_type_subrange shape as the keys built in
                // getLocalDraftBillMap, so a match needs the same note number, account,
                // receive/pay type text and normalised subrange.
                String key = getUniqueKey(draftBillInfo);
                DynamicObject localBill = localDraftBillMap.get(key);
                logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},noteStatus {},key {},localBill is {}", draftBillInfo.getNoteNo(),
                        draftBillInfo.getNoteStatus(), key, localBill == null ? "null" : "not null");
                // Pre-registration matches are used as found. For other subtypes, a note the bank
                // flags as a side error is skipped entirely, and when the local bill is not
                // flagged, a different row count drops the match so the note is created anew; for
                // example 2 local entryentity rows against 3 remote noteSidesInfo records, or
                // against null counted as 0, makes localBill null.
                if (localBill != null && !EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                    if ("Y".equals(draftBillInfo.getIsNoteSidesError())) {
                        //银行端为错误挂账，不更新本地数据
                        logger.info("EleDraftBillQueryServiceImpl handleResultBody draftBillInfo isNoteSidesError is Y noteNo {}", draftBillInfo.getNoteNo());
                        continue;
                    } else {
                        if (!localBill.getBoolean("isnotesideserror")) {
                            //验证分录的条数
                            int localSize = localBill.getDynamicObjectCollection("entryentity").size();
                            int remoteSize = draftBillInfo.getNoteSidesInfo() == null ? 0 : draftBillInfo.getNoteSidesInfo().size();
                            if (localSize != remoteSize) {
                                localBill = null;
                            }
                            logger.info("EleDraftBillQueryServiceImpl handleResultBody localBill isNoteSidesError is not Y noteNo {},"
                                    + "compare noteSidesInfo localSize {},remoteSize {}", draftBillInfo.getNoteNo(), localSize, remoteSize);
                        } else {
                            logger.info("EleDraftBillQueryServiceImpl handleResultBody localBill isNoteSidesError is Y noteNo {}",
                                    draftBillInfo.getNoteNo());
                        }
                    }
                }

                if (localBill != null && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(localBill.getString("tradetype"))
                        && EbStatus.BANK_SUCCESS.getName().equals(localBill.getString("ebstatus"))) {
                    // 签收且ebstatus为BANK_SUCCESS的数据，这种情况下要重新添加
                    localBill = null;
                    logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},tradeType is note_sign_in,ebStatus is BANK_SUCCESS"
                            , draftBillInfo.getNoteNo());
                }

                logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},compared noteSidesInfo localBill is {}",
                        draftBillInfo.getNoteNo(), localBill == null ? "null" : "not null");
                if (localBill == null) {
                    // 本地没有该票据，走新增流程
                    addNewInfoList.add(draftBillInfo);
                } else {
                    // 本地已有该票据，走更新流程
                    updateInfoList.add(Tuple.create(draftBillInfo, localBill.get("id")));
                }
            }
            // The pre-registration path returns from the whole method, so the keepFlag pass after
            // this transaction is never reached for it; its helper handles its own save failures,
            // so markRollback here fires only for exceptions raised elsewhere in that helper, such
            // as during creation or update mapping.
            if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) { //【预出票】
                int first = resultList.size();
                try {
                    saveOrUpdatePreRegisterResultBody(addNewInfoList, updateInfoList);
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody has Exception:", e);
                    // The results this page added are rolled back with it.
                    setBatchError(resultList.subList(first, resultList.size()), e.getMessage());
                }
                return;
            } else {
                logger.info("EleDraftBillQueryServiceImpl handleResultBody bizSubType:" + eleDraftBillQueryInfo.getBizSubType());
                // New bills are created only when a query status is set; the update step below
                // still runs without one, but not after their save failed and marked the rollback.
                boolean isAddFailed = false;
                if (eleDraftBillQueryInfo.getStatus() != null && addNewInfoList.size() > 0) {
                    List<DynamicObject> addNewDraftBillList = billCreator.createDraftBill(addNewInfoList, eleDraftBillQueryInfo.
                            getAcct(), eleDraftBillQueryInfo.getStatus(), eleDraftBillQueryInfo.getBizSubType());
                    logger.info("start to add data");
                    // Each bill gets its own NoteResult; when the catch below sets this batch's
                    // results to ERROR, every entry appended in this loop shows that error.
                    int first = resultList.size();
                    for (DynamicObject draftBill : addNewDraftBillList) {
                        NoteResult result = new NoteResult();
                        long billId = draftBill.getLong("id");
                        // querybatchseq ties each saved bill to this query run;
                        // updateRemainDataWhenQueryHold and storageQueryHoldBill select bills by
                        // this value.
                        draftBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                        draftBill.set("operationcode", eleDraftBillQueryInfo.getStatus());
                        result.setBillId(billId);
                        result.setStatusCode(EBResultStatusCode.SUCCESS);
                        resultList.add(result);
                    }

                    try {
                        TmcDataServiceHelper.save(addNewDraftBillList.toArray(new DynamicObject[]{}));
                    } catch (Exception e) {
                        tx.markRollback();
                        isAddFailed = true;
                        logger.error("EleDraftBillQueryServiceImpl handleResultBody save has Exception:", e);
                        setBatchError(resultList.subList(first, resultList.size()), ResManager.loadKDString("待签收票据或在手票据新增入库失败",
                                "EleDraftBillQueryServiceImpl_2", "tmc-cdm-business", new Object[0]));
                    }
                }

                if (updateInfoList.size() > 0 && !isAddFailed) {
                    // Same result pattern as the creation step: one NoteResult per updated bill.
                    int first = resultList.size();
                    List<DynamicObject> updateList = new ArrayList<>(10);
                    // The lookup map held only selected fields, so matched bills are reloaded in
                    // full by distinct id before the updater changes them; if an id repeats, the
                    // merge function keeps the first object.
                    DynamicObject[] localDraftBillArr = TmcDataServiceHelper.load(updateInfoList.stream().map(o -> o.item2).distinct().toArray(),
                            EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
                    Map<Object, DynamicObject> localBillMap = Arrays.stream(localDraftBillArr).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o,
                            (a, b) -> a));
                    logger.info("start to update data");
                    for (Tuple<DraftBillInfo, Object> needUpdateInfo : updateInfoList) {
                        NoteResult result = new NoteResult();
                        DynamicObject needUpdateBill = localBillMap.get(needUpdateInfo.item2);
                        billUpdater.queryUpdate(needUpdateBill, needUpdateInfo.item1, eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getBizSubType());
                        long billId = needUpdateBill.getLong("id");
                        // Updated bills get the same batch sequence and operation code as new
                        // ones, so the final pass treats both alike.
                        needUpdateBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                        needUpdateBill.set("operationcode", eleDraftBillQueryInfo.getStatus());
                        updateList.add(needUpdateBill);

                        result.setBillId(billId);
                        result.setStatusCode(EBResultStatusCode.SUCCESS);
                        resultList.add(result);
                    }
                    try {
                        TmcDataServiceHelper.save(updateList.toArray(new DynamicObject[]{}));
                    } catch (Exception e) {
                        tx.markRollback();
                        logger.error("EleDraftBillQueryServiceImpl handleResultBody update has Exception:", e);
                        setBatchError(resultList.subList(first, resultList.size()), ResManager.loadKDString("待签收票据或在手票据更新入库失败",
                                "EleDraftBillQueryServiceImpl_2", "tmc-cdm-business", new Object[0]));
                    }
                }
            }

        }

        // Runs after the page transaction has closed, in a separate new transaction, when keepFlag
        // is "1": the bank's last-page flag for HOLD, or every page of other non-pre-registration
        // subtypes. Both helpers act only for HOLD queries, and an exception from the first one
        // stops the storage step and is logged here with a rollback mark.
        if ("1".equals(eleDraftBillQueryInfo.getKeepFlag())) {
            try (TXHandle tx = TX.requiresNew()) {
                // 根据批量查询流水号更新待签收/在手票据的状态
                try {
                    this.updateRemainDataWhenQueryHold(eleDraftBillQueryInfo.getQueryBatchSeq(), eleDraftBillQueryInfo.getDraftType());
                    //电票入库
                    this.storageQueryHoldBill(eleDraftBillQueryInfo.getQueryBatchSeq());
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl handleResultBody keepFlag = 1 update or storage Exception:", e);
                }
            }
        }
    }

    /**
     * Mirrors the receive-side creation and update in handleResultBody, but uses the pay-side
     * creator and updater, reloads updates as cdm_electronic_pay_deal and does not set
     * operationcode. Save failures are logged and written into that batch's NoteResults without
     * markRollback, so they do not roll back the caller's transaction.
     */
    private void saveOrUpdatePreRegisterResultBody(List<DraftBillInfo> addNewInfoList, List<Tuple<DraftBillInfo, Object>> updateInfoList) {
        logger.info("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody start.");
        if (eleDraftBillQueryInfo.getStatus() != null && addNewInfoList.size() > 0) {
            List<DynamicObject> addNewDraftBillList = payBillCreator.createDraftBill(addNewInfoList, eleDraftBillQueryInfo.getAcct(),
                    eleDraftBillQueryInfo.getStatus(), eleDraftBillQueryInfo.getBizSubType());
            logger.info("start to add data");
            // As in handleResultBody, each bill gets its own NoteResult, and an error set in the
            // catch shows on every entry from this batch.
            int first = resultList.size();
            for (DynamicObject draftBill : addNewDraftBillList) {
                NoteResult result = new NoteResult();
                long billId = draftBill.getLong("id");
                draftBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                result.setBillId(billId);
                result.setStatusCode(EBResultStatusCode.SUCCESS);
                resultList.add(result);
            }

            try {
                TmcDataServiceHelper.save(addNewDraftBillList.toArray(new DynamicObject[]{}));
            } catch (Exception e) {
                logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody save has Exception:", e);
                setBatchError(resultList.subList(first, resultList.size()), ResManager.loadKDString("预出票票据新增入库失败",
                        "EleDraftBillQueryServiceImpl_3", "tmc-cdm-business", new Object[0]));
            }
        }

        if (updateInfoList.size() > 0) {
            int first = resultList.size();
            List<DynamicObject> updateList = new ArrayList<>(10);
            DynamicObject[] localDraftBillArr = TmcDataServiceHelper.load(updateInfoList.stream().map(o -> o.item2).distinct().toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
            Map<Object, DynamicObject> localBillMap = Arrays.stream(localDraftBillArr).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o,
                    (a, b) -> a));
            logger.info("start to update data");
            for (Tuple<DraftBillInfo, Object> needUpdateInfo : updateInfoList) {
                NoteResult result = new NoteResult();
                DynamicObject needUpdateBill = localBillMap.get(needUpdateInfo.item2);
                payBillUpdater.queryUpdate(needUpdateBill, needUpdateInfo.item1, eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getBizSubType());
                long billId = needUpdateBill.getLong("id");
                needUpdateBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                updateList.add(needUpdateBill);

                result.setBillId(billId);
                result.setStatusCode(EBResultStatusCode.SUCCESS);
                resultList.add(result);
            }
            try {
                TmcDataServiceHelper.save(updateList.toArray(new DynamicObject[]{}));
            } catch (Exception e) {
                logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody update has Exception:", e);
                setBatchError(resultList.subList(first, resultList.size()), ResManager.loadKDString("预出票票据更新入库失败",
                        "EleDraftBillQueryServiceImpl_3", "tmc-cdm-business", new Object[0]));
            }
        }
        logger.info("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody end.");
    }

    /**
     * Marks each result of a batch that could not be saved as an error with no bill id.
     */
    private static void setBatchError(List<NoteResult> results, String errMsg) {
        for (NoteResult result : results) {
            result.setBillId(0L);
            result.setStatusCode(EBResultStatusCode.ERROR);
            result.setErrMsg(errMsg);
        }
    }

    /**
     * 针对待签收或在手票据，当查询到完整数据后，
     * 更新当前批量查询流水下的待签收数据查询状态为在手与非当前批量查询流水的待签收数据查询状态为历史在手
     *
     * @param queryBatchSeq 批量查询流水号
     * @param draftType     票类
     */
    private void updateRemainDataWhenQueryHold(String queryBatchSeq, String draftType) {
        // Does nothing unless the query subtype is HOLD; the work runs in its own new transaction
        // inside the caller's.
        if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            try (TXHandle tx = TX.requiresNew()) {
                QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
                DynamicObject[] batchHoldDraftBills = BusinessDataServiceHelper.load("cdm_electronicbill",
                        "id,conectno,ticketstatus,querydrafttype,modifytime,modifier", new QFilter[]{queryBatchSeqFilter});
                // With no bill stamped for this batch, every HOLD bill on the account becomes
                // HISTORYHOLD and the method returns; this path does not filter on draftType,
                // unlike the per-connection pass below.
                if (EmptyUtil.isEmpty(batchHoldDraftBills)) {
                    //如果没有带查询批量号的待签收票据，那么银行连接下以前所有的待签收票据需要更新为历史票据
                    QFilter noHoldBillFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
                    noHoldBillFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
                    DynamicObject[] noHoldBills = BusinessDataServiceHelper.load("cdm_electronicbill",
                            "id,conectno,ticketstatus,querydrafttype,modifytime,modifier", new QFilter[]{noHoldBillFilter});
                    if (noHoldBills.length > 0) {
                        for (DynamicObject noHoldBill : noHoldBills) {
                            noHoldBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                            noHoldBill.set("modifytime", new Date());
                            noHoldBill.set("modifier", RequestContext.get().getCurrUserId());
                        }
                        TmcDataServiceHelper.save(noHoldBills);
                        logger.info("updateRemainDataWhenQueryHold update hold bill to historyhold bill");
                    } else {
                        logger.info("updateRemainDataWhenQueryHold has not hold bill");
                    }
                    return;
                }

                // Bills from this batch are set to HOLD first, so the ids grouped below are those
                // stamped with this batch and stay HOLD after the pass.
                for (DynamicObject batchHoldDraftBill : batchHoldDraftBills) {
                    batchHoldDraftBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                    batchHoldDraftBill.set("modifytime", new Date());
                    batchHoldDraftBill.set("modifier", RequestContext.get().getCurrUserId());
                }
                try {
                    TmcDataServiceHelper.save(batchHoldDraftBills);
                } catch (Exception e) {
                    // Rethrown after markRollback so the caller skips the storage step for this
                    // batch.
                    logger.error("update batchHoldDraftBill data has Exception:", e);
                    tx.markRollback();
                    throw e;
                }
                logger.info("is start to update remain data");
                //把不同银行连接的待签收或在手票据更新为历史在手票据
                Map<String, Set<Long>> mapOfData = new HashMap<>();
                for (DynamicObject batchHoldDraftBill : batchHoldDraftBills) {
                    String connectNo = batchHoldDraftBill.getString("conectno");
                    long billId = batchHoldDraftBill.getLong("id");
                    if (mapOfData.containsKey(connectNo)) {
                        mapOfData.get(connectNo).add(billId);
                    } else {
                        Set<Long> idSet = new HashSet<>();
                        idSet.add(billId);
                        mapOfData.put(connectNo, idSet);
                    }
                }
                for (Map.Entry<String, Set<Long>> entry : mapOfData.entrySet()) {
                    String connectNo = entry.getKey();
                    Set<Long> idSet = entry.getValue();
                    QFilter holdDraftBillUpdateFilter = new QFilter("conectno", "=", connectNo);
                    holdDraftBillUpdateFilter.and(new QFilter("drafttype", "=", draftType));
                    holdDraftBillUpdateFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
                    holdDraftBillUpdateFilter.and(new QFilter("id", "not in", idSet));

                    DynamicObject[] holdDraftBillUpdateBills = TmcDataServiceHelper.load("cdm_electronicbill",
                            "id,conectno,ticketstatus,querydrafttype,modifytime,modifier", new QFilter[]{holdDraftBillUpdateFilter});
                    if (EmptyUtil.isNoEmpty(holdDraftBillUpdateBills)) {
                        for (DynamicObject dynamicObject : holdDraftBillUpdateBills) {
                            dynamicObject.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                            dynamicObject.set("modifytime", new Date());
                            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                        }
                        try {
                            TmcDataServiceHelper.save(holdDraftBillUpdateBills);
                        } catch (Exception e) {
                            logger.error("update remain data has Exception:", e);
                            tx.markRollback();
                            throw e;
                        }
                    }
                }
                logger.info("update remain end");
            }
        }
    }

    /**
     * Acts only for HOLD queries: loads this batch's bills, groups them by company and passes each
     * group's ids to RecEleBillStorageService.storage when that company's cdm parameter
     * storagerecbill is true; any exception is logged and rethrown to handleResultBody.
     */
    private void storageQueryHoldBill(String queryBatchSeq) {
        if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            //获取当前批量查询后的待签收数据
            try {
                QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
                DynamicObject[] batchHoldDraftBills = BusinessDataServiceHelper.load("cdm_electronicbill",
                        "id,company", new QFilter[]{queryBatchSeqFilter});
                //按照公司分组，统一调用入库服务
                Map<DynamicObject, List<DynamicObject>> companyGroupMap = Arrays.stream(batchHoldDraftBills)
                        .collect(Collectors.groupingBy(o -> o.getDynamicObject("company")));
                for (Map.Entry<DynamicObject, List<DynamicObject>> dynamicObjectListEntry : companyGroupMap.entrySet()) {
                    List<Long> electBillIds = dynamicObjectListEntry.getValue().stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    // The parameter is read for each company separately, so companies in one batch
                    // can differ in whether storage runs.
                    boolean isStorageRecBill = (boolean) TmcParameterHelper.getAppParameter(appId, dynamicObjectListEntry.getKey().getLong("id"), "storagerecbill");
                    if (isStorageRecBill) {
                        RecEleBillStorageService.storage(electBillIds, dynamicObjectListEntry.getKey());
                    }
                }
            } catch (Exception e) {
                logger.error("EleDraftBillQueryServiceImpl storageQueryHoldBill has Exception:", e);
                throw e;
            }
        }
    }

    /**
     * Loads local bills whose billno is among the returned note numbers, restricted to this
     * account, the query's subtype and the receive or pay type that subtype implies. Sorting by
     * createtime and merging with (a, b) -> b makes the most recently created bill win when two
     * share a key.
     */
    private Map<String, DynamicObject> getLocalDraftBillMap(Set<String> draftBillNoSet) {
        QFilter numberFilter = new QFilter("billno", "in", draftBillNoSet);
        QFilter rpTypeFilter;
        if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) { //预出票
            rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
        } else {
            rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
        }
        QFilter connectNoFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
        QFilter queryDraftTypeFilter = new QFilter("querydrafttype", "=", eleDraftBillQueryInfo.getBizSubType());
        DynamicObject[] draftBillList = BusinessDataServiceHelper.load("cdm_electronicbill",
                "id,rptype,billno,ticketstatus,opstatus,bizdate,conectno,bankconsultno,createtime,entryentity,subrange,isnotesideserror,tradetype,ebstatus",
                new QFilter[]{numberFilter, rpTypeFilter, connectNoFilter, queryDraftTypeFilter});
        return Arrays.stream(draftBillList).sorted(Comparator.comparing(dynamicObject -> dynamicObject.getDate("createtime")))
                .collect(Collectors.toMap(o -> o.getString("billno") + "_" + o.getString("conectno") + "_" + o.getString("rptype") + "_"
                        + o.getString("subrange"), o -> o, (a, b) -> b));
    }
    
    /**
     * Builds the lookup key note_account_type_subrange, with the subrange normalised by
     * EleDraftHelper.tranSubRangeStyle. A given subrange is used directly; when it is empty but
     * start and end numbers are both present, they are joined as "start,end" and normalised
     * instead.
     */
    private String getUniqueKey(DraftBillInfo draftBillInfo){
        if(EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())){
            boolean isSubRangeEmpty = StringUtils.isEmpty(draftBillInfo.getSubRange()) &&
                    StringUtils.isNotEmpty(draftBillInfo.getStartNo()) && StringUtils.isNotEmpty(draftBillInfo.getEndNo());
            // For pre-registration, the amount-based key below is used only when there is no
            // subrange, start or end number, an amount is present, grdBag is not "0" and isNewECDS
            // is "0"; any other combination takes the subrange form.
            if(!StringUtils.isEmpty(draftBillInfo.getSubRange()) || !StringUtils.isEmpty(draftBillInfo.getStartNo())
                    || !StringUtils.isEmpty(draftBillInfo.getEndNo()) || StringUtils.isEmpty(draftBillInfo.getAmount())
                    || "0".equals(draftBillInfo.getGrdBag()) || !"0".equals(draftBillInfo.getIsNewECDS())){
                if (isSubRangeEmpty) {
                    return draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_paybill_" + EleDraftHelper.tranSubRangeStyle(String
                            .join(",", draftBillInfo.getStartNo(), draftBillInfo.getEndNo()));
                } else {
                    return draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_paybill_"
                            + EleDraftHelper.tranSubRangeStyle(draftBillInfo.getSubRange());
                }
            }
            // The amount-based range is "1-" followed by the amount times 100 with trailing zeros
            // removed; for example amount "1234.50" gives 123450.00, printed as "123450", so the
            // key ends in "_paybill_1-123450".
            return draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_paybill_" + String.join("-", "1",
                    String.valueOf(new BigDecimal(draftBillInfo.getAmount()).multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString()));
        }else{
            // Receive-side keys ignore amount and flags and always use the subrange form, built
            // from start and end numbers only when the subrange is empty and both numbers exist.
            boolean isSubRangeEmpty = StringUtils.isEmpty(draftBillInfo.getSubRange()) &&
                    StringUtils.isNotEmpty(draftBillInfo.getStartNo()) && StringUtils.isNotEmpty(draftBillInfo.getEndNo());
            if(isSubRangeEmpty){
                return draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_receivebill_"+ EleDraftHelper.tranSubRangeStyle(String
                        .join(",", draftBillInfo.getStartNo(), draftBillInfo.getEndNo()));
            }else{
                return draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_receivebill_"+
                        EleDraftHelper.tranSubRangeStyle(draftBillInfo.getSubRange());
            }
        }

    }

    @Override
    public String getServiceUrl() {
        return "/kapi/app/note/queryNoteDetail";
    }

    /**
     * The bank category is resolved from the query's object through BankCateHelper.
     */
    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(eleDraftBillQueryInfo.getObj());
    }
}
