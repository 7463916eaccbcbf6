/*
 * Confirms draft trade bills (the "draw" step) and carries their effects onto the drafts and
 * downstream bills. process handles each trade bill in turn. It decides per entry whether a split
 * is needed and gets split sub-bills, either from the draft operate service or from split logs. It
 * then writes status, electronic status and pledge dates onto each draft or sub-bill, derives the
 * header transaction status from the entry statuses, and syncs, pushes or confirms the related
 * allocation, receivable and cashier bills. afterProcess runs after all bills are processed: it
 * appends endorsement, discount and pledge history rows, pushes cashier bills, pool-out, pledge
 * and deposit bills, deletes guarantee pledge data and backfills finish dates. Two instance lists
 * link the phases: succLockSet, filled at the start of process and released in onReturnOperation,
 * and successReturnCreditLimitMapList, filled when credit limits are returned and replayed as
 * cancellations in handlerException.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.cdm.business.lock.DraftOperateInfo;
import kd.tmc.cdm.business.lock.DraftOperateResultInfo;
import kd.tmc.cdm.business.lock.IDraftOperateService;
import kd.tmc.cdm.business.pool.sync.TradeBillSyncTransBillService;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.DraftTradeHelper;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.allocation.AsyncPushPledgeBill;
import kd.tmc.cdm.common.constant.DBRouteConst;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.DraftTradeBookJournalBuilder;
import kd.tmc.cdm.common.helper.JournalInfo;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *  交易信息
 *  领用处理
 */
public class TradeBillDrawBillService extends AbstractTmcBizOppService {

    private final static Log logger = LogFactory.getLog(TradeBillAuditService.class);
    /**
     * Metadata for cdm_receivablebill, resolved once when the class loads;
     * getSupperIdAndSubRecDyData uses it to load split sub-bills by id.
     */
    private static DynamicObjectType recBillType = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
    /**
     * Trade types whose entries point at receivable drafts; fillDraftBillFinshDate uses this list
     * to write finish dates to cdm_receivablebill, while payoff entries go to cdm_payablebill
     * instead.
     */
    private static final List<String> TRADTYPES = Arrays.asList(DraftTradeTypeEnum.ENDORSE.getValue(),DraftTradeTypeEnum.PLEDGE.getValue(),
           DraftTradeTypeEnum.DISCOUNT.getValue(),DraftTradeTypeEnum.COLLECT.getValue(),DraftTradeTypeEnum.RLSPLEDGE.getValue());
    /**
     * Operation keys run on cdm_drafttradebill by the push helpers below; pushCasBill(String, ...)
     * deletes leftovers from cas_paybill only for pushpaybill and depositpush, and from
     * cas_recbill for every other key.
     */
    public final static String PUSHPAYBILL = "pushpaybill";
    public final static String PUSHRECBILL = "pushrecbill";
    public final static String PUSHANDSAVERECBILL = "pushandsaverecbill";
    public final static String PUSHPLEDGE = "pushpledge";
    public final static String DEPOSITPUSH = "depositpush";
    public final static String PAYINTERESTPUSH = "payinterestpush";
    public  final static String SPLITPUSHRECBILL = "splitpushrecbill";
    public  final static String SPLITPUSHPAYCBILL = "splitpushpaycbill";
    /**
     * Mutex group name passed to MutexServiceHelper.batchRelease when the locks gathered in
     * process are released.
     */
    public static final String BILLTYPE = "draw";
    /**
     * Draft lock ids taken at the start of process and released in onReturnOperation; it is
     * instance state, so both calls must run on the same service instance to release what was
     * taken.
     */
    private List<String> succLockSet = new ArrayList<>();
    /**
     * Payable bills whose credit limit was returned by returnCreditLimit; handlerException walks
     * this list to undo each return when the operation fails.
     */
    private List<DynamicObject> successReturnCreditLimitMapList = new ArrayList<>();

