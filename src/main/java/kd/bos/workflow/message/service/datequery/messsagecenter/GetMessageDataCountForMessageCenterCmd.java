package kd.bos.workflow.message.service.datequery.messsagecenter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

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

		// Same rows as the list: the receiver joined with its message and the message's row in the
		// user's language. The title is the message's; the other filters are receiver columns.
		StringBuilder sql = new StringBuilder("select count(1) cnt from t_wf_msgreceiver c");
		sql.append(" inner join t_wf_message a on c.fmessageid = a.fid");
		sql.append(" inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? where 1 = 1");
		List<Object> params = new ArrayList<>();
		params.add(RequestContext.get().getLang().toString());
		for (QFilter filter : entityQueryParams.getMainEntityQueryParams().getQFilters()) {
			String column = "title".equals(filter.getProperty()) ? "b.ftitle" : "c.f" + filter.getProperty();
			sql.append(" and ").append(column).append(' ').append(filter.getCP()).append(" ?");
			params.add(filter.getValue());
		}
		DataSet ds = DB.queryDataSet("bos.wf.GetMessageDataCountForMessageCenterCmd.execute", DBRoute.workflow,
				sql.toString(), params.toArray());
		try {
			return ds.next().getLong("cnt");
		} finally {
			ds.close();
		}
	}
}
