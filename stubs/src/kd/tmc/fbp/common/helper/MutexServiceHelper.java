// Stand-in of the maker's treasury base module: mutual-exclusion locks per entity, operation and
// id, held in memory; a lock already held is refused.
package kd.tmc.fbp.common.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MutexServiceHelper {
    private static final Set<String> HELD = new HashSet<>();

    private static String key(String id, String entity, String op) {
        return entity + "/" + op + "/" + id;
    }

    public static synchronized boolean request(String id, String entity, String op) {
        return HELD.add(key(id, entity, op));
    }

    public static synchronized boolean release(String id, String entity, String op) {
        return HELD.remove(key(id, entity, op));
    }

    public static synchronized Map<String, Boolean> batchRequest(Collection<String> ids, String entity, String op) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, request(id, entity, op));
        }
        return result;
    }

    public static synchronized Map<String, Boolean> batchRelease(Collection<String> ids, String entity, String op) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, release(id, entity, op));
        }
        return result;
    }

    public static synchronized void clear() {
        HELD.clear();
    }
}
