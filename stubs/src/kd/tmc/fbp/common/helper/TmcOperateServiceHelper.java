// Stand-in of the maker's treasury base module: runs an entity operation through the host's
// engine and gives its result without throwing.
package kd.tmc.fbp.common.helper;

import host.Engine;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String opKey, String entity, Object[] records, OperateOption option) {
        return Engine.execute(opKey, entity, records, option);
    }

    public static OperationResult execOperate(String opKey, String entity, Object[] records, OperateOption option, boolean ignoreWarning) {
        return Engine.execute(opKey, entity, records, option);
    }

    public static OperationResult execOperateWithoutThrow(String opKey, String entity, Object[] records, OperateOption option) {
        return Engine.execute(opKey, entity, records, option);
    }

    public static String decodeErrorMsg(OperationResult result) {
        StringBuilder message = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            if (message.indexOf(error.getMessage()) < 0) {
                message.append(message.length() == 0 ? "" : ";").append(error.getMessage());
            }
        }
        return message.toString();
    }
}
