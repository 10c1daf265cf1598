/* Stand-in for the platform: which tasks a user completes, with opinion and variables. */
package kd.bos.workflow.engine.task.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompleteOperationParam {

    private List<Long> taskIds;

    private Long userId;

    private String opinion;

    private Map<String, Object> variables = new HashMap<>();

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

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables != null ? variables : new HashMap<>();
    }
}
