/* Stand-in for the platform: task engine keeping tasks and participants in t_wf_task / t_wf_participant / t_wf_hiparticipant. */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class TaskService {

    public static final String RUNNING = "running";
    public static final String COMPLETED = "completed";

    private static final String[] TASK_KEYS = {"id", "name", "subject", "description", "category", "starterid",
            "entitynumber", "businesskey", "billno", "formkey", "mobileformkey", "processingpage",
            "processingmobilepage", "endtype", "state", "createdate", "enddate"};
    private static final String PART = " from t_wf_participant p inner join t_wf_task t on t.fid = p.ftaskid"
            + " where p.fuserid = ?";
    private static final String HIPART = " from t_wf_hiparticipant p inner join t_wf_task t on t.fid = p.ftaskid"
            + " where p.fuserid = ?";

    public Map<String, Object> createTask(TaskEntityInfo info) {
        long taskId = DBServiceHelper.genGlobalLongId();
        exec("insert into t_wf_task (fid, fname, fsubject, fdescription, fcategory, fstarterid, fentitynumber,"
                + " fbusinesskey, fbillno, fformkey, fmobileformkey, fprocessingpage, fprocessingmobilepage, fendtype,"
                + " fstate, fcreatedate, fvalidateoperation, fduedate, fdisplay)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                taskId, text(info.getName()), text(info.getSubject()), text(info.getDescription()),
                info.getCategory(), info.getStarterId(), info.getEntityNumber(), info.getBusinessKey(),
                info.getBillNo(), info.getFormKey(), info.getMobileFormKey(), info.getProcessingPage(),
                info.getProcessingMobilePage(), info.getEndType(), RUNNING, new Date(), info.getValidateOperation(),
                info.getDueDate(), info.isDisplay());
        List<Long> userIds = new ArrayList<>();
        for (ParticipantInfo p : info.getParticipantInfos()) {
            userIds.add(p.getUserId());
        }
        addParticipants(taskId, userIds, "");
        Map<String, Object> result = CustomTaskUtils.getResult(true, "create task success", taskId);
        result.put("taskId", taskId);
        return result;
    }

    /** Returns "" when every task was completed for the user, otherwise the failure details. */
    public String batchCompleteCustomTask(List<Long> taskIds, Long userId, ILocaleString opinion, Boolean b,
                                          Map<String, Object> variables) {
        StringBuilder errors = new StringBuilder();
        for (Long taskId : taskIds) {
            String error = complete(taskId, userId, text(opinion));
            if (error != null) {
                errors.append(errors.length() > 0 ? "; " : "").append(error);
            }
        }
        return errors.toString();
    }

    /** Replaces the participants of a running task; the result holds "details" on failure. */
    public Map<String, String> adminTransferTasks(String taskId, String userIds, ILocaleString opinion, boolean b) {
        Map<String, String> result = new HashMap<>();
        long id = Long.parseLong(taskId.trim());
        List<Long> users = new ArrayList<>();
        for (String u : userIds == null ? new String[0] : userIds.split(",")) {
            if (!u.trim().isEmpty()) {
                users.add(Long.parseLong(u.trim()));
            }
        }
        String state = state(id);
        if (!RUNNING.equals(state)) {
            result.put("details", "task " + taskId + (state == null ? " does not exist" : " is " + state));
        } else if (users.isEmpty()) {
            result.put("details", "no user to transfer task " + taskId + " to");
        } else {
            for (Map<String, Object> row : rows("select fuserid from t_wf_participant where ftaskid = ?",
                    new String[]{"fuserid"}, id)) {
                long current = ((Number) row.get("fuserid")).longValue();
                if (!users.contains(current)) {
                    moveToHistory(id, current, text(opinion), "transfer");
                }
            }
            addParticipants(id, users, "transfer");
        }
        return result;
    }

    public Map<String, Object> batchDeleteTasks(List<Long> taskIds) {
        List<Long> missing = new ArrayList<>();
        for (Long taskId : taskIds) {
            if (state(taskId) == null) {
                missing.add(taskId);
                continue;
            }
            exec("delete from t_wf_participant where ftaskid = ?", taskId);
            exec("delete from t_wf_hiparticipant where ftaskid = ?", taskId);
            exec("delete from t_wf_task where fid = ?", taskId);
        }
        return missing.isEmpty() ? CustomTaskUtils.getResult(true, "delete tasks success", taskIds.size())
                : CustomTaskUtils.getResult(false, "tasks not found: " + missing, taskIds.size() - missing.size());
    }

    /** Data shape: {data: list of row maps (TASK_KEYS plus readtime / opinion), count: total rows}. */
    public Map<String, Object> getMessageCenterDatas(String type, MessageCenterParams params) {
        List<String> keys = new ArrayList<>(List.of(TASK_KEYS));
        String from = from(type);
        String select = "t.fid id, t.fname name, t.fsubject subject, t.fdescription description, t.fcategory category,"
                + " t.fstarterid starterid, t.fentitynumber entitynumber, t.fbusinesskey businesskey, t.fbillno billno,"
                + " t.fformkey formkey, t.fmobileformkey mobileformkey, t.fprocessingpage processingpage,"
                + " t.fprocessingmobilepage processingmobilepage, t.fendtype endtype, t.fstate state,"
                + " t.fcreatedate createdate, t.fenddate enddate";
        if (from.contains("p.fuserid")) {
            select += ", p.freadtime readtime";
            keys.add("readtime");
        }
        if (from.contains("t_wf_hiparticipant")) {
            select += ", p.fopinion opinion";
            keys.add("opinion");
        }
        String sql = "select " + select + from + " order by t.fcreatedate desc, t.fid desc";
        if (params.getLimit() > 0) {
            sql += " limit " + params.getLimit() + " offset " + Math.max(0, params.getStart());
        }
        List<Map<String, Object>> data = rows(sql, keys.toArray(new String[0]), userId(params));
        if (params.getListFields() != null) {
            Set<String> wanted = new HashSet<>();
            wanted.add("id");
            for (String field : params.getListFields()) {
                wanted.add(field);
            }
            for (Map<String, Object> row : data) {
                row.keySet().retainAll(wanted);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("count", getMessageCenterDataCount(type, params));
        return result;
    }

    public Long getMessageCenterDataCount(String type, MessageCenterParams params) {
        return count("select count(1) cnt" + from(type), userId(params));
    }

    /** Moves the user's participant row to the history and completes the task when its end type allows. */
    public static String complete(long taskId, long userId, String opinion) {
        String state = state(taskId);
        if (!RUNNING.equals(state)) {
            return "task " + taskId + (state == null ? " does not exist" : " is " + state);
        }
        if (!moveToHistory(taskId, userId, opinion, null)) {
            return "user " + userId + " is not a participant of task " + taskId;
        }
        String endType = (String) rows("select fendtype from t_wf_task where fid = ?", new String[]{"fendtype"},
                taskId).get(0).get("fendtype");
        if (!"all".equals(endType) || count("select count(1) cnt from t_wf_participant where ftaskid = ?", taskId) == 0) {
            exec("delete from t_wf_participant where ftaskid = ?", taskId);
            exec("update t_wf_task set fstate = ?, fenddate = ? where fid = ?", COMPLETED, new Date(), taskId);
        }
        return null;
    }

    /** Adds the users not yet taking part in the task, marking their rows with the given type. */
    public static void addParticipants(long taskId, List<Long> userIds, String type) {
        for (Long userId : userIds) {
            if (count("select count(1) cnt from t_wf_participant where ftaskid = ? and fuserid = ?", taskId, userId) == 0) {
                exec("insert into t_wf_participant (fid, ftaskid, fuserid, fcreatedate, ftype) values (?, ?, ?, ?, ?)",
                        DBServiceHelper.genGlobalLongId(), taskId, userId, new Date(), type);
            }
        }
    }

    /** Moves the user's participant row to t_wf_hiparticipant (type null keeps the row's type); false if none. */
    public static boolean moveToHistory(long taskId, long userId, String opinion, String type) {
        List<Map<String, Object>> part = rows("select freadtime, ftype from t_wf_participant where ftaskid = ?"
                + " and fuserid = ?", new String[]{"freadtime", "ftype"}, taskId, userId);
        for (Map<String, Object> row : part) {
            exec("insert into t_wf_hiparticipant (fid, ftaskid, fuserid, freadtime, fcreatedate, ftype, fopinion)"
                    + " values (?, ?, ?, ?, ?, ?, ?)", DBServiceHelper.genGlobalLongId(), taskId, userId,
                    row.get("freadtime"), new Date(), type != null ? type : row.get("ftype"), opinion);
        }
        exec("delete from t_wf_participant where ftaskid = ? and fuserid = ?", taskId, userId);
        return !part.isEmpty();
    }

    public static String state(long taskId) {
        List<Map<String, Object>> task = rows("select fstate from t_wf_task where fid = ?", new String[]{"fstate"}, taskId);
        return task.isEmpty() ? null : (String) task.get(0).get("fstate");
    }

    public static String text(ILocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }

    private static String from(String type) {
        switch (type) {
            case "toHandle":
                return PART;
            case "transferToHandle":
                return PART + " and p.ftype = 'transfer'";
            case "delegateToHandle":
                return PART + " and p.ftype = 'delegate'";
            case "handled":
                return HIPART;
            case "transferHandled":
                return HIPART + " and p.ftype = 'transfer'";
            case "delegateHandled":
                return HIPART + " and p.ftype = 'delegate'";
            case "toApply":
                return " from t_wf_task t where t.fstarterid = ? and t.fstate = '" + RUNNING + "'";
            case "applyed":
                return " from t_wf_task t where t.fstarterid = ? and t.fstate = '" + COMPLETED + "'";
            default:
                throw new IllegalArgumentException("unknown task query type: " + type);
        }
    }

    private static long userId(MessageCenterParams params) {
        return params.getUserId() != null ? params.getUserId() : RequestContext.get().getCurrUserId();
    }

    private static long count(String sql, Object... params) {
        return ((Number) rows(sql, new String[]{"cnt"}, params).get(0).get("cnt")).longValue();
    }

    private static void exec(String sql, Object... params) {
        DB.execute(DBRoute.workflow, sql, params);
    }

    private static List<Map<String, Object>> rows(String sql, String[] keys, Object... params) {
        List<Map<String, Object>> list = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("wf.task", DBRoute.workflow, sql, params)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> map = new LinkedHashMap<>();
                for (String key : keys) {
                    map.put(key, row.get(key));
                }
                list.add(map);
            }
        }
        return list;
    }
}
