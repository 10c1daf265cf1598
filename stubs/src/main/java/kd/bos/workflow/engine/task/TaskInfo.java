/* Stand-in for the platform: the task created by the task engine. */
package kd.bos.workflow.engine.task;

public class TaskInfo {

    private final Long id;

    public TaskInfo(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
