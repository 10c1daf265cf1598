/* Stand-in for the platform: summary counts are computed live, so changes only need logging. */
package kd.bos.workflow.engine.msg.quantitysum;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessageQuantitySummaryUtils {

    private static final Log logger = LogFactory.getLog(MessageQuantitySummaryUtils.class);

    public static void updateMessageQuantitySummary(DynamicObject[] receivers, Object messages, String operation) {
        logger.info(String.format("quantity summary: %s on %d receivers (counts are live, nothing stored)", operation,
                receivers == null ? 0 : receivers.length));
    }
}
