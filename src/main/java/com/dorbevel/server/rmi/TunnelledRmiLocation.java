package com.dorbevel.server.rmi;

import javax.naming.NamingException;

/**
 * A location reached by HTTP tunnelling: "ormi:" followed by the http or https URL of the tunnel
 * endpoint. Only parsed here; the tunnelling work makes it connect.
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
}
