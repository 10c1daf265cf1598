/* Stand-in for the platform: new unique ids, increasing, from the clock (4096 per millisecond) and a counter. */
package kd.bos.servicehelper;

public class DBServiceHelper {
    private static long last;

    public static synchronized long genGlobalLongId() {
        last = Math.max(last + 1, System.currentTimeMillis() << 12);
        return last;
    }
}
