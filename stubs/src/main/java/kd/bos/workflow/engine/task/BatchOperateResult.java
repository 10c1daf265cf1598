/* Stand-in for the platform: outcome of a task operation over several tasks. */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BatchOperateResult {

    private final List<Long> successIds = new ArrayList<>();
    private final Map<Long, String> errors = new LinkedHashMap<>();

    /** Records one task's outcome: a null error means success. */
    public void add(Long taskId, String error) {
        if (error == null || error.isEmpty()) {
            successIds.add(taskId);
        } else {
            errors.put(taskId, error);
        }
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Long> getSuccessIds() {
        return successIds;
    }

    public Map<Long, String> getErrors() {
        return errors;
    }
}
