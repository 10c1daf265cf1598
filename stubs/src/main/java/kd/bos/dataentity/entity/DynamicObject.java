/* Stand-in for the platform: a data object of an entity, property name (any case) -> value. */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicObject implements JSONAware {
    private final MainEntityType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public DynamicObject(String entityName) {
        this(EntityMetadataCache.getDataEntityType(entityName));
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The property values; the ORM saves these. */
    public Map<String, Object> values() {
        return values;
    }

    /**
     * A property the entity does not define gives null here, and set accepts any name; the
     * platform's DynamicObject rejects a property that its type lacks.
     */
    public Object get(String prop) {
        return values.get(prop);
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public String getString(String prop) {
        Object v = get(prop);
        return v == null ? null : v.toString();
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof Number) {
            return v == null ? 0L : ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
    }

    /** A multi-language value as is; a plain text becomes the current locale's text. */
    public ILocaleString getLocaleString(String prop) {
        Object v = get(prop);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = new LocaleString();
        if (v instanceof Map) {
            ((Map<?, ?>) v).forEach((k, t) -> ls.setItem(String.valueOf(k), t == null ? null : t.toString()));
        } else if (v != null) {
            return new LocaleString(v.toString());
        }
        return ls;
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public Object getPkValue() {
        return get("id");
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(values);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
