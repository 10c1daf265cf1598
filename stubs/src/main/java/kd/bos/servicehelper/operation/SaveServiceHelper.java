/* Stand-in for the platform: saves data objects (insert or update by id, see MainEntityType). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            obj.getDataEntityType().save(obj);
        }
        return objects;
    }
}
