/*
 * Gives the RMI code named logging calls, each writing one fixed message ID to a shared logger
 * named oracle.j2ee.rmi whose texts come from RMIMessageBundle. Most helpers check the level
 * first, so their argument arrays are built only when the record will be kept. The socket failure
 * helper also logs the stack trace and prints the formatted text to standard error.
 */
package oracle.j2ee.rmi;

import com.dorbevel.server.rmi.Credentials;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.CustomerLogger;
import oracle.j2ee.util.LoggingUtilsJrf;

public class RMIMessages
{
  /**
   * Created once at class load through CustomerLogger, so any property-driven level is applied to
   * it at that point.
   */
  private static Logger m_logger = 
    CustomerLogger.getLogger("oracle.j2ee.rmi", 
    RMIMessageBundle.class.getName());

  public static void warningReleaseErrorDuringShutdown(Throwable reason)
  {
    // The throwable is the single parameter, so its string form fills {0} of the pattern; it is
    // not attached as the record's thrown value.
    m_logger.log(Level.WARNING, "J2EE RMI-00001", reason);
  }

  public static Logger getLogger()
  {
    return m_logger;
  }

  private static boolean isLoggable(Level level) {
    return m_logger.isLoggable(level);
  }

  public static void severeUnableToCreateSocket(String hostname, int port, Exception e) {
    Object[] args = { hostname, new Integer(port), e.getMessage() };
    m_logger.log(Level.SEVERE, "J2EE RMI-00002", 
      args);
    LoggingUtilsJrf.logSevereStackTrace(m_logger, e);
    // Formats the same pattern directly, so the message reaches standard error whatever the
    // logger's level; host h and port 80 give "Error starting ORMI server h port 80: " followed by
    // the exception's message.
    System.err.println(MessageFormat.format(
      RMIMessageBundle.getBundle(RMIMessageBundle.class.getName()).getString("J2EE RMI-00002"), 
      args));
  }

  /**
   * credentials must be non-null whenever INFO is enabled, because its username is read to fill
   * {1}.
   */
  public static void infoLoginFailedWithBadPassword(String contextName, Credentials credentials) {
    if (isLoggable(Level.INFO))
      m_logger.log(Level.INFO, "J2EE RMI-00004", 
        new Object[] { contextName, credentials.getUsername() });
  }

  public static void infoLoginFailedWithUnknownUser(String contextName, Credentials credentials)
  {
    if (isLoggable(Level.INFO))
      m_logger.log(Level.INFO, "J2EE RMI-00003", 
        new Object[] { contextName, credentials.getUsername() });
  }

  public static void infoLoginNotPermitted(String contextName, Credentials credentials) {
    if (isLoggable(Level.INFO))
      m_logger.log(Level.INFO, "J2EE RMI-00005", 
        new Object[] { contextName, credentials.getUsername() });
  }

  public static void infoRemoteBindFailed(String name, Object value, Throwable reason) {
    if (isLoggable(Level.INFO))
      m_logger.log(Level.INFO, "J2EE RMI-00006", 
        new Object[] { name, value, reason });
  }

  public static void finerThrowable(Throwable e) {
    if (isLoggable(Level.FINER))
      m_logger.log(Level.FINER, "J2EE RMI-00008", e);
  }

  public static void finerThrowable(String s, Throwable e) {
    if (isLoggable(Level.FINER))
      m_logger.log(Level.FINER, "J2EE RMI-00007", new Object[] { 
        s, e });
  }

  public static void EXCEPTION_ORIGINATES_FROM_THE_REMOTE_SERVER(Throwable e) {
    if (isLoggable(Level.WARNING))
      m_logger.log(Level.WARNING, "J2EE RMI-00009", e);
  }
}
