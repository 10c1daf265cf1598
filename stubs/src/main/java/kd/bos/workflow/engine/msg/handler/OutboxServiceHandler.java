/* Stand-in for the platform: any other channel (sms, email, ...): records what it would send in t_msg_outbox. */
package kd.bos.workflow.engine.msg.handler;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class OutboxServiceHandler extends AbstractMessageServiceHandler {

    @Override
    public void sendMessage(Object context, MessageInfo message) throws Exception {
        String title = message.getTitle();
        if (title == null && message.getMessageTitle() != null) {
            title = message.getMessageTitle().getLocaleValue();
        }
        String content = message.getContent();
        if (content == null && message.getMessageContent() != null) {
            content = message.getMessageContent().getLocaleValue();
        }
        String channel = config != null ? config.getServiceKey() : message.getNotifyType();
        // Every SMS needs the SMS licence (group 16), whatever the message's params say; none can be had here.
        if ("sms".equals(channel)) {
            Date expire = LicenseServiceHelper.getExpireDateByGroup(16L);
            if (expire == null || expire.before(new Date())) {
                throw new IllegalStateException("sms licence is not valid");
            }
        }
        String userIds = message.getUserIds() == null ? "" : message.getUserIds().toString().replaceAll("[\\[\\] ]", "");
        DB.execute(DBRoute.workflow, "insert into t_msg_outbox (fid, fchannel, fmessageid, fuserids, ftitle, fcontent,"
                + " fcreatedate, fcontenturl) values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{DBServiceHelper.genGlobalLongId(),
                channel, message.getId(), userIds, title, content, new Date(), message.getContentUrl()});
    }
}
