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

    /**
     * Must match the column aliases of the select below.
     */
    private static final String[] FIELDS = {"id", "title", "content_summary", "type", "sender", "createdate",
            "readstate", "entitynumber", "bizdataid", "source"};

    private final MessageCenterParams messageCenterParams;
    /** The count command of the same tables, which also gives the from and where part. */
    private final GetMessageDataCountForNewApiMultipTableCmd countCmd;

    public GetMessageDataListForNewApiMultipTableCmd(MessageCenterParams messageCenterParams, String messageType) {
        this(messageCenterParams, new GetMessageDataCountForNewApiMultipTableCmd(messageCenterParams, messageType));
    }

    protected GetMessageDataListForNewApiMultipTableCmd(MessageCenterParams messageCenterParams,
                                                        GetMessageDataCountForNewApiMultipTableCmd countCmd) {
        this.messageCenterParams = messageCenterParams;
        this.countCmd = countCmd;
    }

    public Map<String, Object> execute(CommandContext commandContext) {
        List<Object> params = new ArrayList<>();
        String a = countCmd.alias;
        // fmessageid breaks ties between messages of the same date, so pages do not overlap or
        // skip rows.
        String sql = "select c.fmessageid id, " + countCmd.title + " title, b.fcontent_summary content_summary, "
                + a + ".ftype type, " + a + ".fsender sender, " + a + ".fcreatedate createdate, c.freadstate readstate, "
                + a + ".fentitynumber entitynumber, " + a + ".fbizdataid bizdataid, " + a + ".fsource source"
                + countCmd.from(params) + " order by " + a + ".fcreatedate desc, c.fmessageid desc";
        List<String> fields = messageCenterParams.getListFields();
        // A negative start is treated as 0.
        int start = Math.max(0, messageCenterParams.getStart());
        List<Map<String, Object>> data = new ArrayList<>();
        DataSet ds = DB.queryDataSet("bos.wf." + getClass().getSimpleName() + ".execute", DBRoute.workflow,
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
                    // id is always included; a null or empty field list returns every field.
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
        // The count runs as its own query with fresh parameters, so it ignores paging.
        result.put("count", countCmd.execute(commandContext));
        return result;
    }
}
