/*
 * Exercises the API service that returns a user's messages page by page. Three messages are saved
 * once for all tests, and the first is marked read for user 2010. Every test runs as user 2010.
 * call passes alternating keys and values as the request map, and titles checks for success before
 * collecting the title of each returned row. The query-permission and receiver-complete settings
 * are cleared after every test so that one test's choice cannot leak into the next.
 */
package kd.bos.workflow.message.service.api;

import static kd.bos.workflow.message.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.message.service.impl.QueryMessagesTest;

class GetMessageDatasApiServiceTest {

    @BeforeAll
    static void data() throws Exception {
        users(2010, 2011);
        // The three messages differ in type, entity, tag, link and receivers, so each filter below
        // selects a different subset.
        Long one = QueryMessagesTest.save("'Api one','type':'message','entityNumber':'wf_task','tag':'red',"
                + "'contentUrl':'http://localhost/a','userIds':[2010]");
        QueryMessagesTest.save("'Api two','type':'notice','entityNumber':'wf_bill','tag':'blue','userIds':[2010,2011]");
        QueryMessagesTest.save("'Api three','type':'message','entityNumber':'wf_task','tag':'red',"
                + "'contentUrl':'http://localhost/c','userIds':[2010]");
        new kd.bos.workflow.message.service.impl.MessageCenterServiceImpl().setMsgReadState(one, List.of(2010L));
    }

    @BeforeEach
    void me() {
        RequestContext.get().setUserId("2010");
    }

    @AfterEach
    void reset() {
        setting("wf.msg.queryPerm.api_v1", null);
        setting("wf.msg.repaireMsgReceiverComplete", null);
    }

    static ApiResult call(Object... keyValues) {
        return new GetMessageDatasApiService().doCustomService(map(keyValues));
    }

    @SuppressWarnings("unchecked")
    static List<Object> titles(ApiResult r) {
        assertTrue(r.isSuccess(), r.getMessage());
        List<Object> titles = new ArrayList<>();
        ((List<Map<String, Object>>) r.getData()).forEach(m -> titles.add(m.get("title")));
        return titles;
    }

    @Test
    void pagesTheUsersMessages() {
        ApiResult first = call("start", 0, "limit", 2);
        // Api three was saved last and heads the page, so newer messages come first; start and
        // limit act as offset and page size.
        assertEquals(List.of("Api three", "Api two"), titles(first));
        // Each returned row map carries 13 fields.
        assertEquals(13, ((List<Map<String, Object>>) first.getData()).get(0).size());
        // start and limit are also accepted as numeric strings; offset 2 leaves only the oldest
        // message.
        assertEquals(List.of("Api one"), titles(call("start", "2", "limit", "2")));
    }

    @Test
    void badParametersAndForeignUsersAreRefused() {
        // A missing start, a negative start or limit, and a limit of 20000 all get the same
        // parameter error.
        for (Object[] bad : new Object[][] {{"limit", 1}, {"start", -1, "limit", 1}, {"start", 0, "limit", -1},
                {"start", 0, "limit", 20000}}) {
            assertEquals("参数错误，请检查。", call(bad).getMessage());
        }
        // An unknown message type is reported as a format error, not a parameter error.
        assertEquals("参数格式错误，请检查。", call("start", 0, "limit", 5, "msgType", "nosuch").getMessage());
        // Asking for another user's messages is refused until the caller's id is in the
        // query-permission setting. After that, the lower-case key userid is accepted too.
        assertTrue(call("start", 0, "limit", 5, "userId", "2011").getMessage().startsWith("当前调用人不具备消息查询权限"));
        setting("wf.msg.queryPerm.api_v1", "2010");
        // Of the three messages, user 2011 received only Api two.
        assertEquals(List.of("Api two"), titles(call("start", 0, "limit", 5, "userid", "2011")));
    }

    /** Legacy SQL, then the new-SQL command: the same filters give the same messages. */
    @Test
    void filtersAreTheSameOnBothSqlPaths() {
        for (String complete : new String[] {"false", "true"}) {
            setting("wf.msg.repaireMsgReceiverComplete", complete);
            // A limit of 0 does not cut the result, and unread leaves out Api one, which setup
            // marked read.
            assertEquals(List.of("Api three", "Api two"), titles(call("start", 0, "limit", 0, "unread", "true")));
            // text selects the message saved without a contentUrl, and link selects the two saved
            // with one.
            assertEquals(List.of("Api two"), titles(call("start", 0, "limit", 9, "linkMsgType", "text")));
            assertEquals(List.of("Api three", "Api one"), titles(call("start", 0, "limit", 9, "linkMsgType", "link")));
            assertEquals(List.of("Api two"), titles(call("start", 0, "limit", 9, "msgtype", "notice")));
            // Partial entity number and title values combine with the red tag: wf_t excludes
            // wf_bill, red excludes Api two, and Api t excludes Api one.
            assertEquals(List.of("Api three"), titles(call("start", 0, "limit", 9, "entitynumber", "wf_t", "tag",
                    "red", "title", "Api t")));
        }
    }
}
