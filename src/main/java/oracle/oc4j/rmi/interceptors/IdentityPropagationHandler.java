package oracle.oc4j.rmi.interceptors;

import com.dorbevel.security.UserJrf;
import com.dorbevel.security.UserManagerJrf;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

import oracle.j2ee.util.TraceLoggerJrf;
import oracle.oc4j.common.CommonThreadState;

public class IdentityPropagationHandler
{
  static final IdentityPropagationHandler s_singleton = new IdentityPropagationHandler();
  static Logger s_logger = TraceLoggerJrf.getLogger(IdentityPropagationHandler.class);

  protected IdentityPropagationHandler()
  {
  }
  
  public static IdentityPropagationHandler getInstance()
  {
    return s_singleton;
  }
  
  /**
   * Returns null when there is no active user, or when the active user equals the user manager's
   * anonymous user, so anonymous callers never send an identity.
   */
  public PropagatedIdentity getCurrentIdentity()
  {
    try
    {
      CommonThreadState cts = CommonThreadState.getCurrent();
      UserManagerJrf activeUM = cts.getContextUserManager();
      UserJrf activeUser = cts.getUser();
      // With no context user manager there is no anonymous user to compare against, so any active
      // user is propagated.
      UserJrf anonymousUser = null == activeUM ? null : activeUM.getAnonymousUser();
      // don't propagate Anonymous users
      if ( null != anonymousUser && null != activeUser && anonymousUser.equals(activeUser) )
        return null;
        
      return null == activeUser ? null : new PropagatedIdentity(activeUser);
    }
    catch ( NamingException ne )
    {
      throw new RuntimeException(ne);
    }
  }
  
  /**
   * A name the context user manager cannot resolve is only logged at FINE; the thread keeps its
   * current user and no exception is raised.
   */
  public void handleIdentityAssertion(PropagatedIdentity iat)
  {
    try 
    {
      CommonThreadState cts = CommonThreadState.getCurrent();
      UserManagerJrf um = cts.getContextUserManager();
      // look up the user in the context user manager; it becomes the propagated user if it exists
      String userName = iat.getUserName();
      // iat must be non-null here; the interceptor checks that the name is non-empty and the
      // sender is trusted before calling.
      UserJrf user = null == um ? null : um.getUser(userName);
      if ( null == user )
      {
        // user doesn't exist so fail to assert spoofed identity
        s_logger.log(Level.FINE, "failed to assert identity {0} - user not found in user manager {1}", new Object[] { userName, um });  
      }
      else
      {
        // set as propagated user on thread state
        cts.setPropagatedUser(user);
        // rebind active user to propagated user
        cts.setActiveUser(user);
      }
    }
    catch ( NamingException ne )
    {
      throw new RuntimeException(ne);
    }
  }

}
