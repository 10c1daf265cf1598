/*
 * Test form that drives the message center's task calls from manual input. registerListener wires
 * four buttons and sets externalUserType to all on the two user lookups. click routes the pressed
 * key to a builder that reads form fields, turns them into ids, maps or a TaskEntityInfo, and
 * calls a new MessageCenterServiceImpl. Each builder returns the service's result map. Its
 * "success" flag chooses between a success notice showing "data" and an error notice showing
 * "description".
 */
package kd.bos.workflow.message.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

/**
 * 
 * <p>流程消息对流程任务接口的单元测试
 *
 */
public class TaskModelApiTestPlugin extends AbstractFormPlugin {

	/**
	 * Button keys, matched case-insensitively in click; registerListener registers the same four
	 * keys as literals.
	 */
	private static final String BTN_CREATE = "create";
	private static final String BTN_DELETE = "delete";
	private static final String BTN_UPDATE = "update";
	private static final String BTN_COMPLATE = "complate";

	@Override
	public void registerListener(EventObject e) {

		this.addClickListeners(new String[] { "create", "delete", "update", "complate" });
		
        BasedataEdit starterUserF7 = this.getControl("starterid");
        // Passes externalUserType=all to the lookup form opened from the starter field; the
        // participant field below gets the same parameter.
        starterUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
        	FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
        	parameter.setCustomParam("externalUserType", "all");
        });
        
        BasedataEdit participantF7 = this.getControl("participantinfo");
        participantF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
        	FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
        	parameter.setCustomParam("externalUserType", "all");
        });
	}

	@Override
	public void afterCreateNewData(EventObject e) {

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		final Control source = (Control) evt.getSource();
		String btnKey = source.getKey();

		// Any exception from parsing input or from the service is caught here, and its stack trace
		// is shown as the error notice. A NumberFormatException for a non-numeric id is one
		// example.
		try {
			Map<String, Object> res = new HashMap<>();
			if (BTN_CREATE.equalsIgnoreCase(btnKey)) {
				res = createTask();
			} else if (BTN_DELETE.equalsIgnoreCase(btnKey)) {
				res = deleteTasks();
			} else if (BTN_UPDATE.equalsIgnoreCase(btnKey)) {
				res = updateParticipants();
			} else if (BTN_COMPLATE.equalsIgnoreCase(btnKey)) {
				res = complateTasks();
			}

			if ((boolean) res.get("success")) {
				this.getView()
						.showSuccessNotification(String.format("invoke task api successfully and %s", res.get("data")));
			} else {
				this.getView().showErrorNotification((String) res.get("description"));
			}
		} catch (Exception e) {
			this.getView().showErrorNotification(WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 删除消息中心待办任务
	 */
	private Map<String, Object> deleteTasks() {

		// The ids arrive as one comma-separated string, so "11,12" becomes [11, 12]. An empty
		// value sends an empty list to batchDeleteTasks.
		String taskIdStr = (String) this.getModel().getValue("taskids_delete");
		List<Long> taskIds = new ArrayList<>();
		if (!WfUtils.isEmpty(taskIdStr)) {
			String[] tIds = taskIdStr.split(",");
			for (String tID : tIds) {
				taskIds.add(Long.valueOf(Long.parseLong(tID)));
			}
		}

		MessageCenterServiceImpl messageCenterServiceImpl = new MessageCenterServiceImpl();
		return messageCenterServiceImpl.batchDeleteTasks(taskIds);
	}

	/**
	 * 更新消息中心待办任务参与者
	 */
	private Map<String, Object> updateParticipants() {
		// Unlike the user ids, the task id is parsed without an emptiness check, so a blank task
		// id fails in parseLong and is reported through the catch in click.
		String taskId = (String) this.getModel().getValue("taskid");

		String userIdStr = (String) this.getModel().getValue("userids");
		List<Long> userIds = new ArrayList<>();
		if (!WfUtils.isEmpty(userIdStr)) {
			String[] tIds = userIdStr.split(",");
			for (String tID : tIds) {
				userIds.add(Long.valueOf(Long.parseLong(tID)));
			}
		}

		MessageCenterServiceImpl messageCenterServiceImpl = new MessageCenterServiceImpl();
		return messageCenterServiceImpl.updateTaskParticipant(Long.parseLong(taskId), userIds);
	}

	/**
	 * 办理消息中心待办任务
	 */
	private Map<String, Object> complateTasks() {
		// Completion reads its task ids from taskids1, split on commas the same way as the delete
		// ids.
		String taskIdStr = (String) this.getModel().getValue("taskids1");
		List<Long> taskIds = new ArrayList<>();
		if (!WfUtils.isEmpty(taskIdStr)) {
			String[] tIds = taskIdStr.split(",");
			for (String tID : tIds) {
				taskIds.add(Long.valueOf(Long.parseLong(tID)));
			}
		}

		String userId = (String) this.getModel().getValue("userid");
		Object op = this.getModel().getValue("opinion");
		ILocaleString opinion = null;
		// The opinion stays null when the field is empty; otherwise the form's localized value is
		// passed through.
		if (op != null) {
			opinion = (ILocaleString) op;
		}

		String param = (String) this.getModel().getValue("variables");
		// The variables field holds JSON object text, which is converted to a plain map and passed
		// as the last argument of batchComplateTasks.
		JSONObject bodyJson = JSONObject.parseObject(param);
		Map<String, Object> m = JSON.toJavaObject(bodyJson, Map.class);

		MessageCenterServiceImpl messageCenterServiceImpl = new MessageCenterServiceImpl();
		return messageCenterServiceImpl.batchComplateTasks(taskIds, Long.parseLong(userId), opinion, m);
	}

	/**
	 * 创建待办
	 */
	private Map<String, Object> createTask() {
		// 任务名称
		ILocaleString name = (ILocaleString) this.getModel().getValue("name");
		// 消息主题
		ILocaleString subject = (ILocaleString) this.getModel().getValue("subject");
		// 待办内容
		ILocaleString description = (ILocaleString) this.getModel().getValue("description");
		// 截止日期
		String endType = (String) this.getModel().getValue("endtype");
		Date dueDate = null;
		// 待办类别
		String taskCategory = (String) this.getModel().getValue("category");
		// 表单key
		String formKey = (String) this.getModel().getValue("formkey");
		// 移动端表单key
		String mobileFormKey = (String) this.getModel().getValue("mobileformkey");
		// 是否显示
		boolean display = (boolean) this.getModel().getValue("display");
		// 发送者
		Long starterId = 0L;
		// Without a selected starter, the starter id sent to the service stays 0.
		DynamicObject starter = (DynamicObject) this.getModel().getValue("starterid");
		if (starter != null) {
			starterId = (Long) starter.getPkValue();
		}
		// 业务主键
		String businessKey = (String) this.getModel().getValue("businesskey");
		// 单据编号
		String billNo = (String) this.getModel().getValue("billno");
		// 单据实体标识
		String entitynumber = "";
		// Uses the number field of the selected entity, or an empty string when none is chosen.
		DynamicObject entity = (DynamicObject) this.getModel().getValue("entitynumber");
		if (entity != null) {
			entitynumber = entity.getString("number");
		}
		// 电脑办理页面
		String processingPage = (String) this.getModel().getValue("processingpage");
		// 移动办理页面
		String processingMobilePage = (String) this.getModel().getValue("processingMobilePage");

		// 数据操作权限
		String validate = (String) this.getModel().getValue("validate");
		JSONObject json = JSON.parseObject(validate);
		// Fixes the key set and order to type, microservice, value, each defaulting to an empty
		// string. A non-empty validate JSON overwrites all three and ignores any other keys. For
		// example, {"type":"op","value":"save"} gives type op, microservice null and value save.
		Map<String, Object> validateOperation = new LinkedHashMap<String, Object>();
		validateOperation.put("type", "");
		validateOperation.put("microservice", "");
		validateOperation.put("value", "");
		if (json != null && json.size() > 0) {
			Set<Map.Entry<String, Object>> entrys = validateOperation.entrySet();
			for (Map.Entry<String, Object> entry : entrys) {
				validateOperation.put(entry.getKey(), json.get(entry.getKey()));
			}
		}

		// 参与者
		DynamicObjectCollection partInfos = (DynamicObjectCollection) this.getModel().getValue("ParticipantInfo");
		List<ParticipantInfo> participantInfos = new ArrayList<ParticipantInfo>();
		// Each participant row holds a base data reference under fbasedataid, and its id becomes
		// one ParticipantInfo.
		if (partInfos.size() > 0) {
			for (DynamicObject partInfo : partInfos) {
				Long userId = partInfo.getDynamicObject("fbasedataid").getLong("id");
				participantInfos.add(new ParticipantInfo(userId));
			}
		}

		TaskEntityInfo taskEntityInfo = new TaskEntityInfo();
		// Builds new LocaleString objects from each localized value instead of passing the form's
		// own objects to the task.
		taskEntityInfo.setName(new LocaleString(name.getLocaleValue()));
		taskEntityInfo.setSubject(new LocaleString(subject.getLocaleValue()));
		taskEntityInfo.setDescription(new LocaleString(description.getLocaleValue()));
		taskEntityInfo.setEndType(endType);
		taskEntityInfo.setDueDate(dueDate);
		taskEntityInfo.setCategory(taskCategory);
		taskEntityInfo.setFormKey(formKey);
		taskEntityInfo.setMobileFormKey(mobileFormKey);
		taskEntityInfo.setDisplay(display);
		taskEntityInfo.setStarterId(starterId);
		taskEntityInfo.setBusinessKey(businessKey);
		taskEntityInfo.setBillNo(billNo);
		taskEntityInfo.setEntityNumber(entitynumber);
		taskEntityInfo.setProcessingPage(processingPage);
		taskEntityInfo.setProcessingMobilePage(processingMobilePage);
		// The permission JSON is attached only when its value entry is non-blank, so the default
		// map of empty strings is never sent.
		if (StringUtils.isNotBlank(validateOperation.get("value"))) {
			taskEntityInfo.setValidateOperation(SerializationUtils.toJsonString(validateOperation));
		}
		taskEntityInfo.setParticipantInfos(participantInfos);

		MessageCenterServiceImpl messageCenterServiceImpl = new MessageCenterServiceImpl();
		return messageCenterServiceImpl.createTask(taskEntityInfo);
	}
}
