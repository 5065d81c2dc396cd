package com.dorbevel.server.rmi;

import java.rmi.Remote;

/**
 * Implemented by every proxy of a remote object; its calls are answered by the proxy's handler
 * without going to the server.
 */
public interface DorbevelRemote
  extends Remote
{
  public RemoteInvocationHandler getInvocationHandler();
}
