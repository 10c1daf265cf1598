/* Stand-in for the platform: duplicate check on the shared cache (table t_host_cache, which outlives one run of
   the start); a key passes once per time-out window. */
package kd.bos.limiter;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DuplicateLimiter {

    /** True the first time the key is seen inside the time-out, false for every repeat in that window. */
    public static synchronized boolean acquire(String codeScene, String bizScene, String key, int timeoutSeconds) {
        long now = System.currentTimeMillis();
        String entry = "duplicate " + codeScene + "/" + bizScene + "/" + key;
        DB.execute(DBRoute.workflow, "delete from t_host_cache where funtil <= ?", now);
        try (DataSet ds = DB.queryDataSet("DuplicateLimiter.acquire", DBRoute.workflow,
                "select fkey from t_host_cache where fkey = ?", entry)) {
            if (ds.hasNext()) {
                return false;
            }
        }
        DB.execute(DBRoute.workflow, "insert into t_host_cache (fkey, funtil) values (?, ?)", entry,
                now + timeoutSeconds * 1000L);
        return true;
    }
}
