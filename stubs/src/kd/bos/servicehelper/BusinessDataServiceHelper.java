// Stand-in of the host platform: loads records from the in-memory store (host.Store). Selectors
// are not needed: a record loads whole.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        return load(entity, selectors, filters, null);
    }

    /**
     * The orderBy argument is ignored here, so records come back in the store's own order; the
     * platform's load sorts the result by it.
     */
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject object : Store.all(entity)) {
            if (QFilter.testAll(filters, object, null)) {
                list.add(object);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = Store.load(type.getName(), pk);
            if (object != null) {
                list.add(object);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectors) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectors, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectors, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entity));
        object.set("id", DB.genGlobalLongId());
        return object;
    }
}
