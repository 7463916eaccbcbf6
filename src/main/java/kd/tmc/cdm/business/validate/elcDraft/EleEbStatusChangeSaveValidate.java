/*
 * Validates a trade status change bill when it is saved, using only the first row of entryentity.
 * Each current status and each after-change status is read from that row, and null is turned into
 * an empty string. Whether the circulation status is empty chooses the rule set. Records with an
 * empty circulation status compare eb status and ticket status; the others compare eb status and
 * note status. In both cases at least one status must change, and the two after-values must not
 * both be empty. The last rule requires a business finish date when the after eb status is bank
 * success. One else-if chain means only the first failing rule is reported.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.BankReturnStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc: 交易状态变更单保存时校验
 */
public class EleEbStatusChangeSaveValidate extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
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
        sic.add("entryentity.bizfinishdate");
        sic.add("entryentity.notestatus");
        sic.add("entryentity.cirstatus");
        sic.add("entryentity.afternotestatus");
        sic.add("entryentity.aftercirstatus");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // Only row 0 of entryentity is read, so the bill must have at least one entry row.
            DynamicObject data = extendedDataEntity.getDataEntity();
            //电票操作状态行信息
            DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
            //电票操作状态行单据状态
            String ebStatus = entryEntity.get(0).getString("ebstatus") == null ? ""
                    : entryEntity.get(0).getString("ebstatus");//电票状态
            // Each string is mapped from null to an empty string. This keeps the equals calls
            // below from hitting null. It also makes an unset after-value equal to an unset
            // current value, so such a pair counts as unchanged.
            String ticketStatus = entryEntity.get(0).getString("ticketstatus") == null ? ""
                    : entryEntity.get(0).getString("ticketstatus");//票据状态
            String noteStatus = entryEntity.get(0).getString("notestatus") == null ? ""
                    : entryEntity.get(0).getString("notestatus");//票交所状态
            String afterEbStatus = entryEntity.get(0).getString("afterebstatus") == null ? ""
                    : entryEntity.get(0).getString("afterebstatus");//修改后电票状态
            String afterTicketStatus = entryEntity.get(0).getString("afterticketstatus") == null ? ""
                    : entryEntity.get(0).getString("afterticketstatus");//修改后票据状态
            // The date is kept as read and may be null. EmptyUtil.isEmpty tests it in the last
            // rule.
            Date bizFinishDate = entryEntity.get(0).getDate("bizfinishdate");
            String cirStatus = entryEntity.get(0).getString("cirstatus") == null ? ""
                    : entryEntity.get(0).getString("cirstatus");//流通状态
            String afterNoteStatus = entryEntity.get(0).getString("afternotestatus") == null ? ""
                    : entryEntity.get(0).getString("afternotestatus");//修改后票交所状态
            //历史票据（流通状态为空）修改时校验
            if (StringUtils.isEmpty(cirStatus) && ebStatus.equals(afterEbStatus) && ticketStatus.equals(afterTicketStatus)) {
                // Rule for records with an empty circulation status: if eb status and ticket
                // status both equal their after-values, nothing was changed and the save is
                // rejected. Example: ebstatus and afterebstatus are both BANK_FAIL, and both
                // ticket statuses are empty.
                addMessage(extendedDataEntity, ResManager.loadKDString("电票操作状态或修改后电票状态(旧)必须至少修改一项", "EleEbStatusChangeSaveValidate_0", "tmc-cdm-business", new Object[0])
                        , ErrorLevel.Error);
            } else if (StringUtils.isEmpty(cirStatus) && StringUtils.isEmpty(afterEbStatus) && StringUtils.isEmpty(afterTicketStatus)) {
                // This rule is reached only if something changed, yet it still rejects a change
                // that clears both after-values. Example: ebstatus BANK_FAIL with afterebstatus
                // empty counts as a change. Because afterticketstatus is also empty, the save
                // fails here.
                addMessage(extendedDataEntity, ResManager.loadKDString("修改后电票操作状态和修改后电票状态(旧)不能同时为空", "EleEbStatusChangeSaveValidate_1", "tmc-cdm-business", new Object[0])
                        , ErrorLevel.Error);
            }
            //票交所（新）票据修改时校验
            else if (StringUtils.isNotEmpty(cirStatus) && ebStatus.equals(afterEbStatus) && noteStatus.equals(afterNoteStatus)) {
                // Records whose circulation status is set compare note status instead of ticket
                // status. Their ticket status does not affect these two rules.
                addMessage(extendedDataEntity, ResManager.loadKDString("电票操作状态或修改后电票状态必须至少修改一项", "EleEbStatusChangeSaveValidate_4", "tmc-cdm-business", new Object[0])
                        , ErrorLevel.Error);
            } else if (StringUtils.isNotEmpty(cirStatus) && StringUtils.isEmpty(afterEbStatus) && StringUtils.isEmpty(afterNoteStatus)) {
                // This mirrors the empty-value rule above, but checks the after eb status and the
                // after note status.
                addMessage(extendedDataEntity, ResManager.loadKDString("修改后电票操作状态和修改后电票状态不能同时为空", "EleEbStatusChangeSaveValidate_3", "tmc-cdm-business", new Object[0])
                        , ErrorLevel.Error);
            } else if (StringUtils.equals(afterEbStatus, BankReturnStatusEnum.BANK_SUCCESS.getValue()) && EmptyUtil.isEmpty(bizFinishDate)){
                // This rule applies to both record kinds, but only after all earlier rules have
                // passed. When afterebstatus equals the BANK_SUCCESS value, bizfinishdate must be
                // filled in. Any other after eb status skips this rule.
                addMessage(extendedDataEntity, ResManager.loadKDString("修改后电票操作状态字段为交易成功时，业务完成日期不能为空", "EleEbStatusChangeSaveValidate_2", "tmc-cdm-business", new Object[0])
                        , ErrorLevel.Error);
            }
        }
    }
}
