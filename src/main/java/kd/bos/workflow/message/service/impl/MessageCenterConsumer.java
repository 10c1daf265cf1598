/*
 * Sends one queued MessageInfo through its notification channel and records the outcome. onMessage
 * seeds default params. For the MC channel it runs a fixed handler class. For other channels it
 * sends only if event listeners allow it and the channel has an enabled config; it then
 * instantiates the configured handler, rewrites the PC and mobile links with buildUrl, attaches
 * the matching MessageServiceConfig, clears HTML with wrapMessage, and sends. The queue message is
 * acked after every path that completes, even a skipped send, and discarded on any Throwable.
 * adornMessageResult then updates the failure record and, except for MC messages not from
 * NoCodeFlow, publishes a success or fail event decided by whether a failure reason exists.
 */
package kd.bos.workflow.message.service.impl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageEventListenerUtils;
import kd.bos.message.utils.MessageEventType;
import kd.bos.message.utils.MessageUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(MessageCenterConsumer.class);

    /**
     * 表示发送成功
     */
    private static final String SUCCESS = "success";

    /**
     * 表示发送失败
     */
    private static final String FAIL = "fail";

    /**
     * Channels whose content always has HTML tags cleared in wrapMessage, unless the channel is
     * also in the configured allow-a-tag list, which is checked first.
     */
    private static final String[] CHANNELARRAY = { "yunzhijia", "yunzhijiaeco", "yunzhijiaup", "dingding", "sms", "weixinqy", "welink" };

    /**
     * Handler class created by reflection for MC channel messages, which skip channel
     * configuration, the enable switch and listener intervention.
     */
    private static final String SERVICECLASS = "kd.bos.workflow.engine.msg.handler.MCenterServiceHandler";

    @Override
    public void onMessage(Object body, String msgId, boolean resend, MessageAcker acker) {
        MessageInfo message = (MessageInfo) body;
        try {
            logger.debug("mcenterConsummer_" + "messageId: " + message.getChannelMsgId() + " channel:" + message.getNotifyType() + " msgId: " + msgId);
            // params is changed in place, so these defaults travel with the message into the
            // handler.
            Map<String, Object> params = message.getParams();
            // 添加消息内容参数校验相关默认数据
            if (!params.containsKey("successSendUser")) {
                params.put("successSendUser", new ArrayList<>());
            }
            if (!params.containsKey("msgVerifyInfo")) {
                params.put("msgVerifyInfo", new HashMap<>());
            }
            // 业务对接反向过滤
            params.put("userFilter", new HashMap<>());

            String channel = message.getNotifyType();
            boolean isDeleteMsgLog = false;
            String msgFailReason = null;
            if (MessageChannels.MC.getNumber().equals(channel)) { // 消息中心里内部消息，走虚拟的消息处理handler
                AbstractMessageServiceHandler serviceHandler = (AbstractMessageServiceHandler) ReflectUtil.instantiate(SERVICECLASS);
                serviceHandler.sendMessage(null, message);
                // MC messages are deleted from the message log after sending and get no failure
                // reason, so they are reported as success.
                isDeleteMsgLog = true;
            } else {
                // 消息事件监听介入
                if (MessageEventListenerUtils.interveneMsgSend(message)) {
                    // The channel needs a config and must be enabled in workflow configuration;
                    // sysnotice skips the enable check but still needs a config.
                    MsgChannelInfo config = MessageChannelUtils.getChannelConfig(channel);
                    // 开关是否打开
                    if (config != null
                            && (("sysnotice".equals(channel) || WfConfigurationUtil.isEnabled(channel)))) {
                        //创建消息服务类
                        AbstractMessageServiceHandler serviceHandler = getMessageServiceHandler(config);
                        //wrap 链接，消息内容
                        //对于即时通讯消息，默认跳转PC端，移动端区分处理
                        message.setContentUrl(buildUrl(message.getContentUrl(), message, false, false));
                        // The PC link is always built with canDealMessage false, so it only gains
                        // msgId and apptype; for the mobile link, the handler's canDealMessage,
                        // given the channel config under msgChannelInfo, decides whether it is
                        // wrapped into the intermediate page.
                        Map<String, Object> ps = new HashMap<>(1);
                        ps.put("msgChannelInfo", config);
                        message.setMobContentUrl(buildUrl(message.getMobContentUrl(), message, serviceHandler.canDealMessage(message, ps), true));

                        //wrap MessageConfig
                        wrapServiceHandler(serviceHandler, channel);
                        //wrap message
                        wrapMessage(message);
                        //送消息
                        serviceHandler.sendMessage(null, message);
                        logger.debug("mcenterConsummer_send msg is ok, messageId:" + message.getId());
                        // 消息发送成功，且不保存消息日志，则删除消息
                        isDeleteMsgLog = !config.isLogenable();
                    } else {
                        logger.debug("mcenterConsummer_" + channel + " is not enable, the msg of this channel not send");
                        // The skipped send is still acked below, but this reason makes
                        // adornMessageResult report a failure.
                        msgFailReason = String.format("%s channel is not able", channel);
                    }
                } else {
                    logger.debug("mcenterConsummer_bizInterveneMsgSend, and MessgaeNotSend");
                    msgFailReason = "bizInterveneMsgSend, not send";
                }
            }
            // 确认消息已消费
            acker.ack(msgId);
            // Recording follows the ack, so an exception here is handled by the catch below as a
            // send failure.
            adornMessageResult(message, isDeleteMsgLog, msgFailReason);
        } catch (Throwable e) {
            try {
                // The full stack trace becomes the failure reason, and the message log is kept
                // because isDeleteMsgLog is false.
                String msgFailReason = WfUtils.getExceptionStacktrace(e);
                logger.info(String.format("mcenterConsummer_msg send fail reason: [%s]", msgFailReason));
                acker.discard(msgId);
                adornMessageResult(message, false, msgFailReason);
            } catch (Throwable e2) {
                // If recording the failure also throws, only the discard is attempted again.
                logger.info(String.format("mcenterConsummer_throwable error: [%s]", WfUtils.getExceptionStacktrace(e2)));
                acker.discard(msgId);
            }
        }
    }

    /**
     * 包装 service handler
     *
     * @param serviceHandler
     */
    private void wrapServiceHandler(AbstractMessageServiceHandler serviceHandler, String channelNumber) {
        // Service keys are matched case-insensitively and the first match wins; with no match the
        // handler keeps whatever config it already had.
        List<MessageServiceConfig> configList = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
        for (MessageServiceConfig config : configList) {
            if (config.getServiceKey().equalsIgnoreCase(channelNumber)) {
                serviceHandler.setConfig(config);
                break;
            }
        }
    }

    /**
     * 构造消息发送结果数据
     *
     * @return
     */
    private Map<String, Object> getReturnData(MessageInfo message, String state, String errorInfo, int retrySize) {
        Map<String, Object> subData = new HashMap<>();

        subData.put("state", state);
        subData.put("entityNumber", message.getEntityNumber());
        subData.put("notifyType", message.getNotifyType());
        subData.put("channelMsgId", message.getChannelMsgId());
        subData.put("retries", retrySize);
        // errorinfo is added only for failures, because adornMessageResult passes the failure
        // reason, which is null on success.
        if (errorInfo != null) {
            subData.put("errorinfo", errorInfo);
        }

        return subData;
    }

    /***
     * 获取配置实例
     *
     * @param config
     * @return
     */
    private AbstractMessageServiceHandler getMessageServiceHandler(MsgChannelInfo config) {
        logger.debug("mcenterConsummer_channelServiceClass: " + config.getServiceclass());
        String serviceClass = config.getServiceclass().trim();
        // A trailing .java suffix is stripped after trimming, so " a.b.Handler.java " instantiates
        // a.b.Handler.
        String serviceClazz = serviceClass.endsWith(".java") ? serviceClass.substring(0, serviceClass.length() - ".java".length()) : serviceClass;
        return (AbstractMessageServiceHandler) ReflectUtil.instantiate(serviceClazz);
    }

    /**
     * 对消息内容做格式化
     *
     * @param message
     */
    private void wrapMessage(MessageInfo message) {

        String allowHtmlATagChannels = WfConfigurationUtil.getAllowHtmlATagChannels();
        // The setting is split on commas and each entry is compared case-insensitively as split,
        // without trimming.
        String[] allowHtmlTagChannelArr = StringUtils.isNotBlank(allowHtmlATagChannels) ? allowHtmlATagChannels.split(",")
                : new String[0];
        String channel = message.getNotifyType();
        if (StringUtils.isNotBlank(channel)) {
            for (String allowChannel : allowHtmlTagChannelArr) {
                // 针对该渠道，消息内容中的a标签不做过滤
                if (allowChannel.equalsIgnoreCase(channel)) {
                    // The temporary temp_allowATag param tells clearHtmlTags to keep a tags, and
                    // it is removed right after so it does not stay in the message params.
                    message.getParams().put("temp_allowATag", true);
                    MessageUtils.clearHtmlTags(message);
                    message.getParams().remove("temp_allowATag");
                    return;
                }
            }
            // A channel in neither list, or a blank channel, keeps its content unchanged.
            for (String c : CHANNELARRAY) {
                if (c.equalsIgnoreCase(channel)) {
                    MessageUtils.clearHtmlTags(message);
                    return;
                }
            }
        }
    }

    /**
     * 发送消息时，需要携带参数
     *
     * @param url
     * @param message
     * @param isMob
     * @return
     */
    private String buildUrl(String url, MessageInfo message, boolean canDealMessage, boolean isMob) {
        boolean isCurrentDomain = MessageServiceUtil.isCurrentDomain(url);

        try {
            // Empty URLs, and PC URLs outside the current domain, are returned unchanged.
            if(WfUtils.isNotEmpty(url)){
                // 移动端处理所有链接，PC端只处理当前域名的链接
                if (isMob || MessageServiceUtil.isCurrentDomain(url)) {

                    StringBuilder newUrl = new StringBuilder(url);
                    // Wrapping into the intermediate page needs canDealMessage, a source other
                    // than wfNode, a template scene not known to MessageTypeEnum, and a URL that
                    // is not the wf_approvalpage_bac page.
                    if(canDealMessage && !"wfNode".equals(message.getSource())
                            && !MessageTypeEnum.isExit(message.getTplScene()) && !url.contains("wf_approvalpage_bac")) {
                        // bscode is appended only to current-domain links, while isOnlyMobile is
                        // set for links to other domains or to mobile.html.
                        if(isCurrentDomain) {
                            newUrl.append("&bscode=").append(message.getEntityNumber());
                        }
                        // 非当前域名或移动端页面，只能在移动端打开
                        if (!isCurrentDomain || newUrl.toString().contains("mobile.html")) {
                            message.putParam("isOnlyMobile", "true");
                        }
                        // 包装系统域名后，生成中间页链接
                        String notifyType = message.getNotifyType();
                        newUrl = new StringBuilder(MessageServiceUtil.wrapSystemDomain(newUrl.toString(), notifyType));
                        return getYzjOutsideFormUrl(message.getId(), newUrl.toString(), notifyType);
                    } else {
                        // 不能处理消息，只加上msgId和apptype参数
                        newUrl.append("&msgId=").append(message.getId());
                        // apptype is left out for the three channels listed here; for example
                        // channel sms and message id 5 turn url into url&msgId=5&apptype=sms.
                        if(!"dingding".equals(message.getNotifyType()) && !"weixinqy".equals(message.getNotifyType())&& !"welink".equals(message.getNotifyType())){
                            newUrl.append("&apptype=").append(message.getNotifyType());
                        }

                        return newUrl.toString();
                    }
                }
            }
        } catch (Exception e) {
            logger.info(
                "mcenterConsummer_buildUrl_生成url失败" + e.getMessage());
            // If building the link throws an exception, the original URL is used and sending goes
            // on.
            return url;
        }

        return url;
    }

    /**
     * 生成云之家中间页跳转链接，原始业务链接作为参数传递
     *
     * @param businessUrl 业务url
     * @return 中间页url
     */
    private static String getYzjOutsideFormUrl(Long msgId, String businessUrl, String notifyType) {
        // 从业务链接中提取app参数
        String[] parts = businessUrl.split("&");
        String bizApp = "";
        for (String part : parts) {
            if (part.contains("app=")) {
                // This takes the value of the first segment containing "app=", so
                // "x?a=1&app=wf&b=2" gives "wf", and "app=" gives "".
                bizApp = part.split("=", -1)[1];
                break;
            }
        }

        logger.info(String.format("originalUrl app data: [%s]", bizApp));

        StringBuilder url = new StringBuilder();
        try {
            // The business URL is encoded twice with UTF-8 and passed as businessUrl to
            // yzjShareOpen.do under the current domain context, along with msgId, the request's
            // account id and src=wf.
            url.append(UrlService.getDomainContextUrl())
                    .append("/integration/yzjShareOpen.do?formId=msg_openmessageurl&mb_formId=msg_openmessageurl_mobile&msgId=")
                    .append(msgId).append("&accountId=").append(RequestContext.get().getAccountId())
                    .append("&businessUrl=")
                    .append(URLEncoder.encode(URLEncoder.encode(businessUrl, StandardCharsets.UTF_8.name()),
                            StandardCharsets.UTF_8.name()))
                    .append("&src=wf");
            // app is added only when a value was found in the business URL.
            if(WfUtils.isNotEmpty(bizApp)){
                url.append("&app=").append(bizApp);
            }
            // apptype follows the same three-channel exclusion as in buildUrl.
            if(!"dingding".equals(notifyType) && !"weixinqy".equals(notifyType)
                    && !"welink".equals(notifyType)) {
                url.append("&apptype=").append(notifyType);
            }
        } catch (Exception e) {
            logger.info("mcenterConsummer_embellishTodoUrl_encodeUrl is error:" + e.getMessage());
            // If building fails, the domain-wrapped business URL is returned instead of the
            // intermediate-page link.
            return businessUrl;
        }

        return url.toString();
    }

    /**
     * 维护消息发送结果
     * 
     * @param message
     * @param isDeleteMsgLog 是否删除消息日志
     * @param msgFailReason 消息发送失败原因. 如果为空表示消息发送成功
     */
    private void adornMessageResult(MessageInfo message, boolean isDeleteMsgLog, String msgFailReason) {
        // The failure record is updated for every message, including MC messages that return early
        // below.
        Map<String, Object> map = FailMessageUtil.updateFailMessage(message, isDeleteMsgLog, msgFailReason);
        String resultState = msgFailReason == null ? SUCCESS : FAIL;
        MessageEventType eventType = msgFailReason == null ? MessageEventType.SUBSCRIBESUCCESSMSG : MessageEventType.SUBSCRIBEFAILMSG;
        // A missing retrysize entry is reported to listeners as 0 retries.
        int retrySize = map.get("retrysize") == null ? 0 : (Integer) map.get("retrysize");

        boolean isNoCodeFlow = "NoCodeFlow".equalsIgnoreCase(message.getSource());
        boolean isMCenterMsg = MessageChannels.MC.getNumber().equals(message.getNotifyType());
        if (!isNoCodeFlow && isMCenterMsg) {// 不是无代码流程消息，并且是消息中心容器消息，则不走事件监听
            return;
        }
        // 消息发送结果返回
        MessageEventListenerUtils.subscribeMsgResult(message.getType(), message.getEntityNumber(), eventType, message.getId(),
                getReturnData(message, resultState, msgFailReason, retrySize));
    }

}
