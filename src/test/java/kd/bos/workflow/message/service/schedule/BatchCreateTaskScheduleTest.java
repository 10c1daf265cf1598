/*
 * Runs BatchCreateTaskSchedule against a small bill table and seven PF users (5040 to 5046) and
 * checks the tasks it creates and the cursors it stores. The cursors are wf.batchtask.lastBillId
 * and lastUserId in t_wf_confcenter. Each run reads bills after the bill cursor and a page of
 * users after the user cursor. It creates tasks for pairs of those users on each bill. Created
 * tasks are not deleted between tests; only the cursors and bill 5083 are reset.
 */
package kd.bos.workflow.message.service.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.workflow.message.TestData;

class BatchCreateTaskScheduleTest {

    @BeforeEach
    void data() {
        // The table is created if absent and the rows are merged, so repeated setups don't fail on
        // duplicates.
        TestData.sql("create table if not exists t_batch_bill (fid bigint primary key, fbillno varchar(50))");
        TestData.sql("merge into t_batch_bill key(fid) values (5081, 'CAR-1'), (5082, 'CAR-2')");
        for (int id = 5040; id < 5047; id++) {
            TestData.sql("merge into t_sec_user(fid, fnumber, fname) key(fid) values (?, ?, ?)", id, "PF" + id, "pf");
        }
    }

    @AfterEach
    void reset() {
        TestData.setting("wf.batchtask.lastUserId", null);
        TestData.setting("wf.batchtask.lastBillId", null);
        // Removes bill 5083, which the first test inserts.
        TestData.sql("delete from t_batch_bill where fid > 5082");
    }

    private static void run() {
        // limit 5 and "shang" 2 are passed as strings, as the schedule receives them.
        new BatchCreateTaskSchedule().execute(RequestContext.get(),
                TestData.map("limit", "5", "entitynumber", "t_batch_bill", "shang", "2"));
    }

    private static List<String> tasks() {
        return TestData.rows("select t.fname, t.fbusinesskey, group_concat(p.fuserid order by p.fuserid) u"
                + " from t_wf_task t join t_wf_participant p on p.ftaskid = t.fid where t.fentitynumber = 't_batch_bill'"
                + " group by t.fid, t.fname, t.fbusinesskey order by t.fname").stream()
                .map(r -> r.getString("fname") + " " + r.getString("fbusinesskey") + " " + r.getString("u"))
                .collect(Collectors.toList());
    }

    private static String cursor(String key) {
        // get(0) fails if the cursor key has never been written.
        return TestData.rows("select fvalue from t_wf_confcenter where fkey = ?", key).get(0).getString("fvalue");
    }

    @Test
    void createsTasksPerBillAndStartsAgainAfterTheLastUser() {
        // The user page is 5040 to 5044 (limit 5). That yields the pairs (5040,5041) and
        // (5042,5043) for each of bills 5081 and 5082, numbered 0 to 3. The leftover 5044 gets no
        // task but still becomes the user cursor.
        run();
        List<String> expected = List.of("用车申请0 5081 5040,5041", "用车申请1 5081 5042,5043",
                "用车申请2 5082 5040,5041", "用车申请3 5082 5042,5043");
        assertEquals(expected, tasks());
        assertEquals("5082", cursor("wf.batchtask.lastBillId"));
        assertEquals("5044", cursor("wf.batchtask.lastUserId"));

        // the rest of the PF users, then an empty page resets the cursor to 0
        run();
        assertEquals("5046", cursor("wf.batchtask.lastUserId"));
        run();
        assertEquals("0", cursor("wf.batchtask.lastUserId"));
        TestData.sql("insert into t_batch_bill values (5083, 'CAR-3')");
        run();
        // Bill 5083 lies after the bill cursor 5082 and the reset user cursor starts again at
        // 5040, so it gets the first two pairs.
        assertEquals(List.of("用车申请0 5083 5040,5041", "用车申请1 5083 5042,5043"),
                tasks().stream().filter(task -> task.contains(" 5083 ")).collect(Collectors.toList()));
        assertEquals("5044", cursor("wf.batchtask.lastUserId"));
    }

    @Test
    void billPagesFollowIdOrder() {
        TestData.sql("drop table if exists t_batch_heap");
        TestData.sql("create table t_batch_heap (fid bigint, fbillno varchar(50))");
        // Inserted out of id order and without a key, so paging must sort by id rather than
        // insertion order.
        TestData.sql("insert into t_batch_heap values (5093, 'H-3'), (5091, 'H-1'), (5092, 'H-2')");
        BatchCreateTaskSchedule schedule = new BatchCreateTaskSchedule();
        assertEquals(List.of(5091L, 5092L), schedule.getNextBatchBill(2, "t_batch_heap").stream()
                .map(bill -> bill.get("id")).collect(Collectors.toList()));
        // The second call continues after the last id returned, 5092.
        assertEquals(List.of(5093L), schedule.getNextBatchBill(2, "t_batch_heap").stream()
                .map(bill -> bill.get("id")).collect(Collectors.toList()));
        TestData.sql("drop table t_batch_heap");
    }

    @Test
    void fewerThanTwoUsersCreatesNothing() {
        // After 5045 only 5046 is left, one user short of a pair, so no task is created but both
        // cursors still advance.
        TestData.setting("wf.batchtask.lastUserId", "5045");
        TestData.setting("wf.batchtask.lastBillId", "5080");
        List<String> before = tasks();
        run();
        assertEquals(before, tasks());
        assertEquals("5046", cursor("wf.batchtask.lastUserId"));
        assertEquals("5082", cursor("wf.batchtask.lastBillId"));
    }
}
