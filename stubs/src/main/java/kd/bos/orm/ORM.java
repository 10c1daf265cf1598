/* Stand-in for the platform: turns query results into plain data objects. */
package kd.bos.orm;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return toPlainDynamicObjectCollection(ds, 0, Integer.MAX_VALUE);
    }

    /** Skips the first start rows and keeps at most limit rows; each column label is a property. */
    @SuppressWarnings("unchecked")
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
        DynamicObjectCollection col = new DynamicObjectCollection();
        int index = 0;
        for (Row row : ds) {
            if (index++ < start) {
                continue;
            }
            if (col.size() >= limit) {
                break;
            }
            DynamicObject obj = new DynamicObject((MainEntityType) null);
            ((Map<String, Object>) row).forEach(obj::set);
            col.add(obj);
        }
        return col;
    }
}
