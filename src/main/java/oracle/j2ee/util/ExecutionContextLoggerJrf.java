package oracle.j2ee.util;

import java.util.logging.Logger;

/**
 * Gives the loggers of the web services runtime.
 */
public class ExecutionContextLoggerJrf {
    public static Logger getLogger(String name) {
        // Loggers are shared by name, so the same name always gives the same logger.
        return Logger.getLogger(name);
    }
}
