/* Stand-in for the platform: multi-language value kept as a plain map, locale id -> text. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Objects;

import kd.bos.context.RequestContext;

public class OrmLocaleValue extends HashMap<String, Object> implements ILocaleString {
    public String get(String lang) {
        Object v = super.get(lang);
        return v == null ? null : v.toString();
    }

    public String getLocaleValue() {
        String v = get(RequestContext.get().getLang().toString());
        return v != null ? v : values().stream().filter(Objects::nonNull).map(Object::toString).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
