/* Stand-in for the platform: the configuration of a form (the entity it edits). */
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;

    FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
