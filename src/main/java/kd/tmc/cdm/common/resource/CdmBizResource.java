/*
 * Supplies localized tip messages for draft deletion and cancel-completion checks, each loaded
 * from the tmc-cdm-common resource with its own key and a Chinese default.
 */
package kd.tmc.cdm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 票据业务提示信息
 */
public class CdmBizResource {

    /**
     * These are instance methods, so a CdmBizResource must be created before asking for a tip.
     */
    public String getTipExistSourceBill() {
        return ResManager.loadKDString("存在源单，不允许删除", "CdmBizResource_1", "tmc-cdm-common", new Object[0]);
    }

    public String getCancelTipExistTargetBill() {
        return ResManager.loadKDString("存在已生成的下游单据，不能取消完成", "CdmBizResource_2", "tmc-cdm-common", new Object[0]);
    }

    public String getTipNewBizHappen() {
        return ResManager.loadKDString("票据已发生新业务，不能取消完成", "CdmBizResource_3", "tmc-cdm-common", new Object[0]);
    }

    public String getTraDraftAllocationCheck() {
        return ResManager.loadKDString("业务处理单由票据调度单生成，不能取消完成", "CdmBizResource_4", "tmc-cdm-common", new Object[0]);
    }
}
