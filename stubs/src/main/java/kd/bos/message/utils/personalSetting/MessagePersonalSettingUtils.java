/* Stand-in for the platform: the user's latest unread messages or to-handle tasks, read from the database. */
package kd.bos.message.utils.personalSetting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;

public class MessagePersonalSettingUtils {

    private static final String MESSAGES = "select c.fmessageid id, b.ftitle title, a.fentitynumber entitynumber,"
            + " a.fbizdataid bizdataid, a.fcontenturl contenturl, a.fcreatedate createdate from t_wf_msgreceiver c"
            + " inner join t_wf_message a on a.fid = c.fmessageid left join t_wf_message_l b on b.fid = a.fid"
            + " and b.flocaleid = ? where c.freceiverid = ? and c.freadstate = 'unread' order by a.fcreatedate desc";

    private static final String TASKS = "select t.fid id, t.fsubject title, t.fentitynumber entitynumber,"
            + " t.fbusinesskey bizdataid, t.fcategory category, t.fcreatedate createdate from t_wf_task t"
            + " inner join t_wf_participant p on p.ftaskid = t.fid where p.fuserid = ? order by t.fcreatedate desc";

    /** The newest top (all when null or 0) rows: id, title, entitynumber, bizdataid, createdate and contenturl/category. */
    public static List<Map<String, Object>> getToHandleTaskUnreadMessageData(Long userId, Integer top,
            PersonalSettingInfo.SourceTypeEnum type) {
        boolean message = type == PersonalSettingInfo.SourceTypeEnum.MESSAGE;
        String sql = (message ? MESSAGES : TASKS) + (top != null && top > 0 ? " limit " + top : "");
        Object[] params = message ? new Object[] {RequestContext.get().getLang().toString(), userId} : new Object[] {userId};
        String[] keys = {"id", "title", "entitynumber", "bizdataid", message ? "contenturl" : "category", "createdate"};
        List<Map<String, Object>> data = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("MessagePersonalSettingUtils.getToHandleTaskUnreadMessageData",
                DBRoute.workflow, sql, params)) {
            for (Row row : ds) {
                Map<String, Object> item = new LinkedHashMap<>();
                for (String key : keys) {
                    item.put(key, row.get(key));
                }
                data.add(item);
            }
        }
        return data;
    }

    /** Caches each user's settings as JSON; MsgServiceCacheHelper.removeMsgPersonalSettingDataTopIdsCacheAll drops them. */
    public static void updatePersonSourceIdsCache(Map<Long, List<PersonalSettingInfo>> infos) {
        for (Map.Entry<?, ?> entry : infos.entrySet()) {
            MsgServiceCacheHelper.putCache("msg_personal_topids " + entry.getKey(), JSON.toJSONString(entry.getValue()), 0);
        }
    }
}
