/* Stand-in for the platform: the result map of the custom-task API ({success, description, data}). */
package kd.bos.message.utils;

import java.util.HashMap;
import java.util.Map;

public class CustomTaskUtils {

    public static Map<String, Object> getResult(Boolean success, String description) {
        return getResult(success, description, null);
    }

    public static Map<String, Object> getResult(Boolean success, String description, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("description", description);
        result.put("data", data);
        return result;
    }
}
