/*
 * Builds new, unsaved electronic draft objects from bank query data. The entity name and
 * receive/pay type are fixed per instance, so the receivable singleton and the payable subclass
 * share all the logic. For each draft, the company is taken from the bank account whose number
 * equals the queried account, the amount is parsed from text and the query status is stored. The
 * remaining interface fields are then filled by newEleInterfaceFields, and only after that is the
 * initial subrange copied.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillCreator;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;

/**
 * 由银行查询结果生成应收电票（cdm_electronicbill）；应付电票见其子类
 */
public class EleDraftBillCreator implements IEleDraftBillCreator<DraftBillInfo> {

    /**
     * Receivable singleton; the protected constructor lets EleDraftPayBillCreator reuse the logic
     * with another entity.
     */
    private static final EleDraftBillCreator INSTANCE = new EleDraftBillCreator("cdm_electronicbill", ReceivePayTypeEnum.RECEIVEBILL);

    private final String entity;

    private final ReceivePayTypeEnum rpType;

    protected EleDraftBillCreator(String entity, ReceivePayTypeEnum rpType) {
        this.entity = entity;
        this.rpType = rpType;
    }

    public static EleDraftBillCreator getInstance() {
        return INSTANCE;
    }

    /**
     * @param acctNo     查询账号
     * @param status     查询的票据状态
     * @param bizSubType 查询类别
     */
    @Override
    public List<DynamicObject> createDraftBill(List<DraftBillInfo> draftBillDataList, String acctNo, String status, String bizSubType) {
        // Builds one bill per input entry in input order; an empty input gives an empty list.
        List<DynamicObject> bills = new ArrayList<>(draftBillDataList.size());
        for (DraftBillInfo draftBillInfo : draftBillDataList) {
            DynamicObject bill = createDraftBill(draftBillInfo, acctNo, status);
            // The query category is set only by this batch variant, not by the single-bill method.
            bill.set("querydrafttype", bizSubType);
            bills.add(bill);
        }
        return bills;
    }

    @Override
    public DynamicObject createDraftBill(DraftBillInfo draftBillData, String acctNo, String status) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // Loads the account again for every bill, even when all bills share one acctNo.
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,company",
                new QFilter[]{new QFilter("number", "=", acctNo)});
        bill.set("billno", draftBillData.getNoteNo());
        bill.set("rptype", rpType.getValue());
        bill.set("conectno", acctNo);
        // When no account matches, the company stays empty.
        bill.set("company", account == null ? null : account.getDynamicObject("company"));
        // An empty or null amount becomes zero; non-numeric text makes the BigDecimal constructor
        // throw NumberFormatException.
        bill.set("amount", StringUtils.isEmpty(draftBillData.getAmount()) ? BigDecimal.ZERO : new BigDecimal(draftBillData.getAmount()));
        bill.set("notestatus", draftBillData.getNoteStatus());
        bill.set("ticketstatus", status);
        bill.set("isnewecds", draftBillData.getIsNewECDS());
        bill.set("createtime", new Date());
        newEleInterfaceFields(bill, draftBillData);
        // Must follow newEleInterfaceFields so that initsubrange copies whatever subrange that
        // call left on the bill.
        bill.set("initsubrange", bill.getString("subrange"));
        return bill;
    }
}
