package oracle.oc4j.security;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Permission checks of the security code. Without an installed security manager every check
 * passes.
 */
public final class OC4JSecurity
{
  private OC4JSecurity() {}

  /**
   * Asserts that the calling code is fully trusted before it handles passwords or installs
   * security services.
   */
  public static void assertIsSafe() throws SecurityException
  {
    // AllPermission implies every other permission, so with a manager installed this passes only
    // when every caller on the stack holds all permissions.
    checkPermission(new AllPermission());
  }

  public static void checkPermission(Permission permission) throws SecurityException
  {
    SecurityManager securityManager = System.getSecurityManager();
    if (null != securityManager)
      securityManager.checkPermission(permission);
  }

  /**
   * Opens the output stream of the connection with the permissions of this library rather than
   * those of its caller.
   */
  public static OutputStream getOutputStream(final URLConnection connection) throws IOException
  {
    try
    {
      // doPrivileged ends the stack check at this frame, so callers without network permission can
      // still open the stream.
      return (OutputStream)AccessController.doPrivileged(new PrivilegedExceptionAction()
        {
          public Object run() throws IOException
          {
            return connection.getOutputStream();
          }
        });
    }
    catch (PrivilegedActionException e)
    {
      // run throws only IOException, so the wrapped exception is always one.
      throw (IOException)e.getException();
    }
  }
}
