/*
 * Submits draft trade bills for electronic processing, in three stages over the same instance.
 * process marks each bill, its entries and its linked receivable drafts as handling and sets their
 * electag to "1". It also resets backflag on the electronic deal records the drafts point to, and
 * decides per entry whether the draft must be split. afterProcess asks ElcManagerImpl to produce
 * the electronic bills, then undoes the status changes for entries that failed. onReturnOperation
 * releases the draft mutex locks that process recorded in succLockSet.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.ElcManagerImpl;
import kd.tmc.cdm.business.service.DraftTradeHelper;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 提交 电子票据业务操作类
 */

public class TradeBillSubmitEleService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillSubmitEleService.class);

    /**
     * Lock group name passed to MutexServiceHelper.batchRelease in onReturnOperation.
     */
    public static final String BILLTYPE = "draw";

    /**
     * Draft ids whose locks succeeded, filled at the start of process and cleared in
     * onReturnOperation, so both calls must run on the same instance.
     */
    private List<String> succLockSet = new ArrayList<>();

    @Override
    public List<String> getSelector() {
        // Extends the base field list with head fields, the entrys collection and two
        // discountentry subfields given by dotted path, so they are loaded on each data entity
        // before process runs.
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("entrys");
        selector.add("billno");
        selector.add("tradetype");//业务类型
        selector.add("electag");
        selector.add("draftbilltranstatus");

        selector.add("beendorsortext");
        selector.add("beendorsor");
        selector.add("transtatus");
        selector.add("bizdate");
        selector.add("beendorsortext");
        selector.add("beendorsor");
        selector.add("bankacct");
        selector.add("bankcode");
        selector.add("bank");
        selector.add("rate");
        selector.add("discount_days");
        selector.add("interestday");
        selector.add("pledgeetype");
        selector.add("pledgeeaccounttext");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeeopenbanknumber");
        selector.add("pledgeenddate");
        selector.add("pledgeetypebase");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("pledgeebase");
        selector.add("description");
        selector.add("busicontractno");
        selector.add("remarks");

        selector.add("ispaybyagree");
        selector.add("agreerate");
        selector.add("isonlinecalc");

        selector.add("billamt");
        selector.add("currency");
        selector.add("draftbill");
        selector.add("isneedsplit");
        selector.add("isrepaygen");
        selector.add("billlogid");
        selector.add("discountentry");

        selector.add("recbody");
        selector.add("bankaccount");
        selector.add("recbodyname");
        selector.add("dis_selectbillid");

        selector.add("discountentry.dis_interest");
        selector.add("discountentry.dis_owninterest_bank");
        selector.add("discount_interest");
        selector.add("owndiscountinterest");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("TradeBillSubmitEleService.process dataEntities billNos that:" + Arrays.toString(Arrays.stream(dataEntities).map(o -> o.getString("billno")).toArray()));
        // Computed once for the whole batch before any bill is touched; onReturnOperation releases
        // exactly these ids.
        this.succLockSet = DraftTradeHelper.getSuccLockDraftIdSet(dataEntities);
        for (DynamicObject data : dataEntities) {
            // 票据互斥
            LockDraftHelper.reCallAddLog(data);

            // These drafts are saved right away for each bill, before the bill heads, which are
            // saved together after the loop.
            DynamicObject[] receivableBillArr = TradeBillHelper.getDraftArrByTradeBillArr2(new DynamicObject[]{data});
            for (DynamicObject receivableBill : receivableBillArr) {
                receivableBill.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
                receivableBill.set("electag", "1");
            }
            logger.info("TradeBillSubmitEleService.process receivableBillArr length:" + receivableBillArr.length);
            SaveServiceHelper.save(receivableBillArr);

            //清理空的电票单
            Object[] electBillIds = Arrays.stream(receivableBillArr).filter(e -> !ObjectUtils.isEmpty(e.get("sourcebillid")) && e.getLong("sourcebillid") > 0)
                    .map(e -> e.getLong("sourcebillid")).toArray();
            // Only drafts whose sourcebillid is present and above zero contribute, so a draft with
            // sourcebillid 0 leaves no deal record to update.
            if (electBillIds.length > 0) {
                DynamicObject[] electBillArray = TmcDataServiceHelper.load(electBillIds
                        , EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
                for (DynamicObject dynamicObject : electBillArray) {
                    dynamicObject.set("backflag", "0");
                }
                SaveServiceHelper.save(electBillArray);
                logger.info("TradeBillSubmitEleService.process clean empty electBillIds:" + Arrays.toString(Arrays.stream(electBillArray).map(DataEntityBase::getPkValue).toArray()));
            }

            // The head gets the same handling status as its drafts but is only persisted by the
            // batch save after the loop.
            data.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
            data.set("electag", "1");

            DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryList) {
                entry.set("transtatus", DraftTranStatusEnum.HANDLEING.getValue());
                // Drafts are fetched again for every entry and keyed by id; Collectors.toMap
                // throws if two drafts share an id, and each entry's draftbill must appear in this
                // map for newDraft to be non-null.
                DynamicObject[] draftArr = TradeBillHelper.getDraftArrByTradeBillArr(new DynamicObject[]{data});
                Map<Long, DynamicObject> idAndbillMap = Arrays.stream(draftArr).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

                DynamicObject draft = entry.getDynamicObject("draftbill");
                long draftBillId = draft.getLong("id");
                DynamicObject newDraft = idAndbillMap.get(draftBillId);
                BigDecimal usedAmount = newDraft.getBigDecimal("usedamount");
                BigDecimal originalsubbillamount = newDraft.getBigDecimal("originalsubbillamount");
                BigDecimal billamt = entry.getBigDecimal("billamt");
                // The entry uses up the rest of the draft when original amount equals entry amount
                // plus amount already used. For example, original 1000 with 600 used and entry 400
                // gives no split, while entry 300 gives a split. compareTo ignores scale, so
                // 1000.00 equals 1000.
                boolean isRemainBill = originalsubbillamount.compareTo(billamt.add(usedAmount)) == 0;
                if (isRemainBill) {
                    entry.set("isneedsplit", false);
                } else {
                    entry.set("isneedsplit", true);
                }
            }
        }
        // One save writes every head together with the entry transtatus and isneedsplit values set
        // above.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("提交电票afterProcess执行。");
        super.afterProcess(dataEntities);
        try {
            //回滚的list
            List<NoteResult> rollbackNotes = new ArrayList<>(4);
            // Errors of every bill that failed on all its entries, so a later one keeps the
            // messages of those before it.
            List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(4);
            for (DynamicObject data : dataEntities) {
                DynamicObjectCollection dynamicObjects = data.getDynamicObjectCollection("entrys");
                ElcManagerImpl elcManager = new ElcManagerImpl();
                // 票据处理，包含电票单据生成
                List<NoteResult> noteResults = elcManager.draftTradeBillToEleRecBill(data);
                // A result counts as failed when its status code name is anything other than
                // "SUCCESS".
                List<NoteResult> rollbackList = noteResults.stream()
                        .filter(o -> !o.getStatusCode().name().equals("SUCCESS"))
                        .collect(Collectors.toList());
                // The head is rolled back only when the failure count equals the entry count. With
                // 3 entries and 3 failures the head is reset and the operation fails. With 2
                // failures the head stays handling, and only the failed drafts are reset below.
                if (dynamicObjects.size() == rollbackList.size()) {
                    rollbackHead(data);
                    // Clears the success ids for the whole operation, not only for this bill.
                    operationResult.setSuccessPkIds(Collections.emptyList());
                    operationResult.setSuccess(false);
                    for (NoteResult noteResult : rollbackList) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setMessage(noteResult.getBillId() + ":" + noteResult.getErrMsg());
                        operateErrorInfoList.add(operateErrorInfo);
                    }
                    operationResult.setAllErrorInfo(operateErrorInfoList);
                }
                rollbackNotes.addAll(rollbackList);
            }
            //更新状态
            QFilter qFilter = new QFilter("id", "in", rollbackNotes.stream().map(NoteResult::getBillId).collect(Collectors.toList()));
            DynamicObject[] electBills = TmcDataServiceHelper.load("cdm_electronicbill", "id,sourceid", new QFilter[]{qFilter});
            Object[] draftBillIds = Arrays.stream(electBills).filter(o -> !ObjectUtils.isEmpty(o.get("sourceid"))).map(o -> o.get("sourceid")).toArray();
            if (draftBillIds.length > 0) {
                //票据状态回滚
                rollbackEntity(draftBillIds);
            }
        } catch (Exception e) {
            // Logged and rethrown, so the operation still fails with the original exception.
            logger.error(e);
            throw e;
        }
        logger.info("提交电票afterProcess执行完成。");
    }

    /**
     * 回滚数据
     *
     * @param data 待处理数据
     */
    private static void rollbackHead(DynamicObject data) {
        // Returns without saving when data is null or empty.
        if (ObjectUtils.isEmpty(data)) {
            return;
        }
        // Undoes what process set on the head and entries, using an empty string for the status
        // and "0" for electag, and saves this bill on its own.
        data.set("draftbilltranstatus", "");
        data.set("electag", "0");
        DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entryList) {
            entry.set("transtatus", "");
        }
        SaveServiceHelper.save(new DynamicObject[]{data});

    }

    /**
     * 处理回滚,更改票据的单据状态
     *
     * @param pkValues 票据id
     */
    private static void rollbackEntity(Object[] pkValues) {
        // Returns when no draft ids were found, which is the case when no failed bill has a
        // sourceid.
        if (ArrayUtils.isEmpty(pkValues)) {
            return;
        }
        // Drafts are loaded as cdm_draftbillf7 and given the same empty status and "0" electag
        // that rollbackHead gives the head.
        DynamicObject[] draftArr = TmcDataServiceHelper.load(pkValues,
                EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        for (DynamicObject dynamicObject : draftArr) {
            dynamicObject.set("draftbilltranstatus", "");
            dynamicObject.set("electag", "0");
        }
        SaveServiceHelper.save(draftArr);
    }

    @Override
    public void onReturnOperation(IOperationResult operationResult) throws KDException {
        super.onReturnOperation(operationResult);
        logger.info("TradeBillSubmitEleService onReturnOperation start");
        // An empty set means process recorded no locks, so there is nothing to release.
        if (CollectionUtils.isEmpty(this.succLockSet)) {
            logger.info("TradeBillSubmitEleService succLockSet is null");
            return;
        }
        try {
            logger.info("release lock：" + JSON.toJSONString(succLockSet));
            // A release error is turned into a KDBizException; the finally block still empties the
            // set, so a reused instance cannot release the same ids twice.
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(this.succLockSet, "tmc-cdm-business", BILLTYPE);
            logger.info("releaseResultMap is:{}", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e) {
            logger.error("release lock is:", e);
            throw new KDBizException(ResManager.loadKDString("释放互斥锁失败", "ReceivErrorCode_31", "tmc-cdm-business", new Object[0]));
        } finally {
            this.succLockSet.clear();
        }

    }
}
