/* Stand-in for the platform: a msg_channel row by number, cached as JSON under "msg_channel <number>". */
package kd.bos.message.channel.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.channel.model.MsgChannelInfo;

public class MsgServiceCache {

    /** Null when no channel has that number. */
    public static MsgChannelInfo getMsgChannel(String number) {
        String key = MsgServiceCacheMrg.getType4ServiceCfg() + " " + number;
        String json = MsgServiceCacheHelper.getCache(key);
        if (json != null) {
            return new MsgChannelInfo(JSON.parseObject(json)::get);
        }
        MsgChannelInfo info = null;
        try (DataSet ds = DB.queryDataSet("MsgServiceCache.getMsgChannel", DBRoute.workflow,
                "select fenable enable, fserviceclass serviceclass, flogenable logenable, fclientid clientid,"
                        + " fclientsecret clientsecret from t_msg_channel where fnumber = ?",
                new Object[] {number})) {
            for (Row row : ds) {
                info = new MsgChannelInfo(row::getString);
            }
        }
        if (info != null) {
            MsgServiceCacheHelper.putCache(key, JSON.toJSONString(info), 0);
        }
        return info;
    }
}
