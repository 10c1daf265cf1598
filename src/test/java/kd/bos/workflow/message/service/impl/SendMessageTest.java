/*
 * Drives batchSendMessages and sendMessage end to end and checks what lands in the receiver,
 * message, outbox and failure-log tables. msg() builds a valid default message from JSON and lets
 * each test override single properties. Some tests switch on duplicate checking, business
 * intervention or a concurrency limiter through settings. @AfterEach clears those settings.
 * Failures are expected per message in the result's "failMsgs" and per channel in
 * t_wf_failmessage.
 */
package kd.bos.workflow.message.service.impl;

import static kd.bos.workflow.message.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFMessageServiceException;

class SendMessageTest {

    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    @BeforeEach
    void users1000() {
        users(1000, 1001, 1002);
    }

    @AfterEach
    void resetSettings() {
        // Without this reset, duplicate, limiter or intervention settings would leak into the next
        // test.
        for (String key : new String[] {"msg.duplicate.config", "msg.limiter.config", "msg.intervene.entities"}) {
            setting(key, null);
        }
    }

    private static MessageInfo msg(String title, String more) {
        // Each default message has title, content, receiver 1001, sender 1000, entity, bill id and
        // tag, so it passes validation as is.
        JSONObject json = JSON.parseObject("{'messageTitle':'" + title + "','messageContent':'c','userIds':[1001],"
                + "'senderId':1000,'entityNumber':'wf_task','bizDataId':'1','tag':'t'}");
        // putAll replaces defaults key by key, so an override of null (e.g. 'tag':null) removes a
        // required value.
        json.putAll(JSON.parseObject("{" + more + "}"));
        return json.toJavaObject(MessageInfo.class);
    }

    private Map<String, Object> send(MessageInfo... messages) {
        return service.batchSendMessages(new ArrayList<>(Arrays.asList(messages)));
    }

    private static Map<String, Object> data(Map<String, Object> result) {
        return (Map<String, Object>) result.get("data");
    }

    private static String one(String sql, Object... params) {
        List<kd.bos.algo.Row> rows = rows(sql, params);
        // String.valueOf turns numeric columns such as counts into text for comparison.
        return rows.isEmpty() ? null : String.valueOf(rows.get(0).get("v"));
    }

    private static String log(MessageInfo m, String channel) {
        // The state is followed by a space and the error text, so a success without an error reads
        // "success ".
        return one("select fstate || ' ' || coalesce(ferrorinfo, '') v from t_wf_failmessage where fmessageid = ?"
                + " and fchannel = ?", m.getId(), channel);
    }

    @Test
    void twoMessagesReachBothUsers() {
        Map<String, Object> result = send(msg("Send a", "'userIds':[1001,1002]"), msg("Send b", "'userIds':[1001,1002]"));
        assertEquals(true, result.get("success"));
        assertEquals(2, ((List<?>) data(result).get("successMsgIds")).size());
        for (String user : new String[] {"1001", "1002"}) {
            List<Object> titles = new ArrayList<>();
            service.getMessageByFilter(user, 0, 100, map("unread", true)).forEach(m -> titles.add(m.get("title")));
            assertTrue(titles.containsAll(List.of("Send a", "Send b")), user + ": " + titles);
        }
        // The two ids fill the two placeholders; no failure-log row may exist for either.
        assertNull(one("select fid v from t_wf_failmessage where fmessageid in (?, ?)",
                ((List<?>) data(result).get("successMsgIds")).toArray()));
    }

    @Test
    void failingMessagesComeBackWithTheirReasonsAndDoNotStopOthers() {
        // A null or empty list returns null rather than a result map.
        assertNull(service.batchSendMessages(null));
        assertNull(service.batchSendMessages(new ArrayList<>()));
        MessageInfo big = msg("Send big", "");
        // (1 << 20) + 1 = 1048577 characters, one past the content limit.
        big.setMessageContent(new LocaleString("x".repeat((1 << 20) + 1)));
        MessageInfo good = msg("Send good", "");
        // Five of these six messages break a different rule (missing title and tag, unknown sender
        // 1099, unknown entity, oversized content, attachment names without attachments). Only
        // good is sent, and the failures do not stop it.
        Map<String, Object> result = send(msg("Send", "'messageTitle':null,'tag':null"), msg("Send", "'senderId':1099"),
                msg("Send", "'entityNumber':'send_none'"), big, good, msg("Send", "'notifyType':'email',"
                + "'attachment':{'attachments':[],'attachmentNames':['a.txt']}"));
        assertEquals(List.of(good.getId()), data(result).get("successMsgIds"));
        String reasons = ((Map<?, ?>) data(result).get("failMsgs")).values().toString();
        for (String reason : new String[] {"messageInfo[ messagetitle | tag ] property is empty", "senderId is unable",
            "send_none isnot exist", "content size beyond limit", "attachment is error"}) {
            assertTrue(reasons.contains(reason), reasons);
        }
        assertEquals("Send good", one("select ftitle v from t_wf_msgreceiver where fmessageid = ?", good.getId()));
        // When the only message in the batch fails, the whole result reports success=false.
        assertEquals(false, send(msg("Send", "'tag':null")).get("success"));
    }

