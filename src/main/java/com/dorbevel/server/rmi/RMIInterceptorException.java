package com.dorbevel.server.rmi;

import java.io.IOException;

/**
 * An interceptor failed while a request or reply was handled.
 */
public class RMIInterceptorException
  extends IOException
{
  public RMIInterceptorException(String message, Throwable cause)
  {
    // Being an IOException, one thrown while a request is written with interceptors in use fails
    // that request without dropping the connection.
    super(message, cause);
  }
}
