package kd.bos.workflow.message.service.datequery.newapi.singletable;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

/**
 * Number of the user's messages of one type (message, notice, ...), read from the receiver table
 * alone (with its row in the user's language).
 */
public class GetMessageDataCountForNewApiSingleTableCmd {

    private final MessageCenterParams messageCenterParams;
    private final String messageType;

    public GetMessageDataCountForNewApiSingleTableCmd(MessageCenterParams messageCenterParams, String messageType) {
        this.messageCenterParams = messageCenterParams;
        this.messageType = messageType;
    }

    public Long execute(CommandContext commandContext) {
        List<Object> params = new ArrayList<>();
        String sql = "select count(1) cnt" + from(messageCenterParams, messageType, params);
        DataSet ds = DB.queryDataSet("bos.wf.GetMessageDataCountForNewApiSingleTableCmd.execute", DBRoute.workflow,
                sql, params.toArray());
        try {
            return ds.next().getLong("cnt");
        } finally {
            ds.close();
        }
    }

    /** The from and where part shared with the list command; adds its parameters to params. */
    static String from(MessageCenterParams messageCenterParams, String messageType, List<Object> params) {
        StringBuilder sql = new StringBuilder(" from t_wf_msgreceiver c");
        sql.append(" left join t_wf_msgreceiver_l b on b.fid = c.fid and b.flocaleid = ?");
        sql.append(" where c.freceiverid = ? and c.ftype = (select fid from t_msg_type where fnumber = ?)");
        params.add(RequestContext.get().getLang().toString());
        params.add(messageCenterParams.getUserId() != null ? messageCenterParams.getUserId()
                : RequestContext.get().getCurrUserId());
        params.add(messageType);
        String readState = messageCenterParams.getReadState();
        if ("read".equals(readState) || "unread".equals(readState)) {
            sql.append(" and c.freadstate = ?");
            params.add(readState);
        }
        if (WfUtils.isNotEmpty(messageCenterParams.getTitle())) {
            sql.append(" and coalesce(b.ftitle, c.ftitle) like ?");
            params.add(messageCenterParams.getTitle() + "%");
        }
        if (WfUtils.isNotEmpty(messageCenterParams.getEntityNumber())) {
            sql.append(" and c.fentitynumber like ?");
            params.add(messageCenterParams.getEntityNumber() + "%");
        }
        return sql.toString();
    }
}
