/* Stand-in for the platform: the data of a form, by property name ignoring case. */
package kd.bos.form;

import java.util.Map;
import java.util.TreeMap;

public class DataModel {
    final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
