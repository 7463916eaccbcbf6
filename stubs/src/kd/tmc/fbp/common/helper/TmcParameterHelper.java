// Stand-in of the maker's treasury base module: an application's parameter for an organisation,
// read through the platform's parameter service; an unset switch reads as false.
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TmcParameterHelper {
    public static Object getAppParameter(String appId, Long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(appId, "08", orgId, key);
        return value == null ? Boolean.FALSE : value;
    }
}
