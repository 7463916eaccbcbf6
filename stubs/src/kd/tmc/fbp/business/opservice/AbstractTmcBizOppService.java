// Stand-in of the maker's treasury base module: the base of operation services, driven by the
// host's operation engine (host.Engine) in the platform's order.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {
    protected String opKey;
    protected String entityKey;
    protected Map<String, String> operationVariable;
    protected OperationResult operationResult;

    public void initialize(String entityKey, String opKey, OperateOption option, OperationResult result) {
        this.entityKey = entityKey;
        this.opKey = opKey;
        this.operationVariable = option.getVariables();
        this.operationResult = result;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void onReturnOperation(IOperationResult result) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) {
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }
}
