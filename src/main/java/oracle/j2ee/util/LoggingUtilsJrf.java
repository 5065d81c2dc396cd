package oracle.j2ee.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Logging utilities.
 * </p>
 */
public class LoggingUtilsJrf {
    /**
     * Log the message identified by <code>key</code> at the specified level with no params and
     * return the localized message string identified by <code>key</code>. The message must be
     * resolvable from the specified logger's resource bundle.
     *
     * @param logger the specified <code>Logger</code>
     * @param level the specified <code>Level</code>
     * @param key the message id reference to retrieve message from resource bundle
     * @return localized message string identified by key
     * @see #getMessage(java.util.logging.Logger, java.lang.String, java.lang.Object[])
     */
    public static String logAndReturnMessage(
        final Logger logger, final Level level, final String key) {
        // An empty array rather than null keeps MessageFormat happy, and a pattern with no
        // placeholders comes back unchanged apart from quote handling.
        return logAndReturnMessage(logger, level, key, new Object[0]);
    }

    /**
     * Log the message identified by <code>key</code> at the specified level with the specified
     * params and return the localized message string identified by <code>key</code>. The message
     * must be resolvable from the specified logger's resource bundle.
     *
     * @param logger the specified <code>Logger</code>
     * @param level the specified <code>Level</code>
     * @param key the message id reference to retrieve message from resource bundle
     * @param params the parameters to the message format
     * @return localized message string identified by key
     * @see #getMessage(java.util.logging.Logger, java.lang.String, java.lang.Object[])
     */
    public static String logAndReturnMessage(
        final Logger           logger,
        final Level            level,
        final String           key,
        final Object[] params) {
        // The key is logged, not the text, so the logger's own bundle resolves it at publish time.
        // The returned string is formatted separately and does not depend on whether the level is
        // enabled.
        logger.log(level, key, params);
        // Throws NullPointerException when the logger has no resource bundle, and
        // MissingResourceException when the key is absent, even after the log call has already
        // happened.
        return MessageFormat.format(
            logger.getResourceBundle().getString(key), params);
    }

    /**
     * If the FINE log level is enabled for the specified logger, then log the stack trace of the specified
     * <code>Throwable</code> at the fine level. If the level is not enabled, then return silently without
     * evaluating the Throwable printStackTrace method.
     *
     * @param logger the specified <code>Logger</code>
     * @param throwable the specified <code>Throwable</code>
     */
    public static void logWarningStackTrace(
        final Logger logger, final Throwable throwable) {
        // The guard skips building the stack trace string when FINE is off; despite the method
        // name, output goes at FINE, not WARNING.
        if (logger.isLoggable(Level.FINE)) {
            final StringWriter sw = new StringWriter();
            final PrintWriter  pw = new PrintWriter(sw);
            // The writer is never closed; a StringWriter holds no resources, so the buffer only
            // needs to be read back.
            throwable.printStackTrace(pw);
            logger.fine(sw.toString());
        }
    }

    /**
     * Log the stack trace of the specified <code>Throwable</code> at the SEVERE level.
     *
     * @param logger the specified <code>Logger</code>
     * @param throwable the specified <code>Throwable</code>
     */
    public static void logSevereStackTrace(
        final Logger logger, final Throwable throwable) {
        // Unlike the FINE variant there is no level check, so the trace string is always built
        // before severe() decides whether to publish it.
        final StringWriter sw = new StringWriter();
        final PrintWriter  pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        logger.severe(sw.toString());
    }

    /**
     * Return the localized message for the specified <code>key</code>
     *
     * @param logger the specified <code>Logger</code>
     * @param key the message id reference to the message in the resource bundle
     * @return the localized message for the specified <code>key</code>
     * @see #getMessage(java.util.logging.Logger, java.lang.String, java.lang.Object[])
     */
    public static String getMessage(final Logger logger, final String key) {
        // Same lookup and formatting as the array overload; a missing bundle or key throws rather
        // than returning the key.
        return getMessage(logger, key, new Object[0]);
    }

    /**
     * Return the localized message for the specified <code>key</code> and param
     *
     * @param logger the specified <code>Logger</code>
     * @param key the message id reference to the message in the resource bundle
     * @param param1 the first parameter to the message format
     * @return the localized message for the specified <code>key</code>
     * @see #getMessage(java.util.logging.Logger, java.lang.String, java.lang.Object[])
     */
    public static String getMessage(
        final Logger logger, final String key, final Object param1) {
        return getMessage(logger, key, new Object[] {
                              param1
                          });
    }

    /**
     * Return the localized message for the specified <code>key</code> and the specified params
     *
     * @param logger the specified <code>Logger</code>
     * @param key the message id reference to the message in the resource bundle
     * @param param1 the first parameter to the message format
     * @param param2 the second parameter to the message format
     * @return the localized message for the specified <code>key</code>
     * @see #getMessage(java.util.logging.Logger, java.lang.String, java.lang.Object[])
     */
    public static String getMessage(final Logger       logger,
                                    final String       key,
                                    final Object param1,
                                    final Object param2) {
        return getMessage(logger, key, new Object[] {
                              param1, param2
                          });
    }

    /**
     * Return the localized message for the specified <code>key</code> and the specified params
     *
     * @param logger the specified <code>Logger</code>
     * @param key the message id reference to the message in the resource bundle
     * @param param1 the first parameter to the message format
     * @param param2 the second parameter to the message format
     * @param param3 the third parameter to the message format
     * @return the localized message for the specified <code>key</code>
     * @see #getMessage(java.util.logging.Logger, java.lang.String, java.lang.Object[])
     */
    public static String getMessage(final Logger       logger,
                                    final String       key,
                                    final Object param1,
                                    final Object param2,
                                    final Object param3) {
        return getMessage(logger, key, new Object[] {
                              param1, param2, param3
                          });
    }

    /**
     * Return the localized message for the specified <code>key</code> and the specified params
     *
     * @param logger the specified <code>Logger</code>
     * @param key the message id reference to the message in the resource bundle
     * @param param1 the first parameter to the message format
     * @param param2 the second parameter to the message format
     * @param param3 the third parameter to the message format
     * @param param4 the fourth parameter to the message format
     * @return the localized message for the specified <code>key</code>
     * @see #getMessage(java.util.logging.Logger, java.lang.String, java.lang.Object[])
     */
    public static String getMessage(final Logger       logger,
                                    final String       key,
                                    final Object param1,
                                    final Object param2,
                                    final Object param3,
                                    final Object param4) {
        return getMessage(logger, key, new Object[] {
                              param1, param2, param3, param4
                          });
    }

    /**
     * returns the localized message for the specified <code>key</code> from the message
     * resource bundle of the specified <code>Logger</code> using the specified message
     * <code>params</code>
     *
     * @param logger the specified <code>Logger</code>
     * @param key the message id reference to the message in the resource bundle
     * @param params the parameters to the message format
     * @return the localized message for the specified <code>key</code>
     * @see java.text.MessageFormat
     */
    private static String getMessage(
        final Logger           logger, final String           key,
        final Object[] params) {
        // Apostrophes in the bundle text are MessageFormat quote characters, so a literal single
        // quote must be written as two.
        return MessageFormat.format(logger.getResourceBundle().getString(key),
                                    params);
    }
}
