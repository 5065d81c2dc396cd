package oracle.oc4j.security;

import com.dorbevel.security.UserJrf;
import com.dorbevel.server.UserSubjectBridgeIJrf;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.AuthPermission;
import javax.security.auth.Subject;

import oracle.j2ee.util.TraceLoggerJrf;
import oracle.oc4j.common.CommonThreadState;

/**
 * Maps between OC4J users and Subjects through the bridge when one is given.
 */
public final class SecurityAssociation extends Security
{
  private UserSubjectBridgeIJrf userSubjectBridge;

  /// Tracer
  private final Logger m_logger = TraceLoggerJrf.getLogger(SecurityAssociation.class);

  /**
   * Construct this implementation instance with a <code>UserSubjectBridge</code>
   * implementation to setup the vendor-specific bridge between OC4J User objects
   * and <code>javax.security.auth.Subject</code> objects.
   * @param userSubjectBridge the <code>UserSubjectBridge</code> to use
   */
  SecurityAssociation(UserSubjectBridgeIJrf userSubjectBridge)
  {
    this.userSubjectBridge = userSubjectBridge;
  }

  /**
   * Package-protected default constructor without a <code>UserSubjectBridge</code>,
   * which disables the mapping between users and <code>Subject</code> objects;
   * only thread-propagated subjects are then available.
   */
  SecurityAssociation()
  {
    // do nothing!
  }

  /**
   * Shortcut to get the state for the current thread.
   */
  private CommonThreadState getState()
  {
    return CommonThreadState.getCurrent();
  }

  /**
   * Installs the given <code>Security</code> implementation.
   */
  public static void setImpl(Security securityImpl)
  {
    Security.setImpl(securityImpl);
  }

  public Subject getSubject_()  throws SecurityException
  {
    // The permission check runs before any thread state is read, so callers without it get a
    // SecurityException and no subject.
    OC4JSecurity.checkPermission(new AuthPermission("getSubject"));

    if (null != userSubjectBridge)
    {
      UserJrf user = getState().getActiveUser();
      if (null != user)
      {
	      Subject result = userSubjectBridge.toSubject(user);
	      // A null mapping falls through to the propagated subject instead of returning null.
	      if (null != result)
	        return result;
      }
    }
    // try to return a thread-propagated subject
    return getState().getPropagatedSubject();
  }

  /**
   * Propagates the given subject on the current thread and sets the
   * matching user, either as the remote user of the session or as the
   * active user, depending on the longevity.
   * @param sub the subject to propagate
   * @param longevity how long the association should last
   */

    protected void setSubject_(Subject sub, Longevity longevity) throws SecurityException
    {
        OC4JSecurity.checkPermission(new AuthPermission("doAs"));
        CommonThreadState cts = getState();

        // Always set the propagated subject.
        cts.setPropagatedSubject(sub);

        try
        {
            UserJrf activeUser = null;
            // Without a bridge, activeUser stays null, so the user is cleared while the subject is
            // still propagated.
            if (userSubjectBridge != null)
            {
                // find a user object from the subject.
                activeUser = userSubjectBridge.toUser(sub, cts.getContextUserManager());
            }

            // set the user for the session or as the active user.
            if (Security.Longevity.SESSION == longevity)
                cts.setRemoteUser(activeUser, sub);
            else
                cts.setActiveUser(activeUser);
        }
        catch (Exception e)
        {
            m_logger.log(Level.WARNING, e.getMessage(), e);
            // no user matches the new subject: the previous one is not kept
            if (Security.Longevity.SESSION == longevity)
                cts.setRemoteUser(null, sub);
            else
                cts.setActiveUser(null);
        }
    }
}
