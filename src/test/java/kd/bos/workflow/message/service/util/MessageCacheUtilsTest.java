/*
 * Checks that MessageCacheUtils caches are filled by service calls and emptied by the clear
 * methods, one entry or all at once. Database rows are changed behind the caches, and a stale
 * cached value proves an entry survived. @AfterEach undoes the table changes and clears the
 * channel and app-id caches so each test starts uncached.
 */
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
        sql("update t_msg_channel set fclientid = null where fnumber in ('email', 'sysnotice')");
        sql("delete from t_wf_verification where fid = 7000");
        clearMessageChannelCache(null);
        cleanCheckRightAppIdCache("bill7000_form");
    }

    private static String ks() {
        String k = (String) queryTemplateCacheData("tpl7000").get("key");
        // Reports which of the keys k1, k2 and k3 the cached entry currently holds, e.g. "13" for
        // k1 and k3.
        return (k.contains("k1=") ? "1" : "") + (k.contains("k2=") ? "2" : "") + (k.contains("k3=") ? "3" : "");
    }

    private List<String> tpl(String scene) {
        return service.getMessageTemplateByFilters("message", "mcenter", scene, "wf_task");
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
        // Template tpl7000 serves scenes s1 and s2 for message, mcenter and wf_task.
        sql("merge into t_msg_template key(fid) values (7000, 'tpl7000', 'message', 'mcenter', 's1,s2', 'wf_task')");
        sql("merge into t_msg_template_l key(fid, flocaleid) values (7000, 'zh_CN', 'T', 'C7000')");
        assertNotEquals(0L, send());
        // Sending by template number caches only under k1.
        assertEquals("1", ks());
        assertNotNull(queryTypeCacheData("message").get("value"));
        assertEquals(List.of("C7000"), tpl("s2"));
        // The s2 filter query adds k3.
        assertEquals("13", ks());
        clearMessageTemplateCache("tpl7000");
        assertEquals("", ks());
        send();
        tpl("s1");
        tpl("s2");
        assertEquals("123", ks());
        // Clearing by the filter string removes k1 and k2 but keeps k3, which s2 filled.
        clearMessageTemplateCache("message,mcenter,s1,wf_task");
        assertEquals("3", ks());
        // Scene s3 is not among the template's scenes, so nothing is returned.
        assertEquals(List.of(), tpl("s3"));
    }

    /** Whether the channel query shows the client id; then sets it in the table. */
    private static boolean shows(String channel, String clientId) {
        // The value is read before the table is updated, so the new client id shows only on a
        // later call whose cached entry was cleared in between.
        boolean shown = queryChannelCacheData(channel).get("value").toString().contains(clientId);
        sql("update t_msg_channel set fclientid = ? where fnumber = ?", clientId, channel);
        return shown;
    }

    @Test
    void typeAndChannelCachesClearedOneOrAll() {
        service.getChannelsOfMsgType("message");
        service.getChannelsOfMsgType("alarm");
        clearMessageTypeCache("message");
        assertNull(queryTypeCacheData("message").get("value"));
        assertNotNull(queryTypeCacheData("alarm").get("value"));
        // An empty type clears every type entry.
        clearMessageTypeCache("");
        assertNull(queryTypeCacheData("alarm").get("value"));

        // The || evaluates both calls only while the first is false, and both must run here to set
        // the client id in both rows.
        assertFalse(shows("email", "c7000") || shows("sysnotice", "c7000"));
        clearMessageChannelCache("email");
        assertTrue(shows("email", "c7000"));
        assertFalse(shows("sysnotice", "c7000"));
        clearMessageChannelCache(null);
        assertTrue(shows("sysnotice", "c7000"));
    }

    @Test
    void checkRightAppIdFromVerificationElseEntityCachedButEmptyLookedUpAgain() {
        assertEquals("", getCheckRightAppId(""));
        // Without a verification row the app id falls back to "bill7000", derived from the form
        // id, and is cached.
        assertEquals("bill7000", getCheckRightAppId("bill7000_form"));
        sql("insert into t_wf_verification values (7000, 'bill7000_form', 'app7000')");
        // Still cached, so the new verification row is not seen yet.
        assertEquals("bill7000", getCheckRightAppId("bill7000_form"));
        cleanCheckRightAppIdCache("bill7000_form");
        assertEquals("app7000", getCheckRightAppId("bill7000_form"));
        sql("update t_wf_verification set fappnumber = '' where fid = 7000");
        cleanCheckRightAppIdCache("bill7000_form");
        // An empty app number returns "" and is not cached, so the next lookup reads app7001
        // without clearing.
        assertEquals("", getCheckRightAppId("bill7000_form"));
        sql("update t_wf_verification set fappnumber = 'app7001' where fid = 7000");
        assertEquals("app7001", getCheckRightAppId("bill7000_form"));
    }
}
