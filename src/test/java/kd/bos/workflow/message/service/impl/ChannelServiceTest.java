/*
 * Covers the channel calls of the message center service: building a shareable message link,
 * storing public authorization data for the kingdee_sky channel, enabling a channel, and resolving
 * the type of a history message. These tests change shared channel rows. After each one, the
 * kingdee_sky config and agent id are cleared, weixinqy is disabled again, and history row 7000 is
 * removed.
 */
package kd.bos.workflow.message.service.impl;

import static kd.bos.workflow.message.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class ChannelServiceTest {

    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    @AfterEach
    void reset() {
        sql("update t_msg_channel set fmobileappconfig = null, fagentid = null where fnumber = 'kingdee_sky'");
        sql("update t_msg_channel set fenable = '0' where fnumber = 'weixinqy'");
        sql("delete from t_wf_himessage where fid = 7000");
    }

    @Test
    void messageUrlNeedsFormIdsAndPkIdAndAppendsOtherParams() {
        // A TreeMap fixes the order of the extra parameters so the URL can be compared as one
        // string. The map's own formId is not appended a second time.
        Map<String, Object> param = new java.util.TreeMap<>(map("formId", "x", "a", "x y&z", "n", 5));
        Map<String, Object> r = service.builMessageUrl("wf_task", "wf_task_m", 7000L, param);
        // Extra values are form-encoded, so the space becomes + and & becomes %26.
        assertEquals("http://localhost:8080/integration/yzjShareOpen.do?formId=wf_task&mb_formId=wf_task_m&pkId=7000"
                + "&accountId=" + RequestContext.get().getAccountId() + "&a=x+y%26z&n=5", r.get("data"));
        assertEquals(true, r.get("result"));
        // A null pkId gives a missing-parameter description, and an empty form id gives a false
        // result even with no extra parameters.
        assertEquals("缺少必须的参数", service.builMessageUrl("wf_task", "wf_task_m", null, param).get("description"));
        assertEquals(false, service.builMessageUrl("", "wf_task_m", 1L, null).get("result"));
    }

    private static String sky() {
        // Joins config and agent id with a space. If the config is null the whole value is null,
        // and the first check relies on that.
        return rows("select fmobileappconfig || ' ' || fagentid v from t_msg_channel where fnumber = 'kingdee_sky'")
                .get(0).getString("v");
    }

    @Test
    void publicAuthorizeFillsEmptyConfigAndReplacesOnlySameEid() {
        String e1 = "{'eid':'e7000','accountId':'a','secret':'s'}";
        service.updateWxqyPublicAuthorizeData("{'eid':'e7000','accountId':'a'}");
        // Data without a secret leaves the empty config untouched.
        assertNull(sky());
        service.updateWxqyPublicAuthorizeData(e1);
        assertEquals(e1 + " <agent-id>", sky());
        service.updateWxqyPublicAuthorizeData(e1.replace("e7000", "e7001"));
        // A different eid does not overwrite the stored config, while the same eid with a new
        // secret replaces it. The agent id stays as it was.
        assertEquals(e1 + " <agent-id>", sky());
        service.updateWxqyPublicAuthorizeData(e1.replace("'s'", "'s2'"));
        assertEquals(e1.replace("'s'", "'s2'") + " <agent-id>", sky());
    }

    @Test
    void enabledChannelsFollowChannelDataAndTypeOfHistoryMessage() {
        // weixinqy starts disabled and is listed among enabled channels, under its display name,
        // only after updateChannelData enables it.
        assertFalse(service.getEnableChannel().containsKey("weixinqy"));
        assertEquals(true, service.updateChannelData(map("number", "weixinqy", "enable", true)).get("result"));
        assertEquals("企业微信", service.getEnableChannel().get("weixinqy").toString());
        sql("insert into t_wf_himessage(fid, ftype) values (7000, 1005601617044585003)");
        assertEquals("warning", service.getMessageTypeById(7000L).getString("number"));
    }
}
