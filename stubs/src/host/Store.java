// Part of the host stand-in: the platform's data layer held in memory. Records are kept per entity
// as maps; a reference is kept as a host.Ref, an entry collection as a list of maps. Views of the
// project (src/main/resources/entityviews.properties) read and write the entities they name.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public final class Store {
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final Properties VIEWS = new Properties();

    static {
        try (InputStream in = Store.class.getResourceAsStream("/entityviews.properties")) {
            if (in != null) {
                VIEWS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Store() {
    }

    public static void clear() {
        TABLES.clear();
    }

    private static List<String> entities(String entity) {
        String view = VIEWS.getProperty(entity);
        return view == null ? Collections.singletonList(entity) : Arrays.asList(view.split(","));
    }

    private static String home(String entity, long id) {
        for (String name : entities(entity)) {
            if (table(name).containsKey(id)) {
                return name;
            }
        }
        return entities(entity).get(0);
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static DynamicObject load(String entity, Object id) {
        long pk = toLong(id);
        Map<String, Object> row = table(home(entity, pk)).get(pk);
        return row == null ? null : toObject(row, entity);
    }

    public static DynamicObject findById(long id) {
        for (Map.Entry<String, Map<Long, Map<String, Object>>> t : TABLES.entrySet()) {
            Map<String, Object> row = t.getValue().get(id);
            if (row != null) {
                return toObject(row, t.getKey());
            }
        }
        return null;
    }

    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (String name : entities(entity)) {
            for (Map<String, Object> row : table(name).values()) {
                list.add(toObject(row, entity));
            }
        }
        return list;
    }

    public static void save(DynamicObject object) {
        if (toLong(object.getPkValue()) == 0L) {
            object.set("id", DB.genGlobalLongId());
        }
        long id = toLong(object.getPkValue());
        Map<Long, Map<String, Object>> table = table(home(object.getDataEntityType().getName(), id));
        Map<String, Object> row = persist(object);
        Map<String, Object> stored = table.get(id);
        if (stored != null && object.getOrigin() != null) {
            Map<String, Object> merged = copyRow(stored);
            row.forEach((k, v) -> {
                if (!toJsonValue(v).equals(toJsonValue(object.getOrigin().get(k)))) {
                    merged.put(k, v);
                }
            });
            row = merged;
        }
        table.put(id, row);
        object.setOrigin(copyRow(row));
    }

    private static String toJsonValue(Object value) {
        JSONObject holder = new JSONObject();
        holder.put("v", value);
        return toJson(holder).toJSONString();
    }

    public static void delete(String entity, Object id) {
        long pk = toLong(id);
        table(home(entity, pk)).remove(pk);
    }

    public static DynamicObject copy(DynamicObject source, DynamicObjectType type, boolean clearPk) {
        DynamicObject copy = toObject(copyRow(persist(source)), type.getName());
        if (clearPk) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject object) {
        object.set("id", 0L);
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::clearIds);
            }
        }
    }

    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    private static Map<String, Object> persist(DynamicObject object) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : object.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> entries = new ArrayList<>();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    if (toLong(entry.getPkValue()) == 0L) {
                        entry.set("id", DB.genGlobalLongId());
                    }
                    entries.add(persist(entry));
                }
                value = entries;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = new Ref(toLong(ref.getPkValue()), "unknown".equals(ref.getDataEntityType().getName()) ? null : ref.getDataEntityType().getName());
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            row.put(e.getKey(), value);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(Map<String, Object> row, String entity) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object value = e.getValue();
            if (value instanceof List) {
                DynamicObjectCollection entries = new DynamicObjectCollection(new DynamicObjectType(e.getKey()));
                for (Map<String, Object> entry : (List<Map<String, Object>>) value) {
                    entries.add(toObject(entry, e.getKey()));
                }
                value = entries;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            object.set(e.getKey(), value);
        }
        object.setOrigin(copyRow(row));
        return object;
    }

    /** Loads a record of the input: {"id":..} objects become references, arrays entry collections. */
    public static void put(String entity, JSONObject record) {
        Map<String, Object> row = fromJson(record);
        long id = toLong(row.get("id"));
        if (id == 0L) {
            id = DB.genGlobalLongId();
            row.put("id", id);
        }
        DB.seeId(id);
        table(entity).put(id, row);
    }

    private static Map<String, Object> fromJson(JSONObject record) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : record.entrySet()) {
            Object value = e.getValue();
            if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                value = new Ref(ref.getLongValue("id"), ref.getString("entity"));
            } else if (value instanceof JSONArray) {
                List<Map<String, Object>> entries = new ArrayList<>();
                for (Object entry : (JSONArray) value) {
                    Map<String, Object> entryRow = fromJson((JSONObject) entry);
                    long id = toLong(entryRow.get("id"));
                    entryRow.put("id", id == 0L ? DB.genGlobalLongId() : id);
                    DB.seeId(toLong(entryRow.get("id")));
                    entries.add(entryRow);
                }
                value = entries;
            } else if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            row.put(e.getKey(), value);
        }
        return row;
    }

    /** A copy of every table, to compare after a run or to restore when an operation fails. */
    public static Map<String, Map<Long, Map<String, Object>>> snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, Map<String, Object>>> t : TABLES.entrySet()) {
            Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
            t.getValue().forEach((id, row) -> rows.put(id, copyRow(row)));
            copy.put(t.getKey(), rows);
        }
        return copy;
    }

    public static void restore(Map<String, Map<Long, Map<String, Object>>> snapshot) {
        TABLES.clear();
        snapshot.forEach((entity, rows) -> {
            Map<Long, Map<String, Object>> copy = table(entity);
            rows.forEach((id, row) -> copy.put(id, copyRow(row)));
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyRow(Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>();
        row.forEach((k, v) -> {
            if (v instanceof List) {
                List<Map<String, Object>> entries = new ArrayList<>();
                ((List<Map<String, Object>>) v).forEach(entry -> entries.add(copyRow(entry)));
                v = entries;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            copy.put(k, v);
        });
        return copy;
    }

    /** The records created, changed or deleted since the snapshot, per entity. */
    public static JSONObject diff(Map<String, Map<Long, Map<String, Object>>> before) {
        JSONObject out = new JSONObject(true);
        Map<String, Map<Long, Map<String, Object>>> after = snapshot();
        for (Map.Entry<String, Map<Long, Map<String, Object>>> t : after.entrySet()) {
            Map<Long, Map<String, Object>> old = before.getOrDefault(t.getKey(), Collections.emptyMap());
            JSONArray created = new JSONArray();
            JSONArray changed = new JSONArray();
            JSONArray deleted = new JSONArray();
            t.getValue().forEach((id, row) -> {
                if (!old.containsKey(id)) {
                    created.add(toJson(row));
                } else if (!toJson(row).equals(toJson(old.get(id)))) {
                    changed.add(toJson(row));
                }
            });
            old.keySet().stream().filter(id -> !t.getValue().containsKey(id)).forEach(deleted::add);
            JSONObject entity = new JSONObject(true);
            if (!created.isEmpty()) {
                entity.put("created", created);
            }
            if (!changed.isEmpty()) {
                entity.put("changed", changed);
            }
            if (!deleted.isEmpty()) {
                entity.put("deleted", deleted);
            }
            if (!entity.isEmpty()) {
                out.put(t.getKey(), entity);
            }
        }
        return out;
    }

    public static JSONObject toJson(DynamicObject object) {
        return toJson(persist(object));
    }

    @SuppressWarnings("unchecked")
    private static JSONObject toJson(Map<String, Object> row) {
        JSONObject json = new JSONObject(true);
        row.forEach((k, v) -> {
            if (v instanceof Ref) {
                JSONObject ref = new JSONObject(true);
                ref.put("id", ((Ref) v).id);
                v = ref;
            } else if (v instanceof List) {
                JSONArray entries = new JSONArray();
                ((List<Map<String, Object>>) v).forEach(entry -> entries.add(toJson(entry)));
                v = entries;
            } else if (v instanceof Date) {
                v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
            }
            json.put(k, v);
        });
        return json;
    }
}
