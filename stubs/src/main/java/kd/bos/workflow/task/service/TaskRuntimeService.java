/* Stand-in for the platform: business-task operations over the task engine's tables. */
package kd.bos.workflow.task.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.engine.task.operation.UpdateParticipantParam;

public class TaskRuntimeService {

    public static TaskRuntimeService create() {
        return new TaskRuntimeService();
    }

    public TaskInfo createBizTask(TaskEntityInfo info) {
        return new TaskInfo((Long) tasks().createTask(info).get("taskId"));
    }

    public BatchOperateResult completeBizTask(CompleteOperationParam p) {
        long userId = p.getUserId() != null ? p.getUserId() : RequestContext.get().getCurrUserId();
        BatchOperateResult result = new BatchOperateResult();
        for (Long taskId : p.getTaskIds()) {
            result.add(taskId, TaskService.complete(taskId, userId, p.getOpinion()));
        }
        return result;
    }

    public BatchOperateResult deleteBizTask(DeleteOperationParam p) {
        BatchOperateResult result = new BatchOperateResult();
        for (Long taskId : p.getTaskIds()) {
            Map<String, Object> deleted = tasks().batchDeleteTasks(List.of(taskId));
            result.add(taskId, (Boolean) deleted.get("success") ? null : (String) deleted.get("description"));
        }
        return result;
    }

    /** The user hands his part of each running task over to the target users. */
    public BatchOperateResult transferBizTask(TransferOperationParam p) {
        long userId = p.getUserId() != null ? p.getUserId() : RequestContext.get().getCurrUserId();
        BatchOperateResult result = new BatchOperateResult();
        for (Long taskId : p.getTaskIds()) {
            String error = notRunning(taskId);
            if (error == null && !TaskService.moveToHistory(taskId, userId, p.getOpinion(), "transfer")) {
                error = "user " + userId + " is not a participant of task " + taskId;
            }
            if (error == null) {
                TaskService.addParticipants(taskId, p.getUserIds(), "transfer");
            }
            result.add(taskId, error);
        }
        return result;
    }

    public BatchOperateResult updateParticipant(UpdateParticipantParam p) {
        BatchOperateResult result = new BatchOperateResult();
        String users = p.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(","));
        for (Long taskId : p.getTaskIds()) {
            result.add(taskId, tasks().adminTransferTasks(String.valueOf(taskId), users, null, false).get("details"));
        }
        return result;
    }

    /** Adds the users to each running task as readers (participant type "circulate"). */
    public BatchOperateResult circulateBizTask(CirculateOperationParam p) {
        BatchOperateResult result = new BatchOperateResult();
        for (Long taskId : p.getTaskIds()) {
            String error = notRunning(taskId);
            if (error == null) {
                TaskService.addParticipants(taskId, p.getUserIds(), "circulate");
            }
            result.add(taskId, error);
        }
        return result;
    }

    private static String notRunning(long taskId) {
        String state = TaskService.state(taskId);
        return TaskService.RUNNING.equals(state) ? null
                : "task " + taskId + (state == null ? " does not exist" : " is " + state);
    }

    private static TaskService tasks() {
        return ProcessEngines.getDefaultProcessEngine().getTaskService();
    }
}
