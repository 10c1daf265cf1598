/*
 * Implements the message center service: sending, saving, querying, marking read, deleting and
 * retracting messages, building navigation and card counts, showing login-time pop-up notices, and
 * handing task operations to the workflow task runtime or engine. A send goes through
 * removeDuplicateMessage, then isNeedLimiter decides whether a concurrency limiter wraps it.
 * Inside, wrapMessageInfo fills defaults, the check methods validate, splitMessageInfo makes one
 * copy per channel, FailMessageUtil records the copies, and an MQ publisher publishes each one.
 * State-changing writes run in requiresNew transactions and then fire event subscriptions, so a
 * failed event rolls back the write. Shared state is the lazily created taskService and a static,
 * lock-guarded cache of MessageInfo fields used to build duplicate keys.
 */
package kd.bos.workflow.message.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.limiter.DuplicateLimiter;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.SendMessageContext;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.message.utils.MessageConfigurationUtil;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.MsgCenterEventEnum;
import kd.bos.message.utils.SMSLicenseWhilteUtils;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.api.MessageRequestInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryCorrectUtils;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.engine.task.operation.UpdateParticipantParam;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.message.api.SmsUsingQuantities;
import kd.bos.workflow.message.service.DynamicFieldsService;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.message.service.datequery.api.GetMessageDataListForApiCmd;
import kd.bos.workflow.message.service.datequery.messsagecenter.GetMessageDataCountForMessageCenterCmd;
import kd.bos.workflow.message.service.datequery.messsagecenter.GetMessageDataListForMessageCenterCmd;
import kd.bos.workflow.message.service.datequery.newapi.multipletable.GetMessageDataCountForNewApiMultipTableCmd;
import kd.bos.workflow.message.service.datequery.newapi.multipletable.GetMessageDataListForNewApiMultipTableCmd;
import kd.bos.workflow.message.service.datequery.newapi.singletable.GetMessageDataCountForNewApiSingleTableCmd;
import kd.bos.workflow.message.service.datequery.newapi.singletable.GetMessageDataListForNewApiSingleTableCmd;
import kd.bos.workflow.message.service.util.MessageOperateUtils;
import kd.bos.workflow.message.service.util.MsgCenterAPIUtils;
import kd.bos.workflow.task.service.TaskRuntimeService;

