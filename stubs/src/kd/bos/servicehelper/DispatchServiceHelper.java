// Stand-in of the host platform: calls to services of other modules (e.g. cash management). The
// other module is not here; each call is kept as a record of entity dispatch_call.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        DynamicObject call = BusinessDataServiceHelper.newDynamicObject("dispatch_call");
        call.set("service", cloud + "." + app + "." + service + "." + method);
        call.set("args", JSON.toJSONString(args));
        SaveServiceHelper.save(new DynamicObject[]{call});
        return null;
    }
}
