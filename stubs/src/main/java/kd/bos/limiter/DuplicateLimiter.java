/* Stand-in for the platform: in-memory duplicate check; a key passes once per time-out window. */
package kd.bos.limiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DuplicateLimiter {

    /** Key of scene and value -> end of its window (ms). */
    private static final Map<String, Long> WINDOWS = new ConcurrentHashMap<>();

    /** True the first time the key is seen inside the time-out, false for every repeat in that window. */
    public static boolean acquire(String codeScene, String bizScene, String key, int timeoutSeconds) {
        long now = System.currentTimeMillis();
        WINDOWS.values().removeIf(until -> until <= now);
        boolean[] fresh = {false};
        WINDOWS.compute(codeScene + "/" + bizScene + "/" + key, (k, until) -> {
            if (until != null && until > now) {
                return until;
            }
            fresh[0] = true;
            return now + timeoutSeconds * 1000L;
        });
        return fresh[0];
    }
}
