/*
 * Has a single abstract method, so TransferExecutorFactory implements it with a method reference.
 */
package kd.tmc.cdm.business.pool;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调拨单转账执行
 */
public interface ITransferExecutor {

    boolean execute(DynamicObject transBill, List<Long> entryIds);
}
