/*
 * Clears and inspects the message center's cached channel, type and template entries, and caches
 * the app identifier used for permission checks per form. Each clear method either drops one entry
 * by number or, when the number is blank, sweeps every entry of that kind. Clearing templates also
 * derives related keys from the template's row in t_msg_template. The query methods return a map
 * with "key" and "value" strings for display. SQL reads go through queryData, which returns null
 * on failure, so callers check for null or empty before reading rows.
 */
package kd.bos.workflow.message.service.util;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.cache.MsgServiceCacheMrg;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * description: 消息中心缓存处理服务类
 *
 */
public class MessageCacheUtils {
    private static final String VALUE = "value";

    private static Log logger = LogFactory.getLog(MessageCacheUtils.class);

    /**
     * 更新消息渠道缓存
     *
     * @param number 渠道编码
     */
    public static void clearMessageChannelCache(String number) {
        // The channel tag key cache is cleared on every call, whether one channel or all channels
        // are targeted.
        MessageChannelUtils.clearMsgChannelTagKeyInCache();
        // The service-config cache type scopes both clear calls below. A non-blank number removes
        // only that channel's entry; otherwise the whole type is cleared, and only that full clear
        // is logged.
        String type = MsgServiceCacheMrg.getType4ServiceCfg();
        if (StringUtils.isNotBlank(number)) {
            MsgServiceCacheMrg.clearCache(type, number);
        } else {
            MsgServiceCacheMrg.clearCache(type);
            logger.info("MessageCacheUtils--update channel cache success");
        }
    }

    /**
     * 更新消息类型缓存
     *
     * @param number 消息类型编码
     */
    public static void clearMessageTypeCache(String number) {
        // 支持只同步单个，同时也支持全量同步
        if (StringUtils.isNotBlank(number)) {
            MsgServiceCacheHelper.removeMessageTypeCache(number);
        } else {
            // A blank number triggers a full sweep: every number in t_msg_type is read and its
            // cache entry removed one by one. If the query fails or the table is empty, nothing is
            // removed and no success line is logged.
            String sql2 = "select fnumber from t_msg_type;";
            DynamicObjectCollection typeCollection = queryData(sql2, null);
            if (typeCollection != null && typeCollection.size() > 0) {
                for (DynamicObject typeObj : typeCollection) {
                    MsgServiceCacheHelper.removeMessageTypeCache(typeObj.getString("fnumber"));
                }
                logger.info("MessageCacheUtils--update type cache success");
            }
        }
    }

    /**
     * 根据消息模板ID和消息场景ID 删除 对应的缓存数据
     *
     * @param filters 不含","号时为消息模板编码,否则为以","分隔的 消息类型,渠道,场景,实体
     */
    public static void clearMessageTemplateCache(String filters) {
        // A blank filter does nothing. The comma count picks the mode: one part is a template
        // number such as "T001"; otherwise parts 0 to 3 are type, channel, scene and entity, so a
        // multi-part value needs at least four parts or the index access throws.
        if (StringUtils.isNotBlank(filters)) {
            String deleteCacheKeys = null;
            if (filters.split(",").length == 1) {
                // 说明是单
                deleteCacheKeys = MsgServiceCacheHelper.getTemplateCacheKey(filters);
            } else {
                String[] filterList = filters.split(",");
                deleteCacheKeys = MsgServiceCacheHelper.getTemplateCacheKey(filterList[0], filterList[1], filterList[2],
                        filterList[3]);
            }
            // The key built directly from the filter is deleted before the database lookup, so it
            // is gone even when the lookup finds no row.
            MsgServiceCacheHelper.deleteCache(deleteCacheKeys);
            StringBuilder sql = new StringBuilder(
                    "select fnumber, fmsgtype, fmsgchannel, fmsgscene, fmsgentity from t_msg_template ");
            Object[] params;
            if (filters.split(",").length == 1) {
                sql.append("where fnumber = ?;");
                params = new Object[] {filters};
            } else {
                String[] filterList = filters.split(",");
                // The entity is part 3 but is bound third. The scene is matched with LIKE because
                // a template stores several scenes joined by commas; for example "tA,cB,s1,e1"
                // binds tA, cB, e1, "%s1%".
                sql.append("where fmsgtype = ? and fmsgchannel = ? and fmsgentity = ? and fmsgscene like ?;");
                params = new Object[] {filterList[0], filterList[1], filterList[3], "%" + filterList[2] + "%"};
            }
            DynamicObjectCollection typeCollection = queryData(sql.toString(), params);
            if (typeCollection == null || typeCollection.size() == 0) {
                return;
            }
            // Only the first matching row is used. In number mode the template's scene keys are
            // deleted; in filter mode the template's own number key is deleted, so both kinds of
            // key for that template are cleared.
            DynamicObject tplObj = typeCollection.get(0);
            if (filters.split(",").length == 1) {
                String scenes = tplObj.getString("fmsgscene");
                String type = tplObj.getString("fmsgtype");
                String channel = tplObj.getString("fmsgchannel");
                String entityNumber = tplObj.getString("fmsgentity");
                JSONArray cacheKeys = new JSONArray();
                if (StringUtils.isNotBlank(scenes)) {
                    // Each scene yields one combined key; for example scenes "s1,s2" with type t,
                    // channel c and entity e give keys for (t,c,s1,e) and (t,c,s2,e).
                    String[] sceneArray = scenes.split(",");
                    // 将该消息模板类型、消息模板所属渠道，消息模板的消息模板场景id拼接成group的key
                    for (int i = 0; i < sceneArray.length; i++) {
                        // key-k2的一种可能性
                        cacheKeys.add(MsgServiceCacheHelper.getTemplateCacheKey(type, channel, sceneArray[i], entityNumber));
                    }
                }
                // The batch delete runs only when the scene field was not blank, so at least one
                // key was built.
                if (cacheKeys.size() != 0) {
                    String[] ks = cacheKeys.toArray(new String[0]);
                    MsgServiceCacheHelper.deleteCache(ks);
                }
            } else {
                String k = MsgServiceCacheHelper.getTemplateCacheKey(tplObj.getString("fnumber"));
                MsgServiceCacheHelper.deleteCache(k);
            }
        }
    }

