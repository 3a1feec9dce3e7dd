/*
 * Wraps a java.util.logging logger that is named after the class. debug logs at FINE, which the
 * default java.util.logging configuration does not print, and warn logs at WARNING.
 */
package dravedor.erp.framework.logging;

import java.util.logging.Level;

/**
 * Hands on to java.util.logging; each record names the logging class as its source.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }

    public void debug(String message) {
        // logp with an explicit source class and a null method means java.util.logging does not
        // look up the calling class.
        logger.logp(Level.FINE, logger.getName(), null, message);
    }

    public void warn(String message) {
        logger.logp(Level.WARNING, logger.getName(), null, message);
    }

    public void warn(String message, Throwable throwable) {
        logger.logp(Level.WARNING, logger.getName(), null, message, throwable);
    }
}
