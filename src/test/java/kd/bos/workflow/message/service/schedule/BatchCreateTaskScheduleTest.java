package kd.bos.workflow.message.service.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.workflow.message.TestData;

class BatchCreateTaskScheduleTest {

    @BeforeEach
    void data() {
        TestData.sql("create table if not exists t_j8_bill (fid bigint primary key, fbillno varchar(50))");
        TestData.sql("merge into t_j8_bill key(fid) values (5081, 'CAR-1'), (5082, 'CAR-2')");
        for (int id = 5040; id < 5047; id++) {
            TestData.sql("merge into t_sec_user(fid, fnumber, fname) key(fid) values (?, ?, ?)", id, "PF" + id, "pf");
        }
    }

    @AfterEach
    void reset() {
        TestData.setting("wf.batchtask.lastUserId", null);
        TestData.setting("wf.batchtask.lastBillId", null);
    }

    private static void run() {
        new BatchCreateTaskSchedule().execute(RequestContext.get(),
                TestData.map("limit", "5", "entitynumber", "t_j8_bill", "shang", "2"));
    }

    private static List<String> tasks() {
        return TestData.rows("select t.fname, t.fbusinesskey, group_concat(p.fuserid order by p.fuserid) u"
                + " from t_wf_task t join t_wf_participant p on p.ftaskid = t.fid where t.fentitynumber = 't_j8_bill'"
                + " group by t.fid, t.fname, t.fbusinesskey order by t.fname").stream()
                .map(r -> r.getString("fname") + " " + r.getString("fbusinesskey") + " " + r.getString("u"))
                .collect(Collectors.toList());
    }

    private static String cursor(String key) {
        return TestData.rows("select fvalue from t_wf_confcenter where fkey = ?", key).get(0).getString("fvalue");
    }

    @Test
    void createsTasksPerBillAndGivesEveryUserATask() {
        run();
        List<String> expected = List.of("用车申请0 5081 5040,5041", "用车申请1 5081 5042,5043",
                "用车申请2 5082 5040,5041", "用车申请3 5082 5042,5043");
        assertEquals(expected, tasks());
        assertEquals("5082", cursor("wf.batchtask.lastBillId"));
        assertEquals("5044", cursor("wf.batchtask.lastUserId"));

        // the page's last user, held back by the pairing, opens the next page
        TestData.setting("wf.batchtask.lastBillId", "5080");
        run();
        Set<String> users = new TreeSet<>();
        for (String task : tasks()) {
            users.addAll(Arrays.asList(task.substring(task.lastIndexOf(' ') + 1).split(",")));
        }
        assertEquals(Set.of("5040", "5041", "5042", "5043", "5044", "5045"), users);
        assertEquals("5046", cursor("wf.batchtask.lastUserId"));
    }

    @Test
    void fewerThanTwoUsersCreatesNothing() {
        TestData.setting("wf.batchtask.lastUserId", "5046");
        TestData.setting("wf.batchtask.lastBillId", "5080");
        List<String> before = tasks();
        run();
        assertEquals(before, tasks());
        assertEquals("5046", cursor("wf.batchtask.lastUserId"));
        assertEquals("5082", cursor("wf.batchtask.lastBillId"));
    }
}
