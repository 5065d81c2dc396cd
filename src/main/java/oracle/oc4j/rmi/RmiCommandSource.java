package oracle.oc4j.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStreamJrf;
import com.dorbevel.server.rmi.RMIConnection;

import java.io.IOException;

/**
 * Represents a source of RMI commands.
 *
 */
public interface RmiCommandSource {
  /**
   * Supplies the object stream from which one incoming message is read.
   */
  public interface MessageIn {
    public ClassLoaderObjectInputStreamJrf getInputStream() throws IOException;
  }

  /**
   * Creates a MessageIn object that reads from the connection's continuous object stream.
   */
  public MessageIn createContinuousMessageIn(RMIConnection connection) throws IOException;

  /**
   * Creates a MessageIn object for a single length-prefixed message.
   */
  public MessageIn createDiscreteMessageIn(RMIConnection connection) throws IOException;
}
