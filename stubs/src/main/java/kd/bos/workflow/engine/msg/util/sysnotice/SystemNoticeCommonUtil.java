/* Stand-in for the platform: system-notice pop-ups, recorded (log and in-memory list) since no browser is connected. */
package kd.bos.workflow.engine.msg.util.sysnotice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SystemNoticeCommonUtil {
    /** Default time a notice stays valid after its message is created: 3 days, in ms. */
    public static final long TIMEOUT = 3L * 24 * 3600 * 1000;

    private static final Log LOG = LogFactory.getLog(SystemNoticeCommonUtil.class);
    private static final List<Map<String, Object>> SENT = new CopyOnWriteArrayList<>();

    public static void sendSystemNoticeMessage(Map<String, Object> params) {
        SENT.add(new HashMap<>(params));
        LOG.info("system notice sent: " + params);
    }

    /** Notices sent in this process, oldest first. */
    public static List<Map<String, Object>> sentNotices() {
        return SENT;
    }
}
