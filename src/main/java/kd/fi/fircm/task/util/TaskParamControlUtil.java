/*
 * Reads the task parameter control table, one row of key and value per parameter.
 */
package kd.fi.fircm.task.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskParamControlUtil {

    private static final String METADATA_NUMBER_PARAM_CONTROL = "task_paramcontrol";

    /**
     * @return the value stored under the key, or null when there is none
     */
    public static String querySscParam(String key) {
        DynamicObject param = QueryServiceHelper.queryOne(METADATA_NUMBER_PARAM_CONTROL, "value",
                new QFilter[]{new QFilter("key", "=", key)});
        return param == null ? null : param.getString("value");
    }
}
