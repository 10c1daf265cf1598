/*
 * Writes, reads, marks and deletes message-center data with SQL on the workflow route and with the
 * ORM helpers. saveMessage writes the message, its per-language texts and one receiver row per
 * user, each with per-language texts, in a new transaction. setMessageReadState updates receiver
 * rows, while deleteMessageData and moveMessageReceiver copy rows to history tables and then
 * delete them. The two list paths, one driven by EntityQueryParams and the legacy one with
 * explicit arguments, share FROM, query and count. These map field names to the c, a or b alias
 * through column and bind the language and user as the first two parameters.
 */
package kd.bos.workflow.message.service.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.MainEntityQueryParams;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.SmsUsingQuantities;

/**
 * Persistence and queries of the message center: messages live in t_wf_message / t_wf_message_l,
 * one receiver row per user in t_wf_msgreceiver / t_wf_msgreceiver_l (a message to all users gets
 * a row for every user of bos_user), and deleted data moves to the t_wf_hi* history tables.
 */
public class MessageOperateUtils {

    private static final Log logger = LogFactory.getLog(MessageOperateUtils.class);

    private static final String MESSAGE_ENTITY = "wf_msg_message";
    private static final String RECEIVER_ENTITY = "wf_msg_receiver";
    /**
     * Name passed with the DataSet queries of this class.
     */
    private static final String ALGO_KEY = "MessageOperateUtils.queryMessage";
    private static final String READ = "read";
    private static final String UNREAD = "unread";
    private static final String SYSTEMNOTICE = "systemNotice";
    /**
     * Stored SMS counts that begin with this text are decoded before they are parsed; other values
     * are parsed as stored.
     */
    private static final String SMS_PREFIX = "d@f*g:";
    /**
     * Titles are cut to this many characters before insert; summaries are cut to SUMMARY_LENGTH.
     */
    private static final int TITLE_LENGTH = 1000;
    private static final int SUMMARY_LENGTH = 500;

    /** Receiver rows c of the user, their message a and its texts b in the current locale. */
    private static final String FROM = " from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid"
            + " inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? where c.freceiverid = ?";

    /** Fields of the legacy list queries. */
    private static final String LEGACY_FIELDS = "messageid id,type,createdate,sender,contenturl,mobcontenturl,"
            + "entitynumber,bizdataid,source,config,readstate,title,content,content_summary,tag,sendername";

    /** Fields read from t_wf_message_l (b) and t_wf_message (a); every other field is a receiver column (c). */
    private static final Set<String> LANG_FIELDS = new HashSet<>(Arrays.asList("title", "content",
            "content_summary", "tag", "sendername"));
    /**
     * "id" maps to a.fid here, while LEGACY_FIELDS takes the receiver's messageid as its id.
     */
    private static final Set<String> MESSAGE_FIELDS = new HashSet<>(Arrays.asList("id", "number", "contenturl",
            "mobcontenturl", "channels", "operation", "tplscene", "biztype"));

    /**
     * Field names, aliases and order columns are written into the SQL text only when they match
     * this pattern: a letter or underscore, then letters, digits or underscores.
     */
    private static final String NAME = "[A-Za-z_][A-Za-z0-9_]*";

    /** The compares that the message-center commands build. */
    private static final Set<String> COMPARES = new HashSet<>(Arrays.asList("=", "like"));

    private MessageOperateUtils() {
    }

