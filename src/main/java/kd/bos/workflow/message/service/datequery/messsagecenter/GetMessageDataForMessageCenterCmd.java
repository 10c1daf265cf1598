package kd.bos.workflow.message.service.datequery.messsagecenter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.MainEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Base of the message-center message queries. The main entity is the receiver (wf_msg_receiver):
 * one row per message and user, so the filters below are receiver fields.
 */
public abstract class GetMessageDataForMessageCenterCmd<T> {

	protected ProcessDataEntityQueryParams processDataEntityQueryParams;

	public abstract T execute(CommandContext commandContext);

	protected MainEntityQueryParams getMainEntityQueryObj(String type) {
		MainEntityQueryParams mainEntityQueryParams = new MainEntityQueryParams();
		// Messages are listed newest first unless the caller gives an order.
		if ("message".equals(type)) {
			mainEntityQueryParams.setOrderBySql("createdate desc");
		}
		return mainEntityQueryParams;
	}

	/**
	 * Hook for subclasses; does nothing here.
	 */
	protected void buildQueryFields(EntityQueryParams entityQueryParams) {
	}

	/**
	 * Narrows the user's rows (MessageOperateUtils reads only those) by the list type (message type number or id) and by the filter
	 * values "readstate" (read/unread), "title" and "entitynumber" (both matched as contained text).
	 */
	protected void buildQFilters(EntityQueryParams entityQueryParams) {
		List<QFilter> filters = entityQueryParams.getMainEntityQueryParams().getQFilters();
		String type = processDataEntityQueryParams.getType();
		if (WfUtils.isNotEmpty(type)) {
			// An unknown type number gives id 0, which matches no row, so the result is empty.
			filters.add(new QFilter("type", "=", getTypeId(type)));
		}
		Map<String, String> filterMap = processDataEntityQueryParams.getSqlFilterMap();
		String readstate = filterMap.get("readstate");
		// Any other value leaves the read state unfiltered.
		if ("read".equals(readstate) || "unread".equals(readstate)) {
			filters.add(new QFilter("readstate", "=", readstate));
		}
		for (String key : new String[] { "title", "entitynumber" }) {
			if (WfUtils.isNotEmpty(filterMap.get(key))) {
				// Contained-text match: "abc" becomes "%abc%".
				filters.add(new QFilter(key, "like", "%" + filterMap.get(key) + "%"));
			}
		}
	}

	/**
	 * Hook for subclasses; does nothing here.
	 */
	protected void buildOrderBy(EntityQueryParams entityQueryParams) {
	}

	protected T buildQueryResult(T result) {
		return result;
	}

	/** An unknown type number gives 0, which matches no message. */
	private Long getTypeId(String type) {
		// A value of digits only is taken as the id itself, so a type number made only of digits
		// is never looked up by number. Example: "123" gives 123.
		if (type.matches("\\d+")) {
			return Long.valueOf(type);
		}
		DynamicObject msgType = BusinessDataServiceHelper.loadSingle("msg_type", "id",
				new QFilter[] { new QFilter("number", "=", type) });
		return msgType == null ? 0L : msgType.getLong("id");
	}
}
