package oracle.j2ee.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a trace record on one line: time, level, logger name and message, followed by the stack
 * trace of its throwable, if any.
 */
public class TraceLogFormatterJrf extends Formatter {
    public String format(LogRecord record) {
        StringBuffer buffer = new StringBuffer();
        // A new format for each record, since one SimpleDateFormat must not be shared between
        // threads.
        buffer.append(new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
        buffer.append(' ').append(record.getLevel().getName());
        buffer.append(' ').append(record.getLoggerName());
        // formatMessage applies the record's resource bundle and parameters.
        buffer.append(' ').append(formatMessage(record));
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            // The trace starts on its own line; printStackTrace ends each of its lines itself.
            buffer.append(System.getProperty("line.separator")).append(trace);
        }
        return buffer.toString();
    }
}
