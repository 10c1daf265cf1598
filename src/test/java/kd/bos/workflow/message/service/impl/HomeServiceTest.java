/*
 * Checks the home-page calls of the message center service: unread counts on navigation nodes and
 * cards, localized navigation, card selection, task counts, pop-up notices at login, login
 * sampling, and activity messages by app. send posts one message through batchSendMessages, with
 * sender 4000 and an optional systemNotice parameter, and returns the new message id. reset clears
 * the settings the tests change and restores Chinese afterwards. Each parameterized test runs once
 * per value of the receiver-complete switch, with its own user so that one run's messages do not
 * count in the other.
 */
package kd.bos.workflow.message.service.impl;

import static kd.bos.workflow.message.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;

class HomeServiceTest {

    /**
     * Card ids that assertCounts reads for the message count and the notice count.
     */
    private static final String MSG = "1005601617044585001";
    private static final String NOTICE = "1005601617044585472";
    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    @BeforeEach
    void users4000() {
        users(4000, 4001, 4003, 4004, 4005, 4006, 4010, 4011);
    }

    @AfterEach
    void reset() {
        for (String key : new String[] {"wf.msg.repaireMsgReceiverComplete", "wf.msg.canCorrectLoginUserQSInfos",
                "wf.msg.loginUserCorrectConfig", "wf.msg.disableUseQuantitySummary"}) {
            setting(key, null);
        }
        RequestContext.get().setLang(Lang.zh_CN);
    }

    /**
     * The title is quoted into the JSON, but systemNotice is inserted as it is. null gives a JSON
     * null, and an object string gives nested parameters.
     */
    private long send(long user, String type, String title, String systemNotice) {
        MessageInfo m = JSON.parseObject("{'messageTitle':'" + title + "','messageContent':'c " + title
                + "','userIds':[" + user + "],'senderId':4000,'type':'" + type + "','entityNumber':'wf_task',"
                + "'bizDataId':'1','tag':'t','params':{'systemNotice':" + systemNotice + "}}", MessageInfo.class);
        Map<?, ?> data = (Map<?, ?>) service.batchSendMessages(new ArrayList<>(List.of(m))).get("data");
        // Takes the first success id, since exactly one message is sent.
        return (Long) ((List<?>) data.get("successMsgIds")).get(0);
    }

    /**
     * Maps each entry's key field to its value field; a later entry with the same key replaces an
     * earlier one.
     */
    private static Map<Object, Object> byKey(List<Map<String, Object>> list, String key, String value) {
        Map<Object, Object> map = new HashMap<>();
        list.forEach(m -> map.put(m.get(key), m.get(value)));
        return map;
    }

    private static List<Object> ids(List<Map<String, Object>> list) {
        return list.stream().map(m -> m.get("id")).collect(Collectors.toList());
    }

    /**
     * Navigation and cards must agree. Messages and notices each appear as a node and as a card,
     * and the unread card holds their sum.
     */
    private void assertCounts(String user, int messages, int notices) {
        Map<String, Integer> nav = new HashMap<>();
        service.getMsgNavigationNodes(user).forEach(n -> nav.put(n.getNumber(), n.getCount()));
        Map<Object, Object> cards = byKey(service.getMsgCenterCardOptions(user), "id", "count");
        assertEquals(List.of(messages, notices, messages, notices, messages + notices), List.of(nav.get("message"),
                nav.get("notice"), cards.get(MSG), cards.get(NOTICE), cards.get("unread")));
    }

    @Test
    void homeCountsFollowUnreadMessages() {
        long read = send(4001, "message", "H m1", null);
        send(4001, "message", "H m2", null);
        send(4001, "notice", "H n1", null);
        assertCounts("4001", 2, 1);
        // Reading one message lowers only the message count, so 2 unread remain.
        service.setMsgReadState(read, List.of(4001L));
        assertCounts("4001", 1, 1);
        assertEquals(2L, service.getUnReadMessageCount("4001"));
        assertEquals(Set.of("H m2", "H n1"), service.getUnReadMessage("4001", 0).stream().map(m -> m.get("title"))
                .collect(Collectors.toSet()));
    }

