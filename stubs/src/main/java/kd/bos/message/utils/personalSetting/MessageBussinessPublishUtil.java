/* Stand-in for the platform: publishes a business message on queue workflow/message_bussiness. */
package kd.bos.message.utils.personalSetting;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class MessageBussinessPublishUtil {

    public static void publishBizMessage(MessageBussinessInfo info) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("workflow", "message_bussiness");
        try {
            publisher.publish(info);
        } finally {
            publisher.close();
        }
    }
}
