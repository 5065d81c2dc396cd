package com.dorbevel.server.rmi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

import oracle.oc4j.security.ExchangingEncryptor;
import oracle.oc4j.util.NamedParameterList;

/**
 * Stand-in for the web server's ORMI tunnel endpoint: an HTTP server (the JDK's
 * com.sun.net.httpserver) on a loopback port in front of a StandInOrmiServer. Each POST carries
 * the bytes a client would write to an ORMI socket. They go to the ORMI connection of the post's
 * session (a cookie), served by the stand-in server in-process, and the response holds what the
 * server wrote until it waits for more input or closes. A post without a known session cookie
 * starts a session and sets its cookie; a post to a session whose connection has ended starts a
 * new connection. When asked, it challenges the posts of sessions not yet authenticated (Basic,
 * KeyExchange, or another scheme it cannot check), or answers the next post with x-failover and
 * drops that session's connection.
 */
public class StandInTunnelEndpoint
  implements HttpHandler
{
  static final String SESSION_COOKIE = "TUNNELSESSION";

  private HttpServer m_http;
  private StandInOrmiServer m_server;
  private Map m_sessions = new Hashtable();
  private int m_lastSession;
  private String m_scheme;
  private String m_username;
  private String m_password;
  private boolean m_failover;

  public StandInTunnelEndpoint(StandInOrmiServer server) throws IOException
  {
    m_server = server;
    m_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    m_http.createContext("/", this);
    m_http.start();
  }

  public int getPort()
  {
    return m_http.getAddress().getPort();
  }

  /**
   * Challenges with the scheme until a session's post carries the user name and password.
   */
  public synchronized void challenge(String scheme, String username, String password)
  {
    m_scheme = scheme;
    m_username = username;
    m_password = password;
  }

  /**
   * Answers the next post with x-failover, dropping its session's connection.
   */
  public synchronized void failOver()
  {
    m_failover = true;
  }

  public void stop()
  {
    m_http.stop(0);
  }

  public void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      ByteArrayOutputStream request = new ByteArrayOutputStream();
      InputStream body = exchange.getRequestBody();
      byte[] buffer = new byte[4096];
      for (int count; (count = body.read(buffer)) > 0; )
        request.write(buffer, 0, count);
      Session session = getSession(exchange);
      synchronized (this)
      {
        if (m_scheme != null && !session.authenticated)
        {
          session.authenticated = authenticate(session, exchange.getRequestHeaders().getFirst("Authorization"));
          if (!session.authenticated)
          {
            exchange.getResponseHeaders().add("WWW-Authenticate", createChallenge(session));
            exchange.sendResponseHeaders(401, -1);
            return;
          }
        }
        if (m_failover)
        {
          m_failover = false;
          session.dropConnection();
          exchange.getResponseHeaders().add("x-failover", "true");
          exchange.sendResponseHeaders(200, -1);
          return;
        }
      }
      byte[] reply = session.exchange(request.toByteArray());
      exchange.sendResponseHeaders(200, (reply.length == 0) ? -1 : reply.length);
      exchange.getResponseBody().write(reply);
    }
    catch (Exception e)
    {
      exchange.sendResponseHeaders(500, -1);
    }
    finally
    {
      exchange.close();
    }
  }

  private synchronized Session getSession(HttpExchange exchange)
  {
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    if (cookies != null)
    {
      String[] pairs = cookies.split(";");
      for (int i = 0; i < pairs.length; i++)
      {
        String[] pair = pairs[i].trim().split("=", 2);
        if (pair[0].equals(SESSION_COOKIE) && m_sessions.containsKey(pair[1]))
          return (Session) m_sessions.get(pair[1]);
      }
    }
    Session session = new Session();
    String id = String.valueOf(++m_lastSession);
    m_sessions.put(id, session);
    exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/");
    return session;
  }

  private String createChallenge(Session session) throws IOException
  {
    if (!m_scheme.equals("KeyExchange"))
      return m_scheme + " realm=\"ormi\"";
    session.encryptor = ExchangingEncryptor.create();
    NamedParameterList challenge = NamedParameterList.create();
    challenge.put("key", session.encryptor.getLocalPublicKey());
    return "KeyExchange " + challenge;
  }

  private boolean authenticate(Session session, String authorization) throws IOException
  {
    if (authorization == null || !authorization.startsWith(m_scheme + " "))
      return false;
    String credentials = authorization.substring(m_scheme.length() + 1);
    if (m_scheme.equals("Basic"))
      return new String(Base64.getDecoder().decode(credentials), "UTF-8").equals(m_username + ":" + m_password);
    if (!m_scheme.equals("KeyExchange") || session.encryptor == null)
      return false;
    NamedParameterList parameters = NamedParameterList.parse(credentials);
    session.encryptor.setRemotePublicKey(parameters.getBase64Decoded("key"));
    return m_username.equals(parameters.get("username"))
           && m_password.equals(session.encryptor.getDecryptedValue(parameters.getBase64Decoded("password")));
  }

  /**
   * A session: whether it is authenticated, and its current ORMI connection.
   */
  private class Session
  {
    boolean authenticated;
    ExchangingEncryptor encryptor;
    private ConnectionSocket m_socket;

    synchronized byte[] exchange(byte[] request) throws IOException
    {
      if (m_socket == null || m_socket.isClosed())
      {
        m_socket = new ConnectionSocket();
        Thread thread = new Thread(m_server.new Connection(m_socket, new RMIProtocol(m_server.interceptors)),
                                   "Stand-in tunnelled ORMI connection");
        thread.setDaemon(true);
        thread.start();
      }
      return m_socket.exchange(request);
    }

    synchronized void dropConnection()
    {
      if (m_socket != null)
        m_socket.close();
    }
  }

  /**
   * The stand-in server's end of a tunnelled connection, as a socket: it reads what the posts
   * carry and writes into the response being made.
   */
  private static class ConnectionSocket
    extends Socket
  {
    private byte[] m_input = new byte[0];
    private int m_read;
    private ByteArrayOutputStream m_output = new ByteArrayOutputStream();
    private boolean m_waiting;
    private boolean m_closed;

    /**
     * Hands the request to the server, and returns what it writes until it waits for more or
     * closes.
     */
    synchronized byte[] exchange(byte[] request) throws IOException
    {
      byte[] input = new byte[m_input.length - m_read + request.length];
      System.arraycopy(m_input, m_read, input, 0, m_input.length - m_read);
      System.arraycopy(request, 0, input, m_input.length - m_read, request.length);
      m_input = input;
      m_read = 0;
      notifyAll();
      try
      {
        while (!m_closed && !(m_waiting && m_read == m_input.length))
          wait();
      }
      catch (InterruptedException e)
      {
        throw new InterruptedIOException();
      }
      byte[] reply = m_output.toByteArray();
      m_output.reset();
      return reply;
    }

    public InputStream getInputStream()
    {
      return new InputStream()
      {
        public int read() throws IOException
        {
          byte[] one = new byte[1];
          return (read(one, 0, 1) < 0) ? -1 : one[0] & 0xFF;
        }

        public int read(byte[] bytes, int offset, int length) throws IOException
        {
          synchronized (ConnectionSocket.this)
          {
            try
            {
              while (m_read == m_input.length && !m_closed)
              {
                m_waiting = true;
                ConnectionSocket.this.notifyAll();
                ConnectionSocket.this.wait();
              }
            }
            catch (InterruptedException e)
            {
              throw new InterruptedIOException();
            }
            m_waiting = false;
            if (m_read == m_input.length)
              return -1;
            int count = Math.min(length, m_input.length - m_read);
            System.arraycopy(m_input, m_read, bytes, offset, count);
            m_read += count;
            return count;
          }
        }

        public int available()
        {
          synchronized (ConnectionSocket.this)
          {
            return m_input.length - m_read;
          }
        }
      };
    }

    public OutputStream getOutputStream()
    {
      return new OutputStream()
      {
        public void write(int b)
        {
          synchronized (ConnectionSocket.this)
          {
            m_output.write(b);
          }
        }

        public void write(byte[] bytes, int offset, int length)
        {
          synchronized (ConnectionSocket.this)
          {
            m_output.write(bytes, offset, length);
          }
        }
      };
    }

    public synchronized void close()
    {
      m_closed = true;
      notifyAll();
    }

    public synchronized boolean isClosed()
    {
      return m_closed;
    }
  }
}
