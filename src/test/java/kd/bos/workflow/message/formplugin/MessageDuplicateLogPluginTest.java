/*
 * Checks the form that shows one duplicate-message log record, and how it turns stored sender and
 * receiver ids into user names. One test sends the same message twice with duplicate checking on,
 * so a log row is written, and then opens the form by that row's id. The other test opens the form
 * with raw values and checks each fallback. The duplicate setting is cleared after every test so
 * that later sends are not treated as duplicates.
 */
package kd.bos.workflow.message.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.TestData;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class MessageDuplicateLogPluginTest {

    @AfterEach
    void reset() {
        TestData.setting("msg.duplicate.config", null);
    }

    /**
     * Puts the receiver and sender under values and runs the form through the shared helper in the
     * content plugin test.
     */
    static JSONObject open(String receiver, String sender) throws Exception {
        return MessageContentPluginTest.open("msg_duplicatelog",
                JSON.toJSONString(TestData.map("values", TestData.map("receiver", receiver, "sender", sender))));
    }

    static List<Object> names(String receiver, String sender) throws Exception {
        JSONObject values = open(receiver, sender).getJSONObject("values");
        // Sender name comes first and receiver names second; String.valueOf turns a missing value
        // into the text null, so the list comparison still works.
        return List.of(String.valueOf(values.get("sendername")), String.valueOf(values.get("receivername")));
    }

    @Test
    void showsNamesOfADuplicateRecord() throws Exception {
        TestData.users(6010, 6011, 6012);
        // Switches duplicate checking on for this test. The second identical send below must then
        // return 0 and leave a log row keyed by the joined receiver ids.
        TestData.setting("msg.duplicate.config", "true-30-title,content,userIds");
        String msg = "{\"userIds\":[6010,6011,6012],\"senderId\":6010,\"entityNumber\":\"wf_task\",\"bizDataId\":\"1\","
                + "\"tag\":\"duplicate\",\"messageTitle\":\"duplicate log\",\"messageContent\":\"dup\",\"type\":\"message\"}";
        MessageCenterServiceImpl service = new MessageCenterServiceImpl();
        service.sendMessage(JSON.parseObject(msg, MessageInfo.class));
        assertEquals(0, service.sendMessage(JSON.parseObject(msg, MessageInfo.class)));
        Row row = TestData.rows("select fid from t_msg_duplicatelog where freceiver = '6010,6011,6012'").get(0);
        JSONObject v = MessageContentPluginTest.open("msg_duplicatelog",
                "{\"customParams\":{\"pkId\":\"" + row.getLong("fid") + "\"}}");
        assertEquals("User 6010", v.getJSONObject("values").get("sendername"));
        // The receiver names do not follow the order of the stored ids. The form opens in VIEW
        // status with change checking off.
        assertEquals("User 6011,User 6012,User 6010", v.getJSONObject("values").get("receivername"));
        assertEquals(List.of("VIEW", false), List.of(v.get("status"), v.get("checkDataChange")));
    }

    @Test
    void fallsBackForSystemSenderUnknownOrBadReceivers() throws Exception {
        TestData.users(6010, 6011, 6012);
        // A sender of 0, or an empty sender, is shown as the fixed system label instead of a user
        // name.
        assertEquals(List.of("系统发送", "User 6011,User 6012"), names("6011,6012", "0"));
        assertEquals(List.of("系统发送", "User 6011,User 6012"), names("6011,6012", ""));
        // Receivers that are all unknown, or a list with a non-numeric id, fall back to the raw
        // receiver text.
        assertEquals(List.of("User 6010", "6097,6098"), names("6097,6098", "6010"));
        assertEquals(List.of("User 6010", "a@x.com,6011"), names("a@x.com,6011", "6010"));
        // Holds 101 ids with 6011 last. Only User 6012 is expected, so the id past the hundredth
        // gets no name and the unknown 6097 entries are skipped instead of forcing the raw text.
        String hundredAndOne = "6012," + "6097,".repeat(99) + "6011";
        assertEquals(List.of("User 6010", "User 6012"), names(hundredAndOne, "6010"));
    }
}
