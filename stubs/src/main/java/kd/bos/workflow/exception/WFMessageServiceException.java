/* Stand-in for the platform: error of the workflow message service. */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class WFMessageServiceException extends KDException {
    public WFMessageServiceException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }
}
