package com.dorbevel.server.rmi;

import com.dorbevel.reflect.InterfaceType;
import com.dorbevel.reflect.Proxy;

/**
 * The proxy type of a remote object: its remote interfaces plus DorbevelRemote, with the proxy
 * class built (or found) when the type is made.
 */
class RMIInterfaceType
  extends InterfaceType
{
  RMIInterfaceType(Class[] remoteInterfaces, ClassLoader loader)
  {
    // The interface list is fixed by the superclass constructor, so DorbevelRemote is appended by
    // a static helper before it runs.
    super(withDorbevelRemote(remoteInterfaces), loader, null);
    // Runs after super, so the proxy type is found from the complete interface list.
    setProxyConstructor(Proxy.getProxyType(this).getProxyConstructor());
  }

  private static Class[] withDorbevelRemote(Class[] remoteInterfaces)
  {
    // One slot more than given, with DorbevelRemote last; two remote interfaces give an array of
    // three.
    Class[] interfaces = new Class[remoteInterfaces.length + 1];
    System.arraycopy(remoteInterfaces, 0, interfaces, 0, remoteInterfaces.length);
    interfaces[remoteInterfaces.length] = DorbevelRemote.class;
    return interfaces;
  }
}