    @Test
    void navigationIsInUserLanguageSortedWithIcons() {
        // A custom type with only an English name shows that names follow the current language.
        // The custom type and activity get the custom type icon, while message has its own icon.
        sql("insert into t_msg_type(fid, fnumber, fcategory) values (4002, 'homecustom', 'message')");
        sql("insert into t_msg_type_l(fid, flocaleid, fname) values (4002, 'en_US', 'Home custom')");
        RequestContext.get().setLang(Lang.en_US);
        // finally removes the type rows even if an assertion fails, because other tests read the
        // same type tables.
        try {
            Map<String, String> nodes = new HashMap<>();
            List<Long> ids = new ArrayList<>();
            service.getMsgNavigationNodes("4002").forEach(n -> {
                ids.add(Long.valueOf(n.getId()));
                nodes.put(n.getNumber(), n.getName() + " " + n.getImgSrc());
            });
            // Nodes come back in ascending id order, and the task type is not among them.
            assertEquals(ids.stream().sorted().collect(Collectors.toList()), ids);
            assertEquals("Home custom private/wf/navigation/customtype.png", nodes.get("homecustom"));
            assertEquals("Message private/wf/navigation/message.png", nodes.get("message"));
            assertEquals("Activity private/wf/navigation/customtype.png", nodes.get("activity"));
            assertFalse(nodes.containsKey("task"));
        } finally {
            sql("delete from t_msg_type where fid = 4002");
            sql("delete from t_msg_type_l where fid = 4002");
        }
    }

