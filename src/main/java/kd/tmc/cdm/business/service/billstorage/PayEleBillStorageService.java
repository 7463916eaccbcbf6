/*
 * Registers electronic bills as payable drafts through the shared storage routine, passing no
 * company so each draft takes its electronic bill's company.
 */
package kd.tmc.cdm.business.service.billstorage;

import java.util.List;

import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;

/**
 * 应付电票登记入库为应付票据（cdm_payablebill）
 */
public class PayEleBillStorageService {

    public static List<StorageResult> storage(List<Long> eleBillIds) {
        return RecEleBillStorageService.storage(eleBillIds, null, "cdm_payablebill");
    }
}