    /**
     * 查询消息渠道缓存数据
     *
     * @param number 消息渠道编码
     * @return 缓存key和value
     */
    public static Map<String, Object> queryChannelCacheData(String number) {
        Map<String, Object> res = new HashMap<>();
        // The displayed key joins the cache type and the number with a space. The value is the
        // channel info from the cache, serialized to JSON.
        String key = MsgServiceCacheMrg.getType4ServiceCfg() + " " + number;
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel(number);
        res.put("key", key);
        res.put("value", SerializationUtils.toJsonString(msgChannelInfo));
        return res;
    }

    /**
     * 查询消息类型缓存数据
     *
     * @param number 消息类型编码
     * @return 缓存key和value
     */
    public static Map<String, Object> queryTypeCacheData(String number) {
        Map<String, Object> res = new HashMap<>();
        // The key and the value both come from the type cache helper; the value is whatever string
        // the cache holds for this number.
        String key = MsgServiceCacheHelper.getTypeCahceKey(number);
        String typeCacheData = MsgServiceCacheHelper.getMessageTypeCache(number);
        res.put("key", key);
        res.put("value", typeCacheData);
        return res;
    }

    /**
     * 查询消息模板缓存数据
     *
     * @param number 消息模板编码
     * @return 缓存key和value
     */
    public static Map<String, Object> queryTemplateCacheData(String number) {
        Map<String, Object> res = new HashMap<>();

        // Builds a labelled listing: k1/v1 is the template's own entry, followed by one pair per
        // scene key of the template. Only entries with a non-blank cached value are included, each
        // followed by two spaces.
        String k1 = MsgServiceCacheHelper.getTemplateCacheKey(number);
        String v1 = MsgServiceCacheHelper.getTemplateCache(number);
        StringBuilder key = new StringBuilder();
        StringBuilder value = new StringBuilder();
        if (StringUtils.isNotBlank(v1)) {
            key.append("k1=");
            key.append(k1);
            key.append("  ");
            value.append("v1=");
            value.append(v1);
            value.append("  ");
        }
        // The template row is read from the database, not from the cache, so the scene keys
        // reflect the stored template data.
        String sql = "select fnumber, fmsgtype, fmsgchannel, fmsgscene, fmsgentity from t_msg_template where fnumber = ?;";
        DynamicObjectCollection tplCollection = queryData(sql, new Object[] {number});
        if (tplCollection != null && tplCollection.size() != 0) {
            DynamicObject tplObj = tplCollection.get(0);
            String scenes = tplObj.getString("fmsgscene");
            String type = tplObj.getString("fmsgtype");
            String channel = tplObj.getString("fmsgchannel");
            String entityNumber = tplObj.getString("fmsgentity");
            JSONArray cacheKeys = new JSONArray();
            if (StringUtils.isNotBlank(scenes)) {
                String[] sceneArray = scenes.split(",");
                // 将该消息模板类型、消息模板所属渠道，消息模板的消息模板场景id拼接成group的key
                for (int i = 0; i < sceneArray.length; i++) {
                    cacheKeys.add(MsgServiceCacheHelper.getTemplateCacheKey(type, channel, sceneArray[i], entityNumber));
                }
                for (int i = 0; i < cacheKeys.size(); i++) {
                    // 取k2单个的值
                    String k = cacheKeys.getString(i);
                    String v = MsgServiceCacheHelper.getCache(k);
                    if (StringUtils.isNotBlank(v)) {
                        // The label is the loop index plus 2, so it follows the scene's position
                        // and can skip numbers; for example, with scenes s1,s2 and only s2 cached,
                        // the listing shows k3 and v3.
                        key.append("k");
                        key.append(i + 2);
                        key.append("=");
                        key.append(k);
                        key.append("  ");
                        value.append("v");
                        value.append(i + 2);
                        value.append("=");
                        value.append(v);
                        value.append("  ");
                    }

                }
            }
        }
        res.put("key", key.toString());
        res.put("value", value.toString());
        return res;
    }


