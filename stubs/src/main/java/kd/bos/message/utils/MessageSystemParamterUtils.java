/* Stand-in for the platform: message system parameters, read from wf_confcenter through WfConfigurationUtil, with defaults. */
package kd.bos.message.utils;

import kd.bos.workflow.engine.WfConfigurationUtil;

public class MessageSystemParamterUtils {

    /** Comma list of URL prefixes that links in message content may point to. */
    public static String getLinkWhiteList() {
        Object value = WfConfigurationUtil.getConfigCenterVal("msg.link.whitelist");
        return value == null || value.toString().trim().isEmpty() ? "http://localhost" : value.toString().trim();
    }

    /** Days back that failed messages are resent. */
    public static int getFailMsgResendRange() {
        Object value = WfConfigurationUtil.getConfigCenterVal("msg.failmsg.resendrange");
        try {
            return value == null ? 3 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 3;
        }
    }
}
