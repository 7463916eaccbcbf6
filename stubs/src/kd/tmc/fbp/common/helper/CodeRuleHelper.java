// Stand-in of the maker's treasury base module: bill numbers from the coding rules; a number is
// the entity name and a counter.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    public static synchronized String generateNumber(String entity, DynamicObject bill, String orgId, String defaultNumber) {
        int next = COUNTERS.merge(entity, 1, Integer::sum);
        return entity.toUpperCase() + "-" + String.format("%05d", next);
    }
}
