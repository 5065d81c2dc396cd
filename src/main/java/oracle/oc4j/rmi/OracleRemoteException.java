package oracle.oc4j.rmi;

import java.net.InetAddress;
import java.rmi.RemoteException;

/**
 * A failure of a remote call. Once received from a server it names that server in its message.
 */
public class OracleRemoteException
  extends RemoteException
{
  private InetAddress m_address;

  public OracleRemoteException(String message)
  {
    super(message);
  }

  public OracleRemoteException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Notes the server this exception was received from.
   */
  public void receive(InetAddress address)
  {
    // A later call replaces the address, and null brings back the plain message.
    m_address = address;
  }

  public String getMessage()
  {
    // Built on each call, so the server is named even when receive was called after the exception
    // was made.
    return (m_address == null) ? super.getMessage() : super.getMessage() + " (received from " + m_address + ")";
  }
}
