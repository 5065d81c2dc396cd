/*
 * Runs ProbeImpl calls through a StandInTunnelEndpoint placed in front of a StandInOrmiServer. The
 * tests cover both tunnel URL forms, HTTP authentication challenges, a refused login and recovery
 * after a failover. The context helper builds a new server and endpoint on each call and keeps the
 * endpoint in m_endpoint. Challenge and failOver must therefore be applied after the context they
 * are meant to affect has been created.
 */
package com.dorbevel.server.rmi;

import static com.dorbevel.server.rmi.OrmiTesting.useVersion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.naming.AuthenticationException;

import oracle.oc4j.rmi.tunnelling.AuthenticationRequiredException;

import org.junit.Test;

public class TunnelTest
{
  /**
   * Always the endpoint of the most recent context call; each call replaces it.
   */
  private StandInTunnelEndpoint m_endpoint;

  /**
   * Starts a stand-in server behind a tunnel endpoint; the URL's %d is the endpoint's port.
   */
  private RMIClientContext context(String url, String password) throws Exception
  {
    StandInOrmiServer server = OrmiTesting.startServer();
    server.bind("probe", new RemoteCallTest.ProbeImpl());
    m_endpoint = new StandInTunnelEndpoint(server);
    return new RMIClientContext(String.format(url, new Object[] { new Integer(m_endpoint.getPort()) }), "admin", password);
  }

  private RemoteCallTest.Probe probe(String url) throws Exception
  {
    return (RemoteCallTest.Probe) context(url, "welcome").lookup("probe");
  }

  @Test
  public void loginLookupAndCallsRunThroughTheTunnelOverBothUrlForms() throws Exception
  {
    // The two URL forms name the schemes in opposite orders and are paired by index with versions
    // 1 and 3.
    String[] urls = { "http:ormi://127.0.0.1:%d/app", "ormi:http://127.0.0.1:%d/app" };
    int[] versions = { 1, 3 };
    for (int i = 0; i < urls.length; i++)
    {
      useVersion(versions[i]);
      RemoteCallTest.Probe probe = probe(urls[i]);
      probe.remember("kept " + i);
      assertEquals("kept " + i, probe.recall());
      try
      {
        probe.fail("refused");
        fail();
      }
      catch (IllegalStateException e)
      {
        assertEquals("refused", e.getMessage());
      }
    }
  }

  @Test
  public void challengesAreAnsweredWithTheUserAndPasswordOrFail() throws Exception
  {
    useVersion(3);
    String[] schemes = { "Basic", "KeyExchange" };
    for (int i = 0; i < schemes.length; i++)
    {
      RMIClientContext context = context("ormi:http://127.0.0.1:%d/app", "welcome");
      // The challenge is set after the context exists but before the lookup, and the expected
      // credentials match what the client sends, so the lookup goes through.
      m_endpoint.challenge(schemes[i], "admin", "welcome");
      RemoteCallTest.Probe probe = (RemoteCallTest.Probe) context.lookup("probe");
      probe.remember(schemes[i]);
      assertEquals(schemes[i], probe.recall());

      context = context("ormi:http://127.0.0.1:%d/app", "welcome");
      // The endpoint now expects "other" while the client still answers with "welcome", so the
      // lookup fails with AuthenticationRequiredException.
      m_endpoint.challenge(schemes[i], "admin", "other");
      try
      {
        context.lookup("probe");
        fail(schemes[i]);
      }
      catch (AuthenticationRequiredException expected)
      {
      }
    }
    RMIClientContext context = context("ormi:http://127.0.0.1:%d/app", "welcome");
    // Only Basic and KeyExchange are answered; a Digest challenge ends in an IOException that
    // names the scheme.
    m_endpoint.challenge("Digest", "admin", "welcome");
    try
    {
      context.lookup("probe");
      fail();
    }
    catch (IOException e)
    {
      assertEquals("unsupported authentication scheme: Digest", e.getMessage());
    }
  }

  @Test
  public void aRefusedLoginThroughTheTunnelIsAnAuthenticationException() throws Exception
  {
    useVersion(3);
    try
    {
      context("ormi:http://127.0.0.1:%d/app", "wrong").lookup("probe");
      fail();
    }
    catch (AuthenticationException expected)
    {
    }
  }

  @Test
  public void aFailoverIsRecoveredByANewLogin() throws Exception
  {
    useVersion(3);
    System.setProperty("rmi.min.recovery.retry.count", "1");
    RemoteCallTest.Probe probe = probe("ormi:http://127.0.0.1:%d/app");
    probe.remember("before");
    m_endpoint.failOver();
    // The server and its ProbeImpl are unchanged by the failover, so the call recovered through a
    // new login still finds "before".
    assertEquals("before", probe.recall());
    System.clearProperty("rmi.min.recovery.retry.count");
  }
}
