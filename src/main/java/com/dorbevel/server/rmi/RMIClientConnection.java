package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtilsJrf;
import com.dorbevel.util.LongHashMap;
import com.dorbevel.util.RMIProperties;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

import javax.naming.NamingException;

import oracle.j2ee.rmi.RMIMessages;
import oracle.oc4j.rmi.ClientRmiMethodCache;
import oracle.oc4j.rmi.ClientRmiTransport;
import oracle.oc4j.rmi.RmiTransport;
import oracle.oc4j.security.OC4JSSLSocketFactory;

/**
 * A client's ORMI connection to one server, logged in as one user to one initial domain. It
 * logs in again, with the same credentials, when it is connected after a loss. Requests are
 * written one at a time; a reader thread hands each reply to the call waiting for it.
 */
public class RMIClientConnection
  extends RMIConnection
  implements Runnable
{
  /**
   * The SSL settings category of ormis connections.
   */
  private static final String SSL_CATEGORY = "rmi";

  private ClientRmiTransport m_transport;
  private String m_username;
  private String m_password;
  private String m_domain;
  /**
   * The protocol of the current login.
   */
  RMIProtocol protocol;
  private RmiCallQueue m_calls;
  private LongHashMap m_interceptorContexts = new LongHashMap();
  private ClientRmiMethodCache m_methods = new ClientRmiMethodCache();
  private int m_lastCallId;
  private Thread m_reader;
  /**
   * Held while a request is written, and while logging in.
   */
  private final Object m_writeLock = new Object();

  RMIClientConnection(ClientRmiTransport transport, String username, String password, String domain)
  {
    m_transport = transport;
    m_username = username;
    m_password = password;
    m_domain = domain;
    // Set once, so it applies to every login made on this transport.
    transport.setTimeout(RMIProperties.getRmiClientConnectionTimeout());
  }

  /**
   * A socket to the server: plain, or for ormis an SSL socket with the "rmi" SSL settings.
   */
  public static Socket createSocket(InetAddress address, int port, boolean secure) throws IOException
  {
    return secure ? OC4JSSLSocketFactory.getDefault(SSL_CATEGORY).createSocket(address, port) : new Socket(address, port);
  }

  public ClientRmiTransport getRmiTransport()
  {
    return m_transport;
  }

  public RmiTransport getTransport()
  {
    return m_transport;
  }

  /**
   * Opens the transport and logs in; the interceptors registered with the RMIClient take part
   * in the requests of the new login. The reader of a lost login has ended first.
   */
  void connect() throws IOException, NamingException
  {
    synchronized (m_writeLock)
    {
      // The old reader must have failed its calls and ended before protocol and m_calls are
      // replaced. It never takes m_writeLock, so joining under the lock cannot deadlock.
      if (m_reader != null)
      {
        try
        {
          m_reader.join();
        }
        catch (InterruptedException e)
        {
          throw new RMIConnectionException("Interrupted while reconnecting", e, 1);
        }
      }
      RMIProtocol newProtocol = new RMIProtocol(RMIClient.getInstance().interceptorManager);
      boolean loggedIn = false;
      try
      {
        // If the login throws, the transport is disconnected. Protocol, queue and reader then stay
        // as they were, and the next getConnection tries again.
        m_transport.connectToServer(this, newProtocol, m_username, m_password, m_domain);
        loggedIn = true;
      }
      finally
      {
        if (!loggedIn)
          m_transport.disconnect("Login to " + m_transport.getLocation() + " failed");
      }
      // Assigned only after a successful login. Requests wait on m_writeLock meanwhile, so none is
      // written with a half-built state.
      protocol = newProtocol;
      // A new queue keeps the lost login's calls, which its reader fails, apart from the calls of
      // this one.
      m_calls = new RmiCallQueue();
      // Methods recorded under the lost login are not assumed known on the new one.
      m_methods.reset();
      // Objects got under an earlier login are now seen as no longer valid.
      currentConnectionID++;
      // Protocol and m_calls are set before start, and the reader takes them from there.
      m_reader = new Thread(this, "ORMI reader " + m_transport.getLocation());
      // A daemon, so a reader blocked on the socket does not keep the JVM alive.
      m_reader.setDaemon(true);
      m_reader.start();
    }
  }

  /**
   * Looks the name up on the server.
   */
  ObjectInfo lookup(String name) throws Throwable
  {
    return (ObjectInfo) request(LOOKUP, 0, 0, null, new Object[] { name });
  }

  /**
   * Invokes the method on the remote object and returns its result or throws its exception.
   */
  Object invokeMethod(RMIContext context, long id, long checksum, Method method, Object[] args) throws Throwable
  {
    return request(INVOKE_METHOD, id, checksum, method, args);
  }

  /**
   * Tells the server the object is no longer used.
   */
  void releaseObject(long id)
  {
    try
    {
      request(RELEASE_OBJECT, id, 0, null, null);
    }
    catch (RMIConnectionException gone)
    {
      // the server dropped the connection's objects with it
    }
    catch (Throwable e)
    {
      RMIMessages.warningReleaseErrorDuringShutdown(e);
    }
  }

  /**
   * Writes a request (command, call id, interceptor contexts, then the command's data), waits
   * for its reply unless it is a release, and runs the interceptors on the reply. A request that
   * fails before it is sent as a discrete message fails alone; any other failure to write one
   * loses the connection.
   */
  private Object request(int command, long id, long checksum, Method method, Object[] values) throws Throwable
  {
    RMICall call;
    RMIInterceptorManager interceptors;
    boolean newMethod = false;
    boolean sending = false;
    synchronized (m_writeLock)
    {
      // Fails at once, with nothing written, when the transport is already lost.
      if (!m_transport.isConnected())
        throw new RMIConnectionException(m_transport.getDisconnectMessage(), 1);
      // Ids are taken under the write lock, so they are unique and increase in send order; a new
      // login does not reset them.
      call = new RMICall(command != RELEASE_OBJECT, ++m_lastCallId, command);
      // Taken under the lock, so the reply steps use this request's manager even if a reconnect
      // later replaces the protocol.
      interceptors = protocol.getInterceptorManager();
      try
      {
        // The write order here is the wire format: command, call id, contexts, then data.
        RmiTransport.MessageOut request = protocol.createRequest(m_transport, this);
        ObjectOutputStream out = request.getOutputStream();
        out.write(command);
        // Not every command carries a call id; before 1.2 a release has none.
        if (protocol.isCallIdRequired(command))
          IOUtilsJrf.writeCompressedInt(out, call.id);
        synchronized (m_interceptorContexts)
        {
          interceptors.fireSendRequestInterceptor(m_interceptorContexts, out, command, call.id);
        }
        if (command == LOOKUP)
          protocol.writeValue(String.class, out, values[0]);
        else
          out.writeLong(id);
        if (command == INVOKE_METHOD)
        {
          out.writeLong(checksum);
          // Remembered so that an unsent request can forget the method again; otherwise the cache
          // would count it as sent.
          newMethod = m_methods.writeMethod(method, out);
          call.returnType = method.getReturnType();
          Class[] types = method.getParameterTypes();
          // Each value is written by its declared parameter type, so args must match the
          // parameters in number and order. A null args works only for a method without
          // parameters.
          for (int i = 0; i < types.length; i++)
            protocol.writeValue(types[i], out, values[i]);
        }
        // Queued before sending so that a reply arriving at once finds its call. A release has no
        // reply and is never queued.
        if (call.waiting)
          m_calls.add(call);
        // From here on part of the message may be on the wire, so a failure must drop the
        // connection.
        sending = true;
        request.send();
      }
      catch (IOException e)
      {
        // interceptors only take part in versions with discrete messages, whose unsent requests
        // leave the connection as it was; an interceptor that refuses a request fails it so too
        if (!sending && !(interceptors instanceof RMIProtocol.NullInterceptorManager))
        {
          synchronized (m_interceptorContexts)
          {
            // Drops any contexts fireSendRequestInterceptor stored for the unsent call.
            m_interceptorContexts.remove(call.id);
          }
          if (newMethod)
            m_methods.forget(method);
          throw e;
        }
        String message = "Lost connection to " + m_transport.getLocation() + ": " + e;
        // Any later request then fails at the isConnected check.
        m_transport.disconnect(message);
        throw new RMIConnectionException(message, e, 1);
      }
    }
    if (!call.waiting)
    {
      // A release has no reply, so its contexts are removed here and not by the reply
      // interceptors.
      synchronized (m_interceptorContexts)
      {
        m_interceptorContexts.remove(call.id);
      }
      return null;
    }
    Object result;
    try
    {
      // Waits outside m_writeLock, so other requests can be written while this one waits.
      result = call.waitForResult();
    }
    catch (Throwable e)
    {
      synchronized (m_interceptorContexts)
      {
        // Also runs when the connection was lost, since failAll hands the call that exception.
        interceptors.fireReceiveExceptionInterceptor(m_interceptorContexts, call.id, e);
      }
      throw e;
    }
    synchronized (m_interceptorContexts)
    {
      interceptors.fireReceiveReplyInterceptor(m_interceptorContexts, call.id);
    }
    return result;
  }

  /**
   * Reads the replies of the current login until the connection fails: command, call id,
   * interceptor contexts, status, then the value or the exception.
   */
  public void run()
  {
    // The reader keeps its own login's protocol and queue, so a reconnect that replaces the fields
    // never mixes into these replies.
    RMIProtocol replyProtocol = protocol;
    RmiCallQueue calls = m_calls;
    try
    {
      while (true)
      {
        ObjectInputStream in = replyProtocol.getMessageIn(this, m_transport).getInputStream();
        int command = in.read();
        // read returns -1 at end of stream.
        if (command < 0)
          throw new EOFException("Connection closed by the server");
        RMICall call = replyProtocol.readQueuedCall(command, calls, in);
        // A reply matching no queued call means the stream is out of step, so the connection is
        // treated as lost.
        if (call == null)
          throw new IOException("Reply to no waiting call");
        boolean exception;
        synchronized (m_interceptorContexts)
        {
          exception = replyProtocol.getInterceptorManager().fireReadReplyInterceptor(m_interceptorContexts, in, call.id);
        }
        int status = replyProtocol.readStatus(command, in);
        try
        {
          // Either the reply's interceptor contexts or its status can mark an exception.
          if (exception || status == STATUS_EXCEPTION)
            call.done(null, (Throwable) in.readObject());
          else if (call.command == LOOKUP)
            call.done(new ObjectInfo(replyProtocol.readObjectResponseId(status, in), in.readLong(), (Class[]) in.readObject()), null);
          else
            call.done(replyProtocol.readValue(call.returnType, in), null);
        }
        catch (ClassNotFoundException e)
        {
          // A class that cannot be loaded fails only this call; the reader goes on to the next
          // reply.
          call.done(null, e);
        }
      }
    }
    catch (Throwable e)
    {
      // Any other failure ends this login, and every call still queued on it fails with the
      // disconnect message.
      m_transport.disconnect("Lost connection to " + m_transport.getLocation() + ": " + e);
      calls.failAll(m_transport.getDisconnectMessage(), e);
    }
  }
}
