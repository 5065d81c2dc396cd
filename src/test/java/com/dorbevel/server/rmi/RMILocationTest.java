/*
 * Checks how RMILocation parses client URLs: the plain and secure ormi schemes, http and https
 * tunnels, lookup: and opmn: prefixes, bracketed IPv6 hosts, and the strings it refuses. Each case
 * passes one URL to createRMILocation and reads back host, port, application, instance name and
 * the secure and lookup flags. Default ports and the default instance name fill in whatever the
 * URL leaves out. One test supplies its own DnsClient so that a name resolves to several addresses
 * without real DNS.
 */
package com.dorbevel.server.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import javax.naming.NamingException;

import oracle.oc4j.rmi.ClientRmiTransport;

import org.junit.Test;

public class RMILocationTest
{
  @Test
  public void ormiUrlsGiveHostPortApplicationAndTransport() throws Exception
  {
    RMILocation location = RMILocation.createRMILocation("ormi://127.0.0.1:1234/app");
    assertEquals("127.0.0.1", location.getHost());
    // port is read directly as a field.
    assertEquals(1234, location.port);
    assertEquals("app", location.getApplication());
    assertFalse(location.isSecureProtocol());
    assertFalse(location.isLookupURL());
    assertTrue(location.isLocal());
    // The expected transport is built from the same address, port and an insecure flag, so the
    // check relies on the transport's equals.
    assertEquals(ClientRmiTransport.createDirectTransport(InetAddress.getByName("127.0.0.1"), 1234, false),
                 location.getTransport());

    location = RMILocation.createRMILocation("ormis://somehost");
    assertEquals("somehost", location.getHost());
    // ormis defaults to 23943, and ormi, checked just below, to 23791.
    assertEquals(23943, location.port);
    assertTrue(location.isSecureProtocol());
    assertNull(location.getApplication());
    assertEquals(23791, RMILocation.createRMILocation("ormi://somehost/app").port);

    location = RMILocation.createRMILocation("ormi://[::1]:2345/app");
    assertEquals("::1", location.getHost());
    // getHost drops the IPv6 brackets, while getLiteralHost keeps them for writing the host back
    // into a URL.
    assertEquals("[::1]", location.getLiteralHost());
    assertEquals(2345, location.port);
    assertEquals(23791, RMILocation.createRMILocation("ormi://[::1]/app").port);
  }

  @Test
  public void tunnelLookupAndOpmnUrls() throws Exception
  {
    // The text after @ is left out of the application name.
    RMILocation location = RMILocation.createRMILocation("http:ormi://somehost:8080/app@other");
    assertEquals("somehost", location.getHost());
    assertEquals(8080, location.port);
    assertEquals("app", location.getApplication());
    location = RMILocation.createRMILocation("https:ormi://somehost/app");
    // https tunnels default to port 443 and count as secure; plain http defaults to 80.
    assertEquals(443, location.port);
    assertTrue(location.isSecureProtocol());
    assertEquals(80, RMILocation.createRMILocation("http:ormi://somehost/app").port);

    // A lookup: prefix keeps the inner scheme's secure flag and default port.
    location = RMILocation.createRMILocation("lookup:ormis://somehost");
    assertTrue(location.isLookupURL());
    assertTrue(location.isSecureProtocol());
    assertEquals(23943, location.port);
    assertEquals(1234, RMILocation.createRMILocation("lookup:ormi://somehost:1234").port);

    // The opmn form is host:port:instance; the port defaults to 6003 for ormis and the instance to
    // home when either is left out.
    location = RMILocation.createRMILocation("opmn:ormi://somehost:6005:inst/app");
    assertEquals("somehost", location.getHost());
    assertEquals(6005, location.port);
    assertEquals("inst", location.getOc4jInstanceName());
    assertEquals("app", location.getApplication());
    assertTrue(location.isLookupURL());
    location = RMILocation.createRMILocation("opmn:ormis://somehost:inst");
    assertEquals(6003, location.port);
    assertEquals("inst", location.getOc4jInstanceName());
    assertTrue(location.isSecureProtocol());
    assertEquals("home", RMILocation.createRMILocation("opmn:ormi://somehost:6004").getOc4jInstanceName());
  }

  @Test
  public void aNameWithSeveralAddressesIsALookupUrlUnlessAllButOneAreLoopback() throws Exception
  {
    RMILocation.DnsClient dns = new RMILocation.DnsClient()
    {
      public InetAddress getByName(String host)
      {
        return null;
      }

      public InetAddress[] getAllByName(String host) throws java.net.UnknownHostException
      {
        return new InetAddress[] { InetAddress.getByName("127.0.0.1"), InetAddress.getByName("10.0.0.1") };
      }
    };
    // One loopback and one other address: the no-argument isLookupURL calls this a lookup URL,
    // while isLookupURL(true) does not.
    RMILocation location = RMILocation.createRMILocation(dns, "ormi://cluster/app");
    assertTrue(location.isLookupURL());
    assertFalse(location.isLookupURL(true));
  }

  @Test
  public void malformedUrlsAreNamingExceptions()
  {
    // In order: null, no colon, an unknown scheme, no // after ormi, a plain http URL, and a
    // lookup: prefix with no ormi scheme.
    String[] urls = { null, "nocolon", "gopher://somehost", "ormi:somehost", "http://somehost/app",
                      "lookup:somehost" };
    for (int i = 0; i < urls.length; i++)
    {
      try
      {
        RMILocation.createRMILocation(urls[i]);
        fail(urls[i]);
      }
      catch (NamingException expected)
      {
      }
    }
  }
}
