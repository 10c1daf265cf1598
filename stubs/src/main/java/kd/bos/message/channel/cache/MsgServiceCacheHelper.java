/* Stand-in for the platform: the shared string cache (optional time to live) of message types, templates and
   user signs, kept in table t_host_cache so that it outlives one run of the start, as the platform's cache does. */
package kd.bos.message.channel.cache;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MsgServiceCacheHelper {

    /** Stores a value; ttlSeconds 0 or less keeps it until it is deleted. */
    public static void putCache(String key, String value, int ttlSeconds) {
        DB.execute(DBRoute.workflow, "merge into t_host_cache (fkey, fvalue, funtil) key (fkey) values (?, ?, ?)", key,
                value, ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : Long.MAX_VALUE);
    }

    /** The value, or null when there is none or its time is up. */
    public static String getCache(String key) {
        try (DataSet ds = DB.queryDataSet("MsgServiceCacheHelper.getCache", DBRoute.workflow,
                "select fvalue from t_host_cache where fkey = ? and funtil > ?", key, System.currentTimeMillis())) {
            for (Row row : ds) {
                return row.getString("fvalue");
            }
        }
        return null;
    }

    public static void deleteCache(String... keys) {
        for (String key : keys) {
            DB.execute(DBRoute.workflow, "delete from t_host_cache where fkey = ?", key);
        }
    }

    public static String getTypeCahceKey(String number) {
        return "msg_type " + number;
    }

    public static String getMessageTypeCache(String number) {
        return getCache(getTypeCahceKey(number));
    }

    public static void removeMessageTypeCache(String number) {
        deleteCache(getTypeCahceKey(number));
    }

    public static String getTemplateCacheKey(String templateNumber) {
        return "msg_template " + templateNumber;
    }

    public static String getTemplateCacheKey(String type, String channel, String scene, String entityNumber) {
        return "msg_template " + type + "|" + channel + "|" + scene + "|" + entityNumber;
    }

    public static String getTemplateCache(String number) {
        return getCache(getTemplateCacheKey(number));
    }

    public static String getCheckRightAppIdCache(String formNumber) {
        return getCache("msg_checkrightappid " + formNumber);
    }

    public static void putCheckRightAppIdCache(String formNumber, String appId) {
        putCache("msg_checkrightappid " + formNumber, appId, 0);
    }

    public static void removeCheckRightAppIdCache(String formNumber) {
        deleteCache("msg_checkrightappid " + formNumber);
    }

    public static String getLoginUserSign(Long userId) {
        return getCache("msg_loginusersign " + userId);
    }

    /** Marks the user's login for ttlSeconds; the sign holds the time it was set. */
    public static void putLoginUserSign(Long userId, int ttlSeconds) {
        putCache("msg_loginusersign " + userId, String.valueOf(System.currentTimeMillis()), ttlSeconds);
    }

    /** The key matches the one MessagePersonalSettingUtils.updatePersonSourceIdsCache writes. */
    public static void removeMsgPersonalSettingDataTopIdsCacheAll(Long userId) {
        deleteCache("msg_personal_topids " + userId);
    }
}