    @Test
    void cardsByKeysTaskCountsAndLists() {
        send(4003, "notice", "H n", null);
        // A receiver row for 4003 whose message id has no message row.
        sql("insert into t_wf_msgreceiver(fid, fmessageid, freceiverid) values (4003000, 4003000, 4003)");
        TaskEntityInfo task = JSON.parseObject("{'name':{'zh_CN':'H t'},'subject':{'zh_CN':'H task'},"
                + "'category':'task','starterId':4004,'entityNumber':'wf_task','businessKey':'b','billNo':'B',"
                + "'endType':'one','participantInfos':[{'userId':4003}]}", TaskEntityInfo.class);
        assertEquals(true, service.createTask(task).get("success"));

        List<Map<String, Object>> cards = service.getMsgCenterCardOptions("4003",
                List.of("unread", "applyed", NOTICE, "toHandle"));
        // Cards come back in a fixed order, not in the order of the requested keys.
        assertEquals(List.of("applyed", "toHandle", NOTICE, "unread"), ids(cards));
        assertEquals(List.of(0, 1, 1, 1), cards.stream().map(c -> c.get("count")).collect(Collectors.toList()));
        // The full card list reports 2 unread for the same user, while the keyed call above gave
        // 1.
        assertEquals(2, byKey(service.getMsgCenterCardOptions("4003"), "id", "count").get("unread"));
        // An empty key list returns no cards rather than all of them.
        assertEquals(List.of(), service.getMsgCenterCardOptions("4003", List.of()));
        List<Map<String, Object>> types = service.getMsgCenterCardType("4003");
        // Card types cover the same ids as the full card list but carry no counts.
        assertEquals(Set.copyOf(ids(service.getMsgCenterCardOptions("4003"))), Set.copyOf(ids(types)));
        assertTrue(types.stream().noneMatch(t -> t.containsKey("count")));

        // The task with starter 4004 and participant 4003 counts once as to-handle for 4003 and
        // once as to-apply for 4004.
        assertEquals(1L, service.getTaskCountByType("4003", "tohandle"));
        assertEquals(1L, service.getTaskCountByType("4004", "toapply"));
        assertEquals("H task", service.getToHandleTasksMessage(4003L, 5).get(0).get("title"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"false", "true"})
    void popUpNoticesInsideTimeOutAreSent(String receiverComplete) throws Exception {
        long user = "true".equals(receiverComplete) ? 4006 : 4005;
        setting("wf.msg.repaireMsgReceiverComplete", receiverComplete);
        // A timeOut of 1, with the 10 ms sleep below, means this notice is already out of time
        // when the login call runs.
        long old = send(user, "notice", "H old", "{'timeOut':1}");
        long fresh = send(user, "notice", "H new", "{'timeOut':600000,'showType':'3','duration':'4000',"
                + "'url':'http://localhost/n','clickClassName':'k.C','noticeType':'nt'}");
        long plain = send(user, "notice", "H plain", null);
        Thread.sleep(10);
        List<Map<String, Object>> result = new ArrayList<>();
        // logged collects what SystemNoticeCommonUtil logs during the call. Each line holds the
        // JSON of one pushed notice, starting at its first brace.
        List<String> logged = logged(SystemNoticeCommonUtil.class, () -> result.add(service.sendNoticeMessageByLoginUser(user)));
        // All three ids are reported in data, yet only the fresh and plain notices are pushed; the
        // timed-out one appears in no logged line.
        assertEquals(Set.of(old, fresh, plain), Set.copyOf((List<?>) result.get(0).get("data")));
        Map<Object, Object> sent = new HashMap<>();
        for (String line : logged) {
            JSONObject n = JSON.parseObject(line.substring(line.indexOf('{')));
            sent.put(n.get("msgId"), n.get("title") + "|" + n.get("content") + "|" + n.get("showType") + "|"
                    + n.get("timeOut") + "|" + n.get("url") + "|" + n.get("duration") + "|" + n.get("clickClassName")
                    + "|" + n.get("msgType") + "|" + n.get("userId"));
        }
        // A notice without systemNotice gets defaults: showType 1, the utility's TIMEOUT, an empty
        // url, duration 0, an empty click class and msgType notice.
        assertEquals(Map.of(fresh, "H new|c H new|3|600000|http://localhost/n|4000|k.C|nt|[" + user + "]",
                plain, "H plain|c H plain|1|" + SystemNoticeCommonUtil.TIMEOUT + "||0||notice|[" + user + "]"), sent);
    }

    @Test
    void loginIsSampledOncePerInterval() {
        setting("wf.msg.canCorrectLoginUserQSInfos", "true");
        setting("wf.msg.loginUserCorrectConfig", "1,0,0,0,false");
        // With sampling switched on, user 4007 logs in twice within one interval, then 4008 logs
        // in after the quantity summary is disabled. Only one gathered entry may result.
        List<String> gathered = logged(ConcurrentDataService.class, () -> {
            service.sendNoticeMessageByLoginUser(4007L);
            service.sendNoticeMessageByLoginUser(4007L);
            setting("wf.msg.disableUseQuantitySummary", "true");
            service.sendNoticeMessageByLoginUser(4008L);
        });
        assertEquals(1, gathered.size());
        // The single entry belongs to 4007 and is marked as not handled immediately.
        assertTrue(gathered.get(0).contains("user=4007") && gathered.get(0).contains("isImmediatelyhandle=false"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"false", "true"})
    void activitiesByAppAndTimeOut(String receiverComplete) throws Exception {
        long user = "true".equals(receiverComplete) ? 4011 : 4010;
        setting("wf.msg.repaireMsgReceiverComplete", receiverComplete);
        // appNum a,b limits this activity to apps a and b. H late times out, and H open has no app
        // limit.
        long ab = send(user, "activity", "H ab", "{'appNum':'a,b','showType':2,'duration':'5000','timeOut':600000}");
        send(user, "activity", "H late", "{'timeOut':1}");
        long open = send(user, "activity", "H open", null);
        Thread.sleep(10);
        // App c sees only the unlimited activity. Asking for x and b also returns the a,b
        // activity, listed before the open one.
        assertEquals(List.of(open), ids(service.getUnreadActivityMessageByAppNum(user, "c")));
        List<Map<String, Object>> forB = service.getUnreadActivityMessageByAppNum(user, "x", "b");
        assertEquals(List.of(ab, open), ids(forB));
        // showType comes back as the text 2 and duration as the number 5000, the reverse of the
        // types they were sent with.
        assertEquals(List.of("H ab", "c H ab", "activity", "2", 5000), List.of(forB.get(0).get("title"),
                forB.get(0).get("content"), forB.get(0).get("msgType"), forB.get(0).get("showType"),
                forB.get(0).get("duration")));
        // With no app numbers given, two activities are returned.
        assertEquals(2, service.getUnreadActivityMessageByAppNum(user).size());
    }
}
