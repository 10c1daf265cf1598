package kd.bos.workflow.message.service.util;

import static kd.bos.workflow.message.TestData.*;
import static kd.bos.workflow.message.service.util.MessageCacheUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class MessageCacheUtilsTest {

    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    @AfterEach
    void reset() {
        sql("update t_msg_channel set fclientid = null where fnumber = 'email'");
        sql("delete from t_wf_verification where fid = 7000");
        clearMessageChannelCache("email");
        cleanCheckRightAppIdCache("j7000_form");
    }

    /** Which of k1..k3 the template query reports. */
    private static String ks() {
        String k = (String) queryTemplateCacheData("tpl7000").get("key");
        return (k.contains("k1=") ? "1" : "") + (k.contains("k2=") ? "2" : "") + (k.contains("k3=") ? "3" : "");
    }

    private long send() {
        MessageInfo m = new MessageInfo();
        m.setTemplateNumber("tpl7000");
        m.setType("message");
        m.setUserIds(new ArrayList<>(List.of(7000L)));
        return service.sendMessage(m);
    }

    @Test
    void templateCachedBySendQueriedAndClearedBothWays() {
        users(7000);
        sql("merge into t_msg_template key(fid) values (7000, 'tpl7000', 'message', 'mcenter', 's1,s2', 'wf_task')");
        sql("merge into t_msg_template_l key(fid, flocaleid) values (7000, 'zh_CN', 'T', 'C7000')");
        assertNotEquals(0L, send());
        assertEquals("1", ks());
        assertTrue(queryTemplateCacheData("tpl7000").get("value").toString().startsWith("v1={"));
        assertNotNull(queryTypeCacheData("message").get("value"));
        assertEquals(List.of("C7000"), service.getMessageTemplateByFilters("message", "mcenter", "s2", "wf_task"));
        assertEquals("13", ks());
        clearMessageTemplateCache("tpl7000");
        assertEquals("", ks());
        send();
        service.getMessageTemplateByFilters("message", "mcenter", "s1", "wf_task");
        service.getMessageTemplateByFilters("message", "mcenter", "s2", "wf_task");
        assertEquals("123", ks());
        clearMessageTemplateCache("message,mcenter,s1,wf_task");
        assertEquals("3", ks());
        assertEquals(List.of(), service.getMessageTemplateByFilters("message", "mcenter", "s3", "wf_task"));
    }

    @Test
    void typeAndChannelCachesClearedOneOrAll() {
        service.getChannelsOfMsgType("message");
        service.getChannelsOfMsgType("alarm");
        clearMessageTypeCache("message");
        assertNull(queryTypeCacheData("message").get("value"));
        assertNotNull(queryTypeCacheData("alarm").get("value"));
        clearMessageTypeCache("");
        assertNull(queryTypeCacheData("alarm").get("value"));

        queryChannelCacheData("email");
        sql("update t_msg_channel set fclientid = 'c7000' where fnumber = 'email'");
        assertFalse(queryChannelCacheData("email").get("value").toString().contains("c7000"));
        clearMessageChannelCache("email");
        assertTrue(queryChannelCacheData("email").get("value").toString().contains("c7000"));
        sql("update t_msg_channel set fclientid = 'c7001' where fnumber = 'email'");
        clearMessageChannelCache(null);
        assertTrue(queryChannelCacheData("email").get("value").toString().contains("c7001"));
    }

    @Test
    void checkRightAppIdFromVerificationElseEntityCachedButEmptyLookedUpAgain() {
        assertEquals("", getCheckRightAppId(""));
        assertEquals("j7000", getCheckRightAppId("j7000_form"));
        sql("insert into t_wf_verification values (7000, 'j7000_form', 'app7000')");
        assertEquals("j7000", getCheckRightAppId("j7000_form"));
        cleanCheckRightAppIdCache("j7000_form");
        assertEquals("app7000", getCheckRightAppId("j7000_form"));
        sql("update t_wf_verification set fappnumber = '' where fid = 7000");
        cleanCheckRightAppIdCache("j7000_form");
        assertEquals("", getCheckRightAppId("j7000_form"));
        sql("update t_wf_verification set fappnumber = 'app7001' where fid = 7000");
        assertEquals("app7001", getCheckRightAppId("j7000_form"));
    }
}
