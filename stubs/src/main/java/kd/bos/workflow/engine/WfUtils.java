/* Stand-in for the platform: small workflow helpers (emptiness checks, strings, URLs, settings). */
package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;

public class WfUtils {
    /** Route of the workflow service (all routes share the one database here). */
    public static final DBRoute WFS = new DBRoute("wfs");

    /** Null, "", an ILocaleString without a current-language value, a 0 Long, or an empty collection or map. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof ILocaleString) {
            String v = ((ILocaleString) o).getLocaleValue();
            return v == null || v.isEmpty();
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Long) {
            return (Long) o == 0L;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        return false;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isEmptyString(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotEmptyString(Object o) {
        return !isEmptyString(o);
    }

    public static boolean isNotNullObject(Object o) {
        return o != null;
    }

    public static boolean isEmptyForCollection(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmptyForCollection(Collection<?> c) {
        return !isEmptyForCollection(c);
    }

    public static boolean isNotEmptyForMap(Map<?, ?> m) {
        return m != null && !m.isEmpty();
    }

    public static boolean isEmptyForArrays(Object[] a) {
        return a == null || a.length == 0;
    }

    public static String getExceptionStacktrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static ILocaleString getPromptWordLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }

    /** "?,?,?" for 3. */
    public static String getQuestionMarkList(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    public static boolean isTileMenuModel() {
        return WfConfigurationUtil.getBoolean("wf.tileMenuModel", false);
    }

    public static String listToString(List<Long> list, String separator) {
        return list == null ? "" : list.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static Date now() {
        return new Date();
    }

    /** Parameters of the query string after '?', URL-decoded; a key without '=' maps to "". */
    public static Map<String, Object> parseUrlParams(String url) {
        Map<String, Object> params = new HashMap<>();
        int start = url == null ? -1 : url.indexOf('?');
        if (start < 0) {
            return params;
        }
        for (String pair : url.substring(start + 1).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Copy with every language's value cut to maxLength characters. */
    public static ILocaleString subILocaleString(ILocaleString s, int maxLength) {
        if (s == null) {
            return null;
        }
        LocaleString cut = new LocaleString();
        for (Lang lang : Lang.values()) {
            String v = s.get(lang.toString());
            if (v != null) {
                cut.setItem(lang.toString(), v.length() > maxLength ? v.substring(0, maxLength) : v);
            }
        }
        return cut;
    }
}