    /**
     * Runs the SQL on the workflow route and converts the dataset into plain dynamic objects. The
     * dataset is closed in finally, and if the conversion failed, a failure on close is added as
     * suppressed to the original error. An Exception is logged at info level and swallowed, so the
     * caller gets null.
     */
    private static DynamicObjectCollection queryData(String sql, Object[] params) {
        DynamicObjectCollection col = null;
        try {
            DataSet ds = DB.queryDataSet("MessageCenter.ClearMsgCacheImpl.queryData",
                    DBRoute.workflow, sql, params);
            Throwable e = null;
            try {
                col = ORM.create().toPlainDynamicObjectCollection(ds);
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (ds != null) {
                    if (e != null) {
                        try {
                            ds.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        ds.close();
                    }
                }
            }
        } catch (Exception e) {
            logger.info(String.format("sql: %s query data from wfs is error and the description is %s", sql,
                    e.getMessage()));
        }
        // Logged after success and after a caught exception.
        logger.info(String.format("sql: %s query data from wfs over", sql));
        return col;
    }


    /**
     * 获取应用标识
     *
     * @param formNumber 表单编码
     * @return 应用标识
     */
    public static String getCheckRightAppId(String formNumber) {
        // A blank form number returns the empty string without reading the cache.
        String ret = "";
        if (WfUtils.isEmpty(formNumber)) {
            return ret;
        }
        // The cached string is the result itself; an empty value counts as a miss and leads to a
        // lookup.
        String key = MsgServiceCacheHelper.getCheckRightAppIdCache(formNumber);
        if (WfUtils.isEmpty(key)) {
            // On a miss, a wf_verification record for the form supplies the app number, and only
            // its first row is used.
            QFilter qFilter = new QFilter("formnumber", "=", formNumber);
            DynamicObjectCollection configs = QueryServiceHelper.query("wf_verification",
                    "appnumber", new QFilter[] {qFilter});
            if (WfUtils.isNotEmptyForCollection(configs)) {
                DynamicObject config = configs.get(0);
                if (config != null) {
                    ret = config.getString("appnumber");
                }
            } else {
                // 如果没有配置验权对象的话，就获取业务应用
                String entityNum = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
                ret = EntityMetadataCache.getDataEntityType(entityNum).getBizAppNumber();
            }
            // The resolved value is stored under the form number, so later calls can return it
            // from the cache.
            MsgServiceCacheHelper.putCheckRightAppIdCache(formNumber, ret);
        } else {
            ret = key;
        }
        return ret;
    }

    /**
     * 根据表单编号清除应用标识缓存
     *
     * @param formNumber 表单编码
     */
    public static void cleanCheckRightAppIdCache(String formNumber){
        // After removal, the next getCheckRightAppId call for this form resolves the app number
        // again from the verification records or the metadata.
        MsgServiceCacheHelper.removeCheckRightAppIdCache(formNumber);
    }
}
