/* Stand-in for the platform: user, paging, requested list fields and filters of a message-center list query. */
package kd.bos.workflow.engine.task;

import java.util.List;

public class MessageCenterParams {

    private Long userId;
    private int start;
    private int limit;
    private List<String> listFields;
    /** "read" or "unread"; anything else means both. */
    private String readState;
    /** Title prefix. */
    private String title;
    /** Entity number prefix. */
    private String entityNumber;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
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

    public List<String> getListFields() {
        return listFields;
    }

    public void setListFields(List<String> listFields) {
        this.listFields = listFields;
    }

    public String getReadState() {
        return readState;
    }

    public void setReadState(String readState) {
        this.readState = readState;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
