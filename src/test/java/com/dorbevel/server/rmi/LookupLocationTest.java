package com.dorbevel.server.rmi;

import static com.dorbevel.server.rmi.OrmiTesting.LOOPBACK;
import static com.dorbevel.server.rmi.OrmiTesting.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.cluster.ServerIdentification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

import org.junit.Test;

public class LookupLocationTest
{
  /**
   * JUnit builds a new test instance per method, so each test gets a fresh probe, and every target
   * that test starts binds this one object.
   */
  private RemoteCallTest.ProbeImpl m_target = new RemoteCallTest.ProbeImpl();

  /**
   * A server holding the probe whose calls the tests look for.
   */
  private int startTarget() throws IOException
  {
    StandInOrmiServer target = startServer();
    target.bind("probe", m_target);
    return target.getPort();
  }

  /**
   * The URL itself is the remembered value, so the equality only holds if this very call landed on
   * the probe bound in startTarget.
   */
  private void assertCallsReachTheTarget(String url) throws Exception
  {
    ((RemoteCallTest.Probe) new RMIClientContext(url, "admin", "welcome").lookup("probe")).remember(url);
    assertEquals(url, m_target.recall());
  }

  @Test
  public void aLookupLocationReachesAServerThePeerNames() throws Exception
  {
    StandInOrmiServer peer = startServer();
    // The peer knows the target only as a cluster member; the URL below names the peer's port,
    // never the target's.
    peer.addClusterMember(new ServerIdentification("127.0.0.1", startTarget()));
    assertCallsReachTheTarget("lookup:ormi://127.0.0.1:" + peer.getPort() + "/app");
  }

  @Test
  public void aNameWithSeveralAddressesTriesEachInTurn() throws Exception
  {
    // The default client is a static field shared by every test, so it is saved here and put back
    // in finally.
    final RMILocation.DnsClient dns = RMILocation.DEFAULT_DNS_CLIENT;
    RMILocation.DEFAULT_DNS_CLIENT = new RMILocation.DnsClient()
    {
      public InetAddress getByName(String host) throws UnknownHostException
      {
        return dns.getByName(host);
      }

      public InetAddress[] getAllByName(String host) throws UnknownHostException
      {
        // nothing listens on 127.0.0.2
        return new InetAddress[] { InetAddress.getByName("127.0.0.2"), LOOPBACK };
      }
    };
    try
    {
      assertCallsReachTheTarget("ormi://cluster:" + startTarget() + "/app");
    }
    finally
    {
      RMILocation.DEFAULT_DNS_CLIENT = dns;
    }
  }

  @Test
  public void anOpmnLocationReachesTheServerTheProcessManagerNames() throws Exception
  {
    StandInProcessManager manager = new StandInProcessManager(new ServerSocket(0, 50, LOOPBACK));
    // The manager maps the instance name inst to the target's port; the opmn URL carries the
    // manager's port plus that name.
    manager.addInstance("inst", "ormi", startTarget());
    manager.start();
    assertCallsReachTheTarget("opmn:ormi://127.0.0.1:" + manager.getPort() + ":inst/app");
    // An instance name the manager was not given must fail with an IOException whose message names
    // it.
    try
    {
      new RMIClientContext("opmn:ormi://127.0.0.1:" + manager.getPort() + ":other/app", "admin", "welcome").lookup("probe");
      fail();
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage(), e.getMessage().indexOf("gave no port for other") > 0);
    }
  }
}
