/* Stand-in for the platform: marks messages dealt and lists the enabled channels. */
package kd.bos.workflow.engine.msg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class MessageService {

    /** Sets the user's unread receiver rows of these messages to read (any channel). */
    public void dealMessage(List<Long> msgIds, String channel, Long userId, Boolean isResend) {
        if (msgIds == null || msgIds.isEmpty() || userId == null) {
            return;
        }
        List<Object> params = new ArrayList<>();
        params.add(new Date());
        params.add(userId);
        params.addAll(msgIds);
        String marks = WfUtils.getQuestionMarkList(msgIds.size());
        DB.execute(DBRoute.workflow, "update t_wf_msgreceiver set freadstate = 'read', freadtime = ?"
                + " where freceiverid = ? and freadstate = 'unread' and fmessageid in (" + marks + ")",
                params.toArray());
    }

    public List<MessageServiceConfig> getMessageServiceConfigs() {
        List<MessageServiceConfig> configs = new ArrayList<>();
        for (DynamicObject channel : BusinessDataServiceHelper.load("msg_channel", "number",
                new QFilter[]{new QFilter("enable", "=", "1")})) {
            configs.add(new MessageServiceConfig(channel.getString("number")));
        }
        return configs;
    }
}
