/*
 * Checks the ways the message center service removes messages: for one receiver, for all
 * receivers, for messages sent to everyone, and by retraction. save and one come from the
 * read-state test helpers. count tallies the receiver rows of one message in a given table, so
 * comparing the active and history receiver tables shows where rows moved.
 */
package kd.bos.workflow.message.service.impl;

import static kd.bos.workflow.message.TestData.*;
import static kd.bos.workflow.message.service.impl.ReadStateTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MQFactory;

class DeleteMessageTest {

    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    private static String count(String table, Long msg) {
        return one("select count(1) v from " + table + " where fmessageid = ?", msg);
    }

    @Test
    void deleteForOneUserThenForAll() {
        users(3020, 3021);
        Long a = save(3020L, 3021L);
        Long b = save(3020L);
        // Deleting for user 3020 removes only that user's receiver row and leaves 3021.
        service.deleteMessage(List.of(a), 3020L);
        assertEquals("3021", one("select freceiverid v from t_wf_msgreceiver where fmessageid = ?", a));
        // Ids may be given as strings or numbers, and both come back among the deleted ids as
        // numbers.
        Map<String, Object> r = service.deleteMessage(List.<Object>of(String.valueOf(a), b));
        assertEquals(Set.of(a, b), Set.copyOf((List<?>) r.get("deletedMsgIds")));
        assertEquals("0", count("t_wf_msgreceiver", a));
        // The remaining receiver moves to the history table instead of being dropped, and the
        // message type can still be looked up afterwards.
        assertEquals("1", count("t_wf_himsgreceiver", a));
        assertEquals("message", service.getMessageTypeById(b).getString("number"));
    }

    @Test
    void toAllReceiversMoveThroughTheBusinessQueue() {
        Long a = save(3022L, 3023L);
        sql("update t_wf_message set ftoall = '1' where fid = ?", a);
        // Messages flagged ftoall go through the business queue. The last queue outcome is
        // compared before and after to prove that a new body was consumed and acknowledged.
        String before = MQFactory.lastOutcome();
        service.deleteMessage(List.<Object>of(a));
        assertNotEquals(before, MQFactory.lastOutcome());
        assertTrue(MQFactory.lastOutcome().startsWith("ack"));
        assertEquals("0", count("t_wf_msgreceiver", a));
        assertEquals("2", count("t_wf_himsgreceiver", a));
    }

    @Test
    void retract() {
        // A null id returns a map with msg mapped to null instead of failing.
        assertEquals(Collections.singletonMap("msg", null), service.retractMessage(null));
        Long a = save(3024L);
        assertEquals(Map.of("msg", "success"), service.retractMessage(a));
        assertEquals("0", count("t_wf_msgreceiver", a));
        // Retraction removes both the receiver rows and the message row itself.
        assertNull(one("select fid v from t_wf_message where fid = ?", a));
    }
}
