/* Stand-in for the platform: user, paging and main-entity query of one entity-list query. */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

public class EntityQueryParams {

    private Long userId;
    private MainEntityQueryParams mainEntityQueryParams;
    private int start;
    private int limit;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public MainEntityQueryParams getMainEntityQueryParams() {
        return mainEntityQueryParams;
    }

    public void setMainEntityQueryParams(MainEntityQueryParams mainEntityQueryParams) {
        this.mainEntityQueryParams = mainEntityQueryParams;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
