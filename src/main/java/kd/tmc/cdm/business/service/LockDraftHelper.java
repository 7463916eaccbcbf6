/*
 * Keeps draft amount occupancy in step with its log records, and sets or clears whole-draft locks.
 * updateBills works one source bill at a time. It passes each entry to dealSubInfo, which changes
 * the log and draft in memory, and saves them only if every entry passed. releaseOrLockDrafts
 * saves the lock fields, then runs updateBills on the same requests. reCallAddLog builds a request
 * from a trade bill and copies the returned log ids back onto its entries.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateSubInfo;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;

/**
 * 票据占用：按票据占用日志（cdm_draftbill_log）占用、完成、取消、释放票据金额，
 * 以及整张票据的锁定（locksourcebillid）。可用金额 availableamount = 票面金额 amount - 占用中金额 lockedamount；交易完成即释放占用。
 */
public class LockDraftHelper {

    private static final String LOG = "cdm_draftbill_log";

    /**
     * 处理占用信息：操作类型为空时新增或更新占用；FINISH 完成并释放占用；CANCEL 把已完成的占用恢复为处理中并重新占用；
     * DELETE 释放占用。可用金额不足时该来源单据的结果为失败，且不做任何修改。
     */
    public static List<LockResult> updateBills(List<DraftLockInfo> lockInfoList, boolean isLock) {
        List<LockResult> results = new ArrayList<>(lockInfoList.size());
        for (DraftLockInfo lockInfo : lockInfoList) {
            LockResult result = new LockResult();
            result.setSourceBillId(lockInfo.getSourceBillId());
            // Filled only after a successful save, mapping each draft id to its log id; a failed
            // source bill leaves it empty.
            result.setBillIdLogIdMap(new HashMap<>(8));
            result.setSuccess(true);
            // One loaded object per draft id, so a second entry on the same draft sees the
            // lockedamount the first changed.
            Map<Long, DynamicObject> drafts = new HashMap<>(8);
            List<DynamicObject> logs = new ArrayList<>(8);
            for (DraftAmountLockSubInfo subInfo : lockInfo.getLockSubInfoList()) {
                // computeIfAbsent stores nothing for a null result, so a draft missing from both
                // entities fails the source bill at its first entry.
                DynamicObject draft = drafts.computeIfAbsent(subInfo.getBillId(), LockDraftHelper::loadDraft);
                // The first failing entry ends the loop; what earlier entries changed exists only
                // in memory and is never saved.
                if (draft == null || !dealSubInfo(lockInfo, subInfo, draft, logs, result)) {
                    result.setSuccess(false);
                    break;
                }
            }
            if (result.isSuccess()) {
                // Logs are saved before drafts, and the map below reads each log's id after this
                // save.
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(drafts.values().toArray(new DynamicObject[0]));
                logs.forEach(log -> result.getBillIdLogIdMap().put(log.getLong("draftbill"), log.getLong("id")));
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Applies one entry to its draft and to its log, or a new log, in memory only. Returns false
     * when the deal amount exceeds what is available or a FINISH finds no live log. Otherwise it
     * returns true, queuing the log on every path but the no-log one.
     */
    private static boolean dealSubInfo(DraftLockInfo lockInfo, DraftAmountLockSubInfo subInfo, DynamicObject draft,
                                       List<DynamicObject> logs, LockResult result) {
        BigDecimal dealAmount = subInfo.getDealAmount() == null ? BigDecimal.ZERO : subInfo.getDealAmount();
        Long logId = subInfo.getBillLogId();
        DynamicObject log = logId == null || logId == 0L ? null : BusinessDataServiceHelper.loadSingle(logId, LOG);
        // A log flagged deleted counts as absent, so an empty operate type then creates a new log
        // instead of reusing it.
        if (log != null && "1".equals(log.getString("deleteflag"))) {
            log = null;
        }
        // The entry's operate type wins; the bill's is used only when the entry's is null, not
        // when it is empty.
        String operateType = StringUtils.defaultString(subInfo.getOperateType(), lockInfo.getOperateType());
        BigDecimal locked = draft.getBigDecimal("lockedamount");
        // The amount this log already occupies; adding it back makes an update replace the old
        // amount instead of stacking on it.
        BigDecimal logAmount = log == null ? BigDecimal.ZERO : log.getBigDecimal("dealamount");
        boolean finished = log != null && LogBizStatusEnum.SUCCESS.getValue().equals(log.getString("bizstatus"));
        if (StringUtils.isEmpty(operateType)) {
            // Example: amount 100 and lockedamount 70, of which this log holds 30, give available
            // = 100 - 70 + 30 = 60. A deal amount of 60 passes; 61 fails.
            BigDecimal available = draft.getBigDecimal("amount").subtract(locked).add(logAmount);
            if (dealAmount.compareTo(available) > 0) {
                return false;
            }
            if (log == null) {
                log = BusinessDataServiceHelper.newDynamicObject(LOG);
                log.set("draftbill", draft);
                log.set("sourcebilltype", lockInfo.getSourceBillType());
                log.set("sourcebillid", lockInfo.getSourceBillId());
                log.set("sourcebillno", lockInfo.getBizBillNo());
                log.set("deleteflag", "0");
                log.set("issplit", false);
            }
            log.set("billtrade", StringUtils.defaultString(subInfo.getBillTrade(), lockInfo.getBillTrade()));
            log.set("bizstatus", StringUtils.defaultString(subInfo.getBillTradeStatus(), LogBizStatusEnum.PROCESS.getValue()));
            log.set("dealamount", dealAmount);
            // Continuing the example, 70 - 30 + 60 = 100, which leaves availableamount at 0.
            locked = locked.subtract(logAmount).add(dealAmount);
        } else if (log == null) {
            // With no live log, FINISH fails the source bill. CANCEL and any other type succeed
            // without touching the draft or queuing a log.
            return !OperateTypeEnum.FINISH.getValue().equals(operateType);
        } else if (OperateTypeEnum.FINISH.getValue().equals(operateType)) {
            // A log already SUCCESS is left as it is, so repeating FINISH does not release its
            // amount twice.
            if (!finished) {
                log.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                locked = locked.subtract(logAmount);
            }
        } else if (OperateTypeEnum.CANCEL.getValue().equals(operateType)) {
            // Only a finished log is reopened, putting its amount back into lockedamount; a log
            // still in process is unchanged.
            if (finished) {
                log.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                locked = locked.add(logAmount);
            }
        } else {
            // Any other operate type releases the log. A finished log's amount already left
            // lockedamount, so only an unfinished one is subtracted.
            if (!finished) {
                locked = locked.subtract(logAmount);
            }
            log.set("bizstatus", LogBizStatusEnum.FAIL.getValue());
            log.set("deleteflag", "1");
        }
        // Both fields are clamped at zero; availableamount is derived from the unclamped locked
        // value.
        draft.set("lockedamount", locked.max(BigDecimal.ZERO));
        draft.set("availableamount", draft.getBigDecimal("amount").subtract(locked).max(BigDecimal.ZERO));
        logs.add(log);
        return true;
    }

    private static DynamicObject loadDraft(Long draftId) {
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        return draft != null ? draft : BusinessDataServiceHelper.loadSingle(draftId, "cdm_payablebill");
    }

    /**
     * 整张票据的锁定与释放：lockBillIdList 锁定给来源单据，releaseBillIdList 释放该来源单据的锁定；
     * 同时处理其金额占用信息
     */
    public static void releaseOrLockDrafts(List<DraftLockInfo> lockInfoList) {
        // Lock changes of all requests are collected and saved in one call before occupancy runs.
        List<DynamicObject> changed = new ArrayList<>(8);
        for (DraftLockInfo lockInfo : lockInfoList) {
            for (Long draftId : lockInfo.getLockBillIdList() == null ? new ArrayList<Long>() : lockInfo.getLockBillIdList()) {
                DynamicObject draft = loadDraft(draftId);
                if (draft != null) {
                    // Locking overwrites any lock already held by another source bill.
                    draft.set("locksourcebillid", lockInfo.getSourceBillId());
                    draft.set("locksourcebilltype", lockInfo.getSourceBillType());
                    changed.add(draft);
                }
            }
            for (Long draftId : lockInfo.getReleaseBillIdList()) {
                DynamicObject draft = loadDraft(draftId);
                // Only a draft locked by this same source bill is released; one locked by another
                // bill is left alone.
                if (draft != null && draft.getLong("locksourcebillid") == lockInfo.getSourceBillId()) {
                    draft.set("locksourcebillid", 0L);
                    draft.set("locksourcebilltype", "");
                    changed.add(draft);
                }
            }
        }
        // The results of updateBills are not read, so a source bill whose occupancy fails still
        // keeps the locks saved above.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        updateBills(lockInfoList, true);
    }

    /**
     * 票据是否被出纳收付款单引用
     */
    public static boolean draftIsQuoteCas(Long draftId) {
        QFilter filter = new QFilter("draftbill.fbasedataid", "=", draftId);
        return QueryServiceHelper.exists("cas_paybill", new QFilter[]{filter}) || QueryServiceHelper.exists("cas_recbill", new QFilter[]{filter});
    }

    /**
     * 票据是否被收票登记生成的应收票据引用
     */
    public static boolean draftIsQuoteRec(Long draftId) {
        return QueryServiceHelper.exists("cdm_receivablebill", new QFilter[]{new QFilter("sourcebillid", "=", draftId)});
    }

    /**
     * 由业务处理单组装票据占用操作信息
     */
    public static DraftOperateInfo fillOperateInfo(boolean formEleUpdate, DynamicObject tradeBill, long draftIdFromEle) {
        DraftOperateInfo info = new DraftOperateInfo();
        info.setTradeBillId(tradeBill.getLong("id"));
        info.setDraftBillIdFromEle(draftIdFromEle);
        info.setFormEleUpdate(formEleUpdate);
        info.setTradetype(tradeBill.getString("tradetype"));
        info.setDyTypename(tradeBill.getDataEntityType().getName());
        info.setNumber(tradeBill.getString("billno"));
        info.setIsequalsplit(tradeBill.getBoolean("isequalsplit"));
        List<DraftOperateSubInfo> subInfoList = new ArrayList<>(8);
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (draft == null) {
                continue;
            }
            DraftOperateSubInfo subInfo = new DraftOperateSubInfo();
            subInfo.setBilllog(entry.getLong("billlogid"));
            subInfo.setDraftbillId(draft.getLong("id"));
            subInfo.setBillamt(entry.getBigDecimal("billamt"));
            subInfo.setDraftbilltranstatus(draft.getString("draftbilltranstatus"));
            subInfo.setSourcebillid(draft.getLong("sourcebillid"));
            subInfo.setSubbillendflag(entry.getLong("subbillendflag"));
            subInfo.setTranstatus(entry.getString("transtatus"));
            subInfo.setIsneedsplit(entry.getBoolean("isneedsplit"));
            subInfoList.add(subInfo);
        }
        info.setDraftOperateSubInfoList(subInfoList);
        return info;
    }

    /**
     * 分录的占用日志已释放或不存在时重新占用，并回写分录的占用日志ID
     */
    public static void reCallAddLog(DynamicObject tradeBill) {
        // No operate type is set, so updateBills creates or updates occupancy for every entry
        // collected below.
        DraftLockInfo lockInfo = new DraftLockInfo();
        lockInfo.setSourceBillId(tradeBill.getLong("id"));
        lockInfo.setSourceBillType(tradeBill.getDataEntityType().getName());
        lockInfo.setBizBillNo(tradeBill.getString("billno"));
        lockInfo.setBillTrade(tradeBill.getString("tradetype"));
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            // A zero billlogid means no log. A log flagged deleted has been released, so its entry
            // is occupied again.
            DynamicObject log = entry.getLong("billlogid") == 0L ? null : BusinessDataServiceHelper.loadSingle(entry.getLong("billlogid"), LOG);
            if (entry.getDynamicObject("draftbill") != null && (log == null || "1".equals(log.getString("deleteflag")))) {
                DraftAmountLockSubInfo subInfo = new DraftAmountLockSubInfo();
                subInfo.setBillId(entry.getDynamicObject("draftbill").getLong("id"));
                subInfo.setDealAmount(entry.getBigDecimal("billamt"));
                lockInfo.getLockSubInfoList().add(subInfo);
            }
        }
        if (lockInfo.getLockSubInfoList().isEmpty()) {
            return;
        }
        List<DraftLockInfo> lockInfoList = new ArrayList<>(1);
        lockInfoList.add(lockInfo);
        // If this source bill failed, for example on too little available amount, the map is empty
        // and no entry changes.
        Map<Long, Long> billIdLogIdMap = updateBills(lockInfoList, true).get(0).getBillIdLogIdMap();
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            // Entries sharing a draft all get the same log id, the last one put into the map.
            Long logId = entry.getDynamicObject("draftbill") == null ? null : billIdLogIdMap.get(entry.getDynamicObject("draftbill").getLong("id"));
            if (logId != null) {
                // Only the in-memory entry changes; saving the trade bill is left to the caller.
                entry.set("billlogid", logId);
            }
        }
    }
}
