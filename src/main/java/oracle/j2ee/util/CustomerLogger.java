/*
 * Hands out java.util.logging loggers by name and lets system properties raise their verbosity.
 * getLogger caches one Logger per name. The first time any name is requested, it reads the seven
 * oracle.j2ee.logging.<level> properties into name lists. For each new name it picks the most
 * verbose level whose list covers that name, sets it on the logger, and lowers a console or trace
 * handler to match, attaching a handler if none is found. clearCaches drops the cache and the
 * lists so the properties are read again, while loadAllLoggers just creates every known logger.
 */
package oracle.j2ee.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerLogger
{
  public static final String CLUSTERING_LOGGER_NAME = "oracle.j2ee.cluster";
  public static final String CONNECTOR_LOGGER_NAME = "oracle.j2ee.connector";

  public static final String CONNECTOR_COMMON_LOGGER_NAME = "oracle.j2ee.connector.common";

  public static final String CONNECTOR_DEPLOYMENT_LOGGER_NAME = "oracle.j2ee.connector.deployment";

  public static final String CONNECTOR_MESSAGE_INFLOW_LOGGER_NAME = "oracle.j2ee.connector.messageinflow";

  public static final String CONNECTOR_SECURITY_LOGGER_NAME = "oracle.j2ee.connector.security";

  public static final String CONNECTOR_TRANSACTION_LOGGER_NAME = "oracle.j2ee.connector.transaction";

  public static final String CONNECTOR_WORK_LOGGER_NAME = "oracle.j2ee.connector.work";

  public static final String DATASOURCE_LOGGER_NAME = "oracle.j2ee.datasource";
  public static final String DEPLOYMENT_LOGGER_NAME = "oracle.j2ee.deployment";
  public static final String ANNOTATION_LOGGER_NAME = "oracle.j2ee.deployment.annotation";

  public static final String PERSISTENCE_LOGGER_NAME = "oracle.j2ee.persistence";

  public static final String EJB_ANNOTATION_LOGGER_NAME = "oracle.j2ee.deployment.annotation.ejb";

  public static final String EJB_COMPILATION_LOGGER_NAME = "oracle.j2ee.ejb.compilation";
  public static final String EJB_DATABASE_LOGGER_NAME = "oracle.j2ee.ejb.database";
  public static final String EJB_DEPLOYMENT_LOGGER_NAME = "oracle.j2ee.ejb.deployment";
  public static final String EJB_LIFECYCLE_LOGGER_NAME = "oracle.j2ee.ejb.lifecycle";
  public static final String EJB_POOLING_LOGGER_NAME = "oracle.j2ee.ejb.pooling";
  public static final String EJB_RUNTIME_LOGGER_NAME = "oracle.j2ee.ejb.runtime";
  public static final String EJB_TRANSACTION_LOGGER_NAME = "oracle.j2ee.ejb.transaction";
  public static final String EJB_TIMER_LOGGER_NAME = "oracle.j2ee.ejb.timer";
  public static final String EJB_INTERCEPTOR_LOGGER_NAME = "oracle.j2ee.ejb.interceptor";
  public static final String CONTAINER_SERVICE_LOGGER_NAME = "oracle.ias.container";
  public static final String EJB_IIOP_LOGGER_NAME = "oracle.j2ee.ejb.iiop";
  public static final String HTTP_LOGGER_NAME = "oracle.j2ee.http";
  public static final String JMS_LOGGER_NAME = "oracle.j2ee.jms";
  public static final String JNDI_LOGGER_NAME = "oracle.j2ee.jndi";
  public static final String RMI_LOGGER_NAME = "oracle.j2ee.rmi";
  public static final String RMI_TRANSPORT_LOGGER_NAME = "oracle.j2ee.rmi.transport";
  public static final String RUNTIME_LOGGER_NAME = "oracle.j2ee.runtime";
  public static final String SECURITY_LOGGER_NAME = "oracle.j2ee.security.oc4j";
  public static final String SERVLET_LOGGER_NAME = "oracle.j2ee.servlet";
  public static final String TRANSACTION_LOGGER_NAME = "oracle.j2ee.transaction";
  public static final String TRANSACTION_EXCEPTIONS_LOGGER_NAME = "oracle.j2ee.transaction.exceptions";

  public static final String WEBSERVICES_LOGGER_NAME = "oracle.webservices";
  public static final String WEBSERVICES_DEPLOYMENT_LOGGER_NAME = "oracle.webservices.deployment";
  public static final String WEBSERVICES_RUNTIME_LOGGER_NAME = "oracle.webservices.runtime";
  public static final String WEBSERVICES_SERVICE_LOGGER_NAME = "oracle.webservices.service";
  public static final String WEBSERVICES_CLIENT_LOGGER_NAME = "oracle.webservices.client";
  public static final String WEBSERVICES_WSDL_LOGGER_NAME = "oracle.webservices.orawsdl";
  public static final String WEBSERVICES_SAAJ_LOGGER_NAME = "oracle.webservices.saaj";
  public static final String WEBSERVICES_WSIF_LOGGER_NAME = "oracle.webservices.wsif";
  public static final String WEBSERVICES_SECURITY_LOGGER_NAME = "oracle.webservices.security";
  public static final String WEBSERVICES_RELIABILITY_LOGGER_NAME = "oracle.webservices.reliability";
  public static final String WEBSERVICES_REGISTRY_LOGGER_NAME = "oracle.webservices.registry";

  public static final String XML_LOGGER_NAME = "oracle.j2ee.xml";

  public static final String CORBA_LOGGER_NAME = "oracle.j2ee.corba";

  public static final String CORBA_IIOP_LOGGER_NAME = "oracle.j2ee.corba.iiop";

  public static final String CORBA_SECURITY_LOGGER_NAME = "oracle.j2ee.corba.security";

  public static final String CORBA_NAMING_LOGGER_NAME = "oracle.j2ee.corba.naming";

  /**
   * Order matters because a short name in a property maps to the first entry ending with it:
   * "transaction" resolves to oracle.j2ee.connector.transaction, ahead of the EJB and plain
   * transaction loggers.
   */
  private static String[] ALL_LOGGER_NAMES = { "oracle.j2ee.cluster", "oracle.ias.container", "oracle.j2ee.connector", 
    "oracle.j2ee.connector.common", "oracle.j2ee.connector.deployment", "oracle.j2ee.connector.messageinflow", 
    "oracle.j2ee.connector.security", "oracle.j2ee.connector.transaction", "oracle.j2ee.connector.work", 
    "oracle.j2ee.datasource", "oracle.j2ee.deployment", "oracle.j2ee.deployment.annotation.ejb", 
    "oracle.j2ee.ejb.compilation", "oracle.j2ee.ejb.database", "oracle.j2ee.ejb.deployment", 
    "oracle.j2ee.ejb.lifecycle", "oracle.j2ee.ejb.pooling", "oracle.j2ee.ejb.runtime", 
    "oracle.j2ee.ejb.transaction", "oracle.j2ee.ejb.iiop", "oracle.j2ee.persistence", 
    "oracle.j2ee.deployment.annotation", "oracle.j2ee.http", "oracle.j2ee.jms", "oracle.j2ee.jndi", 
    "oracle.j2ee.rmi", "oracle.j2ee.rmi.transport", "oracle.j2ee.runtime", "oracle.j2ee.security.oc4j", 
    "oracle.j2ee.servlet", "oracle.j2ee.transaction", "oracle.j2ee.transaction.exceptions", "oracle.j2ee.xml", 
    "oracle.j2ee.corba", "oracle.j2ee.corba.iiop", "oracle.j2ee.corba.security", "oracle.j2ee.corba.naming", 
    "oracle.webservices", "oracle.webservices.runtime", "oracle.webservices.service", 
    "oracle.webservices.client", "oracle.webservices.orawsdl", "oracle.webservices.saaj", 
    "oracle.webservices.wsif", "oracle.webservices.security", "oracle.webservices.reliability", 
    "oracle.webservices.registry" };

  /**
   * Maps each logger name to the Logger first returned for it; the map object also serves as the
   * lock while the level lists are loaded.
   */
  private static HashMap _loggerCache = new HashMap();
  /**
   * Name lists read from the level properties; _fineLoggers being null marks all seven as not yet
   * loaded.
   */
  private static String[] _severeLoggers;
  private static String[] _warningLoggers;
  private static String[] _infoLoggers;
  private static String[] _configLoggers;
  private static String[] _fineLoggers;
  private static String[] _finerLoggers;
  private static String[] _finestLoggers;

  /**
   * Replacing the map also gives getDynamicLevel a fresh lock object. Nulling only _fineLoggers is
   * enough, because that field alone triggers reloading all seven lists. Loggers already created
   * keep their levels unless a later getLogger call sets a new one.
   */
  static synchronized void clearCaches()
  {
    _loggerCache = new HashMap();
    _fineLoggers = null;
  }

  /**
   * These loggers bypass the cache, so no property level is applied here. Webservices names go
   * through ExecutionContextLoggerJrf, and the rest go straight to Logger.getLogger without a
   * bundle.
   */
  public static void loadAllLoggers() {
    for (int i = 0; i < ALL_LOGGER_NAMES.length; i++) {
      String loggerName = ALL_LOGGER_NAMES[i];
      if (loggerName.startsWith("oracle.webservices"))
        ExecutionContextLoggerJrf.getLogger(loggerName);
      else
        Logger.getLogger(loggerName);
    }
  }

  /**
   * Synchronized on the class, so two threads cannot both create and configure the same name. A
   * cached logger is returned as is, so resourceBundleName counts only on the first call for a
   * name.
   */
  public static synchronized Logger getLogger(String loggerName, String resourceBundleName)
  {
    if (_loggerCache.get(loggerName) != null) {
      return (Logger)_loggerCache.get(loggerName);
    }

    // java.util.logging throws IllegalArgumentException if this name already has a logger bound to
    // a different bundle.
    Logger logger = Logger.getLogger(loggerName, resourceBundleName);
    _loggerCache.put(loggerName, logger);

    Level level = getDynamicLevel(logger.getName());

    if (level != null) {
      logger.setLevel(level);
      Handler handler = getCompatibleHandler(logger);
      // The handler level is only lowered, never raised: with level FINE (500) and a handler at
      // INFO (800), the handler drops to FINE so the extra records get printed.
      if (level.intValue() < handler.getLevel().intValue())
        handler.setLevel(level);
    }
    return logger;
  }

  /**
   * Looks only at the logger's own handlers, not its parents'. It matches the exact classes
   * ConsoleHandler or TraceLoggerHandler, so subclasses do not count. With no match it attaches a
   * new TraceLoggerHandler, which then stays on the logger.
   */
  private static Handler getCompatibleHandler(Logger logger) {
    Handler[] handlers = logger.getHandlers();

    if (handlers.length != 0) {
      for (int i = 0; i < handlers.length; i++) {
        Handler handler = handlers[i];
        if (handler.getClass().equals(ConsoleHandler.class)) {
          return handler;
        }

        if (handler.getClass().equals(TraceLoggerJrf.TraceLoggerHandler.class)) {
          return handler;
        }
      }

    }

    TraceLoggerJrf.TraceLoggerHandler handler = new TraceLoggerJrf.TraceLoggerHandler();
    logger.addHandler(handler);
    return handler;
  }

  private static Level getDynamicLevel(String loggerName)
  {
    synchronized (_loggerCache) {
      if (_fineLoggers == null) {
        _severeLoggers = getEnabledLoggers("oracle.j2ee.logging.severe");
        _warningLoggers = getEnabledLoggers("oracle.j2ee.logging.warning");
        _infoLoggers = getEnabledLoggers("oracle.j2ee.logging.info");
        _configLoggers = getEnabledLoggers("oracle.j2ee.logging.config");

        _fineLoggers = getEnabledLoggers("oracle.j2ee.logging.fine");
        _finerLoggers = getEnabledLoggers("oracle.j2ee.logging.finer");
        _finestLoggers = getEnabledLoggers("oracle.j2ee.logging.finest");
      }
    }

    // Checked from finest to severe, so a name listed under several properties gets the most
    // verbose level. Null means no property names it, and the logger's level is left alone.
    if (isDynamicallyEnabled(_finestLoggers, loggerName))
      return Level.FINEST;
    if (isDynamicallyEnabled(_finerLoggers, loggerName))
      return Level.FINER;
    if (isDynamicallyEnabled(_fineLoggers, loggerName))
      return Level.FINE;
    if (isDynamicallyEnabled(_configLoggers, loggerName))
      return Level.CONFIG;
    if (isDynamicallyEnabled(_infoLoggers, loggerName))
      return Level.INFO;
    if (isDynamicallyEnabled(_warningLoggers, loggerName))
      return Level.WARNING;
    if (isDynamicallyEnabled(_severeLoggers, loggerName))
      return Level.SEVERE;
    return null;
  }

  private static boolean isDynamicallyEnabled(String[] loggerNames, String loggerName)
  {
    // A name matches itself or any dotted child: "oracle.j2ee.ejb" covers oracle.j2ee.ejb.runtime
    // but not oracle.j2ee.ejbx.
    for (int i = 0; i < loggerNames.length; i++) {
      String name = loggerNames[i];
      if (name.equals(loggerName))
        return true;
      if (loggerName.startsWith(name + '.'))
        return true;
    }
    return false;
  }

  private static String[] getEnabledLoggers(String property)
  {
    final String propertyName = property;
    ArrayList enabledLoggers = new ArrayList();
    String propertyVal = "";

    // With a SecurityManager installed, the read runs in doPrivileged, so permission checks stop
    // at this class instead of failing for callers that lack property access.
    if (null == System.getSecurityManager())
      propertyVal = System.getProperty(propertyName, "");
    else {
      propertyVal = (String)AccessController.doPrivileged(new PrivilegedAction()
      {
        public Object run()
        {
          return System.getProperty(propertyName, "");
        }
      });
    }
    // Entries are split on commas and not trimmed: "rmi, jms" yields oracle.j2ee.rmi and " jms".
    // No known name ends with " jms", so it is kept as is and enables no listed logger.
    StringTokenizer st = new StringTokenizer(propertyVal, ",");
    while (st.hasMoreTokens()) {
      String loggerName = st.nextToken();

      if (loggerName.length() <= 0)
        continue;
      // Names starting with oracle are kept as given, even if no such logger exists; anything else
      // is read as a suffix of a known name.
      if (!loggerName.startsWith("oracle"))
        loggerName = selectKnownLoggerName(loggerName);
      enabledLoggers.add(loggerName);
    }

    return (String[])enabledLoggers.toArray(new String[enabledLoggers.size()]);
  }

  /**
   * Returns the suffix unchanged when no known name ends with it, so "foo" stays "foo" and then
   * matches only a logger named foo or foo.*.
   */
  private static String selectKnownLoggerName(String suffix)
  {
    for (int i = 0; i < ALL_LOGGER_NAMES.length; i++) {
      String candidate = ALL_LOGGER_NAMES[i];
      if (candidate.endsWith(suffix)) {
        return candidate;
      }
    }
    return suffix;
  }
}
