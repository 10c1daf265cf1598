/*
 * Creates message-center tasks in bulk for a page of bills of a given entity, spreading them over
 * a page of users whose number starts with PF. Each run reads the job parameters limit,
 * entitynumber and shang as strings. It takes the next limit bills and users after the ids saved
 * under wf.batchtask.lastBillId and wf.batchtask.lastUserId in wf_confcenter, and writes those
 * cursors back right away in separate transactions. For every bill it builds shang tasks, each
 * with up to two consecutive users as participants, walking the user list round-robin. The user
 * cursor wraps back to 0 when a page comes back empty, while the bill cursor only moves forward.
 */
package kd.bos.workflow.message.service.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

public class BatchCreateTaskSchedule extends AbstractTask {

    protected static Log logger = LogFactory.getLog(BatchCreateTaskSchedule.class);

    /**
     * All three parameters must be present as numeric strings; otherwise parsing throws before any
     * cursor is read or moved.
     */
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        int limit = Integer.parseInt((String) map.get("limit"));
        String entitynumber = (String) map.get("entitynumber");
        int shang = Integer.parseInt((String) map.get("shang"));
        logger.debug(String.format("%s-%s-%s", limit, entitynumber, shang));

        separateBillAndUser(limit, entitynumber, shang);

        logger.debug("finished.");
    }

    private void separateBillAndUser(int limit, String entitynumber, int shang) {

        // 单据
        List<Map<String, Object>> nextBills = getNextBatchBill(limit, entitynumber);
        // 用户
        List<Long> nextUserIds = getNextBatchUser(limit);
        logger.debug("size of bill:" + nextBills.size());
        logger.debug("size of user:" + nextUserIds.size());
        // 每条单据要分配的用户的位置
        int step = 0;
        // 任务总数
        int totalcount = 0;
        // 用户数减1
        int size = nextUserIds.size() -1;
        // With fewer than two users the run returns without creating tasks, although both cursors
        // have already moved.
        if (size==0||size<0) {
            return;
        }
        // 每个任务最多分2个处理人，分配到末尾后从第1个重新开始
        if (nextBills == null || nextBills.isEmpty()) {
            logger.debug("bill is finished.");
        }
        for (Map<String, Object> map : nextBills) {
            Long id = (Long) map.get("id");
            String billno = (String) map.get("billno");
            // 每条单据创建shang个任务
            for (int i = 0; i < shang; i++) {

                // Example with 5 users (size 4): step 0 gives lastIndex 2 and users 0 and 1, then
                // step 2. Step 2 gives lastIndex 4, which equals size, so users 2 and 3 are taken
                // and step wraps to 0.
                int lastIndex = step + 2;
                if (lastIndex >= size) {
                    lastIndex = size;
                }
                // 2个处理人
                List<Long> uids = new ArrayList<>(2);
                for (int j = step; j < lastIndex; j++) {
                    uids.add(nextUserIds.get(j));
                }
                // 创建任务-并保存任务信息
                createTask(String.valueOf(id), billno, totalcount, uids, entitynumber);

                totalcount += 1;

                // 如果lastIndex没有到最后一个，则step以lastIndex为开始位置
                // 如果lastIndex到达最后一个，则step以0为开始位置继续
                if (lastIndex == size) {
                    step = 0;
                } else {
                    step = lastIndex;
                }

                if (totalcount % 100 == 0) {
                    logger.debug("has created task:" + totalcount);
                }
            }
        }
    }

    public List<Map<String, Object>> getNextBatchBill(int limit, String entitynumber) {
        List<Map<String, Object>> userId = new ArrayList<>();
        long lastBillId = getLastBillId();
        logger.info("last billid:" + lastBillId);
        // Bills are read in id order after the saved cursor. lastBillId ends at the largest id
        // read, or stays where it was when nothing is read.
        try (DataSet ds = QueryServiceHelper.queryDataSet("yyy",
            entitynumber, "id,billno", new QFilter[] { new QFilter("id", ">", lastBillId) }, "id", limit)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long id = row.getLong("id");
                String billno = row.getString("billno");
                Map<String, Object> single = new HashMap<>();
                single.put("id", id);
                single.put("billno", billno);
                userId.add(single);
                lastBillId = id;
            }
        }
        // 保存id到数据库
        saveLastBillId(lastBillId);
        return userId;
    }

    private void saveLastBillId(long lastBillId) {
        updateConfCenterValue("wf.batchtask.lastBillId", lastBillId);
    }

    public List<Long> getNextBatchUser(int limit) {
        List<Long> userId = new ArrayList<>();
        long lastUserId = getLastUserId();
        logger.info("last userid:" + lastUserId);
        int size = 0;
        // Reads up to limit users whose id is above the cursor and whose number starts with PF, in
        // id order.
        try (DataSet ds = QueryServiceHelper.queryDataSet("xxx",
            "bos_user", "id", new QFilter[] { new QFilter("id", ">", lastUserId), new QFilter("number", "like", "PF%") },
            "id", limit)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long id = row.getLong("id");
                userId.add(id);
                lastUserId = id;
                size++;
            }
        }
        // An empty page resets the cursor so the next run starts again from the first PF user.
        if (size == 0) {
            // 清零
            lastUserId = 0;
        }
        // 保存id到数据库
        saveLastUserId(lastUserId);
        return userId;
    }

    private void saveLastUserId(long lastUserId) {
        updateConfCenterValue("wf.batchtask.lastUserId", lastUserId);
    }

    private void updateConfCenterValue(String key, Object value) {
        // Each value is written in its own new transaction, so a cursor is kept even if later work
        // fails. A failed save is rolled back and logged only at debug level.
        final TXHandle handle = TX.requiresNew();
        try {
            QFilter selectValueFilter = new QFilter("key", "=", key);
            QFilter[] selectValueFilters = new QFilter[] { selectValueFilter };
            DynamicObject dynObj = BusinessDataServiceHelper.loadSingle("wf_confcenter", "id,value", selectValueFilters);
            if (dynObj == null) {
                // A key without a row gets a new wf_confcenter row.
                dynObj = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_confcenter"));
                dynObj.set("key", key);
            }
            dynObj.set("value", value);
            DynamicObject[] dynObjs = new DynamicObject[] { dynObj };
            SaveServiceHelper.save(dynObjs);

        } catch (Exception ex) {
            handle.markRollback();
            logger.debug(
                String.format("更新wf_confcenter出错，当前事务回滚，key:[%s]，错误信息[%s]", key, WfUtils.getExceptionStacktrace(ex)));
        } finally {
            handle.close();
        }
    }

    /**
     * 创建任务
     * 
     * @return 任务id，未返回结果时为0
     */
    public Long createTask(String bk, String billno, long index, List<Long> userIds, String entitynumber) {
        TaskEntityInfo taskEntityInfo = new TaskEntityInfo();
        LocaleString name = new LocaleString(
            ResManager.loadKDString("用车申请%s", "BatchCreateTaskSchedule_0", "bos-wf-message", new Object[] {index}));
        taskEntityInfo.setName(name);
        taskEntityInfo.setSubject(new LocaleString(billno + index));
        taskEntityInfo.setDescription(name);
        taskEntityInfo.setEndType("all");
        taskEntityInfo.setDueDate(null);
        taskEntityInfo.setCategory("CRMTask");
        taskEntityInfo.setFormKey(entitynumber);
        taskEntityInfo.setMobileFormKey(entitynumber);
        taskEntityInfo.setDisplay(true);

        // userIds must hold at least one id; the first one becomes the starter.
        taskEntityInfo.setStarterId(userIds.get(0));
        taskEntityInfo.setBusinessKey(bk);
        // Subject and bill number are billno followed by the index; for example, billno B001 and
        // index 7 give B0017.
        taskEntityInfo.setBillNo(billno + index);
        taskEntityInfo.setEntityNumber(entitynumber);
        taskEntityInfo.setProcessingPage("msg_approvalpage_crm");
        taskEntityInfo.setProcessingMobilePage("wf_approvalpagemobile_bac");

        List<ParticipantInfo> participantInfos = new ArrayList<>();
        if (userIds.size() > 0) {
            for (Long partInfo : userIds) {
                participantInfos.add(new ParticipantInfo(partInfo.longValue()));
            }
        }
        taskEntityInfo.setParticipantInfos(participantInfos);
        MessageCenterServiceImpl messageCenterServiceImpl = new MessageCenterServiceImpl();
        // Returns the taskId from the message center's reply, or 0 when the reply map is null.
        Map<String, Object> ret = messageCenterServiceImpl.createTask(taskEntityInfo);
        if (ret != null) {
            return (Long)ret.get("taskId");
        }
        return 0L;
    }

    public Long getLastUserId() {
        Object lastuserid = WfConfigurationUtil.getConfigCenterVal("wf.batchtask.lastUserId");
        // The value is parsed from its string form, and a missing key counts as 0, so reading
        // starts from the lowest id.
        return lastuserid != null ? Long.parseLong(lastuserid.toString()) : 0L;
    }

    public Long getLastBillId() {
        Object lastuserid = WfConfigurationUtil.getConfigCenterVal("wf.batchtask.lastBillId");
        return lastuserid != null ? Long.parseLong(lastuserid.toString()) : 0L;
    }

}
