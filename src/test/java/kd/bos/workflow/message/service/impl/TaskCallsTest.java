/*
 * Covers the task-related service calls: validation in createTask, the to-handle and handled lists
 * around completion, type and field checks on the list queries, and the workflow-run switch. Tasks
 * are built by task() with fixed names and bill data. Their participants come from the given user
 * ids.
 */
package kd.bos.workflow.message.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.TestData;

class TaskCallsTest {

    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    /**
     * With no users the task has no participants, which is the last check createTask makes.
     */
    private static TaskEntityInfo task(long... users) {
        TaskEntityInfo t = new TaskEntityInfo();
        t.setName(new LocaleString("n"));
        t.setSubject(new LocaleString("s"));
        t.setCategory("c");
        t.setStarterId(5020L);
        t.setEntityNumber("t_batch_bill");
        t.setBusinessKey("1");
        t.setBillNo("B1");
        t.setParticipantInfos(Arrays.stream(users).mapToObj(ParticipantInfo::new).collect(Collectors.toList()));
        return t;
    }

    private static MessageCenterParams params(long user, String... fields) {
        MessageCenterParams p = new MessageCenterParams();
        p.setUserId(user);
        p.setListFields(List.of(fields));
        return p;
    }

    @Test
    void createRequiresEachField() {
        // Checks run in this order: null info, name or subject, bill number, participants. So each
        // step below only reaches the next message once the earlier field is valid.
        assertEquals("taskEntityInfo is null", service.createTask(null).get("description"));
        TaskEntityInfo t = task();
        assertEquals("taskEntityInfo participants is empty", service.createTask(t).get("description"));
        t.setBillNo(null);
        assertTrue(((String) service.createTask(t).get("description")).endsWith("billno[null] is null"));
        t.setSubject(new LocaleString(""));
        assertEquals("taskEntityInfo name[n] or subject[] is null", service.createTask(t).get("description"));
    }

    @Test
    void toHandleListBeforeAndAfterCompletion() {
        TestData.users(5021, 5022);
        Long id = (Long) service.createTask(task(5021, 5022)).get("taskId");
        // Each row holds the id plus the fields listed in the params.
        assertEquals(List.of(Map.of("id", id, "name", "n")), service.getToHandleTasks(params(5021, "name")).get("data"));
        assertEquals(1L, service.getToHandleTaskCount(params(5022)));

        Map<String, Object> variables = new HashMap<>();
        // An empty opinion is rejected before anything is completed.
        assertEquals("task opinion is empty",
                service.batchComplateTasks(List.of(id), null, new LocaleString(""), variables).get("description"));
        assertEquals(true, service.batchComplateTasks(List.of(id), null, new LocaleString("ok"), variables).get("success"));
        // The call writes terminal "api" into the caller's variables map.
        assertEquals("api", variables.get("terminal"));
        assertEquals(0L, service.getToHandleTaskCount(params(5021)));
        assertEquals(1L, service.getHandledTaskCount(params(5021)));

        // A completed task can no longer take new participants.
        Map<String, Object> res = service.updateTaskParticipant(id, List.of(5022L));
        assertEquals(false, res.get("success"));
        assertTrue(((String) res.get("description")).endsWith("details is task " + id + " is completed"));
    }

    @Test
    void listsCheckTypeAndFields() {
        assertEquals("当前查询字段存在不是列表字段：nosuch、",
                service.getToHandleTasks(params(5023, "name", "nosuch")).get("message"));
        assertEquals("传入的查询类型不存在，请检查。", service.getTransferTasks("bogus", params(5023)).get("message"));
        // An unknown type yields a count of 0, whereas the list call returns an error message.
        assertEquals(0L, service.getDelegateTaskCount("bogus", params(5023)));
    }

    @Test
    void taskServiceNeedsWorkflowToRun() {
        // The finally block clears the switch so later tests can run workflow again.
        TestData.setting("wf.canRunWorkflow", "false");
        try {
            assertEquals("Workflow is not configured to run.",
                    assertThrows(KDException.class, () -> service.batchDeleteTasks(List.of(1L))).getMessage());
        } finally {
            TestData.setting("wf.canRunWorkflow", null);
        }
    }
}
