package oracle.oc4j.security;

import javax.security.auth.Subject;

/**
 * The Subject of the current thread, read and set through the installed implementation
 * (SecurityServices.init installs SecurityAssociation).
 */
public abstract class Security
{
  /**
   * volatile, so an implementation installed by one thread is seen by the others without locking.
   */
  private static volatile Security s_impl;

  /**
   * How long a Subject set for the thread lasts: SESSION makes its user the remote user of the
   * session; any other value, null included, makes it the active user.
   */
  public static final class Longevity
  {
    /**
     * Compared by identity; the private constructor keeps SESSION the only instance.
     */
    public static final Longevity SESSION = new Longevity();

    private Longevity() {}
  }

  protected static void setImpl(Security securityImpl)
  {
    s_impl = securityImpl;
  }

  public static Subject getSubject() throws SecurityException
  {
    return getImpl().getSubject_();
  }

  public static void setSubject(Subject subject, Longevity longevity) throws SecurityException
  {
    getImpl().setSubject_(subject, longevity);
  }

  private static Security getImpl()
  {
    Security impl = s_impl;
    if (null == impl)
      throw new IllegalStateException("no security implementation is installed; call SecurityServices.init first");
    return impl;
  }

  public abstract Subject getSubject_() throws SecurityException;

  protected abstract void setSubject_(Subject subject, Longevity longevity) throws SecurityException;
}
