package kd.bos.workflow.message.api;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;

/**
 * Public API of the message center, looked up through the service factory.
 */
public interface IMessageCenterService {

    /**
     * Counts unread messages of one user, given as an id string.
     */
    long getUnReadMessageCount(String userId);

    /**
     * Sets the read state of one message for the listed users; the overload below takes only
     * message ids.
     */
    void setMsgReadState(Long msgId, List<Long> userIds);

    void setMsgReadState(List<Object> msgIds);

    /**
     * Deletes the messages for every receiver; returns null when the delete was rolled back.
     */
    Map<String, Object> deleteMessage(List<Object> msgIds);

    long sendMessage(MessageInfo messageInfo);

    List<Map<String, Object>> getMsgCenterCardOptions(String userId);

    List<Map<String, Object>> getMessageByFilter(String userId, int start, int limit, Map<String, Object> filterParams);

    Long getTaskCountByType(String userId, String dataType);

    void setMsgReadStateAndTerminalWay(Long msgId, Long userId, String terminalWay);

    /**
     * Takes several ids but returns one map.
     */
    Map<String, Object> getMessageById(List<Long> messageIds);

    Map<String, Object> getToHandleTasks(MessageCenterParams messageCenterParams);
}
