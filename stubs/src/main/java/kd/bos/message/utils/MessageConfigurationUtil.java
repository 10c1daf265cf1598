/* Stand-in for the platform: message settings, read from wf_confcenter through WfConfigurationUtil, with defaults. */
package kd.bos.message.utils;

import kd.bos.workflow.engine.WfConfigurationUtil;

public class MessageConfigurationUtil {

    /** The setting, or def when it is absent or blank. */
    private static String setting(String key, String def) {
        Object value = WfConfigurationUtil.getConfigCenterVal(key);
        return value == null || value.toString().trim().isEmpty() ? def : value.toString().trim();
    }

    /** "enabled-timeoutSeconds-fieldNames", e.g. "true-30-title,userIds"; off by default. */
    public static String getDuplicateConfigs() {
        return setting("msg.duplicate.config", "false-30-title,content,userIds");
    }

    /** "enabled-channelList", e.g. "true-sms,email"; off by default. */
    public static String getLimiterConfigs() {
        return setting("msg.limiter.config", "false-sms,email");
    }

    public static String getPullSmsUrl() {
        return setting("msg.sms.pullurl", "http://localhost:8080/sms/pull");
    }

    /** Days back that SMS records are polled for their result. */
    public static int getQuerySmsInfoDays() {
        try {
            return Integer.parseInt(setting("msg.sms.querydays", "7"));
        } catch (NumberFormatException e) {
            return 7;
        }
    }

    /** The same switch as WfConfigurationUtil's. */
    public static boolean isRepaireMsgReceiverComplete() {
        return WfConfigurationUtil.isRepaireMsgReceiverComplete();
    }
}
