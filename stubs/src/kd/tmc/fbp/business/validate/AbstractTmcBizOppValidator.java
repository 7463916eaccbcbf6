// Stand-in of the maker's treasury base module: the base of operation validators, driven by the
// host's operation engine (host.Engine).
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

public abstract class AbstractTmcBizOppValidator {
    private OperateOption option;
    private ExtendedDataEntity[] dataEntities;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public void initialize(OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    public void validate() {
        validate(dataEntities);
    }

    public void validate(ExtendedDataEntity[] dataEntities) {
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        errors.add(new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), message, level));
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
