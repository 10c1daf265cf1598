/* Stand-in for the platform: clears the cached channel configurations (type "msg_channel"). */
package kd.bos.message.channel.cache;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MsgServiceCacheMrg {

    public static String getType4ServiceCfg() {
        return "msg_channel";
    }

    public static void clearCache(String type, String number) {
        MsgServiceCacheHelper.deleteCache(type + " " + number);
    }

    /** Clears the entry of every channel in msg_channel. */
    public static void clearCache(String type) {
        try (DataSet ds = DB.queryDataSet("MsgServiceCacheMrg.clearCache", DBRoute.workflow,
                "select fnumber from t_msg_channel", new Object[0])) {
            for (Row row : ds) {
                clearCache(type, row.getString("fnumber"));
            }
        }
    }
}
