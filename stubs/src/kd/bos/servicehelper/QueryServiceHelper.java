// Stand-in of the host platform: plain queries on the store. A query whose fields or filters read
// into an entry collection gives one row per entry; a reference field reads as its id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            paths.add(parts[0].trim());
            names.add(parts[parts.length - 1].trim());
        }
        List<String> read = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    read.addAll(f.properties());
                }
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (DynamicObject object : Store.all(entity)) {
            String entryName = read.stream().filter(p -> p.contains("."))
                    .map(p -> p.substring(0, p.indexOf('.')))
                    .filter(p -> object.get(p) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entries = entryName == null ? Collections.singletonList(null)
                    : object.getDynamicObjectCollection(entryName);
            if (entries.isEmpty()) {
                entries = Collections.singletonList(null);
            }
            for (DynamicObject entry : entries) {
                java.util.Map<String, DynamicObject> binding = entry == null ? null : Collections.singletonMap(entryName, entry);
                if (!QFilter.testAll(filters, object, binding)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
                for (int i = 0; i < paths.size(); i++) {
                    List<Object> values = QFilter.values(object, paths.get(i), binding);
                    row.set(names.get(i), values.isEmpty() ? null : values.get(0));
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            // Only the first word of orderBy is read as the field, and rows are sorted by the text
            // of its value, so 10 sorts before 9 and any further sort keys are dropped; the
            // platform's query has the database sort by each listed field according to its type.
            Comparator<DynamicObject> byField = Comparator.comparing(r -> String.valueOf(r.get(order[0])));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        return rows;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters).length > 0;
    }

    public static boolean exists(String entity, Object pk) {
        return Store.load(entity, pk) != null;
    }
}
