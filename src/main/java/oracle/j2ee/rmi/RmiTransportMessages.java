/*
 * Logs tunneled RMI traffic on the oracle.j2ee.rmi.transport logger using RMIMessageBundle texts.
 * The request and reply helpers log only the URL at FINE, and add a hex dump of the bytes when
 * FINEST is enabled. To dump a reply, the helper reads it fully and returns a replacement stream,
 * so callers must read the reply from its return value.
 */
package oracle.j2ee.rmi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.CustomerLogger;
import oracle.j2ee.util.LoggingUtilsJrf;
import oracle.oc4j.util.HexDisplayJrf;

public class RmiTransportMessages
{
  private static Logger m_logger = 
    CustomerLogger.getLogger("oracle.j2ee.rmi.transport", 
    RMIMessageBundle.class.getName());

  public static void warningReleaseErrorDuringShutdown(Throwable reason)
  {
    m_logger.log(Level.WARNING, "J2EE RMI-00001", reason);
  }

  public static Logger getLogger()
  {
    return m_logger;
  }

  private static boolean isLoggable(Level level) {
    return m_logger.isLoggable(level);
  }

  public static void fineTunneledRequest(URL url, byte[] bytes)
  {
    // Hex formatting runs only when FINEST is on; otherwise the FINE record is built and the
    // logger drops it if FINE is off.
    if (isLoggable(Level.FINEST)) {
      m_logger.log(Level.FINEST, "J2EE RMI-01002", 
        new Object[] { url, HexDisplayJrf.format(bytes) });
    } else {
      m_logger.log(Level.FINE, "J2EE RMI-01001", url);
    }
  }

  public static InputStream fineTunneledResponse(URLConnection connection)
    throws IOException
  {
    if (!isLoggable(Level.FINEST)) {
      m_logger.log(Level.FINE, "J2EE RMI-01003", 
        connection.getURL());

      return connection.getInputStream();
    }

    // The whole reply is held in memory before logging, and the returned ByteArrayInputStream
    // replays those bytes, because the connection's stream has been consumed.
    InputStream inputStream = connection.getInputStream();

    byte[] buffer = new byte[1024];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    for (int count = inputStream.read(buffer); count > 0; 
      count = inputStream.read(buffer)) baos.write(buffer, 0, count);

    m_logger.log(Level.FINEST, "J2EE RMI-01004", 
      new Object[] { connection.getURL(), HexDisplayJrf.format(baos.toByteArray()) });

    return new ByteArrayInputStream(baos.toByteArray());
  }

  public static void fineTunneledAuthorizationHeader(String authorizationHeader) {
    // only the authorization scheme is logged, never the credentials
    String masked = authorizationHeader;
    if (authorizationHeader != null) {
      int space = authorizationHeader.indexOf(' ');
      // "Basic abc" has its space at index 5, giving "Basic ****"; no space, or a space at index
      // 0, gives "****"; a null header is logged as null.
      masked = (space > 0 ? authorizationHeader.substring(0, space + 1) : "") + "****";
    }
    m_logger.log(Level.FINE, "J2EE RMI-01005", 
      masked);
  }
  public static void warnTunnelSSlConfigFailure(GeneralSecurityException e) {
    m_logger.log(Level.WARNING, "J2EE RMI-01006", e.toString());

    LoggingUtilsJrf.logWarningStackTrace(m_logger, e);
  }
}
