/*
 * Runs a command that lists messages for the message center view. execute copies the user, start
 * and limit from the ProcessDataEntityQueryParams into an EntityQueryParams for the message main
 * entity. It then fills the selected fields from the wf_msg_message list layout, the filters
 * through the parent class and the order from the requested sort, before
 * MessageOperateUtils.getMessageData runs the query. The returned rows get their readstate from
 * the readstate entry of the SQL filter map, or unread when they have none.
 */
package kd.bos.workflow.message.service.datequery.messsagecenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.message.service.util.MessageOperateUtils;

/**
 * In order to get the list of data for message entity view.
 */
public class GetMessageDataListForMessageCenterCmd extends GetMessageDataForMessageCenterCmd<DynamicObjectCollection> {

	/**
	 * Stores the parameters in the inherited field that every build step and the result step read.
	 */
	public GetMessageDataListForMessageCenterCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
		this.processDataEntityQueryParams = processDataEntityQueryParams;
	}

	@Override
	public DynamicObjectCollection execute(CommandContext commandContext) {
		EntityQueryParams entityQueryParams = new EntityQueryParams();
		entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
		entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj("message"));
		entityQueryParams.setStart(processDataEntityQueryParams.getStart());
		entityQueryParams.setLimit(processDataEntityQueryParams.getLimit());

		// The builders must run before getMessageData, which receives only the prepared
		// EntityQueryParams.
		buildQueryFields(entityQueryParams);
		buildQFilters(entityQueryParams);
		buildOrderBy(entityQueryParams);

		DynamicObjectCollection re = MessageOperateUtils.getMessageData(entityQueryParams);
		return buildQueryResult(re);
	}

	@Override
	protected void buildQueryFields(EntityQueryParams entityQueryParams) {
		entityQueryParams.getMainEntityQueryParams().setQueryALLFields(getMessageFields());
	}

	/**
	 * 返回表中字段
	 *
	 * @return 查询sql
	 */
	private String getMessageFields() {
		// Each missing level of the cached list metadata returns null, and that null is then
		// passed on as the field list.
		Map<String, Object> fields = FormMetadataCache.getListMeta("wf_msg_message");
		if (fields == null || fields.size() == 0) {
			return null;
		}
		JSONObject objectMap = (JSONObject) JSON.parse((String) fields.get("BillList"));

		if (objectMap == null) {
			return null;
		}
		JSONArray jsonArray = (JSONArray) objectMap.get("Items");
		JSONObject objects = null;
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject items = (JSONObject) jsonArray.get(i);
			// Only the first item keyed gridview is used; its child items are the list columns.
			if ("gridview".equals(items.get("Key"))) {
				objects = items;
				break;
			}
		}

		if (objects == null) {
			return null;
		}

		JSONArray arrays = (JSONArray) objects.get("Items");
		StringBuilder sql = new StringBuilder();
		// 过滤新增字段
		List<String> ignoreFields = getNewField();

		// Example: columns subject, seq and sendtime give subject,sendtime,messageid
		// id,type,entitynumber,bizdataid,config,sender, because the trailing comma of the last
		// column joins the fixed fields.
		for (int i = 0; i < arrays.size(); i++) {
			JSONObject object = (JSONObject) arrays.get(i);
			if (ignoreFields.contains(object.get("ListFieldKey"))) {
				continue;
			}
			sql.append((String) object.get("ListFieldKey")).append(",");
		}
		// messageid is selected under the alias id, together with the fields naming the type,
		// entity, business data, config and sender.
		sql.append("messageid id,type,entitynumber,bizdataid,config,sender");

		return sql.toString();
	}

	/***
	 * 新增表单字段，需要排除这部分字段
	 * 
	 * @return 字段集合
	 */
	private List<String> getNewField() {
		List<String> fields = new ArrayList<>(5);
		fields.add("seq");
		fields.add("fseq");
		fields.add("content");
		fields.add("mobcontenturl");
		fields.add("channels");
		fields.add("contenttag");
		return fields;
	}

	@Override
	protected void buildOrderBy(EntityQueryParams entityQueryParams) {
		String order = processDataEntityQueryParams.getOrderBy();
		// Without a requested order no ORDER BY is set on the main entity query.
		if (WfUtils.isNotEmpty(order)) { 
			entityQueryParams.getMainEntityQueryParams().setOrderBySql(order);
		}
	}

	@Override
	protected void buildQFilters(EntityQueryParams entityQueryParams) {
		super.buildQFilters(entityQueryParams);
	}

	@Override
	protected DynamicObjectCollection buildQueryResult(DynamicObjectCollection dynamicObjects) {
		String readstate = processDataEntityQueryParams.getSqlFilterMap().get("readstate");
		return delMessageState(dynamicObjects,readstate);
	}

	protected DynamicObjectCollection delMessageState( DynamicObjectCollection messageObjectCollection,String readstate ){
		for (DynamicObject messageObj : messageObjectCollection) {

			// With a readstate filter of read or unread every row is overwritten with it;
			// otherwise only rows whose readstate is null become unread, so rows holding null and
			// read under no filter end as unread and read.
			if(WfUtils.isNotEmpty(readstate) && ("unread".equals(readstate) || "read".equals(readstate)) )
			{
				messageObj.set("readstate", readstate);
			} else {
				if(messageObj.get("readstate") == null){
					messageObj.set("readstate", "unread");
				}
			}
		}
		
		return messageObjectCollection;
		
	}
}
