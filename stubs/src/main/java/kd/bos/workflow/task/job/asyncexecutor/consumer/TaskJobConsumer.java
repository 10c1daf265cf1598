/* Stand-in for the platform: runs one task job {taskId, action: complete|delete|transfer, userId, userIds, opinion}. */
package kd.bos.workflow.task.job.asyncexecutor.consumer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;

public class TaskJobConsumer {

    private static final Log logger = LogFactory.getLog(TaskJobConsumer.class);

    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        try {
            Map<?, ?> job = body instanceof Map ? (Map<?, ?>) body : JSON.parseObject(String.valueOf(body));
            long taskId = Long.parseLong(String.valueOf(job.get("taskId")));
            Object user = job.get("userId");
            long userId = user != null ? Long.parseLong(String.valueOf(user)) : RequestContext.get().getCurrUserId();
            String opinion = job.get("opinion") == null ? null : String.valueOf(job.get("opinion"));
            TaskService tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
            String error;
            switch (String.valueOf(job.get("action"))) {
                case "complete":
                    error = TaskService.complete(taskId, userId, opinion);
                    break;
                case "delete":
                    Map<String, Object> deleted = tasks.batchDeleteTasks(List.of(taskId));
                    error = (Boolean) deleted.get("success") ? null : (String) deleted.get("description");
                    break;
                case "transfer":
                    Object users = job.get("userIds");
                    String userIds = users instanceof List ? ((List<?>) users).stream().map(String::valueOf)
                            .collect(Collectors.joining(",")) : String.valueOf(users);
                    error = tasks.adminTransferTasks(String.valueOf(taskId), userIds, null, false).get("details");
                    break;
                default:
                    error = "unknown task job action: " + job.get("action");
            }
            if (error != null) {
                throw new IllegalArgumentException(error);
            }
            acker.ack(messageId);
        } catch (Exception e) {
            logger.warn("task job " + messageId + " discarded: " + e.getMessage());
            acker.discard(messageId);
        }
    }
}
