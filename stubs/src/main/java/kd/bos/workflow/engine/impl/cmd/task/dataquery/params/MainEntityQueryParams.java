/* Stand-in for the platform: fields, filters and order of a query on the main entity. */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class MainEntityQueryParams {

    private String queryALLFields;
    private String orderBySql;
    private final List<QFilter> qFilters = new ArrayList<>();

    public String getQueryALLFields() {
        return queryALLFields;
    }

    public void setQueryALLFields(String queryALLFields) {
        this.queryALLFields = queryALLFields;
    }

    public String getOrderBySql() {
        return orderBySql;
    }

    public void setOrderBySql(String orderBySql) {
        this.orderBySql = orderBySql;
    }

    /** Mutable list: the commands add their filters to it. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
