// Stand-in of the host platform: string checks of the query layer.
package kd.bos.ksql.util;

public class StringUtil {
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
