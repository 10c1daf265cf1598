/* Stand-in for the platform: base of the per-channel message senders. */
package kd.bos.workflow.engine.msg;

import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public abstract class AbstractMessageServiceHandler {

    protected MessageServiceConfig config;

    public abstract void sendMessage(Object context, MessageInfo message) throws Exception;

    public boolean canDealMessage(MessageInfo message, Map<String, Object> params) {
        return true;
    }

    public void setConfig(MessageServiceConfig config) {
        this.config = config;
    }
}
