/*
 * Exercises the message-center query methods against three messages saved once for the whole
 * class, with user 2020 as the request user. Message two is marked read for 2020 before any test
 * runs, so 2020 sees one and three as unread and two as read. Some tests set
 * "wf.msg.repaireMsgReceiverComplete" to switch the service between its two query paths. Each test
 * then clears that setting again.
 */
package kd.bos.workflow.message.service.impl;

import static kd.bos.workflow.message.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.MessageRequestInfo;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class QueryMessagesTest {

    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();
    private static Long one, two, three;

    /** Saves a message given as "'title',more JSON" (newest last); returns its id. */
    public static Long save(String json) throws InterruptedException {
        // The argument is spliced in right after "messageTitle", so it must start with the quoted
        // title followed by more properties. For example, save("'Query two','type':'notice'")
        // parses {'messageTitle':'Query
        // two','type':'notice','messageContent':'c','senderId':2001}.
        MessageInfo m = JSON.parseObject("{'messageTitle':" + json + ",'messageContent':'c','senderId':2001}",
                MessageInfo.class);
        new MessageCenterServiceImpl().saveMessage(m);
        // Keeps consecutive saves a few milliseconds apart so they don't tie in the orderings the
        // assertions expect, such as three before two before one.
        Thread.sleep(3);
        // The id is read back from the same object, so saveMessage has to assign it onto the
        // MessageInfo it is given.
        return m.getId();
    }

    @BeforeAll
    static void data() throws Exception {
        // Users 2020 to 2022 are prepared through TestData before any message names them as
        // receivers.
        users(2020, 2021, 2022);
        // Resulting receivers: 2020 gets all three messages, 2021 only one, 2022 only three; three
        // also carries two tags and the NoCodeFlow source.
        one = save("'Query one','type':'message','entityNumber':'wf_task','tag':'red','userIds':[2020,2021]");
        two = save("'Query two','type':'notice','entityNumber':'wf_bill','tag':'blue','userIds':[2020]");
        three = save("'Query three','type':'message','entityNumber':'wf_task','tag':'red,green','source':'NoCodeFlow',"
                + "'userIds':[2020,2022]");
        new MessageCenterServiceImpl().setMsgReadState(two, List.of(2020L));
    }

    @BeforeEach
    void me() {
        // Calls that take no user id, such as getMessageDatas, answer for the user in
        // RequestContext, which the assertions assume is 2020.
        RequestContext.get().setUserId("2020");
    }

    @AfterEach
    void reset() {
        setting("wf.msg.repaireMsgReceiverComplete", null);
    }

    static List<Object> titles(Collection<?> rows) {
        List<Object> titles = new ArrayList<>();
        // Rows arrive as Map or as DynamicObject depending on the service method; anything else
        // would fail the cast.
        rows.forEach(m -> titles.add(m instanceof Map ? ((Map<?, ?>) m).get("title") : ((DynamicObject) m).get("title")));
        return titles;
    }

    @Test
    void requestInfoFiltersByEntityOnLegacySql() {
        MessageRequestInfo request = new MessageRequestInfo();
        request.setLimit(10);
        request.setEntityNumber("wf_bill");
        request.setUnread(false);
        // With "false" the legacy SQL path answers; unread=false lets the already-read message two
        // through the wf_bill filter.
        setting("wf.msg.repaireMsgReceiverComplete", "false");
        assertEquals(List.of("Query two"), titles(service.getMessageData(request)));
    }

    @Test
    void legacyQueriesOrTheTags() {
        // The tags are ORed. Within wf_task only three has green, but with an empty entity two
        // also matches through blue, listed newest first.
        assertEquals(List.of("Query three"), titles(service.findMessageByEntity("2020", "wf_task", "green,blue")));
        assertEquals(List.of("Query three", "Query two"), titles(service.findMessageByEntity("2020", "", "green,blue")));
        // An empty tag string applies no tag filter, so 2020's wf_task messages are one and three.
        assertEquals(2, service.findMsgCountByEntity("2020", "wf_task", ""));
        // ",red, " reduces to "red", which matches one and also three, whose tag is "red,green".
        assertEquals(2, service.findMsgCountByEntity("2020", "wf_task", ",red, ")); // blank tags are skipped
        assertEquals(List.of("Query one"),
                titles(service.getMessageDataByType(1, 1, "2020", 1005601617044585001L, null, null, null)));
        // Only message two is read for 2020, hence a count of 1.
        assertEquals(1, service.getMessageDataCountByType("2020", null, "read", null));
    }

    @Test
    void messageCenterListUsesTheLayoutColumns() {
        // "task" matches the entity wf_task and "unread" excludes two, leaving three and one.
        ProcessDataEntityQueryParams p = new ProcessDataEntityQueryParams(2020L, 0, 10, "", "")
                .setSqlFilterMap(new HashMap<>(Map.of("readstate", "unread", "entitynumber", "task")));
        var rows = service.getMessageDataList(p);
        assertEquals(List.of("Query three", "Query one"), titles(rows));
        assertEquals("unread", rows.get(0).get("readstate"));
        // The list returns the layout's content_summary column rather than the raw content.
        assertTrue(rows.get(0).values().containsKey("content_summary") && !rows.get(0).values().containsKey("content"));
        assertEquals(2L, service.getMessageDataCount(p));
        // The title filter "y t" matches both "Query two" and "Query three"; only the "notice"
        // type argument narrows it to two.
        p = new ProcessDataEntityQueryParams(2020L, 0, 10, "notice", "").setSqlFilterMap(Map.of("title", "y t"));
        assertEquals(List.of("Query two"), titles(service.getMessageDataList(p)));
        assertEquals(1L, service.getMessageDataCount(p));
    }

    /** Multi-table, then single-table command: the same page and count. */
    @Test
    @SuppressWarnings("unchecked")
    void newApiCommandsAgree() {
        // The same assertions run under both settings, so the multi-table and single-table
        // commands must return the same page and count.
        for (String complete : new String[] {"false", "true"}) {
            setting("wf.msg.repaireMsgReceiverComplete", complete);
            MessageCenterParams p = new MessageCenterParams();
            // With start 1 the newest message-type row (three) is skipped, leaving one, while the
            // count still reports both. The call also fills in the default limit of 20.
            p.setStart(1);
            p.setListFields(List.of("title"));
            Map<String, Object> r = service.getMessageDatas("message", p);
            assertEquals(20, p.getLimit());
            // Each row carries the id in addition to the requested title field.
            assertEquals(List.of(Map.of("id", one, "title", "Query one")), r.get("data"));
            assertEquals(2L, r.get("count"));
            p.setReadState("read");
            assertEquals(1L, service.getMessageDatasCount("notice", p));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void byIdReadStateAndNoCodeFlowCount() throws Exception {
        // The unknown id 99 is dropped, so the first entry is message one with both of its
        // receivers.
        List<MessageInfo> infos = (List<MessageInfo>) service.getMessageById(List.of(99L, one)).get("messageInfos");
        assertEquals(List.of(2020L, 2021L), infos.get(0).getUserIds());
        // When no id resolves, the result is keyed by the error message instead of holding message
        // infos.
        assertTrue(service.getMessageById(List.of(99L)).containsKey("参数错误，请检查。"));
        assertEquals(Map.of("toAll", false, "read", List.of(2020L), "unread", List.of(), "messageId", two),
                service.getMessageReadState(two));
        // Message "Query all" is addressed to 2021 and then flagged toAll directly in both tables.
        // Its read state then reports toAll and has no unread list.
        Long all = save("'Query all','type':'notice','userIds':[2021]");
        sql("update t_wf_msgreceiver set ftoall = '1' where fmessageid = ?", all);
        sql("update t_wf_message set ftoall = '1' where fid = ?", all);
        assertEquals(Map.of("toAll", true, "read", List.of(), "messageId", all), service.getMessageReadState(all));
        // 2022 receives only three, which is NoCodeFlow and unread. 2021 receives only one, which
        // has no such source, so even a null read state counts 0.
        assertEquals(1L, service.getNoCodeFlowMessageCount("2022", "unread"));
        assertEquals(0L, service.getNoCodeFlowMessageCount("2021", null));
    }
}
