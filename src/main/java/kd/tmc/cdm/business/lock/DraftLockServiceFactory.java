/*
 * Hands out the draft lock service and the draft operate service.
 */
package kd.tmc.cdm.business.lock;

import kd.tmc.cdm.business.service.LockDraftHelper;

/**
 * 票据占用服务工厂
 */
public class DraftLockServiceFactory {

    /**
     * LockDraftHelper.updateBills serves as the lock method; this single instance is shared by all
     * callers.
     */
    private static final IDraftLockService LOCK_SERVICE = LockDraftHelper::updateBills;

    public static IDraftLockService getService() {
        return LOCK_SERVICE;
    }

    /**
     * Returns the same shared instance as getService.
     */
    public static IDraftLockService getServiceImpl() {
        return LOCK_SERVICE;
    }

    /**
     * Creates a new DraftOperateService on each call.
     */
    public static IDraftOperateService getOperateService() {
        return new DraftOperateService();
    }
}
