/* Stand-in for the platform: system-notice pop-ups, recorded in the log (as JSON) since no browser is connected. */
package kd.bos.workflow.engine.msg.util.sysnotice;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SystemNoticeCommonUtil {
    /** Default time a notice stays valid after its message is created: 3 days, in ms. */
    public static final long TIMEOUT = 3L * 24 * 3600 * 1000;

    private static final Log LOG = LogFactory.getLog(SystemNoticeCommonUtil.class);

    public static void sendSystemNoticeMessage(Map<String, Object> params) {
        LOG.info("system notice sent: " + SerializationUtils.toJsonString(params));
    }
}
