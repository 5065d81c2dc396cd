package com.dorbevel.server.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStreamJrf;
import com.dorbevel.io.IOUtilsJrf;
import com.dorbevel.net.SocketNetworkConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import oracle.j2ee.rmi.RMIMessages;
import oracle.oc4j.rmi.RmiTransport;

/**
 * Stand-in for the application server's ORMI listener: serves ORMI on the server socket it is
 * given (a loopback port) and logs in the users it is given. It is written with the project's
 * own server-side helpers: RMIProtocol (headers, receiveCredentials, messages), RmiTransport's
 * message framing and RMIMessages' login messages. Each connection has a thread of its own.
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

  public StandInOrmiServer(ServerSocket serverSocket)
  {
    m_serverSocket = serverSocket;
  }

  public void addUser(String name, String password)
  {
    m_users.put(name, password);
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
    m_nextProtocol = new RMIProtocol(interceptors);
    Thread thread = new Thread(this, "Stand-in ORMI server " + getPort());
    thread.setDaemon(true);
    thread.start();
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
   * Closes the server socket and every connection.
   */
  public void stop() throws IOException
  {
    m_serverSocket.close();
    for (Iterator each = new Vector(m_connections).iterator(); each.hasNext(); )
      ((Connection) each.next()).transport.disconnect("Server stopped");
  }

  class Connection
    extends RMIConnection
    implements Runnable, RMIProtocol.ConnectionTypeValidation, RMIInterceptorContext
  {
    private Socket m_socket;
    private RMIProtocol m_protocol;
    final ServerTransport transport = new ServerTransport();
    private String m_domain;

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

    /**
     * The stand-in trusts no sender.
     */
    public boolean isTrustedSender(String key)
    {
      return false;
    }

    public boolean isTrustedSender(String key, String principalName)
    {
      return false;
    }

    public void run()
    {
      try
      {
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
      IOUtilsJrf.readBoolean(in);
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
        if (command != INITIAL_DOMAIN)
          throw new IOException("Unknown command " + command);
        m_domain = in.readUTF();
      }
    }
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
