package com.dorbevel.server.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStreamJrf;
import com.dorbevel.io.IOUtilsJrf;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.security.UserJrf;
import com.dorbevel.security.UserManagerJrf;
import com.dorbevel.server.SubjectPropagationInterceptor;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.util.LongHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.security.auth.Subject;

import oracle.j2ee.rmi.RMIMessages;
import oracle.oc4j.common.CommonThreadState;
import oracle.oc4j.rmi.RmiTransport;
import oracle.oc4j.rmi.interceptors.IdentityPropagationInterceptor;
import oracle.oc4j.security.SecurityServices;

/**
 * Stand-in for the application server's ORMI listener: serves ORMI on the server socket it is
 * given (a loopback port), logs in the users it is given and answers lookups of the objects
 * bound to it (plain objects implementing remote interfaces) and calls on them, by invoking
 * them. It is written with the project's own server-side helpers: RMIProtocol (headers,
 * receiveCredentials, readValue/writeValue, writeNormalResponse, writeObjectResponseId),
 * RmiTransport's message framing, RMIInterceptorManagerImpl's server-side fire methods and
 * RMIMessages' login messages. Each connection is served by a thread of its own.
 * The Subject and identity propagation interceptors are registered with it; a connection's
 * thread has the server's user manager as its context user manager, and the connection trusts
 * its client (known by its login name) as it is told with trustSender.
 */
