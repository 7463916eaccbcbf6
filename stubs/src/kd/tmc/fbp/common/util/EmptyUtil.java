// Stand-in of the maker's treasury base module: emptiness checks.
package kd.tmc.fbp.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

public class EmptyUtil {
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L && ((Number) value).doubleValue() == 0D;
        }
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNoEmpty(OperationResult value) {
        return value != null;
    }

    public static boolean isNotBlank(String value) {
        return !isEmpty(value);
    }
}
