/*
 * Fronts the electronic draft bank services: each method takes a mutex lock per record id, turns
 * refused locks into ERROR results, loads the locked records, splits them into batches and runs
 * services from EBServiceFactory through an executor. Every NoteResult is gathered into one list.
 * Except in the allocation call, lock-failure results come first and service results follow in
 * batch order. Granted locks are released in a finally block, so they are dropped on success,
 * early return and exception alike. Only the discount calculation runs without any lock.
 */
package kd.tmc.cdm.business.ebservice.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.EBServiceExecutorFactory;
import kd.tmc.cdm.business.ebservice.EBServiceFactory;
import kd.tmc.cdm.business.service.allocation.EBDraftAllocarionService;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance fields; every method works only on its arguments and local lists. Callers
 * working on the same records are kept apart only by the mutex locks each method requests.
 */
public class EBServiceFacadeImpl implements IEBServiceFacade {
    private static final String OP_ROLLBACK = "rollback";
    /**
     * Operation name for locks in both queryDraftBill, on bd_accountbanks ids, and
     * queryDraftBillByIds, on cdm_electronicbill ids.
     */
    private static final String OP_QUERYDRAFT = "queryDraft";
    /**
     * Shared by draftBillOp and draftPayBillOp, so both request a bill's lock under the same
     * entity and operation name.
     */
    private static final String OP_DRAFTOP = "draftbillOp";
    /**
     * Shared by draftBillSync and draftPayBillSync, so both request a bill's lock under the same
     * entity and operation name.
     */
    private static final String OP_DRAFTSYNC = "draftSync";
    private static final String OP_AUTORESPONSE = "autoResponse";
    /**
     * Used only by doDraftAllocationService, and only on the cdm_draftbillf7 entity.
     */
    private static final String OP_DODRAFTALLOCATIONSERVICE = "doDraftAllocationService";

    private static final Log logger = LogFactory.getLog(EBServiceFacadeImpl.class);

