/*
 * Stand-in for the platform's FormMetadataCache: read from the bos_formmeta rows of the store,
 * each with its number and the number of its app, bizappnumber.
 */
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormMetadataCache {

    /**
     * @return null when no form has that number
     */
    public static FormConfig getFormConfig(String formNumber) {
        DynamicObject form = BusinessDataServiceHelper.loadSingle("bos_formmeta", "bizappnumber",
                new QFilter[]{new QFilter("number", "=", formNumber)});
        return form == null ? null : new FormConfig(form.getString("bizappnumber"));
    }
}
