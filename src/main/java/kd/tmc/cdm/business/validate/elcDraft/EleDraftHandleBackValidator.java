/*
 * Checks whether each electronic draft record may be handed back, and adds an error message to
 * each record that may not. getSelector lists the fields that validate reads. Each record runs
 * through one if/else chain, so it gets at most one message. Records with grdbag set are judged by
 * bank result, note status, circulation status and trade type. All other records are judged by
 * bank result, ticket status and trade type.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class EleDraftHandleBackValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("basedraftbillno");
        sic.add("sourcebillid");
        sic.add("ticketstatus");
        sic.add("ebstatus");
        sic.add("backflag");
        sic.add("tradetype");
        sic.add("notestatus");
        sic.add("cirstatus");
        sic.add("grdbag");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 当前选中的交易流水号对应的票据状态
            String ticketStatus = dataEntity.getString("ticketstatus");
            String noteStatus = dataEntity.getString("notestatus");
            String cirStatus = dataEntity.getString("cirstatus");
            boolean grdBag = dataEntity.getBoolean("grdbag");

            String ebStatus = dataEntity.getString("ebstatus");
            String tradeType = dataEntity.getString("tradetype");
            // Order matters here. A record already handed back is rejected first, and a
            // remit-acceptance trade second. Their messages replace the status checks below, which
            // then never run for that record.
            if (dataEntity.getBoolean("backflag")) {
                addMessage(extendedDataEntity, ResManager.loadKDString("不允许重复打回", "EleDraftHandleBackValidator_2", "tmc-cdm-business", new Object[0])
                        , ErrorLevel.Error);
            }else if (ElcDraftBillOpEnum.REMITACCEPT.getValue().equals(tradeType)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("提示承兑的票据不允许打回", "EleDraftHandleBackValidator_3", "tmc-cdm-business", new Object[0])
                        , ErrorLevel.Error);
            }else if (grdBag) {
                // A grdbag record passes if any one of these holds: bank result is BANK_FAIL, note
                // status is CS05, circulation status is TF0501, or trade type is NOTECANCLE. For
                // example, ebstatus BANK_FAIL passes whatever the other fields hold. A null field
                // simply fails its equals comparison.
                if (!EbStatus.BANK_FAIL.getName().equals(ebStatus) && !EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus)
                        && !EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)
                        && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
                    addMessage(extendedDataEntity, ResManager.loadKDString("非交易失败且非已作废且非撤销操作的票据不允许打回", "EleDraftHandleBackValidator_1", "tmc-cdm-business", new Object[0])
                            , ErrorLevel.Error);
                }
            } else {
                // 当前选中的交易流水号对应的票据状态
                EleDraftBillStatusEnum ticStatusEnum = EleDraftBillStatusEnum.getByValue(ticketStatus);
                // 非交易失败且非已作废且非撤销操作
                if (!EbStatus.BANK_FAIL.getName().equals(ebStatus) && ticStatusEnum != EleDraftBillStatusEnum.DESTROY
                        && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
                    // A record without grdbag passes only if its bank result is BANK_FAIL, its
                    // ticket status maps to DESTROY, or its trade type is NOTECANCLE. Note and
                    // circulation status are not consulted on this path.
                    addMessage(extendedDataEntity, ResManager.loadKDString("非交易失败且非已作废且非撤销操作的票据不允许打回", "EleDraftHandleBackValidator_1", "tmc-cdm-business", new Object[0])
                            , ErrorLevel.Error);
                }
            }
        }
    }
}
