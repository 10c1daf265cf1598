/* Stand-in for the platform: message-center channel, saving the message into the message center. */
package kd.bos.workflow.engine.msg.handler;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.message.utils.MessageUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

public class MCenterServiceHandler extends AbstractMessageServiceHandler {

    @Override
    public void sendMessage(Object context, MessageInfo message) {
        if (WfUtils.isEmpty(message.getMessageContent()) && WfUtils.isEmpty(message.getContent())) {
            // No text given: the template by number, else the message-center one of type, scene and entity.
            Map<String, Object> tpl = message.getTemplateNumber() == null ? Map.of()
                    : MessageUtils.getMessageTemplateLocalByNumber(message.getTemplateNumber());
            if (tpl.isEmpty()) {
                tpl = MessageUtils.getMessageTemplateInfo(null, message.getType(), "mcenter",
                        message.getTplScene() != null ? message.getTplScene() : message.getBizType(),
                        message.getEntityNumber());
            }
            message.setMessageTitle(text(tpl.get("title")));
            message.setMessageContent(text(tpl.get("content")));
        }
        new MessageCenterServiceImpl().saveMessage(message);
    }

    private static LocaleString text(Object texts) {
        LocaleString text = new LocaleString();
        if (texts != null) {
            ((Map<?, ?>) texts).forEach((k, v) -> text.setItem(String.valueOf(k), v == null ? null : v.toString()));
        }
        return text;
    }
}
