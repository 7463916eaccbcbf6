// Stand-in of the host platform: an entry collection, or the rows of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, Collection<DynamicObject> rows) {
        super(rows);
        this.type = type;
    }

    public DynamicObject addNew() {
        DynamicObject entry = new DynamicObject(type);
        entry.set("id", kd.bos.db.DB.genGlobalLongId());
        entry.set("seq", size() + 1);
        add(entry);
        return entry;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
