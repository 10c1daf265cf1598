/* Stand-in for the platform: returns the given text (there are no resource bundles), formatted with args. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0") ? MessageFormat.format(text, args) : String.format(text, args);
    }
}
