/*
 * Stand-in for the platform's SystemParamServiceHelper: app parameters kept in the store, one row
 * per app, view type, org and account book.
 */
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

    private static final String APP_PARAMETER = "bos_appparameter";

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject params = MemoryStore.find(APP_PARAMETER, param);
        return params == null ? null : params.get(key);
    }

    public static void saveAppParameter(String appId, String viewType, Long orgId, Long actBookId, Map<String, Object> values) {
        AppParam param = new AppParam(appId, viewType, orgId, actBookId);
        DynamicObject params = MemoryStore.find(APP_PARAMETER, param);
        if (params == null) {
            params = BusinessDataServiceHelper.newDynamicObject(APP_PARAMETER);
            params.set("id", param.toString());
        }
        values.forEach(params::set);
        MemoryStore.save(APP_PARAMETER, new DynamicObject[]{params});
    }
}