public class StandInOrmiServer
  implements Runnable
{
  private ServerSocket m_serverSocket;
  private Map m_users = new Hashtable();
  /**
   * The server's interceptors; only versions 1.2 and later carry their contexts.
   */
  final RMIInterceptorManagerImpl interceptors = new RMIInterceptorManagerImpl();
  private Vector m_connections = new Vector();
  private RMIProtocol m_nextProtocol;
  private Thread m_acceptor;
  private Map m_bindings = new Hashtable();
  /**
   * The objects handed out by lookups, by id: the object and its checksum.
   */
  final Map exports = new Hashtable();
  private long m_lastId;
  private Random m_checksums = new Random();

  /**
   * By key, the trusted senders' login names, each with the names it may propagate.
   */
  private Map m_trustedSenders = new Hashtable();
  private UserManagerJrf m_userManager;

  public StandInOrmiServer(ServerSocket serverSocket)
  {
    m_serverSocket = serverSocket;
    interceptors.registerInterceptor(new SubjectPropagationInterceptor());
    interceptors.registerInterceptor(new IdentityPropagationInterceptor());
  }

  /**
   * Trusts the clients logged in as sender to propagate the principal or user name ("*": any)
   * under the key, such as "subject.propagation".
   */
  public void trustSender(String key, String sender, String name)
  {
    Map senders = (Map) m_trustedSenders.get(key);
    if (senders == null)
      m_trustedSenders.put(key, senders = new Hashtable());
    Set names = (Set) senders.get(sender);
    if (names == null)
      senders.put(sender, names = new HashSet());
    names.add(name);
  }

  public void setUserManager(UserManagerJrf userManager)
  {
    m_userManager = userManager;
  }

  public void addUser(String name, String password)
  {
    m_users.put(name, password);
  }

  public void bind(String name, Object object)
  {
    m_bindings.put(name, object);
  }

  public int getPort()
  {
    return m_serverSocket.getLocalPort();
  }

  /**
   * Starts accepting. A connection's protocol is made before it is accepted, so the first one
   * takes the protocol options (RMIProtocol) set when start is called.
   */
  public void start()
  {
    // a server installs its security services as it starts
    SecurityServices.init(true);
    m_nextProtocol = new RMIProtocol(interceptors);
    m_acceptor = new Thread(this, "Stand-in ORMI server " + getPort());
    m_acceptor.setDaemon(true);
    m_acceptor.start();
  }

  public void run()
  {
    try
    {
      while (true)
      {
        Connection connection = new Connection(m_serverSocket.accept(), m_nextProtocol);
        m_nextProtocol = new RMIProtocol(interceptors);
        m_connections.add(connection);
        Thread thread = new Thread(connection, "Stand-in ORMI connection");
        thread.setDaemon(true);
        thread.start();
      }
    }
    catch (IOException e)
    {
      // the server socket was closed
    }
  }

  /**
   * Closes the server socket, once it no longer accepts, and every connection.
   */
  public void stop() throws IOException, InterruptedException
  {
    m_serverSocket.close();
    m_acceptor.join();
    for (Iterator each = new Vector(m_connections).iterator(); each.hasNext(); )
      ((Connection) each.next()).m_socket.close();
  }

  class Connection
    extends RMIConnection
    implements Runnable, RMIProtocol.ConnectionTypeValidation, RMIInterceptorContext
  {
    private Socket m_socket;
    private RMIProtocol m_protocol;
    final ServerTransport transport = new ServerTransport();
    private String m_domain;
    private String m_user;
    private LongHashMap m_contexts = new LongHashMap();
    /**
     * The methods the client has sent, in the order of their ids (ClientRmiMethodCache).
     */
    private Vector m_methods = new Vector();

    Connection(Socket socket, RMIProtocol protocol)
    {
      m_socket = socket;
      m_protocol = protocol;
    }

    public RmiTransport getTransport()
    {
      return transport;
    }

    public void validateConnectionType(int connectionType) throws RMILoginFailedException
    {
      throw new RMILoginFailedException("Client protocol was not ORMI");
    }

    public boolean isTrustedSender(String key)
    {
      return trustedNames(key) != null;
    }

    public boolean isTrustedSender(String key, String principalName)
    {
      Set names = trustedNames(key);
      return names != null && (names.contains(principalName) || names.contains("*"));
    }

    private Set trustedNames(String key)
    {
      Map senders = (Map) m_trustedSenders.get(key);
      return (senders == null || m_user == null) ? null : (Set) senders.get(m_user);
    }

    public void run()
    {
      try
      {
        CommonThreadState.getCurrent().setContextUserManager(m_userManager);
        transport.openConnection(new SocketNetworkConnection(m_socket));
        if (login())
          serve();
      }
      catch (Exception e)
      {
        RMIMessages.finerThrowable(e);
      }
      finally
      {
        transport.disconnect("Connection closed");
        m_connections.remove(this);
      }
    }

    /**
     * The server side of the login: headers, credentials, initial domain, then 12 (accepted),
     * the timeout, the serialization type and the object stream headers; or a refusal.
     */
    private boolean login() throws IOException
    {
      InputStream in = transport.getInputStream();
      OutputStream out = transport.getOutputStream();
      m_protocol.writeConnectionHeader(out);
      out.flush();
      m_protocol.readConnectionHeader(in, this);
      if (IOUtilsJrf.readBoolean(in))
        return answerPeerLookup(out);
      Credentials credentials = m_protocol.receiveCredentials(in, out);
      m_domain = IOUtilsJrf.readUTF(in);
      String password = (String) m_users.get(credentials.getUsername());
      if (password == null || !password.equals(credentials.getPassword()))
      {
        String messageId = (password == null) ? "J2EE RMI-00003" : "J2EE RMI-00004";
        if (password == null)
          RMIMessages.infoLoginFailedWithUnknownUser(m_domain, credentials);
        else
          RMIMessages.infoLoginFailedWithBadPassword(m_domain, credentials);
        IOUtilsJrf.writeCompressedInt(out, 1);
        IOUtilsJrf.writeUTF(out, MessageFormat.format(RMIMessages.getLogger().getResourceBundle().getString(messageId),
                                                      new Object[] { m_domain, credentials.getUsername() }));
        out.flush();
        return false;
      }
      m_user = credentials.getUsername();
      IOUtilsJrf.writeCompressedInt(out, 12);
      IOUtilsJrf.writeCompressedInt(out, 0);
      IOUtilsJrf.writeCompressedInt(out, RMIProtocol.SERIALIZATION_TYPE);
      transport.startStreams(this);
      return true;
    }

    private void serve() throws IOException
    {
      while (true)
      {
        ObjectInputStream in = m_protocol.getMessageIn(this, transport).getInputStream();
        int command = in.read();
        if (command < 0)
          return;
        if (command == INITIAL_DOMAIN)
          m_domain = in.readUTF();
        else
        {
          // each call runs with the thread's security state as it was before the call
          CommonThreadState state = CommonThreadState.getCurrent();
          UserJrf activeUser = state.getActiveUser();
          UserJrf propagatedUser = state.getPropagatedUser();
          Subject subject = state.getPropagatedSubject();
          try
          {
            answer(command, in);
          }
          finally
          {
            state.setActiveUser(activeUser);
            state.setPropagatedUser(propagatedUser);
            state.setPropagatedSubject(subject);
          }
        }
      }
    }

    /**
     * Reads a request after its command and writes its reply; a release has none.
     */
    private void answer(int command, ObjectInputStream in) throws IOException
    {
      int callId = m_protocol.isCallIdRequired(command) ? IOUtilsJrf.readCompressedInt(in) : -1;
      RMIInterceptorManager interceptorManager = m_protocol.getInterceptorManager();
      Object[] export = null;
      Method method = null;
      Object value = null;
      Throwable failure = null;
      try
      {
        interceptorManager.fireReadRequestContextInterceptor(m_contexts, in, command, callId);
        interceptorManager.fireReceiveRequestInterceptor(m_contexts, callId, this);
        if (command == RELEASE_OBJECT)
        {
          exports.remove(new Long(in.readLong()));
          m_contexts.remove(callId);
          return;
        }
        if (command == LOOKUP)
        {
          String name = (String) m_protocol.readValue(String.class, in);
          value = m_bindings.get(name);
          if (value == null)
            throw new NameNotFoundException(name + " not found");
          export = new Object[] { value, new Long(m_checksums.nextLong()), new Long(nextId()) };
          exports.put(export[2], export);
        }
        else if (command == INVOKE_METHOD)
        {
          export = (Object[]) exports.get(new Long(in.readLong()));
          long checksum = in.readLong();
          method = readMethod(in);
          Class[] types = method.getParameterTypes();
          Object[] args = new Object[types.length];
          for (int i = 0; i < types.length; i++)
            args[i] = m_protocol.readValue(types[i], in);
          if (export == null || ((Long) export[1]).longValue() != checksum)
            throw new NoSuchObjectException("No such object");
          value = method.invoke(export[0], args);
        }
        else
          throw new IOException("Unknown command " + command);
      }
      catch (InvocationTargetException e)
      {
        failure = e.getTargetException();
      }
      catch (Exception e)
      {
        failure = e;
      }
      RmiTransport.MessageOut reply = m_protocol.createRequest(transport, this);
      RMIOutputStream out = (RMIOutputStream) reply.getOutputStream();
      if (failure != null)
      {
        out.write(command);
        IOUtilsJrf.writeCompressedInt(out, callId);
        interceptorManager.fireSendExceptionInterceptor(m_contexts, out, callId, failure);
        out.write(STATUS_EXCEPTION);
        out.writeObject(failure);
      }
      else if (command == LOOKUP)
      {
        long id = ((Long) export[2]).longValue();
        m_protocol.writeNormalResponse(out, command, callId, (int) (id >>> 56), m_contexts);
        m_protocol.writeObjectResponseId(out, id);
        out.writeLong(((Long) export[1]).longValue());
        out.writeObject(remoteInterfaces(value.getClass()));
      }
      else
      {
        m_protocol.writeNormalResponse(out, command, callId, STATUS_NORMAL, m_contexts);
        m_protocol.writeValue(method.getReturnType(), out, value);
      }
      reply.send();
    }

    private Method readMethod(ObjectInputStream in) throws Exception
    {
      int index = IOUtilsJrf.readCompressedInt(in);
      if (index > 0)
        return (Method) m_methods.get(index - 1);
      Class type = classFor(in.readUTF());
      String name = in.readUTF();
      Class[] parameterTypes = new Class[IOUtilsJrf.readCompressedInt(in)];
      for (int i = 0; i < parameterTypes.length; i++)
        parameterTypes[i] = classFor(in.readUTF());
      Method method = type.getMethod(name, parameterTypes);
      m_methods.add(method);
      return method;
    }
  }

  /**
   * The servers of this server's cluster, named to peer lookups.
   */
  private Vector m_cluster = new Vector();

  public void addClusterMember(ServerIdentification server)
  {
    m_cluster.add(server);
  }

  /**
   * Answers a peer lookup (true in place of the login): a compressed-int count and the servers
   * of the cluster.
   */
  boolean answerPeerLookup(OutputStream out) throws IOException
  {
    IOUtilsJrf.writeCompressedInt(out, m_cluster.size());
    for (Iterator each = m_cluster.iterator(); each.hasNext(); )
      ((ServerIdentification) each.next()).write(out);
    out.flush();
    return false;
  }

  private synchronized long nextId()
  {
    return ++m_lastId;
  }

  private static final Class[] PRIMITIVES = { boolean.class, byte.class, char.class, short.class, int.class,
                                              long.class, float.class, double.class, void.class };

  private static Class classFor(String name) throws ClassNotFoundException
  {
    for (int i = 0; i < PRIMITIVES.length; i++)
      if (PRIMITIVES[i].getName().equals(name))
        return PRIMITIVES[i];
    return Class.forName(name, false, StandInOrmiServer.class.getClassLoader());
  }

  /**
   * The interfaces of the class and its superclasses that extend Remote.
   */
  private static Class[] remoteInterfaces(Class type)
  {
    Vector found = new Vector();
    for (; type != null; type = type.getSuperclass())
    {
      Class[] interfaces = type.getInterfaces();
      for (int i = 0; i < interfaces.length; i++)
        if (Remote.class.isAssignableFrom(interfaces[i]) && !found.contains(interfaces[i]))
          found.add(interfaces[i]);
    }
    return (Class[]) found.toArray(new Class[found.size()]);
  }

  /**
   * The server's end of RmiTransport: object streams resolving through this class's loader and
   * discrete messages framed by a compressed-int length.
   */
  static class ServerTransport
    extends RmiTransport
  {
    protected ClassLoaderObjectInputStreamJrf createObjectInputStream(InputStream in, RMIConnection connection)
      throws IOException
    {
      return new ClassLoaderObjectInputStreamJrf(in, StandInOrmiServer.class.getClassLoader());
    }

    protected RMIOutputStream createOutputStream(OutputStream out, RMIConnection connection) throws IOException
    {
      return new RMIOutputStream(out);
    }

    /**
     * Writes the server's object stream header, then reads the client's serialization type and
     * header; a continuous (1.0, 1.1) client stream then starts with a header of its own.
     */
    void startStreams(RMIConnection connection) throws IOException
    {
      getObjectOutputStreamUnconditionally(connection);
      getOutputStream().flush();
      int serializationType = IOUtilsJrf.readCompressedInt(getInputStream());
      if (serializationType != RMIProtocol.SERIALIZATION_TYPE)
        throw new IOException("Unsupported serialization type (" + serializationType + ")");
      readConnectionStreamHeader();
    }

    public MessageOut createDiscreteMessageOut(RMIConnection connection) throws IOException
    {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final RMIOutputStream message = new RMIOutputStream(bytes);
      return new MessageOut()
      {
        public ObjectOutputStream getOutputStream()
        {
          return message;
        }

        public void send() throws IOException
        {
          message.flush();
          OutputStream out = ServerTransport.this.getOutputStream();
          IOUtilsJrf.writeCompressedInt(out, bytes.size());
          bytes.writeTo(out);
          out.flush();
        }
      };
    }

    public boolean equals(Object obj)
    {
      return obj == this;
    }

    public int hashCode()
    {
      return System.identityHashCode(this);
    }
  }
}
