package oracle.oc4j.rmi.tunnelling;

import java.io.IOException;

/**
 * The tunnel endpoint asked for credentials; the message is its WWW-Authenticate challenge.
 */
public class AuthenticationRequiredException
  extends IOException
{
  public AuthenticationRequiredException(String challenge)
  {
    // The challenge is kept only as the message, so getMessage gives it back.
    super(challenge);
  }
}
