/*
 * Applies an audited status-change document to the electronic draft it points at. Then, when the
 * bank status is success, it books that draft into a payable or receivable bill and writes the
 * business finish date onto downstream bills. process handles each document under a mutex keyed by
 * its source id. It copies the first entry's non-empty "after" statuses onto the loaded draft and
 * saves it. On bank success it either stores a payable bill or splits the draft's range and stores
 * a receivable bill, linking the result back. afterProcess reloads the draft and follows that link
 * to set the finish date.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 电票银企联状态变更审核
 */
public class EleEbStatusChangeAuditService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(EleEbStatusChangeAuditService.class);

    /**
     * Operation name used with the source id and "cdm_electronicbill" as the mutex key; request
     * and release must pass the same triple or the lock is never freed.
     */
    private static final String OP_DRAFTSYNC = "draftSync";

    @Override
    public List<String> getSelector() {
        // The entry fields listed here hold the before and after statuses that process and
        // afterProcess read from the first entry row.
        List<String> sic = new ArrayList<>();
        sic.add("sourceid");
        sic.add("sourcetype");
        sic.add("billno");
        sic.add("company");
        sic.add("entryentity.bankmsg");
        sic.add("entryentity.tradetype");
        sic.add("entryentity.ebstatus");
        sic.add("entryentity.ticketstatus");
        sic.add("entryentity.afterebstatus");
        sic.add("entryentity.afterticketstatus");
        sic.add("entryentity.operatestatus");
        sic.add("entryentity.afternotestatus");
        sic.add("entryentity.aftercirstatus");
        sic.add("entryentity.bizfinishdate");

        return sic;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject data : dynamicObjects) {
            DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
            Object sourceId = data.get("sourceid");
            String sourceType = data.getString("sourcetype");
            // When the lock is not granted, the document is skipped with no error, and its entry
            // keeps its current operatestatus.
            boolean isLock = MutexServiceHelper.request(sourceId.toString(), "cdm_electronicbill", OP_DRAFTSYNC);
            if (isLock){
                try {
                    DynamicObject electBill = TmcDataServiceHelper.loadSingle(sourceId, sourceType);

                    // Only entry row 0 is read. An empty entry collection throws here, inside the
                    // try, so it surfaces as the wrapped business exception below.
                    if (StringUtils.isNotEmpty(entryEntity.get(0).getString("afterebstatus"))){
                        electBill.set("ebstatus",entryEntity.get(0).getString("afterebstatus"));
                    }

                    if (StringUtils.isNotEmpty(entryEntity.get(0).getString("afterticketstatus"))){
                        electBill.set("ticketstatus",entryEntity.get(0).get("afterticketstatus"));
                    }
                    if (StringUtils.isNotEmpty(entryEntity.get(0).getString("afternotestatus"))){
                        electBill.set("notestatus",entryEntity.get(0).get("afternotestatus"));
                    }
                    if (StringUtils.isNotEmpty(entryEntity.get(0).getString("aftercirstatus"))){
                        electBill.set("cirstatus",entryEntity.get(0).get("aftercirstatus"));
                    }
                    // bankmsg is overwritten every time, whether or not any status changed.
                    electBill.set("bankmsg", ResManager.loadKDString("操作状态变更单修改","EleEbStatusChangeAuditService_1",
                            "tmc-cdm-business",new Object[]{}));

                    // The draft is saved before the storage calls, which receive only its id, so
                    // the new status is persisted first.
                    SaveServiceHelper.save(new DynamicObject[]{electBill});
                    // 审核成功，要将电票更新为成功，添加调用电票拆分服务
                    if (EbStatus.BANK_SUCCESS.getName().equals(electBill.getString("ebstatus"))){
                        if ("cdm_electronic_pay_deal".equals(sourceType)){
                            // 电票承兑，生成应付票据
                            PayEleBillStorageService.storage(Collections.singletonList(electBill.getPkValue() == null ? 0 : Long.parseLong(electBill.getPkValue().toString())));
                        }else {
                            // splitBill changes subrange, amount and usedamount in memory; they
                            // are saved before storage, which reads the draft by its id.
                            splitBill(electBill);
                            SaveServiceHelper.save(new DynamicObject[]{electBill});
                            DynamicObject company = electBill.getDynamicObject("company");
                            List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(electBill.getPkValue() == null ? 0 : Long.parseLong(electBill.getPkValue().toString())), company);
                            if (EmptyUtil.isNoEmpty(results)) {
                                StorageResult storageResult = results.get(0);
                                if (storageResult.getSuccess()) {
                                    // Pointing sourceid at the stored bill is what lets
                                    // afterProcess later find the payable, receivable or trade
                                    // bill to update.
                                    electBill.set("sourceid", storageResult.getBillId());
                                    electBill.set("sourcenumber", storageResult.getBillNo());
                                    // “托管签收出票”，自动将入库后的票据托管状态置为“托管”
                                    if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(electBill.getString("tradetype"))){
                                        electBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                                    }
                                    SaveServiceHelper.update(new DynamicObject[]{electBill});
                                }
                            }
                        }

                    }
                    // Marked success only after every step above has finished without an
                    // exception.
                    entryEntity.get(0).set("operatestatus", "success");

                } catch (Exception e) {
                    logger.error(e);

                    // On failure the status-change document is written as it stands, without the
                    // success mark, before the exception aborts the operation. The finally block
                    // still releases the mutex.
                    SaveServiceHelper.update(new DynamicObject[]{data});
                    throw new KDBizException(String.format(ResManager.loadKDString("操作状态变更单审核时写入电票异常：%s",
                            "EleEbStatusChangeAuditService_0",
                            "tmc-cdm-business",new Object[]{}),e.getMessage()));
                }finally {
                    MutexServiceHelper.release(sourceId.toString(), "cdm_electronicbill", OP_DRAFTSYNC);
                }
            }
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Runs after process. It only writes dates and does not take the mutex.
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
            String afterebStatus = entryEntity.get(0).getString("afterebstatus");
            Date bizFinishDate = entryEntity.get(0).getDate("bizfinishdate");
            //状态变更成功将业务完成日期回写到下游单据
            if (StringUtils.equals(afterebStatus, BankReturnStatusEnum.BANK_SUCCESS.getValue()) && !EmptyUtil.isEmpty(bizFinishDate)) {
                Object sourceId = data.get("sourceid");
                String sourceType = data.getString("sourcetype");
                DynamicObject electBill = TmcDataServiceHelper.loadSingle(sourceId, sourceType);
                // A draft whose sourceid is 0 has no stored bill linked to it, so there is nothing
                // downstream to update.
                if (ObjectUtils.isEmpty(electBill.getLong("sourceid")) || electBill.getLong("sourceid") == 0){continue;}
                if ("cdm_electronic_pay_deal".equals(sourceType)){//回写应付票据出票日期
                    // For a pay-deal source, sourceid on the draft identifies the payable bill,
                    // whose issue date receives the finish date.
                    DynamicObject payableBill = TmcDataServiceHelper.loadSingle(electBill.getLong("sourceid"), "cdm_payablebill");
                    payableBill.set("issuedate",bizFinishDate);
                    SaveServiceHelper.update(payableBill);
                } else if ("cdm_electronic_sign_deal".equals(sourceType)){//回写应收票据业务日期
                    DynamicObject receivableBill = TmcDataServiceHelper.loadSingle(electBill.getLong("sourceid"), "cdm_receivablebill");
                    receivableBill.set("bizdate",bizFinishDate);
                    SaveServiceHelper.update(receivableBill);
                }else if ("cdm_electronic_rec_deal".equals(sourceType)){//回写票据交易单业务完成日期
                    // For a rec-deal source, every draft trade bill whose entries reference the
                    // linked draft bill id gets the finish date. If none match, the update
                    // receives an empty array.
                    QFilter draftbillIdFilter = new QFilter("entrys.draftbill.id", "=", electBill.getLong("sourceid"));
                    DynamicObject[] drafttradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id,bizfinishdate", new QFilter[]{draftbillIdFilter});
                    for (DynamicObject dynamicObject : drafttradeBills) {
                        dynamicObject.set("bizfinishdate",bizFinishDate);
                    }
                    SaveServiceHelper.update(drafttradeBills);
                }
            }
        }
    }

    /**
     * Splits a draft when the amount actually paid (locamt) is less than its face amount. Worked
     * example: subrange "1-100000" for face amount 1000.00 and locamt 300.00 gives start 1 + 30000
     * = 30001. With initsubrange "1-100000" the new subrange is "30001-100000". Amount becomes
     * (100000 - 30001 + 1) * 0.01 = 700.00, and usedamount grows by 300.00. Within this file it is
     * called only after the bank-success check.
     */
    private void splitBill(DynamicObject eleRecBill){
        BigDecimal amount = eleRecBill.getBigDecimal("amount");
        BigDecimal locAmt = eleRecBill.getBigDecimal("locamt");
        String ebStatus = eleRecBill.getString("ebstatus");
        // 实付金额不等于票面金额，并且银企联状态为成功或者失败
        if (locAmt != null && amount.compareTo(locAmt) != 0
                && (EbStatus.BANK_SUCCESS.getName().equals(ebStatus) || EbStatus.BANK_FAIL.getName().equals(ebStatus)) ){
            // 起始流水 = 原起始流水 + 实付金额换算成以分为单位
            String usedEleBill =  eleRecBill.getString("subrange");
            // Precondition: subrange has the form "start-end". locamt is converted to cents with
            // longValue, which drops any fraction of a cent. The start number is parsed as a long.
            String startFlag = String.valueOf(Long.parseLong(usedEleBill.substring(0, usedEleBill.indexOf("-")))+locAmt.multiply(BigDecimal.valueOf(100)).longValue());
            // 截止流水 = 原结束止编号
            String initSubRange = eleRecBill.getString("initsubrange");
            // The end is taken from initsubrange, not subrange, so the split range always runs to
            // the draft's original end number.
            String endFlag = initSubRange.substring(initSubRange.indexOf("-")+1);
            String subEleBill = startFlag+"-"+endFlag;
            // 将原流水号转换为拆分后的流水区间
            eleRecBill.set("subrange",subEleBill);
            // 拆分后金额=票据区间
            if (StringUtils.isNotEmpty(subEleBill)){
                // If the helper returns null, subrange has already been changed but amount and
                // usedamount stay as they were.
                Pair<Long, Long> rangeLong = EleDraftHelper.tranSubRangeToLeftRight(subEleBill);
                if (rangeLong != null){
                    long subBillStartFlag = rangeLong.getLeft();
                    long subBillEndFlag = rangeLong.getRight();
                    // Each range unit is one cent, so the unit count with a scale of 2 gives the
                    // exact amount.
                    // 拆分后金额=票据区间计算出的金额
                    eleRecBill.set("amount", BigDecimal.valueOf(subBillEndFlag - subBillStartFlag+1, 2));
                    // 已使用金额=原已使用金额+实际使用金额
                    BigDecimal usedAmount = eleRecBill.getBigDecimal("usedamount");
                    eleRecBill.set("usedamount",usedAmount.add(locAmt));
                }
            }
        }
    }
}
