// Stand-in of the host platform: the result of an operation as plug-ins see it.
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public interface IOperationResult {
    boolean isSuccess();

    List<Object> getSuccessPkIds();

    List<OperateErrorInfo> getAllErrorInfo();

    String getMessage();
}
