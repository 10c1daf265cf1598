package kd.bos.workflow.message.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * List fields ({fieldName, fieldKey}), category menu and filter schemes of the message-center
 * lists. Task field keys are the columns the task service returns; message field keys are the
 * columns the new message API commands return.
 */
public class DynamicFieldsService {

    private static final String PROJECT = "bos-wf-message";
    private static final String TASK_FIELDS = "id,name,subject,description,category,starterid,entitynumber,"
            + "businesskey,billno,formkey,mobileformkey,processingpage,processingmobilepage,endtype,state,"
            + "createdate,enddate";
    private static final String MESSAGE_FIELDS = "id,title,content_summary,type,sender,createdate,readstate,"
            + "entitynumber,bizdataid,source";
    private static final String[][] NAMES = {{"id", "ID"}, {"name", "名称"}, {"subject", "主题"},
            {"description", "描述"}, {"category", "分类"}, {"starterid", "发起人"}, {"entitynumber", "业务对象"},
            {"businesskey", "业务主键"}, {"billno", "单据编号"}, {"formkey", "表单"}, {"mobileformkey", "移动表单"},
            {"processingpage", "处理页面"}, {"processingmobilepage", "移动处理页面"}, {"endtype", "结束方式"},
            {"state", "状态"}, {"createdate", "创建时间"}, {"enddate", "结束时间"}, {"readtime", "阅读时间"},
            {"opinion", "处理意见"}, {"title", "标题"}, {"content_summary", "内容摘要"}, {"type", "消息类型"},
            {"sender", "发送人"}, {"readstate", "阅读状态"}, {"bizdataid", "业务数据"}, {"source", "来源"}};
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
        return fields(TASK_FIELDS + ",readtime");
    }

    public List<String[]> getHandleTaskListFislds(String type) {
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
        DynamicObject[] msgTypes = BusinessDataServiceHelper.load("msg_type", "id, number, name, category", null);
        if (msgTypes != null) {
            String lang = RequestContext.get().getLang().toString();
            for (DynamicObject msgType : msgTypes) {
                if (!"task".equals(msgType.get("category"))) {
                    menu.add(menuItem(msgType.getString("id"), msgType.getString("number"),
                            msgType.getLocaleString("name").get(lang), "message"));
                }
            }
        }
        return menu;
    }

    /**
     * Filter schemes of a message-center list form: "all" (no filter) and, for messages, "unread"
     * and "read" (filter on readstate). Each scheme lists the fields of the form that can be
     * filtered on. An unknown form has no scheme.
     */
    public List<Map<String, Object>> getListFilterScheme(String formId) {
        List<String[]> fields;
        if ("wf_task".equals(formId)) {
            fields = getToHandleTaskListFislds(null);
        } else if ("wf_hitaskinst".equals(formId)) {
            fields = getHandleTaskListFislds(null);
        } else if ("wf_execution_tc".equals(formId)) {
            fields = getExecutionListFislds();
        } else if ("wf_hiprocinst".equals(formId)) {
            fields = getHistoricProcessInstanceListFislds();
        } else if ("wf_msg_message".equals(formId)) {
            fields = getMessageListFislds();
        } else {
            return Collections.emptyList();
        }
        List<Map<String, String>> fieldList = new ArrayList<>(fields.size());
        for (String[] field : fields) {
            Map<String, String> map = new HashMap<>(2);
            map.put("fieldName", field[0]);
            map.put("fieldKey", field[1]);
            fieldList.add(map);
        }
        List<Map<String, Object>> schemes = new ArrayList<>();
        schemes.add(scheme("all", name("scheme_all", "全部"), formId, null, fieldList));
        if ("wf_msg_message".equals(formId)) {
            schemes.add(scheme("unread", name("scheme_unread", "未读"), formId, "unread", fieldList));
            schemes.add(scheme("read", name("scheme_read", "已读"), formId, "read", fieldList));
        }
        return schemes;
    }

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

    private Map<String, Object> scheme(String id, String name, String formId, String readState,
                                       List<Map<String, String>> fields) {
        Map<String, Object> scheme = new HashMap<>(8);
        scheme.put("id", id);
        scheme.put("name", name);
        scheme.put("formId", formId);
        scheme.put("isDefault", "all".equals(id));
        Map<String, String> filter = new HashMap<>(1);
        if (readState != null) {
            filter.put("readstate", readState);
        }
        scheme.put("filter", filter);
        scheme.put("fields", fields);
        return scheme;
    }
}
