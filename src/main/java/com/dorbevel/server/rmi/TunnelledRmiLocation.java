/*
 * Parses an "ormi:" location whose remainder is an http or https URL, and builds a tunnelled
 * transport from it. The secure flag, taken from the URL's scheme, chooses both the default port
 * and the scheme of the tunnel URL.
 */
package com.dorbevel.server.rmi;

import java.net.MalformedURLException;

import javax.naming.NamingException;

import oracle.oc4j.rmi.ClientRmiTransport;
import oracle.oc4j.rmi.tunnelling.TunnelledRmiTransport;

/**
 * A location reached by HTTP tunnelling: "ormi:" followed by http://host:port/application (or
 * https). It reaches the same tunnel endpoint as the older form http:ormi://host:port/application.
 */
class TunnelledRmiLocation
  extends RMILocation
{
  TunnelledRmiLocation(DnsClient dnsClient, String url) throws NamingException
  {
    super(dnsClient);
    urlInstance = url;
    secure = url.startsWith("https:");
    parseURL();
  }

  static boolean isTunnelingUrl(String protocol, String urlInstance)
  {
    return protocol.equals("ormi") && (urlInstance.startsWith("http://") || urlInstance.startsWith("https://"));
  }

  protected int getDefaultPort()
  {
    return secure ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
  }

  protected ClientRmiTransport getTransport() throws MalformedURLException
  {
    return ClientRmiTransport.createTunnelledTransport((secure ? "https://" : "http://") + getLiteralHost()
                                                      + ((port == getDefaultPort()) ? "" : ":" + port)
                                                      + TunnelledRmiTransport.getRequestPath(application));
  }
}
