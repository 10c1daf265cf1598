/* Stand-in for the platform: URL encoding of link parameters. */
package kd.bos.workflow.engine.msg.util.yzj;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class YunzhijiaCommonUtil {
    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
