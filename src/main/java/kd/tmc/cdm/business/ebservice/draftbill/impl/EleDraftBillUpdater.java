/*
 * Updates existing electronic draft objects from three kinds of bank answers without saving them.
 * Query data refreshes the amount, note status and category; a transaction result sets ebstatus
 * and ebresult; sync data sets ebstatus. Query and sync updates both end in newEleInterfaceFields,
 * with the other argument passed as null. One shared instance serves every caller, and the payable
 * updater delegates query and transaction handling here.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillUpdater;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 按银行的查询、交易、同步结果更新应收电票
 */
public class EleDraftBillUpdater implements IEleDraftBillUpdater<DraftBillInfo, NoteResult, DraftBillSyncDetail> {

    private static final EleDraftBillUpdater INSTANCE = new EleDraftBillUpdater();

    public static EleDraftBillUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * @param acctNo     查询账号
     * @param bizSubType 查询类别
     */
    @Override
    public void queryUpdate(DynamicObject eleDraftBill, DraftBillInfo queryData, String acctNo, String bizSubType) {
        // Unlike the creator, an empty amount keeps the current value instead of writing zero.
        if (StringUtils.isNotEmpty(queryData.getAmount())) {
            eleDraftBill.set("amount", new BigDecimal(queryData.getAmount()));
        }
        eleDraftBill.set("notestatus", queryData.getNoteStatus());
        eleDraftBill.set("querydrafttype", bizSubType);
        newEleInterfaceFields(eleDraftBill, queryData, null);
    }

    @Override
    public void operateUpdate(DynamicObject eleDraftBill, NoteResult operateData) {
        boolean success = EBResultStatusCode.SUCCESS == operateData.getStatusCode();
        // Only SUCCESS maps to BANK_SUCCESS; ERROR, ROLLBACK and any other code map to BANK_FAIL.
        eleDraftBill.set("ebstatus", success ? EbStatus.BANK_SUCCESS.getName() : EbStatus.BANK_FAIL.getName());
        // The message is written for successes too, so an earlier message is replaced, possibly by
        // null.
        eleDraftBill.set("ebresult", operateData.getErrMsg());
    }

    @Override
    public void syncUpdate(DynamicObject eleDraftBill, DraftBillSyncDetail syncData) {
        // ebstatus is set before newEleInterfaceFields runs on the sync detail.
        eleDraftBill.set("ebstatus", syncData.getEbStatus());
        newEleInterfaceFields(eleDraftBill, null, syncData);
    }
}
