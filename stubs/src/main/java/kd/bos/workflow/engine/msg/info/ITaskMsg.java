/* Stand-in for the platform: a task to-do message (no member is used by the module). */
package kd.bos.workflow.engine.msg.info;

public interface ITaskMsg {
}
