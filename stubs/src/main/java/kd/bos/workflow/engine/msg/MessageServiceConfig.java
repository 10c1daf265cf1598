/* Stand-in for the platform: the configuration of one enabled message channel. */
package kd.bos.workflow.engine.msg;

public class MessageServiceConfig {

    private final String serviceKey;

    public MessageServiceConfig(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getServiceKey() {
        return serviceKey;
    }
}
