/*
 * Checks how read state and popup flags change on each receiver's copy in t_wf_msgreceiver. Every
 * test saves fresh messages to its own users and reads the rows back with SQL. setReadState,
 * setMsgReadState and setMsgReadStateAndTerminalWay are checked per user and for every receiver. A
 * failing call is shown to leave the rows unchanged.
 */
package kd.bos.workflow.message.service.impl;

import static kd.bos.workflow.message.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

class ReadStateTest {

    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    /** Saves a message to the users the way the message-center channel does; returns its id. */
    static Long save(Long... users) {
        // Built directly, without the JSON route, and with only title, type and receivers set.
        MessageInfo m = new MessageInfo();
        m.setMessageTitle(new LocaleString("read"));
        m.setType("message");
        m.setUserIds(new ArrayList<>(List.of(users)));
        new MessageCenterServiceImpl().saveMessage(m);
        return m.getId();
    }

    /** "readstate terminalway has-read-time" of the user's copy. */
    static String state(Long msg, long user) {
        // Joins three columns into one string: a null terminal way shows as "-" and the read-time
        // test renders as TRUE or FALSE, e.g. "read mobile TRUE".
        return one("select freadstate || ' ' || coalesce(fterminalway, '-') || ' ' || (freadtime is not null) v"
                + " from t_wf_msgreceiver where fmessageid = ? and freceiverid = ?", msg, user);
    }

    static String one(String sql, Object... params) {
        List<kd.bos.algo.Row> r = rows(sql, params);
        // Returns null when the user has no receiver row for the message.
        return r.isEmpty() ? null : r.get(0).getString("v");
    }

    @Test
    void readOneOfTwoForOneUser() {
        users(3010, 3011);
        Long a = save(3010L, 3011L);
        Long b = save(3010L, 3011L);
        // Captures what EventServiceHelper logs while the call runs, so the read-status event can
        // be checked.
        List<String> events = logged(EventServiceHelper.class,
                () -> service.setReadState(List.of(String.valueOf(a)), "read", 3010L));
        assertEquals("read - TRUE", state(a, 3010));
        assertEquals("unread - FALSE", state(a, 3011));
        assertEquals("unread - FALSE", state(b, 3010));
        Map<String, Object> rs = service.getMessageReadState(a);
        assertEquals(List.of(3010L), rs.get("read"));
        assertEquals(List.of(3011L), rs.get("unread"));
        assertTrue(events.toString().matches(".*msg_updatereadstatus.*\"userId\":3010.*"), events.toString());
    }

    @Test
    void everyReceiverOrOneWithTerminalAndFailureSwallowed() {
        Long a = save(3012L, 3013L);
        // Only the listed user 3012 is changed; 3013 stays unread.
        service.setMsgReadState(a, List.of(3012L));
        assertEquals("unread - FALSE", state(a, 3013));
        // A null user applies the state to every receiver, which puts 3012 back to unread.
        service.setReadState(List.of(a), "unread", null);
        assertEquals("unread - FALSE", state(a, 3012));
        // The list-only overload marks every receiver of each message read.
        service.setMsgReadState(List.of(a));
        assertEquals("read - TRUE", state(a, 3013));
        Long b = save(3012L, 3013L);
        service.setMsgReadStateAndTerminalWay(b, 3012L, "mobile");
        assertEquals("read mobile TRUE", state(b, 3012));
        // The non-numeric "x1" makes the whole call fail without throwing, so b stays unread for
        // 3013 as well.
        service.setReadState(List.of(b, "x1"), "read", 3013L);
        assertEquals("unread - FALSE", state(b, 3013));
    }

    @Test
    void popupOnlyForGivenUsersAndRealId() {
        Long a = save(3014L, 3015L);
        service.setMessagePopup(a, List.of(3014L), true);
        // An id of 0, a null id and an empty user list must all leave every row unchanged.
        service.setMessagePopup(0L, List.of(3015L), true);
        service.setMessagePopup(null, List.of(3015L), true);
        service.setMessagePopup(a, List.of(), true);
        String sql = "select fpopup v from t_wf_msgreceiver where fmessageid = ? and freceiverid = ?";
        assertEquals("1", one(sql, a, 3014L));
        assertEquals("0", one(sql, a, 3015L));
        service.setMessagePopup(a, List.of(3014L), false);
        assertEquals("0", one(sql, a, 3014L));
    }
}
