/* Stand-in for the platform: the current request's user, account, trace id and language (one instance). */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private String userId = System.getProperty("mc.user", "1");
    private final String accountId = System.getProperty("mc.account", "default");
    private final String traceId = UUID.randomUUID().toString().replace("-", "");
    private Lang lang = Lang.zh_CN;

    /**
     * Returns the same object on every thread, unlike the platform, whose context belongs to the
     * current request's thread.
     */
    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
