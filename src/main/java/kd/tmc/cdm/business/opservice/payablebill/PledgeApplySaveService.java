/*
 * Locks drafts for a pledge application when it is saved, and releases drafts whose rows were
 * removed since the stored version. getLockAndReleaseInfo builds one DraftLockInfo per bill, with
 * a PROCESS lock row for each draft in the current entrys and a DELETE row for each draft present
 * in the stored copy but no longer in entrys. process passes these to the draft lock service and
 * aborts with an exception if any result failed. Otherwise it writes the log id returned for each
 * draft back into the entry's billlogid, which the next call to getLockAndReleaseInfo reads into
 * the lock rows.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.LogBizTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PledgeApplySaveService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(PledgeApplySaveService.class);

    /**
     * Adds the entry, draft, amount, log id and bill number fields that process and
     * getLockAndReleaseInfo read, so they are loaded on the data entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("entrys.billamt");
        selector.add("entrys.billlogid");
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DraftLockInfo> lockAndReleaseInfoList = getLockAndReleaseInfo(dataEntities);
        // The returned results are matched back to bills by source bill id below.
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);
        // 源单ID->LockResult
        if (EmptyUtil.isNoEmpty(lockResultList)) {
            //占用或者释放失败，抛出异常
            List<LockResult> failLockResultList = lockResultList.stream().filter(e -> !e.isSuccess()).collect(Collectors.toList());
            // A single failed result throws before any log id is written back to any entry.
            if (EmptyUtil.isNoEmpty(failLockResultList)) {
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败", "TradeBillSaveService_0", "tmc-cdm-business", new Object[0]));
            }
            // Keys results by source bill id; Collectors.toMap throws IllegalStateException if two
            // results share an id.
            Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            for (DynamicObject data : dataEntities) {
                long payBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    // Each entry looks up its draft's log id in the result for its own bill;
                    // entries with no result or no returned log id keep their current billlogid.
                    Long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                    LockResult lockResult = tradeIdAndDyMap.get(payBillId);
                    if (EmptyUtil.isNoEmpty(lockResult)) {
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        if (EmptyUtil.isNoEmpty(billLogId) && success) {
                            entry.set("billlogid", billLogId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Assumes a non-empty array of one entity type, because the type and source bill type come
     * from the first element. Stored copies are loaded by id in one query, and a bill with no
     * stored copy yields only lock rows.
     */
    private List<DraftLockInfo> getLockAndReleaseInfo(DynamicObject[] dataEntities) {
        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();
        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long, DynamicObject> tradeBillIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        }
        for (DynamicObject data : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            long tradeBillId = data.getLong("id");
            String billNoStr = data.getString("billno");
            //占用信息
            draftLockInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);
            //明细占用信息
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            // The two maps keep the first row when a draft appears twice in entrys, while
            // lockDraftIds keeps duplicates. Such a draft therefore gets one lock row per
            // occurrence, each with the first row's amount and log id.
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                // A draft with no log id in the map is sent as 0, and one with no amount as
                // BigDecimal.ZERO.
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            draftLockInfo.setLockSubInfoList(lockSubInfoList);
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            if (EmptyUtil.isNoEmpty(tradeBillDB)) {
                DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entrys");
                //对比
                List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
                HashMap<Long, BigDecimal> draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
                HashMap<Long, Long> draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
                //原有删除多余的,释放
                List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
                for (Long lockDraftIdDB : lockDraftIdsDB) {
                    //判断明细与库里明细，如果库里明细有，而当前单据明细没有，就是释放操作（即删除了明细）
                    if (!lockDraftIds.contains(lockDraftIdDB)) {
                        DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                        draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
                        Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0L : draftIdLogIdMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                        BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                        draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                        draftAmountreleaseSubInfo.setBillTrade(LogBizTypeEnum.PLEDGE.getValue());
                        releaseSubInfoList.add(draftAmountreleaseSubInfo);
                    }
                }
                // Release rows are appended to the same list as the lock rows, so the single lock
                // call in process handles both.
                draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
            }
            lockAndReleaseInfoList.add(draftLockInfo);
        }
        return lockAndReleaseInfoList;
    }
}
