/* Stand-in for the platform: unchecked exception whose message is its error code's pattern filled with the arguments. */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    public KDException(ErrorCode code, Object... args) {
        this((Throwable) null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
    }

    private static String format(ErrorCode code, Object[] args) {
        if (code == null) {
            return null;
        }
        String text = code.getMessage();
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
