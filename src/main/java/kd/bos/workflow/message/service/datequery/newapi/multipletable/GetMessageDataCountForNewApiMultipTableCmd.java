package kd.bos.workflow.message.service.datequery.newapi.multipletable;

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
 * Number of the user's messages of one type (message, notice, ...), read from the message joined
 * with its receiver row and its row in the user's language.
 */
public class GetMessageDataCountForNewApiMultipTableCmd {

    private final MessageCenterParams messageCenterParams;
    private final String messageType;
    /** Alias of the table that holds type, sender, date, entity and source of the message. */
    final String alias;
    /** Select expression of the title. */
    final String title;
    /** Joins of the receiver table c to the language table b (and the message table, if read). */
    private final String joins;

    public GetMessageDataCountForNewApiMultipTableCmd(MessageCenterParams messageCenterParams, String messageType) {
        // Left join, so a message without a text row in the user's language is still counted and
        // gets a null title. The join holds the first placeholder, the language.
        this(messageCenterParams, messageType, "a", "b.ftitle", " inner join t_wf_message a on a.fid = c.fmessageid"
                + " left join t_wf_message_l b on b.fid = a.fid and b.flocaleid = ?");
    }

    protected GetMessageDataCountForNewApiMultipTableCmd(MessageCenterParams messageCenterParams, String messageType,
                                                         String alias, String title, String joins) {
        this.messageCenterParams = messageCenterParams;
        this.messageType = messageType;
        this.alias = alias;
        this.title = title;
        this.joins = joins;
    }

    public Long execute(CommandContext commandContext) {
        List<Object> params = new ArrayList<>();
        // from fills params in placeholder order.
        String sql = "select count(1) cnt" + from(params);
        DataSet ds = DB.queryDataSet("bos.wf." + getClass().getSimpleName() + ".execute", DBRoute.workflow,
                sql, params.toArray());
        try {
            // count(1) without group by always returns one row.
            return ds.next().getLong("cnt");
        } finally {
            ds.close();
        }
    }

    /** The from and where part shared with the list command; adds its parameters to params. */
    String from(List<Object> params) {
        StringBuilder sql = new StringBuilder(" from t_wf_msgreceiver c").append(joins);
        // An unknown type number matches no type id, so the count is 0.
        sql.append(" where c.freceiverid = ? and ").append(alias)
                .append(".ftype = (select fid from t_msg_type where fnumber = ?)");
        params.add(RequestContext.get().getLang().toString());
        // Falls back to the current user when none is given.
        params.add(messageCenterParams.getUserId() != null ? messageCenterParams.getUserId()
                : RequestContext.get().getCurrUserId());
        params.add(messageType);
        String readState = messageCenterParams.getReadState();
        // Any other read state lists both.
        if ("read".equals(readState) || "unread".equals(readState)) {
            sql.append(" and c.freadstate = ?");
            params.add(readState);
        }
        if (WfUtils.isNotEmpty(messageCenterParams.getTitle())) {
            sql.append(" and ").append(title).append(" like ?");
            // Prefix match: "abc" becomes "abc%".
            params.add(messageCenterParams.getTitle() + "%");
        }
        if (WfUtils.isNotEmpty(messageCenterParams.getEntityNumber())) {
            sql.append(" and ").append(alias).append(".fentitynumber like ?");
            params.add(messageCenterParams.getEntityNumber() + "%");
        }
        return sql.toString();
    }
}
