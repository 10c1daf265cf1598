/*
 * Checks the scheduled pass that resends failed message logs and pulls SMS delivery status. Before
 * each test, a local HTTP server answers the SMS pull URL. It records each query with its client
 * id header and replies with success only for smsid 7001. Four SMS records of different age, state
 * and retry count are then inserted. After each test, the server, setting, channel client id,
 * cache and inserted rows are cleaned up, so each run of handleFailMessages starts from the same
 * data.
 */
package kd.bos.workflow.message.service.impl;

import static kd.bos.workflow.message.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.workflow.message.service.util.MessageCacheUtils;

class FailMessageTest {

    /**
     * ID is replaced by the log id, so each stored failed message is distinct.
     */
    private static final String MSG = "{'channelMsgId':ID,'notifyType':'sms','type':'message','userIds':[7000]}";
    /**
     * Column expression giving the state and retry count of an SMS record as one text.
     */
    private static final String SMS = "fstate || ' ' || fretrynumber";
    /**
     * The server thread writes this list and the test reads it, so a thread-safe list is used.
     */
    private final List<String> pulls = new CopyOnWriteArrayList<>();
    /**
     * volatile because the server thread reads it while the test may change it.
     */
    private volatile String failedReply = "{'errcode':1}";
    private HttpServer server;

    @BeforeEach
    void start() throws Exception {
        users(7000);
        // Port 0 lets the system choose a free port, which is then written into the pull URL
        // setting.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            String q = x.getRequestURI().getQuery();
            pulls.add(q + " " + x.getRequestHeaders().getFirst("X-Api-ClientID"));
            byte[] b = (q.equals("smsid=7001") ? "{'errcode':0}" : failedReply).getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        setting("msg.sms.pullurl", "http://localhost:" + server.getAddress().getPort() + "/pull");
        sql("update t_msg_channel set fclientid = 'c7000' where fnumber = 'sms'");
        // Clears the cached channel so the new client id is read on the next call.
        MessageCacheUtils.clearMessageChannelCache("sms");
        // The records are an unconfirmed SMS from two hours ago, an earlier failure with one
        // retry, one that has used three retries, and one created eight days back. Only the first
        // two are expected to be pulled.
        sql("insert into t_wf_smsinfo(fid, fsmsid, fretrynumber, fstate, fcreatedate) values"
                + " (7000, 7001, 0, 0, dateadd(hour, -2, now())), (7001, 7002, 1, 2, dateadd(hour, -1, now())),"
                + " (7002, 7003, 3, 0, now() - 1), (7003, 7004, 0, 0, now() - 8)");
    }

    @AfterEach
    void stop() {
        server.stop(0);
        setting("msg.sms.pullurl", null);
        sql("update t_msg_channel set fclientid = null where fnumber = 'sms'");
        MessageCacheUtils.clearMessageChannelCache("sms");
        sql("delete from t_wf_smsinfo where fid between 7000 and 7003");
        sql("delete from t_wf_smsusingquantity where fid = 7000");
        sql("delete from t_wf_failmessage where fid between 7000 and 7002");
    }

    private static void failed(long id, String state, int retry, int days, String json) {
        // days is subtracted from now to set the last modified date. A null json stores MSG with
        // the log id.
        sql("insert into t_wf_failmessage(fid, flogenable, fstate, fretry, fmessage, fmodifydate) values"
                + " (?, 1, ?, ?, ?, dateadd(day, -?, now()))", id, state, retry,
                json == null ? MSG.replace("ID", "" + id) : json, days);
    }

    private static String col(String expr, String from) {
        return rows("select group_concat(" + expr + " order by fid) v from " + from).get(0).getString("v");
    }

    @Test
    void resendsFailedLogsAndAddsConfirmedSmsToExpiredUsage() {
        failed(7000, "fail", 0, 1, null);
        failed(7001, "dealfail", 3, 1, null);
        failed(7002, "fail", 0, 4, null);
        // Usage row whose end time has already passed, with a used count of 5.
        sql("insert into t_wf_smsusingquantity values (7000, '5', timestamp '2020-01-01 00:00:00')");
        new MessageCommonServiceImpl().handleFailMessages();
        // Log 7000 goes from retry 0 to 1. Log 7001 in dealfail state keeps 3, and log 7002,
        // modified four days back, keeps 0.
        assertEquals("1,3,0", col("fretry", "t_wf_failmessage where fid between 7000 and 7002"));
        assertEquals(List.of("smsid=7001 c7000", "smsid=7002 c7000"), pulls);
        assertEquals("1 0,2 2,0 3,0 0", col(SMS, "t_wf_smsinfo where fid between 7000 and 7003"));
        // The one confirmed SMS adds to the used count of 5, giving 6.
        assertEquals(6, new MessageCenterServiceImpl().getSmsUsingQuantitySummary().getUsedNumber());
        assertEquals("d@f*g: 2020", col("left(fsmsnumber, 6) || ' ' || year(fpermitenddate)",
                "t_wf_smsusingquantity where fid = 7000"));
    }

    @Test
    void noUsageRowSavesNothingUnlessNoneConfirmedAndResendFailureDoesNotStopSms() {
        // A log body that cannot be parsed must not stop the SMS pass that follows.
        failed(7000, "fail", 0, 2, "broken");
        new MessageCommonServiceImpl().handleFailMessages();
        assertEquals(2, pulls.size());
        // There is no usage row, so neither pulled record is updated: 7000 stays at 0 0 and 7001
        // stays at 2 1.
        assertEquals("0 0,2 1", col(SMS, "t_wf_smsinfo where fid in (7000, 7001)"));
        // a reply that is not JSON is a failed pull: the record still counts its retry
        failedReply = "busy";
        // With 7000 set to state 1, only the failed pull of 7001 is left, so it is saved and its
        // retry count rises from 1 to 2.
        sql("update t_wf_smsinfo set fstate = 1 where fid = 7000");
        new MessageCommonServiceImpl().handleFailMessages();
        assertEquals("1 0,2 2", col(SMS, "t_wf_smsinfo where fid in (7000, 7001)"));
    }
}
