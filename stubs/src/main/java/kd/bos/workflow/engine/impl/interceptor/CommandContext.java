/* Stand-in for the platform: the context a workflow command runs in (carries nothing here). */
package kd.bos.workflow.engine.impl.interceptor;

public class CommandContext {
}
