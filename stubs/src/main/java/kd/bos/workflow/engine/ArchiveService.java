/* Stand-in for the platform: archive route look-up in the archive route index (entity wf_archiveroute). */
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

public class ArchiveService {
    public static ArchiveService create() {
        return new ArchiveService();
    }

    /** Route key of the archive that holds the entity's row matching the condition; "" when it is not archived. */
    public String injectArchiveRouteInfo(String entity, ArchiveRouteIndexCondition condition) {
        DynamicObjectCollection rows = QueryServiceHelper.query("wf_archiveroute", "routekey", new QFilter[]{
                new QFilter("entity", "=", entity), new QFilter("field", "=", condition.getField()),
                new QFilter("value", "=", condition.getValue())});
        return rows == null || rows.isEmpty() ? "" : rows.get(0).getString("routekey");
    }
}
