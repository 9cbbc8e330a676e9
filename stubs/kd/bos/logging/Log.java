package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the platform's logger: hands every call on to SLF4J, which takes the same
 * {@code {}} placeholders and a trailing Throwable.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }
}
