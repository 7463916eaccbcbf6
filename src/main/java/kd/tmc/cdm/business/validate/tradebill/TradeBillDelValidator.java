/*
 * Checks each business processing bill before deletion against the source bills recorded for it by
 * the BOTP tracker. Receivable and payable bill sources are dropped and never block deletion.
 * Discount application and pledge application sources have their ispushtradebill flag reset to
 * false, so they can be pushed again; the flags are saved during validation, once no other source
 * blocks the deletion. Any other remaining source type blocks deletion when the bill has a positive
 * sourcebillid and the operation variable specialdelete is not "true".
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 业务处理单删除校验器
 */
public class TradeBillDelValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds the source link fields to the fields loaded for validation, so sourcebillid can be
        // read from the data entity.
        List<String> selector = super.getSelector();
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("isrepay");

        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            // 操作下推生成的单据，取消下推之后会删除下推的单据，需要将支持下推的字段改为false，否则下推不了
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[]{data.getDataEntity().getLong("id")});
            // The tracker result is treated as a mutable map from source entity name to source
            // bill ids; known types are removed as they are handled, so only unhandled types are
            // left at the end.
            if (!EmptyUtil.isEmpty(botpMap) && botpMap.size() > 0) {
                List<DynamicObject> pushApplyBills = new ArrayList<>(2);
                // Receivable and payable sources are discarded without any update, so they neither
                // reset a flag nor count as blocking sources.
                if (botpMap.containsKey("cdm_receivablebill")) {
                    botpMap.remove("cdm_receivablebill");
                }
                if (botpMap.containsKey("cdm_payablebill")) {
                    botpMap.remove("cdm_payablebill");
                }
                // 源单为贴现申请
                if (botpMap.containsKey("cdm_discount_apply")) {
                    // 修改已下推状态
                    HashSet<Long> pkValues = botpMap.get("cdm_discount_apply");
                    if (null != pkValues && pkValues.size() > 0) {
                        // Loads only id and the push flag for every source id the tracker
                        // returned; ids with no matching row are simply not loaded.
                        DynamicObject[] discountApplyBills = TmcDataServiceHelper.load("cdm_discount_apply", "id,ispushtradebill", new QFilter[]{new QFilter("id", "in", pkValues.toArray())});
                        for (DynamicObject discountApply : discountApplyBills) {
                            discountApply.set("ispushtradebill", false);
                        }
                        // Saved with the pledge applications below, once no other source blocks.
                        pushApplyBills.addAll(Arrays.asList(discountApplyBills));
                    }
                    // Removed even when the id set was null or empty, so an empty entry never
                    // counts as a blocking source.
                    botpMap.remove("cdm_discount_apply");
                }
                // 源单为质押申请
                if (botpMap.containsKey("cdm_pledge_apply")) {
                    // 修改已下推状态
                    HashSet<Long> pkValues = botpMap.get("cdm_pledge_apply");
                    if (null != pkValues && pkValues.size() > 0) {
                        DynamicObject[] pledgeApplyBills = TmcDataServiceHelper.load("cdm_pledge_apply", "id,ispushtradebill", new QFilter[]{new QFilter("id", "in", pkValues.toArray())});
                        for (DynamicObject pledgeApply : pledgeApplyBills) {
                            pledgeApply.set("ispushtradebill", false);
                        }
                        pushApplyBills.addAll(Arrays.asList(pledgeApplyBills));
                    }
                    botpMap.remove("cdm_pledge_apply");
                }
                // Any key still present is a source type not handled above, e.g. a map that held
                // cdm_pledge_apply and one other type now has size 1.
                if (botpMap.size() > 0) {
                    Long sourcebillId = data.getDataEntity().getLong("sourcebillid");
                    String specialdelete = this.getOption().getVariables().get("specialdelete");
                    // Only the exact string "true" bypasses the check; a null or non-positive
                    // sourcebillid also lets deletion pass even when other sources remain.
                    if (sourcebillId != null && sourcebillId > 0 && !"true".equals(specialdelete)) {
                        // 存在其他源单时不允许删除
                        addErrorMessage(data, cdmBizResource.getTipExistSourceBill());
                        continue;
                    }
                }
                SaveServiceHelper.save(pushApplyBills.toArray(new DynamicObject[0]));
            }
        }
    }

}
