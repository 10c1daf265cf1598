/* Stand-in for the platform: entry to the message and quantity-summary services and URL helpers. */
package kd.bos.workflow.engine.msg;

import java.net.URI;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;

public class MessageServiceUtil {

    private static final Log logger = LogFactory.getLog(MessageServiceUtil.class);
    private static final MessageService MESSAGE_SERVICE = new MessageService();
    private static final MessageQuantitySummaryServcie SUMMARY_SERVICE = new MessageQuantitySummaryServcie();

    public static MessageQuantitySummaryServcie getMessageQuantitySummaryService() {
        return SUMMARY_SERVICE;
    }

    public static MessageService getMessageService() {
        return MESSAGE_SERVICE;
    }

    /** True for relative links and links under this system's domain. */
    public static boolean isCurrentDomain(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        boolean absolute = lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("//");
        return !absolute || lower.startsWith(UrlService.getDomainContextUrl().toLowerCase());
    }

    /** Makes a relative link absolute under this system's domain; other links stay as they are. */
    public static String wrapSystemDomain(String url, String notifyType) {
        if (url == null || !isCurrentDomain(url) || url.toLowerCase().startsWith("http")) {
            return url;
        }
        String domain = UrlService.getDomainContextUrl();
        URI base = URI.create(domain);
        return url.startsWith("/") ? base.getScheme() + "://" + base.getRawAuthority() + url
                : domain.replaceAll("/+$", "") + "/" + url;
    }

    public static Object getConfigCenterProperty(String type, String key) {
        return WfConfigurationUtil.getConfigCenterVal(type + "." + key);
    }

    public static void updateToDoMsgContent(MessageServiceConfig config, ITaskMsg taskMsg) {
        logger.info("no to-do message content to update on channel " + (config == null ? null : config.getServiceKey()));
    }

    /** Writes the message's new content into every language row of t_wf_message_l. */
    public static void updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo) {
        String content = messageInfo.getContent();
        if (content == null && messageInfo.getMessageContent() != null) {
            content = messageInfo.getMessageContent().getLocaleValue();
        }
        Object id = messageInfo.getId();
        if (content == null || id == null) {
            logger.info("message has no id or content, nothing to update");
            return;
        }
        DB.execute(DBRoute.workflow, "update t_wf_message_l set fcontent = ? where fid = ?",
                new Object[]{content, id});
    }
}
