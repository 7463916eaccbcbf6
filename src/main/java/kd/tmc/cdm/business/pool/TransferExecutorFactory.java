/*
 * Supplies a transfer executor whose logic is the static transfer method below.
 */
package kd.tmc.cdm.business.pool;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 调拨单转账执行工厂
 */
public class TransferExecutorFactory {

    /**
     * 由出纳按调拨单分录转账，并保存调拨单分录的转账状态
     */
    public static ITransferExecutor createTransferExecutor() {
        return TransferExecutorFactory::transfer;
    }

    private static boolean transfer(DynamicObject transBill, List<Long> entryIds) {
        // The matched entries serve only to check that at least one listed id belongs to this
        // bill.
        List<DynamicObject> entries = transBill.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> entryIds.contains(entry.getLong("id"))).collect(Collectors.toList());
        // With no matching entry, nothing is invoked or saved and the result is false.
        if (entries.isEmpty()) {
            return false;
        }
        // Passes the bill's primary key and entryIds as given to the cas TransferService through
        // DispatchServiceHelper.
        DispatchServiceHelper.invokeBizService("fi", "cas", "TransferService", "transfer", transBill.getPkValue(), entryIds);
        // The bill is saved after the transfer call returns.
        SaveServiceHelper.save(new DynamicObject[]{transBill});
        return true;
    }
}
