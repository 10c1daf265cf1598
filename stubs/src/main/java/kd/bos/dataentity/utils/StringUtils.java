/* Stand-in for the platform: null-safe string checks. */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {
    /** True for null or a value whose text is empty or white space. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
