/*
 * Sends RMI requests over a TCP socket, optionally secure, to a fixed address and port. Each
 * connection attempt opens a new socket-backed NetworkConnection, runs the base handshake, and
 * then sends an initial-domain request. Every request goes out as a compressed length prefix
 * followed by its bytes. Clones keep the endpoint and timeout but not the live connection.
 */
package oracle.oc4j.rmi;

import com.dorbevel.io.IOUtilsJrf;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.server.rmi.RMIClientConnection;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.server.rmi.RMIConnectionException;
import com.dorbevel.server.rmi.RMILoginFailedException;
import com.dorbevel.server.rmi.RMIProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;

import oracle.j2ee.util.TraceLoggerJrf;
import oracle.oc4j.util.HexDisplayJrf;

/**
 * This transports messages over a TCP/IP socket
 *
 */
public class ClientSocketRmiTransport
extends ClientRmiTransport
{
  private static Logger m_logger = TraceLoggerJrf.getLogger(ClientSocketRmiTransport.class);

  private InetAddress m_address;
  private int         m_port;
  private boolean     m_secure;

  // Synchronizes access to the socket when sending
  private final Object m_sendLock = new Object();

  protected ClientSocketRmiTransport(InetAddress address, int port, boolean secure) {
    m_address = address;
    m_port = port;
    m_secure = secure;
  }

  public ClientRmiTransport cloneTransport() {
    return new ClientSocketRmiTransport(this);
  }

  /**
   * The super call copies only the timeout, so the clone starts unconnected and must connect on
   * its own.
   */
  private ClientSocketRmiTransport(ClientSocketRmiTransport other) {
    super(other);
    m_address = other.m_address;
    m_port = other.m_port;
    m_secure = other.m_secure;
  }

  public NetworkConnection createNetworkConnection() throws IOException {
    return new SocketNetworkConnection(RMIClientConnection.createSocket(m_address, m_port, m_secure));
  }

  public String getLocation() {
    return "" + m_address + ':' + m_port;
  }

  /**
   * The base handshake must finish first, because it sets up the streams that the request writes
   * through.
   */
  public void connectToServer(final RMIClientConnection connection, RMIProtocol protocol, String username, String password, String initialDomain) throws IOException, RMILoginFailedException, AuthenticationException {
    super.connectToServer(connection, protocol, username, password, initialDomain);
    MessageOut request = protocol.createRequest(this, connection);
    request.getOutputStream().write(RMIConnection.INITIAL_DOMAIN);
    request.getOutputStream().writeUTF(initialDomain);
    request.send();
  }

  protected void sendRequest(byte[] requestContents) throws IOException {
    OutputStream outputStream = getOutputStream();
    // disconnect sets the output stream to null, so a null stream here means the server connection
    // is gone.
    if(outputStream == null) {
      throw new RMIConnectionException("Disconnected from server", 1);
    }
    if(m_logger.isLoggable(Level.FINER)) {
      m_logger.log(Level.FINER, "Transmitting " + requestContents.length + " bytes" + " to: " + getLocation() + " port: " + m_port);
      m_logger.log(Level.FINER, HexDisplayJrf.format(requestContents));
    }
    // Holding the lock keeps one message's length prefix and body next to each other when several
    // threads send at once.
    synchronized(m_sendLock) {
      IOUtilsJrf.writeCompressedInt(outputStream, requestContents.length);
      outputStream.write(requestContents);
      outputStream.flush();
    }
  }

  public String toString() {
    return "ClientSocketRmiTransport[ address = " + m_address + ", port = " + m_port + (m_secure?", secure":"") + " ]";
  }

  public boolean equals(Object obj) {
    // equalsClass rules out any other class, including subclasses, before the cast, so two
    // transports are equal only when their secure flag, address and port all match.
    return equalsClass(obj) && equals((ClientSocketRmiTransport)obj);
  }

  private boolean equals(ClientSocketRmiTransport other) {
    return m_secure == other.m_secure && m_address.equals(other.m_address) && m_port == other.m_port;
  }

  public int hashCode() {
    // The secure flag flips the sign. For example, an address hash of 100 with port 23791 gives
    // 23891, or -23891 when secure, which keeps the hash in step with equals.
    return (m_address.hashCode() + m_port) * (m_secure?-1:1);
  }
}
