/* Stand-in for the platform: in-memory string cache (optional time to live) of message types, templates and user signs. */
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MsgServiceCacheHelper {

    private record Entry(String value, long until) {
    }

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    /** Stores a value; ttlSeconds 0 or less keeps it until it is deleted. */
    public static void putCache(String key, String value, int ttlSeconds) {
        CACHE.put(key, new Entry(value, ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : Long.MAX_VALUE));
    }

    public static String getCache(String key) {
        Entry entry = CACHE.get(key);
        if (entry != null && entry.until() <= System.currentTimeMillis()) {
            CACHE.remove(key, entry);
            return null;
        }
        return entry == null ? null : entry.value();
    }

    public static void deleteCache(String... keys) {
        for (String key : keys) {
            CACHE.remove(key);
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
