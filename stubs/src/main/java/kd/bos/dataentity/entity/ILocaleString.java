/* Stand-in for the platform: a text with one value per locale; toString() gives the current locale's text. */
package kd.bos.dataentity.entity;

import java.lang.reflect.Type;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

@JSONType(deserializer = ILocaleString.JsonReader.class)
public interface ILocaleString {
    String getLocaleValue();

    String get(String lang);

    /** Reads JSON {"zh_CN": "..."} (or a plain text) back as a LocaleString, e.g. inside a saved MessageInfo. */
    class JsonReader implements ObjectDeserializer {
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            Object v = parser.parse();
            if (v == null || !(v instanceof Map)) {
                return v == null ? null : (T) new LocaleString(v.toString());
            }
            LocaleString ls = new LocaleString();
            ((Map<?, ?>) v).forEach((k, t) -> ls.setItem(String.valueOf(k), t == null ? null : t.toString()));
            return (T) ls;
        }

        public int getFastMatchToken() {
            return JSONToken.LBRACE;
        }
    }
}
