// Stand-in of the host platform: deletes records from the store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
        return pks.length;
    }
}
