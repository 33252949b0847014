// Stand-in of the host platform's kd.bos.logging class: LogFactory (backed by java.util.logging).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging, with a logger named after the class: debug is FINE, info is
 * INFO, warn is WARNING and error is SEVERE.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new JulLog(Logger.getLogger(cls.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            logger.log(Level.INFO, msg);
        }

        @Override
        public void error(String msg) {
            logger.log(Level.SEVERE, msg);
        }

        @Override
        public void warn(String msg) {
            logger.log(Level.WARNING, msg);
        }

        @Override
        public void debug(String msg) {
            logger.log(Level.FINE, msg);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        @Override
        public boolean isErrorEnabled() {
            return logger.isLoggable(Level.SEVERE);
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }
    }
}
