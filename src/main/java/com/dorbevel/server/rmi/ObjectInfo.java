package com.dorbevel.server.rmi;

/**
 * A remote object as a lookup reply describes it: its id, the checksum every call on it must
 * carry, and its remote interfaces.
 */
class ObjectInfo
{
  final long id;
  final long checksum;
  /**
   * Read from the lookup reply as a Class[]; the proxy's type is built from them.
   */
  final Class[] interfaces;

  ObjectInfo(long id, long checksum, Class[] interfaces)
  {
    this.id = id;
    this.checksum = checksum;
    this.interfaces = interfaces;
  }
}