public class MessageCenterServiceImpl implements MessageCenterService {
    /**
     * One static logger for the class; printLog writes to it at warn level and printErrorLog at
     * error level.
     */
    private static Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);

    private static final String BILLFORMID = "billFormId";

    private static final String COUNT = "count";

    private static final String UNREAD = "unread";
    private static final String MESSAGEMULTI = "message_l";
    private static final String BFTAG = "b.ftag";
    private static final String LIKE = "like";
    private static final String MESSAGE = "message";

    private static final String NUMBER = "number";
    private static final String BIZDATAID = "bizdataid";
    private static final String ENTITYNUMBER = "entitynumber";
    private static final String CHANNELS = "channels";
    private static final String SENDERNAME = "sendername";
    private static final String SENDER = "sender";
    private static final String MOBCONTENTURL = "mobcontenturl";
    private static final String CONTENTURL = "contenturl";
    private static final String CONTENT = "content";
    private static final String TITLE = "title";
    private static final String MESSAGECONTENT = "messageContent";
    private static final String MESSAGETITLE = "messageTitle";
    private static final String CREATEDATE = "createdate";
    private static final String READSTATE = "readstate";
    private static final String MSGTYPE = "msg_type";
    private static final String MESSAGEENTITY = "bos-wf-message";
    private static final String MSGMESSAGEENTITY = "wf_msg_message";
    private static final String MSGRECEIVERENTITY = "wf_msg_receiver";
    private static final String MESSAGEID = "messageid";

    private static final String MOBLINKPARAMS = "mobLinkParams";
    private static final String FORMID = "formId";
    private static final String MOBILEENTITYNUMBER = "mobEntityNumber";
    private static final String PKID = "pkId";
    private static final String ISGENERATEMOBURL = "isGenerateMobUrl";
    private static final String NOTICE = "notice";
    private static final String SYSNOTICE = "sysnotice";

    private static final String TOALL = "toAll";
    private static final String USERID = "userId";
    private static final String SUCCESS = "success";
    private static final String SELECTPART = "select ";
    private static final String FTITLE = "ftitle";

    private static final String ACTIVITY = "activity";

    public static final String WF_CONFCENTER = "wf_confcenter";

    public static final String KEY_MESSAGE = "message";
    public static final String MSGCREATEDATE = "msg.sms.msgcreatedate";
    public static final String HIMSGCREATEDATE = "msg.sms.himsgcreatedate";
    public static final String FAILMSGCREATEDATE = "msg.sms.failmsgcreatedate";
    public static final Long GROUPID = 16L;

    private static final String RESULT = "result";
    private static final String DESCRIPTION = "description";
    private static final String MESSAGEIDSCHECKPASS = "messageIdsCheckPass";
    private static final String MESSAGEINFOSCHECKPASS = "messageInfosCheckPass";
    private static final String MESSAGEINFOSNOTPASS = "messageInfosNotPass";
    /**
     * Parameter key that wrapSmsLicense writes; once it is present, later passes keep the stored
     * value instead of checking the licence again.
     */
    private static final String ISSMSCHECKLICENSE = "iscl";
    private static final String ISSMSVERIFICATIONCODE = "isSmsVerificationCode";

    /**
     * Code and business scene passed to ConcurrencyLimiter.acquire by both send entry points, so
     * single and batch sends share one limit.
     */
    private static final String LIMITERCODESCENE = "mcenter_sendMsg_limiter";
    private static final String LIMITERBIZSCENE = "channel";
    /**
     * Code and scene for DuplicateLimiter.acquire; together with the hash key they decide whether
     * a message counts as a repeat within the configured timeout.
     */
    private static final String DUPLICATECODESCENE = "mcenter_sendMsg_duplicate";

    private static final String DUPLICATEBIZSCENE = "allBiz";

    /**
     * Built-in type numbers read by checkCustomType; "activity" is listed but that method still
     * treats it as custom, so it gets the shared custom icon.
     */
    private static final String[] messageTypeArray = new String[]{"alarm", MESSAGE, "warning", NOTICE,
            ACTIVITY};

    /**
     * Link parameter keys that become fixed parts of the built URL; both URL builders skip them
     * when they append the remaining parameters.
     */
    private static final String[] MOBURLPARAMS = new String[]{ISGENERATEMOBURL, FORMID, MOBILEENTITYNUMBER, PKID};
    /**
     * Recipient count at which saveMessageDate switches from saving inline to publishing an
     * asynchronous save; 19 recipients are saved directly, 20 are queued.
     */
    private static final int ASYNCSAVEMESSAGELIMIT = 20;

    /**
     * Null until getTaskService first runs init; createTask, batchComplateTasks,
     * updateTaskParticipant and batchDeleteTasks reach the engine through it.
     */
    private TaskService taskService;

    public TaskInfo createBizTask(TaskEntityInfo taskEntityInfo) {
        return TaskRuntimeService.create().createBizTask(taskEntityInfo);
    }

    public BatchOperateResult completeBizTask(CompleteOperationParam completeOperationParam) {
        // Marks the completion as coming from the API; the parameter's variables map must already
        // exist and accept puts.
        completeOperationParam.getVariables().put("terminal", "api");
        return TaskRuntimeService.create().completeBizTask(completeOperationParam);
    }

    public BatchOperateResult deleteBizTask(DeleteOperationParam deleteOperationParam) {
        return TaskRuntimeService.create().deleteBizTask(deleteOperationParam);
    }

    public BatchOperateResult transferBizTask(TransferOperationParam transferOperationParam) {
        return TaskRuntimeService.create().transferBizTask(transferOperationParam);
    }

    public BatchOperateResult updateParticipant(UpdateParticipantParam updateParticipantParam) {
        return TaskRuntimeService.create().updateParticipant(updateParticipantParam);
    }

    public BatchOperateResult circulateBizTask(CirculateOperationParam circulateOperationParam) {
        return TaskRuntimeService.create().circulateBizTask(circulateOperationParam);
    }

    @Override
    public DynamicObjectCollection getMessageDataByType(int start, int limit, String userId, Long typeId,
                                                        String readstate, Map<String, Map<String, List<Object>>> filterSql,
                                                        String orderby) {
        // Passes a null entity number, so only the type, read state and extra filters narrow the
        // result.
        return MessageOperateUtils.getMessageData(start, limit, userId, null, typeId, readstate, filterSql, orderby);
    }

    @Override
    public long getMessageDataCountByType(String userId, Long typeId, String readstate,
                                          Map<String, Map<String, List<Object>>> filterSql) {
        return MessageOperateUtils.getMessageDataCount(userId, null, typeId, readstate, filterSql);
    }

    public DynamicObjectCollection findMessageByEntity(String userId, String entityNumber, String tags) {
        // Start and limit of 0 are passed on with the tag filter from dealTags4Sql; tags must not
        // be null because that method splits it.
        return MessageOperateUtils.getMessageData(0, 0, userId, entityNumber, null, null, this.dealTags4Sql(tags),
                null);
    }

    public long findMsgCountByEntity(String userId, String entityNumber, String tags) {
        return MessageOperateUtils.getMessageDataCount(userId, entityNumber, null, null, this.dealTags4Sql(tags));
    }

    @Override
    public long getUnReadMessageCount(String userId) {
        // Unread count comes from the stored quantity summary rows of data type "msg", not from
        // counting message rows.
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "msg");
        int count = this.getQuantitySummary(quantitySummaryInfos, "msg", null);

        // Adding to 0L widens the int sum to long.
        return 0L + count;
    }

    public List<Map<String, Object>> getUnReadMessage(String uid, int top) {
        // uid must parse as a long, otherwise NumberFormatException reaches the caller.
        return MessagePersonalSettingUtils.getToHandleTaskUnreadMessageData(Long.parseLong(uid), top,
                PersonalSettingInfo.SourceTypeEnum.MESSAGE);
    }

    @Override
    public void setMsgReadState(Long msgId, List<Long> userIds) {
        List<Object> msgIds = new ArrayList<>(1);
        msgIds.add(msgId);
        // Each user goes through setReadState on its own, so each gets its own requiresNew
        // transaction and a failure for one user does not undo the users already done.
        for (Long userId : userIds) {
            this.setReadState(msgIds, "read", userId);
        }
    }

    @Override
    public void setMsgReadState(List<Object> msgIds) {
        // A null user is passed, so which receivers change is left to MessageOperateUtils.
        this.setReadState(msgIds, "read", null);
    }

    @Override
    public void setReadState(List<Object> msgIds, String state, Object userId) {
        // The state change and its event share one new transaction. If either throws, the
        // transaction is marked for rollback and the exception is not rethrown, so the caller sees
        // no error either way.
        TXHandle tx = TX.requiresNew();
        try {
            MessageOperateUtils.setMessageReadState(msgIds, state, userId, null);
            updateMessageRedStatusEvent(msgIds, state, userId);
        } catch (Exception e) {
            tx.markRollback();
        } finally {
            tx.close();
        }
    }

    @Override
    public DynamicObject getMessageTypeById(Object pk) {
        // Looks in the current message entity first and falls back to the history entity; the id
        // must be in one of them because the type lookup below reads from the loaded object.
        DynamicObject msgObj = BusinessDataServiceHelper.loadSingle(pk, MSGMESSAGEENTITY, "type,id,number");
        if (msgObj == null) {
            msgObj = BusinessDataServiceHelper.loadSingle(pk, "wf_msg_himessage", "type,id,number");
        }
        DynamicObject typeObj = BusinessDataServiceHelper.loadSingle(msgObj.get("type"), "msg_type",
                "id,number,category,name");
        return typeObj;
    }

    /**
     * 删除消息
     *
     * @param messageIds
     */
    @Override
    public void deleteMessage(List<Long> messageIds, Long userId) {
        // Deletes the rows and then fires the delete event in one new transaction; an exception
        // from either rolls both back and is swallowed.
        TXHandle tx = TX.requiresNew();
        try {
            deleteMessageData(messageIds, userId);
            deleteMessageEvent(MsgCenterAPIUtils.castLongToObj(messageIds), userId);
        } catch (Exception e) {
            tx.markRollback();
        } finally {
            tx.close();
        }
    }

    /**
     * 删除消息
     *
     * @param msgIds 消息id集合
     */
    @Override
    public Map<String, Object> deleteMessage(List<Object> msgIds) {
        // Ids may come as String or Long. Strings are parsed; any other type fails the Long cast
        // before the transaction starts.
        List<Long> messageIds = new ArrayList<>();
        for (Object msgId : msgIds) {
            if (msgId instanceof String) {
                messageIds.add(Long.valueOf((String) msgId));
            } else {
                messageIds.add((Long) msgId);
            }
        }
        // Stays null when the transaction fails, so callers get null rather than a result map in
        // that case.
        Map<String, Object> data = null;
        TXHandle tx = TX.requiresNew();
        try {
            data = deleteMessageData(messageIds, null);
            deleteMessageEvent(msgIds, null);
        } catch (Exception e) {
            tx.markRollback();
        } finally {
            tx.close();
        }

        return data;
    }

    private Map<String, Object> deleteMessageData(List<Long> msgIds, Long uId) {
        return MessageOperateUtils.deleteMessageData(msgIds, uId);
    }

    public void saveMessage(MessageInfo messageInfo) {
        // Failures are only logged at debug level; the caller cannot tell whether the save
        // happened.
        try {
            saveMessageDate(messageInfo);
        } catch (Exception e) {
            logger.debug("saveMessageApi is error and description:" + WfUtils.getExceptionStacktrace(e));
        }
    }

    private void saveMessageDate(MessageInfo message) throws Exception {
        List<Long> userIds = message.getUserIds();
        // To-all messages and messages with 20 or more recipients are wrapped as an asynchronous
        // save business message and published; smaller ones are saved inline by
        // MessageOperateUtils.
        if (message instanceof MessageInfo && (message.isToAll() || (userIds != null && userIds.size() >= ASYNCSAVEMESSAGELIMIT))) {
            try {
                MessageBussinessInfo messageBussinessInfo = new MessageBussinessInfo();
                messageBussinessInfo.setType(MessageBussinessInfo.Type.ASYNCSAVEMESSAGE.getNumber());
                messageBussinessInfo.setData(message);
                MessageBussinessPublishUtil.publishBizMessage(messageBussinessInfo);
            } catch (Exception e) {
                throw new Exception(e);
            }
        } else {
            MessageOperateUtils.saveMessage(message);
        }

    }

    public Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos) {
        // A null or empty input returns null rather than a result map.
        if (messageInfos == null || messageInfos.isEmpty()) {
            return null;
        }
        // removeDuplicateMessage removes repeats from the caller's list in place, so an empty list
        // afterwards means every message was a repeat.
        removeDuplicateMessage(messageInfos);
        if (messageInfos.isEmpty()) {
            String msg = "The message was discarded due to being judged as duplicate";
            Map<String, Object> data = new HashMap<>();
            data.put("failMsgs", msg);
            data.put("error", "messageDuplication");
            return wrapMessageResult(false, msg, data);
        }
        if (this.isNeedLimiter(messageInfos)) {
            // The limiter is released when the try block ends. Any exception in the block, not
            // only a failed acquire, is logged and turned into the send-limited error.
            try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire(LIMITERCODESCENE, LIMITERBIZSCENE)) {
                return this.batchSendMessageInfos(messageInfos);
            } catch (Exception e) {
                printLog(String.format("TheMessage [%s] call threw an error due to exceeding the traffic limit.",
                        messageInfos.get(0).getTitle()));
                throw new WFMessageServiceException(null, WFErrorCode.sendMessageLimitedError(), null);
            }
        } else {
            return this.batchSendMessageInfos(messageInfos);
        }
    }

    private Map<String, Object> batchSendMessageInfos(List<MessageInfo> messageInfos) {
        // One context is built for the whole batch, so type, sender and entity lookups are shared
        // by all messages in it.
        SendMessageContext messageContext = new SendMessageContext(messageInfos);
        // 校验消息
        Map<String, Object> checkResults = this.checkMessageInfoNewVersion(messageInfos, messageContext);
        // Reads the three entries that checkMessageInfoNewVersion stores under these keys; the
        // casts match the types it puts there.
        List<Long> messageIdsCheckPass = (List<Long>) checkResults.get(MESSAGEIDSCHECKPASS);
        List<MessageInfo> messageInfosCheckPass = (List<MessageInfo>) checkResults.get(MESSAGEINFOSCHECKPASS);
        Map<MessageInfo, String> messageInfosNotPass = (Map<MessageInfo, String>) checkResults.get(MESSAGEINFOSNOTPASS);
        // When nothing passes, the result carries the map from each rejected message to its reason
        // under "failMsgs".
        if (messageInfosCheckPass.isEmpty()) {
            Map<String, Object> data = new HashMap<>();
            data.put("failMsgs", messageInfosNotPass);
            return wrapMessageResult(false, "send message fail, messageInfos not pass verify!", data);
        }

        String traceId = RequestContext.get().getTraceId();
        logger.debug(String.format(
                "sendMessagesApi-start sendMessage, entityNumber[%s], bizdataid[%s], traceId[%s], msgSize[%s]",
                messageInfos.get(0).getEntityNumber(), messageInfos.get(0).getBizDataId(),
                traceId, messageInfos.size()));
        // 发布消息到通道
        MessagePublisher publisher = null;
        try {
            // One publisher serves the whole batch and is closed in the finally block.
            publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
            logger.debug(String.format("sendMessagesApi-begine save msglog size[%s]", messageInfosCheckPass.size()));
            int channelMessageSize = 0;
            // Channel copies are gathered into pages and each page is saved as fail records and
            // then published once it reaches 500 or the last message is reached. Because the size
            // is checked after adding, a page can pass 500: 200 messages with three channels each
            // flush 501 copies after message 167, then the last 99 at the end, 600 in total.
            List<MessageInfo> pageMessageInfos = new ArrayList<>();
            for (int i = 0; i < messageInfosCheckPass.size(); i++) {
                MessageInfo message = messageInfosCheckPass.get(i);
                List<MessageInfo> channelMessageInfos = this.splitMessageInfo(message, messageContext);
                pageMessageInfos.addAll(channelMessageInfos);
                // 超过500条时分批保存并发布
                if (pageMessageInfos.size() >= 500) {
                    // 保存发送失败消息
                    FailMessageUtil.saveFailMessage(pageMessageInfos, messageContext);
                    // 发布消息
                    for (MessageInfo channelMessage : pageMessageInfos) {
                        // Fail records are saved before publishing, so a copy that never gets
                        // delivered still has a record that FailMessageUtil can resend.
                        publisher.publish(channelMessage);
                    }
                    channelMessageSize = channelMessageSize + pageMessageInfos.size();
                    pageMessageInfos.clear();
                } else if (i == messageInfosCheckPass.size() - 1) {
                    // 保存发送失败消息
                    FailMessageUtil.saveFailMessage(pageMessageInfos, messageContext);
                    // 发布消息
                    for (MessageInfo channelMessage : pageMessageInfos) {
                        publisher.publish(channelMessage);
                    }
                    channelMessageSize = channelMessageSize + pageMessageInfos.size();
                }
            }
            logger.debug(String.format("sendMessagesApi-start publish msg, msgInfo size[%s], channelMsgInfo size[%s]",
                    messageInfosCheckPass.size(), channelMessageSize));
            Map<String, Object> data = new HashMap<>();
            // Success lists the ids of the messages that passed the checks; rejected ones are
            // still reported under "failMsgs".
            data.put("successMsgIds", messageIdsCheckPass);
            data.put("failMsgs", messageInfosNotPass);
            return wrapMessageResult(true, "send message success!", data);
        } catch (Exception e) {
            // An exception returns a failure with the stack trace, but pages already published
            // before it stay published.
            String exceptionStacktrace = WfUtils.getExceptionStacktrace(e);
            logger.error(String.format("sendMessagesApi-send msg occur error: [%s]", exceptionStacktrace));
            Map<String, Object> data = new HashMap<>();
            data.put("failMsgs", exceptionStacktrace);
            return wrapMessageResult(false, "batchSend message error!", data);
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }

    }

    /**
     * 发送消息
     *
     * @param messageInfo 消息体
     * @return
     */
    @Override
    @Deprecated
    public long sendMessage(MessageInfo messageInfo) {
        // Wraps the single message in a list so it can share the duplicate and limiter steps with
        // the batch path; returns 0 when it is dropped as a repeat.
        List<MessageInfo> messageInfos = new ArrayList<>(1);
        messageInfos.add(messageInfo);
        removeDuplicateMessage(messageInfos);
        if (messageInfos.isEmpty()) {
            printLog("The message was discarded due to being judged as duplicate");
            return 0;
        }
        if (this.isNeedLimiter(messageInfos)) {
            try (ConcurrencyLimiter limiter = ConcurrencyLimiter.acquire(LIMITERCODESCENE, LIMITERBIZSCENE)) {
                return this.sendMessageInfo(messageInfos);
            } catch (Exception e) {
                printLog(String.format("TheMessage [%s] call threw an error due to exceeding the traffic limit.",
                        messageInfo.getTitle()));
                throw new WFMessageServiceException(null, WFErrorCode.sendMessageLimitedError(), null);
            }
        } else {
            return this.sendMessageInfo(messageInfos);
        }
    }

    private Long sendMessageInfo(List<MessageInfo> messageInfos) {
        SendMessageContext messageContext = new SendMessageContext(messageInfos);
        // 校验消息
        MessageInfo messageInfo = messageInfos.get(0);
        // The old-version check returns null when the message passes and a result map only when it
        // fails.
        Map<String, Object> checkResults = this.checkMessageInfoOldVersion(messageInfo, messageContext);
        if (checkResults != null && !(boolean) checkResults.get(RESULT)) {
            return 0L;
        }

        // 发布消息到通道
        MessagePublisher publisher = null;
        // Saving fail records and publishing share a new transaction. An exception marks it for
        // rollback without being rethrown, so the message id is still returned.
        TXHandle tx = TX.requiresNew();
        try {
            List<MessageInfo> channelMessageInfos = this.splitMessageInfo(messageInfo, messageContext);
            logger.debug("MessageCenterServiceImpl-- message save msgfail db");
            // 保存发送失败消息
            FailMessageUtil.saveFailMessage(channelMessageInfos, messageContext);
            logger.debug("MessageCenterServiceImpl-- message publisher");
            publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
            for (MessageInfo channelMessage : channelMessageInfos) {
                publisher.publish(channelMessage);
            }
        } catch (Exception e) {
            tx.markRollback();
        } finally {
            if (publisher != null) {
                publisher.close();
            }
            tx.close();
        }
        // The id was filled by wrapMessageInfo during the check if the caller left it empty.
        return messageInfo.getId();
    }

    private String buildMsgCommonUrl(MessageInfo message) {
        // Returns null when a mobile URL is already set, when there are no params, or when the
        // "mobLinkParams" entry is blank, so an explicit URL is never replaced.
        if (StringUtils.isNotBlank(message.getMobContentUrl())
                || StringUtils.isBlank(message.getParams())
                || StringUtils.isBlank(message.getParams().get(MOBLINKPARAMS))) {
            return null;
        }
        Map<String, Object> mobLinkParams = (Map<String, Object>) message.getParams().get(MOBLINKPARAMS);
        // A missing flag becomes the string "null", which parses to false, so a URL is generated
        // only when the flag reads as true.
        Boolean isGenerateMobUrl = Boolean.valueOf(String.valueOf(mobLinkParams.get(ISGENERATEMOBURL)));
        if (!isGenerateMobUrl) {
            return null;
        }
        StringBuilder msgUrl = new StringBuilder();
        // The context URL gets a trailing slash if it has none, so the fixed path joins cleanly.
        msgUrl.append(UrlService.getDomainContextUrl());
        if (!UrlService.getDomainContextUrl().endsWith("/")) {
            msgUrl.append('/');
        }
        msgUrl.append("integration/yzjShareOpen.do?");
        msgUrl.append("formId=");
        // formId, mb_formId and pkId each use the matching link parameter when it is not blank and
        // otherwise fall back to the entity number or business data id.
        if (StringUtils.isNotBlank(mobLinkParams.get(FORMID))) {
            msgUrl.append(mobLinkParams.get(FORMID));
        } else {
            msgUrl.append(message.getEntityNumber());
        }
        msgUrl.append("&mb_formId=");
        if (StringUtils.isNotBlank(mobLinkParams.get(MOBILEENTITYNUMBER))) {
            msgUrl.append(mobLinkParams.get(MOBILEENTITYNUMBER));
        } else {
            msgUrl.append(message.getEntityNumber());
        }
        msgUrl.append("&pkId=");
        if (StringUtils.isNotBlank(mobLinkParams.get(PKID))) {
            msgUrl.append(mobLinkParams.get(PKID));
        } else {
            msgUrl.append(message.getBizDataId());
        }
        msgUrl.append("&accountId=").append(RequestContext.get().getAccountId());
        // Every other link parameter is appended as key=value; String values are encoded by
        // YunzhijiaCommonUtil.encode and other values are appended as they are.
        for (Entry<String, Object> entry : mobLinkParams.entrySet()) {
            boolean needAdd = true;
            for (int i = 0; i < MOBURLPARAMS.length; i++) {
                if (MOBURLPARAMS[i].equals(entry.getKey())) {
                    needAdd = false;
                    break;
                }
            }
            if (needAdd) {
                msgUrl.append("&").append(entry.getKey()).append("=");
                if (entry.getValue() instanceof String) {
                    msgUrl.append(YunzhijiaCommonUtil.encode(String.valueOf(entry.getValue())));
                } else {
                    msgUrl.append(entry.getValue());
                }
            }

        }
        return msgUrl.toString();
    }

    /**
     * Turns comma-separated tags into a SQL fragment with one like-placeholder per tag. For "a,b"
     * it gives " AND (( b.ftag like ? ) OR ( b.ftag like ? ))" with params %a% and %b%; a single
     * tag gives " AND ( b.ftag like ? ) ".
     */
    private Map<String, Map<String, List<Object>>> dealTags4Sql(String tags) {
        Map<String, List<Object>> filterSql = new HashMap<>();
        List<Object> params = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Blank tags are dropped first, so the last tag always closes the brackets.
        List<String> tagList = new ArrayList<>();
        // split keeps blank pieces such as the middle one in "a,,b"; they are dropped here.
        for (String tag : tags.split(",")) {
            if (StringUtils.isNotBlank(tag)) {
                tagList.add(tag);
            }
        }
        String[] tagCol = tagList.toArray(new String[0]);
        if (tagCol.length == 1) {
            if (StringUtils.isNotBlank(tagCol[0])) {
                sb.append(" AND ").append("( ").append(BFTAG).append(" ").append(LIKE).append(" ? ").append(") ");
                params.add("%" + tagCol[0] + "%");
            }
        } else {
            for (int i = 0; i < tagCol.length; i++) {
                String tag = tagCol[i];
                if (StringUtils.isNotBlank(tag)) {
                    // The opening "((" is written only before the first tag, and the closing "))"
                    // only on the last one.
                    if (sb.length() > 0 && sb.toString().endsWith("OR ")) {
                        // 说明已经体现过,则不加前置的(
                        if (i == tagCol.length - 1) {
                            // 说明是最后一个,需要加上)
                            sb.append("( ").append(BFTAG).append(" ").append(LIKE).append(" ? ").append(")")
                                    .append(")");
                        } else {
                            sb.append("( ").append(BFTAG).append(" ").append(LIKE).append(" ? ").append(") OR ");
                        }
                    } else {
                        sb.append(" AND ").append("(( ").append(BFTAG).append(" ").append(LIKE).append(" ? ")
                                .append(") OR ");
                    }
                    params.add("%" + tag + "%");
                }
            }
        }
        // One entry is always put, possibly with an empty fragment and no params when every tag is
        // blank, so the map returned below always has the message_l key.
        filterSql.put(sb.toString(), params);
        Map<String, Map<String, List<Object>>> filterSqlMap = new HashMap<>();
        if (!filterSql.isEmpty()) {
            filterSqlMap.put(MESSAGEMULTI, filterSql);
        }

        return filterSqlMap;
    }

    @Override
    public List<NavigationTreeNode> getMsgNavigationNodes(String userId) {
        List<NavigationTreeNode> msgNodes = new ArrayList<>();
        // 用户消息数量详情
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        // All type counts come from this one summary query, so the loop below does no counting
        // queries of its own.
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "msg");
        DynamicObject[] msgTypes = BusinessDataServiceHelper.load(MSGTYPE, "id, number, name, category", null);
        if (msgTypes != null && msgTypes.length > 0) {
            for (DynamicObject msgType : msgTypes) {
                if (!"task".equals(msgType.get("category"))) {
                    // 根据当前登录用户的多语言语种取消息类型的名称
                    String lang = RequestContext.get().getLang().toString();
                    String msgTypeName = msgType.getLocaleString("name").get(lang);
                    NavigationTreeNode msgNode = new NavigationTreeNode();
                    msgNode.setId(msgType.getString("id"));
                    msgNode.setNumber(msgType.getString(NUMBER));
                    msgNode.setName(msgTypeName);
                    msgNode.setParentid(MESSAGE);
                    String number = msgNode.getNumber();
                    msgNode.setCount(getQuantitySummary(quantitySummaryInfos, "msg", number));
                    // Types that checkCustomType reports as custom share the "customtype" images;
                    // built-in types use images named after their number.
                    String ImgNumber = checkCustomType(number) ? "customtype" : number;
                    msgNode.setImgSrc("private/wf/navigation/" + ImgNumber + ".png");
                    msgNode.setHoverImgSrc("private/wf/navigation/" + ImgNumber + "_hover.png");
                    msgNode.setCategory(NavigationTreeNode.NavigationMenuCategory.MESSAGE.getNumber());
                    msgNodes.add(msgNode);
                }
            }
        }
        // Ids are compared as numbers, not strings, so "9" sorts before "10"; each id must parse
        // as a long.
        Collections.sort(msgNodes, new Comparator<NavigationTreeNode>() {
            @Override
            public int compare(NavigationTreeNode node1, NavigationTreeNode node2) {
                Long nodeId1 = Long.parseLong(node1.getId());
                Long nodeId2 = Long.parseLong(node2.getId());
                if (nodeId1 < nodeId2) {
                    return -1;
                } else if (nodeId1 > nodeId2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return msgNodes;
    }

    /**
     * Returns false only for a number matching alarm, message, warning or notice in any case.
     * Blank numbers and "activity" return true; for example "Notice" gives false and "activity"
     * gives true.
     */
    private boolean checkCustomType(String typeNumber) {
        boolean isCustomType = Boolean.TRUE;
        if (StringUtils.isNotBlank(typeNumber)) {
            for (String messageType : MessageCenterServiceImpl.messageTypeArray) {
                if (messageType.equalsIgnoreCase(typeNumber)) {
                    if (!MessageCenterServiceImpl.ACTIVITY.equalsIgnoreCase(typeNumber)) {
                        isCustomType = Boolean.FALSE;
                        break;
                    }
                }
            }
        }

        return isCustomType;
    }

    /**
     * Asks the summary service for the count within dataType, and within billType when it is not
     * null, from rows already fetched; it runs no query of its own.
     */
    private int getQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType, String billType) {
        // 用户消息数量详情
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        return service.getQuantitySummaryCount(quantitySummaryInfos, dataType, billType);
    }

    @Override
    public List<Map<String, Object>> getMsgCenterCardOptions(String userId) {
        List<Map<String, Object>> optionList = new ArrayList<>();
        // 用户消息数量详情
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "mainPageCard");
        Map<String, Object> toHandle = new HashMap<>();
        toHandle.put("id", "toHandle");
        toHandle.put("name", ResManager.loadKDString("待办任务", "MessageCenterServiceImpl_2", "bos-wf-message", new Object[0]));
        toHandle.put("formId", "wf_msg_center");
        toHandle.put(COUNT, getQuantitySummary(quantitySummaryInfos, "tohandle", null));
        toHandle.put(BILLFORMID, "wf_task");
        optionList.add(toHandle);

        Map<String, Object> handled = new HashMap<>();
        handled.put("id", "handled");
        handled.put("name", ResManager.loadKDString("已办任务", "MessageCenterServiceImpl_3", "bos-wf-message", new Object[0]));
        handled.put("formId", "wf_msg_center");
        handled.put(COUNT, getQuantitySummary(quantitySummaryInfos, "handled", null));
        handled.put(BILLFORMID, "wf_hitaskinst");
        optionList.add(handled);

        Map<String, Object> toApply = new HashMap<>();
        toApply.put("id", "toApply");
        toApply.put("name", ResManager.loadKDString("在办申请", "MessageCenterServiceImpl_4", "bos-wf-message", new Object[0]));
        toApply.put("formId", "wf_msg_center");
        toApply.put(COUNT, getQuantitySummary(quantitySummaryInfos, "toapply", null));
        toApply.put(BILLFORMID, "wf_execution_tc");
        optionList.add(toApply);

        Map<String, Object> applyed = new HashMap<>();
        applyed.put("id", "applyed");
        applyed.put("name", ResManager.loadKDString("已办申请", "MessageCenterServiceImpl_5", "bos-wf-message", new Object[0]));
        applyed.put("formId", "wf_msg_center");
        applyed.put(COUNT, getQuantitySummary(quantitySummaryInfos, "applyed", null));
        applyed.put(BILLFORMID, "wf_hiprocinst");
        optionList.add(applyed);
        List<Map<String, Object>> msgOfType = getCardOption(quantitySummaryInfos);
        optionList.addAll(msgOfType);
        return optionList;
    }

    /**
     * Adds one card per non-task message type, counted by type number, and then an unread card.
     */
    private List<Map<String, Object>> getCardOption(List<QuantitySummaryInfo> quantitySummaryInfos) {
        List<Map<String, Object>> optionList = new ArrayList<>();
        DynamicObject[] msgTypes = BusinessDataServiceHelper.load(MSGTYPE, "id, number, name, category", null);
        if (msgTypes != null && msgTypes.length > 0) {
            for (DynamicObject msgType : msgTypes) {
                if (!"task".equals(msgType.get("category"))) {
                    // 根据当前登录用户的多语言语种取消息类型的名称
                    String lang = RequestContext.get().getLang().toString();
                    String msgTypeName = msgType.getLocaleString("name").get(lang);
                    Map<String, Object> option = new HashMap<>();
                    option.put("id", msgType.getString("id"));
                    option.put("name", msgTypeName);
                    option.put("formId", "wf_msg_center");
                    int msgNodeCount = this.getQuantitySummary(quantitySummaryInfos, "msg", msgType.getString(NUMBER));
                    option.put(COUNT, msgNodeCount);
                    option.put(BILLFORMID, MSGMESSAGEENTITY);
                    optionList.add(option);
                }
            }
        }
        // The unread card sums every "msg" row whatever its bill type, unlike buildCardOfMsg,
        // which leaves out rows with a blank or "0" bill type.
        int unreadCount = quantitySummaryInfos.stream()
                .mapToInt(item -> "msg".equals(item.getDataType()) ? item.getQuantitysum() : 0).sum();
        Map<String, Object> unread = new HashMap<>();
        unread.put("id", UNREAD);
        unread.put("name", ResManager.loadKDString("未读消息", "MessageCenterServiceImpl_6", "bos-wf-message", new Object[0]));
        unread.put("formId", "wf_msg_center");
        unread.put(COUNT, unreadCount);
        unread.put(BILLFORMID, MSGMESSAGEENTITY);
        optionList.add(unread);

        return optionList;
    }

    public List<String> getMessageTemplateByFilters(final String type, final String channel, final String scene,
                                                    final String entityNumber) {
        List<String> templateList = new ArrayList<>();
        // Only the first template found is used, taken through getLocaleValue; an empty list means
        // no template matched.
        List<ILocaleString> tpl = this.getMessageTemplateLocaleByFilters(type, channel, scene, entityNumber);

        if ((tpl != null && tpl.size() > 0)) {
            templateList.add(tpl.get(0).getLocaleValue());
        }
        return templateList;
    }

    public List<ILocaleString> getMessageTemplateLocaleByFilters(final String type, final String channel, final String scene,
                                                                 final String entityNumber) {
        return MessageUtils.getMessageTemplateLocale(null, type, channel, scene, entityNumber);
    }

    public String getChannelsOfMsgType(final String type) {
        // Stays an empty string when the type has no info; when the info has no channels entry the
        // result is null.
        String channels = "";

        Map<String, Object> typeInfo = MessageUtils.getMessageTypeInfo(type);
        if (typeInfo != null && !typeInfo.isEmpty()) {
            channels = (String) typeInfo.get(CHANNELS);
        }

        return channels;
    }

    public Map<String, Object> retractMessage(final Long messageId) {
        Map<String, Object> resultInfo = new HashMap<>();
        boolean retractOK = true;
        String msg = null;
        // A blank id fails with a null "msg" value and runs no delete.
        if (StringUtils.isBlank(messageId)) {
            retractOK = false;
        } else {
            // deleteMessage opens its own requiresNew transaction, so the receiver-side delete
            // commits on its own. Because that method swallows its errors, only failures of the
            // two entity deletes below reach the catch here.
            TXHandle tx = TX.requiresNew();
            try {
                List<Object> msgIds = new ArrayList<>();
                msgIds.add(messageId);
                this.deleteMessage(msgIds);
                MainEntityType metMessage = EntityMetadataCache.getDataEntityType(MSGMESSAGEENTITY);
                DeleteServiceHelper.delete(metMessage, new Object[]{messageId});
                DeleteServiceHelper.delete(MSGRECEIVERENTITY, new QFilter[]{new QFilter(MESSAGEID, "=", messageId)});
            } catch (Exception e) {
                tx.markRollback();
                msg = e.getMessage();
                retractOK = false;
            } finally {
                tx.close();
            }
        }
        // Success is reported as "msg" = "success"; failure puts the exception message, or null,
        // under the same key.
        if (retractOK) {
            resultInfo.put("msg", "success");
        } else {
            resultInfo.put("msg", msg);
        }
        return resultInfo;
    }

    public List<Map<String, Object>> getMessageByFilter(String userId, String entityNumber, String tags,
                                                        String msgType, boolean unread, int top) {
        // The old-style arguments become a filter map; top is used as the limit from row 0. The
        // title, source and link-type filters are not set here.
        Map<String, Object> filterParams = new HashMap<>();
        filterParams.put("entityNumber", entityNumber);
        filterParams.put("tags", tags);
        filterParams.put("msgType", msgType);
        filterParams.put("unread", unread);
        int start = 0;
        int limit = top;
        return this.getMessageByFilter(userId, start, limit, filterParams);
    }

    @Override
    public List<Map<String, Object>> getMessageByFilter(String userId, int start, int limit,
                                                        Map<String, Object> filterParams) {
        // The command-based query is used only when new SQL is not turned off and the receiver
        // data is marked as fully repaired; otherwise the legacy SQL below runs.
        if (!WfConfigurationUtil.isNotQueryByNewSql() && WfConfigurationUtil.isRepaireMsgReceiverComplete()) {
            // The command takes only strings, so each value goes through String.valueOf; a Boolean
            // true becomes "true" and a null value becomes "null".
            Map<String, String> filterMap = new HashMap<>(filterParams.size());
            for (Entry<String, Object> entry : filterParams.entrySet()) {
                filterMap.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(
                    Long.valueOf(userId), start, limit, "", "").setSqlFilterMap(filterMap);
            return new GetMessageDataListForApiCmd(processDataEntityQueryParams).execute(Context.getCommandContext());
        }
        List<Map<String, Object>> msgData = new ArrayList<>();
        // A null from the legacy query, for example an unknown message type, leaves the list
        // empty.
        DynamicObjectCollection msgObjectCollection = this.getMessageDataForApi(userId, start, limit, filterParams);
        if (msgObjectCollection != null && msgObjectCollection.size() > 0) {
            for (DynamicObject msgObject : msgObjectCollection) {
                Map<String, Object> msg = new HashMap<>();
                msg.put("id", msgObject.get("id"));
                msg.put("type", msgObject.get("type"));
                msg.put(CREATEDATE, msgObject.get(CREATEDATE));
                msg.put(SENDER, msgObject.get(SENDER));
                msg.put(CONTENTURL, msgObject.get(CONTENTURL));
                msg.put(MOBCONTENTURL, msgObject.get(MOBCONTENTURL));
                msg.put(ENTITYNUMBER, msgObject.get(ENTITYNUMBER));
                msg.put(BIZDATAID, msgObject.get(BIZDATAID));
                msg.put(READSTATE, msgObject.get(READSTATE));
                msg.put(TITLE, msgObject.get(TITLE));
                msg.put(CONTENT, msgObject.get(CONTENT));
                msg.put("tag", msgObject.get("tag"));
                msg.put(SENDERNAME, msgObject.get(SENDERNAME));
                msgData.add(msg);
            }
        }

        return msgData;
    }

    private DynamicObjectCollection getMessageDataForApi(String userId, int start, int limit,
                                                         Map<String, Object> filterParams) {
        // Bind values must follow the placeholder order: receiver id for the join, locale,
        // receiver id for the where clause, then each optional filter in the order it is appended
        // below.
        List<Object> paramList = new ArrayList<>();
        paramList.add(Long.valueOf(userId));
        paramList.add(RequestContext.get().getLang().toString());
        paramList.add(Long.valueOf(userId));
        // The unread entry must be present and Boolean; unboxing a missing value throws.
        boolean unread = (boolean) filterParams.get(UNREAD);
        String entityNumber = (String) filterParams.get("entityNumber");
        String tags = (String) filterParams.get("tags");
        String source = (String) filterParams.get("source");
        String title = (String) filterParams.get(TITLE);
        String msgType = (String) filterParams.get("msgType");
        String linkMsgType = (String) filterParams.get("linkMsgType");
        String typeId = null;
        if (StringUtils.isNotBlank(msgType)) {
            // The type number is turned into its id. If the lookup throws, including when no type
            // has that number, the method logs it and returns null.
            try {
                DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(MSGTYPE, "id",
                        new QFilter[]{new QFilter(NUMBER, "=", msgType)});
                typeId = typeObject.getString("id");
            } catch (Exception e) {
                printLog("getMessageDataForApi msgType is not exists,msgType is:" + msgType);
                return null;
            }
        }
        String titleSQL = WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", FTITLE,
                TITLE, TITLE);
        String tagSQL = WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "ftag",
                "tag", "tag");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "fsendername",
                SENDERNAME, "sendername");
        StringBuilder sql = new StringBuilder();
        // The database returns the first start+limit rows and the ORM conversion then skips start
        // of them; start 20 with limit 10 reads 30 rows and keeps rows 20 to 29. A limit of 0
        // reads every row.
        sql.append(SELECTPART).append(limit == 0 ? "" : "top " + (start + limit));
        sql.append(" a.fid id, a.ftype type, a.fcreatedate createdate, a.fsender sender, a.fcontenturl contenturl, a.fmobcontenturl mobcontenturl, a.fentitynumber entitynumber, a.fbizdataid bizdataid, c.freadstate readstate, b.fcontent content, ");
        sql.append(titleSQL).append(", ").append(tagSQL).append(", ").append(senderNameSQL);
        sql.append(" from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid and c.freceiverid = ?");
        // The unread condition is applied both in the join and in the where clause.
        if (unread) {
            sql.append(" and c.freadstate = 'unread'");
        }

        sql.append(" inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append(" where c.freceiverid = ? ");

        if (unread) {
            sql.append(" and c.freadstate = 'unread'");
        }
        // Entity number, tags and title are prefix matches, so "bill" also matches "bill_x".
        if (StringUtils.isNotBlank(entityNumber)) {
            sql.append(" and a.fentitynumber like ? ");
            paramList.add(entityNumber + "%");
        }
        if (StringUtils.isNotBlank(tags)) {
            sql.append(" and b.ftag like ? ");
            paramList.add(tags + "%");
        }
        if (WfUtils.isNotEmpty(source)) {
            sql.append(" and a.fsource = ? ");
            paramList.add(source);
        }
        if (StringUtils.isNotBlank(title)) {
            sql.append(" and b.ftitle like ? ");
            paramList.add(title + "%");
        }
        if (StringUtils.isNotBlank(typeId)) {
            sql.append(" and a.ftype = ?");
            paramList.add(Long.valueOf(typeId));
        }
        // "text" keeps messages whose content URL is null, empty or one space, "link" keeps the
        // others, and any other value adds no condition.
        if ("text".equalsIgnoreCase(linkMsgType)) {
            sql.append(" and (a.fcontenturl is null or a.fcontenturl = '' or a.fcontenturl = ' ') ");
        } else if ("link".equalsIgnoreCase(linkMsgType)) {
            sql.append(" and (a.fcontenturl is not null and a.fcontenturl != '' and a.fcontenturl != ' ') ");
        }
        // Newest first; the ORM paging relies on this order being stable between calls.
        sql.append(" order by a.fcreatedate desc; ");

        Object[] params = paramList.toArray();
        // The data set is closed in finally even when conversion throws.
        DataSet ds = DB.queryDataSet("MessageCenter.wf_message.queryGridData", DBRoute.workflow, sql.toString(), params);
        try {
            DynamicObjectCollection col;
            if (limit == 0) {
                col = ORM.create().toPlainDynamicObjectCollection(ds);
            } else {
                col = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            }
            return col;
        } finally {
            ds.close();
        }
    }

    public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer top) {
        return MessagePersonalSettingUtils.getToHandleTaskUnreadMessageData(userId, top,
                PersonalSettingInfo.SourceTypeEnum.TASK);
    }

    protected String createAlgoKey() {
        // Stack index 0 is getStackTrace and 1 is this method, so index 2 is the caller. Called
        // from getMessageReadState, the key is "bos.wf.", then the runtime class name,
        // ".getMessageReadState".
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        return new StringBuffer().append("bos.wf.").append(this.getClass().getName()).append(".").append(methodName)
                .toString();
    }

    @Override
    public Long getTaskCountByType(String userId, String dataType) {
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        // userId must parse as a long, and dataType is used both for the fetch and for the count
        // filter.
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.parseLong(userId), dataType);
        int count = this.getQuantitySummary(quantitySummaryInfos, dataType, null);
        return 0L + count;
    }

    public void updateBadgeCount(List<Long> userIds) {
        // The set drops repeated user ids before the badge update.
        Set<Long> userSets = new HashSet<>(userIds);
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        service.updateUserAvatarBadge(userSets);
    }

    public void resendMessageByIds(List<Long> channelMsgIds) {
        // Only one of the two arguments of batchResendFailMessage is set: ids here, message
        // objects in resendMessageByMsgInfos.
        FailMessageUtil.batchResendFailMessage(channelMsgIds, null);
    }

    public void resendMessageByMsgInfos(List<MessageInfo> messageInfos) {
        FailMessageUtil.batchResendFailMessage(null, messageInfos);
    }

    public Map<String, Object> updateChannelData(Map<String, Object> channelParam) {
        return MessageUtils.updateChannelData(channelParam);
    }

    public Map<String, Object> getMessageReadState(Long msgId) {
        Map<String, Object> messageReadData = new HashMap();
        StringBuilder sql = new StringBuilder();
        // After the receiver repair, the receiver table alone is queried; before it, the message
        // table is left-joined so a message without receiver rows still returns its to-all flag.
        if (WfConfigurationUtil.isRepaireMsgReceiverComplete()) {
            sql.append("SELECT ");
            sql.append("b.fmessageid FID, b.FTOALL, b.FREADSTATE, b.FRECEIVERID, b.FREADTIME ");
            sql.append("FROM t_wf_msgreceiver b ");
            sql.append("WHERE b.fmessageid=?");
        } else {
            sql.append("SELECT ");
            sql.append("a.FID, a.FTOALL, b.FREADSTATE, b.FRECEIVERID, b.FREADTIME ");
            sql.append("FROM t_wf_message a LEFT JOIN t_wf_msgreceiver b ON a.FID=b.FMESSAGEID ");
            sql.append("WHERE a.FID=?");
        }

        Object[] params = new Object[]{msgId};
        DataSet dataSet = null;
        try {
            List<Long> readReceiverIds = new ArrayList();
            List<Long> unreadReceiverIds = new ArrayList();
            // The query key comes from createAlgoKey and so names this method.
            dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, sql.toString(), params);
            if (dataSet != null) {
                Iterator rows = dataSet.iterator();
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // Every row carries the same to-all flag, so overwriting it row by row is
                    // harmless; states other than read and unread are not collected.
                    messageReadData.put(TOALL, row.getBoolean("FTOALL"));
                    String readState = row.getString("FREADSTATE");
                    if ("read".equalsIgnoreCase(readState)) {
                        readReceiverIds.add(row.getLong("FRECEIVERID"));
                    } else if ("unread".equalsIgnoreCase(readState)) {
                        unreadReceiverIds.add(row.getLong("FRECEIVERID"));
                    }
                }

                // With no rows the to-all flag is never put; the unboxing then throws, the catch
                // only logs it, and the caller receives an empty map. A to-all message reports
                // only the read list; others report both lists.
                if ((Boolean) messageReadData.get(TOALL)) {
                    messageReadData.put("read", readReceiverIds);
                } else {
                    messageReadData.put("read", readReceiverIds);
                    messageReadData.put(UNREAD, unreadReceiverIds);
                }

                messageReadData.put("messageId", msgId);
            }
        } catch (Exception e) {
            logger.debug("getMessageReadState--queryDBHasException:" + e.getMessage());
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

        }

        return messageReadData;
    }


    /**
     * Reads pop-up settings from the message's "systemNotice" config and sends a system notice to
     * the one user only while the message is within its timeout.
     */
    private void sendNoticeMessageByLoginUserMainLogic(Entry<Long, DynamicObject> entry, Long userId) {
        DynamicObject msgData = entry.getValue();
        Long type = msgData.getLong("type");
        // 消息参数相关...
        Map<String, Object> param = new HashMap();
        String config = msgData.getString("config");
        // Defaults used when the config has no value: show type 1, the common TIMEOUT, and an
        // empty URL, duration 0, click class and notice type.
        int showType = 1;
        long timeOut = SystemNoticeCommonUtil.TIMEOUT;
        String url = "";
        int duration = 0;
        String clickClassName = "";
        String noticeType = "";
        if (StringUtils.isNotBlank(config)) {
            Map<String, Object> c = SerializationUtils.fromJsonString(config, Map.class);
            if (!c.isEmpty() && StringUtils.isNotBlank(c.get("systemNotice"))) {
                Map<String, Object> systemNotice = (Map) c.get("systemNotice");
                Object st = systemNotice.get("showType");
                // Numbers may arrive as strings or boxed numbers depending on how the JSON was
                // parsed, so each type is handled; a non-numeric string throws
                // NumberFormatException.
                if (st instanceof String) {
                    showType = Integer.parseInt((String) st);
                } else if (st instanceof Integer) {
                    showType = (Integer) st;
                }
                Object to = systemNotice.get("timeOut");
                if (to instanceof String) {
                    timeOut = Long.parseLong((String) to);
                } else if (to instanceof Integer) {
                    timeOut = 0L + (Integer) to;
                } else if (to instanceof Long) {
                    timeOut = (Long) to;
                }
                if (StringUtils.isNotBlank(systemNotice.get("url"))) {
                    url = (String) systemNotice.get("url");
                }

                Object durationValue = systemNotice.get("duration");
                if (durationValue instanceof String && StringUtils.isNotBlank(durationValue)) {
                    duration = Integer.parseInt((String) durationValue);
                } else if (durationValue instanceof Integer) {
                    duration = (Integer) durationValue;
                }

                if (StringUtils.isNotBlank(systemNotice.get("clickClassName"))) {
                    clickClassName = (String) systemNotice.get("clickClassName");
                }
                if (StringUtils.isNotBlank(systemNotice.get("noticeType"))) {
                    noticeType = (String) systemNotice.get("noticeType");
                }
            }
        }

        // The timeout is compared in milliseconds against currentTimeMillis: a notice created at
        // 10:00 with timeOut 3600000 is still sent up to 11:00 and skipped after that.
        Date createDate = (Date) msgData.get("createdate");
        Long createTime = createDate.getTime();
        Long currentTime = System.currentTimeMillis();
        // 未超时,发送消息
        if (currentTime <= (createTime + timeOut)) {
            param.put("showType", showType);
            param.put("timeOut", timeOut);
            ILocaleString title = msgData.getLocaleString(TITLE);
            ILocaleString content = msgData.getLocaleString("content");
            // 为空时置为空串
            param.put(CONTENT, WfUtils.isEmpty(content) ? "" : content.toString());
            param.put(TITLE, WfUtils.isEmpty(title) ? "" : title.toString());
            // Both the plain strings and the locale objects are sent, so receivers can use either.
            param.put(MESSAGETITLE, title);
            param.put(MESSAGECONTENT, content);
            param.put("accountId", RequestContext.get().getAccountId());
            List<Long> userIds = new ArrayList<>();
            userIds.add(userId);
            param.put(USERID, userIds);
            param.put(TOALL, false);
            param.put("msgId", msgData.getLong("id"));
            param.put("url", url);
            param.put("duration", duration);
            param.put("clickClassName", clickClassName);
            // An explicit notice type in the config wins; otherwise the type id is mapped to
            // "activity" or notice, and for any other id "msgType" is not set.
            if (WfUtils.isNotEmpty(noticeType)) {
                param.put("msgType", noticeType);
            } else if (type.equals(1223746113903789056L)) {
                param.put("msgType", "activity");
            } else if (type.equals(1005601617044585472L)) {
                param.put("msgType", NOTICE);
            }

            SystemNoticeCommonUtil.sendSystemNoticeMessage(param);
        }
    }

    /**
     * Loads the user's pop-up receiver rows of the two notice type ids created within the last
     * configured days. It fills msgMap with stub message objects and replaces their titles with
     * the locale titles from the receiver language table.
     */
    private void analyseMsgReceiverData(Map<String, Object> map, Map<Long, DynamicObject> msgMap, Long userId) {
        Date endDate = new Date();
        // The day window comes from the message config key and defaults to 5;
        // getConfigCenterProperty accepts only 1 to 29.
        Integer queryDays = this.getConfigCenterProperty(5, KEY_MESSAGE, "msg.notice.queryDays");
        // With 5 days the start is 5*24*3600*1000 = 432000000 ms before now; the int part stays
        // small because the day count is at most 29.
        Date startDate = new Date(System.currentTimeMillis() - queryDays * 24 * 3600 * 1000L);
        StringBuilder sql = new StringBuilder(SELECTPART);
        sql.append("c.fid receiverPkId, c.fmessageid id, c.ftype type, c.ftoall toall, c.fcreatedate createdate, c.ftitle title ");
        sql.append("from t_wf_msgreceiver c ");
        sql.append("where c.freceiverid = ? and c.fpopup = '1' ");
        sql.append("and c.fcreatedate >= ? and c.fcreatedate <= ? ");
        sql.append("and c.ftype in (1005601617044585472, 1223746113903789056) order by c.fcreatedate;");
        DataSet dataSet = null;
        try {
            Object[] params = new Object[]{userId, startDate, endDate};
            dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, sql.toString(), params);
            if (dataSet != null) {
                Iterator iterator = dataSet.iterator();
                List<Long> receiverIds = new ArrayList<Long>();
                Map<Long, Long> idsMap = new HashMap<Long, Long>();
                while (iterator.hasNext()) {
                    Row msgData = (Row) iterator.next();
                    DynamicObject msgObj = BusinessDataServiceHelper.newDynamicObject(MSGMESSAGEENTITY);
                    msgObj.set("type", msgData.getLong("type"));
                    msgObj.set("toall", msgData.get("toall"));
                    msgObj.set(TITLE, msgData.get(TITLE));
                    msgObj.set(CREATEDATE, msgData.getDate(CREATEDATE));
                    msgObj.set("id", msgData.getLong("id"));
                    // Keyed by message id, so if a message had two receiver rows for the user the
                    // later row replaces the earlier.
                    msgMap.put(msgData.getLong("id"), msgObj);
                    Long receiverPkId = msgData.getLong("receiverPkId");
                    receiverIds.add(receiverPkId);
                    // Kept so each message can find its receiver row id when the locale titles are
                    // matched below.
                    idsMap.put(msgData.getLong("id"), receiverPkId);
                }
                Map<Long, String> titleMultiMap = this.queryMultiMsgReceiver(receiverIds);
                if (WfUtils.isNotEmptyForMap(msgMap) && WfUtils.isNotEmptyForMap(titleMultiMap)) {
                    for (Entry<Long, DynamicObject> entry : msgMap.entrySet()) {
                        DynamicObject object = entry.getValue();
                        Long messageId = entry.getKey();
                        Long receiverPkId = idsMap.get(messageId);
                        String title = titleMultiMap.get(receiverPkId);
                        if (WfUtils.isNotEmpty(title)) {
                            object.set(TITLE, title);
                        }
                    }
                }
            }
        } catch (Exception e) {
            printLog("sendNoticeMessageByLoginUser-queryDBHasException:" + WfUtils.getExceptionStacktrace(e));
            // Putting the error into map is how the caller learns to stop; an empty map means the
            // query succeeded.
            map.putAll(MessageUtils.wrapResult(e.getMessage(), null));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    private Integer getConfigCenterProperty(Integer defaultValue, String type, String key) {
        Integer confVal = 0;
        Object obj = MessageServiceUtil.getConfigCenterProperty(type, key);
        if (obj != null) {
            // The stored value must be a numeric string; anything else throws
            // NumberFormatException, which reaches the caller.
            confVal = Integer.parseInt((String) obj);
        }
        Integer resultVal = defaultValue;
        // Values outside 1 to 29 fall back to the default: "7" gives 7, while "0" and "30" give
        // the default.
        if (confVal > 0 && confVal < 30) {
            resultVal = confVal;
        }
        return resultVal;
    }

    private Map<Long, String> queryMultiMsgReceiver(List<Long> receiverIds) {
        Map<Long, String> titleMultiMap = new HashMap<Long, String>();
        // No ids means no query and an empty map.
        if (WfUtils.isEmptyForCollection(receiverIds)) {
            return titleMultiMap;
        }
        StringBuilder sql = new StringBuilder(SELECTPART);
        sql.append("b.fid id, b.ftitle title ");
        sql.append("from t_wf_msgreceiver_l b ");
        sql.append("where b.fid in (?) ");
        // The locale is written into the SQL text, and only the id list is bound.
        sql.append("and b.flocaleid = ").append("'").append(RequestContext.get().getLang()).append("' ;");
        DataSet dataSet = null;
        try {
            // The single "?" is replaced by as many placeholders as there are ids; every "?" in
            // the text would be replaced, so no other may be added to this SQL.
            String newSql = sql.toString().replaceAll("\\?", WfUtils.getQuestionMarkList(receiverIds.size()));
            dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, newSql, receiverIds.toArray());
            if (dataSet != null) {
                Iterator iterator = dataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    titleMultiMap.put(row.getLong("id"), row.getString(TITLE));
                }
            }
        } catch (Exception e) {
            printLog("sendNoticeMessageByLoginUser-queryMultiMsgReceiver:" + WfUtils.getExceptionStacktrace(e));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }


        return titleMultiMap;
    }

    /**
     * Adds content URL, config and content to messages already in msgMap; rows for ids not in the
     * map are ignored. An error goes into map for the caller to return.
     */
    private void packageMsgData(Map<String, Object> map, Map<Long, DynamicObject> msgMap, List<Long> msgIds) {
        StringBuilder sql = new StringBuilder(SELECTPART);
        String contentSummarySQL = WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b",
                "fcontent_summary", "content_summary", "content_summary");
        sql.append("a.fid id, a.fcontenturl contenturl, a.fconfig config, b.fcontent content, ");
        sql.append(contentSummarySQL).append(" ");
        sql.append("from t_wf_message a ");
        sql.append("inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ").append("'").append(RequestContext.get().getLang()).append("' ");
        sql.append("where a.fid in (?) ");

        DataSet dataSet = null;
        try {
            String newSql = sql.toString().replaceAll("\\?", WfUtils.getQuestionMarkList(msgIds.size()));
            dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, newSql, msgIds.toArray());
            if (dataSet != null) {
                Iterator iterator = dataSet.iterator();
                while (iterator.hasNext()) {
                    Row msgData = (Row) iterator.next();
                    DynamicObject msgObj = msgMap.get(msgData.getLong("id"));
                    if (msgObj != null) {
                        msgObj.set(CONTENTURL, msgData.get(CONTENTURL));
                        msgObj.set("config", msgData.get("config"));
                        // An empty full content falls back to the content summary column.
                        if (WfUtils.isEmptyString(msgData.get(CONTENT))) {
                            msgObj.set(CONTENT, msgData.get("content_summary"));
                        } else {
                            msgObj.set(CONTENT, msgData.get(CONTENT));
                        }
                        msgMap.put(msgData.getLong("id"), msgObj);
                    }
                }
            }
        } catch (Exception e) {
            printLog("sendNoticeMessageByLoginUser-queryDBHasException:" + WfUtils.getExceptionStacktrace(e));
            map.putAll(MessageUtils.wrapResult(e.getMessage(), null));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    private boolean canCorrectQSInfos() {
        // Correction runs only when the quantity summary is in use and login-user correction is
        // switched on.
        boolean useQS = !WfConfigurationUtil.diableUseQuantitySummary();
        boolean canCorrectQS = WfConfigurationUtil.canCorrectLoginUserQSInfos();
        return canCorrectQS && useQS;
    }

    private void gatherLoginUserData(Long userId) {
        try {
            if (!this.canCorrectQSInfos()) {
                return;
            }
            // A cache sign marks a user already gathered in the current window, so repeated logins
            // inside it do nothing.
            String loginUserSign = MsgServiceCacheHelper.getLoginUserSign(userId);
            if (WfUtils.isNotEmpty(loginUserSign)) {
                return;
            }
            // 默认采样间隔4小时,可由配置覆盖
            boolean isImmediatelyhandle = true;
            // Spacing defaults to 4 hours and handling defaults to immediate.
            int userLoginSampleSpacing = 4;
            String config = WfConfigurationUtil.getLoginUserCorrectConfig();
            if (config != null) {
                String[] configs = config.split(",");
                // Config is comma-separated: the first field is the hours and the fifth is the
                // immediate flag. "6,a,b,c,false" gives a 21600-second sign and non-immediate
                // handling.
                userLoginSampleSpacing = Integer.parseInt(configs[0]);
                if (configs.length >= 5) {
                    isImmediatelyhandle = Boolean.parseBoolean(configs[4]);
                }
            }
            Map<String, Object> params = new HashMap<>();
            params.put("isImmediatelyhandle", isImmediatelyhandle);
            // The sign is stored before the gather, so a second login arriving meanwhile skips it;
            // any exception is only logged, so sending notices goes on.
            MsgServiceCacheHelper.putLoginUserSign(userId, userLoginSampleSpacing * 3600);
            ConcurrentDataService concurrentDataService = ConcurrentDataService.create();
            concurrentDataService.gatherConcurrentData(userId, null, ConcurrentBizType.CORRECTLOGINUSERQSINFO, params);
        } catch (Exception ex) {
            printLog("correct_quantitySummaryInfo_hasException:" + WfUtils.getExceptionStacktrace(ex));
        }
    }

    public Map<String, Object> sendNoticeMessageByLoginUser(Long userId) {
        // 收集登录用户id
        gatherLoginUserData(userId);
        // Before the receiver repair a join of message and language tables gives all fields at
        // once. After it, analyseMsgReceiverData and packageMsgData build the same objects in two
        // steps.
        Map<String, Object> map = new HashMap<String, Object>();
        Map<Long, DynamicObject> msgMap = new HashMap<Long, DynamicObject>();
        List<Long> msgIds = new ArrayList<Long>(1);
        if (!WfConfigurationUtil.isRepaireMsgReceiverComplete()) {
            StringBuilder sql = new StringBuilder(SELECTPART);
            // Bind order is receiver id, locale, receiver id, matching the join, language join and
            // where clause.
            Object[] params = new Object[]{userId, RequestContext.get().getLang(), userId};
            String titleSQL = WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", FTITLE,
                    TITLE, TITLE);
            String contentSummarySQL = WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b",
                    "fcontent_summary", "content_summary", "content_summary");
            sql.append(
                    "a.fid id, a.ftype type, a.ftoall toall, a.fcreatedate createdate, a.fcontenturl contenturl, a.fconfig config, b.fcontent content, ");
            sql.append(titleSQL).append(", ");
            sql.append(contentSummarySQL).append(" ");
            sql.append(
                    "from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid and c.freceiverid = ? and c.fpopup = '1'");
            sql.append("inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? ");
            sql.append("where c.freceiverid = ? and c.fpopup = '1' ");
            // Only the two notice type ids are loaded, oldest first.
            sql.append("and a.ftype in (1005601617044585472, 1223746113903789056) order by a.fcreatedate;");
            DataSet dataSet = null;
            try {
                dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, sql.toString(), params);
                if (dataSet != null) {
                    Iterator iterator = dataSet.iterator();
                    while (iterator.hasNext()) {
                        Row msgData = (Row) iterator.next();
                        DynamicObject msgObj = BusinessDataServiceHelper.newDynamicObject(MSGMESSAGEENTITY);
                        msgObj.set("type", msgData.getLong("type"));
                        msgObj.set("toall", msgData.get("toall"));
                        msgObj.set(CONTENTURL, msgData.get(CONTENTURL));
                        msgObj.set("config", msgData.get("config"));
                        if (WfUtils.isEmptyString(msgData.get(CONTENT))) {
                            msgObj.set(CONTENT, msgData.get("content_summary"));
                        } else {
                            msgObj.set(CONTENT, msgData.get(CONTENT));
                        }
                        msgObj.set(TITLE, msgData.get(TITLE));
                        msgObj.set(CREATEDATE, msgData.getDate(CREATEDATE));
                        msgObj.set("id", msgData.getLong("id"));
                        msgMap.put(msgData.getLong("id"), msgObj);
                    }
                    if (!msgMap.isEmpty()) {
                        // Ids are copied out for the success result and for the content reload
                        // below.
                        msgIds = msgMap.keySet().stream().collect(Collectors.toList());
                    }
                }
            } catch (Exception e) {
                logger.debug("sendNoticeMessageByLoginUser-queryDBHasException:" + WfUtils.getExceptionStacktrace(e));
                map = MessageUtils.wrapResult(e.getMessage(), null);
                return map;
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        } else {
            this.analyseMsgReceiverData(map, msgMap, userId);
            // No pop-up messages means the map is returned as it is, empty unless the query put an
            // error into it.
            if (msgMap.isEmpty()) {
                return map;
            }
            msgIds = msgMap.keySet().stream().collect(Collectors.toList());
            this.packageMsgData(map, msgMap, msgIds);
            // A failed content query leaves its error in map, and nothing is sent, as on the other path.
            if (!map.isEmpty()) {
                return map;
            }
        }

        try {
            // The entity reload can overwrite the SQL title and content with the ORM's locale
            // values before sending; if it fails, the SQL values stay.
            this.queryMultiContentByMsgIdAndPackage(msgIds, msgMap);
            for (Entry<Long, DynamicObject> entry : msgMap.entrySet()) {
                this.sendNoticeMessageByLoginUserMainLogic(entry, userId);
            }
            // Success carries the message ids; individual send failures inside the loop end here
            // in the catch, and the map then carries the error instead.
            map = MessageUtils.wrapResult(SUCCESS, msgIds);
        } catch (Exception e) {
            printLog("sendNoticeMessageByLoginUser-queryDBHasException:" + WfUtils.getExceptionStacktrace(e));
            map = MessageUtils.wrapResult(e.getMessage(), null);
        }
        return map;

    }

    private void queryMultiContentByMsgIdAndPackage(List<Long> msgIds, Map<Long, DynamicObject> msgMap) {
        if (WfUtils.isEmptyForCollection(msgIds)) {
            return;
        }

        try {
            // One load for all ids, which are already known to be in msgMap, so each lookup below
            // finds its object.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(MSGMESSAGEENTITY, "id, title, content",
                    new QFilter[]{new QFilter("id", "in", msgIds)}, CREATEDATE);
            if (WfUtils.isEmptyForArrays(dynamicObjects)) {
                return;
            }
            for (DynamicObject obj : dynamicObjects) {
                DynamicObject msgObject = msgMap.get(obj.getLong("id"));
                msgObject.set(TITLE, obj.get(TITLE));
                msgObject.set(CONTENT, obj.get(CONTENT));
            }

        } catch (Exception e) {
            logger.info("queryTitleAndContentByMsgId:" + WfUtils.getExceptionStacktrace(e));
        }
    }

    @Override
    public TaskService getTaskService() {
        // The engine service is resolved on first use; init throws if the workflow cannot run.
        if (taskService == null) {
            this.init();
        }

        // Still null after init means the engine did not provide a task service.
        if (this.taskService == null) {
            throw new KDException(WFErrorCode.workflowEngineUnStarted());
        } else {
            return this.taskService;
        }
    }

    protected void init() {
        // Configuration is checked before any engine start, so an unconfigured workflow fails fast
        // with its own error code.
        boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
        if (!canRunWf) {
            throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
        }

        try {
            // The engines are started only once; later calls reuse the default engine.
            if (!ProcessEngines.isInitialized()) {
                ProcessEngines.init();
            }
            this.taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, WFErrorCode.engineStartErrored(), new Object[]{e.getMessage()});
        }
    }

    public Map<String, Object> createTask(TaskEntityInfo taskEntityInfo) {
        // Checks run in this order: object present, name and subject, then category, starter,
        // entity, business key and bill number, then participants. The first failure returns a
        // result map instead of calling the engine.
        if (taskEntityInfo == null) {
            return CustomTaskUtils.getResult(Boolean.FALSE, "taskEntityInfo is null");
        } else {
            ILocaleString taskName = taskEntityInfo.getName();
            ILocaleString taskSubject = taskEntityInfo.getSubject();
            if (!WfUtils.isEmpty(taskName) && !WfUtils.isEmpty(taskSubject)) {
                String taskCategory = taskEntityInfo.getCategory();
                Long starterId = taskEntityInfo.getStarterId();
                String entityNumber = taskEntityInfo.getEntityNumber();
                String businessKey = taskEntityInfo.getBusinessKey();
                String billno = taskEntityInfo.getBillNo();
                if (!WfUtils.isEmpty(taskCategory) && !WfUtils.isEmpty(starterId) && !WfUtils.isEmpty(entityNumber)
                        && !WfUtils.isEmpty(businessKey) && !WfUtils.isEmpty(billno)) {
                    List<ParticipantInfo> participantInfos = taskEntityInfo.getParticipantInfos();
                    if (participantInfos != null && participantInfos.size() != 0) {
                        TaskService taskService = this.getTaskService();
                        return taskService.createTask(taskEntityInfo);
                    } else {
                        return CustomTaskUtils.getResult(Boolean.FALSE, "taskEntityInfo participants is empty");
                    }
                } else {
                    return CustomTaskUtils.getResult(Boolean.FALSE, String.format(
                            "taskEntityInfo category[%s] or starterId[%s] or entityNumber[%s] or businessKey[%s], billno[%s] is null",
                            taskCategory, starterId, entityNumber, businessKey, billno));
                }
            } else {
                return CustomTaskUtils.getResult(Boolean.FALSE,
                        String.format("taskEntityInfo name[%s] or subject[%s] is null", taskName, taskSubject));
            }
        }
    }

    public Map<String, Object> batchComplateTasks(List<Long> taskIds, Long userId, ILocaleString opinion,
                                                  Map<String, Object> variables) {
        if (taskIds != null && taskIds.size() != 0) {
            if (WfUtils.isEmpty(opinion)) {
                return CustomTaskUtils.getResult(Boolean.FALSE, "task opinion is empty");
            } else {
                // A missing user id falls back to the current request user, which must parse as a
                // long.
                if (userId == null) {
                    String uId = RequestContext.get().getUserId();
                    userId = Long.parseLong(uId);
                }
                if (variables == null) {
                    variables = new HashMap<>();
                }
                // The variables map is created when missing so the API terminal marker can always
                // be set.
                variables.put("terminal", "api");
                // 流程引擎是否开启
                TaskService taskService = this.getTaskService();
                // Success is reported whenever the engine returns; its JSON result is passed back
                // for the caller to read per task.
                String resultJson = taskService.batchCompleteCustomTask(taskIds, userId, opinion, Boolean.TRUE,
                        variables);
                return CustomTaskUtils.getResult(Boolean.TRUE, "task handle success", resultJson);
            }
        } else {
            return CustomTaskUtils.getResult(Boolean.FALSE, "taskIds is empty");
        }
    }

    public Map<String, Object> updateTaskParticipant(Long taskId, List<Long> userIds) {
        if (!WfUtils.isEmpty(taskId) && userIds != null && userIds.size() != 0) {
            Map<String, String> res = null;
            // A distributed lock keyed by task id keeps two participant updates on the same task
            // from running at once.
            DLock tlock = DLock.create(String.format("wf/updateparticipant/%s", taskId),
                    "updateParticipant[" + taskId + "]").fastMode();
            try {
                // Waits up to 60 seconds; if the lock is not obtained no transfer runs and res
                // stays null, which the result below reports as "res is null".
                boolean lockSuccess = tlock.tryLock(60000L);
                if (lockSuccess) {
                    this.taskService = this.getTaskService();
                    res = this.taskService.adminTransferTasks(String.valueOf(taskId),
                            WfUtils.listToString(userIds, ","), new LocaleString("transferByApi"), false);
                }
            } catch (Throwable e) {
                // On any error the lock is closed first, with a close failure added as suppressed,
                // and the original error is rethrown.
                if (tlock != null) {
                    try {
                        tlock.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                }
                throw e;
            }
            if (tlock != null) {
                tlock.close();
            }
            if (res == null) {
                return CustomTaskUtils.getResult(Boolean.FALSE, String.format(
                        "update task [%s] participant [%s] fail and details is %s", taskId, userIds, "res is null"),
                        null);
            } else {
                // Non-empty "details" from the engine means the transfer failed.
                String details = res.get("details");
                if (WfUtils.isNotEmpty(details)) {
                    return CustomTaskUtils.getResult(Boolean.FALSE, String.format(
                            "update task [%s] participant [%s] fail and details is %s", taskId, userIds, details),
                            null);
                } else {
                    return CustomTaskUtils.getResult(Boolean.TRUE,
                            String.format("update task [%s] participant [%s] success", taskId, userIds), null);
                }
            }
        } else {
            return CustomTaskUtils.getResult(Boolean.FALSE,
                    String.format("api parameter taskId[%s] or userIds[%s] is null", taskId, userIds));
        }
    }

    public Map<String, Object> batchDeleteTasks(List<Long> taskIds) {
        if (taskIds != null && taskIds.size() != 0) {
            // Assigns the shared field like the other engine calls; an empty list returns a
            // failure map without touching the engine.
            taskService = this.getTaskService();
            return taskService.batchDeleteTasks(taskIds);
        } else {
            return CustomTaskUtils.getResult(Boolean.FALSE, "invoke api fail for taskIds is empty");
        }
    }

    public Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> param) {
        StringBuilder msgUrl = new StringBuilder();
        // All three of formId, mobFormId and pkId are required; a missing one returns a localized
        // failure with no URL.
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(pkId) || StringUtils.isBlank(mobFormId)) {
            return MessageUtils.wrapResult(Boolean.FALSE,
                    ResManager.loadKDString("缺少必须的参数", "MessageCenterServiceImpl_7", "bos-wf-message", new Object[0]), null);
        }
        msgUrl.append(UrlService.getDomainContextUrl());
        if (!UrlService.getDomainContextUrl().endsWith("/")) {
            msgUrl.append('/');
        }
        msgUrl.append("integration/yzjShareOpen.do?");
        msgUrl.append("formId=");
        msgUrl.append(formId);
        msgUrl.append("&mb_formId=");
        msgUrl.append(mobFormId);
        msgUrl.append("&pkId=");
        msgUrl.append(pkId);
        msgUrl.append("&accountId=").append(RequestContext.get().getAccountId());
        // Builds the same URL shape as buildMsgCommonUrl from explicit arguments; reserved link
        // keys in param are skipped, and String values are encoded.
        if (param != null && !param.isEmpty()) {
            for (Entry<String, Object> entry : param.entrySet()) {
                boolean needAdd = true;
                for (int i = 0; i < MOBURLPARAMS.length; i++) {
                    if (MOBURLPARAMS[i].equals(entry.getKey())) {
                        needAdd = false;
                        break;
                    }
                }
                if (needAdd) {
                    msgUrl.append("&").append(entry.getKey()).append("=");
                    if (entry.getValue() instanceof String) {
                        msgUrl.append(YunzhijiaCommonUtil.encode(String.valueOf(entry.getValue())));
                    } else {
                        msgUrl.append(entry.getValue());
                    }
                }
            }
        }
        return MessageUtils.wrapResult(SUCCESS, msgUrl.toString());
    }


    public void setMessagePopup(Long messageId, List<Long> userIds, boolean popupState) {
        logger.debug("MessageCenterServiceImpl_setMessagePopup messageId :" + messageId + ", userIds: " + userIds
                + ", popupState: " + popupState);
        // A null or zero message id, or no users, returns without touching the database.
        if (messageId == null || messageId == 0) {
            return;
        }
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // Only receiver rows of this message for the listed users are loaded and saved; the pop-up
        // queries in this class select rows with the flag set to '1'.
        QFilter q1 = new QFilter(MESSAGEID, "=", messageId);
        QFilter q2 = new QFilter("receiverid", "in", userIds);
        QFilter[] filters = new QFilter[]{q1, q2};
        DynamicObject[] msgReceivers = BusinessDataServiceHelper.load(MSGRECEIVERENTITY, "popup", filters);
        if (msgReceivers == null || msgReceivers.length == 0) {
            return;
        }
        for (DynamicObject msgReceiver : msgReceivers) {
            msgReceiver.set("popup", popupState);
        }
        SaveServiceHelper.save(msgReceivers);
    }

    @Override
    public void setMsgReadStateAndTerminalWay(Long msgId, Long userId, String terminalWay) {
        // Same steps as setReadState for one message and user, but the terminal way is also
        // recorded; failures roll back silently.
        TXHandle tx = TX.requiresNew();
        try {
            List<Object> msgIds = new ArrayList<>(1);
            msgIds.add(msgId);
            MessageOperateUtils.setMessageReadState(msgIds, "read", userId, terminalWay);
            updateMessageRedStatusEvent(msgIds, "read", userId);
        } catch (Exception e) {
            tx.markRollback();
        } finally {
            tx.close();
        }
    }

    public void clearMsgPersonalTopIdsCache(Long userId) {
        // Null and zero user ids are ignored.
        if (userId != null && !userId.equals(0L)) {
            MsgServiceCacheHelper.removeMsgPersonalSettingDataTopIdsCacheAll(userId);
        }

    }

    public SmsUsingQuantities getSmsUsingQuantitySummary() {
        return MessageOperateUtils.getSmsUsingQuantitySummary();
    }

    public List<Map<String, Object>> getUnreadActivityMessageByAppNum(Long userId, String... apps) {
        Boolean repaireMsgReceiverComplete = MessageConfigurationUtil.isRepaireMsgReceiverComplete();
        // After the receiver repair, titles and summaries come from the receiver language table;
        // before it, they come from the message tables joined through the receiver.
        String entityName = repaireMsgReceiverComplete?MSGRECEIVERENTITY:MSGMESSAGEENTITY;
        String titleSQL = WfMultiLangUtils.getGeneralLangSQL(entityName, "a", "b", FTITLE, TITLE, TITLE);
        String contentSQL = WfMultiLangUtils.getGeneralLangSQL(entityName, "a", "b", "fcontent_summary", "content_summary", "content_summary");
        StringBuilder sql = new StringBuilder(SELECTPART);
        Object[] params;
        if (repaireMsgReceiverComplete) {
            sql.append("a.fmessageid id, a.ftype type, a.fcreatedate createdate, a.fconfig config, ");
            sql.append(contentSQL).append(", ").append(titleSQL).append(" ");
            sql.append("from t_wf_msgreceiver a inner join t_wf_msgreceiver_l b on a.fid = b.fid and b.flocaleid = ? ");
            sql.append("where a.freceiverid = ? and a.fpopup = '1' and a.ftype = 1223746113903789056 order by a.fcreatedate;");
            // Bind order follows each query: the repaired query binds locale then user, and the
            // legacy one binds user, locale, user.
            params = new Object[]{RequestContext.get().getLang(), userId};
        } else {
            sql.append("a.fid id, a.ftype type, a.fcreatedate createdate, a.fconfig config, ");
            sql.append(contentSQL).append(", ").append(titleSQL).append(" ");
            sql.append("from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid and c.freceiverid = ? and c.fpopup = '1' ");
            sql.append("inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? ");
            sql.append("where c.freceiverid = ? and c.fpopup = '1' and a.ftype = 1223746113903789056 order by a.fcreatedate;");
            params = new Object[]{userId, RequestContext.get().getLang(), userId};
        }
        // An empty apps argument leaves the set empty, which turns off the app filter below.
        Set<String> appSet = new HashSet<>(Arrays.asList(apps));
        List<Map<String, Object>> messageList = new ArrayList<>();
        try {
            // The inner catch closes the data set and rethrows. The outer catch logs, so the
            // caller gets the messages collected before the failure.
            DataSet dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, sql.toString(), params);
            try {
                Iterator rows = dataSet.iterator();
                while(rows.hasNext()) {
                    Row row = (Row)rows.next();
                    Map<String, Object> message = new HashMap();
                    message.put("id", row.getLong("id"));
                    message.put(TITLE, row.getString(TITLE));
                    message.put("content", row.getString("content_summary"));
                    message.put("msgType", ACTIVITY);
                    String config = row.getString("config");
                    long timeOut = SystemNoticeCommonUtil.TIMEOUT;
                    if(StringUtils.isNotBlank(config)) {
                        Map<String, Object> c = SerializationUtils.fromJsonString(config, Map.class);
                        // Messages without a "systemNotice" config are kept if they are within the
                        // default timeout, and they carry no show type, URL or duration.
                        if(!c.isEmpty() && StringUtils.isNotBlank(c.get("systemNotice"))) {
                            Map<String, Object> systemNotice = (Map) c.get("systemNotice");
                            // A message restricted to apps is skipped unless its list shares at
                            // least one app with the request. Apps {"a"} against "b,c" skips it;
                            // against "a,b" keeps it.
                            if(!appSet.isEmpty() && StringUtils.isNotBlank(systemNotice.get("appNum"))) {
                                String appNums = (String) systemNotice.get("appNum");
                                String[] targetApps = appNums.split(",");
                                Set<String> targetAppSet = new HashSet(Arrays.asList(targetApps));
                                targetAppSet.retainAll(appSet);
                                if(targetAppSet.isEmpty()) {
                                    continue;
                                }
                            }
                            // The show type is always stored as a string, so 2 and "2" look the
                            // same to the caller.
                            Object st = systemNotice.get("showType");
                            Optional.ofNullable(st).ifPresent((y) -> {
                                String showType = st instanceof String?(String)st:String.valueOf(st);
                                message.put("showType", showType);
                            });
                            // String, Integer and Long timeouts are accepted; other types keep the
                            // default.
                            Object to = systemNotice.get("timeOut");
                            if(to instanceof String) {
                                timeOut = Long.parseLong((String) to);
                            } else if(to instanceof Integer) {
                                timeOut = 0L + (Integer) to;
                            } else if(to instanceof Long) {
                                timeOut = (Long) to;
                            }
                            message.put("timeOut", timeOut);
                            Optional.ofNullable(systemNotice.get("url")).ifPresent((z) -> {
                                message.put("url", (String) systemNotice.get("url"));
                            });
                            Object durationValue = systemNotice.get("duration");
                            if(StringUtils.isNotBlank(durationValue)) {
                                int duration = 0;
                                if(durationValue instanceof String) {
                                    duration = Integer.parseInt((String) durationValue);
                                } else if(durationValue instanceof Integer) {
                                    duration = (Integer) durationValue;
                                }
                                message.put("duration", duration);
                            }
                        }
                    }
                    // The same millisecond timeout rule as the login pop-up decides whether the
                    // message is returned.
                    Date createDate = (Date) row.get(CREATEDATE);
                    Long createTime = Long.valueOf(createDate.getTime());
                    Long currentTime = Long.valueOf(System.currentTimeMillis());
                    if(currentTime.longValue() <= createTime.longValue() + timeOut) {
                        messageList.add(message);
                    }
                }
            } catch (Throwable e) {
                if(dataSet != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                }
                throw e;
            }
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (Exception ex) {
            logger.debug("getUnreadActivityMessageByAppNum--queryDBHasException:" + ex.getMessage());
        }
        return messageList;
    }

    public void updateToDoMsgContent(MessageServiceConfig config, ITaskMsg taskMsg) {
        // Both overloads pass straight to MessageServiceUtil, one for task messages and one for
        // plain messages.
        MessageServiceUtil.updateToDoMsgContent(config, taskMsg);
    }

    public void updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo) {
        MessageServiceUtil.updateToDoMsgContent(config, messageInfo);

    }

    public List<Map<String, Object>> getMessageData(MessageRequestInfo messageRequestInfo) {
        int start = messageRequestInfo.getStart();
        int limit = messageRequestInfo.getLimit();
        // Null text filters become empty strings, which the legacy query treats as no filter;
        // unread defaults to true.
        String entityNumber = messageRequestInfo.getEntityNumber() == null ? "" : messageRequestInfo.getEntityNumber();
        Long userId = messageRequestInfo.getUserId();
        String title = messageRequestInfo.getTitle() == null ? "" : messageRequestInfo.getTitle();
        String tag = messageRequestInfo.getTag() == null ? "" : messageRequestInfo.getTag();
        String msgType = messageRequestInfo.getMsgType() == null ? "" : messageRequestInfo.getMsgType();
        Boolean unread = messageRequestInfo.getUnread() == null ? Boolean.TRUE : messageRequestInfo.getUnread();
        String linkMsgType = messageRequestInfo.getLinkMsgType() == null ? "" : messageRequestInfo.getLinkMsgType();
        // A missing user id falls back to the current request user.
        String userIdStr = WfUtils.isEmpty(userId) ? RequestContext.get().getUserId() : String.valueOf(userId);
        Map<String, Object> filterParams = new HashMap(8);
        // An unknown type number is only logged; the query still runs, and on the legacy path the
        // failed type lookup then gives an empty list.
        if (WfUtils.isNotEmpty(msgType)) {
            boolean isMsgTypeExist = Boolean.FALSE;
            DynamicObject[] msgTypes = BusinessDataServiceHelper.load(MSGTYPE, "id, number", null);
            if (msgTypes != null) {
                for (DynamicObject typeObject : msgTypes) {
                    if (typeObject.getString(NUMBER).equals(msgType)) {
                        isMsgTypeExist = Boolean.TRUE;
                        break;
                    }
                }
            }
            if (!isMsgTypeExist) {
                logger.debug("the params is error");
            }
        }
        filterParams.put("entityNumber", entityNumber);
        filterParams.put("tags", tag);
        filterParams.put("msgType", msgType);
        filterParams.put(TITLE, title);
        filterParams.put("linkMsgType", linkMsgType);
        filterParams.put(UNREAD, unread);
        // Source is passed only for the no-code flow model type, so other sources never narrow the
        // query.
        if (ModelType.NoCodeFlow.name().equalsIgnoreCase(messageRequestInfo.getSource())) {
            filterParams.put("source", messageRequestInfo.getSource());
        }
        return this.getMessageByFilter(userIdStr, start, limit, filterParams);
    }

    private void updateMessageRedStatusEvent(List<Object> msgIds, String state, Object userId) throws Exception {
        // The JSON payload carries msgIds, userId and state for the read-status subscribers.
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("msgIds", msgIds);
        paramMap.put("userId", userId);
        paramMap.put("state", state);
        String paramJson = SerializationUtils.toJsonString(paramMap);
        try {
            EventServiceHelper.triggerEventSubscribe(MsgCenterEventEnum.UPDATE_MSG_RED_STATUS_EVT.getCode(), paramJson);
        } catch (Exception e) {
            // Failures are rethrown as a checked Exception so the calling transaction rolls back
            // together with the database change.
            throw new Exception(e);
        }

    }

    private void deleteMessageEvent(List<Object> msgIds, Long userId) throws Exception {
        // Same pattern as the read-status event, with ids and user only.
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("msgIds", msgIds);
        paramMap.put("userId", userId);
        String paramJson = SerializationUtils.toJsonString(paramMap);
        try {
            EventServiceHelper.triggerEventSubscribe(MsgCenterEventEnum.DELETE_MSG_EVT.getCode(), paramJson);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    @Override
    public Map<String, Object> getMessageById(List<Long> messageIds) {
        Map<String, Object> ret = new HashMap<>(1);
        // Errors come back as a single entry keyed by the localized error text with a null value,
        // not under "messageInfos".
        if (messageIds == null || messageIds.isEmpty()) {
            ret.put(ResManager.loadKDString("参数错误，请检查。", "MessageCenterErrorCode_24", "bos-wf-message", new Object[0]), null);
            return ret;
        }
        // Ids are split into valid and invalid; when all are invalid it fails the same way, while
        // a partly valid list goes on with the valid ones.
        Map<String, List<Long>> temp = MsgCenterAPIUtils.checkAndFilterMessageIds(messageIds);
        List<Long> errorIds = temp.get("errorIds");
        List<Long> rightIds = temp.get("rightIds");
        if (errorIds.size() == messageIds.size()) {
            ret.put(ResManager.loadKDString("参数错误，请检查。", "MessageCenterErrorCode_24", "bos-wf-message", new Object[0]), null);
            return ret;
        }
        List<MessageInfo> messageInfos = new ArrayList<>();
        DataSet dataSet = null;
        try {
            QFilter[] filters = null;
            // A single id uses "=", several use "in".
            if (rightIds.size() == 1) {
                filters = new QFilter[]{new QFilter("id", "=", rightIds.get(0))};
            } else {
                filters = new QFilter[]{new QFilter("id", "in", rightIds)};
            }
            String selectFields = "id,title,content,sender,sendername,channels,config,type,contenturl,mobcontenturl,entitynumber,operation,bizdataid,tag,source,tplscene,toall,createdate";
            DynamicObject[] messages = BusinessDataServiceHelper.load(MSGMESSAGEENTITY, selectFields, filters);
            if (messages != null && messages.length > 0) {
                for (DynamicObject message : messages) {
                    messageInfos.add(MessageOperateUtils.db2MessageInfoConverter(message));
                }
                if (!messageInfos.isEmpty()) {
                    Map<Long, List<Long>> messageReceiverMapping = new HashMap<>();
                    if (rightIds.size() == 1) {
                        filters = new QFilter[]{new QFilter(MESSAGEID, "=", rightIds.get(0))};
                    } else {
                        filters = new QFilter[]{new QFilter(MESSAGEID, "in", rightIds)};
                    }
                    // Receiver rows are grouped by message id and then set on each converted
                    // message; a message without receivers keeps the user ids from the conversion.
                    dataSet = QueryServiceHelper.queryDataSet(this.createAlgoKey(), MSGRECEIVERENTITY, "messageid,receiverid", filters, null);
                    Iterator<Row> iter = dataSet.iterator();
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        Long messageId = row.getLong(MESSAGEID);
                        if (messageReceiverMapping.containsKey(messageId)) {
                            messageReceiverMapping.get(messageId).add(row.getLong("receiverid"));
                        } else {
                            List<Long> userIds = new ArrayList<>();
                            userIds.add(row.getLong("receiverid"));
                            messageReceiverMapping.put(messageId, userIds);
                        }
                    }
                    for (MessageInfo messageInfo : messageInfos) {
                        List<Long> userIds = messageReceiverMapping.get(messageInfo.getId());
                        if (userIds != null && !userIds.isEmpty()) {
                            messageInfo.setUserIds(userIds);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so the result may list fewer messages than asked, or none.
            logger.debug(String.format("getMessageById is error and message: %s", WfUtils.getExceptionStacktrace(e)));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        ret.put("messageInfos", messageInfos);
        return ret;

    }

    public void updateWxqyPublicAuthorizeData(String config) {
        // Empty config does nothing; the JSON must carry eid, accountId and secret or it is
        // ignored.
        if (WfUtils.isEmpty(config)) {
            return;
        }
        try {
            JSONObject data = JSONObject.parseObject(config);
            if (!data.containsKey("eid") || !data.containsKey("accountId") || !data.containsKey("secret")) {
                return;
            }
            // Only the channel record with this fixed number is updated.
            DynamicObject channel = BusinessDataServiceHelper.loadSingle("msg_channel",
                    "id, mobileappconfig, agentid",
                    new QFilter[]{new QFilter(NUMBER, "=", "kingdee_sky")});
            if (channel != null) {
                String mobileAppConfig = channel.getString("mobileappconfig");
                // With no stored app config, the new config and an agent id are written. With a
                // stored one, the config is replaced only when its eid equals the new eid ignoring
                // case.
                if (WfUtils.isEmpty(mobileAppConfig)) {
                    channel.set("mobileappconfig", config);
                    channel.set("agentid", "<agent-id>");
                    SaveServiceHelper.save(new DynamicObject[]{channel});
                } else {
                    JSONObject channelMobConfig = JSONObject.parseObject(mobileAppConfig);
                    String eid = channelMobConfig.getString("eid");
                    if (eid.equalsIgnoreCase(data.getString("eid"))) {
                        channel.set("mobileappconfig", config);
                        SaveServiceHelper.save(new DynamicObject[]{channel});
                    }
                }
            }
        } catch (Exception e) {
            this.printLog(String.format("updateWxqyPublicAuthorizeData error[%s]", WfUtils.getExceptionStacktrace(e)));
        }
    }

    public Long getNoCodeFlowMessageCount(String userId, String readState) {
        Long count = 0L;
        // The read-state condition and its bind value are added only when a state is given.
        String sql = "select count(1) count from t_wf_msgreceiver a where a.fsource ='NoCodeFlow' and a.freceiverid = ? "
                + (WfUtils.isEmpty(readState) ? ";" : " and a.freadstate = ? ;");
        List<Object> params = new ArrayList<>();
        params.add(Long.valueOf(userId));
        if (WfUtils.isNotEmpty(readState)) {
            params.add(readState);
        }
        DataSet ds = DB.queryDataSet("wf_msgreceiver_queryCount", DBRoute.workflow, sql, params.toArray());
        try {
            Iterator<Row> iterator = ds.iterator();
            // count(1) always returns one row; the 0 default covers a data set with no rows.
            if (iterator.hasNext()) {
                count = iterator.next().getLong("count");
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return count;
    }

    public Map<String, Object> getEnableChannel() {
        // Maps channel number to name for enabled channels only; with none enabled the map is
        // empty.
        Map<String, Object> channels = new HashMap<>(10);
        DynamicObject[] objects = BusinessDataServiceHelper.load("msg_channel", "number,name",
                new QFilter[]{new QFilter("enable", "=", '1')});
        if (objects == null || objects.length <= 0) {
            return channels;
        }
        for (DynamicObject obj : objects) {
            channels.put(obj.getString(NUMBER), obj.get("name"));
        }
        return channels;
    }

    private Map<String, Object> checkMessageInfoOldVersion(MessageInfo messageInfo, SendMessageContext messageContext) {
        // 消息参数自动填充
        this.wrapMessageInfo(messageInfo, messageContext);
        // 校验必填项
        Map<String, Object> checkResult = this.checkMessageInfo(messageInfo, false);
        // A failure returns the check map to sendMessageInfo; success returns null after applying
        // the SMS licence flags.
        if (!(boolean) checkResult.get(RESULT)) {
            logger.debug(String.format("sendMessageApi-checkNotOK, description:%s message:%s",
                    checkResult.get(DESCRIPTION), messageInfo));
            return checkResult;
        }

        // 短信白名单
        this.wrapSmsLicense(messageInfo);
        return null;
    }

    private Map<String, Object> checkMessageInfoNewVersion(List<MessageInfo> messageInfos,
                                                           SendMessageContext messageContext) {
        Map<String, Object> resultMap = new HashMap<>();
        String traceId = RequestContext.get().getTraceId();
        List<Long> messageIdsCheckPass = new ArrayList<>(messageInfos.size());
        List<MessageInfo> messageInfosCheckPass = new ArrayList<>(messageInfos.size());
        Map<MessageInfo, String> messageInfosNotPass = new HashMap<>(messageInfos.size());
        // Each message is filled in, then checked for required fields, then checked against the
        // batch context. The first failing check records its reason and moves on to the next
        // message.
        for (MessageInfo messageInfo : messageInfos) {
            // 消息参数自动填充
            this.wrapMessageInfo(messageInfo, messageContext);
            // 校验必填字段
            Map<String, Object> checkResult = this.checkMessageMustInputProperties(messageInfo);
            if (!(boolean) checkResult.get(RESULT)) {
                logger.debug(String.format("sendMessagesApi-checkNotPass, traceId:[%s] description:[%s] message:%s",
                        traceId, checkResult.get(DESCRIPTION), messageInfo));
                messageInfosNotPass.put(messageInfo, (String) checkResult.get(DESCRIPTION));
                continue;
            }
            // 校验必填逻辑
            checkResult = this.checkBatchMessageInfo(messageInfo, messageContext);
            if (!(boolean) checkResult.get(RESULT)) {
                logger.debug(String.format("sendMessagesApi-checkNotPass, traceId:[%s] description:[%s] message:%s",
                        traceId, checkResult.get(DESCRIPTION), messageInfo));
                messageInfosNotPass.put(messageInfo, (String) checkResult.get(DESCRIPTION));
                continue;
            }
            // 短信白名单
            this.wrapSmsLicense(messageInfo);
            // Passing messages keep their input order, and their ids are collected in the same
            // order for the success result.
            messageInfosCheckPass.add(messageInfo);
            messageIdsCheckPass.add(messageInfo.getId());
        }
        // The literal keys equal the MESSAGEIDSCHECKPASS, MESSAGEINFOSCHECKPASS and
        // MESSAGEINFOSNOTPASS constants that batchSendMessageInfos reads.
        resultMap.put("messageIdsCheckPass", messageIdsCheckPass);
        resultMap.put("messageInfosCheckPass", messageInfosCheckPass);
        resultMap.put("messageInfosNotPass", messageInfosNotPass);
        return resultMap;
    }

    private LocaleString wrapLocalStringProperty(Object property) {
        // The property must be a map of locale to string; each entry becomes one locale item, and
        // null gives an empty LocaleString.
        LocaleString ls = new LocaleString();
        if (property != null) {
            Map<String, Object> tmap = (Map<String, Object>) property;
            for (Entry<String, Object> entry : tmap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                ls.setItem(key, (String) value);
            }
        }
        return ls;
    }

    private void wrapMessageInfo(MessageInfo message, SendMessageContext messageContext) {
        // 消息标题和内容属性特殊处理
        if (message.getMessageContent() != null && message.getMessageContent() instanceof OrmLocaleValue) {
            // ORM locale values become plain LocaleStrings before anything else reads them.
            message.setMessageContent(this.wrapLocalStringProperty(message.getMessageContent()));
        }
        if (message.getMessageTitle() != null && message.getMessageTitle() instanceof OrmLocaleValue) {
            message.setMessageTitle(this.wrapLocalStringProperty(message.getMessageTitle()));
        }
        if (message.getMessageSenderName() != null && message.getMessageSenderName() instanceof OrmLocaleValue) {
            message.setMessageSenderName(this.wrapLocalStringProperty(message.getMessageSenderName()));
        }
        if (message.getMessageTag() != null && message.getMessageTag() instanceof OrmLocaleValue) {
            message.setMessageTag(this.wrapLocalStringProperty(message.getMessageTag()));
        }
        // 兼容title、content老属性
        if (WfUtils.isEmpty(message.getMessageContent()) && WfUtils.isNotEmpty(message.getContent())) {
            // Old plain fields fill the locale fields only when those are empty, so a caller may
            // use either style.
            message.setMessageContent(WfMultiLangUtils.getMultiLangValue(message.getContent()));
        }
        if (WfUtils.isEmpty(message.getMessageTitle()) && WfUtils.isNotEmpty(message.getTitle())) {
            message.setMessageTitle(WfMultiLangUtils.getMultiLangValue(message.getTitle()));
        }
        // The type defaults to "message" before the channel lookup, because the context maps
        // channels by type.
        if (WfUtils.isEmpty(message.getType())) {
            message.setType(MESSAGE);
        }
        // notify logic
        String channelData;
        // A message without channels takes its type's configured channels; either source goes
        // through wrapChannels, and an unknown type gives no channels.
        if (WfUtils.isEmpty(message.getNotifyType())) {
            Map<String, Map> typeMapping = messageContext.getTypeMapping();
            Map<String, Object> channelsCache = typeMapping.get(message.getType());
            if (channelsCache != null) {
                channelData = this.wrapChannels((String) channelsCache.get(CHANNELS));
            } else {
                channelData = "";
            }
        } else {
            channelData = this.wrapChannels(message.getNotifyType());
        }
        message.setNotifyType(channelData);
        // 过滤非法参数
        if (message.isToAll() && ((message.getUserIds() != null && !message.getUserIds().isEmpty())
                || (!NOTICE.equalsIgnoreCase(message.getType()) && !ACTIVITY.equalsIgnoreCase(message.getType()))
                || !SYSNOTICE.equalsIgnoreCase(message.getNotifyType()))) {
            // To-all stays on only for notice or activity messages with no user ids whose channel
            // list is exactly sysnotice. For example, to-all with "sysnotice,sms" is turned off.
            message.setToAll(Boolean.FALSE);
        }
        // 兼容旧参数
        if (WfUtils.isEmpty(message.getSource()) && WfUtils.isNotEmpty(message.getEntityNumber())) {
            // A missing source is taken from the entity's app number, and nested fields copy
            // entity, bill id and source, so the required-field check sees them filled.
            Map<String, MainEntityType> entityMapping = messageContext.getEntityMapping();
            MainEntityType mainEntityType = entityMapping.get(message.getEntityNumber());
            if (mainEntityType != null) {
                message.setSource(mainEntityType.getBizAppNumber());
            }
        }
        if (WfUtils.isEmpty(message.getNestEntityNumber()) && WfUtils.isNotEmpty(message.getEntityNumber())) {
            message.setNestEntityNumber(message.getEntityNumber());
        }
        if (WfUtils.isEmpty(message.getNestBillId()) && WfUtils.isNotEmpty(message.getBizDataId())) {
            message.setNestBillId(message.getBizDataId());
        }
        if (WfUtils.isEmpty(message.getNestAppid()) && WfUtils.isNotEmpty(message.getSource())) {
            message.setNestAppid(message.getSource());
        }
        // 生成msgid
        if (WfUtils.isEmpty(message.getId())) {
            // The id is set here, so the message center copy made later reuses it as its channel
            // message id.
            message.setId(DBServiceHelper.genGlobalLongId());
        }
        // 封装移动消息URL
        String mobUrl = this.buildMsgCommonUrl(message);
        // A generated mobile URL is set only when buildMsgCommonUrl produced one.
        if (WfUtils.isNotEmpty(mobUrl)) {
            message.setMobContentUrl(mobUrl);
        }
        // A template scene moves the entity number to the task, process history or task history
        // entity for that kind of scene.
        if (WfUtils.isNotEmpty(message.getTplScene())) {
            String scene = message.getTplScene();
            if (MessageTypeEnum.isTaskMessageType(scene)) {
                message.setEntityNumber("wf_task");
            }
            if (MessageTypeEnum.isExecutionMessageType(scene)) {
                message.setEntityNumber("wf_hiprocinst");
            }
            if (MessageTypeEnum.isHisTaskMessageType(scene)) {
                message.setEntityNumber("wf_hitaskinst");
            }
        }
    }

    /**
     * 处理可用渠道
     *
     * @param channels 渠道
     * @return 正式数据
     */
    private String wrapChannels(String channels) {
        // Trims each channel, drops blank ones and joins the rest with commas, so " sms, ,email "
        // becomes "sms,email".
        StringBuilder channelData = new StringBuilder();
        if (StringUtils.isBlank(channels)) {
            return "";
        }
        String[] cs = channels.split(",");
        for (int i = 0; i < cs.length; i++) {
            if (StringUtils.isNotBlank(cs[i].trim())) {
                if (i == cs.length - 1) {
                    channelData.append(cs[i].trim());
                } else {
                    channelData.append(cs[i].trim()).append(",");
                }
            }
        }
        return channelData.toString();
    }

    /**
     * 批量发送时校验发送者和实体是否存在,再做通用校验
     *
     * @param message        消息体
     * @param messageContext 发送上下文
     */
    private Map<String, Object> checkBatchMessageInfo(MessageInfo message, SendMessageContext messageContext) {
        // 发送者数据判断 batch
        if (WfUtils.isNotEmpty(message.getSenderId())) {
            // Sender and entity must already be in the maps the batch context loaded, which avoids
            // a lookup per message.
            Map<Long, ILocaleString> senderMapping = messageContext.getSenderMapping();
            if (senderMapping == null || !senderMapping.containsKey(message.getSenderId())) {
                return MessageUtils.wrapResult(Boolean.FALSE,
                        "MessageCenterServiceImpl--senderId is unable in system", null);
            }
        }
        // 动态实体数据判断 batch
        if (WfUtils.isNotEmpty(message.getEntityNumber())) {
            Map<String, MainEntityType> entityMapping = messageContext.getEntityMapping();
            if (entityMapping == null || !entityMapping.containsKey(message.getEntityNumber())) {
                return MessageUtils.wrapResult(Boolean.FALSE,
                        String.format("MessageCenterServiceImpl-- %s isnot exist", message.getEntityNumber()), null);
            }
        }
        // Then the common checks run in batch mode, where a message with no content and no title
        // is rejected without looking for a template.
        return this.checkMessageInfo(message, true);
    }

    private boolean isFindMCenterTemplate(MessageInfo message) {
        // 所有渠道都可以直接使用模板的
        if (WfUtils.isNotEmpty(message.getTemplateNumber())) {
            // A template number that resolves to templates is enough whatever the channel.
            Map<String, Object> messageTpls = MessageUtils.getMessageTemplateLocalByNumber(message.getTemplateNumber());
            if (!messageTpls.isEmpty()) {
                return true;
            }
        }
        // 只有消息中心可以配置
        if (WfUtils.isNotEmpty(message.getEntityNumber()) && WfUtils.isNotEmpty(message.getBizDataId())) {
            // Without one, a message center template is looked up by type, scene (template scene
            // first, business type second) and entity, which needs both entity number and business
            // data id.
            String scene = message.getTplScene() != null ? message.getTplScene() : message.getBizType();
            String type = message.getType();
            String channel = MessageChannels.MC.getNumber();
            String entityNumber = message.getEntityNumber();
            Map<String, Object> messageTpls = MessageUtils.getMessageTemplateInfo(null, type, channel, scene,
                    entityNumber);
            if (!messageTpls.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 消息API用户参数校验:接收人、内容、附件
     *
     * @param message    消息体
     * @param isBatchApi 是否是批量API
     */
    private Map<String, Object> checkMessageInfo(MessageInfo message, boolean isBatchApi) {
        // 用户数据判断
        List<Long> userIds = message.getUserIds();
        // Without user ids a message needs to-all or a phone or email parameter; params must then
        // be non-null because it is read directly.
        if (userIds == null || userIds.isEmpty()) {
            boolean toAll = message.isToAll();
            Map<String, Object> param = message.getParams();
            Object phone = param.get("phone");
            Object email = param.get("email");
            if (!toAll && StringUtils.isBlank(phone) && StringUtils.isBlank(email)) {
                return MessageUtils.wrapResult(Boolean.FALSE, "sendMessageApiUserId is null", null);
            }
        }
        // 消息内容判断
        ILocaleString messageContent = message.getMessageContent();
        // When content is missing, the title fills the content fields; with no title either, a
        // single send may still pass if a template exists.
        String content = message.getContent();
        if (WfUtils.isEmpty(messageContent) && WfUtils.isEmpty(content)) {
            ILocaleString messageTitle = message.getMessageTitle();
            String title = message.getTitle();
            // 多语只要标题和模板有一个就可以
            if (WfUtils.isEmpty(messageTitle) && WfUtils.isEmpty(title)) {
                if (isBatchApi) {
                    return MessageUtils.wrapResult(Boolean.FALSE, "sendMessageApiContent is null", null);
                }
                if (!this.isFindMCenterTemplate(message)) {
                    return MessageUtils.wrapResult(Boolean.FALSE, "sendMessageApiContent is null", null);
                }
            } else {
                // 内容兼容
                message.setMessageContent(messageTitle);
                // The title is copied into content so later length checks and channels see a body.
                message.setContent(title);
            }
        }
        // 消息内容长度判断
        if (MessageUtils.isMessageContentBeyondLimit(message.getMessageContent())) {
            // The length limit is applied to the locale content after the title fallback.
            return MessageUtils.wrapResult(Boolean.FALSE, "MessageCenterServiceImpl--content size beyond limit",
                    null);
        }
        // 消息附件判断
        MessageAttachment attachment = message.getAttachment();
        if (attachment != null) {
            List<byte[]> attachments = attachment.getAttachments();
            List<String> attachmentNames = attachment.getAttachmentNames();
            // Attachment data and names must both be present with the same size, and the total
            // must be within the limit.
            if (attachments == null || attachmentNames == null || attachments.size() != attachmentNames.size()) {
                return MessageUtils.wrapResult(Boolean.FALSE,
                        "MessageCenterServiceImpl--the parameter of attachment is error. collection is null or size not equal",
                        null);
            }
            if (MessageUtils.isAttachmentBeyondLimit(attachments)) {
                return MessageUtils.wrapResult(Boolean.FALSE, "MessageCenterServiceImpl--attachment size beyond limit",
                        null);
            }
        }

        // Success is reported with the SUCCESS text; callers read only the result flag.
        return MessageUtils.wrapResult(Boolean.TRUE, SUCCESS, null);
    }

    /**
     * 校验通过后短信白名单处理
     *
     * @param messageInfo 消息体
     */
    private void wrapSmsLicense(MessageInfo messageInfo) {
        // Runs only when the channel list contains "sms"; messages without params are left as they
        // are.
        String msgChannels = messageInfo.getNotifyType();
        if (msgChannels != null && msgChannels.contains("sms")) {
            Map<String, Object> params = messageInfo.getParams();
            // 未设置过白名单标识时才判断
            if (params != null) {
                if (params.get(ISSMSCHECKLICENSE) != null) {
                    return;
                }
                // The licence result is stored under both keys, so a later pass sees the flag and
                // returns early.
                boolean isCheckLicense = SMSLicenseWhilteUtils.judgeLicense();
                params.put(ISSMSCHECKLICENSE, isCheckLicense);
                params.put(ISSMSVERIFICATIONCODE, isCheckLicense);
                messageInfo.setParams(params);
            }
        }
    }

    private Map<String, Object> checkMessageMustInputProperties(MessageInfo message) {
        StringBuilder property = new StringBuilder();
        // 用户数据判断
        List<Long> userIds = message.getUserIds();
        // Each missing field adds " name |". For a missing title and tag the text is "
        // messagetitle | tag |", and dropping the last character gives "messageInfo[ messagetitle
        // | tag ] property is empty".
        if (userIds == null || userIds.isEmpty()) {
            Map<String, Object> param = message.getParams();
            if (!message.isToAll() && StringUtils.isBlank(param.get("phone")) && StringUtils.isBlank(param.get("email"))) {
                property.append(" userIds").append(" |");
            }
        }
        if (WfUtils.isEmpty(message.getMessageContent())) {
            property.append(" messagecontent").append(" |");
        }
        if (WfUtils.isEmpty(message.getMessageTitle())) {
            property.append(" messagetitle").append(" |");
        }
        if (WfUtils.isEmpty(message.getTag())) {
            property.append(" tag").append(" |");
        }
        if (WfUtils.isEmpty(message.getSenderId()) && WfUtils.isEmpty(message.getMessageSenderName())) {
            property.append(" senderId or messageSenderName").append(" |");
        }
        // Either an entity number or a source is needed, and an entity number also needs a
        // business data id.
        if (WfUtils.isEmpty(message.getEntityNumber()) && WfUtils.isEmpty(message.getSource())) {
            property.append(" entitynumber and source").append(" |");
        } else if (WfUtils.isNotEmpty(message.getEntityNumber()) && WfUtils.isEmpty(message.getBizDataId())) {
            property.append(" bizDataId").append(" |");
        }

        // The nested fields follow the same rule, but most are filled by wrapMessageInfo
        // beforehand.
        if (WfUtils.isEmpty(message.getNestEntityNumber()) && WfUtils.isEmpty(message.getNestAppid())) {
            property.append(" nestEntityNumber and nestAppId").append(" |");
        } else if (WfUtils.isNotEmpty(message.getNestEntityNumber()) && WfUtils.isEmpty(message.getNestBillId())) {
            property.append(" nestBillId").append(" |");
        }

        String properties = property.toString();
        if (WfUtils.isNotEmpty(properties)) {
            return MessageUtils.wrapResult(Boolean.FALSE, String.format("messageInfo[%s] property is empty",
                    properties.substring(0, properties.length() - 1)), null);
        }
        return MessageUtils.wrapResult(Boolean.TRUE, SUCCESS, null);
    }

    /**
     * 按渠道拆分消息,始终包含消息中心渠道
     *
     * @param messageInfo 消息体
     * @return 通道渠道消息体
     */
    private List<MessageInfo> splitMessageInfo(MessageInfo messageInfo, SendMessageContext messageContext) {
        // For notifyType "sms,email", copies for sms and email are made in order and the message
        // center copy is added last.
        List<MessageInfo> messageList = new ArrayList<>();
        String messageChannel = messageInfo.getNotifyType();
        // No channels gives only the message center copy.
        if (messageChannel == null || MessageUtils.isEmpty(messageChannel.trim())) {
            messageList.add(this.clone(messageInfo, MessageChannels.MC.getNumber(), null));
            return messageList;
        } else {
            String channels = messageChannel.trim();
            String[] cs = channels.split(",");
            boolean hasMCenterChannel = false;
            for (String c : cs) {
                String channelTrim = c.trim();
                if (MessageUtils.isEmpty(channelTrim)) {
                    continue;
                }
                // Sysnotice copies are made only for types equal to notice or activity; for other
                // types the channel is logged and skipped.
                if (c.equalsIgnoreCase(MessageChannels.MC.getNumber())) {
                    hasMCenterChannel = true;
                    messageList.add(this.clone(messageInfo, MessageChannels.MC.getNumber(), null));
                } else if (c.equalsIgnoreCase(SYSNOTICE) && !NOTICE.equals(messageInfo.getType())
                        && !ACTIVITY.equals(messageInfo.getType())) {
                    logger.debug(String.format("sendMessage-wrapChannelMessage-不允许除公告之外的消息类型使用 系统公告渠道:%s",
                            messageChannel));
                } else {
                    messageList.add(this.clone(messageInfo, c, messageContext));
                }
            }
            // The message center copy is added when it was not listed, so each message yields one.
            if (!hasMCenterChannel) {
                messageList.add(this.clone(messageInfo, MessageChannels.MC.getNumber(), null));
            }
        }
        return messageList;
    }

    /**
     * 复制出指定渠道的消息
     *
     * @param mcMessage     原消息
     * @param channelNumber 渠道编码
     * @return 通道渠道消息体
     */
    private MessageInfo clone(MessageInfo mcMessage, String channelNumber, SendMessageContext messageContext) {
        // User ids and params are copied into new collections, so changes to one channel copy do
        // not reach the others or the original.
        MessageInfo channelMessage = mcMessage.copy();
        List<Long> userIds = new ArrayList<>();
        if (mcMessage.getUserIds() != null) {
            userIds.addAll(mcMessage.getUserIds());
        }
        channelMessage.setUserIds(userIds);
        Map<String, Object> params = new HashMap<>();
        if (mcMessage.getParams() != null) {
            params.putAll(mcMessage.getParams());
        }
        channelMessage.setParams(params);
        channelMessage.setNotifyType(channelNumber);
        // 过滤附件
        if (!MessageChannelUtils.isEmailChannel(channelNumber, messageContext)) {
            // Only email copies keep the attachment; the message center copy passes a null context
            // to this check.
            channelMessage.setAttachment(null);
        }

        // Other channels get a new global id, while the message center copy keeps the message id
        // and records the original channel list in its params.
        Long channelMsgId = DBServiceHelper.genGlobalLongId();
        if (MessageChannels.MC.getNumber().equals(channelNumber)) {
            channelMsgId = mcMessage.getId();
            channelMessage.putParam("originalNotifyType", mcMessage.getNotifyType());
        }
        channelMessage.setChannelMsgId(channelMsgId);

        return channelMessage;
    }

    public Map<String, Object> getMessageDatas(String messageType, MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryFields(messageType, messageCenterParams);
        // A non-empty map from the check is returned to the caller as the error result.
        if (returnDate != null && returnDate.size() > 0) {
            return returnDate;
        }
        // The current user and a limit of 20 fill missing values in the caller's own params
        // object.
        if (WfUtils.isEmpty(messageCenterParams.getUserId())) {
            messageCenterParams.setUserId(RequestContext.get().getCurrUserId());
        }
        if (messageCenterParams.getLimit() == 0) {
            messageCenterParams.setLimit(20);
        }
        // The single-table command runs only when new SQL is not turned off and the receiver
        // repair is complete; otherwise the multi-table command runs.
        if (!(!WfConfigurationUtil.isNotQueryByNewSql() && WfConfigurationUtil.isRepaireMsgReceiverComplete())) {
            return new GetMessageDataListForNewApiMultipTableCmd(messageCenterParams, messageType)
                    .execute(Context.getCommandContext());
        }
        return new GetMessageDataListForNewApiSingleTableCmd(messageCenterParams, messageType)
                .execute(Context.getCommandContext());
    }

    public Long getMessageDatasCount(String messageType, MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryparamsByCount(messageType, messageCenterParams);
        if (returnDate != null && returnDate.size() > 0) {
            return 0L;
        }
        // Count queries use the same limit default and the same table choice as getMessageDatas.
        if (messageCenterParams.getLimit() == 0) {
            messageCenterParams.setLimit(20);
        }
        if (!(!WfConfigurationUtil.isNotQueryByNewSql() && WfConfigurationUtil.isRepaireMsgReceiverComplete())) {
            return new GetMessageDataCountForNewApiMultipTableCmd(messageCenterParams, messageType)
                    .execute(Context.getCommandContext());
        }
        return new GetMessageDataCountForNewApiSingleTableCmd(messageCenterParams, messageType)
                .execute(Context.getCommandContext());
    }

    @Override
    public Map<String, Object> getToHandleTasks(MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryFields("toHandle", messageCenterParams);
        if (returnDate != null && returnDate.size() > 0) {
            return returnDate;
        }
        // The task list is read from the engine under the fixed type "toHandle" once the list
        // fields are valid for it.
        return this.getTaskService().getMessageCenterDatas("toHandle", messageCenterParams);
    }

    /**
     * @param taskType 转交待办：transferToHandle,转交已办：transferHandled
     */
    public Map<String, Object> getTransferTasks(String taskType, MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryFields(taskType, messageCenterParams);
        // taskType is passed through to field validation and to the engine, so it must be one of
        // the keys getTaskAndMessageFields knows.
        if (returnDate != null && returnDate.size() > 0) {
            return returnDate;
        }
        return this.getTaskService().getMessageCenterDatas(taskType, messageCenterParams);
    }

    public Map<String, Object> getDelegateTasks(String taskType, MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryFields(taskType, messageCenterParams);
        if (returnDate != null && returnDate.size() > 0) {
            return returnDate;
        }
        return this.getTaskService().getMessageCenterDatas(taskType, messageCenterParams);
    }

    public Map<String, Object> getHandledTasks(MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryFields("handled", messageCenterParams);
        if (returnDate != null && returnDate.size() > 0) {
            return returnDate;
        }
        return this.getTaskService().getMessageCenterDatas("handled", messageCenterParams);
    }

    public Map<String, Object> getToApplyProcess(MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryFields("toApply", messageCenterParams);
        if (returnDate != null && returnDate.size() > 0) {
            return returnDate;
        }
        return this.getTaskService().getMessageCenterDatas("toApply", messageCenterParams);
    }

    public Map<String, Object> getApplyedProcess(MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryFields("applyed", messageCenterParams);
        if (returnDate != null && returnDate.size() > 0) {
            return returnDate;
        }
        return this.getTaskService().getMessageCenterDatas("applyed", messageCenterParams);
    }

    public Long getToHandleTaskCount(MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryparamsByCount("toHandle", messageCenterParams);
        // A failed check gives 0, so an invalid request looks like an empty list.
        if (returnDate != null && returnDate.size() > 0) {
            return 0L;
        }
        return this.getTaskService().getMessageCenterDataCount("toHandle", messageCenterParams);
    }

    public Long getTransferTaskCount(String taskType, MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryparamsByCount(taskType, messageCenterParams);
        if (returnDate != null && returnDate.size() > 0) {
            return 0L;
        }
        return this.getTaskService().getMessageCenterDataCount(taskType, messageCenterParams);
    }

    public Long getDelegateTaskCount(String taskType, MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryparamsByCount(taskType, messageCenterParams);
        if (returnDate != null && returnDate.size() > 0) {
            return 0L;
        }
        return this.getTaskService().getMessageCenterDataCount(taskType, messageCenterParams);
    }

    public Long getHandledTaskCount(MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryparamsByCount("handled", messageCenterParams);
        if (returnDate != null && returnDate.size() > 0) {
            return 0L;
        }
        return this.getTaskService().getMessageCenterDataCount("handled", messageCenterParams);
    }

    public Long getToApplyProcessCount(MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryparamsByCount("toApply", messageCenterParams);
        if (returnDate != null && returnDate.size() > 0) {
            return 0L;
        }
        return this.getTaskService().getMessageCenterDataCount("toApply", messageCenterParams);
    }

    public Long getApplyedProcessCount(MessageCenterParams messageCenterParams) {
        // 校验参数
        Map<String, Object> returnDate = this.checkQueryparamsByCount("applyed", messageCenterParams);
        if (returnDate != null && returnDate.size() > 0) {
            return 0L;
        }
        return this.getTaskService().getMessageCenterDataCount("applyed", messageCenterParams);
    }

    // the same as checkQueryFields, only don't check listFields.
    private Map<String, Object> checkQueryparamsByCount(String queryType, MessageCenterParams messageCenterParams) {
        // An empty map means the parameters are valid.
        Map<String, Object> returnDate = new HashMap<String, Object>();
        String msg = "";
        // The params object and the query type must both be present.
        if (messageCenterParams == null || WfUtils.isEmpty(queryType)) {
            msg = ResManager.loadKDString("必传参数为空，请检查。", "MessageCenterServiceImpl_14", "bos-wf-message", new Object[0]);
            returnDate.put("message", msg);
            return returnDate;
        }
        // Only the type is checked against the field lists, so any list fields are accepted for
        // counts.
        List<Map<String, String>> currentFields = getTaskAndMessageFields(queryType);
        if (currentFields == null || currentFields.size() == 0) {
            msg = ResManager.loadKDString("传入的查询类型不存在，请检查。", "MessageCenterServiceImpl_15", "bos-wf-message", new Object[0]);
            returnDate.put("message", msg);
            return returnDate;
        }
        return returnDate;
    }

    private Map<String, Object> checkQueryFields(String queryType, MessageCenterParams messageCenterParams) {

        Map<String, Object> returnDate = new HashMap<String, Object>();

        String msg = "";
        // Unlike the count check, params is not tested for null and must be present.
        if (WfUtils.isEmpty(queryType)) {
            msg = ResManager.loadKDString("必传参数为空，请检查。", "MessageCenterServiceImpl_14", "bos-wf-message", new Object[0]);
            returnDate.put("message", msg);
            return returnDate;
        }
        List<Map<String, String>> currentFields = getTaskAndMessageFields(queryType);
        if (currentFields == null || currentFields.size() == 0) {
            msg = ResManager.loadKDString("传入的查询类型不存在，请检查。", "MessageCenterServiceImpl_15", "bos-wf-message", new Object[0]);
            returnDate.put("message", msg);
            return returnDate;
        }
        // Only the field keys are compared; a requested key missing from the type's list is
        // rejected.
        List<String> currentFieldList = new ArrayList<String>(currentFields.size());
        for (Map<String, String> map : currentFields) {
            currentFieldList.add(map.get("fieldKey"));
        }
        StringBuilder message = new StringBuilder();
        // Each unknown field is followed by the Chinese list separator, so ["a","b"] with "b"
        // unknown gives "b、" in the message.
        if (messageCenterParams.getListFields() != null) {
            for (String field : messageCenterParams.getListFields()) {
                if (!currentFieldList.contains(field)) {
                    message.append(field).append("、");
                }
            }
        }
        if (message.length() > 0) {
            msg = String.format(ResManager.loadKDString("当前查询字段存在不是列表字段：%s", "MessageCenterServiceImpl_16", "bos-wf-message", new Object[0]), message.toString());
            returnDate.put("message", msg);
            return returnDate;
        }

        return returnDate;
    }

    /**
     * 获取查询字段
     */
    public List<Map<String, String>> getTaskAndMessageFields(String formKey) {
        List<String[]> fields;
        // formKey must not be null, because a switch on a null string throws.
        switch (formKey) {
            case "toHandle":
                fields = DynamicFieldsService.create().getToHandleTaskListFislds(null);
                break;
            case "transferToHandle":
                fields = DynamicFieldsService.create().getToHandleTaskListFislds("transfer");
                break;
            case "transferHandled":
                fields = DynamicFieldsService.create().getHandleTaskListFislds("transfer");
                break;
            case "delegateToHandle":
                fields = DynamicFieldsService.create().getToHandleTaskListFislds("delegate");
                break;
            case "delegateHandled":
                fields = DynamicFieldsService.create().getHandleTaskListFislds("delegate");
                break;
            case "handled":
                fields = DynamicFieldsService.create().getHandleTaskListFislds(null);
                break;
            case "toApply":
                fields = DynamicFieldsService.create().getExecutionListFislds();
                break;
            case "applyed":
                fields = DynamicFieldsService.create().getHistoricProcessInstanceListFislds();
                break;
            // The five message type keys share one field list.
            case MESSAGE:
            case ACTIVITY:
            case "alarm":
            case NOTICE:
            case "warning":
                fields = DynamicFieldsService.create().getMessageListFislds();
                break;
            default:
                return null;
        }
        // A null field list from the service is returned as null, which callers treat as an
        // unknown type.
        if (fields == null) {
            return null;
        }
        // Each field array holds the display name at index 0 and the key at index 1.
        List<Map<String, String>> fieldList = new ArrayList<>(fields.size());
        for (String[] arr : fields) {
            Map<String, String> map = new HashMap<>(2);
            map.put("fieldName", arr[0]);
            map.put("fieldKey", arr[1]);
            fieldList.add(map);
        }
        return fieldList;
    }

    /**
     * 获取任务和消息分类菜单
     */
    public List<Map<String, Object>> getTaskAndMessageCategory() {
        return DynamicFieldsService.create().getTaskAndMessageMenu();
    }

    public List<Map<String, Object>> getUserFilterSchemes(String formId) {
        return DynamicFieldsService.create().getListFilterScheme(formId);
    }

    @Override
    public DynamicObjectCollection getMessageDataList(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        return new GetMessageDataListForMessageCenterCmd(processDataEntityQueryParams)
                .execute(Context.getCommandContext());
    }

    @Override
    public Long getMessageDataCount(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        return new GetMessageDataCountForMessageCenterCmd(processDataEntityQueryParams)
                .execute(Context.getCommandContext());
    }

    public List<Map<String, Object>> getMsgCenterCardOptions(String userId, List<String> itemKey) {
        // An empty key list returns an immutable empty list.
        if (itemKey.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> optionList = new ArrayList<>();
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        // Only the summary rows for the requested keys are fetched.
        List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummaryByItemKey(Long.valueOf(userId), "mainPageCard", itemKey);
        List<String> messageInfos = new ArrayList<String>(itemKey.size());
        // Task card keys match in any case and are added in the order requested; "unread" and
        // numeric type ids are kept for buildCardOfMsg, whose cards come after all task cards.
        for (String key : itemKey) {
            if (key.equalsIgnoreCase("tohandle")) {
                this.buildToHandleCard(optionList, quantitySummaryInfos, false);
            }
            if (key.equalsIgnoreCase("handled")) {
                this.buildHandledCard(optionList, quantitySummaryInfos, false);
            }
            if (key.equalsIgnoreCase("toapply")) {
                this.buildToApplyCard(optionList, quantitySummaryInfos, false);
            }
            if (key.equalsIgnoreCase("applyed")) {
                this.buildApplyedCard(optionList, quantitySummaryInfos, false);
            }
            if (key.equalsIgnoreCase(UNREAD) || MessageQuantitySummaryCorrectUtils.isNumeric(key)) {
                messageInfos.add(key);
            }
        }
        if (messageInfos.size() > 0) {
            this.buildCardOfMsg(optionList, quantitySummaryInfos, messageInfos);
        }
        return optionList;
    }

    /**
     * With the flag true the card has no count; getMsgCenterCardType uses that form because it has
     * no summaries.
     */
    private void buildToHandleCard(List<Map<String, Object>> optionList,
                                   List<QuantitySummaryInfo> quantitySummaryInfos, Boolean isQueryForMsgType) {
        Map<String, Object> toHandle = new HashMap<>();
        toHandle.put("id", "toHandle");
        toHandle.put("name", ResManager.loadKDString("待办任务", "MessageCenterServiceImpl_2", "bos-wf-message", new Object[0]));
        toHandle.put("formId", "wf_msg_center");
        if (isQueryForMsgType == false) {
            toHandle.put(COUNT, getQuantitySummary(quantitySummaryInfos, "tohandle", null));
        }
        toHandle.put(BILLFORMID, "wf_task");
        optionList.add(toHandle);
    }

    private void buildHandledCard(List<Map<String, Object>> optionList,
                                  List<QuantitySummaryInfo> quantitySummaryInfos, Boolean isQueryForMsgType) {
        Map<String, Object> handled = new HashMap<>();
        handled.put("id", "handled");
        handled.put("name", ResManager.loadKDString("已办任务", "MessageCenterServiceImpl_3", "bos-wf-message", new Object[0]));
        handled.put("formId", "wf_msg_center");
        if (isQueryForMsgType == false) {
            handled.put(COUNT, getQuantitySummary(quantitySummaryInfos, "handled", null));
        }
        handled.put(BILLFORMID, "wf_hitaskinst");
        optionList.add(handled);
    }

    private void buildToApplyCard(List<Map<String, Object>> optionList,
                                  List<QuantitySummaryInfo> quantitySummaryInfos, Boolean isQueryForMsgType) {
        Map<String, Object> toApply = new HashMap<>();
        toApply.put("id", "toApply");
        toApply.put("name", ResManager.loadKDString("在办申请", "MessageCenterServiceImpl_4", "bos-wf-message", new Object[0]));
        toApply.put("formId", "wf_msg_center");
        if (isQueryForMsgType == false) {
            toApply.put(COUNT, getQuantitySummary(quantitySummaryInfos, "toapply", null));
        }
        toApply.put(BILLFORMID, "wf_execution_tc");
        optionList.add(toApply);
    }

    private void buildApplyedCard(List<Map<String, Object>> optionList,
                                  List<QuantitySummaryInfo> quantitySummaryInfos, Boolean isQueryForMsgType) {
        Map<String, Object> applyed = new HashMap<>();
        applyed.put("id", "applyed");
        applyed.put("name", ResManager.loadKDString("已办申请", "MessageCenterServiceImpl_5", "bos-wf-message", new Object[0]));
        applyed.put("formId", "wf_msg_center");
        if (isQueryForMsgType == false) {
            applyed.put(COUNT, getQuantitySummary(quantitySummaryInfos, "applyed", null));
        }
        applyed.put(BILLFORMID, "wf_hiprocinst");
        optionList.add(applyed);
    }

    /**
     * No count is set, since the card type list shows no numbers.
     */
    private void buildUnReadCard(List<Map<String, Object>> optionList) {
        Map<String, Object> unread = new HashMap<>();
        unread.put("id", UNREAD);
        unread.put("name", ResManager.loadKDString("未读消息", "MessageCenterServiceImpl_6", "bos-wf-message", new Object[0]));
        unread.put("formId", "wf_msg_center");
        unread.put(BILLFORMID, MSGMESSAGEENTITY);
        optionList.add(unread);
    }

    public List<Map<String, Object>> getMsgCenterCardType(String userId) {
        // Fixed cards come first, then one entry per non-task message type, all without counts.
        List<Map<String, Object>> ret = new ArrayList<>(8);
        this.buildToHandleCard(ret, null, true);
        this.buildHandledCard(ret, null, true);
        this.buildToApplyCard(ret, null, true);
        this.buildApplyedCard(ret, null, true);
        this.buildUnReadCard(ret);
        // Type names use the request language.
        DynamicObject[] msgTypeCollection = BusinessDataServiceHelper.load(MSGTYPE, "id, category,name", null);
        if (msgTypeCollection != null && msgTypeCollection.length > 0) {
            String lang = RequestContext.get().getLang().toString();
            for (DynamicObject dyn : msgTypeCollection) {
                Map<String, Object> msgTypeMap = new HashMap<>(msgTypeCollection.length);
                if (!"task".equals(dyn.get("category"))) {
                    String msgTypeName = dyn.getLocaleString("name").get(lang);
                    msgTypeMap.put("id", dyn.getString("id"));
                    msgTypeMap.put("name", msgTypeName);
                    msgTypeMap.put("formId", "wf_msg_center");
                    msgTypeMap.put(BILLFORMID, MSGMESSAGEENTITY);
                    ret.add(msgTypeMap);
                }
            }
        }
        return ret;
    }

    private List<Map<String, Object>> buildCardOfMsg(List<Map<String, Object>> optionList,
                                                     List<QuantitySummaryInfo> quantitySummaryInfos, List<String> messageInfos) {
        if (messageInfos.size() > 0) {
            // Requested ids are matched against type ids, so a numeric key for a task type or an
            // unknown id adds no card.
            DynamicObject[] msgTypes = BusinessDataServiceHelper.load(MSGTYPE, "id, number, name, category", null);
            if (msgTypes != null && msgTypes.length > 0) {
                for (String msgTypeId : messageInfos) {
                    for (DynamicObject msgType : msgTypes) {
                        if (!"task".equals(msgType.get("category"))) {
                            if (msgTypeId.equals(msgType.getString("id"))) {
                                // 根据当前登录用户的多语言语种取消息类型的名称
                                String lang = RequestContext.get().getLang().toString();
                                String msgTypeName = msgType.getLocaleString("name")
                                        .get(lang);
                                Map<String, Object> option = new HashMap<>();
                                option.put("id", msgType.getString("id"));
                                option.put("name", msgTypeName);
                                option.put("formId", "wf_msg_center");
                                int msgNodeCount = this.getQuantitySummary(quantitySummaryInfos, "msg",
                                        msgType.getString(NUMBER));
                                option.put(COUNT, msgNodeCount);
                                option.put(BILLFORMID, MSGMESSAGEENTITY);
                                optionList.add(option);
                            }
                        }
                    }
                }
            }
            // This unread count leaves out rows whose bill type is null, empty or "0" before
            // summing the "msg" rows.
            if (messageInfos.contains(UNREAD)) {
                quantitySummaryInfos = quantitySummaryInfos.stream()
                        .filter(r -> r.getBillType() != null)
                        .filter(r -> !r.getBillType().equals(""))
                        .filter(r -> !r.getBillType().equals("0"))
                        .collect(Collectors.toList());
                int unreadCount = quantitySummaryInfos.stream()
                        .mapToInt(item -> "msg".equals(item.getDataType()) ? item.getQuantitysum() : 0).sum();
                Map<String, Object> unread = new HashMap<>();
                unread.put("id", UNREAD);
                unread.put("name", ResManager.loadKDString("未读消息", "MessageCenterServiceImpl_6", "bos-wf-message", new Object[0]));
                unread.put("formId", "wf_msg_center");
                unread.put(COUNT, unreadCount);
                unread.put(BILLFORMID, MSGMESSAGEENTITY);
                optionList.add(unread);
            }
        }
        return optionList;
    }

    /**
     * Puts the description in "failMsgs" as well as in "description".
     */
    private Map<String, Object> wrapMessageResult(boolean success, String description) {
        Map<String, Object> data = new HashMap<>();
        data.put("failMsgs", description);
        return wrapMessageResult(success, description, data);
    }

    /**
     * Every send result has the same shape: "success", "description" and "data".
     */
    private Map<String, Object> wrapMessageResult(boolean success, String description, Map<String, Object> data) {
        // 发送API返回值封装
        Map<String, Object> sendMsgResult = new HashMap<>();
        sendMsgResult.put("success", success);
        sendMsgResult.put(DESCRIPTION, description);
        sendMsgResult.put("data", data);
        return sendMsgResult;
    }

    private List<MessageInfo> removeDuplicateMessage(List<MessageInfo> messageInfos) {
        try {
            // Config reads "enabled-timeout-fields"; "true-60-title,userIds" turns checking on
            // with timeout 60 and a key made from the title and the sorted user ids.
            String duplicateConfigs = MessageConfigurationUtil.getDuplicateConfigs();
            String[] configs = duplicateConfigs.split("-");
            boolean duplicateEnable = Boolean.parseBoolean(configs[0]);
            if (!duplicateEnable) {
                return messageInfos;
            }
            // Fewer than three parts, or a disabled flag, returns the list unfiltered.
            if (configs.length < 3) {
                return messageInfos;
            }
            int timeout = Integer.parseInt(configs[1]);
            // A timeout of 0 becomes 30.
            if (timeout == 0) {
                timeout = 30;
            }
            String eigenvalues = configs[2];
            String[] evs = eigenvalues.split(",");
            Map<String, List<MessageInfo>> duplicateMessageInfos = new HashMap<>();
            Iterator<MessageInfo> iterator = messageInfos.iterator();
            while (iterator.hasNext()) {
                MessageInfo messageInfo = iterator.next();
                // Messages without a key are never treated as repeats.
                String uniqueId = this.getDuplicateUniqueId(messageInfo, evs);
                if (WfUtils.isEmpty(uniqueId)) {
                    continue;
                }
                // The first message with a key takes it for the timeout; any later one with the
                // same key, including another in the same batch, is removed from the caller's
                // list.
                boolean isUnique = DuplicateLimiter.acquire(DUPLICATECODESCENE, DUPLICATEBIZSCENE, uniqueId, timeout);
                if (!isUnique) {
                    iterator.remove();
                    if (duplicateMessageInfos.containsKey(uniqueId)) {
                        duplicateMessageInfos.get(uniqueId).add(messageInfo);
                    } else {
                        List<MessageInfo> msgInfos = new ArrayList<>();
                        msgInfos.add(messageInfo);
                        duplicateMessageInfos.put(uniqueId, msgInfos);
                    }
                    logger.info("message duplicate.");
                }
            }
            // Removed messages are logged to the duplicate log entity by key; an exception
            // anywhere is only logged and leaves the list as filtered so far.
            this.insertDuplicateLogs(duplicateMessageInfos);
        } catch (Exception e) {
            this.printLog(String.format("removeDuplicateMessage function is error: %s", WfUtils.getExceptionStacktrace(e)));
        }
        return messageInfos;
    }

    private void insertDuplicateLogs(Map<String, List<MessageInfo>> duplicateMessageInfos) {
        List<DynamicObject> msgDuplicatelogs = new ArrayList<>();
        Set<Entry<String, List<MessageInfo>>> entries = duplicateMessageInfos.entrySet();
        for (Entry<String, List<MessageInfo>> entry : entries) {
            String uniqueId = entry.getKey();
            List<MessageInfo> messageInfos = entry.getValue();
            messageInfos.stream().forEach(messageInfo -> {
                DynamicObject msgDuplicatelog = BusinessDataServiceHelper.newDynamicObject("msg_duplicatelog");
                // Without user ids the receiver is the phone list, replaced by the email list when
                // present; both are cast to lists of strings.
                List<Long> userIds = messageInfo.getUserIds();
                if (userIds == null) {
                    Map<String, Object> param = messageInfo.getParams();
                    List<String> receiver = (List<String>) param.get("phone");
                    if (param.get("email") != null) {
                        receiver = (List<String>) param.get("email");
                    }
                    if (receiver != null) {
                        msgDuplicatelog.set("receiver", String.join(",", receiver));
                    }
                } else {
                    List<String> receiverIds = userIds.stream().map(item -> String.valueOf(item)).collect(Collectors.toList());
                    msgDuplicatelog.set("receiver", String.join(",", receiverIds));
                }
                // 内容属性兼容
                ILocaleString content;
                // Plain title and content win over the locale fields, and they are cut to 400 and
                // 500 by subILocaleString.
                if (WfUtils.isNotEmpty(messageInfo.getContent())) {
                    content = new LocaleString(messageInfo.getContent());
                } else {
                    content = messageInfo.getMessageContent();
                }
                ILocaleString title;
                if (WfUtils.isNotEmpty(messageInfo.getTitle())) {
                    title = new LocaleString(messageInfo.getTitle());
                } else {
                    title = messageInfo.getMessageTitle();
                }
                msgDuplicatelog.set(TITLE, WfUtils.subILocaleString(title, 400));
                msgDuplicatelog.set(CONTENT, WfUtils.subILocaleString(content, 500));
                msgDuplicatelog.set("tag", messageInfo.getMessageTag());
                msgDuplicatelog.set(SENDER, WfUtils.isNotEmpty(messageInfo.getSenderId()) ? String.valueOf(messageInfo.getSenderId()) : "");
                msgDuplicatelog.set("duplicateid", uniqueId);
                msgDuplicatelog.set("duplicatedate", WfUtils.now());
                msgDuplicatelogs.add(msgDuplicatelog);
            });
        }
        // Logs are saved in their own transaction, and a failed save is only warned about, so
        // sending goes on.
        if (!msgDuplicatelogs.isEmpty()) {
            // 保存重复消息日志
            TXHandle tx = TX.requiresNew();
            try {
                SaveServiceHelper.save(msgDuplicatelogs.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                logger.warn(WfUtils.getExceptionStacktrace(e));
            } finally {
                tx.close();
            }
        }

    }

    /**
     * Volatile, so a map filled by one thread and assigned whole is seen complete by others
     * without taking the lock.
     */
    private static volatile Map<String, Field> messageInfoFields = new HashMap<>();
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Double-checked under the lock. The emptiness test is repeated after lock() because another
     * thread may have filled the map while this one waited. The map is filled aside and then
     * published whole, so no reader sees it half filled. makeAccessible lets private
     * MessageInfo fields be read.
     */
    private void initializeFieldCache() {
        try {
            lock.lock();
            if (!messageInfoFields.isEmpty()) {
                return;
            }
            Class clzss = MessageInfo.class;
            Field[] declaredFields = clzss.getDeclaredFields();
            Map<String, Field> fields = new HashMap<>();
            for (Field field : declaredFields) {
                ReflectionUtils.makeAccessible(field);
                fields.put(field.getName(), field);
            }
            messageInfoFields = fields;
        } catch (Exception e) {
            printErrorLog("initializeFieldCache error:" + WfUtils.getExceptionStacktrace(e));
        } finally {
            lock.unlock();
        }
    }

    private String getDuplicateUniqueId(MessageInfo messageInfo, String[] eigenvalues) {
        if (eigenvalues == null || eigenvalues.length == 0) {
            return null;
        }
        // The cache is filled on first use; the empty check is repeated under the lock in
        // initializeFieldCache.
        if (messageInfoFields.isEmpty()) {
            this.initializeFieldCache();
        }
        StringBuilder fieldValue = new StringBuilder();
        for (String eigenvalue : eigenvalues) {
            if (WfUtils.isEmpty(eigenvalue)) {
                continue;
            }
            // Each name must be a field declared on MessageInfo itself. An unknown name leaves
            // targetField null, and the exception goes past this catch to removeDuplicateMessage,
            // which logs it.
            Field targetField = messageInfoFields.get(eigenvalue);
            try {
                // Plain and locale title or content stand in for each other when one is empty, so
                // both styles of caller give the same key.
                Object value = targetField.get(messageInfo);
                // 内容兼容
                if (TITLE.equals(eigenvalue) && WfUtils.isEmpty((String) value)) {
                    value = messageInfo.getMessageTitle();
                } else if (CONTENT.equals(eigenvalue) && WfUtils.isEmpty((String) value)) {
                    value = messageInfo.getMessageContent();
                } else if (MESSAGETITLE.equals(eigenvalue) && WfUtils.isEmpty((ILocaleString) value)) {
                    value = messageInfo.getTitle();
                } else if (MESSAGECONTENT.equals(eigenvalue) && WfUtils.isEmpty((ILocaleString) value)) {
                    value = messageInfo.getContent();
                } else if ("userIds".equalsIgnoreCase(eigenvalue) && WfUtils.isNotNullObject(value)) {
                    // The message's own user id list is sorted in place, so [3,1] and [1,3] give
                    // the same key and the message keeps the sorted order.
                    List<Long> userIds = (List<Long>) value;
                    Collections.sort(userIds);
                    value = WfUtils.listToString(userIds, ",");
                } else if ("notifyType".equalsIgnoreCase(eigenvalue) && WfUtils.isNotNullObject(value)) {
                    // Channel lists are sorted too, so "sms,email" and "email,sms" give the same
                    // key.
                    String notifyType = (String) value;
                    String[] nts = notifyType.split(",");
                    Arrays.sort(nts);
                    value = String.join(",", nts);
                }
                if (value != null) {
                    fieldValue.append(value);
                }
            } catch (IllegalAccessException e) {
                printErrorLog(String.format("getDuplicateUniqueId has error: %s", WfUtils.getExceptionStacktrace(e)));
            }
        }
        // The joined values are reduced to the decimal text of their String hash; title "Hi" with
        // users [3,1] hashes "Hi1,3".
        if (WfUtils.isNotEmpty(fieldValue.toString())) {
            return String.valueOf(fieldValue.toString().hashCode());
        }
        return null;
    }

    private boolean isNeedLimiter(List<MessageInfo> messageInfos) {
        boolean isLimited = false;
        try {
            // Config reads "enabled-channels"; "true-sms,email" limits any send in which a message
            // uses sms or email.
            String limiterConfigs = MessageConfigurationUtil.getLimiterConfigs();
            String[] configs = limiterConfigs.split("-");
            boolean limiterEnable = Boolean.parseBoolean(configs[0]);
            if (!limiterEnable) {
                return isLimited;
            }
            if (configs.length < 2) {
                return isLimited;
            }
            Set<String> targetNotifyTypes = MessageUtils.split(configs[1], ",");
            Set<String> messageNotifyTypes = new HashSet<>();
            Set<String> types = new HashSet<>();
            // This runs before wrapMessageInfo, so notifyType is still the caller's raw value. An
            // empty one falls back to the type's configured channels.
            for (MessageInfo messageInfo : messageInfos) {
                String notifyType = messageInfo.getNotifyType();
                if (WfUtils.isNotEmpty(notifyType)) {
                    messageNotifyTypes.addAll(MessageUtils.split(notifyType, ","));
                } else {
                    types.add(messageInfo.getType());
                }
            }
            if (!types.isEmpty()) {
                try {
                    for (String type : types) {
                        Map<String, Object> typeInfos = MessageUtils.getMessageTypeInfo(type);
                        // A type with no info makes typeInfos null. That exception is caught here,
                        // so the other types' channels still count.
                        messageNotifyTypes.addAll(MessageUtils.split((String) typeInfos.get(CHANNELS), ","));
                    }
                } catch (Exception e) {
                    printErrorLog(String.format("isLimitedMessage-type: %s", MessageUtils.getExceptionStacktrace(e)));
                }
            }
            // The limiter is needed when the messages' channels and the limited channels share at
            // least one entry; any error leaves it off.
            messageNotifyTypes.retainAll(targetNotifyTypes);
            if (!messageNotifyTypes.isEmpty()) {
                isLimited = true;
            }
        } catch (Exception e) {
            this.printErrorLog(String.format("isLimitedMessage has error: %s", WfUtils.getExceptionStacktrace(e)));
        }
        this.printLog(String.format("isLimitedMessage-isNeed[%s]", isLimited));
        return isLimited;
    }

    /**
     * Both helpers only pick the log level: warn here and error for printErrorLog.
     */
    private void printLog(String info) {
        logger.warn(info);
    }

    private void printErrorLog(String info) {
        logger.error(info);
    }
}
