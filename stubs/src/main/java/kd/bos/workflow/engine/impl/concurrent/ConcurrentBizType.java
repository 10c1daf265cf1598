/* Stand-in for the platform: kinds of data gathered for later concurrent handling. */
package kd.bos.workflow.engine.impl.concurrent;

public enum ConcurrentBizType {
    CORRECTLOGINUSERQSINFO
}
