/*
 * Carries the caller's user name across RMI lookup, bind and invocation calls. On send it asks the
 * handler for the current identity. On receive it adopts that identity only when propagation is
 * enabled, the name is non-empty and the connection context trusts the sender for that name;
 * otherwise it only logs, and the call runs as the current user.
 */
package oracle.oc4j.rmi.interceptors;

import com.dorbevel.server.IdentityPropagationConfiguration;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.server.rmi.RMIInterceptorContext;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.TraceLoggerJrf;
import oracle.oc4j.common.CommonThreadState;

public class IdentityPropagationInterceptor extends AbstractInterceptor 
{
	/**
	 * String.hashCode is defined by the language, so this identifier is the same in every JVM that
	 * loads a class of this name.
	 */
	private static int s_identifier = IdentityPropagationInterceptor.class.getName().hashCode();
  static Logger s_logger = TraceLoggerJrf.getLogger(IdentityPropagationInterceptor.class);

  protected IdentityPropagationHandler getHandler()
  { 
    return IdentityPropagationHandler.getInstance(); 
  } 
  
  boolean isIdentityPropagationEnabled()
  {
    return IdentityPropagationConfiguration.getConfiguration().isIdentityPropagationEnabled();
  }
  
  boolean isPropagatedIdentityValid(PropagatedIdentity iat)
  {
    return null != iat && null != iat.getUserName() && iat.getUserName().length() > 0;
  }

  boolean isTrustedSender(PropagatedIdentity iat,RMIInterceptorContext metaContext)
  {
    try {
      // An IOException from the trust check is rethrown unchecked, so it escapes
      // processReceiveRequest instead of counting as a rejection.
      return null != metaContext && null != iat && metaContext.isTrustedSender("subject.propagation", iat.getUserName() );
    }
    catch ( IOException ioe )
    {
      throw new RuntimeException(ioe);
    }
  }
  
  boolean allowIdentityPropagation(PropagatedIdentity iat, RMIInterceptorContext metaContext)
  {
    // Short-circuit order means configuration is checked first, and the trust check, which can
    // throw IOException, runs only for a non-empty name.
    return isIdentityPropagationEnabled()
           &&
           isPropagatedIdentityValid(iat)
           && 
           // the sender must be trusted to propagate this user name
           isTrustedSender(iat,metaContext);
  }
  
	public boolean isInterested(int command) 
	{
			return RMIConnection.isMethodLookupBindOrInvocationCommand(command);
	}

	public Object processSendRequest() throws IOException 
  {
    // The handler returns null when no user is bound or the user is the anonymous user, so no
    // identity is sent in those cases.
    return getHandler().getCurrentIdentity();
  }

	public void processReceiveRequest(Object requestContext,RMIInterceptorContext metaContext) throws IOException 
	{
    PropagatedIdentity iat = (PropagatedIdentity)requestContext; 
    CommonThreadState cts = CommonThreadState.getCurrent();
    Object logParams[] = new Object[] { iat, cts.getActiveUser() };
		if ( allowIdentityPropagation(iat,metaContext) )
		{
		  s_logger.log(Level.FINE,"accepting propagated identity: {0}; cuser: {1}",logParams);
      getHandler().handleIdentityAssertion(iat); 
		}
		else
    {
		  s_logger.log(Level.FINE,"rejecting propagated identity: {0}; cuser: {1}",logParams);
      // just let the call through under the current user
    }
	}


	public int getIdentifier() 
	{
	  return s_identifier;
	}

}
