/*
 * Defines confirm, cancel and split, each taking a DraftOperateInfo and returning a list of
 * DraftOperateResultInfo.
 */
package kd.tmc.cdm.business.lock;

import java.util.List;

/**
 * 票据占用操作服务：确认完成、取消、拆分
 */
public interface IDraftOperateService {

    /**
     * Delegates to the factory, which creates a new instance on each call.
     */
    static IDraftOperateService getInstance() {
        return DraftLockServiceFactory.getOperateService();
    }

    List<DraftOperateResultInfo> confirm(DraftOperateInfo info);

    List<DraftOperateResultInfo> cancel(DraftOperateInfo info);

    List<DraftOperateResultInfo> split(DraftOperateInfo info);
}
