package oracle.oc4j.security;

import java.io.IOException;

/**
 * A failure of the key exchange or of the encryption that uses its key.
 */
public class CryptoException extends IOException
{
  /**
   * Keeps the cause so the underlying security or I/O error can still be read.
   */
  public CryptoException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
