package kd.bos.workflow.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Test data helpers: every test class works on the shared in-memory database (set by the pom) with
 * its own user ids, so classes do not see each other's rows.
 */
public final class TestData {

    /**
     * Static helpers only.
     */
    private TestData() {
    }

    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.workflow, sql, params);
    }

    public static List<Row> rows(String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        // The data set is closed even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.workflow, sql, params)) {
            for (Row row : ds) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Adds users (ids given) named u<id>, and makes the first one the current user. */
    public static void users(long... ids) {
        for (long id : ids) {
            // The merge makes a repeated id an update, so tests may call this more than once.
            sql("merge into t_sec_user(fid, fnumber, fname) key(fid) values (?, ?, ?)", id, "u" + id, "User " + id);
        }
        // Argument order matters because only the first id becomes the current user. An empty call
        // throws here, after nothing was added.
        RequestContext.get().setUserId(String.valueOf(ids[0]));
    }

    /** Sets a switch in the settings store (wf_confcenter); null removes it. */
    public static void setting(String key, String value) {
        // The delete leaves at most one row per key, even when the key was set twice.
        sql("delete from t_wf_confcenter where fkey = ?", key);
        if (value != null) {
            sql("insert into t_wf_confcenter(fid, fkey, fvalue) values (?, ?, ?)", System.nanoTime(), key, value);
        }
    }

    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new java.util.HashMap<>();
        // Arguments must come in key and value pairs with String keys; an odd count throws. A
        // repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The messages that type logs while run runs. */
    public static List<String> logged(Class<?> type, Runnable run) {
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                // The raw message is stored, with any parameters not filled in.
                messages.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger(type.getName());
        // Only records sent to this class's logger or its child loggers are captured.
        logger.addHandler(handler);
        try {
            run.run();
        } finally {
            // The handler is removed even if run throws, so it never collects for later tests.
            logger.removeHandler(handler);
        }
        return messages;
    }
}