    /**
     * Extends the base selector with the header, entry and sub-entry fields read in process,
     * afterProcess and their helpers, such as tradetype, electag, entrys.billlogid, discountentry
     * and depositentry; several names are added more than once.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("recbody");
        selector.add("recbodyname");
        selector.add("payeetype");
        selector.add("beendorsor");
        selector.add("description");
        selector.add("oldstatus");
        selector.add("company");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("amount");
        selector.add("exchangerate");
        selector.add("locamt");
        selector.add("billno");
        selector.add("createtime");
        selector.add("allocbillentryid");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("deposit");
        selector.add("depositamount");
        selector.add("transtatus");
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("draftcount");
        selector.add("amount");
        selector.add("discamt");
        selector.add("discount_interest");
        selector.add("roughly_interest");
        selector.add("collection");
        selector.add("electag");
        selector.add("transtatus");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("interestday");
        selector.add("discount_days");
        selector.add("rate");
        selector.add("sourcebilltype");
        selector.add("isrepay");
        selector.add("isrejectrefundgen");
        selector.add("poundage");
        selector.add("refunddesc");
        selector.add("pledgeenddate");
        selector.add("rptype");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("bizfinishdate");
        selector.add("iseditdiscountentry");
        selector.add("discountentry");
        selector.add("depositentry");
        selector.add("depositentry.dpbillno");
        selector.add("depositentry.dpdeductamount");
        selector.add("billno");
        selector.add("isrejectrefund");
        selector.add("isrepaygen");
        selector.add("billamt");
        selector.add("agreerate");
        selector.add("alldiscountinterest");
        selector.add("owndiscountinterest");
        selector.add("agreepayertype");
        selector.add("payerofinterest");
        selector.add("payerofinterestname");
        selector.add("payinterbankaccount");
        selector.add("payinteropenbank");
        selector.add("payinterestamount");
        selector.add("dis_payinterestamount");
        selector.add("payinteramount_bank");
        selector.add("payerofinteresttype");
        selector.add("dis_owninterest_bank");
        selector.add("dis_payinterest_bank");
        selector.add("dis_subamount");
        selector.add("isgenbysplit");
        selector.add("euqaldifferetype");
        selector.add("isneedsplit");
        selector.add("billoldelestatus");
        selector.add("equalamount");
        selector.add("ispaybyagree");
        selector.add("billlogid");
        selector.add("discountentry.dis_selectbillid");
        selector.add("discountentry.dis_days");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("pledgeebase");
        selector.add("isequalsplit");
        selector.add("subentrys");
        selector.add("e_subbillamount");
        return selector;
    }

    /**
     * Handles the trade bills one at a time and saves them all together at the end. For each bill
     * it flags split needs, confirms or loads sub-bills, updates drafts, sets transaction
     * statuses, and triggers the sync, push or pay follow-ups. An exception from any bill stops
     * the loop before the final save.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reads the first element unconditionally, so an empty array fails here before any work is
        // done.
        logger.info("TradeBillDrawBillService is start :" +dataEntities[0].getString("billno"));
        // Remembers which draft locks succeeded so onReturnOperation can release exactly those ids
        // after the operation returns.
        succLockSet = DraftTradeHelper.getSuccLockDraftIdSet(dataEntities);
        // Operation variables arrive as strings; getOrDefault with "false" makes an absent flag
        // count as false instead of failing the parse.
        boolean formEleUpdate = Boolean.parseBoolean(operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
        boolean rejectRefund = Boolean.parseBoolean(operationVariable.getOrDefault("rejectRefund", "false"));
        //操作按钮重新生成（重新生成领用单）
        boolean isrepayrecall = Boolean.parseBoolean(operationVariable.getOrDefault("isrepayrecall", "false"));
        // Repay recall and reject refund share one path: split sub-bills are then found through
        // existing split logs rather than by a new confirm call.
        boolean isRepayOrReJect = rejectRefund || isrepayrecall;
        for (DynamicObject data : dataEntities) {
            // Loads the current draft objects for this single trade bill and indexes them by id;
            // Collectors.toMap throws IllegalStateException if the helper returns the same id
            // twice.
            DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(new DynamicObject[]{data});
            Map<Long, DynamicObject> idAndbillMap = Arrays.stream(draftArr)
                    .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                long draftBillId = draft.getLong("id");
                DynamicObject newDraft = idAndbillMap.get(draftBillId);
                BigDecimal usedAmount = newDraft.getBigDecimal("usedamount");
                BigDecimal originalsubbillamount = newDraft.getBigDecimal("originalsubbillamount");
                BigDecimal billamt = entry.getBigDecimal("billamt");
                // Drafts whose type has billmedium "2" take the isEleDraft path; all others are
                // marked as not needing a split.
                boolean isEleDraft = "2".equals(data.getDynamicObject("drafttype").getString("billmedium"));
                if (isEleDraft) {
                    //已登记加本次领用金额等于源票面金额，电票相当于整额领用
                    boolean isRemainBill = originalsubbillamount.compareTo(billamt.add(usedAmount)) == 0;
                    if (isRemainBill) {
                        entry.set("isneedsplit", false);
                    } else {
                        entry.set("isneedsplit", true);
                    }
                } else {
                    entry.set("isneedsplit", false);
                }
                // Keeps the draft status as it was before fillDraftBillInfo changes it. A later
                // release of a pledge reads this oldstatus back from the latest audited pledge
                // bill to restore the draft.
                entry.set("oldstatus", entry.getDynamicObject("draftbill").getString("draftbillstatus"));
            }
            // Stores the first-pass isneedsplit and oldstatus values before the split step; the
            // loop below then overwrites isneedsplit from the actual split result.
            SaveServiceHelper.update(new DynamicObject[]{data});
            //先做领用组件赋值
            Map<Long, DynamicObject> billLogIdAndSubBillMap = new HashMap<>(8);
            // Keyed by parent draft id; a non-null value means the draft was split and the
            // sub-bill must receive the status changes in place of the parent.
            billLogIdAndSubBillMap = getSupperIdAndSubRecDyData(formEleUpdate, isRepayOrReJect, data);
            Set<DynamicObject> draftBillSet = new HashSet<>();
            for (DynamicObject entry : entrys) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                long draftBillId = draft.getLong("id");
                DynamicObject newDraft = idAndbillMap.get(draftBillId);
                // Looks up by the parent draft id. In the non-repay branch the key is the draft id
                // returned by confirm; in the repay branch it is the sub-bill's supperbillid.
                DynamicObject subBill = billLogIdAndSubBillMap.get(draftBillId);
                boolean isSplit = false;
                if (null != subBill) {
                    //替换成拆分表
                    newDraft = subBill;
                    isSplit = true;
                    entry.set("isneedsplit", true);
                } else {
                    entry.set("isneedsplit", false);
                }
                // The boolean result, true when the draft was skipped, is not used here; skipped
                // drafts are still added to the update set unchanged.
                fillDraftBillInfo(data, formEleUpdate, rejectRefund, isrepayrecall, newDraft,isSplit);
                draftBillSet.add(newDraft);
            }
            logger.info("draftBillSet size:" + draftBillSet.size());
            // Saves the drafts or sub-bills updated by fillDraftBillInfo before the header
            // transaction status is worked out.
            SaveServiceHelper.update(draftBillSet.toArray(new DynamicObject[0]));
            boolean isSubmitEle = data.getBoolean("electag");
            boolean isRepay = data.getBoolean("isrepay");
            boolean isrepaygen = data.getBoolean("isrepaygen");
            boolean isrejectrefund = data.getBoolean("isrejectrefund");
            String headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
            logger.info("isSubmitEle is that:"+isSubmitEle+",formEleUpdate is:"+formEleUpdate+",isRepay is:"+isRepay+",isrejectrefund :"+isrejectrefund+",isrepaygen :"+isrepaygen);
            // The entry-based status logic applies only to electronic submissions, completions
            // that come from an electronic status update, or repay-generated bills; every other
            // bill gets all entries set to SUCCESS in the final else branch.
            if (isSubmitEle || formEleUpdate || isrepaygen) {
                // Derives the header status from the entries unless the bill is repay-generated
                // with neither an electronic-update completion nor a reject refund; in that case
                // every entry is forced to SUCCESS instead.
                if (formEleUpdate || !isrepaygen || rejectRefund) {
                    // Starts from the stored header status, so a bill whose entries are neither
                    // SUCCESS nor FAILING keeps the value it already had.
                    headTransStatus = data.getString("draftbilltranstatus");
                    boolean hasFailedRec = false;
                    boolean hasSuccessRec = false;
                    DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                    for (DynamicObject entry : entryList) {
                        String transStatus = entry.getString("transtatus");
                        if (DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                            hasSuccessRec = true;
                            continue;
                        }
                        if (DraftTranStatusEnum.FAILING.getValue().equals(transStatus)) {
                            hasFailedRec = true;
                        }
                    }
                    // Example: entry statuses [SUCCESS, FAILING] give PORSUCCESS; [FAILING,
                    // FAILING] give FAILING and reset electag to "0"; [SUCCESS] gives SUCCESS.
                    if (hasFailedRec && hasSuccessRec) {
                        headTransStatus = DraftTranStatusEnum.PORSUCCESS.getValue();
                    } else if (hasFailedRec) {
                        headTransStatus = DraftTranStatusEnum.FAILING.getValue();
                        data.set("electag", "0");
                    } else if (hasSuccessRec) {
                        headTransStatus = DraftTranStatusEnum.SUCCESS.getValue();
                    }
                } else {
                    DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                    for (DynamicObject entry : entryList) {
                        entry.set("transtatus", DraftTranStatusEnum.SUCCESS.getValue());
                    }
                }
                String sourceType = data.getString("sourcebilltype");
                String sourceBillId = data.getString("sourcebillid");
                logger.info("headTransStatus is:" + headTransStatus + ",sourceType is:" + sourceType);
                // Syncs the allocation bill only when the header has not failed, the source type
                // is cdm_draftallocation and the bill is not a repay; a failed sync throws, which
                // ends process before the final save.
                if (!DraftTranStatusEnum.FAILING.getValue().equals(headTransStatus) && "cdm_draftallocation".equals(sourceType) && !isRepay) {
                    logger.info("sync allocation is start:" + data.getString("billno"));
                    boolean isSuccess = new TradeBillSyncTransBillService(data).sync();
                    if (!isSuccess) {
                        //数据同步失败更新业务状态
                        throw new KDBizException(ResManager.loadKDString("票据调度单同步失败", "TradeBillDrawBillService_0", "tmc-cdm-business",
                                new Object[0]));
                    }
                }
            } else {
                // Non-electronic confirmation: every entry counts as successful and the header
                // keeps the SUCCESS default.
                DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entryList) {
                    entry.set("transtatus", DraftTranStatusEnum.SUCCESS.getValue());
                }
            }
            // The header status is written to the in-memory bill and persisted by the
            // TmcDataServiceHelper.save call at the end of process.
            data.set("draftbilltranstatus", headTransStatus);
            String tradeType = data.getString("tradetype");
            boolean needReCalcAmount = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) || DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType);//刷新批量背书、拆分，刷新批量背书数据
            // Amounts are recalculated only for endorse, discount and collect bills reached
            // through an electronic submission or an electronic status update.
            if ((isSubmitEle || formEleUpdate) && needReCalcAmount) {
                TradeBillAmountHelper.calcTradeBillAmount(data);
            }
            long allocBillEntryId = data.getLong("allocbillentryid");
            // Company resolved by PayableBillHelp.getCompanyIdByBeen; when it is empty, the
            // counterpart receivable push below is skipped entirely.
            Object companyId = PayableBillHelp.getCompanyIdByBeen(data);
            logger.info("companid is that:" + SerializationUtils.toJsonString(companyId));
            String billSourceStr = data.getString("source");
            boolean isFromAllocate = false;
            // Compares the source field with "cdm-draftallocate"; this is a different field and
            // value from the sourcebilltype check against "cdm_draftallocation" used earlier.
            if ("cdm-draftallocate".equals(billSourceStr)) {//判断源单来源是否是票据调度单
                isFromAllocate = true;
            }
            logger.info("isFromAllocate is that:"+isFromAllocate);
            //票号下推应收单
            if (EmptyUtil.isNoEmpty(companyId) && (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) || isFromAllocate) && !isSubmitEle && !formEleUpdate) {
                logger.info("is start oppnote");
                boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean((Long)companyId,"isreceiveoppnote");
                String autoAllocationStr = getOperationVariable().get("autoallocation");
                boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
                logger.info("autoAllocation is:"+autoAllocation+",isReceiveOppNote is:"+isReceiveOppNote);
                // Either the company's isreceiveoppnote parameter or the autoallocation operation
                // variable enables the push.
                if (isReceiveOppNote || autoAllocation) {
                    DynamicObjectCollection selectedReceivableBills = data.getDynamicObjectCollection("entrys");
                    String selectFields = "id,subbillrange";
                    //校验票号和票据类型，防止对方应收存在相同的单据
                    for (DynamicObject selectedReceivableBill : selectedReceivableBills) {
                        boolean isSplit = selectedReceivableBill.getDynamicObject("draftbill").getBoolean("issplit");
                        String draftBillNo = selectedReceivableBill.getDynamicObject("draftbill").getString("draftbillno");
                        // Reloads the full receivable for this draft so that
                        // draftbilltype.settlementtype is available for the filter.
                        DynamicObject recBill = TmcDataServiceHelper.loadSingle(selectedReceivableBill.getDynamicObject("draftbill").getPkValue(),"cdm_receivablebill");
                        String settlementType = recBill.getDynamicObject("draftbilltype").getString("settlementtype");
                        QFilter statusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
                        QFilter noteNoFilter = new QFilter("draftbillno", "=", draftBillNo);
                        QFilter rpTypeFilter = new QFilter("rptype", "=", "receivebill");
                        QFilter billStatusFilter = new QFilter("billstatus", "!=", "H");
                        QFilter idFilter = new QFilter("id", "!=", recBill.getLong("id"));//防止ID相同
                        QFilter settlementTypeFilter;
                        // Business and bank settlement types are checked as one group, so a
                        // registered draft of either type with the same number conflicts; any
                        // other type is matched only against itself.
                        if(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
                            settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "in", new String[]{SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()});
                        } else{
                            settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "=", settlementType);
                        }
                        DynamicObjectCollection recBillColl = QueryServiceHelper.query("cdm_receivablebill",selectFields,new QFilter[]{statusFilter,noteNoFilter,settlementTypeFilter,rpTypeFilter,billStatusFilter,idFilter});
                        // An unsplit draft conflicts with any match; a split draft conflicts only
                        // when the sub-bill ranges overlap.
                        if (!isSplit && recBillColl.size() > 0){
                            throw new KDBizException(String.format(ResManager.loadKDString("%s已存在相同票据号且状态为已登记的票据。","TradeBillDrawBillService_1", "tmc-cdm-business", new Object[0]),data.getDynamicObject("company").getString("name")));
                        }
                        //当前是拆分票据，核心企业下拉的票据已拆分，需要校验生成的子票区间范围是否有冲突
                        if (isSplit && recBillColl.size() > 0){
                            String subBillRange = selectedReceivableBill.getDynamicObject("draftbill").getString("subbillrange");
                            // subbillrange must have the form "start-end" with numeric parts; a
                            // value without "-" fails here with ArrayIndexOutOfBoundsException,
                            // and non-numeric parts fail with NumberFormatException.
                            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                            for (DynamicObject receivableBill : recBillColl){
                                String subBillRangeFrombase = receivableBill.getString("subbillrange");
                                if (isRepeatDraftBillNo(subBillRangeFrombase,startFlag,endFlag)){
                                    throw new KDBizException(String.format(ResManager.loadKDString("%s已存在相同票据号且状态为已登记的票据。","TradeBillDrawBillService_1", "tmc-cdm-business", new Object[0]),data.getDynamicObject("company").getString("name")));
                                }
                            }
                        }
                    }
                    // Errors from pushrece are collected and logged but not thrown, so a failed
                    // push does not stop the confirmation.
                    OperationResult operationResult = TmcOperateServiceHelper.execOperate("pushrece", "cdm_drafttradebill", new DynamicObject[]{data}, OperateOption.create());
                    if (EmptyUtil.isNoEmpty(operationResult) && EmptyUtil.isNoEmpty(operationResult.getAllErrorInfo())) {
                        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
                        List<String> errorList = new ArrayList<>(8);
                        for (OperateErrorInfo opinfo : allErrorInfo) {
                            errorList.add(opinfo.getMessage());
                        }
                        logger.info("pushrece has exception:" + SerializationUtils.toJsonString(errorList));
                    }
                }
            }
            String src = data.getString("source");
            String billno = data.getString("billno");
            logger.info("billno is that:" + billno + ",isRepay is:" + isRepay + ",rejectRefund is:"+rejectRefund);
            // 来源为出纳，且不是回收、重新生成时，确认付款
            if (!EmptyUtil.isEmpty(data.getString("sourcebillid")) && "cas".equals(src) && !isRepay && !isrepayrecall) {
                Date bizFinishDate = data.getDate("bizdate");
                boolean isEle = "2".equals(data.getDynamicObject("drafttype").getString("billmedium"));
                logger.info("isSubmitEle is:" + isSubmitEle + ",isEle:" + isEle);
                // Electronic submissions of electronic drafts finish now; otherwise bizfinishdate
                // falls back to bizdate when it is empty, and the stored value is used.
                if (isSubmitEle && isEle) {
                    bizFinishDate = new Date();
                    data.set("bizfinishdate", bizFinishDate);
                } else {
                    Date bizFinishDateNew = data.getDate("bizfinishdate");
                    if (EmptyUtil.isEmpty(bizFinishDateNew)) {
                        data.set("bizfinishdate", data.getDate("bizdate"));
                    }
                    bizFinishDate = data.getDate("bizfinishdate");
                }
                logger.info("bizFinishDate is:" + bizFinishDate);
                // The trade bill's own id, as a string, is passed in the parameter named
                // draftbillno and ends up in the pay operation's variables.
                genPurPay(data.getString("sourcebillid"), data.getString("id"), bizFinishDate);
            }
            // Runs the refund offset, split push and deposit push for this bill after its drafts
            // and statuses are already saved.
            dealPushTrade(data);
        }
        // One save for all trade bills persists the header status, electag, bizfinishdate and
        // entry fields changed above.
        TmcDataServiceHelper.save(dataEntities);
        logger.info("TradeBillDrawBillService is end!");
    }

    /*
        获取拆分组件信息
     */
    private Map<Long, DynamicObject> getSupperIdAndSubRecDyData(boolean formEleUpdate, boolean isRepayOrReJect, DynamicObject data) {
        Map<Long, DynamicObject> billLogIdAndSubBillMap = new HashMap<>(8);
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        if (isRepayOrReJect) {
            Set<Long> billLogIdSet = new HashSet<>();

            for (DynamicObject entry : entrys) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                String transStatus = draft.getString("draftbilltranstatus");
                // Only drafts whose transaction already succeeded contribute a log id; failed
                // drafts are not re-split on recall.
                if (!DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                    continue;
                }
                long billlogid = entry.getLong("billlogid");
                billLogIdSet.add(billlogid);
            }
            if (EmptyUtil.isNoEmpty(billLogIdSet)) {
                // Only logs marked issplit = "1" lead to sub-bills; an unsplit draft is simply
                // absent from the returned map.
                DynamicObject[] draftbillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,splitedsubbillid,issplit", new QFilter[]{new QFilter("id", "in", billLogIdSet),new QFilter("issplit", "=", "1")});
                if (EmptyUtil.isNoEmpty(draftbillLogs)) {
                    Map<Long, DynamicObject> subBillidAndLogDyMap = Arrays.stream(draftbillLogs).collect(Collectors.toMap(e -> e.getLong("splitedsubbillid"), e -> e));
                    Set<Long> subBillRecIdSet = Arrays.stream(draftbillLogs).map(e -> e.getLong("splitedsubbillid")).collect(Collectors.toSet());
                    DynamicObject[] subBillArr = BusinessDataServiceHelper.load(subBillRecIdSet.toArray(), recBillType);
                    // Sub-bills are keyed by supperbillid; Collectors.toMap throws if two loaded
                    // sub-bills share the same parent.
                    billLogIdAndSubBillMap = Arrays.stream(subBillArr).collect(Collectors.toMap(e -> e.getLong("supperbillid"), e -> e));
                }
            }
        } else {
            IDraftOperateService instance = IDraftOperateService.getInstance();
            DraftOperateInfo draftOperateInfo = LockDraftHelper.fillOperateInfo(formEleUpdate, data, 0L);
            boolean isequalsplit = data.getBoolean("isequalsplit");//是否为等分拆分处理
            // Equal splitting is passed on to the confirm call so that it can treat the whole bill
            // as an equal split.
            draftOperateInfo.setIsequalsplit(isequalsplit);
            List<DraftOperateResultInfo> draftOperateResultInfoList = instance.confirm(draftOperateInfo);
            Map<Long, Long> draftIdAndLogIdMap = draftOperateResultInfoList.stream().collect(Collectors.toMap(e -> e.getDraftId(), e -> e.getLogid()));
            DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : dynamicObjectCollection) {
                long draftId = entry.getDynamicObject("draftbill").getLong("id");
                long logId = entry.getLong("billlogid");
                // Entries without a stored log id take the one confirm returned for their draft,
                // so getSubBillData in afterProcess can later find the split log through
                // billlogid.
                if (EmptyUtil.isEmpty(logId) && EmptyUtil.isNoEmpty(draftIdAndLogIdMap)) {//如果logId为空，从draftOperateResultInfoList去查
                    Long logIdFromNewAdd = draftIdAndLogIdMap.get(draftId);
                    if (EmptyUtil.isNoEmpty(logIdFromNewAdd)) {
                        entry.set("billlogid", logIdFromNewAdd);
                    }
                }
            }
            // Collectors.toMap here throws IllegalStateException if confirm returns two results
            // for the same draft.
            billLogIdAndSubBillMap = draftOperateResultInfoList.stream().collect(Collectors.toMap(e -> e.getDraftId(), e -> e.getSubBillDy()));
        }
        return billLogIdAndSubBillMap;
    }

    /**
     * Runs per-bill follow-ups after the drafts are saved: a refund with linked cashier pay bills
     * is reversed by redOrderOffset, a non-equal split pushes split bills, and a payoff with
     * deposit deduction releases surety deposits.
     */
    private void dealPushTrade(DynamicObject data) {

        boolean isReFund = DraftTradeTypeEnum.REFUND.getValue().equals(data.getString("tradetype"));

        boolean isSplit = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(data.getString("tradetype"));

        boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(data.getString("tradetype"));
        boolean isequalsplit = data.getBoolean("isequalsplit");
        //红单冲销
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
        Set<Long> paybillIds = new HashSet<>(8);
        // Gathers the cas_paybill ids linked to every entry's draft; only the refund check uses
        // the count, and redOrderOffset looks the ids up again itself.
        entrys.stream()
                .map(item -> item.getDynamicObject("draftbill").getLong("id"))
                .forEach(draftBillId -> {
                    List<Long> tBillIds = DraftHelper.getBillIds(draftBillId,
                            true, "cas_paybill");
                    paybillIds.addAll(tBillIds);
                });
        logger.info("isReFund,paybillIds.size:" + paybillIds.size());
        if (isReFund && entrys != null && paybillIds.size() > 0) {
            redOrderOffset(data.getLong("id"), entrys, data.getString("billno"));
        }
        //票据拆分
        if (isSplit && !isequalsplit) {
            // The first entry's draft rptype decides for the whole bill: "receivebill" pushes
            // receivable split bills, and any other value pushes payable split bills.
            String rpType = data.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill").getString("rptype");
            boolean isRec = rpType.equals("receivebill");
            pushSplitBill(data, isRec);
        }
        //点付
        if (isPayOff) {
            boolean isDeductPosit = data.getBoolean("depositdeduct");
            if (isDeductPosit) {
                pushGmDepositBill(data);
            }
        }
    }

    /**
     * Applies one trade bill's effect to one draft or sub-bill. It returns true without changes
     * when a repay recall or reject refund meets a draft that has not succeeded; otherwise it
     * returns false. It marks the draft SUCCESS, sets status and electronic status by trade type,
     * copies counterpart, purpose and refund fields, and on payoff returns the credit limit.
     */
    private boolean fillDraftBillInfo(DynamicObject tradeBill, boolean formEleUpdate,
                                      boolean rejectRefund, boolean isrepayrecall, DynamicObject draft, boolean isSplit) {
        long billId = draft.getLong("id");
        boolean isSubmitEle = draft.getBoolean("electag");
        boolean isRepay = tradeBill.getBoolean("isrepay");
        Date bizdate = tradeBill.getDate("bizdate");
        // A missing business date falls back to the current time; the date is only passed on to
        // the credit limit return.
        if (EmptyUtil.isEmpty(bizdate)) {
            bizdate = new Date();
        }

        boolean isrejectrefund = tradeBill.getBoolean("isrejectrefund");
        boolean isEleBills = "2".equals(tradeBill.getDynamicObject("drafttype").getString("billmedium"));
        logger.info("isSubmitEle is that:" + isSubmitEle + ",formEleUpdate is:" + formEleUpdate + ",isRepay is:" + isRepay + ",isrejectrefund :" + isrejectrefund + ",rejectRefund :" + rejectRefund + ",isrepayrecall:" + isrepayrecall + ",bizdate:" + bizdate);

        String transStatus = draft.getString("draftbilltranstatus");
        // In recall or reject mode, drafts that never succeeded are left as they are so they can
        // be handled again.
        if ((!DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) && (isrepayrecall || rejectRefund)) {
            logger.info("bill " + billId + "is continue" + "because transStatus is " + transStatus);
            return true;
        }
        draft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
        String tradeType = tradeBill.getString("tradetype");
        boolean isequalsplit = tradeBill.getBoolean("isequalsplit");
        String draftStatus = "";
        // Releasing a pledge restores the status the draft had before pledging. It reads oldstatus
        // from the newest audited (billstatus C) pledge trade bill that contains the draft; if
        // none is found, draftStatus remains the empty string.
        if ("rlspledge".equals(tradeType)) {
            boolean isequalbill = draft.getBoolean("isequalbill");
            boolean isfromequalspilt = draft.getBoolean("isfromequalspilt");
            long draftPkId = draft.getLong("id");
            // For a draft that is both isfromequalspilt and isequalbill, the pledge lookup uses
            // supperbillid instead of its own id.
            if (isfromequalspilt && isequalbill) {
                draftPkId = draft.getLong("supperbillid");
            }
            DynamicObject[] tradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "tradetype,entrys.oldstatus,entrys.draftbill,createtime", new QFilter[]{new QFilter("entrys.draftbill.id", "in", new Object[]{draftPkId}), new QFilter("tradetype", "=", "pledge"), new QFilter("billstatus", "=", "C")}, "createtime desc");
            if (EmptyUtil.isNoEmpty(tradeBills)) {
                DynamicObjectCollection entrys = tradeBills[0].getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    if (draftPkId == entry.getDynamicObject("draftbill").getLong("id")) {
                        draftStatus = entry.getString("oldstatus");
                        break;
                    }
                }
            } else {
                logger.info("tradeBills is null");
            }
            //质押解除,解除质押日期设置为null
            draft.set("pledgeenddate", null);

            // Electronic drafts with no elccirculatestatus get eledraftstatus
            // "releaseofedgsigned"; drafts with a value there get elccirculatestatus "TF0301"
            // instead.
            if (isEleBills) {
                String elccirculatestatus = draft.getString("elccirculatestatus");
                if (EmptyUtil.isEmpty(elccirculatestatus)) {//没有供应鏈
                    //质押解除电子
                    draft.set("eledraftstatus", "releaseofedgsigned");
                }else{
                    draft.set("elccirculatestatus","TF0301");
                }
            }
        } else if (DraftTradeTypeEnum.RETRIEVE.getValue().equals(tradeType)) {//回收票据更新到已登记
            draftStatus = DraftBillStatusEnum.REGISTERED.getValue();
        } else {
            // Other trade types map straight to a draft status through
            // DraftBillStatusEnum.getValue(tradeType).
            draftStatus = DraftBillStatusEnum.getValue(tradeType);
        }
        //付息单据，只设置付息标识
        if("payinterest".equals(tradeType)){
            draft.set("ispayinterest", "1");//已付息
        }
        if(!"payinterest".equals(tradeType)){
            boolean isSplitTradeType = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType);
            if(isSplitTradeType){
                // Equal splits keep the main draft's status; only non-equal splits write the new
                // status.
                if(!isequalsplit){//等分不需要修改票据主表状态
                    draft.set("draftbillstatus", draftStatus);
                }
            }else{
                draft.set("draftbillstatus", draftStatus);
            }
            logger.info("bill " + billId + " draftbillstatus is that " + draft.getString("draftbillstatus"));
            //电票
            if (isEleBills) {
                String elccirculatestatus = draft.getString("elccirculatestatus");
                if (EmptyUtil.isEmpty(elccirculatestatus)) {
                    String eleStatusStr = setBillEleStatus(tradeType);
                    if (EmptyUtil.isNoEmpty(eleStatusStr)) {
                        draft.set("eledraftstatus", eleStatusStr);
                    }
                }
            }
        }
        //质押
        if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
            Date draftbillexpiredate = draft.getDate("draftbillexpiredate");
            Date pledgeDate = tradeBill.getDate("pledgeenddate");
            if (pledgeDate.compareTo(draftbillexpiredate) > 0) {
                draft.set("pledgeenddate", draftbillexpiredate);
            } else {
                draft.set("pledgeenddate", pledgeDate);
            }
        }
        //记录被背书方名称（背书使用）
        String beendorsor = tradeBill.getString("beendorsortext");
        // The endorsee text and receiving-body name are copied only when present, so existing
        // values survive blank inputs; use is overwritten every time, even with an empty
        // description.
        if (!EmptyUtil.isEmpty(beendorsor)) {
            draft.set("beendorsor", beendorsor);
        }
        String recBodyName = tradeBill.getString("recbodyname");
        if (EmptyUtil.isNotBlank(recBodyName)) {
            draft.set("recbody", recBodyName);
        }
        //票据用途
        draft.set("use", tradeBill.get("description"));
        //点付
        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            DynamicObject payableBill = TmcDataServiceHelper.loadSingle(draft.getPkValue(), "cdm_payablebill");
            DynamicObject creditLimit = payableBill.getDynamicObject("creditlimit");
            if (creditLimit != null) {
                //返回综合服务授信额度
                returnCreditLimit(payableBill, bizdate);
            }
        } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
            // A refund marks the draft refunded with the reason, and an endorsement clears that
            // flag again.
            draft.set("isrefund", "1");
            draft.set("refunddesc", tradeBill.getString("refunddesc"));
        }else if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
            draft.set("isrefund", "0");
        }

        return false;
    }



    /**
     * Releases the draft mutex locks recorded in process once the operation returns. A release
     * error is logged and turned into a business error, and the finally block clears the list
     * either way so the same ids are never released twice.
     */
    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        logger.info("TradeBillDrawBillService onReturnOperation start");
        if (CollectionUtils.isEmpty(succLockSet)) {
            logger.info("TradeBillDrawBillService succLockSet is null");
            return;
        }
        try {
            logger.info("release lock：" + JSON.toJSONString(succLockSet));
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(succLockSet, "tmc-cdm-business", BILLTYPE);
            logger.info("releaseResultMap is:" + SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            logger.error("release eror is:", e1);
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business", new Object[0]));
        } finally {
            succLockSet.clear();
        }
    }

    /**
     * 判断拆分子票区间与数据库中的区间是否重合
     * true：重复
     * false：不重复
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb, long startFlag,long endFlag) {
        if (StringUtils.isEmpty(subBillRangeDb) || (!subBillRangeDb.contains("-"))){
            return false;
        }
        Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
        Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
        //1:当前票开始号在数据库票区间
        //2:当前票结束号在数据库票区间
        //3:大区间包含小区间
        boolean isRepeat = (startFlag >= startFlagDb && startFlag <= endFlagDb)
                || (endFlag >= startFlagDb && endFlag <= endFlagDb)
                || (startFlag <= startFlagDb && endFlag >= endFlagDb);
        return  isRepeat;
    }

    /**
     * 红单冲销处理
     * @param draftTradeBillId 交易单据ID
     * @param entrys 交易单实体信息
     * @param billno 交易单据号
     */
    private void redOrderOffset(Long draftTradeBillId, DynamicObjectCollection entrys, String billno) {
        //key-票据ID
        //  值-付款单和付款金额容器
        Map<Long, Map<Long, BigDecimal>> paybillIdMap = new HashMap<>(0);
        Map<Long, BigDecimal> draftBillMap = new HashMap<>(0);
        Map<Long, String> idAndBillnoMap = new HashMap<>(0);
        Set<Long> draftIdSet = new HashSet<>(8);
        //处理交易单和付款元数据的关系
        for (DynamicObject entry : entrys) {
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            BigDecimal billamt = entry.getBigDecimal("billamt");
            Long draftBillId = draftBill.getLong("id");
            draftIdSet.add(draftBillId);
            List<Long> paybillIds = DraftHelper.getBillIds(draftBillId,
                    true, "cas_paybill");
            logger.info("paybillIds:" + SerializationUtils.toJsonString(paybillIds));
            if (paybillIds.size() > 0) {
                paybillIds = getLatestPayBillId(paybillIds);
                logger.info("getLatestPayBillId,paybillIds:" + SerializationUtils.toJsonString(paybillIds));
                // After getLatestPayBillId each draft maps to exactly one pay bill, with the
                // amount set to zero until the pay bill is loaded.
                paybillIdMap.put(draftBillId, paybillIds.stream().collect(Collectors.toMap(key -> key, value -> BigDecimal.ZERO)));
                draftBillMap.put(draftBillId, billamt);
                idAndBillnoMap.put(draftBillId, draftBill.getString("draftbillno"));
            }
        }
        //处理付款单ID
        Set<Long> paybillIds = paybillIdMap.values().stream().map(Map::keySet).flatMap(Collection::stream).collect(Collectors.toSet());
        if (paybillIds.size() < 1) {
            return;
        }
        //付款元数据
        DynamicObject[] paybills = BusinessDataServiceHelper.load(paybillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        if (paybills.length < 1) {
            return;
        }
        //key-付款源单ID
        //  值-红单付款单
        Map<Long, DynamicObject> newPayBillMap = new HashMap<>(0);
        // Set inside the loop, so after the loop it holds the precision of the last loaded pay
        // bill, and that value is used for every draft below.
        int currPrecision = 0;
        for (DynamicObject oldPayBill : paybills) {
            logger.info("oldPayBill billno is:"+oldPayBill.getString("billno"));
            // 做实收金额等比例处理的精度基础
            currPrecision = oldPayBill.getDynamicObject("currency").getInt("amtprecision");
            //新的付款单
            DynamicObject newPayBill =
                    CasHelper.dealReverse(oldPayBill, draftIdSet);
            if (null != newPayBill) {
                newPayBill.set("sourcebilltype", "cdm_drafttradebill");
                newPayBill.set("sourcebillid", draftTradeBillId);
                newPayBill.set("sourcebillnumber", billno);
                newPayBillMap.put(oldPayBill.getLong("id"), newPayBill);
                //新的付款单 item
                paybillIdMap.values().stream().forEach(item -> {
                    if (item.containsKey(oldPayBill.getLong("id"))) {
                        item.put(oldPayBill.getLong("id"),
                                oldPayBill.getBigDecimal("actpayamt"));
                    }
                });
            }
        }
        //遍历一个交易单下所有票据与付款单金额累计的容器
        for (Map.Entry<Long, Map<Long, BigDecimal>> paybillMap : paybillIdMap.entrySet()) {
            BigDecimal draftBillAmount = draftBillMap.get(paybillMap.getKey());
            // Every map holds at least one pay bill by construction, so reduce always has a value
            // for get.
            BigDecimal payBillAmount = paybillMap.getValue().values().stream().reduce(BigDecimal::add).get();
            logger.info("draftBillAmount is:" + draftBillAmount + "and payBillAmount is:" + payBillAmount);
            //票据金额不小于付款单累计金额时不处理
            if (draftBillAmount.compareTo(payBillAmount) >= 0) {
                continue;
            }
            //做运算时处理精度的控制
            int scaleNum = currPrecision + payBillAmount.toBigInteger().abs().toString().length() - 1;
            //票据金额占累计付款单金额统计的比例
            BigDecimal payBillAmountProportion = draftBillAmount.divide(payBillAmount, scaleNum, RoundingMode.DOWN);
            //余额 采用负数 处理余额数据
            BigDecimal draftBillTail = draftBillAmount.subtract(payBillAmount.multiply(payBillAmountProportion)).negate();
            logger.info("scaleNum is:" + scaleNum + ",currPrecision is:" + currPrecision + ",payBillAmountProportion is:" + payBillAmountProportion.toString() + ",draftBillTail is:" + draftBillTail.toString());
            logger.info("paybillMap is:" + SerializationUtils.toJsonString(paybillMap));
            logger.info("idAndBillnoMap is:" + SerializationUtils.toJsonString(idAndBillnoMap));
            int finalCurrPrecision = currPrecision;
            paybillMap.getValue().keySet().stream().forEach(item -> {
                DynamicObject newPayBill = newPayBillMap.get(item);
                if (newPayBill != null) {
                    //汇总红单付款单明细金额
                    DynamicObjectCollection oldAmountEntry = newPayBill.getDynamicObjectCollection("entry");
                    BigDecimal e_payableamt_all = BigDecimal.ZERO;
                    BigDecimal e_payablelocamt_all = BigDecimal.ZERO;
                    BigDecimal e_discountamt_all = BigDecimal.ZERO;
                    BigDecimal e_discountlocamt_all = BigDecimal.ZERO;
                    BigDecimal e_actamt_all = BigDecimal.ZERO;
                    BigDecimal e_localamt_all = BigDecimal.ZERO;
                    BigDecimal e_lockamt_all = BigDecimal.ZERO;
                    BigDecimal e_unlockamt_all = BigDecimal.ZERO;
                    for (DynamicObject entry : oldAmountEntry) {
                        e_payableamt_all = e_payableamt_all.add(entry.getBigDecimal("e_payablelocamt"));
                        e_payablelocamt_all = e_payablelocamt_all.add(entry.getBigDecimal("e_payablelocamt"));
                        e_discountamt_all = e_discountamt_all.add(entry.getBigDecimal("e_discountamt"));
                        e_discountlocamt_all = e_discountlocamt_all.add(entry.getBigDecimal("e_discountlocamt"));
                        e_actamt_all = e_actamt_all.add(entry.getBigDecimal("e_actamt"));
                        e_localamt_all = e_localamt_all.add(entry.getBigDecimal("e_localamt"));
                        e_lockamt_all = e_lockamt_all.add(entry.getBigDecimal("e_lockamt"));
                        e_unlockamt_all = e_unlockamt_all.add(entry.getBigDecimal("e_unlockamt"));
                    }
                    Set<Long> draftIds = newPayBill.getDynamicObjectCollection("draftbill").stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                    logger.info("draftIds is that:" + SerializationUtils.toJsonString(draftIds));
                    // When the reversal references only this draft, the first removeIf also
                    // requires a different draftbillno; otherwise every row pointing at another
                    // draft is removed, so the reversal covers only the current draft.
                    List<DynamicObject> collect = newPayBill.getDynamicObjectCollection("draftbill").stream().filter(d -> d.getDynamicObject("fbasedataid") != null && d.getDynamicObject("fbasedataid").getLong("id") != paybillMap.getKey()).collect(Collectors.toList());
                    if (EmptyUtil.isEmpty(collect)) {
                        newPayBill.getDynamicObjectCollection("draftbill").removeIf(d -> d.getDynamicObject("fbasedataid") != null &&
                                d.getDynamicObject("fbasedataid").getLong("id") != paybillMap.getKey() && !d.getDynamicObject("fbasedataid").getString("draftbillno").equals(idAndBillnoMap.get(paybillMap.getKey())));
                    } else {
                        //只保留当前票据
                        newPayBill.getDynamicObjectCollection("draftbill").removeIf(d -> d.getDynamicObject("fbasedataid") != null &&
                                d.getDynamicObject("fbasedataid").getLong("id") != paybillMap.getKey());
                    }
                    //实付
                    newPayBill.set("actpayamt", newPayBill.getBigDecimal("actpayamt").multiply(payBillAmountProportion).add(draftBillTail));
                    //手续费
                    newPayBill.set("fee", newPayBill.getBigDecimal("fee").multiply(payBillAmountProportion));
                    //本位币实付金额
                    newPayBill.set("localamt", newPayBill.getBigDecimal("localamt").multiply(payBillAmountProportion).add(draftBillTail));
                    newPayBill.set("dpamt", newPayBill.getBigDecimal("dpamt").multiply(payBillAmountProportion).add(draftBillTail));
                    newPayBill.set("dplocalamt", newPayBill.getBigDecimal("dplocalamt").multiply(payBillAmountProportion).add(draftBillTail));
                    //整理付款单的付款明细金额信息
                    DynamicObjectCollection newPayBillEntrys = newPayBill.getDynamicObjectCollection("entry");
                    BigDecimal e_payableamt = BigDecimal.ZERO;
                    BigDecimal e_payablelocamt = BigDecimal.ZERO;
                    BigDecimal e_discountamt = BigDecimal.ZERO;
                    BigDecimal e_discountlocamt = BigDecimal.ZERO;
                    BigDecimal e_actamt = BigDecimal.ZERO;
                    BigDecimal e_localamt = BigDecimal.ZERO;
                    BigDecimal e_lockamt = BigDecimal.ZERO;
                    BigDecimal e_unlockamt = BigDecimal.ZERO;
                    BigDecimal actpayamt = newPayBill.getBigDecimal("actpayamt");
                    // The unmatched amount starts equal to the new paid amount.
                    newPayBill.set("unmatchamountpay",actpayamt);
                    // Non-last rows are scaled and rounded to the currency precision with HALF_UP
                    // and then accumulated. The last row takes the remainder, so the
                    // rows add up exactly: e_payableamt and e_actamt come from actpayamt, the
                    // other amounts from the scaled totals. Example: actpayamt 999.98 with a first
                    // row of 199.99 leaves 799.99 for the last row's e_actamt.
                    for (int i = 0; i < newPayBillEntrys.size(); i++) {
                        DynamicObject entry = newPayBillEntrys.get(i);
                        //处理最后一行
                        if (i == newPayBillEntrys.size() - 1) {
                            //应付
                            entry.set("e_payableamt", actpayamt.subtract(e_payableamt));
                            entry.set("e_payablelocamt", e_payablelocamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP).subtract(e_payablelocamt));
                            entry.set("e_discountamt", e_discountamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP).subtract(e_discountamt));
                            entry.set("e_discountlocamt", e_discountlocamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP).subtract(e_discountlocamt));
                            entry.set("e_actamt", actpayamt.subtract(e_actamt));
                            entry.set("e_localamt", e_localamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP).subtract(e_localamt));
                            // Locked amount is zeroed on every row, and the unsettled amount
                            // follows the row's new payable amount.
                            entry.set("e_lockamt", 0);
                            entry.set("e_unlockamt", e_unlockamt_all.multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP).subtract(e_unlockamt));
                            entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt"));
                        } else {//处理不是最后一行
                            //应付
                            entry.set("e_payableamt", entry.getBigDecimal("e_payableamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP));
                            entry.set("e_payablelocamt", entry.getBigDecimal("e_payablelocamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP));
                            entry.set("e_discountamt", entry.getBigDecimal("e_discountamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP));
                            entry.set("e_discountlocamt", entry.getBigDecimal("e_discountlocamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP));
                            entry.set("e_actamt", entry.getBigDecimal("e_actamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP));
                            entry.set("e_localamt", entry.getBigDecimal("e_localamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP));
                            entry.set("e_lockamt", 0);
                            entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").multiply(payBillAmountProportion).setScale(finalCurrPrecision, RoundingMode.HALF_UP));
                            entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt"));

                            //累计值
                            e_payableamt = e_payableamt.add(entry.getBigDecimal("e_payableamt"));
                            e_payablelocamt = e_payablelocamt.add(entry.getBigDecimal("e_payablelocamt"));
                            e_discountamt = e_discountamt.add(entry.getBigDecimal("e_discountamt"));
                            e_discountlocamt = e_discountlocamt.add(entry.getBigDecimal("e_discountlocamt"));
                            e_actamt = e_actamt.add(entry.getBigDecimal("e_actamt"));
                            e_localamt = e_localamt.add(entry.getBigDecimal("e_localamt"));
                            e_lockamt = e_lockamt.add(entry.getBigDecimal("e_lockamt"));
                            e_unlockamt = e_unlockamt.add(entry.getBigDecimal("e_unlockamt"));
                        }
                    }
                }
            });
        }
        // The reversals are saved and linked to the trade bill in a new transaction; any error
        // marks that transaction for rollback and is re-thrown as a business error with the same
        // message.
        if (newPayBillMap.size() > 0) {
            TXHandle handle = TX.requiresNew();
            try {
                SaveServiceHelper.save(newPayBillMap.values().toArray(new DynamicObject[0]));
                //建立新付款单与交易单关系
                List<Long> newPayBillIds = new ArrayList<>(0);
                // Only pay bills that actually got a reversal add their new id to the link list.
                for (Map.Entry<Long, Map<Long, BigDecimal>> paybillMap : paybillIdMap.entrySet()) {
                    paybillMap.getValue().keySet().stream().filter(item -> newPayBillMap.containsKey(item)).forEach(item -> {
                        newPayBillIds.add(newPayBillMap.get(item).getLong("id"));
                    });
                }
                if (newPayBillIds.size() > 0) {
                    BotpHelper.saveRelation(DBRouteConst.cas, "cdm_drafttradebill", draftTradeBillId,
                            "cas_paybill", newPayBillIds);
                }
            } catch (Exception e) {
                logger.error("Exception:", e);
                handle.markRollback();
                throw new KDBizException(e.getMessage());
            } finally {
                if (handle != null) handle.close();
            }
        }
    }

    /**
     * 获取最新的付款单
     */
    private List<Long> getLatestPayBillId(List<Long> paybillIds) {
        List<Long> retPayBillIds = new ArrayList<>();
        DynamicObject[] paybills = TmcDataServiceHelper.load(paybillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        List<DynamicObject> paybillList = Arrays.stream(paybills).collect(Collectors.toList());
        Collections.sort(paybillList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject paybill1, DynamicObject paybill2) {
                Date createtime1 = paybill1.getDate("createtime");
                Date createtime2 = paybill2.getDate("createtime");
                return createtime2.compareTo(createtime1);
            }
        });
        retPayBillIds.add(paybillList.get(0).getLong("id"));
        return retPayBillIds;
    }

    /**
     * 票据下推出池申请单，并提交审核
     */
    private void poolOut(DynamicObject data) {
        DynamicObjectCollection entry = data.getDynamicObjectCollection("entrys");
        Object[] draftBillIds = entry.stream().map(row -> row.getDynamicObject("draftbill")).filter(Objects::nonNull).
                filter(draft -> Objects.nonNull(draft.getDynamicObject("billpool"))).
                filter(draft -> DraftTranStatusEnum.SUCCESS.getValue().equals(draft.getString("draftbilltranstatus"))).
                map(DataEntityBase::getPkValue).toArray();
        if (draftBillIds.length == 0) {
            return;
        }

        OperationResult pushResult = OperateServiceHelper.execOperate("pushout", "cdm_receivablebill",
                draftBillIds, OperateOption.create());

        DynamicObject[] outBills = null;
        if (pushResult.isSuccess()) {
            QFilter sourceBillFilter = new QFilter("sourcebillid", "in", draftBillIds);
            // Requests are found again by sourcebillid in the draft ids, because the push result
            // is used only for its success flag.
            outBills = BusinessDataServiceHelper.load("cdm_billpoolbiz", "id", sourceBillFilter.toArray());
            if (outBills == null) {
                throw new KDBizException(ResManager.loadKDString("票据下推的出池申请单为空。", "TradeBillDrawBillService_2",
                        "tmc-cdm-business", new Object[0]));
            }

        } else {
            throw new KDBizException(OperateServiceHelper.decodeErrorMsg(pushResult));
        }
        // 提交并审核出池申请单
        OperationResult result = null;
        try {
            OperateOption operateOption = OperateOption.create();
            Object[] outBillIds = Arrays.stream(outBills).map(DataEntityBase::getPkValue).toArray();
            result = OperateServiceHelper.execOperate("submit", "cdm_billpoolbiz", outBillIds, operateOption);
            if (result.isSuccess()) {
                List<Long> needLockDrafts = entry.stream().map(row -> row.getDynamicObject("draftbill")).filter(Objects::nonNull)
                        .map(d -> (Long) d.getPkValue())
                        .collect(Collectors.toList());
                Long outBillId = (Long) result.getSuccessPkIds().get(0);
                // Audit runs only on the ids that the submit reported as successful.
                result = OperateServiceHelper.execOperate("audit", "cdm_billpoolbiz", result.getSuccessPkIds().toArray(), operateOption);
                if (!result.isSuccess()) {
                    logger.info("出池申请保存审核失败。");
                }
            } else {
                logger.info("出池申请保存提交失败。");
            }
        } catch (Exception e) {
            logger.error("出池申请保存提交审核异常。", e);
            throw e;
        }
    }

    /**
     * Wraps the drafts in a single lock request whose source is the given pool-out bill, then
     * passes it to LockDraftHelper.releaseOrLockDrafts.
     */
    private void lockDrafts(List<Long> needLockDrafts, Long outBillId) {
        //申请出池时，锁定票据
        List<DraftLockInfo> lockDraftList = new ArrayList<>();
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        draftLockInfo.setSourceBillId(outBillId);
        draftLockInfo.setSourceBillType("cdm_billpoolbiz");
        draftLockInfo.setLockBillIdList(needLockDrafts);
        lockDraftList.add(draftLockInfo);
        // 票据锁定
        LockDraftHelper.releaseOrLockDrafts(lockDraftList);
    }


    /**
     * Pushes a cashier pay bill from the trade bill and a receipt from the first entry's
     * receivable draft through fixed conversion rules. Both are saved together in a new
     * transaction, but only when both pushes produced bills; an error rolls back and is re-thrown.
     */
    private void generateCasBill(DynamicObject data) {
        DynamicObject[] paymentBills = BotpHelper.pushByRule(data, "cas_paybill", "1292067123941645312");
        DynamicObjectCollection entry = data.getDynamicObjectCollection("entrys");
        DynamicObject draftBill = entry.get(0).getDynamicObject("draftbill");
        DynamicObject recDraftBill = BusinessDataServiceHelper.loadSingle(draftBill.getPkValue(),"cdm_receivablebill");
        DynamicObject[] recBills = BotpHelper.pushByRule(recDraftBill, "cas_recbill", "1292117912768779264");
        if (paymentBills.length > 0 && recBills.length > 0) {
            TXHandle tx = TX.requiresNew();
            try {
                OperateServiceHelper.execOperate("drafttradesave", "cas_paybill", paymentBills, OperateOption.create());
                OperateServiceHelper.execOperate("save", "cas_recbill", recBills, OperateOption.create());
            } catch (Exception e) {
                tx.markRollback();
                logger.error("下推保存付款单和收款单失败。", e);
                throw e;
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
        }
    }

    /**
     * On failure, credit limits returned earlier in this operation are given back through
     * cancelReturnCreditLimit.
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities)
            throws KDException {
        super.handlerException(dataEntities);
        // 返回信用成功回退
        cancelReturnCreditLimit();

    }

    /**
     * Runs after all bills are processed. It skips electronic bills that ended FAILING, creates
     * cashier bills for allocation endorsements, and appends endorsement, discount or pledge
     * history. It collects bills to push by settlement parameters, plus deposit and refund work,
     * then pushes cashier, deposit, pool-out and pledge bills. Finally it deletes guarantee
     * pledges, backfills finish dates and updates the trade bills.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        ArrayList<DynamicObject> pushdataEmtities = new ArrayList<>();
        List<DraftLockInfo> draftLockInfos = new ArrayList<>();
        List<Object> depositPushList = new ArrayList<>();
        boolean formEleUpdate = Boolean.parseBoolean(operationVariable.getOrDefault("COMPLETEFROM_ELEUPDATE", "false"));
        //操作按钮重新生成（重新生成领用单）
        boolean isrepayrecall = Boolean.parseBoolean(operationVariable.getOrDefault("isrepayrecall", "false"));
        DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
        // Drafts that succeeded and carry a locksourcebillid are the only candidates for the lock
        // release list built below.
        Set<Long> draftArrSet = Arrays.stream(draftArr).filter(item -> DraftTranStatusEnum.SUCCESS.getValue().equals(item.getString("draftbilltranstatus")) && EmptyUtil.isNoEmpty(
                item.getString("locksourcebillid"))).map(o -> o.getLong("id")).collect(Collectors.toSet());
        logger.info("isrepayrecall is" + isrepayrecall + ",draftArrSet is:" + SerializationUtils.toJsonString(draftArrSet));
        // Split sub-bills for all bills at once, keyed "parentId_tradeBillId" for the history and
        // finish-date steps.
        Map<String,DynamicObject> subBillIdAndDyMap = getSubBillData(dataEntities);
        for (DynamicObject data : dataEntities) {
            boolean isSubmitEle = data.getBoolean("electag");
            String tradeStatus = data.getString("draftbilltranstatus");
            String draftType = data.getString("tradetype");
            // Electronic bills whose header failed get no follow-up work at all.
            if ((isSubmitEle || formEleUpdate) && DraftTranStatusEnum.FAILING.getValue().equals(tradeStatus)) {
                continue;
            }
            Object companyId = PayableBillHelp.getCompanyIdByBeen(data);
            logger.info("companid is that:" + SerializationUtils.toJsonString(companyId));
            String billSourceStr = data.getString("source");
            boolean isFromAllocate = false;
            if ("cdm-draftallocate".equals(billSourceStr)) {//判断源单来源是否是票据调度单
                isFromAllocate = true;
            }
            logger.info("isFromAllocate is that:"+isFromAllocate);
            //生成出纳付款单和收款单
            if (EmptyUtil.isNoEmpty(companyId) && (DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType) || isFromAllocate) && !isSubmitEle && !formEleUpdate) {
                boolean isGenerateCasBill = DraftHelper.getCdmParameterBoolean((Long)companyId,"isgeneratecasbill");
                String sourceStr = data.getString("source");
                boolean isFromBillSch = (!EmptyUtil.isEmpty(data.getString("sourcebillid")) && "cdm-draftallocate".equals(sourceStr)) ? true : false;//判断源单来源是否是票据调度单
                logger.info("isGenerateCasBill"+isGenerateCasBill+"and isFromBillSch :"+isFromBillSch);

                if (isGenerateCasBill && isFromBillSch) {
                    generateCasBill(data);
                }
            }
            //背书、贴现、质押 更新背书信息
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                String transStatus = entry.getString("transtatus");
                // In electronic paths only successful entries get history; paper confirmations
                // treat every entry as successful.
                if (isSubmitEle || formEleUpdate) {
                    if (!DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                        continue;
                    }
                }
                // oldstatus now records the draft status after process updated it, and it is
                // stored by the update at the end of this method.
                entry.set("oldstatus", entry.getDynamicObject("draftbill").getString("draftbillstatus"));
                if (DraftTradeTypeEnum.ENDORSE.getValue().equals(draftType)) {
                    genEndorseInfo(data, entry,subBillIdAndDyMap);
                }else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(draftType)) {
                    genNoteDiscountInfo(data, entry,subBillIdAndDyMap);
                }else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(draftType)) {
                    genPledgeInfo(data, entry,subBillIdAndDyMap);
                }
            }
            Long orgId = (Long) data.getDynamicObject("company").getPkValue();
            String settlementtype = data.getDynamicObject("drafttype").getString("settlementtype");
            // BANK and BUSINESS types use the isdraft parameter, PROMISSORY uses ischeck, and
            // CHECK uses ispromissorynote; a matching bill is queued for pushCasBill.
            if((StringUtils.equals(SettleMentTypeEnum.BANK.getValue(),settlementtype) || StringUtils.equals(SettleMentTypeEnum.BUSINESS.getValue(),settlementtype))
                    && DraftHelper.getCdmParameterBoolean(orgId,"isdraft")){
                pushdataEmtities.add(data);
            }else if (StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(),settlementtype) && DraftHelper.getCdmParameterBoolean(orgId,"ischeck")){
                pushdataEmtities.add(data);
            }else if(StringUtils.equals(SettleMentTypeEnum.CHECK.getValue(),settlementtype) && DraftHelper.getCdmParameterBoolean(orgId,"ispromissorynote")){
                pushdataEmtities.add(data);
            }
            String tradeType = data.getString("tradetype");
            // Release info is built for every bill except queued payoff bills. The drafts must be
            // in draftArrSet and not referenced by a receipt, and the bill must not come from
            // cdm_draftallocation.
            if (!pushdataEmtities.contains(data) || !tradeType.equals(DraftTradeTypeEnum.PAYOFF.getValue())) {
                List<Long> newDraftIds = new ArrayList<>(10);
                List<Long> draftIds = entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill")) && draftArrSet.contains(o.getDynamicObject("draftbill").getLong("id")))
                        .map(p -> p.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
                for (Long draftId : draftIds) {
                    //判断票据是否有供应链单据关联
                    String sourceType = data.getString("sourcebilltype");
                    Boolean isAllocation = EmptyUtil.isNoEmpty(sourceType) && "cdm_draftallocation".equals(sourceType);
                    //并且票据不是供应链单据，不能释放指定单据，释放锁的时候需要用
                    if (!LockDraftHelper.draftIsQuoteRec(draftId) && !isAllocation) {
                        newDraftIds.add(draftId);
                    }
                }
                if (newDraftIds.size() > 0) {
                    DraftLockInfo draftLockInfo = new DraftLockInfo();
                    draftLockInfo.getReleaseBillIdList().addAll(newDraftIds);
                    draftLockInfo.setSourceBillId(data.getLong("id"));
                    draftLockInfo.setSourceBillType(data.getDataEntityType().getName());
                    draftLockInfos.add(draftLockInfo);
                }
            }

            // Payoff bills with a deposit get a separate deposit pay bill push after the loop.
            if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType) && data.getBoolean("deposit")) {
                depositPushList.add(data.getPkValue());
            }
            //退票票据入池
            if (DraftTradeTypeEnum.REFUND.getValue().equals(draftType)) {
                Object[] recBillIds = entrys.stream().map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
                setRecDraftBillStatusIntoPool(data, recBillIds);
            }
        }
        logger.info("pushdataEmtities size is:" + pushdataEmtities.size());
        String autoAllocationStr = getOperationVariable().get("autoallocation");
        boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
        String rejectRefundStr = getOperationVariable().get("rejectRefund");
        boolean rejectRefund = Boolean.parseBoolean(rejectRefundStr);

        logger.info("draftLockInfos is:"+SerializationUtils.toJsonString(draftLockInfos)+",autoAllocation is:"+autoAllocation);

        // isSperialRepay and autoAllocation only take part in the logging condition that follows.
        boolean isSperialRepay = Boolean.parseBoolean(operationVariable.getOrDefault("issperialrepay", "false"));
        if ((!CollectionUtils.isEmpty(draftLockInfos) && !autoAllocation && !isSperialRepay)){
            logger.info("TradeBillDrawBillService.afterProcess,releaseOrLockDrafts");
        }
        // Pushes cashier bills for the queued bills; pushCasBill(String, ...) throws on failure,
        // which ends afterProcess before the later steps run.
        pushCasBill(pushdataEmtities.toArray(new DynamicObject[0]));
        if (!CollectionUtils.isEmpty(depositPushList)) {
            depositPushPayBill(depositPushList);
        }
        List<Object> pushPledgeList = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            String sourceBillType = data.getString("sourcebilltype");
            String tradeType = data.getString("tradetype");
            //背书类型生成出池申请单
            if (Objects.equals(DraftTradeTypeEnum.ENDORSE.getValue(), tradeType) && Objects.equals(sourceBillType, "cas_paybill")) {
                poolOut(data);
            }
            boolean isPledge = DraftTradeTypeEnum.PLEDGE.getValue()
                    .equals(data.getString("tradetype"));
            // Pledges of companies with isautogenpledge are queued for the asynchronous guarantee
            // pledge push.
            if(isPledge){
                long companyId = data.getDynamicObject("company").getLong("id");
                boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");
                if(isReceiveOppNote){
                    pushPledgeList.add(data.getPkValue());
                }
            }
        }
        try {
            if (pushPledgeList.size() > 0) {
                // The pledge push runs once on a thread pool, outside this call; a failure to
                // schedule it is only logged.
                ThreadPools.executeOnce("synpushPledge",
                        new AsyncPushPledgeBill(pushPledgeList.toArray(new Object[0])));
            }
        } catch (Exception e) {
            logger.error("pushPledge error:" + e);
        }
        // Guarantee pledge deletion and finish-date backfill run for every bill, including skipped
        // electronic failures; the closing update stores the entry oldstatus values set above.
        deleteGmPledgeData(dataEntities);
        fillDraftBillFinshDate(dataEntities,subBillIdAndDyMap);
        SaveServiceHelper.update(dataEntities);
        logger.info("end that");
    }

    /*
        获取拆分数据
    */
    private Map<String,DynamicObject> getSubBillData(DynamicObject[] dataArr) {
        Map<String,DynamicObject> subBillIdAndDyMap = new HashMap<>(8);
        Set<Long> allBillIdSet = new HashSet<>(8);
        for (DynamicObject data : dataArr){
            Set<Long> billLogIdSet = data.getDynamicObjectCollection("entrys").stream().map(x->x.getLong("billlogid")).collect(Collectors.toSet());
            allBillIdSet.addAll(billLogIdSet);
        }
        QFilter qFilterBillLogId = new QFilter("id","in",allBillIdSet);
        QFilter qFilterSplit = new QFilter("issplit","=","1");
        QFilter qFilterSplitBillId = new QFilter("splitedsubbillid","!=",0);
        DynamicObject[] logDyArr = TmcDataServiceHelper.load("cdm_draftbill_log",
                "id,draftid,splitedsubbillid,issplit,deleteflag", new QFilter[]{qFilterBillLogId,qFilterSplit,qFilterSplitBillId});
        if (EmptyUtil.isNoEmpty(logDyArr)) {
            Set<Long> subBillIdSet = Arrays.stream(logDyArr).map(e->e.getLong("splitedsubbillid")).collect(Collectors.toSet());
            QFilter qFilterSubBillLogId = new QFilter("id","in",subBillIdSet);
            DynamicObject[] subBillArr = TmcDataServiceHelper.load("cdm_receivablebill",
                    "supperbillid,id,bizfinishdate,endorseentry,endorseentry.endorsetype,"+
                            "endorseentry.endorseistransfer,endorseentry.signdate,endorseentry.initiatorname,"+
                            "endorseentry.opponentname,equaltradebillid,endorseentry.pledgereleasedate", new QFilter[]{qFilterSubBillLogId});
            // Collectors.toMap throws if two sub-bills share both parent and trade bill id.
            subBillIdAndDyMap = Arrays.stream(subBillArr).collect(Collectors.toMap(x->x.getLong("supperbillid")+"_"+x.getLong("equaltradebillid"), x->x));
        }
        return subBillIdAndDyMap;
    }

    /**
     * Writes the trade bill's finish date, or its bizdate when unset, onto each draft and split
     * sub-bill. Release of pledge writes null instead. Drafts of TRADTYPES bills go to
     * cdm_receivablebill, and payoff drafts go to cdm_payablebill. When the same draft appears in
     * several bills, the later bill's date wins, because the map entry is overwritten.
     */
    private void fillDraftBillFinshDate(DynamicObject[] dataEntities,Map<String,DynamicObject> subBillIdAndDyMap) {
        if (EmptyUtil.isEmpty(dataEntities)){
            return;
        }
        Map<Long,Date> finishDate = new HashMap<Long,Date>();
        Set<Long> payids = new HashSet<Long>();
        Set<Long> recids = new HashSet<Long>();
        Set<DynamicObject> subRecSet = new HashSet<>();
        for (DynamicObject drafttradbill: dataEntities){
            String tradeType = drafttradbill.getString("tradetype");
            Date bizfinishdate = drafttradbill.getDate("bizfinishdate");
            if(bizfinishdate == null){
                bizfinishdate = drafttradbill.getDate("bizdate");
            }
            if(Objects.equals(DraftTradeTypeEnum.RLSPLEDGE.getValue(),tradeType)){
                //质押解除需要置空
                bizfinishdate = null;
            }

            DynamicObjectCollection entrys = drafttradbill.getDynamicObjectCollection("entrys");
            if(TRADTYPES.contains(tradeType)){
                for (DynamicObject entry: entrys){
                    long recid = entry.getDynamicObject("draftbill").getLong("id");
                    recids.add(recid);
                    finishDate.put(recid,bizfinishdate);
                    String keyStr = recid+"_"+drafttradbill.getLong("id");
                    DynamicObject subDraftBill = subBillIdAndDyMap.get(keyStr);
                    if (EmptyUtil.isNoEmpty(subDraftBill)) {
                        subDraftBill.set("bizfinishdate",bizfinishdate);
                        subRecSet.add(subDraftBill);
                    }
                }
            }else if(Objects.equals(DraftTradeTypeEnum.PAYOFF.getValue(),tradeType)){
                for (DynamicObject entry: entrys){
                    long payid = entry.getDynamicObject("draftbill").getLong("id");
                    payids.add(payid);
                    finishDate.put(payid,bizfinishdate);
                    String keyStr = payid+"_"+drafttradbill.getLong("id");
                    DynamicObject subDraftBill = subBillIdAndDyMap.get(keyStr);
                    if (EmptyUtil.isNoEmpty(subDraftBill)) {
                        subDraftBill.set("bizfinishdate",bizfinishdate);
                        subRecSet.add(subDraftBill);
                    }
                }
            }
        }
        // Empty arrays stand in until loaded, so the loops and updates below do nothing when no
        // ids were collected.
        DynamicObject[] paydynamicObjects = new DynamicObject[payids.size()];
        DynamicObject[] recdynamicObjects = new DynamicObject[recids.size()];
        if(recids != null && recids.size() > 0){
            QFilter recqFilter = new QFilter("id","in",recids.toArray(new Long[0]));
            recdynamicObjects = BusinessDataServiceHelper.load("cdm_receivablebill", "id,bizfinishdate", new QFilter[]{recqFilter});
        }
        if(payids != null && payids.size() > 0){
            QFilter qFilter = new QFilter("id","in",payids.toArray(new Long[0]));
            paydynamicObjects = BusinessDataServiceHelper.load("cdm_payablebill", "id,bizfinishdate", new QFilter[]{qFilter});
        }

        if(paydynamicObjects != null && paydynamicObjects.length > 0){
            for (DynamicObject paybill : paydynamicObjects){
                Date date = finishDate.get(paybill.getLong("id"));
                paybill.set("bizfinishdate",date);
            }
        }

        if(recdynamicObjects != null && recdynamicObjects.length > 0){
            for (DynamicObject recbill : recdynamicObjects){
                Date date = finishDate.get(recbill.getLong("id"));
                recbill.set("bizfinishdate",date);
            }
        }

        if(paydynamicObjects != null && paydynamicObjects.length > 0){
            SaveServiceHelper.update(paydynamicObjects);
        }
        if(recdynamicObjects != null && recdynamicObjects.length > 0){
            SaveServiceHelper.update(recdynamicObjects);
        }
        if (EmptyUtil.isNoEmpty(subRecSet)) {
            SaveServiceHelper.update(subRecSet.toArray(new DynamicObject[0]));
        }
        logger.info("确认完成回填票据业务处理完成日期成功!");

    }

    /**
     * For releases of pledges in companies with isautogenpledge, deletes draft-sourced guarantee
     * pledge bills in status A whose pledgename matches one of the draft numbers. Validation is
     * skipped through the ignore variable; every exception is only logged, so deletion failures
     * never stop the operation.
     */
    private void deleteGmPledgeData(DynamicObject[] dataEntities) {
        try {
            List<String> pledgeList = new ArrayList<>();
            for (DynamicObject data : dataEntities) {
                boolean isRlsPledge = DraftTradeTypeEnum.RLSPLEDGE.getValue()
                        .equals(data.getString("tradetype"));
                long companyId = data.getDynamicObject("company").getLong("id");
                boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(companyId, "isautogenpledge");
                if (isRlsPledge && isReceiveOppNote) {
                    List<String> draftBillNos = data.getDynamicObjectCollection("entrys").stream().map(row -> row.getDynamicObject("draftbill").getString("draftbillno")).collect(Collectors.toList());
                    pledgeList.addAll(draftBillNos);
                }
            }
            logger.info("pledgeList size is:" + pledgeList.size());
            if (!CollectionUtils.isEmpty(pledgeList)) {
                TXHandle tx = TX.requiresNew();
                try {
                    QFilter sourceFilter = new QFilter("billsource", "=", "cdm_drafttradebill");
                    QFilter pledgeNameFilter = new QFilter("pledgename", "in", pledgeList);
                    QFilter billStatusFilter = new QFilter("billstatus", "=", "A");
                    DynamicObject[] pledgebillArr = BusinessDataServiceHelper.load("gm_pledgebill", "id", new QFilter[]{sourceFilter, pledgeNameFilter, billStatusFilter});
                    Set<Object> pledgeIds = Arrays.stream(pledgebillArr).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("cdm_drafttradebill_ignore", "1");//跳过校验
                    OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete", "gm_pledgebill", pledgeIds.toArray(), option, true);
                    if (operationResult.isSuccess()) {
                        logger.info("is success" + operationResult.getSuccessPkIds());
                    } else {
                        logger.info("delete is error" + operationResult.getSuccessPkIds());
                    }
                } finally {
                    if (tx != null) {
                        tx.close();
                    }
                }
            }
        } catch (Exception e) {
            logger.info("delete is e" + e);
        }
    }

    /**
     * 确认完成后执行付款单付款操作
     */
    public void genPurPay(String sourceBillId, String draftbillno, Date bizFinishDate) {
        try {
            TXHandle tx = TX.requiresNew();
            try {
                DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
                // 过滤已经付款单据
                if (payBills.length > 0) {
                    List<Long> ids = new ArrayList<>(payBills.length);
                    for (DynamicObject payBill : payBills) {
                        if (!BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus"))) {
                            ids.add(payBill.getLong("id"));
                        }
                    }
                    // 执行付款操作
                    if (!ids.isEmpty()) {
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("draftbillno",draftbillno);
                        option.setVariableValue("endorse",draftbillno);
                        option.setVariableValue("fromdraw",draftbillno);
                        option.setVariableValue("bizFinishDate", DateUtils.formatString(bizFinishDate, "yyyy-MM-dd"));
                        TmcOperateServiceHelper.execOperate("pay", "cas_paybill", ids.toArray(), option);
                    }
                }
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
        } catch (Exception e) {
            logger.error("确认付款出现异常。", e);
            throw e;
        }
    }

    /**
     * Deposit pushes reuse the payoff option with deposit=true; the target cleanup entity for this
     * key is cas_paybill.
     */
    private void depositPushPayBill(List<Object> depositPushList) {
        OperateOption operateOption = getOperateOption();
        operateOption.setVariableValue("deposit", String.valueOf(Boolean.TRUE));
        pushCasBill(DEPOSITPUSH, depositPushList.toArray(), operateOption);
    }

    /**
     * Groups the queued bills by trade type: discount pushes receipts, collect pushes and saves
     * receipts, payoff pushes pay bills, and interest payment pushes per bill. Stream.of(list)
     * with the nonNull filter turns a missing group into an empty list.
     */
    private void pushCasBill(DynamicObject[] dataEntities) {
        // 过滤出需要下推款单的类型数据
        List<String> legalType = Arrays.asList(DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue(),
                DraftTradeTypeEnum.PAYOFF.getValue(), DraftTradeTypeEnum.PAYINTEREST.getValue());
        Map<String, List<DynamicObject>> typeMap = Arrays.stream(dataEntities)
                .filter(o1 -> legalType.contains(o1.getString("tradetype")))
                .collect(Collectors.groupingBy(o1 -> o1.getString("tradetype")));
        // 收款操作单据ID
        List<Object> pushRecBillIdList = Stream.of(typeMap.get(DraftTradeTypeEnum.DISCOUNT.getValue()))
                .filter(Objects::nonNull).flatMap(Collection::stream).map(DataEntityBase::getPkValue).collect(Collectors.toList());

        List<Object> pushCollectRecBillIdList = Stream.of(typeMap.get(DraftTradeTypeEnum.COLLECT.getValue()))
                .filter(Objects::nonNull).flatMap(Collection::stream).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // 付款操作单据ID
        List<DynamicObject> pushPayingBillList = typeMap.get(DraftTradeTypeEnum.PAYOFF.getValue());

        // 付息单据
        List<DynamicObject> payInterestBillList = typeMap.get(DraftTradeTypeEnum.PAYINTEREST.getValue());
        // 贴现生成收款单
        if (!CollectionUtils.isEmpty(pushRecBillIdList)) {
            pushCasBill(PUSHRECBILL, pushRecBillIdList.toArray(), OperateOption.create());
        }
        // 收款保存
        if (!CollectionUtils.isEmpty(pushCollectRecBillIdList)) {
            pushCasBill(PUSHANDSAVERECBILL, pushCollectRecBillIdList.toArray(), OperateOption.create());
        }
        // 点付生成付款单
        if (!CollectionUtils.isEmpty(pushPayingBillList)) {
            // Payoff bills of companies with ispushpay whose single draft comes from or is
            // referenced by the cashier are booked to the journal instead, and are removed from
            // the pay bill push.
            Iterator<DynamicObject> iterator = pushPayingBillList.iterator();
            List<DynamicObject> pushBanks = new ArrayList<>();
            while (iterator.hasNext()) {
                DynamicObject payingBill = iterator.next();
                DynamicObject company = payingBill.getDynamicObject("company");
                if (company != null &&
                        DraftHelper.getCdmParameterBoolean(company.getLong("id"), "ispushpay") &&
                        checkFromCas(payingBill)) {
                    pushBanks.add(payingBill);
                    iterator.remove();
                }
            }
            // 银行账户自动下推
            if (!CollectionUtils.isEmpty(pushBanks)) {
                List<JournalInfo> bankJournals =
                        DraftTradeBookJournalBuilder.doJournalInfoList(pushBanks);
                if (!EmptyUtil.isEmpty(bankJournals)) {
                    DispatchServiceHelper.invokeBizService("fi", "cas",
                            "tmcbookservice", "book", new Object[]{SerializationUtils.toJsonString(bankJournals)});
                }
            }

            // Payoffs fully covered by deposit plus deduction are not pushed. Example: amount
            // 1000, depositamount 600 and deductamount 400 give 1000 == 1000, so the bill is
            // dropped.
            pushPayingBillList.removeIf(bill -> Objects.equals(bill.getString("tradetype"), DraftTradeTypeEnum.PAYOFF.getValue())
                    && bill.getBigDecimal("depositamount").add(bill.getBigDecimal("deductamount")).compareTo(bill.getBigDecimal("amount")) == 0);
            if (!CollectionUtils.isEmpty(pushPayingBillList)) {
                pushCasBill(PUSHPAYBILL, pushPayingBillList.stream().map(DataEntityBase::getPkValue).toArray(), getOperateOption());
            }
        }
        if (!CollectionUtils.isEmpty(payInterestBillList)) {
            logger.info("payInterestBillList size:" + payInterestBillList.size());
            // Each interest bill is pushed on its own, so one failure is logged and the rest still
            // run.
            for (DynamicObject payInterest : payInterestBillList) {
                try {
                    pushPayInterestBill(payInterest);
                } catch (Exception e) {
                    logger.error("pushPayInterestBill has error:", e);
                }
            }
        }
    }

    /**
     * Builds a fresh option that marks the push as a payoff trade type.
     */
    private OperateOption getOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("tradetype", DraftTradeTypeEnum.PAYOFF.getValue());
        return operateOption;
    }

    /**
     * True only for a bill with exactly one entry whose draft has source "cas" or is referenced by
     * a cashier bill.
     */
    private boolean checkFromCas(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entrys");
        if(entrys != null && entrys.size() == 1){
            DynamicObject entry = entrys.get(0);
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if(draftBill != null){
                Long draftId = draftBill.getLong("id");
                if("cas".equals(draftBill.getString("source")) || LockDraftHelper.draftIsQuoteCas(draftId)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs a push operation on trade bills in a new transaction. On failure it deletes the target
     * bills already created, with validation skipped, logs any that could not be deleted, and
     * throws the decoded error message.
     */
    private void pushCasBill(String pushOpKey, Object[] pkIds, OperateOption operateOption) {
        TXHandle tx = TX.requiresNew();
        try {
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(pushOpKey, "cdm_drafttradebill", pkIds, operateOption);
            if (!result.isSuccess()) {
                // 删除出错的目标单据
                List<Object> successPkIds = result.getSuccessPkIds();
                if (successPkIds.size() > 0) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("cdm_drafttradebill_ignore", "1");//跳过校验
                    // 确定删除单据实体
                    String entityName = PUSHPAYBILL.equals(pushOpKey) || DEPOSITPUSH.equals(pushOpKey) ?
                            "cas_paybill" : "cas_recbill";
                    OperationResult deleteResult = TmcOperateServiceHelper.execOperateWithoutThrow("delete", entityName, successPkIds.toArray(), option);
                    if (!deleteResult.isSuccess()) {
                        // What remains after removing the deleted ids are the targets that could
                        // not be removed, and only those are logged.
                        successPkIds.removeAll(deleteResult.getSuccessPkIds());
                        logger.error(String.format("出纳下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString()));
                    }
                }
                String errMsg = TmcOperateServiceHelper.decodeErrorMsg(result);
                throw new KDBizException(errMsg);
            }
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * 返还综合服务授信额度
     */
    private void returnCreditLimit(DynamicObject payableBill, Date bizdate) {
        CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.returnCreditLimit(payableBill,
                payableBill, false,
                payableBill.getBigDecimal("amount"), payableBill.getLong("id"), false, bizdate);
        boolean isRpcSuccess = creditLimitInfo.isSuccess();
        // 远程调用成功才处理回滚
        if (isRpcSuccess) {
            successReturnCreditLimitMapList.add(payableBill);
        } else {
            //rpc调用失败,抛出异常
            throw new KDBizException(creditLimitInfo.getMessage());
        }
    }

    /**
     * 回滚成功返还的综合授信额度
     */
    private void cancelReturnCreditLimit() {
        for (DynamicObject payableBill : successReturnCreditLimitMapList) {
            CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelReturnCreditLimit(payableBill,
                    payableBill, false,
                    payableBill.getBigDecimal("creditamount"), payableBill.getLong("id"));
            boolean isRpcSuccess = creditLimitInfo.isSuccess();
            if (!isRpcSuccess) {
                logger.error("撤销返还授信额度失败:" + creditLimitInfo.getMessage());
            }
        }
    }

    /**
     * Appends a pledge history row. A new row is always added to the loaded draft, but when a
     * split sub-bill exists for this draft and trade bill only the sub-bill's row is filled and
     * saved, so the draft and its blank row are not saved.
     */
    private void genPledgeInfo(DynamicObject tradeBill, DynamicObject entry, Map<String, DynamicObject> subBillIdAndDyMap) {
        long draftId = entry.getDynamicObject("draftbill").getLong("id");
        String billno = tradeBill.getString("billno");
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        String draftBillStatus = draft.getString("draftbillstatus");
        String draftBillno = draft.getString("billno");
        logger.info("pledge trade bill billno is:" + billno + "and draft billno:" + draftBillno + " draftBillStatus is:" + draftBillStatus);
        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();
        String keyStr = draftId+ "_" + tradeBill.getLong("id");
        DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
        if (EmptyUtil.isNoEmpty(subBill)) {
            DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
            DynamicObject subPledge = subBilllEndorseentrys.addNew();
            setPledgeDy(tradeBill, draft, subPledge);
            TmcDataServiceHelper.save(new DynamicObject[]{subBill});
        } else {
            setPledgeDy(tradeBill, draft, dynamicObject);
            TmcDataServiceHelper.save(new DynamicObject[]{draft});
        }
    }

    /**
     * The counterpart is the free text pledgeetext when pledgeetype is "other", otherwise the name
     * of the pledgeebase record; the sign date is the trade bill's bizfinishdate.
     */
    private void setPledgeDy(DynamicObject tradeBill, DynamicObject draft, DynamicObject dynamicObject) {
        dynamicObject.set("endorsetype", "pledge");
        dynamicObject.set("endorseistransfer", draft.getBoolean("istransfer"));
        dynamicObject.set("signdate", tradeBill.getDate("bizfinishdate"));
        dynamicObject.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
        String pledgeetype = tradeBill.getString("pledgeetype");
        if ("other".equals(pledgeetype)) {
            dynamicObject.set("opponentname", tradeBill.getString("pledgeetext"));
        } else {
            dynamicObject.set("opponentname", tradeBill.getDynamicObject("pledgeebase").getString("name"));
        }
        Date pledgeenddate = tradeBill.getDate("pledgeenddate");
        dynamicObject.set("pledgereleasedate", pledgeenddate);
    }

    /**
     * Appends an endorsement history row, to the split sub-bill when one exists for this draft and
     * trade bill, otherwise to the draft, and saves only that object.
     */
    private void genEndorseInfo(DynamicObject tradeBill, DynamicObject entry, Map<String, DynamicObject> subBillIdAndDyMap) {
        long draftId = entry.getDynamicObject("draftbill").getLong("id");
        String billno = tradeBill.getString("billno");
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        String draftBillStatus = draft.getString("draftbillstatus");
        String draftBillno = draft.getString("billno");
        logger.info("endorse trade bill billno is:" + billno + "and draft billno:" + draftBillno + " draftBillStatus is:" + draftBillStatus);
        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();
        String keyStr = draftId + "_" + tradeBill.getLong("id");
        DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
        if (EmptyUtil.isNoEmpty(subBill)) {
            DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
            DynamicObject subEndorese = subBilllEndorseentrys.addNew();
            setEndorseDy(tradeBill, draft, subEndorese);
            TmcDataServiceHelper.save(new DynamicObject[]{subBill});
        } else {
            setEndorseDy(tradeBill, draft, dynamicObject);
            TmcDataServiceHelper.save(new DynamicObject[]{draft});
        }
    }

    /**
     * The counterpart is beendorsortext when payeetypetext is "other", otherwise the name of the
     * beendorsor record.
     */
    private void setEndorseDy(DynamicObject tradeBill, DynamicObject draft, DynamicObject dynamicObject) {
        dynamicObject.set("endorsetype", "transfer");
        dynamicObject.set("endorseistransfer", draft.getBoolean("istransfer"));
        dynamicObject.set("signdate", tradeBill.getDate("bizfinishdate"));
        dynamicObject.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
        String payeeTypeText = tradeBill.getString("payeetypetext");
        if ("other".equals(payeeTypeText)) {
            dynamicObject.set("opponentname", tradeBill.getString("beendorsortext"));
        } else {
            dynamicObject.set("opponentname", tradeBill.getDynamicObject("beendorsor").getString("name"));
        }
    }

    /**
     * Appends a discount history row in the same sub-bill-or-draft way as the endorsement and
     * pledge versions.
     */
    private void genNoteDiscountInfo(DynamicObject tradeBill, DynamicObject entry, Map<String, DynamicObject> subBillIdAndDyMap) {
        long draftId = entry.getDynamicObject("draftbill").getLong("id");
        String billno = tradeBill.getString("billno");
        DynamicObject draft = TmcDataServiceHelper.loadSingle(draftId, "cdm_receivablebill");
        String draftBillStatus = draft.getString("draftbillstatus");
        String draftBillno = draft.getString("billno");
        logger.info("discount trade bill billno is:" + billno + "and draft billno:" + draftBillno + " draftBillStatus is:" + draftBillStatus);
        DynamicObjectCollection dynamicObjectCollection = draft.getDynamicObjectCollection("endorseentry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();
        String keyStr = draftId + "_" + tradeBill.getLong("id");
        DynamicObject subBill = subBillIdAndDyMap.get(keyStr);
        if (EmptyUtil.isNoEmpty(subBill)) {
            DynamicObjectCollection subBilllEndorseentrys = subBill.getDynamicObjectCollection("endorseentry");
            DynamicObject endorseDy = subBilllEndorseentrys.addNew();
            setDiscountEndorseDy(tradeBill, draft, endorseDy);
            TmcDataServiceHelper.save(new DynamicObject[]{subBill});
        } else {
            setDiscountEndorseDy(tradeBill, draft, dynamicObject);
            TmcDataServiceHelper.save(new DynamicObject[]{draft});
        }
    }

    /**
     * Unlike the endorsement and pledge rows, the sign date comes from bizdate, and the
     * counterpart is always the recbody record's name.
     */
    private void setDiscountEndorseDy(DynamicObject tradeBill, DynamicObject draft, DynamicObject dynamicObject) {
        dynamicObject.set("endorsetype", "notediscount");
        dynamicObject.set("endorseistransfer", draft.getBoolean("istransfer"));
        dynamicObject.set("signdate", tradeBill.getDate("bizdate"));
        dynamicObject.set("initiatorname", tradeBill.getDynamicObject("company").getString("name"));
        dynamicObject.set("opponentname", tradeBill.getDynamicObject("recbody").getString("name"));
    }

    /**
    * 退票时将票据状态还原为已登记并执行入池操作
    */
   private void setRecDraftBillStatusIntoPool(DynamicObject tradeBill, Object[] recBillIds) {
        String  draftType = tradeBill.getString("tradetype");
        //退票进行入池处理
        if (DraftTradeTypeEnum.REFUND.getValue().equals(draftType)) {
            DynamicObject[] recBills = TmcDataServiceHelper.load(recBillIds, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            if (recBillIds.length<=0) return;
            for (DynamicObject recBill :
                    recBills) {
                recBill.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
            }
            SaveServiceHelper.save(recBills);
            TmcOperateServiceHelper.execOperate("intopool", "cdm_receivablebill", recBills, OperateOption.create());
        }
    }



    /**
     * Pushes split bills to receivables or payables. On failure it deletes the targets already
     * created, with validation skipped, and logs any that could not be deleted; it does not throw,
     * so the confirmation continues.
     */
    private void pushSplitBill(DynamicObject tradeBill, boolean isRec) {
        String opKey = SPLITPUSHRECBILL;
        String entityName = "cdm_receivablebill";
        if (!isRec) {
            opKey = SPLITPUSHPAYCBILL;
            entityName = "cdm_payablebill";
        }
        OperateOption operateOption = OperateOption.create();
        OperationResult result = TmcOperateServiceHelper.execOperate(opKey, "cdm_drafttradebill",
                new DynamicObject[]{tradeBill}, operateOption);
        if (!result.isSuccess()) {
            // 删除保存失败及错误的记录，其实接口报错的时候都回滚了。仅保存成功的删除即可
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore", "1");//跳过校验

                OperationResult deleteResult = TmcOperateServiceHelper.execOperateWithoutThrow("delete", entityName, successPkIds.toArray(), option);
                if (!deleteResult.isSuccess()) {
                    successPkIds.removeAll(deleteResult.getSuccessPkIds());
                    logger.error(String.format("拆分下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString()));
                }
            }
            String errMsg = TmcOperateServiceHelper.decodeErrorMsg(result);
        }
    }

    /**
     * Releases surety deposits used in a payoff. Each deposit row maps its surety bill id to the
     * deduct amount; each surety bill is pushed to a release bill through a fixed rule, given that
     * amount and releasesource "repay", then saved and linked to the trade bill. Any exception,
     * including a repeated surety bill in toMap, is only logged.
     */
    private void pushGmDepositBill(DynamicObject tradeBill) {
        try {
            DynamicObjectCollection depositentry = tradeBill.getDynamicObjectCollection("depositentry");
            if (EmptyUtil.isNoEmpty(depositentry)) {
                Map<Long, BigDecimal> suretyIdAndAmountMap = depositentry.stream().collect(Collectors.toMap(x -> x.getDynamicObject("dpbillno").getLong("id"), x -> x.getBigDecimal("dpdeductamount")));
                Set<Long> dpbillnoIdList = suretyIdAndAmountMap.keySet();
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("fbd_suretybill");
                DynamicObject[] suretyBills = TmcDataServiceHelper.load(dpbillnoIdList.toArray(), type);
                List<DynamicObject> suretyreleaseList = new ArrayList<DynamicObject>();
                Set<Long> suretyreleaseSet = new HashSet<>();
                for (DynamicObject suretyBill : suretyBills) {
                    DynamicObject[] suretyreleaseBills = BotpHelper.pushByRule(suretyBill, "fbd_suretyreleasebill", "1479721355086895104");
                    if (EmptyUtil.isNoEmpty(suretyreleaseBills)) {
                        DynamicObject suretyreleaseBill = suretyreleaseBills[0];
                        suretyreleaseBill.set("amount", suretyIdAndAmountMap.get(suretyBill.getLong("id")));
                        suretyreleaseBill.set("releasesource", "repay");
                        suretyreleaseList.add(suretyreleaseBill);
                        suretyreleaseSet.add(suretyreleaseBill.getLong("id"));
                    }
                }
                TmcDataServiceHelper.save(suretyreleaseList.toArray(new DynamicObject[0]));
                // 建立票据交易单与保证金释放单的关系
                BotpHelper.saveRelation("cdm_drafttradebill", tradeBill.getLong("id"), "fbd_suretyreleasebill", suretyreleaseSet);
            }
        } catch (Exception exception) {
            logger.error("push deposit bill has Exception:", exception);
        }
    }

    /**
     * Pushes the interest pay bill for one trade bill and cleans up created pay bills on failure
     * the same way as the split push; it does not throw on failure.
     */
    private void pushPayInterestBill(DynamicObject tradeBill) {
        String opKey = PAYINTERESTPUSH;
        String entityName = "cas_paybill";
        OperateOption operateOption = OperateOption.create();
        OperationResult result = TmcOperateServiceHelper.execOperate(opKey, "cdm_drafttradebill",
                new DynamicObject[]{tradeBill}, operateOption);
        if (!result.isSuccess()) {
            // 删除保存失败及错误的记录，其实接口报错的时候都回滚了。仅保存成功的删除即可
            List<Object> successPkIds = result.getSuccessPkIds();
            if (successPkIds.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("cdm_drafttradebill_ignore", "1");//跳过校验
                OperationResult deleteResult = TmcOperateServiceHelper.execOperateWithoutThrow("delete", entityName, successPkIds.toArray(), option);
                if (!deleteResult.isSuccess()) {
                    successPkIds.removeAll(deleteResult.getSuccessPkIds());
                    logger.error(String.format("买方付息下游单据删除失败: [%s], ID: %s", entityName, successPkIds.toString()));
                }
            }
        }
    }

    /**
     * 根据交易类型更新电子操作状态
     */
    public String setBillEleStatus(String tradeType) {
        String eleStatus = "";
        switch (tradeType) {
            case "endorse":
                //背书
                eleStatus = "recitesigned";
                break;
            case "pledge":
                //质押
                eleStatus = "pledgesigned";
                break;
            case "rlspledge":
                //质押解除
                eleStatus = "releaseofedgsigned";
                break;
            case "discount":
                //贴现
                eleStatus = "notediscountsigned";
                break;
            case "collect":
                //收款贴现
                eleStatus = "paymentsigned";
                break;
            default:
                break;
        }
        return eleStatus;
    }

}
