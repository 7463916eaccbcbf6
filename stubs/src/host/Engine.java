// Part of the host stand-in: runs an entity operation as the platform does. The validators and
// the service come from the project's registry (src/main/resources/operations.properties); the
// platform's own part of save, submit, audit, unaudit and delete is done here. A failed
// operation is undone in the store.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public final class Engine {
    private static final Properties REGISTRY = new Properties();

    static {
        try (InputStream in = Engine.class.getResourceAsStream("/operations.properties")) {
            if (in != null) {
                REGISTRY.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Engine() {
    }

    /** Runs the operation on records given by id or as objects (objects are what a save writes). */
    public static OperationResult execute(String opKey, String entity, Object[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        option = option == null ? OperateOption.create() : option;
        Map<String, Map<Long, Map<String, Object>>> before = Store.snapshot();
        List<DynamicObject> objects = new ArrayList<>();
        for (Object record : records) {
            DynamicObject object = record instanceof DynamicObject ? (DynamicObject) record : Store.load(entity, record);
            if (object == null) {
                result.getAllErrorInfo().add(new OperateErrorInfo(record, "数据不存在：" + record, ErrorLevel.Error));
            } else {
                objects.add(object);
            }
        }
        AbstractTmcBizOppService service = null;
        List<DynamicObject> passed = new ArrayList<>(objects);
        try {
            passed = validate(entity, opKey, option, objects, result);
            String serviceClass = REGISTRY.getProperty(entity + "." + opKey + ".service");
            if (serviceClass != null) {
                service = (AbstractTmcBizOppService) Class.forName(serviceClass.trim()).newInstance();
                service.initialize(entity, opKey, option, result);
            }
            DynamicObject[] data = passed.toArray(new DynamicObject[0]);
            if (data.length > 0) {
                if (service != null) {
                    service.process(data);
                }
                platformPart(entity, opKey, data);
                if (service != null) {
                    service.afterProcess(data);
                }
                if (result.getSuccessPkIds().isEmpty() && result.isSuccess()) {
                    for (DynamicObject object : data) {
                        result.getSuccessPkIds().add(object.getPkValue());
                    }
                }
            }
            if (!result.getAllErrorInfo().isEmpty()) {
                result.setSuccess(false);
            }
            if (service != null) {
                service.onReturnOperation(result);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plug-in not loadable: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            if (Boolean.getBoolean("host.log")) {
                e.printStackTrace();
            }
            Store.restore(before);
            if (service != null) {
                service.handlerException(passed.toArray(new DynamicObject[0]));
            }
            result.setSuccess(false);
            result.getSuccessPkIds().clear();
            result.setMessage(e.getMessage());
            result.getAllErrorInfo().add(new OperateErrorInfo(null, String.valueOf(e.getMessage()), ErrorLevel.Error));
        }
        return result;
    }

    private static List<DynamicObject> validate(String entity, String opKey, OperateOption option, List<DynamicObject> objects,
                                                OperationResult result) throws ReflectiveOperationException {
        String names = REGISTRY.getProperty(entity + "." + opKey + ".validators", "");
        Set<Object> refused = new HashSet<>();
        for (String name : names.split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            List<ExtendedDataEntity> extended = new ArrayList<>();
            for (DynamicObject object : objects) {
                if (!refused.contains(object.getPkValue())) {
                    extended.add(new ExtendedDataEntity(object));
                }
            }
            if (extended.isEmpty()) {
                break;
            }
            AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) Class.forName(name.trim()).newInstance();
            validator.initialize(option, extended.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (OperateErrorInfo error : validator.getErrors()) {
                result.getAllErrorInfo().add(error);
                if (error.getLevel() != ErrorLevel.Warning) {
                    refused.add(error.getPkValue());
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject object : objects) {
            if (!refused.contains(object.getPkValue())) {
                passed.add(object);
            }
        }
        return passed;
    }

    private static void platformPart(String entity, String opKey, DynamicObject[] data) {
        String status = null;
        switch (opKey) {
            case "save":
                for (DynamicObject object : data) {
                    if (object.getString("billstatus").isEmpty()) {
                        object.set("billstatus", "A");
                    }
                    Store.save(object);
                }
                return;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "delete":
                for (DynamicObject object : data) {
                    Store.delete(entity, object.getPkValue());
                }
                return;
            default:
                return;
        }
        for (DynamicObject object : data) {
            object.set("billstatus", status);
            Store.save(object);
        }
    }
}
