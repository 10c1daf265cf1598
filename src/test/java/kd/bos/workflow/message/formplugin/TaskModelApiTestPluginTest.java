/*
 * Drives a test form that calls the task API through button clicks, and checks the task and
 * participant rows this leaves. Each click runs the form with field values and a button key,
 * captures what the form prints to standard output, and returns the first notification from that
 * JSON. Creation reports the new task id as the last word of its success text. Later clicks use
 * that id to update participants, complete the task and delete it.
 */
package kd.bos.workflow.message.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormView;
import kd.bos.workflow.message.TestData;

class TaskModelApiTestPluginTest {

    /**
     * Shared task fields. They end in a comma so each test can append subject and validate. Entity
     * number 5090 matches the entity row inserted before each test.
     */
    private static final String TASK = "\"name\":\"Trip\",\"description\":\"d\",\"category\":\"c\",\"starterid\":5000,"
            + "\"businesskey\":\"9\",\"billno\":\"B9\",\"entitynumber\":5090,\"ParticipantInfo\":[5001,5002],";
    /**
     * Joins the participant user ids of one task, in ascending order, into one comma-separated
     * value. The completion check reuses it for the history participant table by replacing the
     * table name.
     */
    private static final String PARTS = "select group_concat(fuserid order by fuserid) v from t_wf_participant where ftaskid = ?";

    private static String click(String values, String key) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The form writes its result to standard output, so output goes to a buffer and is
        // restored in finally even if the run throws.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            FormView.run("wf_taskmodelapitest", "{\"values\":{" + values + "},\"click\":\"" + key + "\"}");
        } finally {
            System.setOut(out);
        }
        return JSON.parseObject(buf.toString(StandardCharsets.UTF_8)).getJSONArray("notifications").getString(0);
    }

    private static Long created(String shown) {
        assertTrue(shown.startsWith("success: invoke task api successfully and "), shown);
        // Example: for a message ending in "and 812", the text after the last space, 812, is
        // parsed as the task id.
        return Long.valueOf(shown.substring(shown.lastIndexOf(' ') + 1));
    }

    private static String sql(String select, Long id) {
        return TestData.rows(select, id).get(0).getString("v");
    }

    @BeforeEach
    void data() {
        TestData.users(5000, 5001, 5002, 5003);
        // merge keeps the setup repeatable, because the row with fid 5090 is replaced rather than
        // inserted twice.
        TestData.sql("merge into bos_entityobject(fid, fnumber) key(fid) values (5090, 't_batch_bill')");
    }

    @Test
    void createUpdateCompleteAndDelete() throws Exception {
        Long id = created(click(TASK + "\"subject\":\"S\",\"validate\":\"{'type':'op','value':'audit'}\"", "create"));
        assertEquals("5001,5002", sql(PARTS, id));
        assertTrue(sql("select fvalidateoperation v from t_wf_task where fid = ?", id).contains("audit"));

        // Update replaces the whole participant set: 5001 drops out and 5003 joins.
        click("\"taskid\":\"" + id + "\",\"userids\":\"5002,5003\"", "update");
        assertEquals("5002,5003", sql(PARTS, id));
        click("\"taskids1\":\"" + id + "\",\"userid\":\"5002\",\"opinion\":\"ok\",\"variables\":\"{}\"", "complate");
        assertEquals("5001,5002", sql(PARTS.replace("t_wf_p", "t_wf_hip"), id));
        assertEquals("completed", sql("select fstate v from t_wf_task where fid = ?", id));

        // validate without a value is not kept
        Long other = created(click(TASK + "\"subject\":\"S\",\"validate\":\"{'type':'op'}\"", "create"));
        assertNull(sql("select fvalidateoperation v from t_wf_task where fid = ?", other));
        // Delete puts the number of tasks it removed, 1 here, at the end of its success text.
        assertEquals("success: invoke task api successfully and 1", click("\"taskids_delete\":\"" + other + "\"", "delete"));
        assertTrue(TestData.rows("select fid from t_wf_task where fid = ?", other).isEmpty());
    }

    @Test
    void failuresAndExceptionsAreShown() throws Exception {
        // A blank subject is refused before any task is written, and the error echoes the name and
        // subject.
        assertEquals("error: taskEntityInfo name[Trip] or subject[] is null", click(TASK + "\"subject\":\"\"", "create"));
        // The ids are split on the comma without trimming, so " 2" fails to parse. The form shows
        // the exception and its stack trace as an error notification instead of throwing.
        assertTrue(click("\"taskids_delete\":\"1, 2\"", "delete")
                .startsWith("error: java.lang.NumberFormatException: For input string: \" 2\"\n\tat "));
    }
}
