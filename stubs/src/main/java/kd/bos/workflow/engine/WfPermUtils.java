/* Stand-in for the platform: message query permission from a setting listing the user ids allowed per scene. */
package kd.bos.workflow.engine;

import java.util.Arrays;

import kd.bos.context.RequestContext;

public class WfPermUtils {
    /**
     * The current user may query other users' messages in a scene when its id is in the comma list
     * of setting "wf.msg.queryPerm.<scene>" (no setting: nobody).
     */
    public static boolean hasMessageQueryPerm(String scene, Long userId) {
        Object users = WfConfigurationUtil.getConfigCenterVal("wf.msg.queryPerm." + scene);
        if (users == null) {
            return false;
        }
        String current = String.valueOf(RequestContext.get().getCurrUserId());
        return Arrays.stream(users.toString().split(",")).map(String::trim).anyMatch(current::equals);
    }
}
