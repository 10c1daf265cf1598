package kd.bos.workflow.message.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * List fields ({fieldName, fieldKey}), category menu and saved filter schemes of the
 * message-center lists. Task field keys are the columns the task service returns; message field
 * keys are the columns the new message API commands return.
 */
public class DynamicFieldsService {

    private static final String PROJECT = "bos-wf-message";
    private static final String TASK_FIELDS = "id,name,subject,description,category,starterid,entitynumber,"
            + "businesskey,billno,formkey,mobileformkey,processingpage,processingmobilepage,endtype,state,"
            + "createdate,enddate";
    private static final String MESSAGE_FIELDS = "id,title,content_summary,type,sender,createdate,readstate,"
            + "entitynumber,bizdataid,source";
    /**
     * Pairs of {field key, default name}. The key is also the resource id suffix
     * "DynamicFieldsService_" + key, so renaming a key drops its translations.
     */
    private static final String[][] NAMES = {{"id", "ID"}, {"name", "名称"}, {"subject", "主题"},
            {"description", "描述"}, {"category", "分类"}, {"starterid", "发起人"}, {"entitynumber", "业务对象"},
            {"businesskey", "业务主键"}, {"billno", "单据编号"}, {"formkey", "表单"}, {"mobileformkey", "移动表单"},
            {"processingpage", "处理页面"}, {"processingmobilepage", "移动处理页面"}, {"endtype", "结束方式"},
            {"state", "状态"}, {"createdate", "创建时间"}, {"enddate", "结束时间"}, {"readtime", "阅读时间"},
            {"opinion", "处理意见"}, {"title", "标题"}, {"content_summary", "内容摘要"}, {"type", "消息类型"},
            {"sender", "发送人"}, {"readstate", "阅读状态"}, {"bizdataid", "业务数据"}, {"source", "来源"}};
    /**
     * Pairs of {query type, default name}; the query type serves as both id and number of the menu
     * item.
     */
    private static final String[][] TASK_MENU = {{"toHandle", "待办任务"}, {"handled", "已办任务"},
            {"toApply", "在办申请"}, {"applyed", "已办申请"}, {"transferToHandle", "转交待办"},
            {"transferHandled", "转交已办"}, {"delegateToHandle", "委托待办"}, {"delegateHandled", "委托已办"}};

    public static DynamicFieldsService create() {
        return new DynamicFieldsService();
    }

    /**
     * type is null, "transfer" or "delegate"; the three lists show the same columns.
     */
    public List<String[]> getToHandleTaskListFislds(String type) {
        // type is not used, so all three lists get the same columns.
        return fields(TASK_FIELDS + ",readtime");
    }

    public List<String[]> getHandleTaskListFislds(String type) {
        // Handled lists show the processing opinion as well as the read time.
        return fields(TASK_FIELDS + ",readtime,opinion");
    }

    public List<String[]> getExecutionListFislds() {
        return fields(TASK_FIELDS);
    }

    public List<String[]> getHistoricProcessInstanceListFislds() {
        return fields(TASK_FIELDS);
    }

    public List<String[]> getMessageListFislds() {
        return fields(MESSAGE_FIELDS);
    }

    /**
     * The task categories, then one item per message type outside the task category. Each item
     * has id (query type or message type id), number, name and category ("task" or "message").
     */
    public List<Map<String, Object>> getTaskAndMessageMenu() {
        List<Map<String, Object>> menu = new ArrayList<>();
        for (String[] task : TASK_MENU) {
            menu.add(menuItem(task[0], task[0], name(task[0], task[1]), "task"));
        }
        // A null filter loads every message type.
        DynamicObject[] msgTypes = BusinessDataServiceHelper.load("msg_type", "id, number, name, category", null);
        if (msgTypes != null) {
            String lang = RequestContext.get().getLang().toString();
            for (DynamicObject msgType : msgTypes) {
                // Types of category "task" are left out because TASK_MENU already lists the task
                // queries.
                if (!"task".equals(msgType.get("category"))) {
                    menu.add(menuItem(msgType.getString("id"), msgType.getString("number"),
                            msgType.getLocaleString("name").get(lang), "message"));
                }
            }
        }
        return menu;
    }

    /**
     * The current user's saved filter schemes of a list form (the platform's store of saved list
     * filter schemes), each with id, name, formId, isDefault and its filter. None saved gives an
     * empty list.
     */
    public List<Map<String, Object>> getListFilterScheme(String formId) {
        List<Map<String, Object>> schemes = new ArrayList<>();
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet("DynamicFieldsService.getListFilterScheme", DBRoute.workflow,
                "select fid, fname, fisdefault, ffilter from t_frm_filterscheme where fformid = ? and fuserid = ?"
                        + " order by fid", formId, RequestContext.get().getCurrUserId())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> scheme = new HashMap<>(8);
                scheme.put("id", row.getLong("fid"));
                scheme.put("name", row.getString("fname"));
                scheme.put("formId", formId);
                // Only the text "1" marks the default scheme; null or any other value gives false.
                scheme.put("isDefault", "1".equals(row.getString("fisdefault")));
                scheme.put("filter", row.getString("ffilter"));
                schemes.add(scheme);
            }
        }
        return schemes;
    }

    /**
     * Output follows the order of keys, not of NAMES, and a key missing from NAMES is dropped.
     * Example: "id,readtime" gives [[localised "id" name, "id"], [localised "readtime" name,
     * "readtime"]].
     */
    private List<String[]> fields(String keys) {
        List<String[]> fields = new ArrayList<>();
        for (String key : keys.split(",")) {
            for (String[] name : NAMES) {
                if (name[0].equals(key)) {
                    fields.add(new String[]{name(key, name[1]), key});
                }
            }
        }
        return fields;
    }

    /**
     * The name in the current language; text is the fallback when no resource exists.
     */
    private String name(String key, String text) {
        return ResManager.loadKDString(text, "DynamicFieldsService_" + key, PROJECT, new Object[0]);
    }

    private Map<String, Object> menuItem(String id, String number, String name, String category) {
        Map<String, Object> item = new HashMap<>(4);
        item.put("id", id);
        item.put("number", number);
        item.put("name", name);
        item.put("category", category);
        return item;
    }
}
