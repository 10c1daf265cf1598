/* Stand-in for the platform: message-center counts computed live from the receiver and task tables. */
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class MessageQuantitySummaryServcie {

    private static final Log logger = LogFactory.getLog(MessageQuantitySummaryServcie.class);
    /** Summary data type and the task-list type it counts. */
    private static final String[][] TASK_TYPES = {{"tohandle", "toHandle"}, {"handled", "handled"},
            {"toapply", "toApply"}, {"applyed", "applyed"}};

    /** dataType "msg": unread rows per message type; a task type: that count; "mainPageCard": all of them. */
    public List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId, String dataType) {
        boolean all = "mainPageCard".equalsIgnoreCase(dataType);
        List<QuantitySummaryInfo> infos = new ArrayList<>();
        if (all || "msg".equalsIgnoreCase(dataType)) {
            try (DataSet ds = DB.queryDataSet("wf.quantitysum", DBRoute.workflow,
                    "select r.ftype typeid, t.fnumber billtype, count(1) cnt from t_wf_msgreceiver r"
                            + " left join t_msg_type t on t.fid = r.ftype where r.freceiverid = ?"
                            + " and r.freadstate = 'unread' group by r.ftype, t.fnumber", new Object[]{userId})) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    QuantitySummaryInfo info = new QuantitySummaryInfo("msg", row.getString("billtype"),
                            Math.toIntExact(row.getLong("cnt")));
                    info.typeId = String.valueOf(row.getLong("typeid"));
                    infos.add(info);
                }
            }
        }
        TaskService tasks = ProcessEngines.getDefaultProcessEngine().getTaskService();
        for (String[] type : TASK_TYPES) {
            if (all || type[0].equalsIgnoreCase(dataType)) {
                MessageCenterParams params = new MessageCenterParams();
                params.setUserId(userId);
                infos.add(new QuantitySummaryInfo(type[0], null,
                        tasks.getMessageCenterDataCount(type[1], params).intValue()));
            }
        }
        return infos;
    }

    /** Keeps the task counts named by the keys, and the "msg" counts of the named type ids (all of them for "unread"). */
    public List<QuantitySummaryInfo> getMsgQuantitySummaryByItemKey(Long userId, String dataType, List<String> itemKeys) {
        boolean unread = itemKeys.stream().anyMatch("unread"::equalsIgnoreCase);
        return getMsgQuantitySummary(userId, dataType).stream()
                .filter(i -> "msg".equals(i.getDataType()) ? unread || itemKeys.contains(i.typeId)
                        : itemKeys.stream().anyMatch(i.getDataType()::equalsIgnoreCase))
                .collect(Collectors.toList());
    }

    /** Sums the counts of the data type, limited to one message type number when billType is given. */
    public int getQuantitySummaryCount(List<QuantitySummaryInfo> infos, String dataType, String billType) {
        int sum = 0;
        for (QuantitySummaryInfo info : infos) {
            if (info.getDataType().equalsIgnoreCase(dataType)
                    && (billType == null || billType.equals(info.getBillType()))) {
                sum += info.getQuantitysum();
            }
        }
        return sum;
    }

    /** Records each user's badge: unread messages plus tasks to handle. */
    public void updateUserAvatarBadge(Set<Long> userIds) {
        for (Long userId : userIds) {
            List<QuantitySummaryInfo> infos = getMsgQuantitySummary(userId, "mainPageCard");
            int badge = getQuantitySummaryCount(infos, "msg", null) + getQuantitySummaryCount(infos, "tohandle", null);
            logger.info("avatar badge of user " + userId + ": " + badge);
        }
    }

    public void correctAllQuantitySummaryFromBizData(boolean all) {
        logger.info("quantity summary needs no correction: counts are computed live");
    }
}
