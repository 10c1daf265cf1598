/* Stand-in for the platform: multi-language text, locale id -> text. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Objects;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String value) {
        put(RequestContext.get().getLang().toString(), value);
    }

    public void setItem(String localeId, String value) {
        put(localeId, value);
    }

    public String get(String lang) {
        return super.get(lang);
    }

    /** The current locale's text, else any non-null text, else null. */
    public String getLocaleValue() {
        String v = super.get(RequestContext.get().getLang().toString());
        return v != null ? v : values().stream().filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
