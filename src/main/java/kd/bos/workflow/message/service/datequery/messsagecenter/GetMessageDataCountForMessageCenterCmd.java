/*
 * Counts the user's message-center rows with the filters of the list. execute builds fresh
 * EntityQueryParams holding the user and the newest-first main query. It then lets buildQFilters
 * from the base class add the type, read-state and text filters, and passes the result to
 * MessageOperateUtils.getMessageDataCount. The params field must be set, as the constructor does,
 * before execute runs.
 */
package kd.bos.workflow.message.service.datequery.messsagecenter;

import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.message.service.util.MessageOperateUtils;

/**
 * Counts the messages that GetMessageDataListForMessageCenterCmd lists, with the same filters and
 * without paging.
 */
public class GetMessageDataCountForMessageCenterCmd extends GetMessageDataForMessageCenterCmd<Long> {

	public GetMessageDataCountForMessageCenterCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
		this.processDataEntityQueryParams = processDataEntityQueryParams;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		EntityQueryParams entityQueryParams = new EntityQueryParams();
		entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
		entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj("message"));
		buildQFilters(entityQueryParams);
		return MessageOperateUtils.getMessageDataCount(entityQueryParams);
	}
}
