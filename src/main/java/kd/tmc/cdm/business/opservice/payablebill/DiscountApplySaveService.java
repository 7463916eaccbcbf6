/*
 * Keeps the occupation of draft bills in step with a discount application when it is saved. For
 * each document it builds lock info that occupies every draft in its entries with that entry's
 * amount. It also adds release items for drafts that the stored version of the document had but
 * the current version dropped. process sends this list to the draft lock service and fails the
 * whole save if any result is unsuccessful. Otherwise it writes the log id returned for each draft
 * onto the matching entry, and later saves reuse that id.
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

/**
 * @Description
 * 贴现申请单保存时锁定、释放票据占用
 */
public class DiscountApplySaveService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(DiscountApplySaveService.class);

    @Override
    public List<String> getSelector() {
        // Adds the entry fields that getLockAndReleaseInfo reads: the draft reference, the amount
        // and the log id written back after locking.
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
        // 锁定
        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);

        // 回写billlogId
        if (EmptyUtil.isNoEmpty(lockResultList)){
            // 存在锁定失败的
            List<LockResult> failLockResultList = lockResultList.stream().filter(e-> !e .isSuccess()).collect(Collectors.toList());
            // A single failed result aborts the whole save with an exception, so no entry gets a
            // log id.
            if(EmptyUtil.isNoEmpty(failLockResultList)){
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败","TradeBillSaveService_0","tmc-cdm-business",new Object[0]));
            }
            // 成功的回写
            Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            for (DynamicObject data : dataEntities) {
                long payBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    Long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                    // The result is looked up by document id, then the draft id selects the log id
                    // inside that result's map.
                    LockResult lockResult = tradeIdAndDyMap.get(payBillId);
                   if (EmptyUtil.isNoEmpty(lockResult)){
                       Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                       boolean success = lockResult.isSuccess();
                       Long billLogId = billIdLogIdMap.get(draftBillId);
                       // Entries whose draft has no log id in the result keep the billlogid they
                       // already had.
                       if (EmptyUtil.isNoEmpty(billLogId) && success){
                          // 回写
                           entry.set("billlogid",billLogId);
                       }

                   }

                }
            }

        }

    }


    /**
     * 组装锁定释放信息列表
     * @param dataEntities 业务单据
     * @return List<DraftLockInfo>锁定、释放信息列表
     */
    private List<DraftLockInfo> getLockAndReleaseInfo(DynamicObject[] dataEntities){
        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);

        // Assumes a non-empty array of documents that all share one type. The first one's type
        // name becomes the source bill type for every lock info.
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();
        // 数据库当前单据(用于释放)
        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Reloads the stored versions by id so the current entries can be compared with what was
        // saved before. A document that is not yet stored has no match and produces no release
        // items.
        DynamicObject[] tradeBillDyArr = TmcDataServiceHelper.load(tradeBillIdSet.toArray(), dynamicObjectType);
        Map<Long, DynamicObject>  tradeBillIdAndDyMap = new HashMap<>(8);
        if(EmptyUtil.isNoEmpty(tradeBillDyArr)){
            tradeBillIdAndDyMap = Arrays.stream(tradeBillDyArr).collect(Collectors.toMap(e->e.getLong("id"), e->e));
        }

        for (DynamicObject data : dataEntities) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            long tradeBillId = data.getLong("id");
            String billNoStr = data.getString("billno");
            draftLockInfo.setBillTrade(LogBizTypeEnum.DISCOUNT.getValue());//业务类型
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);

            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            // Duplicate drafts in the entries yield one occupy item each. For duplicates, both
            // maps keep the first entry's amount and log id.
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id")
                    , o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id")
                    , o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
            // 锁定结构信息
            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                // A draft without a stored log id, for example a newly added entry, is sent with
                // log id 0.
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                // Occupy items are marked as in-process discount trades and carry no operate type.
                // Release items below are instead flagged with the DELETE operate type.
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.DISCOUNT.getValue());//来源业务类型
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            draftLockInfo.setLockSubInfoList(lockSubInfoList);
            DynamicObject tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);
            if(EmptyUtil.isNoEmpty(tradeBillDB)){
                //数据库中原单据的分录信息
                DynamicObjectCollection entrysDB = tradeBillDB.getDynamicObjectCollection("entrys");
                List<Long> lockDraftIdsDB = entrysDB.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
                HashMap<Long, BigDecimal> draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id")
                        , o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
                HashMap<Long, Long> draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id")
                        , o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));
                // 释放结构信息
                List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
                for (Long lockDraftIdDB : lockDraftIdsDB) {
                    // 持票联信息在更新后的信息里存在， 不需要进行处理
                    if(!lockDraftIds.contains(lockDraftIdDB)){
                        DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                        draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
                        Long draftLogId = draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0L : draftIdLogIdMapDB.get(lockDraftIdDB);
                        draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                        // The release uses the stored amount and stored log id, not the current
                        // ones, because the draft no longer appears in the current entries.
                        BigDecimal dealAmount = draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB);
                        // 释放金额
                        draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                        draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                        draftAmountreleaseSubInfo.setBillTrade(LogBizTypeEnum.DISCOUNT.getValue());//来源业务类型
                        releaseSubInfoList.add(draftAmountreleaseSubInfo);
                    }
                }
                // Release items are appended to the same sub-info list as the occupy items. The
                // DELETE operate type is what tells them apart.
                draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
            }

            lockAndReleaseInfoList.add(draftLockInfo);
        }
        return lockAndReleaseInfoList;
    }


}
