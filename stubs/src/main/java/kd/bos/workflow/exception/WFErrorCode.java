/* Stand-in for the platform: the workflow error codes the message center raises. */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFErrorCode {
    public static ErrorCode sendMessageLimitedError() {
        return new ErrorCode("bos.wf.msg.sendLimited", "Message sending is over the traffic limit, please try again later.");
    }

    public static ErrorCode workflowEngineUnStarted() {
        return new ErrorCode("bos.wf.engineUnStarted", "The workflow engine is not started.");
    }

    public static ErrorCode workflowEngineNotConfiguration() {
        return new ErrorCode("bos.wf.engineNotConfigured", "Workflow is not configured to run.");
    }

    public static ErrorCode engineStartErrored() {
        return new ErrorCode("bos.wf.engineStartErrored", "The workflow engine failed to start: {0}");
    }
}
