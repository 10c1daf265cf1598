/* Stand-in for the platform: the configuration of one message channel (entity msg_channel). */
package kd.bos.message.channel.model;

import java.util.function.Function;

public class MsgChannelInfo {

    private final boolean enable;
    private final String serviceclass;
    private final boolean logenable;
    private final String clientid;
    private final String clientsecret;

    /** Reads the fields by name; flags may be '1'/'0' (database) or true/false (JSON). */
    public MsgChannelInfo(Function<String, Object> values) {
        enable = flag(values.apply("enable"));
        serviceclass = text(values.apply("serviceclass"));
        logenable = flag(values.apply("logenable"));
        clientid = text(values.apply("clientid"));
        clientsecret = text(values.apply("clientsecret"));
    }

    private static String text(Object v) {
        return v == null ? null : v.toString();
    }

    private static boolean flag(Object v) {
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public boolean isEnable() {
        return enable;
    }

    public String getServiceclass() {
        return serviceclass;
    }

    public boolean isLogenable() {
        return logenable;
    }

    public String getClientid() {
        return clientid;
    }

    public String getClientsecret() {
        return clientsecret;
    }
}
