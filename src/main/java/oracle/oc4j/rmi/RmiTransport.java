package oracle.oc4j.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStreamJrf;
import com.dorbevel.io.IOUtilsJrf;
import com.dorbevel.net.NetworkConnection;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.server.rmi.RMIOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.TraceLoggerJrf;

/**
 * The base class for RMI transports.
 *
 */

public abstract class RmiTransport
implements RmiCommandSource
{
  private static Logger m_logger = TraceLoggerJrf.getLogger(RmiTransport.class);
  
  /**
   * Non-null exactly while connected, since isConnected tests only this field.
   */
  protected NetworkConnection m_connection;
  private   String            m_disconnectMessage;
  
  private   OutputStream m_outputStream;
  private   InputStream m_inputStream;

  /**
   * The object streams wrap the buffered streams below. They are built lazily and cleared on
   * reconnect, disconnect and closeDataStreams.
   */
  private   ClassLoaderObjectInputStreamJrf in;
  private   RMIOutputStream out;


  /**
   * This byte sequence is at the front of all java serialized streams.
   * The meanings of the bytes:
   *   -84 and -19 identify a stream as a Java serialized OutputStream
   *       (in hex these are "0xACED").
   * 0, 5 is the serialization "version".
   */
  protected static final byte[] OBJECT_STREAM_HEADER = {-84, -19, 0, 5};
  
  public RmiTransport() {
  }

  public RmiTransport(NetworkConnection connection) {
    m_connection = connection;
  }
  
  /**
   * Returns true if this transport is connected
   * @return true if the transport is connected, false otherwise
   */
  public synchronized boolean isConnected() {
    return m_connection != null;
  }

  public synchronized void disconnect(String message) {
    // Repeated calls are no-ops, so the first disconnect message is kept.
    if(!isConnected()) {
      return;
    }
    try {
      out=null;
      in=null;

      m_outputStream = null;
      m_inputStream = null;

      // Stored as empty rather than null, so a null message means no disconnect since the last
      // openConnection.
      m_disconnectMessage = (message == null? "" : message);

      m_connection.close();
    }
    catch(IOException ex) {
      // Throw away
    }
    finally {
      // Cleared even if close fails, so the transport always ends up disconnected.
      m_connection = null;
    }
  }
  
  /**
   * Opens this transport with a new networkConnection.
   */
  public synchronized void openConnection(NetworkConnection connection) throws IOException {
    m_connection = connection;
    m_disconnectMessage = null;
    // Object streams from an earlier connection wrap its old streams and must not be reused.
    out = null;
    in = null;
    
    // These streams are buffered, so writers must flush before waiting for a reply.
    m_outputStream = new BufferedOutputStream(m_connection.getOutputStream());
    m_inputStream = new BufferedInputStream(m_connection.getInputStream());
  }
  
  /**
   * Returns the stream from which data can be read.
   */
  public InputStream getInputStream() {
    return m_inputStream;
  }

  public synchronized OutputStream getOutputStream() {
    return m_outputStream;
  }
    
  protected void createObjectInputStream(final RMIConnection connection) throws IOException {
    this.in = doCreateInputStream( getInputStream(), connection );
  }
  
  public ClassLoaderObjectInputStreamJrf doCreateInputStream(final InputStream in, final RMIConnection connection) throws IOException {
    // Without a security manager the stream is created directly. With one, creation runs
    // privileged so that this code's own permissions apply rather than the caller's.
    if(System.getSecurityManager() == null) {
       return createObjectInputStream(in, connection);
    }
    else {
      try {
        return (ClassLoaderObjectInputStreamJrf)AccessController.doPrivileged(new PrivilegedExceptionAction() {
          public Object run() throws IOException {
            return createObjectInputStream(in, connection);
          }
        });
      }
      catch(PrivilegedActionException pe) {
        // run can only throw IOException as a checked exception, so it is rethrown unwrapped and
        // anything else is wrapped.
        if(pe.getException() instanceof IOException) {
          throw (IOException)pe.getException();
        }
        else {
          throw new OracleRemoteException("Error creating stream", pe.getException());
        }
      }
    }
  }

  protected void createObjectOutputStream(final RMIConnection connection) throws IOException {
    this.out = doCreateObjectOutputStream(getOutputStream(), connection);
  }
  
  protected RMIOutputStream doCreateObjectOutputStream(final OutputStream out, final RMIConnection connection) throws IOException {
    if(System.getSecurityManager() == null) {
       return createOutputStream(out, connection);
    }
    else {
      try {
        return (RMIOutputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
          public Object run() throws IOException {
            return createOutputStream(out, connection);
          }
        });
      }
      catch(PrivilegedActionException pe) {
        if(pe.getException() instanceof IOException) {
          throw (IOException)pe.getException();
        }
        else {
          throw new OracleRemoteException("Error creating stream", pe.getException());
        }
      }
    }
  }
  
  public ClassLoaderObjectInputStreamJrf getObjectInputStream() {
    return in;
  }

  public RMIOutputStream getObjectOutputStream() {
    return out;
  }

  public void annotateException(OracleRemoteException oracleRemoteException) {
    oracleRemoteException.receive(m_connection.getInetAddress());
  }

  public NetworkConnection getAddressContainer() {
    return m_connection;
  }

  public String getConnectionType() {
    return !isConnected()?
      "Disconnected":
      m_connection.getTypeDescription();
  }

  public void setDisconnectTimeout(int timeout) throws IOException {
    m_connection.setTimeout(timeout);
  }

  public String getDisconnectMessage() {
    return m_disconnectMessage;
  }

  public abstract boolean equals(Object obj);
  public abstract int hashCode();

  public boolean equalsClass(Object obj) {
    return obj.getClass().equals(getClass());
  }

  public synchronized void closeDataStreams() {
    try {
      // The object stream wraps the buffered one, so closing it closes both. The raw stream is
      // closed only when no object stream was built.
      if (out != null)
        out.close();
      else if (null != m_outputStream)
        m_outputStream.close();
      if (in != null)
        in.close();
      else if (null != m_inputStream)
        m_inputStream.close();
    } catch (IOException e) {
      if(m_logger.isLoggable(Level.FINER))
        m_logger.log(Level.FINER, "IOException encountered: {0}", e.getMessage());
    } finally {
      // Cleared even after a failed close, so later sends see a null stream.
      out = null;
      m_outputStream = null;
      in = null;
      m_inputStream = null;
    }
  }

  // ********** Abstract definitions **********

  /**
   * Create an object input stream, wrapping the given stream.
   */
  protected abstract ClassLoaderObjectInputStreamJrf createObjectInputStream(InputStream in, final RMIConnection connection) throws IOException;

  /**
   * Create an object output stream, wrapping the given stream.
   */
  protected abstract RMIOutputStream createOutputStream(OutputStream out, RMIConnection connection) throws IOException;

  /**
   * This interface is used as a uniform mechanism for sending different 
   * sequences of commands without having to introduce a lot of conditional
   * logic in the calling code.  Every message consists of an outputStream on
   * which commands are written.  This must be ready to write on once the 
   * <code>MessageOut</code> is created.  When the caller is finished writing,
   * then it must call <code>send</code>.  The actual manner in which this is
   * implemented will be determined by the Transport and the protocol 
   * underlying it.
   */
  public interface MessageOut {
    public ObjectOutputStream getOutputStream();
    public void send() throws IOException;
  }

  /**
   * Creates a MessageOut object whose contents are sent as a single message.
   */
  public abstract MessageOut createDiscreteMessageOut(RMIConnection connection) throws IOException;

  /**
   * Creates a MessageOut object that writes to the connection's continuous object stream.
   */
  public MessageOut createContinuousMessageOut(RMIConnection connection) throws IOException {
    return new ContinuousMessageOut(connection);
  }

  /**
   * All continuous messages share one object stream per connection, created on first use.
   */
  private class ContinuousMessageOut
  implements MessageOut
  {
    private RMIOutputStream _out;

    public ContinuousMessageOut(RMIConnection connection) throws IOException {
      _out = getObjectOutputStreamUnconditionally(connection);
    }

    public ObjectOutputStream getOutputStream() {
      return _out;
    }

    public void send() throws IOException {
      completeMessage();
    }
  }

  /**
   * Creates a MessageIn object that reads from the connection's continuous object stream,
   * creating that stream on first use.
   */
  public MessageIn createContinuousMessageIn(final RMIConnection connection) throws IOException {
    // Creates the continuous stream on the first read; later calls return the same stream.
    return new MessageIn() {
        public ClassLoaderObjectInputStreamJrf getInputStream() throws IOException {
          if(in == null) {
            createObjectInputStream(connection);
          }
          return in;
        }
      };
  }

  /**
   * Creates a MessageIn object for a single length-prefixed message.
   */
  public MessageIn createDiscreteMessageIn(RMIConnection connection) throws IOException {
    return new DiscreteMessageIn(getInputStream(), connection);
  }

  // Used by subclasses to signal the end of a message.  Flushes and resets
  // the object stream so that it can be reused - subclasses can override if
  // this is not desirable
  protected void completeMessage() throws IOException {
    // The reset after the flush clears the stream's handle table. Later messages then never refer
    // back to objects of earlier ones, and the table does not grow with each message.
    getObjectOutputStream().flush();
    getObjectOutputStream().reset();
  }

  protected RMIOutputStream getObjectOutputStreamUnconditionally(RMIConnection connection) throws IOException {
    RMIOutputStream out = getObjectOutputStream();
    if(out == null) {
      createObjectOutputStream(connection);
      out = getObjectOutputStream();
    }
    return out;
  }

  protected void sendConnectionStreamHeader() throws IOException {
    // The same header an ObjectOutputStream constructor writes
    getOutputStream().write(OBJECT_STREAM_HEADER);
    // Flushed so the peer can read the header at once; otherwise the buffered stream would hold
    // it.
    getOutputStream().flush();
  }

  protected void readConnectionStreamHeader() throws IOException {
    for(int i=0; i<OBJECT_STREAM_HEADER.length; ++i) {
      // read gives 0 to 255, or -1 at end of stream. The cast matches the signed header bytes
      // (0xAC read as 172 becomes -84), and -1 matches no header byte, so an early end fails as a
      // bad header.
      int b = (byte)getInputStream().read();
      if(b != OBJECT_STREAM_HEADER[i]) {
        throw new IOException("Bad stream header");
      }
    }
  }

  class DiscreteMessageIn
  implements MessageIn
  {
    private ClassLoaderObjectInputStreamJrf m_messageStream;

    public DiscreteMessageIn(InputStream is, RMIConnection connection) throws IOException {
      // This is the length prefix that sendRequest writes ahead of each body.
      int length = IOUtilsJrf.readCompressedInt(is);
      if(length < 0) {
        throw new IOException("Invalid message length (" + length + ")");
      }
      // The buffer grows as the bytes actually arrive
      int chunkSize = Math.min(length, 8192);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
      byte[] chunk = new byte[chunkSize];
      if(m_logger.isLoggable(Level.FINER))
        m_logger.log(Level.FINER, "Receiving message with " + length + " bytes");
      // read may return fewer bytes than asked, so the loop runs until the full length is in. A
      // length of 20000 arrives in pieces of at most 8192, 8192 and 3616. A length of 0 skips the
      // loop and yields an empty stream.
      while(length > 0) {
        int numRead = is.read(chunk, 0, Math.min(length, chunk.length));
        if(m_logger.isLoggable(Level.FINER))
          m_logger.log(Level.FINER, "Received " + numRead + " bytes of message");
          
        // A -1 before the length is used up means the peer closed in mid-message.
        if(numRead < 0) {
          throw new EOFException("Unable to read to the end of the message");
        }
        else {
          buffer.write(chunk, 0, numRead);
          length -= numRead;
        }
      }
      // Each message is decoded by its own object stream over the buffered bytes, so nothing
      // carries over between messages.
      m_messageStream = doCreateInputStream(new ByteArrayInputStream(buffer.toByteArray()), connection);
    }

    public ClassLoaderObjectInputStreamJrf getInputStream() throws IOException {
      return m_messageStream;
    }
  }
}
