/* Stand-in for the platform: workflow settings, read from the wf_confcenter entity (key, value) with defaults. */
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WfConfigurationUtil {
    public static Object getConfigCenterVal(String key) {
        return firstValue("wf_confcenter", "value", "key", key);
    }

    /** A channel is enabled when its msg_channel row has the enable flag set. */
    public static boolean isEnabled(String channel) {
        return isTrue(firstValue("msg_channel", "enable", "number", channel), false);
    }

    public static String getAllowHtmlATagChannels() {
        return getString("wf.msg.allowHtmlATagChannels");
    }

    public static boolean isNotQueryByNewSql() {
        return getBoolean("wf.msg.notQueryByNewSql", false);
    }

    public static boolean isRepaireMsgReceiverComplete() {
        return getBoolean("wf.msg.repaireMsgReceiverComplete", false);
    }

    public static boolean diableUseQuantitySummary() {
        return getBoolean("wf.msg.disableUseQuantitySummary", false);
    }

    public static boolean canCorrectLoginUserQSInfos() {
        return getBoolean("wf.msg.canCorrectLoginUserQSInfos", false);
    }

    public static boolean canRunWorkflow() {
        return getBoolean("wf.canRunWorkflow", true);
    }

    public static String getLoginUserCorrectConfig() {
        return getString("wf.msg.loginUserCorrectConfig");
    }

    static boolean getBoolean(String key, boolean def) {
        return isTrue(getConfigCenterVal(key), def);
    }

    private static String getString(String key) {
        Object val = getConfigCenterVal(key);
        return val == null ? null : val.toString();
    }

    private static boolean isTrue(Object val, boolean def) {
        if (val == null || val.toString().trim().isEmpty()) {
            return def;
        }
        String s = val.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static Object firstValue(String entity, String field, String keyField, String key) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, field,
                new QFilter[]{new QFilter(keyField, "=", key)});
        return rows == null || rows.isEmpty() ? null : rows.get(0).get(field);
    }
}
