/*
 * Checks how levels are picked for loggers from TraceLoggerJrf and CustomerLogger from system
 * properties named after levels. Each property holds a package or class name, or a short suffix
 * under the customer prefix. It also checks that message helper classes log bundle texts with
 * their parameters filled in. The properties and the loggers' levels and handlers belong to the
 * JVM, so the values set here stay after each test.
 */
package oracle.j2ee.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.j2ee.rmi.RmiTransportMessages;
import oracle.j2ee.xml.XMLMessagesJrf;

import org.junit.Test;

public class LoggerTest {
    @Test
    public void traceLoggerLevelsComeFromTraceProperties() {
        System.setProperty("oracle.oc4j.trace.fine", "com.example");
        System.setProperty("oracle.oc4j.trace.finest", "java.lang.String");
        Logger logger = TraceLoggerJrf.getLogger(java.util.List.class);
        // "com.example" does not cover java.util.List, so no level is set and the logger inherits
        // its parent's.
        assertNull(logger.getLevel());
        assertEquals(Level.FINEST, TraceLoggerJrf.getLogger(String.class).getLevel());
        // A second request for the same class returns the cached logger.
        assertSame(logger, TraceLoggerJrf.getLogger(java.util.List.class));
    }

    @Test
    public void customerLoggerLevelsFromFullNamesAndSuffixes() {
        System.setProperty("oracle.j2ee.logging.severe", "oracle.j2ee");
        System.setProperty("oracle.j2ee.logging.fine", "jms");
        // The suffix "jms" under the "oracle.j2ee" prefix names "oracle.j2ee.jms" and gives FINE,
        // which is more specific than the SEVERE set for the prefix as a whole.
        assertEquals(Level.FINE, CustomerLogger.getLogger("oracle.j2ee.jms", null).getLevel());
        assertEquals(Level.SEVERE, CustomerLogger.getLogger("oracle.j2ee.jndi", null).getLevel());
        // "oracle.j2eex" merely starts with the same characters as "oracle.j2ee" and is not a
        // child of it, so it gets no level.
        assertNull(CustomerLogger.getLogger("oracle.j2eex", null).getLevel());

        // The logger now carries the trace handler; a second lookup must recognise it.
        CustomerLogger.clearCaches();
        // Emptying the fine property removes the suffix rule, so the full name given for finest is
        // the one that applies.
        System.setProperty("oracle.j2ee.logging.fine", "");
        System.setProperty("oracle.j2ee.logging.finest", "oracle.j2ee.jms");
        Logger logger = CustomerLogger.getLogger("oracle.j2ee.jms", null);
        assertEquals(Level.FINEST, logger.getLevel());
        // Exactly one handler means the lookup after clearCaches did not attach a second trace
        // handler.
        assertEquals(1, logger.getHandlers().length);
    }

    @Test
    public void messageHelpersLogTheirBundleTexts() throws Exception {
        final List messages = new ArrayList();
        Handler capture = new Handler() {
            public void publish(LogRecord record) {
                messages.add(new SimpleFormatter().formatMessage(record));
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger transport = RmiTransportMessages.getLogger();
        transport.setLevel(Level.FINE);
        transport.addHandler(capture);
        // The transport logger is set to FINE first; the helper logs at that level, with the URL
        // filled into the bundle text.
        RmiTransportMessages.fineTunneledRequest(new URL("http://localhost/x"), new byte[] { 1 });
        assertEquals("Sending a tunneled RMI request to http://localhost/x", messages.get(0));
        assertEquals("Sending a tunneled RMI request to h",
                     LoggingUtilsJrf.getMessage(transport, "J2EE RMI-01001", "h"));

        // Loads and initializes XMLMessagesJrf before its logger's level and handler are set here,
        // so that initialization cannot undo them.
        Class.forName(XMLMessagesJrf.class.getName());
        Logger xml = Logger.getLogger("oracle.j2ee.xml");
        xml.setLevel(Level.WARNING);
        xml.addHandler(capture);
        XMLMessagesJrf.warningEntityResolverConfigNotFound("config.xml", new java.io.FileNotFoundException("gone"));
        // The capture handler is shared by both loggers, so the XML warning is the second message
        // recorded.
        assertEquals("Entity Resolver config file config.xml not found. This error will prohibit XML validation",
                     messages.get(1));
    }
}
