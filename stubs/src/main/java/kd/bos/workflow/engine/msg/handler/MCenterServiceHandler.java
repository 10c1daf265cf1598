/* Stand-in for the platform: message-center channel, saving the message into the message center. */
package kd.bos.workflow.engine.msg.handler;

import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

public class MCenterServiceHandler extends AbstractMessageServiceHandler {

    @Override
    public void sendMessage(Object context, MessageInfo message) {
        new MessageCenterServiceImpl().saveMessage(message);
    }
}
