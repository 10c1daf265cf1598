/*
 * Serves a web API that returns one page of a user's messages. The request map is first checked
 * for start and limit. The target user, entity number, message type, link type, tag, title and
 * unread flag are then read, each camelCase key taking precedence over its lowercase spelling.
 * Querying another user needs message query permission, and a message type code must match a
 * msg_type record. The collected filters, start and limit go to
 * MessageCenterServiceImpl.getMessageByFilter, whose list becomes the success result, while bad or
 * unparsable input yields a fail result with a localized message.
 */
package kd.bos.workflow.message.service.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

public class GetMessageDatasApiService implements IBillWebApiPlugin {

    private static Log logger = LogFactory.getLog(GetMessageDatasApiService.class);

    /**
     * Request keys that are reused as keys of the filter map handed to the message service, except
     * that tags is filled from the request key tag.
     */
    private static final String ENTITYNUMBER = "entityNumber";
    private static final String TAGS         = "tags";
    private static final String TITLE        = "title";
    private static final String MSGTYPE      = "msgType";
    private static final String LINKMSGTYPE  = "linkMsgType";
    private static final String UNREAD       = "unread";
    private static final String START        = "start";
    private static final String LIMIT        = "limit";

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        // Logs the whole request map at info level before any validation.
        logger.info(String.format("GetMessageDatasApiService-otherSystemStartInvokeApi-params%s", map.toString()));

        // 分页参数校验
        // Rejects a missing or negative start, and a limit outside 0 to 10000. A value that is
        // not an integer is rejected the same way.
        boolean invalidPage;
        try {
            // Example: start 0 with limit 10000 passes, start 0 with limit 10001 fails, and start
            // abc throws NumberFormatException, which the catch below turns into the same failure.
            invalidPage = map.get(START) == null
                    || Integer.parseInt(String.valueOf(map.get(START))) < 0
                    || map.get(LIMIT) == null
                    || Integer.parseInt(String.valueOf(map.get(LIMIT))) < 0
                    || Integer.parseInt(String.valueOf(map.get(LIMIT))) > 10000;
        } catch (NumberFormatException e) {
            invalidPage = true;
        }
        if (invalidPage) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。",
                    "GetMessageDatasApiService_0", "bos-wf-message", new Object[0]));
        }

        // 获取消息列表参数
        logger.debug("GetMessageDatasApiService-otherSystemStartInvokeApi");

        String userId        = "";
        int    start         = 0;
        int    limit         = 0;
        Map<String, Object> filterParams = new HashMap<>();
        // Any exception in this block, such as a userId that is not a number, ends in the
        // parameter format error instead of propagating.
        try{
            // 查询用户 ID
            if (WfUtils.isNotEmptyString(map.get("userId"))) {
                userId = map.get("userId").toString();
            }else if (WfUtils.isNotEmptyString(map.get("userid"))) {
                userId = map.get("userid").toString();
            }else {
                // Without userId or userid in the request, the messages of the calling user are
                // queried.
                userId = RequestContext.get().getUserId();
            }

            // 权限校验
            if (RequestContext.get().getCurrUserId() != Long.parseLong(userId) && !WfPermUtils.hasMessageQueryPerm("api_v1", Long.valueOf(Long.parseLong(userId)))) {
                // Reached only when the requested user differs from the current user and
                // hasMessageQueryPerm denies the api_v1 query for that user.
                return ApiResult.fail(ResManager.loadKDString("当前调用人不具备消息查询权限或不属于用户授权的组织，请检查。",
                        "GetMessageDatasApiService_2", "bos-wf-message", new Object[0]));
            }

            // 消息实体编码
            String entityNumber = "";
            // 消息类型编码
            String msgType         = "";
            // api 关联消息类型
            String linkMsgType     = "all";

            if (WfUtils.isNotEmptyString(map.get(ENTITYNUMBER))) {
                entityNumber = map.get(ENTITYNUMBER).toString();
            }else if (WfUtils.isNotEmptyString(map.get("entitynumber"))) {
                entityNumber = map.get("entitynumber").toString();
            }


            if (WfUtils.isNotEmptyString(map.get(MSGTYPE))) {
                msgType = map.get(MSGTYPE).toString();
            }else if (WfUtils.isNotEmptyString(map.get("msgtype"))) {
                msgType = map.get("msgtype").toString();
            }

            // 校验消息类型是否存在
            if (WfUtils.isNotEmpty(msgType)) {
                boolean isMsgTypeExist = Boolean.FALSE;

                // Loads every msg_type record, since no filter is passed, and scans them for a
                // number equal to msgType; the whole check is skipped when msgType is empty.
                DynamicObject[] msgTypes = BusinessDataServiceHelper.load("msg_type", "id, number", null);
                if (msgTypes != null) {
                    for (DynamicObject typeObject:msgTypes) {
                        if (typeObject.getString("number").equals(msgType)) {
                            isMsgTypeExist = Boolean.TRUE;
                            break;
                        }
                    }
                }

                if (!isMsgTypeExist) {
                    return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。",
                            "GetMessageDatasApiService_1", "bos-wf-message", new Object[0]));
                }
            }


            // Keeps the default all when neither spelling is present.
            if (WfUtils.isNotEmptyString(map.get(LINKMSGTYPE))) {
                linkMsgType = map.get(LINKMSGTYPE).toString();
            }else if (WfUtils.isNotEmptyString(map.get("linkmsgtype"))) {
                linkMsgType = map.get("linkmsgtype").toString();
            }

            String tags  = WfUtils.isNotEmptyString(map.get("tag")) ? map.get("tag").toString() : "";
            String title = WfUtils.isNotEmptyString(map.get(TITLE)) ? map.get(TITLE).toString() : "";

            // Boolean.parseBoolean gives true only for true in any letter case, so values such as
            // 1 or yes mean false.
            boolean unread = WfUtils.isNotEmptyString(map.get(UNREAD)) ? Boolean.parseBoolean(map.get(UNREAD).toString()) : Boolean.FALSE;

            // 封装查询参数
            filterParams.put(ENTITYNUMBER, entityNumber);
            filterParams.put(TAGS,         tags);
            filterParams.put(MSGTYPE,      msgType);
            filterParams.put(TITLE,        title);
            filterParams.put(LINKMSGTYPE,  linkMsgType);

            filterParams.put(UNREAD,       unread);

            // 分页参数
            start = Integer.parseInt(map.get(START).toString());
            // Both values passed the check above, so start is at least 0 and limit lies from 0 to
            // 10000.
            limit = Integer.parseInt(map.get(LIMIT).toString());
        }catch (Exception e){
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。",
                    "GetMessageDatasApiService_1", "bos-wf-message", new Object[0]));
        }

        try {
            // 查询消息列表
            MessageCenterServiceImpl messageService = new MessageCenterServiceImpl();
            // Only a KDException from the query is turned into ApiResult.ex; other runtime
            // exceptions leave this method.
            List<Map<String, Object>> messageDatas = messageService.getMessageByFilter(userId,start,limit,filterParams);

            return ApiResult.success(messageDatas);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
