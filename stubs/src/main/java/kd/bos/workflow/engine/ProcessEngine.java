/* Stand-in for the platform: the process engine, giving access to its task service. */
package kd.bos.workflow.engine;

public class ProcessEngine {

    private final TaskService taskService = new TaskService();

    public TaskService getTaskService() {
        return taskService;
    }
}
