package kd.bos.workflow.message.service.datequery.newapi.multipletable;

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
 * One page of the user's messages of one type, newest first, read from the message joined with its
 * receiver row. Result: {data: rows holding id and the requested list fields (all message list
 * fields when none are requested), count: number of matching messages}.
 */
public class GetMessageDataListForNewApiMultipTableCmd {

    private static final String SELECT = "select c.fmessageid id, b.ftitle title,"
            + " b.fcontent_summary content_summary, a.ftype type, a.fsender sender, a.fcreatedate createdate,"
            + " c.freadstate readstate, a.fentitynumber entitynumber, a.fbizdataid bizdataid, a.fsource source";
    private static final String[] FIELDS = {"id", "title", "content_summary", "type", "sender", "createdate",
            "readstate", "entitynumber", "bizdataid", "source"};

    private final MessageCenterParams messageCenterParams;
    private final String messageType;

    public GetMessageDataListForNewApiMultipTableCmd(MessageCenterParams messageCenterParams, String messageType) {
        this.messageCenterParams = messageCenterParams;
        this.messageType = messageType;
    }

    public Map<String, Object> execute(CommandContext commandContext) {
        List<Object> params = new ArrayList<>();
        String sql = SELECT + GetMessageDataCountForNewApiMultipTableCmd.from(messageCenterParams, messageType, params)
                + " order by a.fcreatedate desc, c.fmessageid desc";
        List<String> fields = messageCenterParams.getListFields();
        int start = Math.max(0, messageCenterParams.getStart());
        List<Map<String, Object>> data = new ArrayList<>();
        DataSet ds = DB.queryDataSet("bos.wf.GetMessageDataListForNewApiMultipTableCmd.execute", DBRoute.workflow,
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
        result.put("count", new GetMessageDataCountForNewApiMultipTableCmd(messageCenterParams, messageType)
                .execute(commandContext));
        return result;
    }
}
