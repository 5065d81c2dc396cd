package oracle.oc4j.security;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.TraceLoggerJrf;

/**
 * Entry point to the security services.
 * <p>
 * getInstance() bootstraps ServerSecurityServices when it is available and
 * otherwise falls back to this client-side-only implementation, which only
 * provides {@link SecurityAssociation} support.
 * <p>
 * The instance returned by the getInstance() call is functional only upon
 * invocation of the {@link #init(boolean)} method.
 */
public class SecurityServices 
{
  private static final Logger s_logger = TraceLoggerJrf.getLogger(SecurityServices.class);
  /**
   * Written by getInstance and by the protected constructor; the constructor only sets it while it
   * is still null.
   */
  private static volatile SecurityServices s_instance=null;
  protected static volatile Boolean s_isServerModeInit=null;

  protected SecurityServices() {}

  /**
   * Allow initialization once only.
   * @see #getInstance()
   * @see #init(boolean)
   */
  protected SecurityServices(SecurityServices instance)
  {
    if (null == s_instance)
    {
      // Runs only for the first instance stored; later constructions skip both the check and the
      // assignment.
      OC4JSecurity.assertIsSafe();
      s_instance = instance;
    }
  }

  static Logger getLogger()
  {
    return s_logger;
  }
  /**
   * Returns the shared instance, bootstrapping ServerSecurityServices if it
   * is available and failing over to client-side-only services otherwise.
   */
  
  public static SecurityServices getInstance()
  {
    if (null == s_instance)
    {
      try
      {
        getLogger().log(LOGLEVEL, "Attempting to bootstrap ServerSecurityServices...");
        // Loaded by name so this class has no compile-time dependency on the server
        // implementation.
        Class clazz = Class.forName("oracle.oc4j.security.ServerSecurityServices");
        Method getInstanceMethod = clazz.getMethod("getServerInstance", null);
        s_instance = (SecurityServices)getInstanceMethod.invoke(null, null);
        getLogger().log(LOGLEVEL, "Succeeded to bootstrap ServerSecurityServices.");
      }
      catch (Throwable t)
      {
        // Any failure, including linkage errors, is logged at LOGLEVEL and falls back to
        // client-only services.
        getLogger().log(LOGLEVEL, "error in getInstance() - {0}: {1}\n"+ "Failing over to use client-side-only SecurityServices.", new Object[] {t.getClass().getName(), t.getCause()});
      }
      finally
      {
        // Runs even after a Throwable, so getInstance never returns null.
        if (null == s_instance)
        {
          s_instance = new SecurityServices();
        }
      }
    }
    return s_instance;
  }
  
  /**
   * check for client-only mode.
   * @return true if only client-mode is supported.
   */
  public boolean isClientMode()
  {
    // This class always answers true.
    return true;
  }

  /**
   * Protected implementation for fail-over to client mode.
   */
  protected void init_(boolean isServerModeInit)
  {
    // The flag is only recorded here; this class installs the bridge-less SecurityAssociation in
    // either mode.
    s_isServerModeInit = isServerModeInit;
    getLogger().log(LOGLEVEL, "initializing (server mode: {0})",
                    s_isServerModeInit);
    // Without a bridge, getSubject_ can only return thread-propagated subjects.
    SecurityAssociation.setImpl(new SecurityAssociation());
  }

  /**
   * Initialize security for this operating environment.
   *
   * @param isServerModeInit
   * A flag indicating whether we should assert full security services
   * (for server mode), or only assert client mode security services.
   */
  
  public static void init(boolean isServerModeInit)
  {
    // Creates the shared instance if needed, then initializes it; before this call it is not
    // functional.
    getInstance().init_(isServerModeInit);
  }

  /**
   * The log level at which the security subsystem logs itself.
   */
  protected final static Level    LOGLEVEL = Level.FINE;

}