    @Test
    void duplicatesAreDroppedAndLogged() {
        // Switches on duplicate checking keyed on title and userIds.
        setting("msg.duplicate.config", "true-30-title,userIds");
        // The nanoTime suffix keeps the title unique per run, so the duplicate log count starts
        // from zero.
        String title = "Send dup " + System.nanoTime();
        // The second copy in the same batch is dropped, a later batch is refused with
        // "messageDuplication", and sendMessage returns 0. That makes three logged duplicates.
        Map<String, Object> result = send(msg(title, ""), msg(title, ""));
        assertEquals(1, ((List<?>) data(result).get("successMsgIds")).size());
        result = send(msg(title, ""));
        assertEquals("messageDuplication", data(result).get("error"));
        assertEquals(0, service.sendMessage(msg(title, "")));
        assertEquals("3", one("select count(*) v from t_msg_duplicatelog d join t_msg_duplicatelog_l l on l.fid = d.fid"
                + " and l.flocaleid = 'zh_CN' where d.freceiver = '1001' and d.fsender = '1000' and l.ftitle = ?",
                title));
    }

    @Test
    void channelCopiesGoThroughTheirHandlersAndTheSendLog() {
        // Adds three channels: sendjava names its handler class with a trailing ".java", sendbad
        // names a class that does not exist, and welink uses the outbox handler.
        sql("merge into t_msg_channel (fid, fnumber, fenable, fserviceclass, flogenable) key(fid) values (10991001,"
                + " 'sendjava', '1', 'kd.bos.workflow.engine.msg.handler.OutboxServiceHandler.java', '1'),"
                + " (10991002, 'sendbad', '1', 'no.Such', '1'), (10991003, 'welink', '1', 'kd.bos.workflow.engine.msg.handler."
                + "OutboxServiceHandler', '1')");
        // Sends on entity bos_user are to be intervened, which stops the "stopped" message.
        setting("msg.intervene.entities", "bos_user");
        MessageInfo email = msg("Send mail", "'notifyType':'email,mcenter',"
                + "'contentUrl':'http://localhost:8080/x?a=1'");
        MessageInfo sms = msg("Send sms", "'notifyType':'sysnotice,sms,welink','messageContent':'<p>hi <b>x</b></p>'");
        MessageInfo off = msg("Send off", "'notifyType':'dingding'");
        MessageInfo stopped = msg("Send stop", "'notifyType':'email','entityNumber':'bos_user'");
        MessageInfo named = msg("Send named", "'notifyType':'sendjava,sendbad'");
        // The channel rows and the cached channel tags are removed even if sending throws, so
        // other tests see the normal channel list.
        try {
            send(email, sms, off, stopped, named);
        } finally {
            sql("delete from t_msg_channel where fid in (10991001, 10991002, 10991003)");
            MessageChannelUtils.clearMsgChannelTagKeyInCache();
        }
        // The content URL gets msgId and apptype appended after its existing query string.
        assertEquals("http://localhost:8080/x?a=1&msgId=" + email.getId() + "&apptype=email",
                one("select fcontenturl v from t_msg_outbox where fmessageid = ?", email.getId()));
        assertEquals("email,mcenter", one("select fchannels v from t_wf_message where fid = ?", email.getId()));
        assertEquals("success ", log(email, "email"));
        // mcenter deliveries leave no failure-log row.
        assertNull(log(email, "mcenter"));
        assertTrue(log(sms, "sms").matches("(?s)fail .*sms licence is not valid.*"));
        // Only the welink outbox row exists and its content has the HTML stripped: "<p>hi
        // <b>x</b></p>" becomes "hi x".
        assertEquals("welink hi x", one("select group_concat(fchannel || ' ' || fcontent) v from t_msg_outbox"
                + " where fmessageid = ?", sms.getId()));
        assertEquals("fail dingding channel is not able", log(off, "dingding"));
        assertEquals("fail bizInterveneMsgSend, not send", log(stopped, "email"));
        // sendjava still resolves to a handler despite the ".java" suffix, while sendbad fails
        // with the missing class name in its error.
        assertEquals("sendjava", one("select fchannel v from t_msg_outbox where fmessageid = ?", named.getId()));
        assertTrue(log(named, "sendbad").matches("(?s)fail .*no\\.Such.*"));
    }

