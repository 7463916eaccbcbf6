// Stand-in of the host platform: copies of data entities.
package kd.bos.dataentity.utils;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** A deep copy of the object as the type; the copy keeps the ids unless clearPk is false. */
    public static Object clone(DynamicObject source, DynamicObjectType type, boolean onlyDbProperty, boolean clearPk) {
        return Store.copy(source, type, clearPk);
    }
}
