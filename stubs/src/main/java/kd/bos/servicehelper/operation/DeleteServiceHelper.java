/* Stand-in for the platform: deletes data of an entity by primary keys or by filters. */
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        return type.delete(new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static int delete(String entity, QFilter[] filters) {
        return EntityMetadataCache.getDataEntityType(entity).delete(filters);
    }
}
