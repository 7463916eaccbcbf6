// Stand-in of the maker's treasury base module: data access through the platform's helpers.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectors, filters);
    }

    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entity, selectors, filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", filters);
    }

    public static int count(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters).length;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static Object[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }
}
