package oracle.oc4j.rmi;

import java.io.IOException;

/**
 * The server behind a tunnel reported a failover (x-failover): its ORMI connection is gone and a
 * new login is needed, while the HTTP session goes on.
 */
public class RmiServerResetException
  extends IOException
{
  public RmiServerResetException(String message)
  {
    // An IOException, so it goes through stream code like any other read failure.
    super(message);
  }
}
