/* Stand-in for the platform: hands out loggers that write to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void debug(String msg) {
                logger.log(Level.FINE, msg);
            }

            public void info(String msg) {
                logger.log(Level.INFO, msg);
            }

            public void warn(String msg) {
                logger.log(Level.WARNING, msg);
            }

            public void error(String msg) {
                logger.log(Level.SEVERE, msg);
            }
        };
    }
}
