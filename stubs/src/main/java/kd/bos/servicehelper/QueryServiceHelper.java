/* Stand-in for the platform: read-only queries of an entity's fields (see MainEntityType). */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return queryDataSet("exists", entity, "id", filters, null, 1).hasNext();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return ORM.create().toPlainDynamicObjectCollection(queryDataSet("query", entity, fields, filters, null));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
            int top) {
        return EntityMetadataCache.getDataEntityType(entity).query(fields, filters, orderBy, top);
    }
}
