// Stand-in of the host platform: application parameters, read from the input's "params"
// ("<key>@<orgId>" for one organisation, else "<key>").
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new HashMap<>();

    public static void setParams(Map<String, Object> params) {
        PARAMS.clear();
        PARAMS.putAll(params);
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        return PARAMS.containsKey(key + "@" + orgId) ? PARAMS.get(key + "@" + orgId) : PARAMS.get(key);
    }
}
