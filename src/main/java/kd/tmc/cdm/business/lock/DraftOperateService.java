/*
 * Manages equal-split draft trades: finishing, cancelling and splitting the drafts that a trade
 * bill operates on. confirm finishes the amount locks for entries whose trade log is still in
 * process, runs split when the trade type allows it, and gathers results for logs that were split
 * earlier. split clones each parent receivable bill into a sub bill with a sub-ticket range, plus
 * a matching electronic record, then marks the trade logs. cancel releases the locks, deletes the
 * sub bill and its electronic record, and returns the range and amount to the parent electronic
 * record. Entity types are cached once per class load.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.helper.CodeRuleHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class DraftOperateService implements IDraftOperateService { 
    /**
     * Logger shared by all instances; every step writes progress and skip reasons to it.
     */
    private static Log LOGGER = LogFactory.getLog(DraftOperateService.class);
    /**
     * Metadata of the electronic receipt entity. It is used to load parent electronic records and
     * is the type the sub electronic records are cloned from.
     */
    private static DynamicObjectType eleBillType = EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal");
    private static DynamicObjectType recBillType = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
    private static DynamicObjectType billLogType = EntityMetadataCache.getDataEntityType("cdm_draftbill_log");
    private IDraftLockService newLockService = DraftLockServiceFactory.getServiceImpl();
    /**
     * Trade types for which confirm may run split. Equal-split trades of any other type only
     * finish their locks and never create sub bills.
     */
    private static final List<String> ALLOWSPLITTYPES = Arrays.asList(DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.DISCOUNT.getValue(),
            DraftTradeTypeEnum.PLEDGE.getValue(), DraftTradeTypeEnum.BILLSPLIT.getValue());

    @Override
    public List<DraftOperateResultInfo> confirm(DraftOperateInfo info) {
        LOGGER.info("DraftOperateService confirm is start");
        long tradeBillId = info.getTradeBillId();
        // A nonzero draft id here means a single electronic-record update triggered the call. With
        // formEleUpdate set, only the entry for that draft is processed.
        long draftBillIdFromEle = info.getDraftBillIdFromEle();
        boolean formEleUpdate  =info.isFormEleUpdate();
        boolean isRejectRefundGen = info.isRejectRefundGen();
        String tradeType = info.getTradetype();
        List<DraftOperateResultInfo> draftOperateResultInfoList = new ArrayList<>(8);
        // TX.required joins an existing transaction or opens one. The handle closes when the try
        // block ends, whether it exits normally or through an exception.
        try (TXHandle tx = TX.required()) {
            try {
                String sourceName = info.getDyTypename();
                List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();
                List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(8);
                Set<Long> billLogIdSet = new HashSet<>(8);
                Set<Long> needCallBillIdSet = new HashSet<>(8);
                Set<Long> draftIdSplitedSet = new HashSet<>(8);
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setSourceBillId(tradeBillId);
                draftLockInfo.setSourceBillType(sourceName);
                // One lock request with operate type FINISH covers all entries of the trade bill.
                // Each processed entry adds one sub-lock line below.
                draftLockInfo.setOperateType(OperateTypeEnum.FINISH.getValue());
                draftLockInfo.setBizBillNo(info.getNumber());
                draftLockInfo.setBillTradeStatus(info.getTradetype());
                draftLockInfo.setBillTrade(info.getTradetype());
                // This needs both a nonzero draft id and the update flag. A zero id or a false
                // flag means every qualifying entry is finished.
                boolean isFromEle = EmptyUtil.isNoEmpty(draftBillIdFromEle) && formEleUpdate;
                // The trade-log ids are collected first, so all logs load in one query instead of
                // one per entry.
                for (DraftOperateSubInfo entry : entrys) {
                    //获取每条单据的交易流水号
                    long billlogid = entry.getBilllog();
                    billLogIdSet.add(billlogid);
                }
                //查询每条业务对应的业务记录
                DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load(billLogIdSet.toArray(new Object[0]), billLogType);
                //流水id和实体map
                Map<Long, DynamicObject> logIdAndDyMap = Arrays.stream(draftbillLogs).collect(Collectors.toMap(b -> b.getLong("id"), b -> b));
                //父汇票id对应的流水
                Map<Long,DynamicObject> supperIdAndLogIdMap = new HashMap<>(8);
                for (DraftOperateSubInfo entry : entrys) {
                    //获取每条单据的交易流水号
                    long billlogid = entry.getBilllog();
                    long draftbillId = entry.getDraftbillId();
                    // Entries with a zero log id have no trade log. They get no lock line and are
                    // never split.
                    if(EmptyUtil.isNoEmpty(billlogid)){
                        //获取流水记录
                        DynamicObject draftBillLog = logIdAndDyMap.get(billlogid);
                        String bizstatus = draftBillLog.getString("bizstatus");
                        boolean issplit = draftBillLog.getBoolean("issplit");
                        long splitedsubbillid = draftBillLog.getLong("splitedsubbillid");
                        // A log that is no longer PROCESS has been handled before and is skipped,
                        // unless the bill is being regenerated after a reject or refund. If the
                        // skipped log was split, its sub bill id is kept so the existing sub bill
                        // is still returned.
                        if(!LogBizStatusEnum.PROCESS.getValue().equals(bizstatus) && !isRejectRefundGen){
                            if(issplit){
                                draftIdSplitedSet.add(splitedsubbillid);
                                supperIdAndLogIdMap.put(draftbillId,draftBillLog);
                            }
                            LOGGER.info("DraftOperateService will continue:"+bizstatus+",isRejectRefundGen:"+isRejectRefundGen);
                            continue;
                        }
                        //如果是从电票来的处理机制
                        if(isFromEle && draftbillId != draftBillIdFromEle){
                            LOGGER.info("DraftOperateService will continue isFromEle:"+isFromEle);
                            continue;
                        }
                        DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                        draftAmountLockInfo.setBillId(draftbillId);
                        draftAmountLockInfo.setDealAmount(entry.getBillamt());
                        draftAmountLockInfo.setOperateType(OperateTypeEnum.FINISH.getValue());
                        draftAmountLockInfo.setBillLogId(billlogid);
                        draftAmountLockInfo.setBillTrade(info.getTradetype());
                        String draftStatus = entry.getDraftbilltranstatus();
                        boolean isFailed = DraftTranStatusEnum.FAILING.getValue().equals(draftStatus);
                        // A failing transfer on an electronic-triggered call asks the lock helper
                        // to regenerate the amount rather than only finishing it.
                        if(isFromEle && isFailed){
                            draftAmountLockInfo.setReGenerate(true);
                        }
                        draftAmountLockInfos.add(draftAmountLockInfo);
                        // These drafts are the only ones split may touch. It reads this set back
                        // from info and skips every other entry.
                        needCallBillIdSet.add(draftbillId);
                    }
                }
                // If no entry qualified (all were already handled or filtered out), the lock
                // helper is not called and no new split happens. Earlier splits are still
                // returned.
                if (EmptyUtil.isNoEmpty(draftAmountLockInfos)) {
                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
                    List<DraftLockInfo> draftLockInfoList = new ArrayList<>();
                    draftLockInfoList.add(draftLockInfo);
                    //调用锁金额回写逻辑
                    List<LockResult> lockResultList = LockDraftHelper.updateBills(draftLockInfoList, true);
                    // The lock helper is given exactly one DraftLockInfo, so its first result is
                    // the one for this trade. Locks that could not be finished stop the confirm
                    // before any split.
                    LockResult lockResult = lockResultList.get(0);
                    if (!lockResult.isSuccess()) {
                        throw new KDBizException(ResManager.loadKDString("占用更新日志失败", "TradeBillSaveService_0", "tmc-cdm-business", new Object[0]));
                    }
                    /***平均拆分且业务类型允许拆分时生成子汇票、子电票记录****/
                    boolean isequalsplit = info.getIsequalsplit();
                    // isequalsplit must be true and the trade type must be in ALLOWSPLITTYPES. For
                    // example, an equal-split endorsement is split, but a trade type missing from
                    // the list only releases its locks.
                    if (isequalsplit && ALLOWSPLITTYPES.contains(tradeType)) {
                        info.setNeedDealDraftIdSet(needCallBillIdSet);
                        LOGGER.info("DraftOperateService will split");
                        //拆分调用的方法
                        List<DraftOperateResultInfo> billLogIdAndSubBillMap = split(info);
                        draftOperateResultInfoList.addAll(billLogIdAndSubBillMap);
                    }
                }
                if(EmptyUtil.isNoEmpty(draftIdSplitedSet)){
                    LOGGER.info("draftIdSplitedSet is："+ SerializationUtils.toJsonString(draftIdSplitedSet));
                    // Only sub bills whose equaltradebillid is this trade bill are returned. A
                    // split produced by another trade on the same log id is ignored.
                    DynamicObject[] subBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id", new QFilter[]{new QFilter("id","in",draftIdSplitedSet),new QFilter("equaltradebillid","=",tradeBillId)});
                    if(EmptyUtil.isNoEmpty(subBills)){
                        Set<Long> draftBillIdSet = Arrays.stream(subBills).map(b->b.getLong("id")).collect(Collectors.toSet());
                        // The sub bills are loaded a second time with the full receivable-bill
                        // type, since the query above fetched only their ids.
                        DynamicObject[] subBillArr = BusinessDataServiceHelper.load(draftBillIdSet.toArray(new Object[0]),recBillType);
                        for(DynamicObject subBill : subBillArr){
                            long supperBillId = subBill.getLong("supperbillid");
                            DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();
                            draftOperateResultInfo.setDraftId(supperBillId);
                            draftOperateResultInfo.setSubBillDy(subBill);
                            // The trade log is looked up by the parent bill id. A parent with no
                            // recorded log gives a result without a deal amount or log id.
                            DynamicObject billLogDy = supperIdAndLogIdMap.get(supperBillId);
                            if(EmptyUtil.isNoEmpty(billLogDy)){
                                draftOperateResultInfo.setDealAmount(billLogDy.getBigDecimal("dealamount"));
                                draftOperateResultInfo.setLogid(billLogDy.getLong("id"));
                            }
                            draftOperateResultInfoList.add(draftOperateResultInfo);
                        }
                    }
                }
                if(EmptyUtil.isNoEmpty(draftOperateResultInfoList)){
                    // Each result must carry a sub bill at this point. Both paths above always set
                    // one.
                    Set<Long> suBillIdSet = draftOperateResultInfoList.stream().map(b->b.getSubBillDy().getLong("id")).collect(Collectors.toSet());
                    //查询子汇票对应的F7数据，按主汇票id归集
                    DynamicObject[] subBillF7DyArr = TmcDataServiceHelper.load(suBillIdSet.toArray(),EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                    // The F7 records are keyed by supperbillid. Two F7 records with the same
                    // parent make toMap throw, which rolls the transaction back.
                    Map<Long,DynamicObject> idAndDyMap = Arrays.stream(subBillF7DyArr).collect(Collectors.toMap(b->b.getLong("supperbillid"),b->b));
                    for(DraftOperateResultInfo draftOperateResultInfo : draftOperateResultInfoList){
                        long draftId = draftOperateResultInfo.getDraftId();
                        // A result whose parent has no F7 record keeps the receivable sub bill
                        // that was set earlier.
                        DynamicObject recbillDy = idAndDyMap.get(draftId);
                        if(EmptyUtil.isNoEmpty(recbillDy)){
                            draftOperateResultInfo.setSubBillDy(recbillDy);
                        }
                    }
                }
            } catch (Exception ex) {
                LOGGER.error("DraftOperateService has error:", ex);
                // The exception is rethrown after marking rollback, so callers see the failure and
                // nothing from this call is committed.
                tx.markRollback();
                throw ex;
            }
        }
        return draftOperateResultInfoList;
    }

    @Override
    public List<DraftOperateResultInfo> cancel(DraftOperateInfo info) {
        long tradeBillId = info.getTradeBillId();
        // This set only ever holds the one trade bill id. It is built in the loop only so the
        // helper gets a collection.
        Set<Long> tradeBillIdSet = new HashSet<>(8);
        Set<Long> draftBillIdSet = new HashSet<>(8);
        Set<Long> eleBillIdSet = new HashSet<>(8);
        List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();
        for (DraftOperateSubInfo entry : entrys) {
            long draftBillId = entry.getDraftbillId();
            long sourcebillid = entry.getSourcebillid();
            draftBillIdSet.add(draftBillId);
            // The sourcebillid of an entry is taken as an electronic record id. Those records are
            // loaded later and keyed by their sourceid, which is the receivable bill they belong
            // to.
            eleBillIdSet.add(sourcebillid);
            tradeBillIdSet.add(tradeBillId);
        }

        //查询当前业务单据对应的子汇票（根据各个参数定位唯一的子汇票）
        Map<String, DynamicObject> splittradebillidMap = new HashMap<>();
        //源汇票id对应的电票
        Map<Long, DynamicObject> sourcebillIdAndEleMap = new HashMap<>();
        DynamicObject[] eleBillArr = null;
        // The set is non-empty whenever there is at least one entry. With no entries, both maps
        // stay empty and nothing is deleted or saved.
        if (eleBillIdSet.size() > 0) {
            // The keys have the form tradeBillId_draftBillId, so each pair of trade bill and
            // parent draft identifies exactly one sub bill.
            splittradebillidMap = TradeBillHelper.getTradeBillIdAndSubBillMap(draftBillIdSet, tradeBillIdSet);
            eleBillArr = BusinessDataServiceHelper.load("cdm_electronic_rec_deal", "id,sourceid,amount,subrange,startno", new QFilter[]{new QFilter("id", "in", eleBillIdSet)});
            // The map is keyed by the receivable bill id of each record. Two records with the same
            // sourceid make toMap throw.
            sourcebillIdAndEleMap = Arrays.stream(eleBillArr).collect(Collectors.toMap(x -> x.getLong("sourceid"), x -> x));
        }
        String dyType = info.getDyTypename();
        Set<DynamicObject> saveEleBillIdSet = new HashSet<>();

        /****锁释放金额********/
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setSourceBillId(tradeBillId);
        draftLockInfo.setSourceBillType(dyType);
        // CANCEL makes the lock helper release each entry's deal amount, not finish it. Unlike
        // confirm, every entry is released whatever its log status.
        draftLockInfo.setOperateType(OperateTypeEnum.CANCEL.getValue());
        draftLockInfo.setBizBillNo(info.getNumber());
        draftLockInfo.setBillTrade(info.getTradetype());

        List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(8);
        for (DraftOperateSubInfo entry : entrys) {
            long billlogid = entry.getBilllog();

            /**释放锁*****************************************************************************************************/
            DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
            draftAmountLockInfo.setBillTrade(info.getTradetype());
            draftAmountLockInfo.setBillId(entry.getDraftbillId());
            draftAmountLockInfo.setDealAmount(entry.getBillamt());
            draftAmountLockInfo.setOperateType(OperateTypeEnum.CANCEL.getValue());
            draftAmountLockInfo.setBillLogId(billlogid);
            draftAmountLockInfos.add(draftAmountLockInfo);

        }
        draftLockInfo.setLockSubInfoList(draftAmountLockInfos);
        List<DraftLockInfo> draftLockInfoList = new ArrayList<>();
        draftLockInfoList.add(draftLockInfo);
        //调用锁金额逻辑
        LockDraftHelper.updateBills(draftLockInfoList, false);

        for (DraftOperateSubInfo entry : entrys) {
            BigDecimal dealTradeAmount = entry.getBillamt();
            long draftBillId = entry.getDraftbillId();
            String keyStr = tradeBillId + "_" + draftBillId;

            // No sub bill for this pair means the entry was never split. Only its lock was
            // released.
            DynamicObject subRec = splittradebillidMap.get(keyStr);
            if (EmptyUtil.isNoEmpty(subRec)) {
                //获取源电子票id
                long sourceid = subRec.getLong("sourcebillid");
                //删除相应的业务单据
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cdm_receivablebill"), new Object[]{subRec.getLong("id")});
                // The electronic record deleted is the sub bill's own. The parent's record is
                // updated below.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"), new Object[]{sourceid});

                //删除子汇票对应的电子票更新相应的金额
                DynamicObject eleBill = sourcebillIdAndEleMap.get(draftBillId);
                // Without a parent electronic record there is nothing to restore, so the next
                // entry is handled.
                if (null == eleBill) {
                    continue;
                }
                String subBillRange = eleBill.getString("subrange");
                long subbillEndflag = entry.getSubbillendflag();
                // The amount is converted to a count of 0.01 sub-tickets. Fractions below one cent
                // are dropped by longValue, so 12.345 gives 1234.
                long changeNum = dealTradeAmount.multiply(new BigDecimal("100")).longValue();
                String[] splitArr = subBillRange.split("-", -1);
                // This widens the parent range downward by the sub-ticket count. For example,
                // subrange 5001-10000 and deal amount 12.34 give changeNum 1234 and a new start of
                // 3767. The end is taken from the entry's subbillendflag.
                String newEleSubRange = Long.parseLong(splitArr[0]) - changeNum + "-" + subbillEndflag;
                // The deal amount is added back, the inverse of split, which took it off the
                // parent's amount.
                BigDecimal newEleAmount = eleBill.getBigDecimal("amount").add(dealTradeAmount);
                eleBill.set("subrange", newEleSubRange);
                eleBill.set("amount", newEleAmount);
                saveEleBillIdSet.add(eleBill);
            }
        }
        // Only parent electronic records that were changed are saved. An empty array is passed
        // when nothing was split.
        TmcDataServiceHelper.save(saveEleBillIdSet.toArray(new DynamicObject[0]));
        return new ArrayList<>();
    }

    @Override
    public List<DraftOperateResultInfo> split(DraftOperateInfo info) {
        LOGGER.info("dealSplitTrade is start");
        List<DraftOperateResultInfo> draftOperateResultInfos = new ArrayList<>(8);
        long draftId = info.getDraftBillIdFromEle();
        long tradeBillId = info.getTradeBillId();
        boolean isFromEle  =info.isFormEleUpdate();
        Set<Long> needCallBillIdSet  =info.getNeedDealDraftIdSet();
        // A nonzero draft id restricts the work to that one parent draft. Zero means all drafts in
        // the need-deal set.
        boolean isCallByEleByOneBill = draftId != 0L;
        Map<Long, Long> billLogIdAndBillIdMap = new HashMap<>(8);
        String tradeBillno = info.getNumber();
        LOGGER.info("dealSplitTrade tradeBillno is start:" + tradeBillno);
        List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();
        if (EmptyUtil.isEmpty(entrys)) {
            LOGGER.info("entrys is null");
            return draftOperateResultInfos;
        }
        for (DraftOperateSubInfo entry : entrys) {
            Long billlogid = entry.getBilllog();
            long draftBillId = entry.getDraftbillId();
            // Entries that confirm did not finish get no log entry in the map. Their logs and
            // bills are not loaded.
            if(!needCallBillIdSet.contains(draftBillId)){
                LOGGER.info("needCallBillIdSet contains not  draftBillId:"+draftBillId);
                continue;
            }
            billLogIdAndBillIdMap.put(billlogid, draftBillId);
        }
        Set<Long> billLogIdSet = billLogIdAndBillIdMap.keySet();
        //获取交易流水记录信息
        DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load(billLogIdSet.toArray(new Object[0]), billLogType);
        //父类流水id 对应的流水实体
        Map<Long,DynamicObject> supperLogIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(draftbillLogs)) {
            // This maps a parent log id to its child log, if a newer child log was recorded for
            // it.
            supperLogIdAndDyMap = getSubLogIdData(draftbillLogs);
            Object[] objects = billLogIdAndBillIdMap.values().toArray();
            Map<Long, DynamicObject> billLogIdAndLogDyMap = Arrays.stream(draftbillLogs).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            // The parent receivable bills are loaded by the draft ids stored as the map's values.
            DynamicObject[] recBills = BusinessDataServiceHelper.load(objects, recBillType);
            if (EmptyUtil.isNoEmpty(recBills)) {
                Map<Long, Long> recBillIdAndEleIdMap = Arrays.stream(recBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourcebillid")));
                Map<Long, DynamicObject> recBillIdMap = Arrays.stream(recBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                Set<Long> sourceIdSet = new HashSet<>(recBillIdAndEleIdMap.values());
                //加载电票
                DynamicObject[] eleRecDeals = BusinessDataServiceHelper.load(sourceIdSet.toArray(), eleBillType);
                //电票和对应的汇票
                Map<Long, DynamicObject> recbillIdAndEleMap = Arrays.stream(eleRecDeals).collect(Collectors.toMap(e -> e.getLong("sourceid"), e -> e));
                List<DynamicObject> newSubRecBills = new ArrayList<>();
                List<DynamicObject> newSubEleBills = new ArrayList<>();
                List<DynamicObject> supperEleBills = new ArrayList<>();
                //流水集合
                List<DynamicObject> billLogSets = new ArrayList<>();
                for (DraftOperateSubInfo entry : entrys) {
                    DraftOperateResultInfo draftOperateResultInfo = new DraftOperateResultInfo();
                    //交易流水id
                    long billLogId = entry.getBilllog();
                    //对应的父汇票id
                    long supperRecBillId = entry.getDraftbillId();
                    // The same filter as above. Entries outside the need-deal set get no result
                    // and are not written.
                    if(!needCallBillIdSet.contains(supperRecBillId)){
                        continue;
                    }
                    LOGGER.info("billLogId:"+billLogId+",supperRecBillId is:"+supperRecBillId+",draftId is:"+draftId+",isCallByEleByOneBill:"+isCallByEleByOneBill);
                    if(isCallByEleByOneBill && draftId != supperRecBillId){
                        //如果是电票触发的,则需要根据汇票id过滤当前未处理的实体。
                        continue;
                    }
                    //判断交易记录流水的状态，并更新电子票的金额
                    String transtatus = entry.getTranstatus();
                    boolean isSuccessStatus = true;
                    // When the call is not from an electronic record and no status is given, the
                    // entry counts as successful. Otherwise it is successful only if the status
                    // equals SUCCESS, so an empty status on an electronic-triggered call counts as
                    // failure.
                    if(isFromEle || EmptyUtil.isNoEmpty(transtatus)){
                        isSuccessStatus = DraftTranStatusEnum.SUCCESS.getValue().equals(transtatus);
                    }
                    DynamicObject draftbillLog = billLogIdAndLogDyMap.get(billLogId);
                    DynamicObject subLogDy = supperLogIdAndDyMap.get(billLogId);
                    //如果subLogDy 不为空,且非成功状态，则修复其对应父流水的数据
                    if (EmptyUtil.isNoEmpty(subLogDy) && !isSuccessStatus) {
                        LOGGER.info("billLogId has sub logId:" + billLogId);
                        draftbillLog = subLogDy;
                        DynamicObject supperBillLog = billLogIdAndLogDyMap.get(billLogId);
                        supperBillLog.set("issplit", false);
                        draftbillLog.set("issplit", false);
                        supperBillLog.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                        billLogSets.add(supperBillLog);
                    }
                    boolean issplit = draftbillLog.getBoolean("issplit");
                    boolean isneedsplit = entry.isIsneedsplit();
                    DynamicObject supperRecBill = recBillIdMap.get(supperRecBillId);
                    LOGGER.info("issplit is:" + issplit + ",isneedsplit is :" + isneedsplit);
                    // A sub bill is created only once per log: a log already flagged issplit, or
                    // an entry not asking to split, falls through to the status update only.
                    if (!issplit && isneedsplit) {
                        //以父汇票为模板克隆生成子汇票
                        DynamicObject subRecBill = fillSubBillInfo(info, isSuccessStatus, draftbillLog, supperRecBill);
                        // The sub bill gets a new id and number. Its range sits just below the
                        // parent's start flag.
                        LOGGER.info("subRecBill is:"+subRecBill.getLong("id"));
                        //以电票为模板生成子电票
                        DynamicObject eleRecDeal = recbillIdAndEleMap.get(supperRecBillId);
                        if (EmptyUtil.isNoEmpty(eleRecDeal)) {
                            // The new electronic record also writes its id into subRecBill's
                            // sourcebillid. So sub bills must be saved after this call, which the
                            // save order at the end keeps.
                            DynamicObject newEleBill = fillSubEleBillInfo(isSuccessStatus, subRecBill, eleRecDeal);
                            //非电票触发时更新父电票的子票范围和金额
                            if (!isFromEle) {
                                // The parent's remaining range starts right after the sub bill's
                                // end. For example, sub end 5000 and parent end 10000 give
                                // 5001-10000, with 5000 sub-tickets, so amount 5000 × 0.01 =
                                // 50.00.
                                long eleBillNewStartFlag = subRecBill.getLong("subbillendflag") + 1;
                                long enFlag = supperRecBill.getLong("subbillendflag");
                                String eleBillNewRange = eleBillNewStartFlag + "-" + enFlag;
                                long quanlity = enFlag - eleBillNewStartFlag + 1;
                                BigDecimal eleRecDealAmount = new BigDecimal(quanlity).multiply(new BigDecimal("0.01"));
                                eleRecDeal.set("subrange", eleBillNewRange);
                                eleRecDeal.set("amount", eleRecDealAmount);
                            }
                            newSubEleBills.add(newEleBill);
                            // The parent record is added even for an electronic-triggered call,
                            // when its range and amount were not changed. It is then saved
                            // unchanged.
                            supperEleBills.add(eleRecDeal);
                        }
                        // 调整汇票、电子票
                        newSubRecBills.add(subRecBill);
                        //如果是电票来的处理是根据子汇票判断而不是根据交易流水记录判断。
                        if(!isSuccessStatus && isFromEle){
                            //只要不是成功状态都算失败
                            draftbillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                        }else{
                            draftbillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                        }
                         draftbillLog.set("issplit", true);
                         // The sub bill id is linked back to the log. confirm reads it through
                         // splitedsubbillid to return this sub bill on later calls.
                         draftbillLog.set("splitedsubbillid", subRecBill.getLong("id"));
                        draftOperateResultInfo.setSubBillDy(subRecBill);
                        draftOperateResultInfo.setDraftId(supperRecBill.getLong("id"));
                        draftOperateResultInfo.setLogid(draftbillLog.getLong("id"));
                        // The result carries the log's deal amount, which is also the amount of
                        // the sub bill.
                        draftOperateResultInfo.setDealAmount(draftbillLog.getBigDecimal("dealamount"));
                        draftOperateResultInfos.add(draftOperateResultInfo);
                    } else {
                        LOGGER.info("will not gen sub bill");
                    }
                    // Every processed entry's log is tagged with this trade bill. Its final
                    // bizstatus follows isSuccessStatus alone, for split and unsplit entries
                    // alike.
                    draftbillLog.set("updatebizbillid", tradeBillId);
                    if (isSuccessStatus) {
                        draftbillLog.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                    } else {
                        draftbillLog.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
                    }
                    // A parent log reset above is added as well, so both the parent and the child
                    // log are updated.
                    billLogSets.add(draftbillLog);
                }
                if (EmptyUtil.isNoEmpty(billLogSets)) {
                    // The order of writes is: trade logs, then parent electronic records, then the
                    // new sub bills, then their electronic records. They run in any transaction
                    // the caller holds.
                    SaveServiceHelper.update(billLogSets.toArray(new DynamicObject[0]));
                }else{
                    LOGGER.info("billLogSets is null");
                }
                if (EmptyUtil.isNoEmpty(supperEleBills)) {
                    SaveServiceHelper.update(supperEleBills.toArray(new DynamicObject[0]));
                }else{
                    LOGGER.info("supperEleBills is null");
                }
                if (EmptyUtil.isNoEmpty(newSubRecBills)) {
                    // The new bills are saved with save, not update, because they carry freshly
                    // generated ids.
                    SaveServiceHelper.save(newSubRecBills.toArray(new DynamicObject[0]));
                }else{
                    LOGGER.info("newSubRecBills is null");
                }
                if (EmptyUtil.isNoEmpty(newSubEleBills)) {
                    SaveServiceHelper.save(newSubEleBills.toArray(new DynamicObject[0]));
                }else{
                    LOGGER.info("newSubEleBills is null");
                }
            }
        }
        LOGGER.info("dealSplitTrade is end");
        return draftOperateResultInfos;
    }

    /**
     * Builds an unsaved sub receivable bill by deep-cloning the parent and resetting its id,
     * number, amounts and range. Its sub-ticket range ends one below the parent's
     * subbillstartflag, and its length is dealamount × 100.
     */
    public DynamicObject fillSubBillInfo(DraftOperateInfo tradebill, boolean isSuccessStatus, DynamicObject draftbillLog, DynamicObject supperRecBill) {
        // The clone is deep, so the entries of the parent bill are copied into the sub bill.
        DynamicObject subRecBill = (DynamicObject) OrmUtils.clone(supperRecBill, supperRecBill.getDataEntityType(), true, true);
        String generateNumber = CodeRuleHelper.generateNumber("cdm_receivablebill", subRecBill, null, null);
        subRecBill.set("billno", generateNumber);
        //子汇票id
        long subBillId = DB.genGlobalLongId();
        subRecBill.set("id", subBillId);
        long tadeBillId = tradebill.getTradeBillId();
        String dataTypeName = tradebill.getDyTypename();
        String tradeTypeStr = tradebill.getTradetype();
        BigDecimal dealAmount = draftbillLog.getBigDecimal("dealamount");
        // For example, dealamount 12.34 gives 1234 sub-tickets. Fractions of a cent are truncated.
        long quanlity = dealAmount.multiply(new BigDecimal("100")).longValue();
        //处理子票数量和金额信息
        subRecBill.set("amount", dealAmount);
        subRecBill.set("subbillquantity", quanlity);
        subRecBill.set("isequalbill", true);
        subRecBill.set("originalsubbillamount", dealAmount);
        long endFlag = supperRecBill.getLong("subbillstartflag");
        long subEndFlag = endFlag - 1;
        // For example, a parent subbillstartflag of 5001 and 1234 sub-tickets give the range
        // 3767-5000, which is exactly 1234 tickets.
        long subRecBillStartFlag = endFlag - quanlity;
        //判断本次拆分出的子票的起讫区间
        subRecBill.set("subbillstartflag", subRecBillStartFlag);
        subRecBill.set("subbillendflag", subEndFlag);
        String subBillRange = subRecBillStartFlag + "-" + subEndFlag;
        subRecBill.set("originalsubbillrang", subBillRange);
        subRecBill.set("subbillrange", subBillRange);
        //设置对应的主汇票id
        subRecBill.set("supperbillid", supperRecBill.getLong("id"));
        subRecBill.set("equaltradebillid", tadeBillId);
        subRecBill.set("equaltradebilltype", dataTypeName);
        //子汇票标识：票据号-子票区间
        String draftBillno = supperRecBill.getString("draftbillno");
        // The identity code is the parent draft number plus this range. fillSubEleBillInfo copies
        // it to the record's uniquecode.
        String billidentitycode = draftBillno + "-" + subBillRange;
        subRecBill.set("billidentitycode", billidentitycode);
        //子汇票对应的源子电票id默认为0
        subRecBill.set("sourcebillid", 0L);
        //设置创建来源为cdm
        subRecBill.set("source", "cdm");
        //设置等分拆分
        subRecBill.set("isfromequalspilt", true);
        // The final value is the trade type, replacing the entity type name set earlier.
        subRecBill.set("equaltradebilltype", tradeTypeStr);
        //成功时根据业务类型设置子汇票状态
        if (isSuccessStatus) {
            String billDealStatus = DraftHelper.tradeTypeStatus(tradeTypeStr);
            subRecBill.set("draftbillstatus", billDealStatus);
        }
        subRecBill.set("draftbilltranstatus", "success");
        subRecBill.set("lockedamount", BigDecimal.ZERO);
        subRecBill.set("usedamount", BigDecimal.ZERO);
        // The sub bill starts fully available: nothing locked or used, and the whole deal amount
        // available.
        subRecBill.set("availableamount", dealAmount);
        return subRecBill;
    }

    /**
     * Clones the parent electronic record into one for the given sub bill. The copy takes the sub
     * bill's range, amount and identity code, and the sub bill is linked back to it through
     * sourcebillid.
     */
    public DynamicObject fillSubEleBillInfo(boolean isSuccessStatus, DynamicObject subRecBill, DynamicObject eleRecDeal) {
        DynamicObject newEleBill = (DynamicObject) OrmUtils.clone(eleRecDeal, eleRecDeal.getDataEntityType(), true, true);
        String subBillCode = subRecBill.getString("billidentitycode");
        String subRange = subRecBill.getString("subbillrange");
        // The amount is read as a string and written to the amount, locamt and initamount fields,
        // so the new record's amounts equal the sub bill's.
        String subAmount = subRecBill.getString("amount");
        long eleBillId = DB.genGlobalLongId();
        newEleBill.set("id", eleBillId);
        newEleBill.set("amount", subAmount);
        newEleBill.set("usedamount", BigDecimal.ZERO);
        newEleBill.set("locamt", subAmount);
        // sourceid points at the sub bill, so a later load keyed by sourceid finds this record for
        // it.
        newEleBill.set("sourceid", subRecBill.getLong("id"));
        subRecBill.set("sourcebillid", eleBillId);
        newEleBill.set("sourcenumber", subRecBill.getString("billno"));
        newEleBill.set("subrange", subRange);
        newEleBill.set("uniquecode", subBillCode);
        newEleBill.set("initsubrange", subRange);
        newEleBill.set("initamount", subAmount);
        //设置回调状态为回调成功
        newEleBill.set("ebstatus", EbStatus.BANK_SUCCESS.getName());
        if (isSuccessStatus) {
            newEleBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
        } else {
            newEleBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
        }
        return newEleBill;
    }

    /**
     * 根据流水记录获取子流水记录
     */
    private  Map<Long,DynamicObject> getSubLogIdData(DynamicObject[] draftbillLogs) {
        Map<Long,DynamicObject> supperLogIdAndDyMap = new HashMap<>();
        // Only logs with a nonzero newchildlogid are kept. The map goes from parent log id to
        // child log id.
        Map<Long, Long> logIdAndSubLogIdMap = Arrays.stream(draftbillLogs).filter(e -> EmptyUtil.isNoEmpty(e.getLong("newchildlogid"))).collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getLong("newchildlogid")));
        if (EmptyUtil.isNoEmpty(logIdAndSubLogIdMap)) {
            Set<Long> subLogIdSet = new HashSet<>(logIdAndSubLogIdMap.values());
            DynamicObject[] subLogs = BusinessDataServiceHelper.load(subLogIdSet.toArray(new Object[0]), billLogType);
            // The result is keyed by each child's oldlogid, which split looks up with the parent
            // log id. Two children with the same oldlogid make toMap throw.
            supperLogIdAndDyMap = Arrays.stream(subLogs).collect(Collectors.toMap(e -> e.getLong("oldlogid"), e -> e));
        }
        return supperLogIdAndDyMap;
    }
}
