package oracle.j2ee.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Factory class to return trace loggers that log in OC4J style
 */
public class TraceLoggerJrf {
    /**
     * Keyed by class name; getLogger reads and writes the cache under the class's lock, so
     * concurrent first calls configure a Logger once.
     */
    private static HashMap       _loggerCache    = new HashMap();
    private static String[]      _fineLoggers;
    private static String[]      _finerLoggers;
    private static String[]      _finestLoggers;

    /**
     * One handler instance is shared by every trace logger and writes to standard out through the
     * shared formatter.
     */
    private static Handler       TRACE_HANDLER   = new TraceLoggerHandler();
    private static Formatter     FORMATTER       = new TraceLogFormatterJrf();
    /**
     * When set, it overrides the system-property levels for loggers created afterwards; loggers
     * already cached keep their level.
     */
    private static Level         DEFAULT_LEVEL   = null;


    /**
     * Return a Logger named after the specified class
     *
     * @param clazz Class object to use to construct the Logger name
     * @return Logger object
     */
    public static synchronized Logger getLogger(final Class clazz) {
        if (_loggerCache.get(clazz.getName()) != null) {
            return (Logger) _loggerCache.get(clazz.getName());
        }

        final Logger logger = Logger.getLogger(clazz.getName());
        logger.addHandler(TRACE_HANDLER);

        // Without this, records would also reach the root handlers and print twice.
        logger.setUseParentHandlers(false);

        _loggerCache.put(clazz.getName(), logger);

        // If a default level is set, then set trace level to default level
        // else set trace level by dynamic log configuration
        if (DEFAULT_LEVEL != null) {
            // Only applied on first creation; a cache hit returns before any level is set.
            logger.setLevel(DEFAULT_LEVEL);
        } else {
            final Level level = getDynamicLevel(logger.getName());
            if (level != null) {
                logger.setLevel(level);
            }
        }

        return logger;
    }

    /**
     * Return boolean on whether the specified logger was created by this class
     *
     * @param loggerName name of logger to check
     * @return boolean
     */
    public static boolean isTraceLogger(final String loggerName) {
        if (loggerName == null) {
            return false;
        }

        if (_loggerCache.get(loggerName) != null) {
            return true;
        }

        return false;
    }

    public static void setDefaultLevel(final Level defaultLevel) {
        DEFAULT_LEVEL = defaultLevel;
    }

    /**
     * The three property lists are read once, on the first logger without a default level; later
     * property changes have no effect.
     */
    private static Level getDynamicLevel(String loggerName) {
        synchronized (_loggerCache) {
            if (_fineLoggers == null) {
                _fineLoggers = getEnabledLoggers("oracle.oc4j.trace.fine");
                _finerLoggers = getEnabledLoggers("oracle.oc4j.trace.finer");
                _finestLoggers = getEnabledLoggers("oracle.oc4j.trace.finest");
            }
        }

        // Checked from coarsest to finest, so a name listed under both fine and finest gets FINE.
        if (isDynamicallyEnabled(_fineLoggers, loggerName)) {
            return Level.FINE;
        } else if (isDynamicallyEnabled(_finerLoggers, loggerName)) {
            return Level.FINER;
        } else if (isDynamicallyEnabled(_finestLoggers, loggerName)) {
            return Level.FINEST;
        } else {
            return null;
        }
    }

    private static boolean isDynamicallyEnabled(String[] loggerNames,
                                                String loggerName) {
        for (int i = 0; i < loggerNames.length; i++) {
            final String name = loggerNames[i];
            if (name.equals(loggerName)) {
                return true;
            } else if (loggerName.startsWith(name + '.')) {
                return true;
            }
        }
        return false;
    }

    private static String[] getEnabledLoggers(String propertyName) {
        final ArrayList enable = new ArrayList();

        // An unset property gives an empty list, so no logger is dynamically enabled.
        StringTokenizer st = new StringTokenizer(
                                 System.getProperty(propertyName, ""), ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // StringTokenizer already drops empty tokens between commas, so this check only guards
            // the invariant that names are non-empty.
            if (token.length() > 0) {
                enable.add(token);
            }
        }

        return (String[]) enable.toArray(new String[enable.size()]);
    }

    /**
     * This handler is to replace the default handler
     * and set output destination to standard out
     */
    static class TraceLoggerHandler extends Handler {
        public void publish(final LogRecord record) {
            System.out.println(FORMATTER.format(record));
        }

        public void flush() {
        }

        public void close() {
        }
    }
}