    @Test
    void messagesAreNormalisedAndSaved() {
        // With messageTitle and messageContent null, the legacy title and content fields fill
        // them, and the channel defaults to mcenter.
        MessageInfo legacy = msg("Send", "'messageTitle':null,'messageContent':null,'title':'Send old','content':'oc'");
        MessageInfo task = msg("Send task", "'entityNumber':'bos_user','tplScene':'tasknotify','toAll':true,"
                + "'params':{'mobLinkParams':{'isGenerateMobUrl':true,'pkId':9}}");
        List<Long> many = new ArrayList<>();
        for (long id = 1060; id < 1080; id++) {
            many.add(id);
        }
        MessageInfo wide = msg("Send wide", "");
        wide.setUserIds(many);
        send(legacy, task, wide);
        assertEquals("Send old oc 1005601617044585001 mcenter", one("select l.ftitle || ' ' || l.fcontent || ' '"
                + " || m.ftype || ' ' || m.fchannels v from t_wf_message m join t_wf_message_l l on l.fid = m.fid"
                + " and l.flocaleid = 'zh_CN' where m.fid = ?", legacy.getId()));
        // The stored entity is wf_task, toAll is stored as 0, and the mobile URL is built from
        // formId bos_user, pkId 9 and the current account.
        assertEquals("wf_task 0 http://localhost:8080/integration/yzjShareOpen.do?formId=bos_user"
                + "&mb_formId=bos_user&pkId=9&accountId=" + kd.bos.context.RequestContext.get().getAccountId(),
                one("select fentitynumber || ' ' || ftoall || ' ' || fmobcontenturl v from t_wf_message where fid = ?",
                        task.getId()));
        // Ids 1060 to 1079 give 20 receiver rows for one message.
        assertEquals("20", one("select count(*) v from t_wf_msgreceiver where fmessageid = ?", wide.getId()));
    }

    @Test
    void singleSendTakesATemplateForMissingText() {
        sql("merge into t_msg_template (fid, fnumber) key(fid) values (10991000, 'sendtpl')");
        sql("merge into t_msg_template_l (fid, flocaleid, ftitle, fcontent) key(fid, flocaleid) values"
                + " (10991000, 'zh_CN', 'Send tpl', 'tc')");
        // A message without text and without a usable template is rejected with 0.
        assertEquals(0, service.sendMessage(msg("Send", "'messageTitle':null,'messageContent':null,"
                + "'entityNumber':'send_none'")));
        // The template's title fills the missing text.
        long id = service.sendMessage(msg("Send", "'messageTitle':null,'messageContent':null,'templateNumber':'sendtpl'"));
        assertEquals("Send tpl", one("select ftitle v from t_wf_msgreceiver where fmessageid = ?", id));
    }

    @Test
    void limiterGuardsTheNamedChannelsOnly() {
        // Only the sms and email channels go through the limiter.
        setting("msg.limiter.config", "true-sms,email");
        List<ConcurrencyLimiter> held = new ArrayList<>();
        try {
            // Acquires slots until the limiter throws, so none are left for the send below.
            while (true) {
                held.add(ConcurrencyLimiter.acquire("mcenter_sendMsg_limiter", "channel"));
            }
        } catch (RuntimeException full) {
            // every slot is taken now
        }
        try {
            assertThrows(WFMessageServiceException.class, () -> send(msg("Send lim", "'notifyType':'sms'")));
            // The default channel is not limited, so this send still gets an id.
            assertNotEquals(0, service.sendMessage(msg("Send free", "")));
        } finally {
            // Releases every slot taken above so later tests can acquire them.
            held.forEach(ConcurrencyLimiter::close);
        }
    }
}
