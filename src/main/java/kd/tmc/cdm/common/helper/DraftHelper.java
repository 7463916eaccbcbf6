/*
 * Groups draft lookups: bills linked to a draft through the conversion tracker, boolean app
 * parameters of the draft module, and the draft status reached after a trade type.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 票据工具类
 */
public class DraftHelper {

    /**
     * 票据关联的单据ID：isTarget 为 true 时取票据的下游单据，否则取上游单据
     */
    public static List<Long> getBillIds(Long draftId, boolean isTarget, String entity) {
        Long[] ids = new Long[]{draftId};
        Map<String, HashSet<Long>> bills = new java.util.HashMap<>();
        // The id is looked up as both a receivable and a payable draft and the results merged per
        // entity name, so the caller need not know which kind it is.
        for (String draftEntity : new String[]{"cdm_receivablebill", "cdm_payablebill"}) {
            Map<String, HashSet<Long>> found = isTarget ? BFTrackerServiceHelper.findTargetBills(draftEntity, ids)
                    : BFTrackerServiceHelper.findSourceBills(draftEntity, ids);
            found.forEach((k, v) -> bills.computeIfAbsent(k, x -> new HashSet<>()).addAll(v));
        }
        // An entity with no links gives an empty list rather than null.
        return new ArrayList<>(bills.getOrDefault(entity, new HashSet<>()));
    }

    /**
     * 票据管理应用参数（布尔）
     */
    public static boolean getCdmParameterBoolean(Long orgId, String key) {
        // String.valueOf turns a missing parameter into "null", which parses as false.
        return Boolean.parseBoolean(String.valueOf(TmcParameterHelper.getAppParameter("cdm", orgId, key)));
    }

    /**
     * 交易类型完成后的票据状态
     */
    public static String tradeTypeStatus(String tradeType) {
        return DraftBillStatusEnum.getValue(tradeType);
    }
}
