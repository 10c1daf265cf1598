/* Stand-in for the platform: the send log in wf_msg_failmessage (one row per channel copy, keyed by its channel message id). */
package kd.bos.message.service.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.SendMessageContext;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.WfUtils;

public class FailMessageUtil {

    /** Logs each copy as "dealfail" (not yet confirmed) with retry 0 and its JSON for a resend. */
    public static void saveFailMessage(List<MessageInfo> messageInfos, SendMessageContext ctx) {
        Date now = new Date();
        for (MessageInfo m : messageInfos) {
            MsgChannelInfo channel = MsgServiceCache.getMsgChannel(m.getNotifyType());
            String userIds = m.getUserIds() == null ? null : m.getUserIds().toString().replaceAll("[\\[\\] ]", "");
            DB.execute(DBRoute.workflow, "MERGE INTO t_wf_failmessage (fid, fmessageid, fchannelmsgid, fchannel, fuserids,"
                    + " fstate, fretry, flogenable, ferrorinfo, fmessage, fcreatedate, fmodifydate) KEY(fid)"
                    + " VALUES (?, ?, ?, ?, ?, 'dealfail', 0, ?, null, ?, ?, ?)",
                    new Object[] {m.getChannelMsgId(), m.getId(), m.getChannelMsgId(), m.getNotifyType(), userIds,
                        channel != null && channel.isLogenable(), JSON.toJSONString(m), now, now});
        }
    }

    /**
     * Records the outcome of one copy: sent and (deleteLog or channel not logged) deletes the row, otherwise
     * state becomes success or fail with the reason. Returns {"retrysize": retries so far}.
     */
    public static Map<String, Object> updateFailMessage(MessageInfo m, boolean deleteLog, String failReason) {
        int retry = 0;
        boolean logged = false;
        try (DataSet ds = DB.queryDataSet("FailMessageUtil.updateFailMessage", DBRoute.workflow,
                "select fretry, flogenable from t_wf_failmessage where fid = ?", new Object[] {m.getChannelMsgId()})) {
            for (Row row : ds) {
                retry = row.getLong("fretry").intValue();
                logged = "1".equals(row.getString("flogenable"));
            }
        }
        if (failReason == null && (deleteLog || !logged)) {
            DB.execute(DBRoute.workflow, "delete from t_wf_failmessage where fid = ?", new Object[] {m.getChannelMsgId()});
        } else {
            DB.execute(DBRoute.workflow, "update t_wf_failmessage set fstate = ?, ferrorinfo = ?, fmodifydate = ? where fid = ?",
                    new Object[] {failReason == null ? "success" : "fail", failReason, new Date(), m.getChannelMsgId()});
        }
        Map<String, Object> result = new HashMap<>(1);
        result.put("retrysize", retry);
        return result;
    }

    /** Resends the given copies, or the logged copies with those channel message ids; each logged retry counts one. */
    public static void batchResendFailMessage(List<Long> channelMsgIds, List<MessageInfo> messageInfos) {
        List<MessageInfo> messages = messageInfos != null ? messageInfos : new ArrayList<>();
        if (messageInfos == null && channelMsgIds != null && !channelMsgIds.isEmpty()) {
            String marks = WfUtils.getQuestionMarkList(channelMsgIds.size());
            try (DataSet ds = DB.queryDataSet("FailMessageUtil.batchResendFailMessage", DBRoute.workflow,
                    "select fmessage from t_wf_failmessage where fid in (" + marks + ") order by fmodifydate",
                    channelMsgIds.toArray())) {
                for (Row row : ds) {
                    messages.add(JSON.parseObject(row.getString("fmessage"), MessageInfo.class,
                            Feature.SupportNonPublicField));
                }
            }
        }
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
        try {
            for (MessageInfo m : messages) {
                DB.execute(DBRoute.workflow, "update t_wf_failmessage set fretry = fretry + 1, fstate = 'dealfail',"
                        + " fmodifydate = ? where fid = ?", new Object[] {new Date(), m.getChannelMsgId()});
                publisher.publish(m);
            }
        } finally {
            publisher.close();
        }
    }
}
