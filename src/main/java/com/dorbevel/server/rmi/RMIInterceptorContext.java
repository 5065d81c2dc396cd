package com.dorbevel.server.rmi;

import java.io.IOException;

/**
 * What a receiving interceptor may ask about the sender of a request.
 */
public interface RMIInterceptorContext
{
  /**
   * Whether the sender is trusted for the given kind of propagation, such as "subject.propagation".
   */
  public boolean isTrustedSender(String key) throws IOException;

  /**
   * Whether the sender is trusted to propagate the named principal for the given kind.
   */
  public boolean isTrustedSender(String key, String principalName) throws IOException;
}
