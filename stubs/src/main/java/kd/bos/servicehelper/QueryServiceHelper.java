/*
 * Stand-in for the platform's QueryServiceHelper: queries over the store.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, filters);
    }

    /**
     * The field list is ignored: whole stored rows come back, where the platform gives only those
     * fields.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return new DynamicObjectCollection(MemoryStore.load(entity, filters, null));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.load(entity, filters, null).isEmpty();
    }

    /**
     * @return rows of the selected fields, a reference as its id
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(MemoryStore.load(entity, filters, orderBy)).select(fields);
    }
}
