/* Stand-in for the platform: message helpers; types and templates come from msg_type / msg_template and are cached as JSON. */
package kd.bos.message.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.cache.MsgServiceCacheMrg;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageUtils {

    /** Longest text of one language of a message content, in chars. */
    private static final int MAX_CONTENT_CHARS = 1 << 20;
    /** Largest total size of the attachments of one message, in bytes. */
    private static final long MAX_ATTACHMENT_BYTES = 20L << 20;

    public static String getExceptionStacktrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** The trimmed, non-empty parts; empty for null. */
    public static Set<String> split(String s, String separator) {
        Set<String> parts = new LinkedHashSet<>();
        if (s != null) {
            for (String part : s.split(Pattern.quote(separator))) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }

    public static Map<String, Object> wrapResult(Boolean success, String description, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", success);
        result.put("description", description);
        result.put("data", data);
        return result;
    }

    /** The description "success" means success; any other description is the failure reason. */
    public static Map<String, Object> wrapResult(String description, Object data) {
        return wrapResult("success".equals(description), description, data);
    }

    public static boolean isMessageContentBeyondLimit(ILocaleString content) {
        if (content != null) {
            for (Lang lang : Lang.values()) {
                String text = content.get(lang.toString());
                if (text != null && text.length() > MAX_CONTENT_CHARS) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAttachmentBeyondLimit(List<byte[]> attachments) {
        long total = 0;
        for (byte[] attachment : attachments) {
            total += attachment == null ? 0 : attachment.length;
        }
        return total > MAX_ATTACHMENT_BYTES;
    }

    /** Removes the HTML tags of the content; with params temp_allowATag = true, a tags (href) are kept. */
    public static void clearHtmlTags(MessageInfo m) {
        boolean keepA = m.getParams() != null && Boolean.TRUE.equals(m.getParams().get("temp_allowATag"));
        m.setContent(clearHtml(m.getContent(), keepA));
        ILocaleString content = m.getMessageContent();
        if (content != null) {
            LocaleString cleared = new LocaleString();
            for (Lang lang : Lang.values()) {
                String text = content.get(lang.toString());
                if (text != null) {
                    cleared.setItem(lang.toString(), clearHtml(text, keepA));
                }
            }
            m.setMessageContent(cleared);
        }
    }

    private static String clearHtml(String html, boolean keepA) {
        if (html == null || html.indexOf('<') < 0) {
            return html;
        }
        if (keepA) {
            return Jsoup.clean(html, "", Safelist.none().addTags("a").addAttributes("a", "href", "target"),
                    new Document.OutputSettings().prettyPrint(false));
        }
        return Jsoup.parse(html).text();
    }

    /** Keys id, number, name ({locale: name}), category, channels; null when no type has that number. */
    public static Map<String, Object> getMessageTypeInfo(String type) {
        String cached = MsgServiceCacheHelper.getMessageTypeCache(type);
        if (cached != null) {
            return JSON.parseObject(cached);
        }
        Map<String, Object> info = null;
        Map<String, String> names = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("MessageUtils.getMessageTypeInfo", DBRoute.workflow,
                "select a.fid, a.fnumber, a.fcategory, a.fchannels, b.flocaleid, b.fname from t_msg_type a"
                        + " left join t_msg_type_l b on b.fid = a.fid where a.fnumber = ? order by a.fid",
                new Object[] {type})) {
            for (Row row : ds) {
                if (info == null) {
                    info = new HashMap<>();
                    info.put("id", row.getLong("fid"));
                    info.put("number", row.getString("fnumber"));
                    info.put("category", row.getString("fcategory"));
                    info.put("channels", row.getString("fchannels"));
                    info.put("name", names);
                }
                if (row.getString("flocaleid") != null) {
                    names.put(row.getString("flocaleid"), row.getString("fname"));
                }
            }
        }
        if (info != null) {
            MsgServiceCacheHelper.putCache(MsgServiceCacheHelper.getTypeCahceKey(type), JSON.toJSONString(info), 0);
        }
        return info;
    }

    /** The template with that number (see template()); empty when there is none. */
    public static Map<String, Object> getMessageTemplateLocalByNumber(String templateNumber) {
        return template(MsgServiceCacheHelper.getTemplateCacheKey(templateNumber), "a.fnumber = ?",
                new Object[] {templateNumber}, null);
    }

    /** The first template of the type, channel and entity whose scene list holds the scene; empty when none. */
    public static Map<String, Object> getMessageTemplateInfo(String appId, String type, String channel, String scene,
            String entityNumber) {
        return template(MsgServiceCacheHelper.getTemplateCacheKey(type, channel, scene, entityNumber),
                "a.fmsgtype = ? and a.fmsgchannel = ? and a.fmsgentity = ? and a.fmsgscene like ?",
                new Object[] {type, channel, entityNumber, "%" + (scene == null ? "" : scene) + "%"}, scene);
    }

    /** The content and then the title of that template; empty when there is none. */
    public static List<ILocaleString> getMessageTemplateLocale(String appId, String type, String channel, String scene,
            String entityNumber) {
        Map<String, Object> tpl = getMessageTemplateInfo(appId, type, channel, scene, entityNumber);
        List<ILocaleString> texts = new ArrayList<>(2);
        for (String key : new String[] {"content", "title"}) {
            if (tpl.get(key) != null) {
                LocaleString text = new LocaleString();
                ((Map<?, ?>) tpl.get(key)).forEach((k, v) -> text.setItem(String.valueOf(k), v == null ? null : v.toString()));
                texts.add(text);
            }
        }
        return texts;
    }

    /** Keys id, number, msgtype, msgchannel, msgscene, msgentity, title and content ({locale: text}). */
    private static Map<String, Object> template(String cacheKey, String where, Object[] params, String scene) {
        String cached = MsgServiceCacheHelper.getCache(cacheKey);
        if (cached != null) {
            return JSON.parseObject(cached);
        }
        Map<String, Object> tpl = new HashMap<>();
        Map<String, String> titles = new HashMap<>();
        Map<String, String> contents = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("MessageUtils.template", DBRoute.workflow,
                "select a.fid, a.fnumber, a.fmsgtype, a.fmsgchannel, a.fmsgscene, a.fmsgentity, b.flocaleid, b.ftitle,"
                        + " b.fcontent from t_msg_template a left join t_msg_template_l b on b.fid = a.fid where " + where
                        + " order by a.fid", params)) {
            for (Row row : ds) {
                // like also matches a longer scene id, so the comma list is checked exactly.
                if (isNotEmpty(scene) && !split(row.getString("fmsgscene"), ",").contains(scene)) {
                    continue;
                }
                if (tpl.isEmpty()) {
                    tpl.put("id", row.getLong("fid"));
                    for (String field : new String[] {"number", "msgtype", "msgchannel", "msgscene", "msgentity"}) {
                        tpl.put(field, row.getString("f" + field));
                    }
                    tpl.put("title", titles);
                    tpl.put("content", contents);
                } else if (!tpl.get("id").equals(row.getLong("fid"))) {
                    continue;
                }
                if (row.getString("flocaleid") != null) {
                    titles.put(row.getString("flocaleid"), row.getString("ftitle"));
                    contents.put(row.getString("flocaleid"), row.getString("fcontent"));
                }
            }
        }
        if (!tpl.isEmpty()) {
            MsgServiceCacheHelper.putCache(cacheKey, JSON.toJSONString(tpl), 0);
        }
        return tpl;
    }

    /** Sets the given fields of the msg_channel row whose number is channelParam's "number". */
    public static Map<String, Object> updateChannelData(Map<String, Object> channelParam) {
        Object number = channelParam == null ? null : channelParam.get("number");
        if (number == null) {
            return wrapResult(Boolean.FALSE, "channel number is missing", null);
        }
        Set<String> fields = new LinkedHashSet<>(channelParam.keySet());
        fields.remove("number");
        fields.remove("id");
        List<String> select = new ArrayList<>(fields);
        select.add(0, "id");
        try {
            DynamicObject channel = BusinessDataServiceHelper.loadSingle("msg_channel", String.join(",", select),
                    new QFilter[] {new QFilter("number", "=", number)});
            if (channel == null) {
                return wrapResult(Boolean.FALSE, "msg_channel " + number + " does not exist", null);
            }
            for (String field : fields) {
                channel.set(field, channelParam.get(field));
            }
            SaveServiceHelper.save(new DynamicObject[] {channel});
        } catch (RuntimeException e) {
            return wrapResult(Boolean.FALSE, e.getMessage(), null);
        }
        MsgServiceCacheMrg.clearCache(MsgServiceCacheMrg.getType4ServiceCfg(), number.toString());
        return wrapResult(Boolean.TRUE, "success", number);
    }
}
