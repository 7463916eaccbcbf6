/*
 * Submits the electronic drafts behind a trade bill's entries to the bank. The trade type is
 * mapped to a draft operation once. For each entry, the electronic bill named by the entry draft's
 * sourcebillid is loaded, given the trade type, trade bill id, amount and counterparty, saved, and
 * its id is collected. All collected ids then go to the bank facade in one draftBillOp call. The
 * returned list holds the error results for skipped entries first, followed by the bank's results.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 业务处理单提交电票
 */
public class ElcManagerImpl {

    /**
     * 业务处理单的应收票据对应的电票写入交易信息，并按交易类型提交银行；返回每张电票的银行处理结果
     */
    public List<NoteResult> draftTradeBillToEleRecBill(DynamicObject tradeBill) {
        // op is null for any trade type other than the four mapped ones, and then every entry is
        // skipped with an error.
        ElcDraftBillOpEnum op = getOp(tradeBill.getString("tradetype"));
        List<Long> eleBillIds = new ArrayList<>(8);
        List<NoteResult> results = new ArrayList<>(8);
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            // No draft, or a sourcebillid of 0, means nothing is loaded and there is no electronic
            // bill.
            DynamicObject eleBill = draft == null || draft.getLong("sourcebillid") == 0L ? null
                    : BusinessDataServiceHelper.loadSingle(draft.getLong("sourcebillid"), "cdm_electronicbill");
            if (eleBill == null || op == null) {
                NoteResult result = new NoteResult();
                result.setBillId(eleBill == null ? 0L : eleBill.getLong("id"));
                result.setStatusCode(EBResultStatusCode.ERROR);
                // A missing electronic bill takes precedence over an unsupported trade type in the
                // message, and its result carries bill id 0.
                result.setErrMsg(eleBill == null ? "票据没有对应的电票" : "交易类型不能提交电票");
                results.add(result);
                continue;
            }
            eleBill.set("tradetype", op.getValue());
            eleBill.set("tradebillid", tradeBill.getLong("id"));
            eleBill.set("tradeamount", entry.getBigDecimal("billamt"));
            eleBill.set("oppaccount", tradeBill.getString("beendorsoracctext"));
            eleBill.set("oppname", tradeBill.getString("beendorsortext"));
            // Each bill is saved on its own, so the trade fields are stored before any bank call
            // is made.
            SaveServiceHelper.save(new DynamicObject[]{eleBill});
            eleBillIds.add(eleBill.getLong("id"));
        }
        if (!eleBillIds.isEmpty()) {
            // op cannot be null here because ids are only collected after the op null check; with
            // no ids the bank is not called.
            results.addAll(EBServiceFacadeFactory.getBankService().draftBillOp(op.getValue(), eleBillIds));
        }
        return results;
    }

    /**
     * Compares from the enum side, so a null trade type simply returns null.
     */
    private static ElcDraftBillOpEnum getOp(String tradeType) {
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
            return ElcDraftBillOpEnum.NOTEENDORSE;
        } else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
            return ElcDraftBillOpEnum.NOTEDISCOUNT;
        } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
            return ElcDraftBillOpEnum.PLEDGENOTE;
        } else if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
            return ElcDraftBillOpEnum.PRESENTPAYMENT;
        }
        return null;
    }
}
