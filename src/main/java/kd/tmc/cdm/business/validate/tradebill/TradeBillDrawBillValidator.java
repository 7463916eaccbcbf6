/*
 * Validates the confirm-complete operation for a batch of business processing bills and locks the
 * draft bills they reference under the "draw" lock type. A first pass collects every referenced
 * draft id and aborts the whole batch by throwing if any draft appears twice. It then loads each
 * draft's transaction status in one query and maps each bill id to its draft ids. Finally it asks
 * TradeBillHelper to lock the drafts; bills whose drafts could not be taken get an error. A second
 * pass runs the business checks, and every bill that fails one is added to a set whose draft locks
 * are released in the finally block. If an exception escapes, all reported locks are released and
 * the exception is rethrown; locks of bills that pass stay held after validate returns.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 业务处理单 确认完成校验器
 */
public class TradeBillDrawBillValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(TradeBillDrawBillValidator.class);
    /**
     * Lock type passed both to TradeBillHelper.lockByBillId and to
     * MutexServiceHelper.batchRelease; both calls must use the same value for release to match the
     * lock.
     */
    public static final String BILLTYPE = "draw";

    @Override
    public List<String> getSelector() {
        // Header and entry fields read in validate, including the deposit amounts used by the
        // payoff check and the electronic tag that picks the transaction status rule.
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("entrys");
        selector.add("isrejectrefund");
        selector.add("billstatus");
        selector.add("deposit");
        selector.add("depositdeduct");
        selector.add("deposit");
        selector.add("depositamount");
        selector.add("deductamount");
        selector.add("tradetype");
        selector.add("amount");
        selector.add("billno");
        selector.add("isrepay");
        selector.add("drafttype");
        selector.add("isequalsplit");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        // Initialised to empty sets so the catch and finally blocks can run safely if an exception
        // occurs before the lock result is assigned.
        Set<String> succLockSet = new HashSet<>(8);
        Set<String> notNeedDealTradeBillSet = new HashSet<>(8);
        Set<String> validateFailTradeBill = new HashSet<>(8);

        // 业务处理单ID与关联票据ID的映射, 用于释放锁
        Map<String, List<String>> tradeBillIdAndDraftIdMap = new HashMap<>(8);
        try {
            // Shared across the whole batch, so a draft referenced by two different bills is
            // caught as well as one repeated within a single bill.
            Set<Long> draftAllBillIdSet = new HashSet<>(8);
            List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                tradeBillDyList.add(data);

                String billno = data.getString("billno");
                logger.info("TradeBillDrawBillValidator validate billno is" + billno);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                // 不允许同一批次对同一张票据多次操作确认完成
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    String draftBillno = draftbill.getString("billno");
                    // Throwing rather than adding an error fails the whole batch; at this point no
                    // lock has been taken and the failure set is empty, so catch and finally
                    // release nothing.
                    if (draftAllBillIdSet.contains(draftBillId)) {
                        throw new KDBizException(ResManager.loadKDString(
                                String.format("%s1 同一批次的业务处理单确认完成时不能包含同一张票据 %s2", billno, draftBillno), "TradeBillDrawBillValidator_4",
                                "tmc-cdm-business", new Object[0]));
                    }
                    draftAllBillIdSet.add(draftBillId);
                }

            }
            // 其次再统一查询票据对象的交易状态
            Map<Long, DynamicObject> draftIdToReceivableBillMap = new HashMap<>(8);
            // One query for all drafts in the batch; a draft id with no row is absent from the
            // resulting map.
            DynamicObject[] draftBillArr = TmcDataServiceHelper.load(
                    "cdm_draftbillf7",
                    "id,draftbilltranstatus",
                    new QFilter[]{new QFilter("id", "in", draftAllBillIdSet)});
            for (DynamicObject draftBill : draftBillArr) {
                draftIdToReceivableBillMap.put(draftBill.getLong("id"), draftBill);
            }

            // 业务处理单ID到关联票据ID列表的映射
            tradeBillIdAndDraftIdMap = tradeBillDyList.stream().collect(Collectors.toMap(
                    e -> e.getString("id"), e -> e.getDynamicObjectCollection("entrys")
                            .stream()
                            .map(x -> x.getDynamicObject("draftbill").getString("id"))
                            .collect(Collectors.toList())));

            // 锁定提交的业务处理单对应的票据的状态
            Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]), BILLTYPE);
            // Lock ids reported as taken by the helper; the catch block releases exactly these if
            // validation fails with an exception.
            succLockSet = resultMap.get("succLockSet");
            notNeedDealTradeBillSet = resultMap.get("notNeedDealTradeBillSet");

            // 再进行业务校验
            Set<String> needSkipSet = new HashSet<>(8);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                String billno = data.getString("billno");

                // 业务处理单对应的票据正在处理中，请稍后再试
                String draftTradeBillId = data.getString("id");
                // These bills get an error but are not added to validateFailTradeBill, so the
                // finally block releases no drafts on their behalf.
                if (notNeedDealTradeBillSet.contains(draftTradeBillId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试", "TradeBillDrawBillValidator_5",
                            "tmc-cdm-business", new Object[0]));
                    continue;
                }


                DynamicObject drafttype = data.getDynamicObject("drafttype");
                logger.info("TradeBillDrawBillValidator validate billno is" + billno);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                // 电票的关联票据交易状态不能为处理中
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    String billmedium = drafttype.getString("billmedium");
                    // Status of the related drafts is checked only when the draft type's
                    // billmedium is "2"; other media skip this loop.
                    if ("2".equals(billmedium)) {
                        DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
                        String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
                        String draftBillno = draftbill.getString("billno");
                        // The loop does not break, so each draft in handling status adds its own
                        // error message to the same bill.
                        boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
                        if (isHandling) {
                            // 若业务处理单对应的票据为电票，则关联票据的交易状态不能为电票处理中
                            addErrorMessage(dataEntity, ResManager.loadKDString(String.format("业务处理单对应的票据 %s1 状态为电票处理中，不能提交确认完成", draftBillno),
                                    "TradeBillDrawBillValidator_0_1_4", "tmc-cdm-business", new Object[0]));
                            validateFailTradeBill.add(draftTradeBillId);
                            needSkipSet.add(draftTradeBillId);
                        }
                    }
                }
                // 校验不通过的, 继续执行下一条校验 (上面已经标记了校验不通过的缓存)
                if (EmptyUtil.isNoEmpty(needSkipSet)) {
                    needSkipSet.clear();
                    continue;
                }

                String draftBillTranStatus = data.getString("draftbilltranstatus");
                String billStatus = data.getString("billstatus");
                boolean isrepay = data.getBoolean("isrepay");

                // 业务处理单单据状态为已审核才允许确认完成
                if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为已审核才可以确认完成", "TradeBillDrawBillValidator_6",
                            "tmc-cdm-business", new Object[0]));
                    validateFailTradeBill.add(draftTradeBillId);
                }

                // 已失败重付的业务不允许完成
                if (isrepay) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("已失败重付的业务处理不能操作确认完成",
                            "TradeBillDrawBillValidator_0_2", "tmc-cdm-business", new Object[0]));
                    validateFailTradeBill.add(draftTradeBillId);
                }

                // Example: deductamount 300 with depositdeduct on, plus depositamount 500 with
                // deposit on, totals 800; with amount 700 the bill fails, while an amount of 800
                // or more passes.
                if ("payoff".equalsIgnoreCase(data.getString("tradetype"))) {
                    boolean depositdeduct = data.getBoolean("depositdeduct");
                    boolean deposit = data.getBoolean("deposit");

                    BigDecimal totalAmount = BigDecimal.ZERO;

                    if (depositdeduct) {
                        // 划扣保证金
                        BigDecimal deductamount = data.getBigDecimal("deductamount");
                        totalAmount = totalAmount.add(deductamount);
                    }

                    if (deposit) {
                        // 抵扣保证金
                        BigDecimal depositamount = data.getBigDecimal("depositamount");
                        totalAmount = totalAmount.add(depositamount);
                    }

                    BigDecimal amount = data.getBigDecimal("amount");
                    if (totalAmount.compareTo(amount) > 0) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("解付业务的合计金额不能小于划扣保证金金额与抵扣保证金金额之和", "TradeBillDrawBillValidator_0_1", "tmc-cdm-business",
                                        new Object[0]));
                        validateFailTradeBill.add(draftTradeBillId);
                    }
                }

                // 已拒收退票的业务处理不能操作确认完成
                boolean isRejectRefund = data.getBoolean("isrejectrefund");
                if (isRejectRefund) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("已拒收退票的业务处理不能操作确认完成", "TradeBillDrawBillValidator_2", "tmc-cdm-business", new Object[0]));
                    validateFailTradeBill.add(draftTradeBillId);
                }
                // 电票时, 存在交易状态为空、待处理或处理中的分录就不允许确认完成
                if (data.getBoolean("electag")) {
                    DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                    boolean validateResult = true;
                    for (DynamicObject entry : entryList) {
                        String tranStatus = entry.getString("transtatus");
                        if (EmptyUtil.isEmpty(tranStatus)
                                || DraftTranStatusEnum.PENDING.getValue().equals(tranStatus) || DraftTranStatusEnum.HANDLEING.getValue().equals(tranStatus)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("存在处理中的分录, 不允许确认完成", "TradeBillDrawBillValidator_1",
                                            "tmc-cdm-business", new Object[0]));
                            validateFailTradeBill.add(draftTradeBillId);
                            validateResult = false;
                            break;
                        }
                    }
                    // 如果校验不通过, 继续下一条
                    if (!validateResult) {
                        continue;
                    }
                } else {
                    // 非电票时, 票据交易状态为空或交易失败才能确认完成
                    if (!StringUtils.isEmpty(draftBillTranStatus) && !DraftTranStatusEnum.FAILING.getValue().equals(draftBillTranStatus)) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("票据交易状态为空或交易失败才允许确认完成", "TradeBillDrawBillValidator_0", "tmc-cdm-business",
                                        new Object[0]));
                        validateFailTradeBill.add(draftTradeBillId);
                    }

                }
            }

        } catch (Exception e) {
            logger.error("TradeBillDrawBillValidator has error", e);
            if (EmptyUtil.isNoEmpty(succLockSet)) {
                // Clearing the failure set stops the finally block from releasing the same drafts
                // a second time.
                releaseLock(new ArrayList<>(succLockSet));
                // 由于会释放锁，所以这里清空一次，以免后续再次释放
                validateFailTradeBill.clear();
            }

            // 最后把异常抛出业务框架的校验器, 本次提交失败
            throw e;
        } finally {
            // Runs after a normal return as well as after a rethrow, releasing the drafts of every
            // bill that failed a check.
            if (EmptyUtil.isNoEmpty(validateFailTradeBill)) {

                // 释放校验失败的业务处理单关联票据的锁
                logger.info("will release validateFailTradeBill");
                List<String> willReleaseDraftId = new ArrayList<>();
                for (String tradeBillId : validateFailTradeBill) {
                    // The map may lack an entry if the failure happened before it was built; such
                    // bills contribute nothing to the release list.
                    List<String> draftBillIdList = tradeBillIdAndDraftIdMap.get(tradeBillId);
                    if (EmptyUtil.isNoEmpty(draftBillIdList)) {
                        willReleaseDraftId.addAll(draftBillIdList);
                    }
                }
                releaseLock(willReleaseDraftId);
            }
        }
    }

    /**
     * Does nothing for an empty list. Any release failure is logged and replaced by a
     * KDBizException; thrown from the finally block, it takes the place of any exception already
     * propagating.
     */
    private void releaseLock(List<String> releaseDraftList) {
        try {
            if (EmptyUtil.isNoEmpty(releaseDraftList)) {
                Map<String, Boolean> releaseResultMap =
                        MutexServiceHelper.batchRelease(new ArrayList<>(releaseDraftList), "tmc-cdm-business", BILLTYPE);
                logger.info("releaseResultMap is:{}", SerializationUtils.toJsonString(releaseResultMap));
            }
        } catch (Exception e1) {
            logger.error("release eror is:", e1);
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business", new Object[0]));
        }
    }

}
