/* Stand-in for the platform: business hooks around a channel send; there are no listeners here beyond one setting. */
package kd.bos.message.utils;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageEventListenerUtils {

    private static final Log logger = LogFactory.getLog(MessageEventListenerUtils.class);

    /** False (do not send) when the message's entity is in setting msg.intervene.entities (comma list). */
    public static boolean interveneMsgSend(MessageInfo m) {
        Object entities = WfConfigurationUtil.getConfigCenterVal("msg.intervene.entities");
        return entities == null || m.getEntityNumber() == null
                || !MessageUtils.split(entities.toString(), ",").contains(m.getEntityNumber());
    }

    public static void subscribeMsgResult(String type, String entityNumber, MessageEventType eventType, Long msgId,
            Map<String, Object> data) {
        logger.info(String.format("message result %s: type[%s] entity[%s] msgId[%s] %s", eventType, type, entityNumber,
                msgId, data));
    }
}
