/*
 * Checks whether each electronic draft record may be signed in or rejected, adding messages per
 * record. The cdm app id is looked up once per call. For each record, the checksignnotice
 * parameter of that record's company decides whether the sign opinion must be SIGN. A separate
 * check blocks records that already carry a trade type unless the bank result is BANK_FAIL. The
 * two checks are independent, so one record can receive both messages.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

public class EleDraftHandleSignInValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("datasource");
        sic.add("ticketstatus");
        sic.add("backflag");
        sic.add("ebstatus");
        sic.add("datasource");
        sic.add("opstatus");
        sic.add("company");
        sic.add("signopinion");
        sic.add("tradetype");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // The app id does not depend on the record, so it is resolved once before the loop. It is
        // then reused for every per-company parameter lookup.
        final String appId = AppMetadataCache.getAppInfo("cdm").getId();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The company reference must be loaded, which is why getSelector lists it. Its id keys
            // the parameter lookup, so two records of different companies can be checked under
            // different settings.
            boolean checkSignNotice = (Boolean) TmcParameterHelper.getAppParameter(appId,
                    dataEntity.getDynamicObject("company").getLong("id"), "checksignnotice");
            String signOpinion = dataEntity.getString("signopinion");
            if (checkSignNotice && !SignOpinionEnum.SIGN.getValue().equals(signOpinion)) {
                // This message is added without an explicit ErrorLevel, unlike the trade-type
                // message below. Its text resource comes from the tmc-cdm-formplugin project.
                addMessage(extendedDataEntity, ResManager.loadKDString("系统参数控制签收通知单同意签收时才能签收票据", "EleDraftBillHandleList_5", "tmc-cdm-formplugin", new Object[0]));
            }
            // 当前的交易类型
            String tradeType = dataEntity.getString("tradetype");
            // 当前的交易银行结果状态
            String ebStatus = dataEntity.getString("ebstatus");
            // 已有交易且非交易失败时不允许签收或拒收
            if (StringUtils.isNotEmpty(tradeType) && !EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
                // If tradetype is empty or null, the record passes whatever its bank status is. If
                // tradetype is set, the record passes only when ebstatus equals the BANK_FAIL
                // name.
                addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收", "EleDraftHandleSignInValidator_6", "tmc-cdm-business", new Object[0])
                        , ErrorLevel.Error);
            }
        }
    }
}
