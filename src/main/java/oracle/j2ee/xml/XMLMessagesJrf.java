/*
 * Static logging facade for XML entity resolution. Every method first checks whether its level is
 * loggable, then logs a message ID plus an argument array, and the logger resolves that ID against
 * XMLMessageBundleJrf. The two config-file warnings also log the exception under the generic ID
 * 00005 and print the formatted text to standard error.
 */
package oracle.j2ee.xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.CustomerLogger;

import org.xml.sax.SAXException;

public class XMLMessagesJrf
{
  /**
   * The bundle class name is given to the logger so the IDs are logged as localized messages.
   */
  private static Logger m_logger = CustomerLogger.getLogger("oracle.j2ee.xml", XMLMessageBundleJrf.class.getName());
  
  /**
   * Logs the throwable attached to the generic "Exception Encountered" message, so its stack trace
   * goes to the log at FINER.
   */
  public static void finerException(Throwable e)
  {
    if (isLoggable(Level.FINER)) {
      m_logger.log(Level.FINER, "J2EE XML-00005", e);
    }
  }
  
  public static void warningException(Throwable e)
  {
    if (isLoggable(Level.WARNING)) {
      m_logger.log(Level.WARNING, "J2EE XML-00005", e);
    }
  }
  
  /**
   * Package-level access to the shared logger for other classes in this package.
   */
  static Logger getLogger()
  {
    return m_logger;
  }
  
  private static boolean isLoggable(Level level)
  {
    return m_logger.isLoggable(level);
  }
  
  /**
   * All three outputs, including the stderr line, happen only when WARNING is loggable, so raising
   * the logger level also silences the console message. Example: config "x.xml" logs and prints
   * "Entity Resolver config file x.xml not found...".
   */
  public static void warningEntityResolverConfigNotFound(String config, FileNotFoundException fnfe)
  {
    if (isLoggable(Level.WARNING))
    {
      Object[] arg = { config };
      m_logger.log(Level.WARNING, "J2EE XML-00001", arg);
      
      warningException(fnfe);
      
      // Formats the same template by hand with the same argument array, so the console text
      // matches the logged message.
      System.err.println(MessageFormat.format(XMLMessageBundleJrf.getBundle(XMLMessageBundleJrf.class.getName()).getString("J2EE XML-00001"), arg));
    }
  }
  
  public static void warningEntityResolverConfigNotReadable(String config, IOException ex)
  {
    if (isLoggable(Level.WARNING))
    {
      Object[] arg = { config };
      m_logger.log(Level.WARNING, "J2EE XML-00002", arg);
      
      warningException(ex);
      
      System.err.println(MessageFormat.format(XMLMessageBundleJrf.getBundle(XMLMessageBundleJrf.class.getName()).getString("J2EE XML-00002"), arg));
    }
  }
  
  /**
   * publicId fills {0} and location fills {1} of message 00003.
   */
  public static void finerRegisterEntityPublicId(String publicId, String location)
  {
    if (isLoggable(Level.FINER))
    {
      Object[] arg = { publicId, location };
      m_logger.log(Level.FINER, "J2EE XML-00003", arg);
    }
  }
  
  public static void finerRegisterEntitySystemId(String systemId, String location)
  {
    if (isLoggable(Level.FINER))
    {
      Object[] arg = { systemId, location };
      m_logger.log(Level.FINER, "J2EE XML-00004", arg);
    }
  }
  
  /**
   * The three arguments fill {0}, {1}, {2} of message 00006 in that order.
   */
  public static void finerSucessfullyResolvedEntity(String publicId, String systemId, String loc)
  {
    if (isLoggable(Level.FINER))
    {
      Object[] arg = { publicId, systemId, loc };
      m_logger.log(Level.FINER, "J2EE XML-00006", arg);
    }
  }
  
  /**
   * Uses ID 00008 while the not-found variant below uses 00007, so method order does not follow ID
   * order.
   */
  public static void finerEntityFoundAsFile(String loc)
  {
    if (isLoggable(Level.FINER))
    {
      Object[] arg = { loc };
      m_logger.log(Level.FINER, "J2EE XML-00008", arg);
    }
  }
  
  public static void finerEntityNotFoundAsFileCheckClassPath(String entityName)
  {
    if (isLoggable(Level.FINER))
    {
      Object[] arg = { entityName };
      m_logger.log(Level.FINER, "J2EE XML-00007", arg);
    }
  }
  
  public static void finerEntityFoundInClasspath(String entityName)
  {
    if (isLoggable(Level.FINER))
    {
      Object[] arg = { entityName };
      m_logger.log(Level.FINER, "J2EE XML-00009", arg);
    }
  }
  
  public static void finerEntityNotFoundInClasspath(String entityName)
  {
    if (isLoggable(Level.FINER))
    {
      Object[] arg = { entityName };
      m_logger.log(Level.FINER, "J2EE XML-00010", arg);
    }
  }
  
  public static void finerCreatedEntityResolver(String configFileName)
  {
    if (isLoggable(Level.FINER))
    {
      Object[] arg = { configFileName };
      m_logger.log(Level.FINER, "J2EE XML-00011", arg);
    }
  }
  
  public static void finerCreatedEntityResolverFromClasspath(String url)
  {
    if (isLoggable(Level.FINER))
    {
      Object[] args = { url };
      m_logger.log(Level.FINER, "J2EE XML-00012", args);
    }
  }
  
  /**
   * The exception is passed as message parameter {1}, not as a thrown value, so only its string
   * form appears and no stack trace is attached.
   */
  public static void configIOEInEntityResolverConfig(URL url, IOException e)
  {
    if (isLoggable(Level.CONFIG))
    {
      Object[] args = { url, e };
      m_logger.log(Level.CONFIG, "J2EE XML-00013", args);
    }
  }
  
  public static void configSAXEInEntityResolverConfig(URL url, SAXException e)
  {
    if (isLoggable(Level.CONFIG))
    {
      Object[] args = { url, e };
      m_logger.log(Level.CONFIG, "J2EE XML-00014", args);
    }
  }
  
  /**
   * Argument order is exception then URL, matching "{0} happened closing {1}".
   */
  public static void finestIOEClosingEntityResolverConfigStream(IOException e, URL url)
  {
    if (isLoggable(Level.FINEST))
    {
      Object[] args = { e, url };
      m_logger.log(Level.FINEST, "J2EE XML-00015", args);
    }
  }
}
