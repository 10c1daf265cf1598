package kd.bos.workflow.message.service.datequery.newapi.singletable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;

/**
 * One page of the user's messages of one type, newest first, read from the receiver table alone
 * (with its row in the user's language). Result: {data: rows holding id and the requested list
 * fields (all message list fields when none are requested), count: number of matching messages}.
 */
public class GetMessageDataListForNewApiSingleTableCmd {

    private static final String SELECT = "select c.fmessageid id, coalesce(b.ftitle, c.ftitle) title,"
            + " b.fcontent_summary content_summary, c.ftype type, c.fsender sender, c.fcreatedate createdate,"
            + " c.freadstate readstate, c.fentitynumber entitynumber, c.fbizdataid bizdataid, c.fsource source";
    private static final String[] FIELDS = {"id", "title", "content_summary", "type", "sender", "createdate",
            "readstate", "entitynumber", "bizdataid", "source"};

    private final MessageCenterParams messageCenterParams;
    private final String messageType;

    public GetMessageDataListForNewApiSingleTableCmd(MessageCenterParams messageCenterParams, String messageType) {
        this.messageCenterParams = messageCenterParams;
        this.messageType = messageType;
    }

    public Map<String, Object> execute(CommandContext commandContext) {
        List<Object> params = new ArrayList<>();
        String sql = SELECT + GetMessageDataCountForNewApiSingleTableCmd.from(messageCenterParams, messageType, params)
                + " order by c.fcreatedate desc, c.fmessageid desc";
        List<String> fields = messageCenterParams.getListFields();
        int start = Math.max(0, messageCenterParams.getStart());
        List<Map<String, Object>> data = new ArrayList<>();
        DataSet ds = DB.queryDataSet("bos.wf.GetMessageDataListForNewApiSingleTableCmd.execute", DBRoute.workflow,
                sql, params.toArray());
        try {
            // Rows before start are skipped; the page ends after limit rows.
            for (int i = 0; ds.hasNext() && data.size() < messageCenterParams.getLimit(); i++) {
                Row row = ds.next();
                if (i < start) {
                    continue;
                }
                Map<String, Object> msg = new HashMap<>();
                for (String field : FIELDS) {
                    if ("id".equals(field) || fields == null || fields.isEmpty() || fields.contains(field)) {
                        msg.put(field, row.get(field));
                    }
                }
                data.add(msg);
            }
        } finally {
            ds.close();
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("data", data);
        result.put("count", new GetMessageDataCountForNewApiSingleTableCmd(messageCenterParams, messageType)
                .execute(commandContext));
        return result;
    }
}