    /**
     * Refreshes electronic bills from the bank. Bills whose lock is granted are loaded, grouped,
     * and sent one query service per group. Bills locked elsewhere get an ERROR result naming
     * their bill number and are not queried. Example: ids 11, 12, 13 with 12 refused give
     * requestIds "11" and "13", one lock-error result for 12, then the service results for 11 and
     * 13.
     */
    @Override
    public List<NoteResult> draftBillSync(List<Long> draftIdList) {
        List<NoteResult> resultList = new ArrayList<>();
        // Ids are kept as strings because the mutex helper takes and returns string keys. Only
        // these granted ids are released in finally, so a lock held by another caller is never
        // released here.
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();
        // 加锁
        List<String> idLists = draftIdList.stream().map(d -> String.valueOf(d)).collect(Collectors.toList());
        // Each id is requested on cdm_electronicbill under OP_DRAFTSYNC. The returned map holds
        // true for a granted lock and false for a refused one.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idLists,
                "cdm_electronicbill", OP_DRAFTSYNC);
        try {
            // Granted keys go to requestIds for processing and later release. Refused keys are
            // parsed back to Long so those bills can be loaded for the error message.
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            if (requestFailIds.size() > 0) {
                // Refused bills are loaded only to read billno and id for the lock-conflict
                // message; they are not sent to any service.
                DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
                NoteResult ebResult = null;
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDataArr) {
                    ebResult = new NoteResult();
                    ebResult.setStatusCode(EBResultStatusCode.ERROR);
                    ebResult.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("billno")).getMessage());
                    ebResult.setBillId(data.getLong("id"));
                    resultList.add(ebResult);
                }
            }

            // Filters the caller's list rather than copying requestIds, so the caller's order is
            // kept; a duplicated granted id stays duplicated here.
            List<Long> requestDatas = draftIdList.stream()
                    .filter(draft -> requestIds.contains(String.valueOf(draft))).collect(Collectors.toList());

            // When every lock was refused, only the lock errors are returned; finally still runs,
            // with nothing to release.
            if (EmptyUtil.isEmpty(requestDatas)) {
                return resultList;
            }
            DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            // Bills that share batch sequence, applicant account, trade type and draft type form
            // one group and one service call. Example: bills A and B keyed "S1_acct_T_D" and bill
            // C keyed "S1_acct_T_E" make two groups, {A,B} and {C}.
            Map<Object, List<DynamicObject>> objMap = Arrays.stream(objs).collect(Collectors
                    .groupingBy(o -> o.getString("batchseqid") + "_" + o.getString("applicantacctext") + "_"
                            + o.getString("tradetype") + "_" + o.getString("drafttype")));
            logger.info("EBServiceFacadeImpl.draftBillSync objMap size = {}", objMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamicObject : objMap.entrySet()) {
                //执行票据同步操作
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                IEBService<List<NoteResult>> service = EBServiceFactory
                        .getQueryEleService(groupDynamicObject.getValue());
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
            logger.info("EBServiceFacadeImpl.draftBillSync executor.execute done");
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftBillSync exception：", ex);
            throw ex;
        } finally {
            MutexServiceHelper.batchRelease(requestIds,
                    "cdm_electronicbill", OP_DRAFTSYNC);
        }
        return resultList;
    }

    /**
     * Same lock, load and grouping steps as draftBillSync, but each group goes to
     * getPayQueryEleService. Both methods use the cdm_electronicbill entity and OP_DRAFTSYNC, so
     * they compete for the same lock on a bill.
     */
    @Override
    public List<NoteResult> draftPayBillSync(List<Long> draftIdList) {
        // Start and end times are logged in epoch milliseconds, so their difference gives the run
        // time of a successful call.
        logger.info("draftPayBillSync ====  startTime : {}", System.currentTimeMillis());
        List<NoteResult> resultList = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();
        // 加锁
        List<String> idLists = draftIdList.stream().map(d -> String.valueOf(d)).collect(Collectors.toList());
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idLists,
                "cdm_electronicbill", OP_DRAFTSYNC);
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            if (requestFailIds.size() > 0) {
                DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
                NoteResult ebResult = null;
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDataArr) {
                    ebResult = new NoteResult();
                    ebResult.setStatusCode(EBResultStatusCode.ERROR);
                    ebResult.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("billno")).getMessage());
                    ebResult.setBillId(data.getLong("id"));
                    resultList.add(ebResult);
                }
            }

            List<Long> requestDatas = draftIdList.stream()
                    .filter(draft -> requestIds.contains(String.valueOf(draft))).collect(Collectors.toList());

            if (EmptyUtil.isEmpty(requestDatas)) {
                return resultList;
            }
            DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            // Grouping key is identical to draftBillSync, so the same bills fall into the same
            // batches on the pay side.
            Map<Object, List<DynamicObject>> objMap = Arrays.stream(objs).collect(Collectors
                    .groupingBy(o -> o.getString("batchseqid") + "_" + o.getString("applicantacctext") + "_"
                            + o.getString("tradetype") + "_" + o.getString("drafttype")));
            logger.info("EBServiceFacadeImpl.draftPayBillSync objMap size = {}", objMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamicObject : objMap.entrySet()) {
                //执行票据同步操作
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                IEBService<List<NoteResult>> service = EBServiceFactory
                        .getPayQueryEleService(groupDynamicObject.getValue());
                // Results are appended in group order after any lock-conflict results.
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftPayBillSync exception：", ex);
            throw ex;
        } finally {
            MutexServiceHelper.batchRelease(requestIds,
                    "cdm_electronicbill", OP_DRAFTSYNC);
        }
        logger.info("draftPayBillSync ====  endTime : {}", System.currentTimeMillis());
        return resultList;
    }

    /**
     * Queries drafts per bank account rather than per bill. Locks are taken on bd_accountbanks
     * account ids, and each locked account is queried once per combination of status, currency and
     * draft type. Status "unknow" is skipped. Example: statuses ["a", "unknow"], one account with
     * currencies X and Y, and draft types [d1, d2, d3] give 1 × 1 × 2 × 3 = 6 query chains.
     */
    @Override
    public List<NoteResult> queryDraftBill(List<String> draftTypeList, List<String> statusList, List<Long> accountIdList, Date startDate, Date endDate, String querySignal) {
        logger.info("EBServiceFacadeImpl.queryDraftBill param{}", draftTypeList.toString() + "_" + statusList.toString() + "_" + accountIdList.toString());
        List<NoteResult> resultList = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();
        // 加锁
        List<String> idsList = accountIdList.stream().map(account -> String.valueOf(account)).collect(Collectors.toList());
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idsList,
                "bd_accountbanks", OP_QUERYDRAFT);
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            // Refused accounts report their account number in the message, and their account id is
            // stored as the result's bill id.
            if (requestFailIds.size() > 0) {
                DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(),
                        EntityMetadataCache.getDataEntityType("bd_accountbanks"));
                NoteResult ebResult = null;
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDataArr) {
                    ebResult = new NoteResult();
                    ebResult.setStatusCode(EBResultStatusCode.ERROR);
                    ebResult.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("number")).getMessage());
                    ebResult.setBillId(data.getLong("id"));
                    resultList.add(ebResult);
                }
            }

            List<Long> requestDatas = accountIdList.stream()
                    .filter(accountId -> requestIds.contains(String.valueOf(accountId))).collect(Collectors.toList());

            if (EmptyUtil.isEmpty(requestDatas)) {
                return resultList;
            }
            DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_accountbanks"));
            // Status is the outermost loop, so every account is queried for one status before the
            // next status starts.
            for (String status : statusList) {
                if ("unknow".equals(status)) {
                    continue;
                }
                for (DynamicObject accountBank : objs) {
                    // Currencies come from the account's currency entries. Entries without base
                    // data are skipped, and repeated numbers collapse in the set. An account with
                    // no usable currency therefore produces no query at all.
                    Set<String> currencies = new HashSet<>();
                    DynamicObjectCollection collection = accountBank.getDynamicObjectCollection("currency");
                    for (DynamicObject currency : collection) {
                        DynamicObject curr = currency.getDynamicObject("fbasedataid");
                        if (curr != null) {
                            currencies.add(curr.getString("number"));
                        }
                    }
                    logger.info("EBServiceFacadeImpl.queryDraftBill currencies{}", currencies.toString());
                    for (String currencyNumber : currencies) {
                        for (String draftType : draftTypeList) {
                            //电票查询
                            IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                            // A fresh query info object is built for each combination. The loop
                            // below passes this same object to every call and reads its keep flag.
                            EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
                            eleDraftBillQueryInfo.setObj(accountBank);
                            eleDraftBillQueryInfo.setStatus(status);
                            eleDraftBillQueryInfo.setCurrencyNumber(currencyNumber);
                            eleDraftBillQueryInfo.setDraftType(draftType);
                            eleDraftBillQueryInfo.setStartDate(startDate);
                            eleDraftBillQueryInfo.setEndDate(endDate);
                            eleDraftBillQueryInfo.setAcct(accountBank.getString("number"));
                            // bizSubType区分是业务现存量查询还是业务信息查询
                            eleDraftBillQueryInfo.setBizSubType(querySignal);
                            // Only for the HOLD query signal, a batch sequence of account id, "_"
                            // and current millis is set; account 500 at millis t gives "500_t".
                            // Every call in that chain shares this sequence.
                            if (EleDraftExistCatEnum.HOLD.getValue().equals(querySignal)) {
                                eleDraftBillQueryInfo.setQueryBatchSeq(accountBank.getLong("id") + "_" + System.currentTimeMillis());
                            }
                            // Each pass builds a new service on the same query info object, and
                            // the loop repeats while the keep flag reads "0". It stops only once a
                            // call leaves another value there, and it makes no call if the flag is
                            // not "0" at the start.
                            while ("0".equals(eleDraftBillQueryInfo.getKeepFlag())) {
                                IEBService<List<NoteResult>> service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
                                List<NoteResult> res = executor.execute(service);
                                resultList.addAll(res);
                            }
                            logger.info("EBServiceFacadeImpl.queryDraftBill loop end：eleDraftBillQueryInfo.getKeepFlag() = {},eleDraftBillQueryInfo.acct = {}",
                                    eleDraftBillQueryInfo.getKeepFlag(), eleDraftBillQueryInfo.getAcct());
                        }
                    }
                }
            }

        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.queryDraftBill exception：", ex);
            throw ex;
        } finally {
            // Releases the account locks, not bill locks, matching the entity used in the request
            // above.
            MutexServiceHelper.batchRelease(requestIds,
                    "bd_accountbanks", OP_QUERYDRAFT);
        }
        return resultList;
    }

    /**
     * Runs the bill operation named by op on electronic bills. Locks are taken under OP_DRAFTOP,
     * and locked bills are grouped by applicant account and draft type only. op is mapped through
     * ElcDraftBillOpEnum to the sub business type that picks the receive-side service.
     */
    @Override
    public List<NoteResult> draftBillOp(String op, List<Long> draftIdList) {
        List<NoteResult> resultList = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();
        // Lock keys are string forms of the caller's ids, as the mutex helper expects.
        List<String> idLists = draftIdList.stream().map(m -> String.valueOf(m)).collect(Collectors.toList());
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idLists,
                "cdm_electronicbill", OP_DRAFTOP);
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            if (requestFailIds.size() > 0) {
                DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
                NoteResult ebResult = null;
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDataArr) {
                    ebResult = new NoteResult();
                    ebResult.setStatusCode(EBResultStatusCode.ERROR);
                    ebResult.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("billno")).getMessage());
                    ebResult.setBillId(data.getLong("id"));
                    resultList.add(ebResult);
                }
            }
            // Keeps the caller's order and drops refused ids; the check below ends the call when
            // none remain.
            List<Long> requestDatas = draftIdList.stream()
                    .filter(draft -> requestIds.contains(String.valueOf(draft))).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(requestDatas)) {
                return resultList;
            }
            // Grouping here ignores batch sequence and trade type, so bills from different batches
            // with the same account and draft type share one call. Example: keys "acct1_D",
            // "acct1_D" and "acct1_E" give two calls.
            DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            // 按申请人账号和票据类型分组
            Map<Object, List<DynamicObject>> objMap = Arrays.stream(objs).collect(Collectors
                    .groupingBy(o -> o.getString("applicantacctext") + "_" + o.getString("drafttype")));
            logger.info("EBServiceFacadeImpl.draftBillOp objMap size = {}", objMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamic : objMap.entrySet()) {
                // The sub business type is looked up from op again for every group, and every
                // group gets the same value.
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                //需要根据当前执行的op，获取真正的接口操作
                IEBService<List<NoteResult>> service = EBServiceFactory
                        .getNoteReceOpServie(ElcDraftBillOpEnum.getByValue(op).getSubBizType(), groupDynamic.getValue());
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftBillOp exception：", ex);
            throw ex;
        } finally {
            MutexServiceHelper.batchRelease(requestIds,
                    "cdm_electronicbill", OP_DRAFTOP);
        }
        return resultList;
    }

    /**
     * Re-reads individual electronic bills. Each locked bill gets its own service call, with the
     * account taken from the bill's conectno field and bizSubType fixed to "info". It uses the
     * same operation name as queryDraftBill, but on the cdm_electronicbill entity.
     */
    @Override
    public List<NoteResult> queryDraftBillByIds(List<Long> ids) {
        List<NoteResult> resultList = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();
        // 加锁
        List<String> idsList = ids.stream().map(id -> String.valueOf(id)).collect(Collectors.toList());
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idsList,
                "cdm_electronicbill", OP_QUERYDRAFT);
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            if (requestFailIds.size() > 0) {
                DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
                NoteResult ebResult = null;
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDataArr) {
                    ebResult = new NoteResult();
                    ebResult.setStatusCode(EBResultStatusCode.ERROR);
                    ebResult.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("billno")).getMessage());
                    ebResult.setBillId(data.getLong("id"));
                    resultList.add(ebResult);
                }
            }

            // Keeps the order of the caller's ids, restricted to those whose lock was granted.
            List<Long> requestData = ids.stream().filter(id -> requestIds.contains(String.valueOf(id))).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(requestData)) {
                return resultList;
            }
            DynamicObject[] electDraftBills = BusinessDataServiceHelper.load(requestData.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            // No grouping: n locked bills give n service calls, each with a fresh executor and
            // query info.
            for (DynamicObject electDraftBill : electDraftBills) {
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                String accountBank = electDraftBill.getString("conectno");
                EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
                eleDraftBillQueryInfo.setObj(electDraftBill);
                eleDraftBillQueryInfo.setAcct(accountBank);
                eleDraftBillQueryInfo.setBizSubType("info");
                IEBService<List<NoteResult>> service = EBServiceFactory.getTicketInfoByNoteNo(eleDraftBillQueryInfo);
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.queryDraftBillByIds exception：", ex);
            throw ex;
        } finally {
            MutexServiceHelper.batchRelease(requestIds,
                    "cdm_electronicbill", OP_QUERYDRAFT);
        }
        return resultList;
    }

    /**
     * Pay-side twin of draftBillOp, with the same lock key and grouping. The sub business type is
     * resolved once before loading, and every group goes to getPayNoteRecOpService.
     */
    @Override
    public List<NoteResult> draftPayBillOp(String op, List<Long> draftIdList) {
        List<NoteResult> resultList = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();
        List<String> idLists = draftIdList.stream().map(m -> String.valueOf(m)).collect(Collectors.toList());
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(idLists,
                "cdm_electronicbill", OP_DRAFTOP);
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            if (requestFailIds.size() > 0) {
                DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
                NoteResult ebResult = null;
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDataArr) {
                    ebResult = new NoteResult();
                    ebResult.setStatusCode(EBResultStatusCode.ERROR);
                    ebResult.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("billno")).getMessage());
                    ebResult.setBillId(data.getLong("id"));
                    resultList.add(ebResult);
                }
            }

            List<Long> requestDatas = draftIdList.stream()
                    .filter(draft -> requestIds.contains(String.valueOf(draft))).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(requestDatas)) {
                return resultList;
            }
            // Resolved after the empty check, so a call where every lock was refused never looks
            // up op.
            String subBizType = ElcDraftBillOpEnum.getByValue(op).getSubBizType();
            DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            // 按申请人账号和票据类型分组
            Map<Object, List<DynamicObject>> objMap = Arrays.stream(objs).collect(Collectors
                    .groupingBy(o -> o.getString("applicantacctext") + "_" + o.getString("drafttype")));
            logger.info("EBServiceFacadeImpl.draftPayBillOp objMap size = {}", objMap.size());
            for (Map.Entry<Object, List<DynamicObject>> groupDynamic : objMap.entrySet()) {
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                //需要根据当前执行的op，获取真正的接口操作
                IEBService<List<NoteResult>> service = EBServiceFactory
                        .getPayNoteRecOpService(subBizType, groupDynamic.getValue());
                List<NoteResult> res = executor.execute(service);
                resultList.addAll(res);
            }
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.draftPayBillOp exception：", ex);
            throw ex;
        } finally {
            MutexServiceHelper.batchRelease(requestIds,
                    "cdm_electronicbill", OP_DRAFTOP);
        }
        return resultList;
    }

    /**
     * Sends every given bill to the discount calculation service in a single call and takes no
     * lock. Exceptions are logged and rethrown.
     */
    @Override
    public List<EleBillDiscountCalDetail> getDraftBillDiscountCalResult(List<DynamicObject> eleBills) {
        try {
            IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
            IEBService<List<EleBillDiscountCalDetail>> service = EBServiceFactory
                    .getDraftBillDiscountCalResult(eleBills);
            return executor.execute(service);
        } catch (Exception ex) {
            logger.error("EBServiceFacadeImpl.getDraftBillDiscountCalResult exception：", ex);
            throw ex;
        }
    }

    /**
     * Allocates drafts for a payment bill. Draft ids referenced by the paybill's draftbill entries
     * are locked on cdm_draftbillf7, and only the locked ids go to EBDraftAllocarionService. The
     * left value is false when no lock was granted; otherwise both values come from autoService,
     * with lock failures added to its list.
     */
    @Override
    public Pair<Boolean, List<NoteResult>> doDraftAllocationService(DynamicObject paybill) {
        List<NoteResult> resultList = new ArrayList<>(0); //业务执行结果
        Pair<Boolean, List<NoteResult>> result = Pair.of(false, resultList); //业务状态
        List<String> requestIds = new ArrayList<>();    //加锁成功票据ID列表
        List<String> requestFailIds = new ArrayList<>();  //加锁失败票据ID列表
        // Entries without base data are skipped. Ids are read as strings because the mutex helper
        // works on string keys.
        List<String> draftIdList = paybill.getDynamicObjectCollection("draftbill").stream()
                .filter(draftbill -> draftbill.getDynamicObject("fbasedataid") != null)
                .map(draftbill -> draftbill.getDynamicObject("fbasedataid").getString("id"))
                .collect(Collectors.toList());
        // 对每张票据加锁
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(draftIdList,
                "cdm_draftbillf7", OP_DODRAFTALLOCATIONSERVICE);
        // No catch here: an exception from loading or from autoService propagates unlogged, and
        // finally still releases the granted locks.
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                if (entry.getValue()) {
                    requestIds.add(entry.getKey());
                } else {
                    requestFailIds.add(entry.getKey());
                }
            }
            //处理锁定失败数据
            if (requestFailIds.size() > 0) {
                DynamicObject[] failDataArr = BusinessDataServiceHelper.load(requestFailIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                NoteResult ebResult;
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDataArr) {
                    ebResult = new NoteResult();
                    ebResult.setStatusCode(EBResultStatusCode.ERROR);
                    ebResult.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("billno")).getMessage());
                    ebResult.setBillId(data.getLong("id"));
                    resultList.add(ebResult);
                }
            }
            //获取处理数据
            List<Long> requestDatas = requestIds.stream().map(m -> Long.valueOf(m)).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(requestDatas)) {
                // Returns false with only the lock-failure results when no draft could be locked.
                return result; //返回处理失败
            }

            // Replaces the initial pair with the pair returned by the allocation service.
            result = EBDraftAllocarionService.getInstance().autoService(paybill, requestDatas);

            // Lock failures are appended in place to the service's own result list, so they come
            // after its results.
            result.getRight().addAll(resultList);
        } finally {
            // Only the granted ids are released, under the same entity and operation name used to
            // request them.
            MutexServiceHelper.batchRelease(requestIds, "cdm_draftbillf7", OP_DODRAFTALLOCATIONSERVICE);
        }
        return result;
    }
}
