package com.dorbevel.server;

import com.dorbevel.server.rmi.InterceptorNotificationException;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.server.rmi.RMIInterceptor;
import com.dorbevel.server.rmi.RMIInterceptorContext;
import com.dorbevel.util.OrderedSet;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.security.Principal;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import oracle.j2ee.util.TraceLoggerJrf;

/**
 * A SubjectPropagationInterceptor is an RMIInterceptor which allows to
 * propagate a Subject from a client to a server through RMI invocation calls.
 */
public class SubjectPropagationInterceptor
  implements RMIInterceptor
{
  /**
   * @return the SubjectPropagationHandler instance
   */
  private SubjectPropagationHandler getHandler() {
    return SubjectPropagationHandler.getInstance();
  }

  /* ===========================================================
   * RMIInterceptor implementation start
   * ===========================================================
   */

  /**
   * Return true if the RMIInterceptor wants to be notified about the command
   * specified.
   * 
   * @param command a RMINumber command code.
   * 
   * @return true for a MethodInvocation command.
   */
  public boolean isInterested( int command) 
  {
    return RMIConnection.isMethodInvocationCommand(command);
  }

  /**
   * Called to send the RequestContext information with a request.
   *
   * The <b>SubjectPropagationInterceptor</b> uses this call to propagate the
   * current thread's Subject to a remote server.
   *
   * Note: this information is provided only if the following conditions are met:
   * <ul>
   * <li>subject propagation is enabled in the handler's configuration</li>
   * <li>the handler provides a current Subject</li>
   * </ul>
   *
   * @return an object to be propagated to the server or null (see above)
   *
   * @throws IOException
   *             not thrown
   */
  public Object processSendRequest()
    throws IOException
  {
    if (!this.getHandler().getConfiguration().isSubjectPropagationEnabled()) {
      // subject propagation is disabled: nothing to send
      return null;
    } else {
      Subject subject = this.getHandler().getCurrentSubject();
      return (null == subject)? null : new RequestContext( subject);
    }
  }

  /**
   * Called on the server side to receive a Request Context.
   *
   * The <b>SubjectPropagationInterceptor</b> receives the Subject (if any) of
   * the client from the <code>RequestContext</code> (if any).
   *
   * Note: such a Subject (if any) is set as the handler's current Subject
   * only if: 
   * <ul>
   * <li>subject propagation is enabled in the handler's configuration</li>
   * <li>the request context contains a non-empty/non-null Subject</li>
   * <li>the sender of the request is configured as a trusted sender (see
   * com.dorbevel.server.rmi.RMIInterceptorContext.isTrustedSender("subject.propagation"))</li>
   * </ul>
   * Otherwise, the handler's current Subject is set to null -
   * not even a Subject from a previous call remains.
   *
   * @param obj
   *            a request context
   *
   * @throws IOException
   *             if an I/O exception occurred while the request context was
   *             received or decoded
   */
  public void processReceiveRequest( 
    Object obj, 
    RMIInterceptorContext context
  )
    throws IOException
  {
    RequestContext requestContext = ( RequestContext) obj;
    // The null case needs no check here. A null obj casts fine and fails
    // allowProcessReceiveRequest. Any other non-RequestContext object throws ClassCastException on
    // the cast above.
    if (this.allowProcessReceiveRequest( requestContext, context)) {
      this.getHandler().setCurrentSubject(
        requestContext.getSubject( context)
      );
    } else {
      // This also clears the current Subject for a request that arrived with no RequestContext.
      this.getHandler().setCurrentSubject( null);
    }
  }

  /**
   * Called to send the context with a reply.
   *
   * <b>SubjectPropagationInterceptor</b> ignores this call.
   *
   * @return a RequestContext or null
   * @throws IOException not thrown
   */
  public Object processSendReply()
    throws IOException
  {
    return null;
  }

  /**
   * Called to process the RequestContext received with a reply.
   *
   * <b>SubjectPropagationInterceptor</b> ignores this call.
   *
   * @param obj an arbitrary object 
   * @throws IOException  not thrown
   */
  public void processReceiveReply( Object obj)
    throws IOException
  {}

  /**
   * Called to notify us of an exception that occurred while processing a
   * request or reply.
   *
   * <b>SubjectPropagationInterceptor</b> ignores this call.
   */
  public void receiveException( Throwable th) 
    throws InterceptorNotificationException
  {}

  /**
   * Called to notify us of an exception that occurred while sending a request
   * or reply.
   *
   * <b>SubjectPropagationInterceptor</b> ignores this call.
   */
  public void sendException( Throwable th) 
    throws InterceptorNotificationException
  {}

  /* ===========================================================
   * RMIInterceptor implementation end
   * ===========================================================
   */

  /* ===========================================================
   * business logic
   * ===========================================================
   */

  /**
   * @return true if and only if:
   * <ul>
   * <li>Subject propagation is enabled in the handler's configuration</li>
   * <li>the request context contains a non-empty/non-null Subject</li>
   * <li>the sender of the request is configured as a trusted sender (see
   * com.dorbevel.server.rmi.RMIInterceptorContext.isTrustedSender("subject.propagation"))</li>
   * </ul>
   * @see #processReceiveRequest.
   */
  private boolean allowProcessReceiveRequest(
    RequestContext requestContext, 
    RMIInterceptorContext context
  )
    throws IOException
  {
    // The conditions are ordered so that the null checks guard the later calls. The sender-trust
    // lookup, which may throw IOException, runs only when everything before it holds.
    return
      this.getHandler().getConfiguration().isSubjectPropagationEnabled()
        && null != requestContext
        && null != requestContext.getSubject()
        && !requestContext.getSubject().getPrincipals().isEmpty()
        && context.isTrustedSender( "subject.propagation");
  }

  /**
   * String.hashCode is computed from the characters alone, so client and server agree on this
   * identifier as long as both load the class under the same name.
   */
  private static int s_identifier = SubjectPropagationInterceptor.class
      .getName()
      .hashCode();

  /** @return the identifier to be used for this interceptor */
  public int getIdentifier()
  {
    return s_identifier;
  }

  static Logger s_logger = TraceLoggerJrf
      .getLogger( SubjectPropagationInterceptor.class);

  /**
   * the SubjectPropagationInterceptor's inner class providing the
   * functionality to transport Subject information through a remote invocation
   * call.
   */
  public static class RequestContext
    implements Serializable
  {
    /**
     * This value is fixed so that peers stay serialization-compatible. Changing it makes older
     * peers fail to read the context.
     */
    public static final long serialVersionUID = -7935791868572375478L;

    /**
     * creates a new RequestContext without a Subject.
     */
    public RequestContext()
    {
    }
    
      /**
       * creates a new RequestContext for the given Subject.
       *
       * @param subject a Subject
       */
    public RequestContext( Subject subject)
    {
        m_subject = subject;
    }

    /** @return the Subject stored in this RequestContext */
    public Subject getSubject()
    {
        return m_subject;
    }

    /**
     * Returns the Subject stored in this RequestContext possibly stripped of 
     * Principals that are not coming from a trusted sender.
     *
     * @param context a RMIInterceptorContext
     */
    public Subject getSubject( RMIInterceptorContext context)
    {
        Subject result = this.getSubject();

        if (null == result) {
            return null;
        } else if (this.isTrustedSender( context, "*")) {
            return result;
        } else {
            // Otherwise only the principals whose names the sender is trusted for are kept.
            Set principals = new OrderedSet();
            Iterator iter = result.getPrincipals().iterator();
            while (iter.hasNext()) {
                Principal p = ( Principal) iter.next();
                if (this.isTrustedSender(context, p.getName())) {
                    principals.add( p);
                }
            }
            // only assign a new Subject if we removed principal(s)
            if (principals.size() < result.getPrincipals().size()) {
              // The new Subject keeps the read-only flag and the same credential sets. After
              // deserialization those sets are empty, because writeObject sends only principals.
              result = new Subject(
                result.isReadOnly(),
                principals, 
                result.getPublicCredentials(),
                result.getPrivateCredentials()
              );
            }
            return result;
        }
    }

    private boolean isTrustedSender( 
        RMIInterceptorContext context, 
        String principalname
    )
    {
        // A failed trust lookup is logged and counts as untrusted, so that principal is dropped
        // rather than failing the call.
        try {
            return context.isTrustedSender("subject.propagation", principalname);
        } catch ( IOException e) {
            s_logger.throwing( this.getClass().getName(), "isTrustedSender", e);
            return false;
        }
    }

    private void writeObject( ObjectOutputStream out) throws IOException
    {
        if (( null != m_subject)) {
              
            // The loop iterates a copy of the principal set, not the Subject's own set.
            Set principals = new OrderedSet( m_subject.getPrincipals());
            Iterator iterator = principals.iterator();
            while (iterator.hasNext()) {
                Object principal = iterator.next();
                // Principals that are not Serializable are dropped silently. The receiver never
                // sees them and gets no credentials either.
                if (principal instanceof Serializable) {
                    out.writeObject( principal);
                }
            }
        }
        // The null marker ends the principal list, and readObject reads until it sees it. It is
        // written even when there is no Subject, which makes the receiver build an empty Subject.
        out.writeObject( null);
    }

    private void readObject( ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Every deserialized context holds a fresh, mutable Subject, even if the sender's Subject
        // was read-only.
        m_subject = new Subject();
        Object principal = null;
        // a principal that fails to deserialize is skipped and reading goes on
        // until the terminating null written by writeObject is read; a stream
        // that ends before it ends the reading
        boolean tryAnother;
        do {
            try { 
                tryAnother = false;
                principal = in.readObject();
                // Objects that are not Principals are read and discarded, and they do not end the
                // loop.
                if (principal instanceof Principal) {
                    ((Set) m_subject.getPrincipals()).add( principal);
                }
            } catch ( EOFException | OptionalDataException e) {
                // End of stream or primitive data cannot be skipped past, so retrying would make
                // no progress. The error goes to the caller.
                throw e;
            } catch ( Exception e) {
                s_logger.log( Level.SEVERE, "unable to deserialize principal from peer");
                tryAnother = true;
            }
        } while ((null != principal) || tryAnother);
    }

    private Subject m_subject;
  }
}
