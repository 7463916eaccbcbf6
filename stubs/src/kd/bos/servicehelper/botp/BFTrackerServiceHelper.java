// Stand-in of the host platform: the tracker of source and target bills. Links are records of
// entity botp_link (sourceentity, sourceid, targetentity, targetid), kept in the store.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BFTrackerServiceHelper {
    public static final String LINK = "botp_link";

    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        return find(entity, ids, "target", "source");
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return find(entity, ids, "source", "target");
    }

    private static Map<String, HashSet<Long>> find(String entity, Long[] ids, String from, String to) {
        Map<String, HashSet<Long>> found = new HashMap<>();
        for (DynamicObject link : Store.all(LINK)) {
            if (entity.equals(link.getString(from + "entity"))) {
                for (Long id : ids) {
                    if (id != null && id == link.getLong(from + "id")) {
                        found.computeIfAbsent(link.getString(to + "entity"), k -> new HashSet<>()).add(link.getLong(to + "id"));
                    }
                }
            }
        }
        return found;
    }

    public static void saveLink(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK);
        link.set("sourceentity", sourceEntity);
        link.set("sourceid", Store.toLong(sourceId));
        link.set("targetentity", targetEntity);
        link.set("targetid", Store.toLong(targetId));
        SaveServiceHelper.save(new DynamicObject[]{link});
    }
}
