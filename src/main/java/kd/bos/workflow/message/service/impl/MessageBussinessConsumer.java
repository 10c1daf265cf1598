/*
 * Consumes queued workflow messaging jobs. onMessage casts the body to MessageBussinessInfo and
 * hands task-model jobs, with the original acker, to TaskJobConsumer. Every other kind goes
 * through handleMessage, which picks one private handler by comparing the type string. For those
 * routed kinds the consumer acks itself once the handler returns and discards the message if
 * anything is thrown, so a handler that catches its own exceptions is still acked. The public
 * static recordReadTime stamps first-read times on participant rows and marks the message read.
 * Its map overload also settles other copies of the same message for the current user.
 */
package kd.bos.workflow.message.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.service.util.MessageOperateUtils;
import kd.bos.workflow.task.job.asyncexecutor.consumer.TaskJobConsumer;

public class MessageBussinessConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(MessageBussinessConsumer.class);
    private static final String STR_MSGID = "msgId";
    private static final String STR_APPTYPE = "apptype";

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {

        MessageBussinessInfo messageBussinessInfo = (MessageBussinessInfo) body;
        if (MessageBussinessInfo.Type.TASKMODELJOB.getNumber().equals(messageBussinessInfo.getType())) {
            TaskJobConsumer taskJobConsumer = new TaskJobConsumer();
            // Task-model jobs are handed over entirely to TaskJobConsumer, including ack or
            // discard, and it receives only the inner data payload.
            taskJobConsumer.onMessage(messageBussinessInfo.getData(), messageId, resend, acker);
        } else {
            try {
                // Ack happens only after handleMessage returns normally; any Throwable, including
                // Errors, leads to discard instead of ack.
                handleMessage(messageBussinessInfo);
                acker.ack(messageId);

                logger.debug("mq consumer message over:" + messageId);
            } catch (Throwable e) {
                logger.warn("mq consumer message exception:" + MessageUtils.getExceptionStacktrace(e));
                acker.discard(messageId);
            }
        }
    }

    /**
     * 处理消息
     * @param messageBussinessInfo
     */
    private void handleMessage(MessageBussinessInfo messageBussinessInfo) {

        // Types are compared as strings against each enum's number; a type matching none of these
        // branches does nothing and is still acked by onMessage.
        String type = messageBussinessInfo.getType();
        if (MessageBussinessInfo.Type.CORRECTAllQUANTITYSUMMARY.getNumber().equals(type)) {
            correctAllQuantitySummary();
        } else if (MessageBussinessInfo.Type.UPDATEPERSONALSETTINGDATAIDSCACHE.getNumber().equals(type)) {
            updatePersonSourceIdsCache(messageBussinessInfo.getData());
        } else if (MessageBussinessInfo.Type.ASYNCSAVEMESSAGE.getNumber().equals(type)) {
            saveMessage((MessageInfo) messageBussinessInfo.getData());
        } else if (MessageBussinessInfo.Type.ASYNCMOVERECEIVERWHENDELETEMSG.getNumber().equals(type)) {
            moveMessageReceiver((List) messageBussinessInfo.getData());
        } else if (MessageBussinessInfo.Type.RECORDREADTIME.getNumber().equals(type)) {
            recordReadTime((Map)messageBussinessInfo.getData());
        } else if (MessageBussinessInfo.Type.DEALMESSAGE.getNumber().equals(type)) {
            dealMessage((Map)messageBussinessInfo.getData());
        }
    }

    /**
     * 更新全部消息数量汇总信息
     */
    private void correctAllQuantitySummary() {
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        service.correctAllQuantitySummaryFromBizData(true);
    }

    private void dealMessage(Map<String,Object> data) {
        try{
            Long userId    = (Long)data.get("userId");
            List<Long> messageIds = (List<Long>)data.get("messageIds");
            // A blank or absent channel becomes null and a blank or absent isResend becomes FALSE;
            // userId and messageIds are passed on as given, so a missing userId reaches
            // dealMessage as null.
            String channel = StringUtils.isNotBlank(data.get("channel")) ? (String) data.get("channel") : null;
            Boolean isResend = StringUtils.isNotBlank(data.get("isResend")) ? (Boolean)data.get("isResend") : Boolean.FALSE;

            MessageServiceUtil.getMessageService().dealMessage(messageIds, channel, userId ,isResend );
        } catch (Exception e) {
            // Failures are only logged, so onMessage still acks the job.
            logger.warn("dealMessaage fail, because :" + e.getMessage());
        }
    }

    private void recordReadTime(Map<String,Object> map) {
        // A null or empty map is ignored entirely.
        if (WfUtils.isNotEmptyForMap(map)){
            try {
                // Read-time failures are logged and do not stop the handling of duplicate messages
                // below.
                recordReadTime((Long) map.get("taskId"), map.get("msgId"), map.get("apptype"));
            } catch (Exception e) {
                logger.error("recordReadTime is error, errorinfo is :" + e.getMessage());
            }
            if (map.get(STR_MSGID) != null){
                // 进行重复消息的处理
                List<Long>  msgIds = new ArrayList<>(1);
                // msgId must arrive as a numeric String; for example "1001" becomes the
                // single-item list [1001].
                msgIds.add(Long.valueOf((String)map.get(STR_MSGID)));
                String channel = StringUtils.isNotBlank(map.get(STR_APPTYPE)) ? (String) map.get(STR_APPTYPE) : null;
                // 处理其他的相同消息
                MessageServiceUtil.getMessageService().dealMessage(msgIds, channel, RequestContext.get().getCurrUserId(), Boolean.FALSE);

            }
        }

    }

    private  void moveMessageReceiver(List<Long> toAllMessageIds) {
        // Receivers are moved first and unconditionally; the rows returned here feed the summary
        // update only when the messages exist in the history table.
        DynamicObject[] msgReceivers = MessageOperateUtils.moveMessageReceiver(toAllMessageIds, null, true);
        DynamicObject[] messages = null;

        // 仅当查到对应的历史消息时才更新数量汇总
        try {
            messages = BusinessDataServiceHelper.load("wf_msg_himessage","id,type,toall",
                    new QFilter[]{ new QFilter("id","in",toAllMessageIds)});
        } catch (Exception e) {
            // A failed load leaves messages null, which skips the summary update without failing
            // the job.
            logger.warn("query wf_msg_himessage object is error" + WfUtils.getExceptionStacktrace(e));
        }
        if (messages != null && messages.length > 0  ){
            MessageQuantitySummaryUtils.updateMessageQuantitySummary(msgReceivers, null, "deleteMessge");

        }
    }

    /**
     * 保存消息内容
     * @param messageInfo
     */
    private void saveMessage(MessageInfo messageInfo) {

        MessageOperateUtils.saveMessage(messageInfo);
    }
    /**
     * 更新用户个人设置消息来源缓存
     */
    private void updatePersonSourceIdsCache(Object data) {
        Map<Long, List<PersonalSettingInfo>> personalSettingInfos = (Map<Long, List<PersonalSettingInfo>>) data;
        MessagePersonalSettingUtils.updatePersonSourceIdsCache(personalSettingInfos);
    }

    /**
     * 回写阅读时间
     * @param taskId
     */
    public static void recordReadTime(Long taskId, Object msgId, Object apptype) {
        Date curDate = new Date();
        // The user id is parsed from the request context outside the try, so a non-numeric id
        // throws before any update is attempted.
        Long userId = Long.parseLong(RequestContext.get().getUserId());

        try {
            // 需要更新历史参与人
            if (WfUtils.isNotEmpty(taskId)){
                logger.debug("recordReadTime.taskId is :" + taskId);
                // The "freadtime is null" condition keeps the first read time: a later read by the
                // same user changes no rows. The same timestamp goes to both the history and the
                // current participant tables.
                String sql = "update t_wf_hiparticipant set freadtime = ? where ftaskid = ? and fuserid = ? and freadtime is null;";
                boolean executeResult = DB.execute(DBRoute.workflow, sql, new Object[]{curDate, taskId, userId});
                logger.debug("recordReadTime.updatehiparticipant, result is :" + executeResult);
                //参与人中更新
                sql = "update t_wf_participant set freadtime = ? where ftaskid = ? and fuserid = ? and freadtime is null;";
                executeResult =  DB.execute(DBRoute.workflow, sql, new Object[]{curDate, taskId, userId});
                logger.debug("recordReadTime.updateparticipant, result is :" + executeResult);
            }
        } catch (Exception e) {
            logger.error("recordReadTime is error, errorinfo is :" + e.getMessage());
        }

        // Read state is set only when both msgId and apptype are present; msgId must be a numeric
        // String, and exceptions here are not caught locally.
        if (msgId != null && apptype != null ){
            IMessageCenterService messageService = ServiceFactory.getService(IMessageCenterService.class);
            messageService.setMsgReadStateAndTerminalWay(Long.valueOf((String)msgId), userId, (String)apptype );
        }

    }
}
