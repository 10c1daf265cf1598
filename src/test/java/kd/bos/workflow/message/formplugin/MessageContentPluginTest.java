/*
 * Drives the message-content form wf_msg_content from start to end. send stores a message from
 * user 6000 to user 6001, the current user, and returns its id. view runs the form with that id
 * and a list of simulated clicks, and reads back the JSON state the form prints. html and opened
 * pick the rendered content and the single opened form out of that state. The tests cover newline
 * and tag cleaning, locale choice, the size cap, when the contenturl button shows, and which show
 * parameter each kind of link opens. Settings and the language are reset after each test because
 * the settings store is shared.
 */
package kd.bos.workflow.message.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.TestData;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class MessageContentPluginTest {
    private static final String URL = "http://localhost:8080/?formId=";

    @AfterEach
    void reset() {
        // A test that turns on either setting would otherwise change the results of the tests that
        // run after it.
        TestData.setting("msg.needCheckRightAppId", null);
        TestData.setting("msg.link.whitelist", null);
        RequestContext.get().setLang(Lang.zh_CN);
    }

    /** Sends from 6000 to 6001 (the current user); fields override the defaults. */
    static String send(String fields) {
        // The receiver is listed first, so 6001 becomes the current user; the merge makes repeated
        // calls harmless.
        TestData.users(6001, 6000);
        JSONObject m = JSON.parseObject("{\"userIds\":[6001],\"senderId\":6000,\"entityNumber\":\"wf_task\",\"bizDataId\":\"1\","
                + "\"tag\":\"content\",\"messageTitle\":\"t\",\"messageContent\":\"c\",\"type\":\"message\"}");
        // Keys in fields replace the defaults, and an empty fields string parses as {} and keeps
        // every default.
        m.putAll(JSON.parseObject("{" + fields + "}"));
        return String.valueOf(new MessageCenterServiceImpl().sendMessage(JSON.parseObject(m.toJSONString(), MessageInfo.class)));
    }

    /** Runs the start's form command and returns the state it prints. */
    static JSONObject open(String formId, String json) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured as UTF-8 with autoflush, so Chinese text in the printed state decodes
        // intact; the finally block restores System.out even if the run throws.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            FormView.run(formId, json);
        } finally {
            System.setOut(out);
        }
        // The whole captured output is parsed as a single JSON object.
        return JSON.parseObject(buf.toString(StandardCharsets.UTF_8));
    }

    static JSONObject view(String id, String... clicks) throws Exception {
        // The clicks become a JSON array, for example ["contenturl","contenturl"], next to
        // customParams.pkId.
        return open("wf_msg_content", "{\"customParams\":{\"pkId\":\"" + id + "\"},\"clicks\":" + JSON.toJSONString(clicks) + "}");
    }

    static String html(JSONObject view) {
        return view.getJSONObject("html").getString("content");
    }

    static JSONObject opened(JSONObject view) {
        // Forms opened from the content view are read from the second parents entry. Asserting
        // exactly one form makes the repeated clicks in the first test prove the bill opens only
        // once.
        List<JSONObject> forms = view.getJSONArray("parents").getJSONObject(1).getJSONArray("forms").toJavaList(JSONObject.class);
        assertEquals(1, forms.size());
        return forms.get(0);
    }

    @Test
    void showsContentAndOpensTheBillOnce() throws Exception {
        String id = send("\"messageContent\":\"one\\ntwo\",\"contentUrl\":\"" + URL + "wf_task&pkId=123&operationStatus=edit\"");
        JSONObject v = view(id, "contenturl", "contenturl");
        assertEquals("one<br/>two", html(v));
        assertEquals(true, v.getJSONObject("visible").get("contenturl"));
        JSONObject bill = opened(v);
        // The URL values pkId=123 and operationStatus=edit come back as pkId "123" and billStatus
        // "EDIT", and the message id is passed on as msgId.
        assertEquals(List.of("BillShowParameter", "wf_task", "123", "EDIT", id, "mcenter"), List.of(bill.get("kind"),
                bill.get("formId"), bill.get("pkId"), bill.get("billStatus"), bill.getJSONObject("customParams").get("msgId"),
                bill.getJSONObject("customParams").get("apptype")));
        assertEquals(List.of("activate"), bill.getJSONArray("actions"));
        assertEquals(0, v.getJSONObject("pageCache").size());
    }

    @Test
    void showsNothingForUnknownIdOrNonReceiver() throws Exception {
        String id = send("\"messageContent\":\"secret\",\"contentUrl\":\"" + URL + "wf_task&pkId=1\"");
        // An id with no stored message produces only the not-found notice.
        assertEquals(List.of("您要读取的数据在系统中不存在，可能已经被删除。"), view("6099").getJSONArray("messages"));
        // The sender is not a receiver, so the content stays null and the link button is hidden.
        RequestContext.get().setUserId("6000");
        JSONObject v = view(id);
        assertNull(html(v));
        assertEquals(false, v.getJSONObject("visible").get("contenturl"));
    }

    @Test
    void cleansContentByWhiteLists() throws Exception {
        // Each pair holds the input and the expected HTML. The inputs are JSON string fragments,
        // so \\\" becomes a quote and \\n a newline in the stored content. Links to hosts other
        // than localhost lose their href, including localhost.evil.example. Newlines become <br/>
        // except after the table.
        String[][] cases = {
            {"<b>b</b> <a href=\\\"http://localhost/x\\\">in</a>\\nz", "<b>b</b> <a href=\"http://localhost/x\">in</a><br/>z"},
            {"<a href=\\\"http://evil.example/x\\\">out</a>", "<a >out</a>"},
            {"<a href=\\\"http://localhost.evil.example/x\\\">out</a>", "<a >out</a>"},
            {"<script>alert(1)</script><b>hi</b>", "hi"},
            {"<div onclick=\\\"x()\\\">c</div>", "c"},
            {"<table><tr><td>a</td></tr></table>\\nz", "<table><tr><td>a</td></tr></table>\nz"}};
        for (String[] c : cases) {
            JSONObject v = view(send("\"messageContent\":\"" + c[0] + "\""));
            assertEquals(c[1], html(v));
            assertEquals(false, v.getJSONObject("visible").get("contenturl"));
        }
        // An activity whose params carry a systemNotice url gets a trailing detail link; without
        // one the content is unchanged.
        String id = send("\"type\":\"activity\",\"messageContent\":\"act\",\"params\":{\"systemNotice\":{\"url\":\"http://localhost/a\"}}");
        assertEquals("act<a href='http://localhost/a' target='_blank'>查看详情</a>", html(view(id)));
        assertEquals("act", html(view(send("\"type\":\"activity\",\"messageContent\":\"act\""))));
        // Even with this whitelist value set, the evil.example link still loses its href.
        TestData.setting("msg.link.whitelist", ",http://localhost/");
        assertEquals("<a >out</a>", html(view(send("\"messageContent\":\"<a href=\\\"http://evil.example/x\\\">out</a>\""))));
    }

    @Test
    @SuppressWarnings("unchecked")
    void opensLinkAsNonModalWithoutMessageCenter() throws Exception {
        FormShowParameter listParameter = new FormShowParameter();
        listParameter.setFormId("bos_list");
        FormView list = new FormView(listParameter, null, null);
        // Calls showContent directly on a bos_list view, not through the content form.
        new MessageContentPlugin().showContent(list, Long.parseLong(send("")), URL + "wf_task&pkId=7", 2);
        Field forms = FormView.class.getDeclaredField("forms");
        forms.setAccessible(true);
        // The opened parameter is read from FormView's private forms field, and field-based
        // serialization exposes openStyle.showType for the assertion.
        JSONObject f = (JSONObject) JSON.toJSON(((List<FormShowParameter>) forms.get(list)).get(0), new SerializeConfig(true));
        assertEquals(List.of("wf_task", "NonModal"), List.of(f.get("formId"), f.getJSONObject("openStyle").get("showType")));
    }

    @Test
    void readsLocaleThenSummaryWithinHalfAMebibyte() throws Exception {
        String id = send("\"messageContent\":{\"zh_CN\":\"中\",\"en_US\":\"en\"}");
        RequestContext.get().setLang(Lang.en_US);
        // With the language set to en_US, the en_US entry of the locale map is shown.
        assertEquals("en", html(view(id)));
        TestData.sql("update t_wf_message_l set fcontent = repeat('x', 600000) where fid = ?", Long.valueOf(id));
        // 600000 stored characters come back cut to 512 * 1024 = 524288.
        assertEquals(512 * 1024, html(view(id)).length());
        TestData.sql("update t_wf_message_l set fcontent = null, fcontent_summary = 'sum' where fid = ?", Long.valueOf(id));
        // When the content is null, the summary column is shown instead.
        assertEquals("sum", html(view(id)));
    }

    @Test
    void opensLinkByKind() throws Exception {
        // This archive route row maps business key 6077 to route key arch1, which the
        // approval-bill case below expects as archiveRouteKey.
        TestData.sql("merge into t_wf_archiveroute(fid, fentity, ffield, fvalue, froutekey) key(fid) values (6077, 'wf_hiprocinst', 'businessKey', '6077', 'arch1')");
        JSONObject f = opened(view(send("\"contentUrl\":\"" + URL + "wf_rpt&type=report&caption=R\""), "contenturl"));
        // type=report opens a report with the caption taken from the URL.
        assertEquals(List.of("ReportShowParameter", "R", true), List.of(f.get("kind"), f.get("caption"), f.get("hasRight")));
        f = opened(view(send("\"contentUrl\":\"" + URL + "wf_task&type=list\""), "contenturl"));
        assertEquals(List.of("ListShowParameter", "bos_list", "wf_task"), List.of(f.get("kind"), f.get("formId"), f.get("billFormId")));
        f = opened(view(send("\"contentUrl\":\"" + URL + "botp_convertop&pkId=5\""), "contenturl"));
        // A botp_convertop link opens wf_approvalpage_bac in view-only mode.
        assertEquals(List.of("wf_approvalpage_bac", true), List.of(f.get("formId"), f.getJSONObject("customParams").get("onlyView")));
        TestData.setting("msg.needCheckRightAppId", "true");
        // With needCheckRightAppId on, the approval bill for 6077 carries routeKey wfs,
        // archiveRouteKey arch1 and checkRightAppId wf.
        f = opened(view(send("\"contentUrl\":\"" + URL + "wf_approvalbill&pkId=6077\""), "contenturl")).getJSONObject("customParams");
        assertEquals(List.of("wfs", "arch1", "wf"), List.of(f.get("routeKey"), f.get("archiveRouteKey"), f.get("checkRightAppId")));
    }

    @Test
    void deadLetterLinkShowsButtonOnlyWhileJobExists() throws Exception {
        // Only job 6098 is stored, so the button shows for 6098 and stays hidden for 6099.
        TestData.sql("merge into t_wf_deadletterjob(fid) key(fid) values (6098)");
        for (String job : new String[] {"6098", "6099"}) {
            JSONObject v = view(send("\"contentUrl\":\"" + URL + "wf_deadletterjob&pkId=" + job + "\""));
            assertEquals(job.equals("6098"), v.getJSONObject("visible").get("contenturl"));
        }
    }
}
