package oracle.oc4j.rmi.tunnelling;

import com.dorbevel.io.IOUtilsJrf;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.server.rmi.RMIClientConnection;
import com.dorbevel.server.rmi.RMIConnectionException;
import com.dorbevel.server.rmi.RMILoginFailedException;
import com.dorbevel.server.rmi.RMIProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.naming.AuthenticationException;

import oracle.oc4j.rmi.ClientRmiTransport;

/**
 * Carries ORMI messages in HTTP requests to a tunnel endpoint. What the client writes is posted
 * through an RmiHttpClient each time it is flushed (a step of the login, or a message), and each
 * response holds what the server answered to it, read in turn as the server's side of the stream.
 */
public class TunnelledRmiTransport
  extends ClientRmiTransport
{
  private URL m_url;
  private RmiHttpClient m_client;

  public TunnelledRmiTransport(String urlString) throws MalformedURLException
  {
    m_url = new URL(urlString);
  }

  private TunnelledRmiTransport(TunnelledRmiTransport other)
  {
    // The copy shares the URL but not the HTTP client, which is made anew at its next login.
    super(other);
    m_url = other.m_url;
  }

  /**
   * The path on the web server that a tunnel URL of the application reaches.
   */
  public static String getRequestPath(String application)
  {
    // "app" gives "/ormi/app" and null gives "/ormi".
    return "/ormi" + ((application == null) ? "" : "/" + application);
  }

  public ClientRmiTransport cloneTransport()
  {
    return new TunnelledRmiTransport(this);
  }

  /**
   * Logs in through an HTTP client of the login's own, which answers the endpoint's challenges
   * with the user name and password and keeps the cookies of the login's session.
   */
  public void connectToServer(RMIClientConnection connection, RMIProtocol protocol, String username, String password,
                              String initialDomain)
    throws IOException, RMILoginFailedException, AuthenticationException
  {
    // Set before the login runs, since createNetworkConnection hands m_client to the tunnel
    // connection.
    m_client = new RmiHttpClient(m_url, username, password);
    super.connectToServer(connection, protocol, username, password, initialDomain);
    ((TunnelConnection) m_connection).loggedIn();
  }

  public NetworkConnection createNetworkConnection() throws IOException
  {
    return new TunnelConnection(m_url, m_client);
  }

  protected void sendRequest(byte[] requestContents) throws IOException
  {
    OutputStream outputStream = getOutputStream();
    // A null stream means there is no connection, so the request fails as a lost connection.
    if (outputStream == null)
      throw new RMIConnectionException("Disconnected from server", 1);
    // Each request is its length as a compressed int followed by the bytes, flushed so that it
    // goes out at once.
    IOUtilsJrf.writeCompressedInt(outputStream, requestContents.length);
    outputStream.write(requestContents);
    outputStream.flush();
  }

  public String getLocation()
  {
    return m_url.toString();
  }

  public boolean equals(Object obj)
  {
    // Compared by URL text, not by URL.equals, which may resolve host names; hashCode uses the
    // same text.
    return equalsClass(obj) && m_url.toString().equals(((TunnelledRmiTransport)obj).m_url.toString());
  }

  public int hashCode()
  {
    return m_url.toString().hashCode();
  }

  /**
   * The tunnel as a network connection: its output is posted on each flush, and its input reads
   * the responses. During the login each reply is wholly in the response to the post it answers,
   * so running out of response bytes ends the stream; once logged in, a read waits for the
   * responses to later posts (up to the timeout, if one is set).
   */
  private static class TunnelConnection
    extends OutputStream
    implements NetworkConnection
  {
    private URL m_url;
    private RmiHttpClient m_client;
    private ByteArrayOutputStream m_request = new ByteArrayOutputStream();
    /**
     * Bytes received and not yet read, from m_read on; 0 <= m_read <= m_replies.length always
     * holds.
     */
    private byte[] m_replies = new byte[0];
    private int m_read;
    private boolean m_waitForReplies;
    private boolean m_closed;
    private int m_timeout;

    private InputStream m_input = new InputStream()
    {
      public int read() throws IOException
      {
        byte[] one = new byte[1];
        // Masked to 0..255, so a byte of 0xFF is not taken for the end of the stream.
        return (read(one, 0, 1) < 0) ? -1 : one[0] & 0xFF;
      }

      public int read(byte[] bytes, int offset, int length) throws IOException
      {
        return readReplies(bytes, offset, length);
      }

      public int available()
      {
        // Locks the same monitor as flush and readReplies, so the count matches one consistent
        // buffer.
        synchronized (TunnelConnection.this)
        {
          return m_replies.length - m_read;
        }
      }
    };

    TunnelConnection(URL url, RmiHttpClient client)
    {
      m_url = url;
      m_client = client;
    }

    synchronized void loggedIn()
    {
      m_waitForReplies = true;
    }

    public void write(int b)
    {
      // Writes only buffer; nothing is sent until flush.
      m_request.write(b);
    }

    public void write(byte[] bytes, int offset, int length)
    {
      m_request.write(bytes, offset, length);
    }

    /**
     * Posts what was written since the last post, and keeps the response for reading.
     */
    public void flush() throws IOException
    {
      // An empty flush posts nothing, so flushing twice in a row costs no request.
      if (m_request.size() == 0)
        return;
      byte[] request = m_request.toByteArray();
      // Cleared before the post, so a failed post drops that request rather than sending it again
      // with the next one.
      m_request.reset();
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      // The post and the reading of its response run outside the lock, so available and close are
      // not held up by the network.
      InputStream response = m_client.post(request);
      try
      {
        byte[] buffer = new byte[4096];
        for (int count; (count = response.read(buffer)) > 0; )
          reply.write(buffer, 0, count);
      }
      finally
      {
        response.close();
      }
      // Unread bytes stay in front of the new reply: 3 unread bytes and a 10-byte reply give 13
      // bytes with m_read back at 0.
      synchronized (this)
      {
        byte[] replies = new byte[m_replies.length - m_read + reply.size()];
        System.arraycopy(m_replies, m_read, replies, 0, m_replies.length - m_read);
        System.arraycopy(reply.toByteArray(), 0, replies, m_replies.length - m_read, reply.size());
        m_replies = replies;
        m_read = 0;
        // Wakes readers waiting in readReplies for this reply.
        notifyAll();
      }
    }

    synchronized int readReplies(byte[] bytes, int offset, int length) throws IOException
    {
      // With no timeout the deadline is not used, and wait(0) waits until notified.
      long deadline = System.currentTimeMillis() + m_timeout;
      while (m_read == m_replies.length)
      {
        // Before the login, or once closed, running out of bytes ends the stream with -1 instead
        // of waiting.
        if (m_closed || !m_waitForReplies)
          return -1;
        // With a 5000 ms timeout and 1200 ms already waited, the next wait is 3800 ms.
        long wait = (m_timeout == 0) ? 0 : deadline - System.currentTimeMillis();
        if (m_timeout > 0 && wait <= 0)
          throw new SocketTimeoutException("Read timed out");
        try
        {
          // The loop checks again after every wake-up, since close also notifies and wake-ups may
          // come without new bytes.
          wait(wait);
        }
        catch (InterruptedException e)
        {
          // Turned into an IOException, so stream callers see it as a failed read.
          throw new InterruptedIOException("Interrupted while waiting for " + m_url);
        }
      }
      // Gives what is buffered now, which may be fewer bytes than asked, and never 0 when length
      // is above 0.
      int count = Math.min(length, m_replies.length - m_read);
      System.arraycopy(m_replies, m_read, bytes, offset, count);
      m_read += count;
      return count;
    }

    public InputStream getInputStream()
    {
      return m_input;
    }

    public OutputStream getOutputStream()
    {
      return this;
    }

    public synchronized void close()
    {
      // Bytes already received can still be read; only reads that find the buffer empty end with
      // -1.
      m_closed = true;
      notifyAll();
    }

    /**
     * The web server's address, or null when its name does not resolve.
     */
    public InetAddress getInetAddress()
    {
      try
      {
        // Resolved again on each call.
        return InetAddress.getByName(m_url.getHost());
      }
      catch (UnknownHostException e)
      {
        return null;
      }
    }

    public int getPort()
    {
      // Without a port in the URL, the scheme's default is given, such as 443 for https.
      return (m_url.getPort() < 0) ? m_url.getDefaultPort() : m_url.getPort();
    }

    public String getTypeDescription()
    {
      return "HTTP tunnel";
    }

    public synchronized void setTimeout(int timeout)
    {
      // In milliseconds; 0 waits without limit.
      m_timeout = timeout;
    }
  }
}
