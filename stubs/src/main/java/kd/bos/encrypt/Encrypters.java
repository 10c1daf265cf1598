/* Stand-in for the platform: reversible encoding (prefix "d@f*g:" + Base64). */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    /** The module recognises encoded values by this prefix. */
    private static final String PREFIX = "d@f*g:";

    public static String encode(String s) {
        return PREFIX + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String s) {
        String body = s.startsWith(PREFIX) ? s.substring(PREFIX.length()) : s;
        return new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8);
    }
}
