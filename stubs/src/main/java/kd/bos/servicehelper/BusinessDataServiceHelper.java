/* Stand-in for the platform: loads and creates data objects of an entity (see MainEntityType). */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null, 0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters, orderBy, 0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityMetadataCache.getDataEntityType(entity).load(fields, filters, orderBy, top);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return pk == null ? null : loadSingle(entity, fields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, fields, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
