/* Stand-in for the platform: tasks a user hands over to other users. */
package kd.bos.workflow.engine.task.operation;

import java.util.List;

public class TransferOperationParam {

    private List<Long> taskIds;

    private Long userId;

    private List<Long> userIds;

    private String opinion;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }
}
