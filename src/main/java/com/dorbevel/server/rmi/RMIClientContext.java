package com.dorbevel.server.rmi;

import java.io.IOException;

import javax.naming.NamingException;

import oracle.oc4j.rmi.ClientRmiTransport;

/**
 * The objects of one server, reached as one user: made from a provider URL (ormi://host:port/app
 * or ormis://...), a user name and a password.
 */
public class RMIClientContext
  extends RMIContext
{
  private RMILocation m_location;
  ClientRmiTransport transport;
  private String m_username;
  private String m_password;

  public RMIClientContext(String providerURL, String username, String password) throws NamingException
  {
    m_location = RMILocation.createRMILocation(providerURL);
    try
    {
      transport = m_location.getTransport();
    }
    catch (IOException e)
    {
      NamingException ne = new NamingException("Invalid provider URL " + providerURL + ": " + e);
      ne.setRootCause(e);
      throw ne;
    }
    m_username = username;
    m_password = password;
  }

  /**
   * The initial domain of the login: the URL's application, else "default".
   */
  String getDomain()
  {
    return (m_location.getApplication() == null) ? "default" : m_location.getApplication();
  }
}
