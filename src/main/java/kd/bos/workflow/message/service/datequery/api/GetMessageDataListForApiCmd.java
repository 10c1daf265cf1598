/*
 * Builds one parameterised SQL query over the user's receiver rows, joined to their message and
 * its row in the request language. It narrows the query by the optional values in the params'
 * filter map and returns each row as a map of the fixed field list. The constructor only stores
 * the params; execute reads start, limit, user id and the filter map from them. Paging happens
 * twice: the SQL keeps the first start + limit rows, and the ORM conversion then keeps the page
 * that begins at start.
 */
package kd.bos.workflow.message.service.datequery.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Message list of the open API (MessageCenterServiceImpl.getMessageByFilter) on the receiver table:
 * user, read state, type, entity number and source are receiver columns; the link, content, title,
 * tag and sender name come from the message and its language row, as in the legacy query.
 */
public class GetMessageDataListForApiCmd {

    /**
     * Each name is a select alias of the query below, and every result map holds exactly these
     * keys.
     */
    private static final String[] FIELDS = {"id", "type", "createdate", "sender", "contenturl", "mobcontenturl",
            "entitynumber", "bizdataid", "readstate", "title", "content", "tag", "sendername"};

    private final ProcessDataEntityQueryParams processDataEntityQueryParams;

    public GetMessageDataListForApiCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        this.processDataEntityQueryParams = processDataEntityQueryParams;
    }

    /**
     * Parameters must be added in the order of their ? marks: the language for the join on b, then
     * the user, then each filter that is set.
     */
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        int start = processDataEntityQueryParams.getStart();
        int limit = processDataEntityQueryParams.getLimit();
        List<Object> params = new ArrayList<>();
        params.add(RequestContext.get().getLang().toString());
        params.add(processDataEntityQueryParams.getUserId());
        // A limit of 0 means no paging: there is no top and the whole data set is converted. For
        // example, start 20 and limit 10 give top 30, and rows 20 to 29 of those are returned.
        StringBuilder sql = new StringBuilder("select ").append(limit == 0 ? "" : "top " + (start + limit));
        sql.append(" c.fmessageid id, c.ftype type, c.fcreatedate createdate, c.fsender sender,");
        sql.append(" a.fcontenturl contenturl, a.fmobcontenturl mobcontenturl, c.fentitynumber entitynumber,");
        sql.append(" c.fbizdataid bizdataid, c.freadstate readstate, b.ftitle title, b.fcontent content,");
        sql.append(" b.ftag tag, b.fsendername sendername from t_wf_msgreceiver c");
        sql.append(" inner join t_wf_message a on a.fid = c.fmessageid");
        sql.append(" inner join t_wf_message_l b on b.fid = a.fid and b.flocaleid = ?");
        sql.append(" where c.freceiverid = ?");
        // Only the text "true" restricts the list to unread rows; any other value lists read and
        // unread rows.
        if ("true".equals(filter("unread"))) {
            sql.append(" and c.freadstate = 'unread'");
        }
        // Each like value is a prefix match, so "ABC" becomes "ABC%" and the entity number, tag or
        // title must start with the given text; a % or _ inside the value still acts as a
        // wildcard.
        appendLike(sql, params, "c.fentitynumber", filter("entityNumber"));
        appendLike(sql, params, "b.ftag", filter("tags"));
        appendLike(sql, params, "b.ftitle", filter("title"));
        if (filter("source") != null) {
            sql.append(" and c.fsource = ?");
            params.add(filter("source"));
        }
        // An unknown type number matches no type id, so the list is empty as on the legacy path.
        if (filter("msgType") != null) {
            sql.append(" and c.ftype = (select fid from t_msg_type where fnumber = ?)");
            params.add(filter("msgType"));
        }
        String linkMsgType = filter("linkMsgType");
        // "text" keeps messages without a link (null, empty or a single space) and "link" keeps
        // the others, ignoring case; any other value, or none, lists both.
        if ("text".equalsIgnoreCase(linkMsgType)) {
            sql.append(" and (a.fcontenturl is null or a.fcontenturl = '' or a.fcontenturl = ' ')");
        } else if ("link".equalsIgnoreCase(linkMsgType)) {
            sql.append(" and (a.fcontenturl is not null and a.fcontenturl != '' and a.fcontenturl != ' ')");
        }
        sql.append(" order by c.fcreatedate desc");

        DataSet ds = DB.queryDataSet("bos.wf.GetMessageDataListForApiCmd.execute", DBRoute.workflow, sql.toString(),
                params.toArray());
        // The data set is closed in finally, so it is released even when the conversion throws.
        try {
            DynamicObjectCollection rows = limit == 0 ? ORM.create().toPlainDynamicObjectCollection(ds)
                    : ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            List<Map<String, Object>> msgData = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                Map<String, Object> msg = new HashMap<>();
                for (String field : FIELDS) {
                    msg.put(field, row.get(field));
                }
                msgData.add(msg);
            }
            return msgData;
        } finally {
            ds.close();
        }
    }

    /** Values come as String.valueOf(value): a missing value is the text "null". */
    private String filter(String key) {
        String value = processDataEntityQueryParams.getSqlFilterMap().get(key);
        // A blank value also counts as unset, so every filter test in execute is a plain null
        // check.
        return StringUtils.isBlank(value) || "null".equals(value) ? null : value;
    }

    private void appendLike(StringBuilder sql, List<Object> params, String column, String value) {
        if (value != null) {
            sql.append(" and ").append(column).append(" like ?");
            params.add(value + "%");
        }
    }
}
