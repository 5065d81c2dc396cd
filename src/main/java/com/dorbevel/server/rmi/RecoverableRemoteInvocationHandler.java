/*
 * Adds failover to remote calls: an RMIConnectionException is retried against a replacement remote
 * object that the subclass's getFreshObject supplies. Recovery reconnects the context and polls
 * for a replacement until a timeout. It then switches the proxy to the replacement's handler and
 * replays the call, chaining the failure. Once the exception's stage exceeds the retry count, the
 * chain is wrapped in RMIRecoveryFailureException.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.reflect.Proxy;
import com.dorbevel.util.RMIProperties;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

import oracle.j2ee.util.TraceLoggerJrf;
import oracle.oc4j.rmi.OracleRemoteException;

public abstract class RecoverableRemoteInvocationHandler
        extends RemoteInvocationHandler {
    private static Logger m_logger = TraceLoggerJrf.getLogger(RecoverableRemoteInvocationHandler.class);

    /**
     * Milliseconds, read once at class load; bounds how long getReplacementObject keeps polling.
     */
    private static int rmiClientRecoverTimeout =
        RMIProperties.getRmiClientRecoveryTimeout();

    public RecoverableRemoteInvocationHandler(RMIClientConnection connection,
                                              RMIContext context) {
        super(connection, context);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return super.invoke(proxy, method, args);
        } catch (RMIConnectionException e) {
            if (m_logger.isLoggable(Level.FINE))
                m_logger.log(Level.FINE, "Failure to invoke a method: " + method, e);
            // Only RMIConnectionException triggers recovery; other throwables from the base invoke
            // propagate unchanged.
            return handleRecovery(e, proxy, method, args);
        }
    }

    protected Object handleRecovery(RMIConnectionException e, Object proxy, Method method, Object[] args) throws Throwable {
        // With a retry count of 3, a stage-1 failure recovers here, while stage 4 takes the
        // failure path.
        if (context.getRecoveryRetryCount() >= e.getStage()) {
            context.establishRemoteConnections();
            // The following code up to marked EOM is to get new context 's remote object with retry.
            // To do retry, loop within certain period specified by rmiClientRecoverTimeout.
            long timeLimit = System.currentTimeMillis() + rmiClientRecoverTimeout;
            DorbevelRemote freshObject = getReplacementObject(timeLimit, e);
            // EOM

            Proxy p = (Proxy) proxy;
            RemoteInvocationHandler handler =
                freshObject.getInvocationHandler();
            // Later calls on this proxy reach the replacement's handler instead of this one.
            p.setInvocationHandler(handler);
            // A null connection also stops finalize from releasing the object id over it.
            connection = null;
            // Must come before invoke, which clears the stored exception in its finally block; a
            // new failure then carries e as its previous exception.
            handler.setPreviousException(e);
            return handler.invoke(proxy, method, args);
        } else {
            return handlePostInitialRecovery(e, proxy, method, args);
        }
    }

    /**
     * The do-while makes at least one attempt even if timeLimit has already passed.
     */
    DorbevelRemote getReplacementObject(long timeLimit, RMIConnectionException e)
            throws Throwable {
    	
       DorbevelRemote freshObject = null;    	
       do {
           try {
        	   if (m_logger.isLoggable(Level.FINE)){
        		   m_logger.log(Level.FINE, "Start to seek new object from {0}", connection.getRmiTransport().getLocation());
        	   }
               freshObject = getFreshObject();
           } catch (IOException ie) {
               // I/O failures count as transient: wait three seconds, then retry while time
               // remains.
               Thread.sleep(3000);
           } catch (NamingException namingException) {
               // Wrap the naming exception in an OracleRemoteException
               throw new OracleRemoteException("Unable to failover",
                                               namingException);
           }
        } while (freshObject == null && System.currentTimeMillis() < timeLimit);
       if( freshObject == null){
    	   if (m_logger.isLoggable(Level.FINE)){
      		   m_logger.log(Level.FINE, "Failed to seek new object from {0}", connection.getRmiTransport().getLocation());
      	   }
    	   // On timeout the original connection failure is rethrown, not the last I/O error.
    	   throw e;
       } else {
    	   if (m_logger.isLoggable(Level.FINE)){
     		   m_logger.log(Level.FINE, "Succeed to seek new object from {0}", connection.getRmiTransport().getLocation());
     	   }
          return freshObject;
       }
    }

    protected Object handlePostInitialRecovery(RMIConnectionException e, Object proxy, Method method,
                                               Object[] args) throws Throwable {
        int maxRetryCount = context.getRecoveryRetryCount();

        // Example: count 2 and chain e→a→b→c gives e=a, then e=b, so b is wrapped; with count 0, e
        // itself is wrapped.
        for (int i = 0; i < maxRetryCount; ++i) {
            RMIConnectionException previousException =
                e.getPreviousException();

            if (previousException != null)
                e = previousException;
            else
                break;
        }
        throw new RMIRecoveryFailureException("RMI connection recovery failure",
                                              e);
    }

    /**
     * Get a fresh remote object from somewhere
     *
     * @return new remote object
     */
    protected abstract DorbevelRemote getFreshObject()
            throws Throwable;

}
