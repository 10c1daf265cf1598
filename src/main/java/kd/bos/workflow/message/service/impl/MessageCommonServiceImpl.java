/*
 * Runs two independent maintenance jobs from handleFailMessages: resending recently failed
 * workflow messages, and adding SMS send results to a stored, encrypted usage total. The resend
 * job loads up to 200 wf_msg_failmessage ids and hands them to FailMessageUtil in one batch. To
 * qualify, a message must be in a fail state, changed within the configured number of days, and
 * retried fewer than 3 times. The usage job runs inside its own new transaction. It asks the SMS
 * channel's pull URL for the outcome of up to 100 pending wf_smsinfo records, updates each
 * record's state and retry count, and adds the number of successes to the latest
 * wf_smsusingquantity row. It also prepares a new usage row when that row's permit end date has
 * passed and the license gives a later one. querySmsInfo and querySmsUsingQuantity return their
 * results in string-keyed maps that saveSmsUsingQuantities unpacks.
 */
package kd.bos.workflow.message.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.MessageCommonService;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageConfigurationUtil;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

public class MessageCommonServiceImpl implements MessageCommonService {

    private static Log logger = LogFactory.getLog(MessageCommonServiceImpl.class);

    /**
     * 一次性重发消息的数量
     */
    private static final int ONETIMESIZE = 200;

    /**
     * 重试次数
     */
    private static final int MSGRETRIES = 3;

    /**
     * 创建日期
     */
    private static final String CREATEDATE = "createdate";

    /**
     * 签名记录实体
     */
    private static final String SMSIDRECORD = "wf_smsinfo";

    /**
     * 短信使用量实体
     */
    private static final String SMSUSINGQUANTITY = "wf_smsusingquantity";

    /**
     * 短信记录id
     */
    private static final String SMSID = "smsid";

    /**
     * 变更时间
     */
    private static final String MODIFYDATE = "modifydate";

    /**
     * 签名次数
     */
    private static final String SMSNUMBER = "smsNumber";

    /**
     * 重试次数
     */
    private static final String RETRYNUMBER = "retryNumber";

    /**
     * 状态
     */
    private static final String STATE = "state";

    /**
     * 许可结束日期
     */
    private static final String PERMITENDDATE = "permitEndDate";

    /**
     * 前缀
     */
    private static final String PREFIX = "d@f*g:";

    /**
     * 许可分组ID
     */
    private static final Long GROUPID = 16L;

