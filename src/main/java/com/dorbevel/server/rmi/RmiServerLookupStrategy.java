package com.dorbevel.server.rmi;

import java.net.InetAddress;

/**
 * Finds the servers behind a lookup location (a DNS name with several addresses, a peer, or the
 * process manager). The lookup work supplies the strategies; until then none is available.
 */
public abstract class RmiServerLookupStrategy
{
  static RmiServerLookupStrategy createDnsLookupStrategy(InetAddress[] addresses, int port)
  {
    throw new UnsupportedOperationException("DNS server lookup is not available");
  }

  static RmiServerLookupStrategy createPeerLookupStrategy(String host, int port, boolean secure)
  {
    throw new UnsupportedOperationException("Peer server lookup is not available");
  }

  static RmiServerLookupStrategy createOpmnLookupStrategy(String host, int port, String instanceName, boolean secure)
  {
    throw new UnsupportedOperationException("OPMN server lookup is not available");
  }
}
