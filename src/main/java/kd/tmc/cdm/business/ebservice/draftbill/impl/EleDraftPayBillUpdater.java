/*
 * Updates payable electronic drafts through one shared instance. Query and transaction results are
 * passed straight to the receivable updater, so both kinds of draft get the same field changes for
 * them. Only sync data takes its own path, through newEleInterfaceFields with the payable sync
 * detail.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillUpdater;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncDetail;

/**
 * 按银行的查询、交易、同步结果更新应付电票；查询与交易结果的处理同应收电票
 */
public class EleDraftPayBillUpdater implements IEleDraftBillUpdater<DraftBillInfo, NoteResult, DraftPayBillSyncDetail> {

    private static final EleDraftPayBillUpdater INSTANCE = new EleDraftPayBillUpdater();

    public static EleDraftPayBillUpdater getInstance() {
        return INSTANCE;
    }

    @Override
    public void queryUpdate(DynamicObject eleDraftBill, DraftBillInfo queryData, String acctNo, String bizSubType) {
        EleDraftBillUpdater.getInstance().queryUpdate(eleDraftBill, queryData, acctNo, bizSubType);
    }

    @Override
    public void operateUpdate(DynamicObject eleDraftBill, NoteResult operateData) {
        EleDraftBillUpdater.getInstance().operateUpdate(eleDraftBill, operateData);
    }

    @Override
    public void syncUpdate(DynamicObject eleDraftBill, DraftPayBillSyncDetail syncData) {
        // Unlike the receivable updater, no ebstatus is written from the sync data here.
        newEleInterfaceFields(eleDraftBill, null, syncData);
    }
}
