package oracle.oc4j.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStreamJrf;
import com.dorbevel.io.IOUtilsJrf;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.server.rmi.RMIClientConnection;
import com.dorbevel.server.rmi.RMIClientInputStream;
import com.dorbevel.server.rmi.RMIClientOutputStream;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.server.rmi.RMILoginFailedException;
import com.dorbevel.server.rmi.RMIOutputStream;
import com.dorbevel.server.rmi.RMIProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;

import javax.naming.AuthenticationException;

import oracle.oc4j.rmi.tunnelling.TunnelledRmiTransport;

/**
 * The base class for all RMI transport mechanisms
 *
 */
public abstract class ClientRmiTransport
extends RmiTransport
{
  /**
   * Read timeout for the network connection. A value of 0 or less leaves the connection's own
   * setting untouched.
   */
  private int m_timeout;

  public static ClientRmiTransport createDirectTransport(InetAddress address, int port, boolean secure) {
    return new ClientSocketRmiTransport(address, port, secure);
  }

  public static ClientRmiTransport createTunnelledTransport(String urlString) throws MalformedURLException {
    return new TunnelledRmiTransport(urlString);
  }

  protected ClientRmiTransport() {
  }

  /**
   * Copies the timeout, including any value raised during an earlier handshake.
   */
  protected ClientRmiTransport(ClientRmiTransport other) {
    m_timeout = other.m_timeout;
  }

  /**
   * Sets the timeout of the transport mechanism
   * @param  timeout the timeout value
   */
  public void setTimeout(int timeout) {
    m_timeout = timeout;
  }

  /**
   * Create a clone of the transport mechanism - one that is unconnected
   * @return the clone transport mechanism
   */
  public abstract ClientRmiTransport cloneTransport();

  /**
   * Creates a network connection based on the information stored in this transport
   * @return            a NetworkConnection
   * @throws IOException if an IO error occurs
   */
  public abstract NetworkConnection createNetworkConnection() throws IOException;

  /**
   * Returns a String describing the location of the server.
   * @return the location String
   */
  public abstract String getLocation();

  /**
   * This method always throws, and port-based hints are appended to the message. The message names
   * 23791 as the default, so no hint is added for 23791 or 23943.
   */
  public static void rejectNonOrmiServer(NetworkConnection connection) throws RMILoginFailedException {
    String message = "Server protocol was not ORMI";
    if (connection.getPort() == 80
        || connection.getPort() == 8080
        || connection.getPort() == 8000) {
      message += ", given the server port used the most likely protocol encountered is HTTP";
    }
    if (connection.getPort() != 23791 && connection.getPort() != 23943) {
      message += ", if uncertain about the port your server uses for ORMI then use the default, 23791";
    }
    throw new RMILoginFailedException(message);
  }

  /**
   * Connects to the server
   * @param  connection a container to hold the details of the connection attempt
   * @param  protocol
   * @param  username
   * @param  password
   * @param  initialDomain the name of the domain to which to connect
   * @throws IOException               if there is a communications problem
   * @throws RMILoginFailedException   if the network protocol between this transport and
   *     the server is incompatible - i.e. the server isn't speaking ORMI.
   * @throws AuthenticationException   if the login fails
   */
  public void connectToServer(final RMIClientConnection connection, RMIProtocol protocol, String username, String password, String initialDomain) throws IOException, RMILoginFailedException, AuthenticationException {
    final NetworkConnection networkConnection = createNetworkConnection();
    // Applied before opening so that the handshake reads below are already bounded.
    if (m_timeout > 0) {
      networkConnection.setTimeout(m_timeout);
    }
    openConnection(networkConnection);
    protocol.writeConnectionHeader(getOutputStream());
    IOUtilsJrf.writeBoolean(getOutputStream(), false);
    // The server's header is read next, so everything written so far must be flushed or both sides
    // would wait.
    getOutputStream().flush();
    protocol.readConnectionHeader(getInputStream(), new RMIProtocol.ConnectionTypeValidation() {
      public void validateConnectionType(int connType) throws RMILoginFailedException {
        // connType is not examined. Whenever the protocol calls this check, the login fails with
        // the non-ORMI message.
        rejectNonOrmiServer(networkConnection);
      }
    });

    protocol.sendCredentials(getInputStream(), getOutputStream(), username, password);
    IOUtilsJrf.writeUTF(getOutputStream(), initialDomain);
    // Flushed before the reply code is read, for the same reason as the header.
    getOutputStream().flush();

    int readCode = IOUtilsJrf.readCompressedInt(getInputStream());
    // Any code other than 12 is a refusal, and it is followed by a UTF text used as the exception
    // message.
    if (readCode != 12) {
      throw new AuthenticationException(IOUtilsJrf.readUTF(getInputStream()));
    }

    int timeout = IOUtilsJrf.readCompressedInt(getInputStream());
    // The server value can only raise the local timeout, never lower it. Local 30 with server 60
    // gives 60, while local 60 with server 30 stays 60.
    if (timeout > m_timeout) {
      m_timeout = timeout;
    }
    if (m_timeout > 0) {
      networkConnection.setTimeout(m_timeout);
    }

    // Checked before any object stream is built. An unknown type ends the handshake with an
    // IOException.
    int serializationType = IOUtilsJrf.readCompressedInt(getInputStream());
    if (serializationType != RMIProtocol.SERIALIZATION_TYPE) {
      throw new IOException("Unsupported serialization type (" + serializationType + ")");
    }

    // The object input stream is built on the buffered input before the client echoes the type and
    // sends its own stream header.
    createObjectInputStream(connection);

    IOUtilsJrf.writeCompressedInt(getOutputStream(), serializationType);
    sendConnectionStreamHeader();
  }

  /**
   * Sends an RMI request to the server
   * @param requestContents    the contents of the request
   * @throws IOException if an IO error occurs during the send
   */
  protected abstract void sendRequest(byte[] requestContents) throws IOException;

  public ClassLoaderObjectInputStreamJrf createObjectInputStream(InputStream in, final RMIConnection connection) throws IOException {
    return new RMIClientInputStream(in, (RMIClientConnection)connection);
  }

  protected RMIOutputStream createOutputStream(OutputStream out, RMIConnection connection) throws IOException {
    return new RMIClientOutputStream(out, (RMIClientConnection)connection);
  }

  // ********** MessageOut **********

  public MessageOut createDiscreteMessageOut(final RMIConnection connection) throws IOException {
    return new DiscreteMessageOut(connection);
  }

  /**
   * Buffers the whole message in memory so its length is known before sendRequest writes it. Each
   * message gets its own object stream, so no object handles are shared between messages.
   */
  private class DiscreteMessageOut
  implements MessageOut
  {
    private ByteArrayOutputStream _byteStream = new ByteArrayOutputStream();
    private ObjectOutputStream    _out;

    public DiscreteMessageOut(RMIConnection connection) throws IOException {
      _out = doCreateObjectOutputStream(_byteStream, connection);
    }

    public ObjectOutputStream getOutputStream() {
      return _out;
    }

    public void send() throws IOException {
      // Flush first so that bytes still held by the object stream reach the byte array.
      _out.flush();
      sendRequest(_byteStream.toByteArray());
    }
  }
}