    /**
     * Saves the message, its texts in every language (a missing language gets the default text)
     * and one unread receiver row per user. A message whose id is already saved is left as is.
     */
    public static void saveMessage(MessageInfo message) {
        // An id of null or 0 counts as unassigned; the new global id is set on the message itself,
        // so the caller can read it after the call.
        if (message.getId() == null || message.getId() == 0L) {
            message.setId(DBServiceHelper.genGlobalLongId());
        }
        Long messageId = message.getId();
        // A second call with the same message id adds no rows.
        if (QueryServiceHelper.exists(MESSAGE_ENTITY, messageId)) {
            logger.info("saveMessage: message " + messageId + " is already saved");
            return;
        }
        String type = message.getType();
        Long typeId = null;
        // A type number that matches no msg_type row leaves typeId null, and the rows are still
        // saved with a null type.
        if (StringUtils.isNotBlank(type)) {
            DynamicObject typeObj = BusinessDataServiceHelper.loadSingle("msg_type", "id",
                    new QFilter[]{new QFilter("number", "=", type)});
            typeId = typeObj == null ? null : typeObj.getLong("id");
        }
        Map<String, Object> params = message.getParams() == null ? Collections.emptyMap() : message.getParams();
        // Only the systemNotice entry of the params is stored as config: {"systemNotice": value},
        // or {} when that entry is null or missing.
        String config = SerializationUtils.toJsonString(params.get(SYSTEMNOTICE) == null ? Collections.emptyMap()
                : Collections.singletonMap(SYSTEMNOTICE, params.get(SYSTEMNOTICE)));
        // Notice and activity messages get the popup flag on their receiver rows.
        boolean popup = "notice".equals(type) || "activity".equals(type);
        Date now = new Date();

        // All inserts run in a new transaction; a runtime failure marks it for rollback and is
        // rethrown, and close ends the transaction in either case.
        TXHandle tx = TX.requiresNew();
        try {
            // The channels column takes the params' originalNotifyType when that key is present,
            // otherwise the message's notify type.
            execute("insert into t_wf_message (fid, ftype, fsender, fcontenturl, fmobcontenturl, fentitynumber,"
                    + " fbizdataid, fsource, ftoall, fconfig, fchannels, ftplscene, fbiztype, fcreatedate)"
                    + " values (" + WfUtils.getQuestionMarkList(14) + ")", messageId, typeId, message.getSenderId(),
                    message.getContentUrl(), message.getMobContentUrl(), message.getEntityNumber(),
                    message.getBizDataId(), message.getSource(), message.isToAll(), config,
                    params.getOrDefault("originalNotifyType", message.getNotifyType()), message.getTplScene(),
                    message.getBizType(), now);
            // There is one text row per Lang value; titles and summaries are kept in arrays by
            // language index so the receiver text rows below reuse them.
            Lang[] langs = Lang.values();
            String[] titles = new String[langs.length];
            String[] summaries = new String[langs.length];
            for (int i = 0; i < langs.length; i++) {
                String lang = langs[i].toString();
                // A multi-language value wins over the plain text: first its text in this
                // language, then its default text, and only then the plain content.
                String content = text(message.getMessageContent(), message.getContent(), lang);
                titles[i] = cut(text(message.getMessageTitle(), message.getTitle(), lang), TITLE_LENGTH);
                // The summary is the visible text of the HTML content, cut to 500 characters; for
                // example "<p>Order <b>42</b> approved</p>" gives "Order 42 approved".
                summaries[i] = content == null ? null : cut(Jsoup.parse(content).text(), SUMMARY_LENGTH);
                execute("insert into t_wf_message_l (fid, flocaleid, ftitle, fcontent, ftag, fsendername,"
                        + " fcontent_summary) values (" + WfUtils.getQuestionMarkList(7) + ")", messageId, lang,
                        titles[i], content, text(message.getMessageTag(), message.getTag(), lang),
                        text(message.getMessageSenderName(), null, lang), summaries[i]);
            }
            // The receiver row's own title is the one in the language of the current request, the
            // same for every receiver.
            String title = cut(text(message.getMessageTitle(), message.getTitle(),
                    RequestContext.get().getLang().toString()), TITLE_LENGTH);
            // receiverIds removes duplicates, so each user gets one receiver row, with a fresh id
            // per row.
            for (Long userId : receiverIds(message)) {
                long receiverPkId = DBServiceHelper.genGlobalLongId();
                execute("insert into t_wf_msgreceiver (fid, fmessageid, freceiverid, freadstate, ftoall, ftype,"
                        + " fcreatedate, ftitle, fpopup, fconfig, fsource, fentitynumber, fbizdataid, fsender)"
                        + " values (" + WfUtils.getQuestionMarkList(14) + ")", receiverPkId, messageId, userId, UNREAD,
                        message.isToAll(), typeId, now, title, popup, config, message.getSource(),
                        message.getEntityNumber(), message.getBizDataId(), message.getSenderId());
                // Each receiver row gets one text row per language, keyed by the receiver row's
                // id.
                for (int i = 0; i < langs.length; i++) {
                    execute("insert into t_wf_msgreceiver_l (fid, flocaleid, ftitle, fcontent_summary) values ("
                            + WfUtils.getQuestionMarkList(4) + ")", receiverPkId, langs[i].toString(), titles[i],
                            summaries[i]);
                }
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    /**
     * Sets the read state of the messages for one receiver, or for all when userId is null. The
     * first reading keeps its time and terminal.
     */
    public static void setMessageReadState(List<Object> msgIds, String state, Object userId, String terminalWay) {
        // A null or empty id list updates nothing and returns early.
        if (msgIds == null || msgIds.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("update t_wf_msgreceiver set freadstate = ?, freadtime = ?");
        params.add(state);
        // Setting "read" stamps the current time; any other state clears the read time.
        params.add(READ.equals(state) ? new Date() : null);
        // Without a terminal way, that column keeps its value.
        if (terminalWay != null) {
            sql.append(", fterminalway = ?");
            params.add(terminalWay);
        }
        // Matching on the old state skips rows that already have the target state; a null read
        // state counts as a different state, so such rows are updated.
        sql.append(" where (freadstate is null or freadstate <> ?) and fmessageid in (")
                .append(WfUtils.getQuestionMarkList(msgIds.size())).append(')');
        params.add(state);
        for (Object msgId : msgIds) {
            // Ids may be numbers or numeric text: "123 " becomes 123, and non-numeric text throws
            // NumberFormatException.
            params.add(toLong(msgId));
        }
        // A null or blank user applies the state to every receiver of the messages.
        if (StringUtils.isNotBlank(userId)) {
            sql.append(" and freceiverid = ?");
            params.add(toLong(userId));
        }
        execute(sql.toString(), params.toArray());
    }

    /**
     * With a user, deletes that user's receiver rows; without, moves the messages and all their
     * receivers to the history tables (those of to-all messages through the business queue). The result
     * lists the ids of the messages that had data.
     */
    public static Map<String, Object> deleteMessageData(List<Long> msgIds, Long userId) {
        // Insertion order is kept and duplicates collapse, so each message id appears once in
        // deletedMsgIds.
        Set<Long> deletedIds = new LinkedHashSet<>();
        if (msgIds != null && !msgIds.isEmpty()) {
            List<Long> toAllIds = new ArrayList<>();
            // Without a user, the message rows themselves are removed; ids and to-all flags are
            // read first because the rows are gone after the move.
            if (userId == null) {
                String where = " where fid in (" + WfUtils.getQuestionMarkList(msgIds.size()) + ")";
                DataSet ds = DB.queryDataSet(ALGO_KEY, DBRoute.workflow, "select fid, ftoall from t_wf_message"
                        + where, msgIds.toArray());
                try {
                    for (Row row : ds) {
                        deletedIds.add(row.getLong("fid"));
                        if (Boolean.TRUE.equals(row.getBoolean("ftoall"))) {
                            toAllIds.add(row.getLong("fid"));
                        }
                    }
                } finally {
                    ds.close();
                }
                // Language rows move before their message rows, with the same where part and
                // parameters.
                moveRows("t_wf_message_l", "t_wf_himessage_l", where, msgIds.toArray(), true);
                moveRows("t_wf_message", "t_wf_himessage", where, msgIds.toArray(), true);
            }
            // To-all messages are left out of this move; their receivers, one per user, are
            // handled by the queue message below.
            List<Long> ids = new ArrayList<>(msgIds);
            ids.removeAll(toAllIds);
            // With a user, receiver rows are deleted without a history copy; without one, they are
            // copied to history first. Each removed receiver adds its message id, so with a user
            // the result lists only the messages where that user had a row.
            for (DynamicObject receiver : moveMessageReceiver(ids, userId, userId == null)) {
                deletedIds.add(receiver.getLong("messageid"));
            }
            if (!toAllIds.isEmpty()) {
                // The receivers of to-all messages (every user) are moved through the business queue.
                MessageBussinessInfo info = new MessageBussinessInfo();
                info.setType(MessageBussinessInfo.Type.ASYNCMOVERECEIVERWHENDELETEMSG.getNumber());
                info.setData(toAllIds);
                MessageBussinessPublishUtil.publishBizMessage(info);
            }
        }
        // Success is true in every returned case; a failing statement throws instead of returning.
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("deletedMsgIds", new ArrayList<>(deletedIds));
        return result;
    }

    /**
     * Removes the receiver rows of the messages (only the user's when userId is given), copying
     * them to the history tables first when toHistory is set; returns the removed receivers.
     */
    public static DynamicObject[] moveMessageReceiver(List<Long> msgIds, Long userId, boolean toHistory) {
        if (msgIds == null || msgIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // With a user, both the message filter and the receiver filter apply.
        QFilter byMessage = new QFilter("messageid", "in", msgIds);
        QFilter[] filters = userId == null ? new QFilter[]{byMessage}
                : new QFilter[]{byMessage, new QFilter("receiverid", "=", userId)};
        // The receivers are loaded before deletion, so the caller gets them back after their rows
        // are gone.
        DynamicObject[] receivers = BusinessDataServiceHelper.load(RECEIVER_ENTITY,
                "id,messageid,receiverid,readstate,type,toall", filters);
        // Nothing is moved when no receiver row matched.
        if (receivers.length > 0) {
            List<Object> params = new ArrayList<>(msgIds);
            String where = " where fmessageid in (" + WfUtils.getQuestionMarkList(msgIds.size()) + ")";
            if (userId != null) {
                where += " and freceiverid = ?";
                params.add(userId);
            }
            // The language rows are selected through a subquery on t_wf_msgreceiver, so they must
            // move before the receiver rows; both statements take the same parameters because
            // their where parts have the same ? marks.
            moveRows("t_wf_msgreceiver_l", "t_wf_himsgreceiver_l",
                    " where fid in (select fid from t_wf_msgreceiver" + where + ")", params.toArray(), toHistory);
            moveRows("t_wf_msgreceiver", "t_wf_himsgreceiver", where, params.toArray(), toHistory);
        }
        return receivers;
    }

    /** A wf_msg_message data object as a MessageInfo; the fconfig JSON becomes its params. */
    public static MessageInfo db2MessageInfoConverter(DynamicObject message) {
        MessageInfo info = new MessageInfo();
        info.setId(message.getLong("id"));
        info.setMessageTitle(message.getLocaleString("title"));
        info.setMessageContent(message.getLocaleString("content"));
        info.setMessageTag(message.getLocaleString("tag"));
        info.setMessageSenderName(message.getLocaleString("sendername"));
        // The type is stored as a msg_type id and is loaded to get its number; a missing type
        // gives a null type.
        DynamicObject type = BusinessDataServiceHelper.loadSingle(message.get("type"), "msg_type", "number");
        info.setType(type == null ? null : type.getString("number"));
        info.setNotifyType(message.getString("channels"));
        info.setContentUrl(message.getString("contenturl"));
        info.setMobContentUrl(message.getString("mobcontenturl"));
        info.setEntityNumber(message.getString("entitynumber"));
        info.setBizDataId(message.getString("bizdataid"));
        info.setTplScene(message.getString("tplscene"));
        info.setSenderId(message.get("sender") == null ? null : message.getLong("sender"));
        info.setSource(message.getString("source"));
        // toall may come back as a boolean or as the text "1"; both count as true.
        info.setToAll(Boolean.TRUE.equals(message.get("toall")) || "1".equals(message.getString("toall")));
        String config = message.getString("config");
        // A blank config leaves params unset; otherwise the parsed JSON map is copied into a new
        // HashMap.
        if (StringUtils.isNotBlank(config)) {
            info.setParams(new HashMap<>(SerializationUtils.fromJsonString(config, Map.class)));
        }
        return info;
    }

    /**
     * The message-center list of the user: the fields of the query (wf_msg_message list fields and
     * receiver fields, "field alias" allowed), its filters and order, one page (limit 0 = all).
     */
    public static DynamicObjectCollection getMessageData(EntityQueryParams queryParams) {
        MainEntityQueryParams mainParams = queryParams.getMainEntityQueryParams();
        List<Object> params = new ArrayList<>();
        StringBuilder where = entityFilter(queryParams, params);
        // Blank query fields fall back to LEGACY_FIELDS; a blank orderBySql becomes createdate
        // desc in query.
        String fields = StringUtils.isBlank(mainParams.getQueryALLFields()) ? LEGACY_FIELDS
                : mainParams.getQueryALLFields();
        return query(fields, where, params, mainParams.getOrderBySql(), queryParams.getStart(),
                queryParams.getLimit());
    }

    /** Number of the rows that getMessageData(queryParams) lists, without paging. */
    public static long getMessageDataCount(EntityQueryParams queryParams) {
        // Reuses entityFilter, so the count and the list apply the same filters; order and paging
        // play no part.
        List<Object> params = new ArrayList<>();
        return count(entityFilter(queryParams, params), params);
    }

    private static StringBuilder entityFilter(EntityQueryParams queryParams, List<Object> params) {
        // Language and user come first, for the ? marks inside FROM; each filter's value follows
        // in list order.
        params.add(RequestContext.get().getLang().toString());
        params.add(queryParams.getUserId());
        StringBuilder where = new StringBuilder();
        List<QFilter> filters = queryParams.getMainEntityQueryParams().getQFilters();
        // A null filter list gives an empty where part, which lists all the user's rows.
        if (filters != null) {
            for (QFilter filter : filters) {
                appendFilter(where, params, filter);
            }
        }
        return where;
    }

    /**
     * One page (start = limit = 0: all) of the user's messages, optionally of one entity, type and
     * read state; filterSql holds extra SQL fragments with their parameters (see dealTags4Sql).
     */
    public static DynamicObjectCollection getMessageData(int start, int limit, String userId, String entityNumber,
            Long typeId, String readstate, Map<String, Map<String, List<Object>>> filterSql, String orderby) {
        StringBuilder where = new StringBuilder();
        // For example, entity number "X" and read state "read" add " and c.fentitynumber = ? and
        // c.freadstate = ?" with parameters [lang, user, "X", "read"].
        List<Object> params = legacyFilter(where, userId, entityNumber, typeId, readstate, filterSql);
        return query(LEGACY_FIELDS, where, params, orderby, start, limit);
    }

    public static long getMessageDataCount(String userId, String entityNumber, Long typeId, String readstate,
            Map<String, Map<String, List<Object>>> filterSql) {
        StringBuilder where = new StringBuilder();
        List<Object> params = legacyFilter(where, userId, entityNumber, typeId, readstate, filterSql);
        return count(where, params);
    }

    private static long count(CharSequence where, List<Object> params) {
        DataSet ds = DB.queryDataSet(ALGO_KEY, DBRoute.workflow, "select count(1) msgcount" + FROM + where,
                params.toArray());
        try {
            // An empty data set gives 0.
            Iterator<Row> rows = ds.iterator();
            return rows.hasNext() ? rows.next().getLong("msgcount") : 0L;
        } finally {
            ds.close();
        }
    }

    /** The latest SMS usage record (by licence end date); none gives 0 used. */
    public static SmsUsingQuantities getSmsUsingQuantitySummary() {
        // Only the newest record by permitEndDate is loaded; the 1 limits the load to one row.
        DynamicObject[] records = BusinessDataServiceHelper.load("wf_smsusingquantity", "id, smsNumber, permitEndDate",
                null, "permitEndDate desc", 1);
        if (records.length == 0) {
            return new SmsUsingQuantities(0L);
        }
        String smsNumber = records[0].getString("smsNumber");
        long used = 0L;
        try {
            // Values that start with SMS_PREFIX are decoded with Encrypters; other values are used
            // as stored.
            if (smsNumber != null && smsNumber.startsWith(SMS_PREFIX)) {
                smsNumber = Encrypters.decode(smsNumber);
            }
            // A blank value gives 0; otherwise the trimmed text is parsed as a long.
            used = StringUtils.isBlank(smsNumber) ? 0L : Long.parseLong(smsNumber.trim());
        } catch (Exception e) {
            logger.warn("getSmsUsingQuantitySummary: the stored SMS number cannot be read: " + e.getMessage());
        }
        return new SmsUsingQuantities(used);
    }

    private static List<Object> legacyFilter(StringBuilder where, String userId, String entityNumber, Long typeId,
            String readstate, Map<String, Map<String, List<Object>>> filterSql) {
        List<Object> params = new ArrayList<>();
        params.add(RequestContext.get().getLang().toString());
        // userId must be numeric text; null or any other text throws NumberFormatException.
        params.add(Long.valueOf(userId));
        // The entity number is an exact match on this path, not a prefix or contains match.
        if (StringUtils.isNotBlank(entityNumber)) {
            where.append(" and c.fentitynumber = ?");
            params.add(entityNumber);
        }
        if (typeId != null) {
            where.append(" and c.ftype = ?");
            params.add(typeId);
        }
        if (READ.equals(readstate) || UNREAD.equals(readstate)) {
            where.append(" and c.freadstate = ?");
            params.add(readstate);
        }
        // Each fragment key is SQL text appended as is after a space, and its value list supplies
        // the parameters for the ? marks in that key, in map iteration order.
        if (filterSql != null) {
            for (Map<String, List<Object>> fragments : filterSql.values()) {
                for (Map.Entry<String, List<Object>> fragment : fragments.entrySet()) {
                    where.append(' ').append(fragment.getKey());
                    params.addAll(fragment.getValue());
                }
            }
        }
        return params;
    }

    private static DynamicObjectCollection query(String fields, CharSequence where, List<Object> params,
            String orderBy, int start, int limit) {
        StringBuilder sql = new StringBuilder("select ");
        // For example, start 20 and limit 10 select top 30 rows, and the ORM conversion returns
        // the 10 rows from index 20. A limit of 0 or less reads every row and ignores start.
        if (limit > 0) {
            sql.append("top ").append(start + limit).append(' ');
        }
        String sep = "";
        // Each item is "name" or "name alias"; the alias defaults to the text after the last dot.
        // For example, "c.freadstate" gets alias freadstate, and "messageid id" becomes
        // c.fmessageid id.
        for (String item : fields.split(",")) {
            String[] words = item.trim().split("\\s+");
            // Empty items, such as the one between two adjacent commas, are skipped.
            if (!words[0].isEmpty()) {
                String alias = words.length > 1 ? words[1] : words[0].substring(words[0].lastIndexOf('.') + 1);
                if (!alias.matches(NAME)) {
                    throw new IllegalArgumentException("invalid alias: " + alias);
                }
                sql.append(sep).append(column(words[0])).append(' ').append(alias);
                sep = ", ";
            }
        }
        sql.append(FROM).append(where).append(" order by ");
        sep = "";
        // A blank order gives c.fcreatedate desc; any word after the column other than desc, or
        // none, sorts ascending.
        for (String item : StringUtils.isBlank(orderBy) ? new String[]{"createdate desc"} : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            sql.append(sep).append(column(words[0])).append(desc ? " desc" : "");
            sep = ", ";
        }
        DataSet ds = DB.queryDataSet(ALGO_KEY, DBRoute.workflow, sql.toString(), params.toArray());
        try {
            return limit > 0 ? ORM.create().toPlainDynamicObjectCollection(ds, start, limit)
                    : ORM.create().toPlainDynamicObjectCollection(ds);
        } finally {
            ds.close();
        }
    }

    private static void appendFilter(StringBuilder where, List<Object> params, QFilter filter) {
        // Only = and like are accepted, ignoring case and surrounding spaces; any other compare
        // throws before the SQL is run.
        String cp = filter.getCP().trim().toLowerCase();
        if (!COMPARES.contains(cp)) {
            throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
        where.append(" and ").append(column(filter.getProperty())).append(' ').append(cp).append(" ?");
        // The value is bound as given, so a like pattern must carry its own % marks, as
        // buildQFilters adds them.
        params.add(filter.getValue());
    }

    /** The column of a field: c/a/b by LANG_FIELDS and MESSAGE_FIELDS; "alias.column" is kept. */
    private static String column(String field) {
        // For example, "title" becomes b.ftitle, "contenturl" becomes a.fcontenturl and
        // "readstate" becomes c.freadstate; "x.y" passes unchanged and "a;b" throws.
        if (!field.matches(NAME + "(\\." + NAME + ")?")) {
            throw new IllegalArgumentException("invalid field: " + field);
        }
        if (field.contains(".")) {
            return field;
        }
        // The name is lowercased before the lookup, so "Title" also maps to b.ftitle.
        String name = field.toLowerCase();
        String alias = LANG_FIELDS.contains(name) ? "b" : MESSAGE_FIELDS.contains(name) ? "a" : "c";
        return alias + ".f" + name;
    }

    /** Copies the rows to the history table (when toHistory), then deletes them. */
    private static void moveRows(String table, String historyTable, String where, Object[] params,
            boolean toHistory) {
        if (toHistory) {
            // insert ... select * copies columns by position, so each history table must have the
            // same columns, in the same order, as its source table.
            execute("insert into " + historyTable + " select * from " + table + where, params);
        }
        // The delete runs whether or not a copy was made.
        execute("delete from " + table + where, params);
    }

    private static List<Long> receiverIds(MessageInfo message) {
        Set<Long> ids = new LinkedHashSet<>();
        // A to-all message ignores getUserIds and takes every bos_user id.
        if (message.isToAll()) {
            for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id", null)) {
                ids.add(user.getLong("id"));
            }
        } else if (message.getUserIds() != null) {
            ids.addAll(message.getUserIds());
            // A null entry in the user list is dropped; a null list gives no receivers, and the
            // message is then saved without receiver rows.
            ids.remove(null);
        }
        return new ArrayList<>(ids);
    }

    /** The text of a multi-language value in the language (else its default text), or the fallback. */
    private static String text(Object value, String fallback, String lang) {
        if (value instanceof ILocaleString) {
            ILocaleString texts = (ILocaleString) value;
            // A blank text in the language falls back to the locale string's default value, and a
            // blank there falls back to the plain text.
            String text = StringUtils.isNotBlank(texts.get(lang)) ? texts.get(lang) : texts.getLocaleValue();
            if (StringUtils.isNotBlank(text)) {
                return text;
            }
        }
        return fallback;
    }

    private static String cut(String text, int length) {
        // Null and short texts pass unchanged; a 1200-character title keeps its first 1000
        // characters.
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }

    private static Long toLong(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
    }

    private static void execute(String sql, Object... params) {
        // Every statement runs on the workflow route with bound parameters.
        DB.execute(DBRoute.workflow, sql, params);
    }
}