    /**
     * 处理失败消息
     */
    @Override
    public void handleFailMessages() {
        // 批量重发失败消息的任务
        try {
            this.batchSendFailMessage();
        } catch (Exception e) {
            this.logger.error("batchSendFailMessage-error:" + MessageUtils.getExceptionStacktrace(e));
        }
        
        // 汇总、保存签名数量任务
        try {
            // Runs even when the resend job threw, because each job has its own catch.
            this.saveSmsUsingQuantities();
        } catch (Exception e) {
            this.logger.error("saveSmsUsingQuantities-error:" + MessageUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 批量重发消息任务
     */
    private void batchSendFailMessage() {
        // 取前n天的失败消息
        final int resendRange = MessageSystemParamterUtils.getFailMsgResendRange();
        // The product widens to long at 3600L before it can grow large, so 7 days gives 7 * 24 *
        // 3600 * 1000 = 604800000 ms without int overflow.
        final long limitTime = System.currentTimeMillis() - resendRange * 24 * 3600L * 1000L;
        final Date limitDate = new Date(limitTime);
        final QFilter f3 = new QFilter(MessageCommonServiceImpl.MODIFYDATE, ">=", limitDate);
        final QFilter f1 = new QFilter(MessageCommonServiceImpl.STATE, "in",
            new String[] { "fail", "dealfail" });
        final QFilter f2 = new QFilter("retry", "<", MessageCommonServiceImpl.MSGRETRIES);
        final QFilter[] filters = { f3, f1, f2 };
        final List<Long> failMsgIdList = new ArrayList<>();
        try {
            // Rows are ordered by modifydate and capped at ONETIMESIZE, so one run handles at most
            // 200 messages and the rest wait for later runs.
            final DynamicObject[] failMsgDo = BusinessDataServiceHelper.load("wf_msg_failmessage", "id", filters,
                MessageCommonServiceImpl.MODIFYDATE, ONETIMESIZE);
            if (failMsgDo != null && failMsgDo.length > 0) {
                for (final DynamicObject dynamicObject : failMsgDo) {
                    failMsgIdList.add(dynamicObject.getLong("id"));
                }
                // 调用批量重发消息接口
                FailMessageUtil.batchResendFailMessage(failMsgIdList, null);
            }
        } catch (Exception e) {
            // Load or resend failures are logged as a warning and not rethrown, so the usage job
            // still runs.
            this.logger.warn("batchSendFailMessage-find exception:" + e.getMessage());
        }
    }

    /**
     * 保存签名数量

     */
    private void saveSmsUsingQuantities() {
        // 开启新事务
        try (final TXHandle tx = TX.requiresNew("saveSmsUsingQuantities")) {
            // 查询签名记录
            final Map<String, Object> queryResult = this.querySmsInfo();
            // querySmsInfo always fills both keys, so these casts find values. The count holds how
            // many records got errcode 0 on this run.
            final long smsSuccessDiffCount = (long)queryResult.get("smsSuccessDiffCount");
            final List<DynamicObject> smsInfos = (List<DynamicObject>)queryResult.get("smsInfos");
            // 签名增量为0时，直接返回
            if (smsSuccessDiffCount == 0L) {
                // With no new successes the pulled records are still saved, so their state,
                // retryNumber and modifydate changes are kept and failing records move toward the
                // retry limit.
                if (!smsInfos.isEmpty()) {
                    SaveServiceHelper.save(smsInfos.toArray(new DynamicObject[0]));
                }
                return;
            }
            // 查询签名使用量
            final Map<String, Object> map = this.querySmsUsingQuantity(smsSuccessDiffCount);
            try {
                // querySmsUsingQuantity always puts both keys, possibly with null values. When
                // both are null (no usage row and no license end date), nothing is saved, not even
                // the pulled records.
                if (!map.isEmpty()) {
                    final Object smsObj = map.get("smsObj");
                    final Object smsAddObj = map.get("smsAddObj");
                    final List<DynamicObject> objList = new ArrayList<>(2);
                    if (smsObj != null) {
                        objList.add((DynamicObject)smsObj);
                    }
                    if (smsAddObj != null) {
                        objList.add((DynamicObject)smsAddObj);
                    }
                    if (!objList.isEmpty()) {
                        // Usage rows are saved before the pulled records, both inside the
                        // transaction opened above.
                        SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
                        if (!smsInfos.isEmpty()) {
                            SaveServiceHelper.save(smsInfos.toArray(new DynamicObject[0]));
                        }
                    }
                }
            } catch (Exception e) {
                // Rolling back also undoes the usage save when the record save fails, so the
                // counter and the record states move together. The error is only logged.
                tx.markRollback();
                this.logger.error(
                    "saveSmsUsingQuantities is error, errorinfo is :" + MessageUtils.getExceptionStacktrace(e));
            }
        }
    }

    /**
     * 查询签名记录
     */
    private Map<String, Object> querySmsInfo() {
        final Map<String, Object> result = new HashMap<>();
        // 获取短信通道 
        final MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("sms");
        // 签名增量数
        long smsSuccessDiffCount = 0L;
        // Without an sms channel there are no credentials to pull with, so a zero count and an
        // empty list are returned.
        if (msgChannelInfo == null) {
            result.put("smsSuccessDiffCount", smsSuccessDiffCount);
            result.put("smsInfos", Collections.emptyList());
            return result;
        }

        // 获取签名记录-仅重试100条
        final List<DynamicObject> smsInfos = new ArrayList<>(100);
        final String clientId = msgChannelInfo.getClientid();
        final String clientSecret = msgChannelInfo.getClientsecret();
        final int days = MessageConfigurationUtil.getQuerySmsInfoDays();
        this.logger.debug("saveSmsUsingQuantities-queryDays:" + days);
        final Date currentDate = new Date();
        final Calendar ca = Calendar.getInstance();
        ca.setTime(new Date());
        // Field 5 is Calendar.DATE, so this moves the lower bound back by days. With days = 3,
        // records created after this time three days ago and before now are selected.
        ca.add(5, -days);
        final QFilter q1 = new QFilter(CREATEDATE, ">", ca.getTime());
        final QFilter q2 = new QFilter(CREATEDATE, "<", currentDate);
        final QFilter q3 = new QFilter(RETRYNUMBER, "<", MSGRETRIES);
        // A failed pull below sets state 2, so such a record stays eligible until its retryNumber
        // reaches MSGRETRIES.
        final List<Integer> statelist = Arrays.asList(0, 2);
        final QFilter q4 = new QFilter(STATE, "in", statelist);
        // Loads at most 100 records per run, oldest createdate first.
        final DynamicObject[] objs = BusinessDataServiceHelper.load("wf_smsinfo", "smsid, retryNumber, modifydate, state", new QFilter[] { q1, q2, q3, q4 }, CREATEDATE, 100);
        // 循环拉取签名推送结果
        for (final DynamicObject dynamicObject : objs) {
            final long smsid = (long)dynamicObject.get(SMSID);
            this.logger.debug("saveSmsUsingQuantities-smsid:" + smsid);
            final boolean smsPullResult = smsPullResult(smsid, clientId, clientSecret);
            // A success sets state 1, which falls outside the 0/2 filter, so the record is not
            // pulled again. A failure keeps state 2 and adds one retry; for example, retryNumber 2
            // becomes 3 and the record is no longer selected.
            if (smsPullResult) {
                dynamicObject.set(STATE, 1);
                ++smsSuccessDiffCount;
            }
            else {
                dynamicObject.set(STATE, 2);
                final int retryNumber = dynamicObject.getInt(RETRYNUMBER);
                dynamicObject.set(RETRYNUMBER, retryNumber + 1);
            }
            dynamicObject.set(MODIFYDATE, TimeServiceHelper.now());
            // Every pulled record is returned, successful or not, so the caller saves them all.
            smsInfos.add(dynamicObject);
        }
        result.put("smsSuccessDiffCount", smsSuccessDiffCount);
        result.put("smsInfos", smsInfos);
        return result;
    }

    /**
     * 查询签名使用量
     */
    private Map<String, Object> querySmsUsingQuantity(final long smsSuccessDiffCount) {
        final Map<String, Object> resMap = new HashMap<>();
        DynamicObject smsObj = null;
        DynamicObject smsAddObj = null;
        // 查询签名使用数量，并解密
        try {
            // Only the row with the latest permitEndDate is loaded; it carries the running total.
            final DynamicObject[] smsObjs = BusinessDataServiceHelper.load(SMSUSINGQUANTITY, "id, smsNumber, permitEndDate", (QFilter[])null, "permitEndDate desc", 1);
            if (smsObjs != null && smsObjs.length > 0) {
                long smsCount = 0L;
                smsObj = smsObjs[0];
                Date permitEndDate = smsObj.getDate(PERMITENDDATE);
                String smsNumber = smsObj.getString(SMSNUMBER);
                try {
                    // A stored number that starts with the PREFIX text is encrypted and is decoded
                    // first; any other value is read as plain text. The total is the increment
                    // plus the stored count: a stored 40 plus 5 new successes gives 45, and an
                    // empty stored value counts as 0.
                    smsNumber = (smsNumber.startsWith("d@f*g:") ? Encrypters.decode(smsNumber) : smsNumber);
                    // 签名总次数=签名增量+原签名次数
                    smsCount = smsSuccessDiffCount + (MessageUtils.isNotEmpty(smsNumber) ? Long.parseLong(smsNumber) : 0L);
                    this.logger.debug("querySmsUsingQuantity-usedNum:" + smsCount);
                } catch (Exception e) {
                    // If decoding or parsing fails, smsCount stays 0 and the stored number is left
                    // as it was.
                    this.logger.error(
                        "querySmsUsingQuantity is error, errorinfo is : smsUsedNumber is Destroyed");
                }
                // The caller only gets here with a nonzero increment, so a zero here normally
                // means the catch above ran, and the old encrypted value is kept.
                if (smsCount != 0L) {
                    // 加密成密文
                    smsObj.set(SMSNUMBER, Encrypters.encode(String.valueOf(smsCount)));
                }
                final long currentTime = System.currentTimeMillis();
                // 过期情况 -- 不存在过期记录或者签名有效期早于当前时间
                if (permitEndDate == null || permitEndDate.getTime() <= currentTime) {
                    permitEndDate = getPermitEndDate();
                    this.logger.debug("saveSmsUsingQuantities-getPermitEndDate:" + permitEndDate);
                    // A new row is made only when the license ends after now. Otherwise only the
                    // old row is updated.
                    if (permitEndDate != null && permitEndDate.getTime() > currentTime) {
                        // The new row starts counting from 0 for its period.
                        smsCount = 0L;
                        smsAddObj = BusinessDataServiceHelper.newDynamicObject(SMSUSINGQUANTITY);
                        smsAddObj.set(PERMITENDDATE, permitEndDate);
                        smsAddObj.set(SMSNUMBER, Encrypters.encode(String.valueOf(smsCount)));
                        // 过期就重新加载
                        this.logger.debug("saveSmsUsingQuantities-reload, isExpired : true");
                    }
                }
                // 数据库为空时
            } else {
                // With no usage row at all, a first row holds just this run's increment. If the
                // license gives no end date, nothing is created and the caller saves nothing.
                final Date permitEndDate = getPermitEndDate();
                this.logger.debug("saveSmsUsingQuantities-getPermitEndDate:" + permitEndDate);
                if (permitEndDate != null) {
                    smsObj = BusinessDataServiceHelper.newDynamicObject(SMSUSINGQUANTITY);
                    smsObj.set(PERMITENDDATE, permitEndDate);
                    smsObj.set(SMSNUMBER, Encrypters.encode(String.valueOf(smsSuccessDiffCount)));
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed; the finally block still returns whatever objects
            // were prepared up to the failure.
            this.logger.warn(
                "saveSmsUsingQuantities-loadsmsusingquantity is error:" + MessageUtils.getExceptionStacktrace(e));
        }
        finally {
            resMap.put("smsObj", smsObj);
            resMap.put("smsAddObj", smsAddObj);
        }
        return resMap;
    }

    /**
     * 拉取签名推送结果
     * @param smsId 签名id
     * @param clientId 客户端标识
     * @param clientSecret 授权接口密钥
     */
    private static boolean smsPullResult(long smsId, final String clientId, final String clientSecret) {
        boolean result = false;
        final Map<String, String> header = new HashMap<String, String>(2);
        // The channel's client id and secret go in request headers; smsid is the only query
        // parameter.
        header.put("X-Api-ClientID", clientId);
        header.put("X-Api-ClientSecret", clientSecret);
        final Map<String, Object> pullParams = new HashMap<String, Object>();
        pullParams.put(SMSID, smsId);
        try {
            final String str = HttpClientUtils.get(MessageConfigurationUtil.getPullSmsUrl(), header, pullParams);
            if (MessageUtils.isNotEmpty(str)) {
                final JSONObject pushSmsResult = JSONObject.parseObject(str);
                // Only errcode 0 counts as success. Any other code or an empty body leaves the
                // result false.
                if (0 == pushSmsResult.getInteger("errcode").intValue()) {
                    result = true;
                }
            }
        } catch (Exception e) {
            // A failed request, a reply that is not JSON or one without errcode is a failed pull
            // too, so the loop goes on and the record's retry is counted.
            logger.warn("smsPullResult is error, smsid is " + smsId + ": " + e.getMessage());
        }
        return result;
    }

    /**
     * 获取许可结束日期
     */
    private static Date getPermitEndDate() {
        // Asks the license service for the expiry of group GROUPID. A null result is treated by
        // callers as no valid period.
        final Date permitEndDate = LicenseServiceHelper.getExpireDateByGroup(MessageCommonServiceImpl.GROUPID);
        logger.debug("LicenseServiceHelper.getExpireDateByGroup-permitEndDate:"+permitEndDate);
        return permitEndDate;
    }
}
