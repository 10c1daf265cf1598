/* Stand-in for the platform: there are no event subscribers here, so a triggered event is only logged. */
package kd.bos.servicehelper.workflow;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EventServiceHelper {

    private static final Log logger = LogFactory.getLog(EventServiceHelper.class);

    public static void triggerEventSubscribe(String eventCode, String paramJson) {
        logger.info("event " + eventCode + " " + paramJson);
    }
}
