package oracle.oc4j.rmi.interceptors;

import com.dorbevel.server.rmi.InterceptorNotificationException;
import com.dorbevel.server.rmi.RMIInterceptor;

import java.io.IOException;

/**
 * An interceptor that takes part in requests only: it sends no reply context and ignores reply
 * contexts and exception notices.
 */
public abstract class AbstractInterceptor
  implements RMIInterceptor
{
  /**
   * Null means no reply context is sent; a subclass that sends one overrides this.
   */
  public Object processSendReply() throws IOException
  {
    return null;
  }

  public void processReceiveReply(Object context) throws IOException
  {
  }

  public void receiveException(Throwable th) throws InterceptorNotificationException
  {
  }

  public void sendException(Throwable th) throws InterceptorNotificationException
  {
  }
}
