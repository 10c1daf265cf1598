/*
 * Feeds bodies to the business queue consumer and checks what each body type changes in the
 * database. The types are recording read times for tasks and messages, saving a message
 * asynchronously, marking messages dealt, and moving receivers to history when a message is
 * deleted. publish wraps a type and data in a business info object, publishes it on the workflow
 * message_bussiness queue, and reads back the outcome of that body. read-state helpers such as
 * save and state come from the read-state test.
 */
package kd.bos.workflow.message.service.impl;

import static kd.bos.workflow.message.TestData.*;
import static kd.bos.workflow.message.service.impl.ReadStateTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.mq.MQFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;

class MessageBussinessConsumerTest {

    /** Publishes the body on the business queue; returns "ack", "discard" or "none". */
    private static String publish(String type, Object data) {
        MessageBussinessInfo info = new MessageBussinessInfo();
        info.setType(type);
        info.setData(data);
        MQFactory.get().createSimplePublisher("workflow", "message_bussiness").publish(info);
        // Outcome texts may carry details after a space, so only the leading word is compared.
        return MQFactory.lastOutcome().split(" ")[0];
    }

    private static String readTime(Long task, long user) {
        // Gives the text true or false depending on whether that participant has a read time.
        return one("select (freadtime is not null) v from t_wf_participant where ftaskid = ? and fuserid = ?",
                task, user);
    }

    @Test
    void recordReadTimeOfTaskAndMessage() {
        users(3030, 3031);
        TaskEntityInfo t = new TaskEntityInfo();
        t.setName(new LocaleString("n"));
        t.setSubject(new LocaleString("s"));
        t.setCategory("c");
        t.setStarterId(3031L);
        t.setEntityNumber("wf_task");
        t.setBusinessKey("1");
        t.setBillNo("B1");
        t.setParticipantInfos(new ArrayList<>(List.of(new ParticipantInfo(3030), new ParticipantInfo(3031))));
        // Both users take part in the task and receive the message, so the read record of one can
        // be told apart from the other.
        Long task = (Long) new MessageCenterServiceImpl().createTask(t).get("taskId");
        Long msg = save(3030L, 3031L);
        // msgId arrives as text and is still accepted, and the apptype mobile shows up in the read
        // state of 3030.
        assertEquals("ack", publish("recordreadtime", map("taskId", task, "msgId", "" + msg, "apptype", "mobile")));
        assertEquals("true", readTime(task, 3030));
        assertEquals("false", readTime(task, 3031));
        assertEquals("read mobile TRUE", state(msg, 3030));
        assertEquals("unread - FALSE", state(msg, 3031));
        // A message id that is not numeric makes the consumer discard the body, while an unknown
        // type is acknowledged and ignored.
        assertEquals("discard", publish("recordreadtime", map("taskId", task, "msgId", "x1", "apptype", "pc")));
        assertEquals("ack", publish("nosuchtype", null));
        // An unknown task action is discarded.
        assertEquals("discard", publish("taskmodeljob", map("taskId", task, "action", "none")));
    }

    @Test
    void saveDealAndMoveBodies() {
        MessageInfo m = new MessageInfo();
        m.setMessageTitle(new LocaleString("consume"));
        m.setUserIds(new ArrayList<>(List.of(3032L, 3033L)));
        assertEquals("ack", publish("asyncsavemessage", m));
        // The id is read back from the published object itself, which holds it after the save.
        Long msg = m.getId();
        assertEquals("ack", publish("dealmessage", map("userId", 3032L, "messageIds", List.of(msg))));
        assertEquals("read - TRUE", state(msg, 3032));
        assertEquals("unread - FALSE", state(msg, 3033));
        // The move takes a list of message ids. Afterwards 3033 has no active receiver state, and
        // both receivers are in history.
        assertEquals("ack", publish("asyncmovereceiverwhendeletemsg", List.of(msg)));
        assertNull(state(msg, 3033));
        assertEquals("2", one("select count(1) v from t_wf_himsgreceiver where fmessageid = ?", msg));
    }
}
