/*
 * Validates a batch of draft trade bills before their completion is cancelled, adding an error
 * message to each bill that may not be cancelled. getSelector makes sure the fields read here are
 * loaded. validate works in three passes: it collects every draft bill in the batch and rejects
 * duplicates, it takes a mutex on the bills through TradeBillHelper, and then it runs per-bill
 * checks on status, amounts, split sub-bills and downstream bills. Each trade bill that fails is
 * recorded, and in the finally block releaseLock frees the draft locks of exactly those bills,
 * while bills that pass keep their locks.
 */
package kd.tmc.cdm.business.validate.tradebill;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Runs as a business-operation validator; errors are reported per entity through addErrorMessage,
 * while a KDBizException thrown from validate aborts the whole batch.
 */
public class TrdBillCancelDrawValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(TrdBillCancelDrawValidator.class);
    /**
     * Lock type passed both when locking in TradeBillHelper.lockByBillId and when releasing in
     * MutexServiceHelper.batchRelease; the two must match or the release will not find the locks
     * taken here.
     */
    public static final String BILLTYPE = "draw";

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list so that every property validate reads from the data
        // entities, including the nested draftbill.subbillstartflag, is loaded onto them.
        List<String> selector = super.getSelector();
        selector.add("allocbillentryid");
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("billstatus");
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("ispayinterest");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("isrepay");
        selector.add("sourcebilltype");
        selector.add("isgenbysplit");
        selector.add("drafttype");
        selector.add("euqaldifferetype");
        selector.add("rptype");
        selector.add("isequalsplit");
        selector.add("draftbill.subbillstartflag");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // These four collections are declared outside the try so that the catch and finally blocks
        // can still use them to release locks after a failure at any step.
        Set<String> succLockSet = new HashSet<>(8);
        Set<String> notNeedDealTradeBillSet = new HashSet<>(8);
        Set<String> validateFailTradeBill = new HashSet<>(8);
        // Starts as an empty map, so the finally block still works if an exception is thrown
        // before it is filled at the collect step below.
        Map<String,List<String>> tradeBillIdAndDraftIdMap = new HashMap<>(8);
        try {
            CdmBizResource cdmBizResource = new CdmBizResource();
            boolean isFromCasCancel = false;
            // The operation variable "cancelbycas" equal to "y" marks a cancel started from the
            // cash side; it later exempts psd_schedulebill downstream bills from blocking the
            // cancel.
            String cancelbycas = getOption().getVariableValue("cancelbycas", "");
            if (null != cancelbycas && "y".equals(cancelbycas)) {
                isFromCasCancel = true;
            }
            logger.info("isFromCasCancel is:" + isFromCasCancel);
            Set<Object> draftIds = new HashSet<>();
            Map<Long,Long> billIdAndTradeBillIdMap = new HashMap<>();
            Set<Long> draftAllBillIdSet = new HashSet<>(8);
            List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
            // First pass over the whole batch, before any lock is taken: it gathers every draft
            // bill id and maps each one to its trade bill.
            for (ExtendedDataEntity dataDy : dataEntity) {
                DynamicObject data = dataDy.getDataEntity();
                tradeBillDyList.add(data);
                String billno = data.getString("billno");
                logger.info("TradeBillDrawBillValidator validate billno is"+billno);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    String draftBillno = draftbill.getString("billno");
                    // A draft bill that appears twice anywhere in the batch aborts the whole
                    // operation. Because no lock has been taken yet, succLockSet is still empty,
                    // so the catch releases nothing and the finally has no failed bills to unlock.
                    if (draftAllBillIdSet.contains(draftBillId)) {
                        throw new KDBizException(ResManager.loadKDString(
                            String.format("%s1 同一批次的业务处理单确认完成时不能包含同一张票据 %s2", billno, draftBillno),
                            "TradeBillDrawBillValidator_4", "tmc-cdm-business", new Object[0]));
                    }
                    draftAllBillIdSet.add(draftBillId);
                    draftIds.add(draftBillId);
                    // Each draft id maps to exactly one trade bill, because the duplicate check
                    // above has already thrown for any repeat.
                    billIdAndTradeBillIdMap.put(draftBillId, data.getLong("id"));//票据id 和 收款业务处理单Id
                }
            }

            Map<Long, DynamicObject> draftIdToReceivableBillMap = new HashMap<>(8);
            //校验票据表可用余额
            DynamicObject[] draftBillArr = TmcDataServiceHelper.load("cdm_draftbillf7",
                "id,draftbilltranstatus,availableamount", new QFilter[]{
                    new QFilter("id", "in", draftAllBillIdSet)});
            for (DynamicObject draftBill : draftBillArr) {
                draftIdToReceivableBillMap.put(draftBill.getLong("id"), draftBill);
            }

            // Maps each trade bill id string to the id strings of its draft bills; the finally
            // block uses it to turn a failed trade bill into the draft locks it must release.
            tradeBillIdAndDraftIdMap = tradeBillDyList.stream().collect(Collectors.toMap(e->e.getString("id"),
                e->e.getDynamicObjectCollection("entrys").stream().map(x->x.getDynamicObject("draftbill").getString("id")).collect(
                Collectors.toList())));

            // Locks the draft bills of the whole batch. The helper returns the ids that were
            // locked and the trade bills that must not be processed; both sets replace the empty
            // defaults above.
            Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]),
                BILLTYPE);
            succLockSet = resultMap.get("succLockSet");
            notNeedDealTradeBillSet = resultMap.get("notNeedDealTradeBillSet");

            Set<Long> billIdSet = billIdAndTradeBillIdMap.keySet();
            Set<Long> tradeBillIdSet = new HashSet<>(billIdAndTradeBillIdMap.values());
            /*
            获取拆分后的票据：业务处理单id_票据id : 拆分后的票据
             */
            Map<String, DynamicObject> splittradebillidMap = TradeBillHelper.getTradeBillIdAndSubBillMap(billIdSet, tradeBillIdSet);
            Set<String> needSkipSet = new HashSet<>(8);
            boolean isNeedSkip = false;
            // Second pass, one trade bill at a time. Status errors are collected without stopping;
            // only the in-process or zero-amount case and the split sub-bill case skip the later
            // checks.
            for (ExtendedDataEntity data : dataEntity) {
                DynamicObject tradeBill = data.getDataEntity();
                String draftTradeBillId = tradeBill.getString("id");
                // A bill in this set is only given a message. It is not added to
                // validateFailTradeBill, so the finally block releases no locks for it.
                if (notNeedDealTradeBillSet.contains(draftTradeBillId)) {
                    addErrorMessage(data,
                        ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试",
                            "TradeBillDrawBillValidator_5", "tmc-cdm-business", new Object[0]));
                    continue;
                }

                //未提交电票的才允许反确认
                boolean elecTag = tradeBill.getBoolean("electag");
                String tradeBillBillno = tradeBill.getString("billno");
                DynamicObject draftbilltype = tradeBill.getDynamicObject("drafttype");
                // The electronic-tag, bill-status ("C") and transaction-status checks each add
                // their own message, so a single bill can collect several errors before the later
                // checks run.
                if (elecTag) {
                    addErrorMessage(data, ResManager.loadKDString("是否提交电票为否才允许取消完成", "TrdBillCancelDrawValidator_3", "tmc-cdm-business", new Object[0]));
                    validateFailTradeBill.add(draftTradeBillId);
                }
                //非已审核,报错。不允许反确认
                String billStatus = tradeBill.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    addErrorMessage(data, ResManager.loadKDString("单据状态为已审核才允许取消完成", "TrdBillCancelDrawValidator_1", "tmc-cdm-business", new Object[0]));
                    validateFailTradeBill.add(draftTradeBillId);
                }
                //票据交易状态，非"交易成功"报错 提示票据交易状态为交易成功才允许取消完成，不允许反确认
                String draftBillTranStatus = tradeBill.getString("draftbilltranstatus");
                if (!DraftTranStatusEnum.SUCCESS.getValue().equals(draftBillTranStatus)) {
                    addErrorMessage(data, ResManager.loadKDString("票据交易状态为交易成功才允许取消完成", "TrdBillCancelDrawValidator_0", "tmc-cdm-business", new Object[0]));
                    validateFailTradeBill.add(draftTradeBillId);
                }

                DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");

                //票据类型
                DynamicObject drafttype = tradeBill.getDynamicObject("drafttype");
                // Checks every entry against the freshly loaded draft data. draftBillDy is always
                // found, because every draft id was part of the earlier load.
                for (DynamicObject entry : entrys) {

                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    String billmedium = drafttype.getString("billmedium");
                    DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
                    String draftBillno = draftbill.getString("billno");
                    // The in-process transaction status blocks the cancel only when the trade
                    // bill's draft type has billmedium "2".
                    if ("2".equals(billmedium)) {
                        String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
                        boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue()
                            .equals(draftBillTranstatus);
                        if (isHandling) {
                            addErrorMessage(data,
                                ResManager.loadKDString(
                                    String.format("业务处理单对应的票据 %s1 状态为电票处理中，不能取消完成",
                                        draftBillno), "TradeBillDrawBillValidator_0_1_3",
                                    "tmc-cdm-business", new Object[0]));
                            validateFailTradeBill.add(draftTradeBillId);
                            needSkipSet.add(draftTradeBillId);
                        }
                    }
                    BigDecimal availableamount = draftBillDy.getBigDecimal("availableamount");
                    // Fails when the available amount is zero or negative. For example, an
                    // available amount of 0 gives compareTo 0, and 0 >= 0 is true, so the bill
                    // fails.
                    if (BigDecimal.ZERO.compareTo(availableamount) >= 0) {
                        addErrorMessage(data,
                            ResManager.loadKDString(
                                String.format("业务处理单对应的票据 %s1 可用金额为0，不能取消完成", draftBillno),
                                "TradeBillDrawBillValidator_0_1_2", "tmc-cdm-business",
                                new Object[0]));
                        validateFailTradeBill.add(draftTradeBillId);
                        needSkipSet.add(draftTradeBillId);
                    }
                }

                // needSkipSet is shared across iterations but only filled for the current bill;
                // clearing it before continue makes sure the next trade bill starts with an empty
                // set.
                if (EmptyUtil.isNoEmpty(needSkipSet)) {
                    //正在电票处理中或可用金额为0的 交易处理单不进行后续校验
                    needSkipSet.clear();
                    continue;
                }
                // Checks the sub-bills that splitting produced from each draft bill; this only
                // applies when billmedium is "2" and the draft bill has an electronic circulation
                // status.
                for (DynamicObject entry : entrys) {
                    //分化的票据拆分后的单据，不允许取消完成
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    //重新加载票据
                    draftbill = BusinessDataServiceHelper.loadSingle(draftBillId,
                        "cdm_draftbillf7");
                    String draftBillno = draftbill.getString("billno");
                    String billmedium = draftbilltype.getString("billmedium");
                    String elccirculatestatus = draftbill.getString("elccirculatestatus");

                    if ("2".equals(billmedium) && EmptyUtil.isNoEmpty(elccirculatestatus)) {
                        long tradeBillId = tradeBill.getLong("id");
                        long billId = entry.getDynamicObject("draftbill").getLong("id");
                        String keyStr = tradeBillId + "_" + billId;
                        DynamicObject subRecBillDy = splittradebillidMap.get(keyStr);
                        // When no sub-bill exists under the tradeBillId_draftId key, the entry is
                        // skipped, together with the lock, serial-number and status checks.
                        if (!EmptyUtil.isNoEmpty(subRecBillDy)) {
                            // 没有分化生成的票据，则不判断锁定金额
                            continue;
                        }
                        BigDecimal lockAmount = subRecBillDy.getBigDecimal("lockedamount");
                        DynamicObjectCollection hasDeal = QueryServiceHelper.query(
                            "cdm_draftbill_log",
                            "id,draftid", new QFilter[]{
                                new QFilter("draftid", "=", subRecBillDy.getLong("id")),
                                new QFilter("deleteflag", "!=", "1")});
                        // Blocks only when both conditions hold: the sub-bill has a non-zero
                        // locked amount and it has at least one draft log row whose deleteflag is
                        // not "1".
                        if (BigDecimal.ZERO.compareTo(lockAmount) != 0 && EmptyUtil.isNoEmpty(
                            hasDeal)) {
                            //已选票据{0} 等分化生成的票据被锁定，不能取消完成
                            addErrorMessage(data, String.format(
                                ResManager.loadKDString(
                                    "已选票据 %s 等分化生成的票据被锁定，不能取消完成",
                                    "TradeBillDrawBillValidator_7", "tmc-cdm-business",
                                    new Object[0]), draftBillno));
                            isNeedSkip = true;
                            validateFailTradeBill.add(draftTradeBillId);
                            // break only leaves the entry loop; isNeedSkip then makes the outer
                            // loop skip the remaining checks for this bill.
                            break;
                        }
                        //判断序号是否连续，不连续不能取消完成
                        long subBillEndFlag = subRecBillDy.getLong("subbillendflag");
                        long supBillStartFlag = draftbill.getLong("subbillstartflag");
                        // The sub-bill range must end right before the original's range starts.
                        // For example, a sub-bill end flag of 100 requires a start flag of 101; a
                        // start flag of 102 fails.
                        boolean isSerial = subBillEndFlag + 1L == supBillStartFlag;
                        if (!isSerial) {
                            //已选票据 {0} 等分化生成的票据与原票据区间不连续，不能取消完成
                            addErrorMessage(data, String.format(ResManager.loadKDString(
                                "已选票据 %s 等分化生成的票据与原票据区间不连续，不能取消完成",
                                "TradeBillDrawBillValidator_8", "tmc-cdm-business",
                                new Object[0]), draftBillno));
                            isNeedSkip = true;
                            validateFailTradeBill.add(draftTradeBillId);
                            break;
                        }
                        //票据不是已登记状态，不能取消完成
                        String draftbillstatus = draftbill.getString("draftbillstatus");
                        if (!DraftBillStatusEnum.REGISTERED.getValue().equals(draftbillstatus)) {
                            //已选票据 {0} 等分化拆分后单据状态不是已登记，不能取消完成
                            addErrorMessage(data, String.format(ResManager.loadKDString(
                                "已选票据 %s 等分化拆分后单据状态不是已登记，不能取消完成",
                                "TradeBillDrawBillValidator_9", "tmc-cdm-business",
                                new Object[0]), draftBillno));
                            isNeedSkip = true;
                            validateFailTradeBill.add(draftTradeBillId);
                            break;
                        }
                    }
                }
                // Resets the flag before continue, because it is shared across trade bills just
                // like needSkipSet.
                if (isNeedSkip) {
                    isNeedSkip = false;
                    logger.info("will skip this tradebill{}", tradeBillBillno);
                    continue;
                }

                //校验调剂情况
                Long draftEntryId = tradeBill.getLong("allocbillentryid");
                // A non-empty allocation entry id means the trade bill is tied to an allocation,
                // which blocks the cancel.
                if (EmptyUtil.isNoEmpty(draftEntryId)) {
                    addErrorMessage(data, cdmBizResource.getTraDraftAllocationCheck());
                    validateFailTradeBill.add(draftTradeBillId);
                }

                // The trade type flags are worked out once here and used by the endorse, split,
                // receive and downstream-bill checks below.
                boolean isReFund = DraftTradeTypeEnum.REFUND.getValue().equals(tradeBill.getString("tradetype"));
                boolean isSplit = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeBill.getString("tradetype"));
                boolean isPayInterest = DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeBill.getString("tradetype"));
                boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeBill.getString("tradetype"));
                boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeBill.getString("tradetype"));
                boolean isDeductPosit = tradeBill.getBoolean("depositdeduct");

                //背书-票据确认完成反审核，需要判断票据的是否已买方付息，如果是，则不允许反审核。并提示：背书的票据已经买方付息，不能取消完成。
                if (isEndorse) {
                    DynamicObjectCollection endorseEntryColl = tradeBill.getDynamicObjectCollection("entrys");
                    // Reports at most one message per trade bill: the loop stops at the first
                    // draft bill flagged ispayinterest.
                    for(DynamicObject endorseEntry : endorseEntryColl){
                        DynamicObject entryDy = endorseEntry.getDynamicObject("draftbill");
                        if(entryDy.getBoolean("ispayinterest")){
                            addErrorMessage(data, ResManager.loadKDString("背书的票据已经买方付息，不能取消完成。",
                                    "TrdBillCancelDrawValidator_2_1", "tmc-cdm-business", new Object[0]));
                            validateFailTradeBill.add(draftTradeBillId);
                            break;
                        }
                    }
                }
                if (isSplit) {
                    DynamicObjectCollection entryColl = tradeBill.getDynamicObjectCollection("entrys");
                    if (EmptyUtil.isNoEmpty(entryColl)) {
                        // Only the first entry's draft status is checked. An equal split is exempt
                        // from needing the "splited" status.
                        DynamicObject entry = entryColl.get(0);
                        String draftBillStatus = entry.getDynamicObject("draftbill").getString("draftbillstatus");
                        boolean isEqualSplit = tradeBill.getBoolean("isequalsplit");
                        if (!"splited".equals(draftBillStatus) && !isEqualSplit){
                            addErrorMessage(data, ResManager.loadKDString("被拆分的票据状态不是已拆分，不能取消完成",
                                    "TrdBillCancelDrawValidator_2", "tmc-cdm-business", new Object[0]));
                            validateFailTradeBill.add(draftTradeBillId);
                        }
                    }
                }

                // 是否收票交易
                String rpType = tradeBill.getString("rptype");

                // For a receiving trade, every receivable bill named in the entries, and every one
                // generated with equaltradebillid equal to this trade bill, must still have its
                // full amount available. For example, an amount of 1000 with 600 available fails;
                // a null on either side is not checked.
                if (ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(rpType)) {
                    // 分录的票据id
                    Set<Long> draftbillIds = entrys.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(draftbillIds)) {
                        // 对应的收票的可用金额和金额需相等
                        DynamicObject[] receivebills = TmcDataServiceHelper.load("cdm_receivablebill", "id,amount,availableamount,draftbillstatus", new QFilter[]{new QFilter("id", "in", draftbillIds.toArray(new Long[0]))});
                        if (EmptyUtil.isNoEmpty(receivebills)) {
                            for (DynamicObject receivebill : receivebills) {
                                // 金额
                                BigDecimal amount = receivebill.getBigDecimal("amount");
                                // 可用金额
                                BigDecimal availableamount = receivebill.getBigDecimal("availableamount");
                                if (amount != null && availableamount != null && amount.compareTo(availableamount) != 0) {
                                    addErrorMessage(data, ResManager.loadKDString("业务处理单据内的票据已经被使用，不能取消完成", "TrdBillCancelDrawValidator_10", "tmc-cdm-business", new Object[0]));
                                    validateFailTradeBill.add(draftTradeBillId);
                                }
                            }

                        }
                    }
                    // 本业务处理单等分生成的票据
                    DynamicObject[] receivebills = TmcDataServiceHelper.load("cdm_receivablebill", "id,amount,availableamount,draftbillstatus",
                            new QFilter[]{new QFilter("equaltradebillid", "=", tradeBill.getLong("id"))});
                    if (EmptyUtil.isNoEmpty(receivebills)) {
                        for (DynamicObject receivebill : receivebills) {
                            // 金额
                            BigDecimal amount = receivebill.getBigDecimal("amount");
                            // 可用金额
                            BigDecimal availableamount = receivebill.getBigDecimal("availableamount");
                            if (amount != null && availableamount != null && amount.compareTo(availableamount) != 0) {
                                addErrorMessage(data,
                                    ResManager.loadKDString("业务处理单据内的被拆分票据已经被使用，不能取消完成",
                                        "TrdBillCancelDrawValidator_11", "tmc-cdm-business",
                                        new Object[0]));
                                validateFailTradeBill.add(draftTradeBillId);
                            }
                        }

                    }

                }
                // 校验暂存以外的下游单据是否存在
                Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{tradeBill.getLong("id")});
                if (!EmptyUtil.isEmpty(botpMap) && botpMap.size() > 0) {
                    // Split trades are left out here because their downstream receivable and
                    // payable bills get their own checks further down. For the other trades, any
                    // downstream receivable bill whose billstatus is not 'A' blocks the cancel.
                    if (!isSplit) {
                        HashSet<Long> ids = new HashSet<>(10);
                        HashSet<Long> pkValues = botpMap.get("cdm_receivablebill");
                        if (null != pkValues && pkValues.size() > 0) {
                            ids.addAll(pkValues);
                        }
                        if (null != ids && ids.size() > 0) {
                            QFilter qFilterId = new QFilter("id", "in", ids);
                            QFilter qFilterBillStatus = new QFilter("billstatus", "!=", 'A');
                            DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id", new QFilter[]{qFilterId, qFilterBillStatus});
                            if (EmptyUtil.isNoEmpty(recBills)) {
                                addErrorMessage(data, ResManager.loadKDString("存在非暂存的下游应收票据不能取消完成", "TrdBillCancelDrawValidator_9", "tmc-cdm-business", new Object[0]));
                                validateFailTradeBill.add(draftTradeBillId);
                            }
                        }
                    }
                    for (Map.Entry<String, HashSet<Long>> entry : botpMap.entrySet()) {
                        String entityNumber = entry.getKey();
                        HashSet<Long> targetBillIds = entry.getValue();
                        // Only target bills whose status is not the saved status are loaded, so a
                        // group made up only of saved bills comes back empty.
                        DynamicObject[] targetBills = TmcDataServiceHelper.load(entityNumber, "billno,billstatus", new QFilter[]{new QFilter("id", "in", targetBillIds), new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())});
                        //以下情况不视为存在后续单据
                        if (EmptyUtil.isEmpty(targetBills) && isReFund && "cas_paybill".equals(entityNumber) ||
                            EmptyUtil.isEmpty(targetBills) ||
                            "cas_bankjournal".equals(entityNumber) ||
                            isSplit ||
                            isPayInterest ||
                            (isDeductPosit && isPayOff)) {
                            continue;
                        } else {
                            if ("cas_paybill".equals(entityNumber)) {
                                // A cas_paybill group blocks the cancel when any of its loaded
                                // bills has a billstatus other than "G"; the bill numbers are only
                                // logged.
                                List<DynamicObject> billstatusList = Arrays.stream(targetBills).filter(e -> !"G".equals(e.getString("billstatus"))).collect(Collectors.toList());
                                if (EmptyUtil.isNoEmpty(billstatusList)) {
                                    Set<String> billno = billstatusList.stream().map(e -> e.getString("billno")).collect(Collectors.toSet());
                                    logger.info("billno is:" + SerializationUtils.toJsonString(billno));
                                    addErrorMessage(data, cdmBizResource.getCancelTipExistTargetBill());
                                    validateFailTradeBill.add(draftTradeBillId);
                                }
                                // Both branches break, so only the first non-ignored entity group
                                // in the map is judged, and later groups for this trade bill are
                                // not examined.
                                break;
                            } else {
                                logger.info("entityNumber is:" + entityNumber + "id:" + SerializationUtils.toJsonString(targetBillIds));
                                // The result decides whether the group blocks: a drafttradebill
                                // group in which every bill is discarded does not block the
                                // cancel, while any other group of non-saved bills does.
                                boolean isDiscard = isAllDiscardBill(entityNumber, targetBills);

                                // A psd_schedulebill group does not block when the cancel came
                                // from the cash side, as flagged by isFromCasCancel.
                                if (!(isFromCasCancel && "psd_schedulebill".equals(entityNumber)) && !isDiscard) {
                                    addErrorMessage(data, cdmBizResource.getCancelTipExistTargetBill());
                                    validateFailTradeBill.add(draftTradeBillId);
                                }
                                break;
                            }
                        }
                    }

                    //校验拆分下游票据：状态为已登记，未被锁定，未加入票据池，未发生新业务
                    if (isSplit) {
                        List<Long> splitSubBills = new ArrayList<>(8);
                        HashSet<Long> recBillIds = botpMap.get("cdm_receivablebill");
                        HashSet<Long> payBillIds = botpMap.get("cdm_payablebill");
                        if (EmptyUtil.isNoEmpty(recBillIds)) {
                            splitSubBills.addAll(recBillIds);
                        }
                        if (EmptyUtil.isNoEmpty(payBillIds)) {
                            splitSubBills.addAll(payBillIds);
                        }

                        // Receivable and payable sub-bill ids are merged and queried together from
                        // cdm_receivablebill, to read their status, lock source and pool fields.
                        DynamicObject[] targetBills = TmcDataServiceHelper.load("cdm_receivablebill", "rptype,billpool,locksourcebilltype,locksourcebillid,draftbillstatus", new QFilter[]{new QFilter("id", "in", splitSubBills)});
                        if (EmptyUtil.isNoEmpty(targetBills)) {
                            for (DynamicObject targetBill : targetBills) {

                                String draftbillstatus = targetBill.getString("draftbillstatus");
                                // A sub-bill that is not registered still passes if the trade bill
                                // was generated by a split and the sub-bill's status equals the
                                // status that DraftHelper.tradeTypeStatus derives from
                                // euqaldifferetype.
                                if (!"registered".equals(draftbillstatus)) {

                                    /*
                                    分化生成且状态与分化类型对应的票据允许取消完成
                                     */
                                    boolean isgenbysplit = tradeBill.getBoolean("isgenbysplit");
                                    String euqaldifferetype = tradeBill.getString("euqaldifferetype");
                                    String tradeTypeStatus = DraftHelper.tradeTypeStatus(euqaldifferetype);
                                    boolean isEqualStatus = draftbillstatus.equals(tradeTypeStatus);
                                    if (!isgenbysplit || !isEqualStatus) {
                                        addErrorMessage(data, ResManager.loadKDString("拆分后的票据状态不是已登记，不能取消完成", "TrdBillCancelDrawValidator_4", "tmc-cdm-business", new Object[0]));
                                        validateFailTradeBill.add(draftTradeBillId);
                                    }

                                }
                                String lockBillTypeStr = targetBill.getString("locksourcebilltype");
                                // The lock source type decides the message: types starting with
                                // "cas_", cdm_drafttradebill and psd_schedulebill each block the
                                // cancel; any other lock source is allowed.
                                if (EmptyUtil.isNoEmpty(lockBillTypeStr)) {
                                    if (lockBillTypeStr.startsWith("cas_")) {
                                        addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被出纳单据使用，不能取消完成", "TrdBillCancelDrawValidator_5", "tmc-cdm-business", new Object[0]));
                                        validateFailTradeBill.add(draftTradeBillId);
                                    }
                                    if (lockBillTypeStr.equals("cdm_drafttradebill")) {
                                        addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被票据业务处理单据使用，不能取消完成", "TrdBillCancelDrawValidator_6", "tmc-cdm-business", new Object[0]));
                                        validateFailTradeBill.add(draftTradeBillId);
                                    }
                                    if (lockBillTypeStr.equals("psd_schedulebill")) {
                                        addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被付款排程单据使用，不能取消完成", "TrdBillCancelDrawValidator_8", "tmc-cdm-business", new Object[0]));
                                        validateFailTradeBill.add(draftTradeBillId);
                                    }
                                }

                                // Only sub-bills with rptype "receivebill" are checked for
                                // membership in a bill pool.
                                if ("receivebill".equals(targetBill.getString("rptype")) && EmptyUtil.isNoEmpty(targetBill.getString("billpool"))) {
                                    addErrorMessage(data, ResManager.loadKDString("拆分后的票据已加入票据池，不能取消完成", "TrdBillCancelDrawValidator_7", "tmc-cdm-business", new Object[0]));
                                    validateFailTradeBill.add(draftTradeBillId);
                                }
                            }

                            // Any other trade bill whose entries reference a split sub-bill means
                            // the sub-bills are already in new business, so the cancel is refused.
                            DynamicObject[] occOtherDealBills = TmcDataServiceHelper.load("cdm_drafttradebill", "billno,tradetype", new QFilter[]{
                                new QFilter("entrys.draftbill", "in", splitSubBills.toArray(new Object[0])),
                                new QFilter("id", "not in", tradeBill.getPkValue())});
                            if (!EmptyUtil.isEmpty(occOtherDealBills)) {

                                //拆分后的票据已发生新业务，不允许反审核
                                addErrorMessage(data, ResManager.loadKDString("拆分后的票据已发生新业务，不允许反审核",
                                        "CdmBizResource_35_1", "tmc-cdm-common", new Object[0]));
                                validateFailTradeBill.add(draftTradeBillId);
                            }
                        }
                    }
                }

                // 票据被其它交易处理单占用
                DynamicObject[] occDraftsBills = TmcDataServiceHelper.load("cdm_drafttradebill", "billno", new QFilter[]{
                    new QFilter("entrys.draftbill", "in", draftIds.toArray(new Object[0])),
                    new QFilter("id", "not in", tradeBill.getPkValue()),
                    new QFilter("billstatus", "not in", new String[]{"C", "S"})
                });
                if (!EmptyUtil.isEmpty(occDraftsBills)) {
                    addErrorMessage(data, cdmBizResource.getTipNewBizHappen());
                    validateFailTradeBill.add(draftTradeBillId);
                }


                // For a payoff with deposit deduction, any downstream surety release bill whose
                // status is not "A" blocks the cancel.
                if (isPayOff && isDeductPosit) {
                    HashSet<Long> suretyReleaseBillIds = botpMap.get("fbd_suretyreleasebill");
                    if (EmptyUtil.isNoEmpty(suretyReleaseBillIds)) {
                        QFilter qFilterStatus = new QFilter("billstatus", "!=", "A");
                        QFilter qFilterId = new QFilter("id", "in", suretyReleaseBillIds);
                        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                            "fbd_suretyreleasebill", "billstatus",
                            new QFilter[]{qFilterStatus, qFilterId});
                        if (EmptyUtil.isNoEmpty(dynamicObjects)) {
                            addErrorMessage(data, ResManager.loadKDString("存在下游单据不能取消完成",
                                "TrdBillCancelDrawValidator_7_1", "tmc-cdm-business",
                                new Object[0]));
                            validateFailTradeBill.add(draftTradeBillId);
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any unexpected failure releases every lock taken for the batch.
            // validateFailTradeBill is then cleared so the finally block does not release the same
            // draft ids a second time, and the exception is rethrown.
            logger.error("TradeBillDrawBillValidator has error", e);
            // 释放所有已锁定的单据
            if (EmptyUtil.isNoEmpty(succLockSet)) {
                releaseLock(new ArrayList<>(succLockSet));
                validateFailTradeBill.clear();
            }
            throw e;
        } finally {
            // Also runs on the normal path. Locks are released only for the draft bills of trade
            // bills recorded as failed; the others stay locked for the operation that follows.
            if (EmptyUtil.isNoEmpty(validateFailTradeBill)) {
                logger.info("TrdBillCancelDrawValidator will release validateFailTradeBill");
                List<String> willReleaseDraftId = new ArrayList<>();
                for(String tradeBillId : validateFailTradeBill){
                    List<String> draftBillIdList = tradeBillIdAndDraftIdMap.get(tradeBillId);
                    if(EmptyUtil.isNoEmpty(draftBillIdList)){
                        willReleaseDraftId.addAll(draftBillIdList);
                    }
                }
                releaseLock(willReleaseDraftId);
            }
        }

    }

    /**
     * 释放指定业务处理单锁定的票据
     *
     * @param releaseDraftList
     */
    private void releaseLock(List<String> releaseDraftList) {
        // Does nothing for an empty list. Any error from the mutex service is logged and turned
        // into a KDBizException, which aborts the caller.
        try {
            if (EmptyUtil.isNoEmpty(releaseDraftList)) {
                // Works on a copy of the list, and uses the same group and BILLTYPE as the lock
                // call so that the lock keys match.
                Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(
                    new ArrayList<>(releaseDraftList), "tmc-cdm-business",
                    BILLTYPE);
                logger.info("TrdBillCancelDrawValidator releaseResultMap is:{}",
                    SerializationUtils.toJsonString(releaseResultMap));
            }
        } catch (Exception e1) {
            logger.error("TrdBillCancelDrawValidator release eror is:", e1);
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31",
                "tmc-cdm-business", new Object[0]));
        }
    }

    //判断下游业务处理单是否全部已废弃
    private boolean isAllDiscardBill(String entityNumber, DynamicObject[] targetBills) {
        // A cdm_drafttradebill group returns false as soon as one of its bills has a status other
        // than discard; a group of any other entity returns false when it holds any bill.
        boolean isAllDiscard = true;
        if ("cdm_drafttradebill".equals(entityNumber)) {
            List<DynamicObject> billstatusDys = Arrays.stream(targetBills)
                .filter(e -> !BillStatusEnum.DISCARD.getValue().equals(e.getString("billstatus"))).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(billstatusDys)) {
                isAllDiscard = false;
            }
        } else {
            isAllDiscard = EmptyUtil.isEmpty(targetBills);
        }
        logger.info("isAllDiscard is:" + isAllDiscard);
        return isAllDiscard;
    }
}
