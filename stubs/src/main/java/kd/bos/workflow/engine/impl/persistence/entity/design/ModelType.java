/* Stand-in for the platform: kinds of process model. */
package kd.bos.workflow.engine.impl.persistence.entity.design;

public enum ModelType {
    NoCodeFlow
}
