/*
 * Declares the internal message center contract on top of IMessageCenterService: paged message
 * queries by type with keyword and nested filter maps, matching counts, navigation nodes for a
 * user, marking messages read, deleting rows for a user, looking up a message type, exposing a
 * TaskService, and query and count variants driven by a ProcessDataEntityQueryParams object.
 */
package kd.bos.workflow.message.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public interface MessageCenterService extends IMessageCenterService {

    DynamicObjectCollection getMessageDataByType(int start, int limit, String type, Long curUserId,String keyword, Map<String, Map<String, List<Object>>> unionsFilter, String sortString);

    /**
     * Takes the same type, user, keyword and filter arguments as getMessageDataByType but no
     * paging or sort, so a caller can pair a page with its total.
     */
    long getMessageDataCountByType(String type, Long curUserId,String keyword, Map<String, Map<String, List<Object>>> unionsFilter);

    List<NavigationTreeNode> getMsgNavigationNodes(String currUserIdStr);

    void setReadState(List<Object> messageIds, String message_cenrer_readstate_read, Object currUserId);

    void deleteMessage(List<Long> rowIds, Long currUserId);

    DynamicObject getMessageTypeById(Object type);

    TaskService getTaskService();

    /**
     * 根据参数获取消息列表
     */
    DynamicObjectCollection getMessageDataList(ProcessDataEntityQueryParams queryParams);

    /**
     * 根据参数获取消息数量
     */
    Long getMessageDataCount(ProcessDataEntityQueryParams queryParams);
}
