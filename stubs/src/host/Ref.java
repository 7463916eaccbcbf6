// Part of the host stand-in: a reference to a stored record, loaded from the store when first read.
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Ref {
    final long id;
    final String entity;

    public Ref(long id, String entity) {
        this.id = id;
        this.entity = entity;
    }

    /** The stored record, or an object that holds only the id when the input gave no such record. */
    public DynamicObject resolve() {
        if (id == 0L) {
            return null;
        }
        DynamicObject found = entity == null ? Store.findById(id) : Store.load(entity, id);
        if (found == null) {
            found = new DynamicObject(new DynamicObjectType(entity == null ? "unknown" : entity));
            found.set("id", id);
        }
        return found;
    }
}
