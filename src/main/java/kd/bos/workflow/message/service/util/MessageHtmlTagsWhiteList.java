package kd.bos.workflow.message.service.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * HTML tags allowed in message content, each with the comma list of its allowed attributes.
 * "style" is allowed on every tag by the caller; any other attribute makes the content unsafe.
 */
public class MessageHtmlTagsWhiteList {

    private static final Map<String, String> WHITELIST;

    static {
        Map<String, String> tags = new HashMap<>();
        // Plain tags allow no attribute besides style.
        String[] plainTags = {"p", "br", "span", "div", "b", "i", "u", "strong", "em", "table", "thead", "tbody",
                "tr", "ul", "ol", "li", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "pre", "code", "blockquote"};
        for (String tag : plainTags) {
            tags.put(tag, "");
        }
        tags.put("font", "color,size,face");
        tags.put("a", "href,target,title");
        tags.put("img", "src,alt,width,height");
        tags.put("td", "colspan,rowspan");
        tags.put("th", "colspan,rowspan");
        // Unmodifiable, so callers cannot change the shared map.
        WHITELIST = Collections.unmodifiableMap(tags);
    }

    /**
     * Static holder; never instantiated.
     */
    private MessageHtmlTagsWhiteList() {
    }

    public static Map<String, String> getWhitelist() {
        return WHITELIST;
    }
}
