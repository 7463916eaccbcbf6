/*
 * Runs a named operation on records of an entity through the shared treasury helper, offering a
 * throwing variant and a result-returning one.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 操作服务工具类
 */
public class OperateServiceHelper {

    /**
     * 执行单据操作，失败时抛出操作的错误信息
     */
    public static OperationResult execOperate(String opKey, String entity, Object[] records, OperateOption option) {
        OperationResult result = execOperateWithoutThrow(opKey, entity, records, option);
        // Any unsuccessful result becomes a KDBizException whose message is the decoded operation
        // errors, so callers never receive a failed result here.
        if (!result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    /**
     * 执行单据操作，返回操作结果
     */
    public static OperationResult execOperateWithoutThrow(String opKey, String entity, Object[] records, OperateOption option) {
        return TmcOperateServiceHelper.execOperate(opKey, entity, records, option);
    }

    /**
     * 操作结果的错误信息
     */
    public static String decodeErrorMsg(OperationResult result) {
        return TmcOperateServiceHelper.decodeErrorMsg(result);
    }
}
