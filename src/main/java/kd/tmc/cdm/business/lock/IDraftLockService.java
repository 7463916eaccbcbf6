/*
 * Has one abstract method, so a method reference can implement it, as DraftLockServiceFactory
 * does.
 */
package kd.tmc.cdm.business.lock;

import java.util.List;

import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;

/**
 * 票据金额占用与释放
 */
public interface IDraftLockService {

    List<LockResult> lock(List<DraftLockInfo> lockInfoList, boolean isLock);
}
