// Part of the host stand-in: the start. Reads one JSON input (see README.md), sets the request
// context, loads the records into the store, runs each step (an entity operation through the
// engine, or a call of a public method of the project) and prints what each step gave, then the
// records the run created, changed or deleted.
package host;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

public final class HostRunner {
    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostRunner <input.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(run(JSON.parseObject(text)));
    }

    /** Runs one input and gives the printed report. */
    public static String run(JSONObject input) {
        setUp(input);
        Map<String, Map<Long, Map<String, Object>>> before = Store.snapshot();
        StringBuilder out = new StringBuilder();
        JSONArray steps = input.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            JSONObject report = step.containsKey("call") ? call(step) : operate(step);
            out.append("step ").append(i + 1).append(": ").append(JSON.toJSONString(report, SerializerFeature.WriteMapNullValue)).append('\n');
        }
        out.append("records: ").append(JSON.toJSONString(Store.diff(before), SerializerFeature.PrettyFormat));
        return out.toString();
    }

    public static void setUp(JSONObject input) {
        JSONObject context = input.getJSONObject("context");
        if (context == null) {
            context = new JSONObject();
        }
        RequestContext.set(context.getString("tenantId"), context.getString("accountId"), context.getLongValue("userId"));
        JSONObject params = input.getJSONObject("params");
        SystemParamServiceHelper.setParams(params == null ? new JSONObject() : params);
        Store.clear();
        DB.clearTables();
        MutexServiceHelper.clear();
        JSONArray tables = input.getJSONArray("tables");
        for (int i = 0; tables != null && i < tables.size(); i++) {
            Object table = tables.get(i);
            if (table instanceof JSONObject) {
                JSONArray rows = ((JSONObject) table).getJSONArray("rows");
                List<Map<String, Object>> list = new ArrayList<>();
                for (int r = 0; rows != null && r < rows.size(); r++) {
                    list.add(rows.getJSONObject(r));
                }
                DB.createTable(((JSONObject) table).getString("name"), list);
            } else {
                DB.createTable(String.valueOf(table), new ArrayList<>());
            }
        }
        JSONObject data = input.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                JSONArray records = data.getJSONArray(entity);
                for (int i = 0; i < records.size(); i++) {
                    Store.put(entity, records.getJSONObject(i));
                }
            }
        }
        Bank.load(input.getJSONObject("bank"));
    }

    private static JSONObject operate(JSONObject step) {
        OperateOption option = OperateOption.create();
        JSONObject variables = step.getJSONObject("variables");
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        JSONArray ids = step.getJSONArray("ids");
        OperationResult result = Engine.execute(step.getString("operation"), step.getString("entity"),
                ids == null ? new Object[0] : ids.stream().map(Store::toLong).toArray(), option);
        JSONObject report = new JSONObject(true);
        report.put("operation", step.getString("entity") + "." + step.getString("operation"));
        report.put("success", result.isSuccess());
        report.put("successIds", result.getSuccessPkIds());
        JSONArray errors = new JSONArray();
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            errors.add(error.getPkValue() == null ? error.getMessage() : error.getPkValue() + ": " + error.getMessage());
        }
        report.put("errors", errors);
        return report;
    }

    private static JSONObject call(JSONObject step) {
        JSONObject report = new JSONObject(true);
        report.put("call", step.getString("call"));
        JSONArray args = step.getJSONArray("args");
        if (args == null) {
            args = new JSONArray();
        }
        try {
            String[] target = step.getString("call").split("#");
            Class<?> type = Class.forName(target[0]);
            Method method = null;
            for (Method m : type.getMethods()) {
                if (m.getName().equals(target[1]) && m.getParameterCount() == args.size()) {
                    method = m;
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(step.getString("call") + " with " + args.size() + " arguments");
            }
            Object[] values = new Object[args.size()];
            Type[] types = method.getGenericParameterTypes();
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(args.get(i), types[i], method.getParameterTypes()[i]);
            }
            Object instance = Modifier.isStatic(method.getModifiers()) ? null : instance(type, step.getJSONArray("init"));
            report.put("returned", toJson(method.invoke(instance, values)));
        } catch (java.lang.reflect.InvocationTargetException e) {
            report.put("error", e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            report.put("error", e.toString());
        }
        return report;
    }

    private static Object instance(Class<?> type, JSONArray init) throws ReflectiveOperationException {
        if (init != null) {
            for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == init.size()) {
                    Object[] values = new Object[init.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = convert(init.get(i), constructor.getGenericParameterTypes()[i], constructor.getParameterTypes()[i]);
                    }
                    return constructor.newInstance(values);
                }
            }
        }
        try {
            Method getInstance = type.getMethod("getInstance");
            if (Modifier.isStatic(getInstance.getModifiers())) {
                return getInstance.invoke(null);
            }
        } catch (NoSuchMethodException e) {
            // no factory method: the class is made by its constructor
        }
        return type.getDeclaredConstructor().newInstance();
    }

    private static Object convert(Object arg, Type type, Class<?> raw) {
        if (raw == DynamicObject.class) {
            return record(arg);
        }
        if (raw == DynamicObjectCollection.class) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("rows"));
            for (Object item : (JSONArray) arg) {
                JSONObject row = (JSONObject) item;
                DynamicObject object = new DynamicObject(new DynamicObjectType("rows"));
                row.forEach(object::set);
                rows.add(row.containsKey("entity") ? record(row) : object);
            }
            return rows;
        }
        if (raw == DynamicObject[].class) {
            JSONArray items = (JSONArray) arg;
            DynamicObject[] objects = new DynamicObject[items.size()];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = record(items.get(i));
            }
            return objects;
        }
        if (Collection.class.isAssignableFrom(raw) && type.getTypeName().contains(DynamicObject.class.getName())) {
            List<DynamicObject> objects = new ArrayList<>();
            for (Object item : (JSONArray) arg) {
                objects.add(record(item));
            }
            return objects;
        }
        return arg == null ? null : JSON.parseObject(JSON.toJSONString(arg), type);
    }

    private static DynamicObject record(Object arg) {
        JSONObject ref = (JSONObject) arg;
        return ref == null ? null : Store.load(ref.getString("entity"), ref.getLongValue("id"));
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            return Store.toJson((DynamicObject) value);
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.add(toJson(item));
            }
            return array;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.add(toJson(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject map = new JSONObject(true);
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), toJson(v)));
            return map;
        }
        ValueFilter records = (object, name, v) -> v instanceof DynamicObject ? Store.toJson((DynamicObject) v) : v;
        Object json = value == null ? null : JSON.parse(JSON.toJSONString(value, records, SerializerFeature.WriteMapNullValue));
        return json instanceof JSONObject && ((JSONObject) json).isEmpty() ? value.getClass().getName() : json;
    }
}
