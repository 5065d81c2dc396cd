package com.dorbevel.server.rmi;

import com.dorbevel.reflect.InvocationHandler;
import com.dorbevel.reflect.UndeclaredExceptionTypeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import oracle.oc4j.rmi.ClientRmiTransport;
import oracle.oc4j.rmi.OracleRemoteException;

/**
 * This class implements the methods of the RMIInvocationHandler
 */
public class RemoteInvocationHandler
        implements InvocationHandler {

    //-------------------------------------------------------------------------
    // MEMBERS
    //-------------------------------------------------------------------------
    private ClientRmiTransport m_transport;

    private int currentConnectionID;
    protected RMIClientContext context;
    protected transient RMIClientConnection connection;
    private static final Method JAVA_LANG_OBJECT_HASHCODE =
            getMethod(Object.class, "hashCode",
                    new Class[]
                            {});
    private static Logger m_logger =
            Logger.getLogger(RemoteInvocationHandler.class.getName());

    /**
     * Returns null rather than throwing when the method is absent.
     */
    private static Method getMethod(Class type, String name, Class[] parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    //-------------------------------------------------------------------------
    // CONSTRUCTOR
    //-------------------------------------------------------------------------
    public RemoteInvocationHandler(RMIClientConnection connection,
                                   RMIContext context) {
        this.connection = connection;
        // A cloned transport is kept so that a connection can be obtained again after this one is
        // released.
        m_transport = connection.getRmiTransport().cloneTransport();
        this.context = (RMIClientContext) context;
        // A snapshot of the connection generation. A later mismatch means the connection was
        // re-established, so m_id no longer names a live remote object.
        currentConnectionID = connection.currentConnectionID;
    }

    //-------------------------------------------------------------------------
    // METHODS
    //-------------------------------------------------------------------------
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        // Calls declared by DorbevelRemote are answered locally with this handler; recovery relies
        // on this to reach a fresh object's handler through its proxy.
        if (method.getDeclaringClass() == DorbevelRemote.class) {
            return this;
        }

        try {
            // re-establish the connection if it was released
            if (connection == null) {
                // The connection is null after finalize or after recovery has moved the proxy
                // elsewhere.
                connection =
                        RMIClient.getInstance().getConnection(m_transport, null,
                                null, context);
                if (connection == null)
                    throw new OracleRemoteException("Connection lost");
            }
            if (connection.currentConnectionID != currentConnectionID)
                throw new RMIConnectionException(getObjectNotAvailableReason(), 1);
            return connection.invokeMethod(context, m_id,
                    m_checksum, method, args);
        } catch (RMIConnectionException e) {
            // Links the failure that led to this call, so recovery can walk back through earlier
            // attempts.
            if (m_previousException != null)
                e.setPreviousException(m_previousException);
            throw e;
        } finally {
            // clear out prev. exception so that it won't be used erroneously on the next invocation
            m_previousException = null;
        }
    }

    private String getObjectNotAvailableReason() {
        // A transport that is still connected means the generation changed through reconnection,
        // not through a live disconnect.
        if (connection.getTransport().isConnected())
            return "Object reference no longer valid (disconnected)";
        else
            return connection.getTransport().getDisconnectMessage();
    }

    protected void finalize() {
        m_logger.finest("<<< FINALIZED >>>");
        // The id is released only on the connection generation that issued it.
        if (connection != null &&
                currentConnectionID == connection.currentConnectionID) {
            connection.releaseObject(m_id);
            connection = null;
        }
    }

    public boolean isActive() {
        return currentConnectionID == connection.currentConnectionID;
    }

    public RMIConnection getConnection() {
        return connection;
    }

    public int hashCode() {
        // Need this for hashtable support
        try {
            // Hashing goes to the remote object. Runtime exceptions pass through unchanged, and
            // any other throwable is wrapped so hashCode declares none.
            return ((Number) invoke(this, JAVA_LANG_OBJECT_HASHCODE, null)).intValue();
        } catch (RuntimeException rti) {
            throw rti;
        } catch (Throwable throwable) {
            throw new UndeclaredExceptionTypeException(throwable.getClass().getName(),
                    throwable);
        }
    }

    /**
     * This must run before any remote call, since m_id and m_checksum name the target object. The
     * proxy is built around this handler.
     */
    void setHandlerInfo(ObjectInfo info, RMIInterfaceType interfaceType)
            throws InstantiationException, IllegalAccessException, InvocationTargetException {
        // remember object info
        m_id = info.id;
        m_checksum = info.checksum;
        m_interfaceType = interfaceType;
        // construct proxy
        m_object = m_interfaceType.getProxyConstructor().newInstance(new Object[]
                {
                        this});
    }

    long getId() {
        return m_id;
    }

    //-------------------------------------------------------------------------
    // INTERNAL INSTANCE MEMBERS
    //-------------------------------------------------------------------------

    /**
     * The RMI object's id.
     */
    private long m_id;

    /**
     * The RMI object's checksum.
     */
    private long m_checksum;

    /**
     * The interface type of the RMI object.
     */
    private RMIInterfaceType m_interfaceType;

    /**
     * The proxy object.
     */
    private Object m_object;

    /**
     * The exception of the previous failed invocation; it is chained to the
     * next RMIConnectionException thrown by this handler.
     */
    private RMIConnectionException m_previousException;

    /**
     * Return proxy object.
     */
    Object getObject() {
        return m_object;
    }

    /**
     * Set the previous exception instance.
     * To ensure that this exception will be properly nested
     * in the RMIConnectionException that will be thrown by this proxy
     * the next time the associated remote object is directly or indirectly
     * contacted, this method must be called prior to invoking
     * {@link #invoke(Object, Method, Object[])}; the value of the previous
     * exception will be automatically reset to <code>null</code> once that
     * method finishes, with or without an exception being thrown.
     *
     * @param prev the previous exception
     */
    void setPreviousException(RMIConnectionException prev) {
        m_previousException = prev;
    }

}
