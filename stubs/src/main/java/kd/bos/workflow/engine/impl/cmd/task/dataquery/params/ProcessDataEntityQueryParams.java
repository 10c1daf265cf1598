/* Stand-in for the platform: user, paging, list type, order and filter values of a data-list query. */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

public class ProcessDataEntityQueryParams {

    private final Long userId;
    private final int start;
    private final int limit;
    private final String type;
    private final String orderBy;
    private Map<String, String> sqlFilterMap = new HashMap<>();

    /** type: list type (message type number or id, "" for all); orderBy: ORDER BY text ("" for default). */
    public ProcessDataEntityQueryParams(Long userId, int start, int limit, String type, String orderBy) {
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.type = type;
        this.orderBy = orderBy;
    }

    /** For the start, which gives the filters in the same JSON object. */
    @JSONCreator
    public ProcessDataEntityQueryParams(@JSONField(name = "userId") Long userId, @JSONField(name = "start") int start,
            @JSONField(name = "limit") int limit, @JSONField(name = "type") String type,
            @JSONField(name = "orderBy") String orderBy, @JSONField(name = "sqlFilterMap") Map<String, String> filters) {
        this(userId, start, limit, type, orderBy);
        setSqlFilterMap(filters);
    }

    public ProcessDataEntityQueryParams setSqlFilterMap(Map<String, String> sqlFilterMap) {
        this.sqlFilterMap = sqlFilterMap != null ? sqlFilterMap : new HashMap<>();
        return this;
    }

    public Map<String, String> getSqlFilterMap() {
        return sqlFilterMap;
    }

    public Long getUserId() {
        return userId;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public String getType() {
        return type;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
