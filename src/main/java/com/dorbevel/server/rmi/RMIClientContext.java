package com.dorbevel.server.rmi;

import java.io.IOException;

import javax.naming.NamingException;

import oracle.j2ee.rmi.RMIMessages;
import oracle.oc4j.rmi.ClientRmiTransport;

/**
 * The objects of one server, reached as one user: made from a provider URL (ormi://host:port/app
 * or ormis://...), a user name and a password. A looked-up object is a proxy whose calls run on
 * the server and recover, after a lost connection, by looking the same name up again.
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

  /**
   * The proxy of the object bound to the name on the server. It implements the object's remote
   * interfaces and DorbevelRemote.
   *
   * @throws IOException if the server cannot be reached
   * @throws NamingException if the login is refused, the name is not bound or the proxy fails
   */
  public Object lookup(String name) throws IOException, NamingException
  {
    RMIClientConnection connection = RMIClient.getInstance().getConnection(transport, m_username, m_password, this);
    RemoteInvocationHandler handler;
    try
    {
      ObjectInfo info = connection.lookup(name);
      handler = new LookupInvocationHandler(connection, this, name);
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      handler.setHandlerInfo(info, new RMIInterfaceType(info.interfaces,
                                                        (loader == null) ? getClass().getClassLoader() : loader));
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (NamingException e)
    {
      throw e;
    }
    catch (Throwable e)
    {
      NamingException ne = new NamingException("Lookup of " + name + " failed: " + e);
      ne.setRootCause(e);
      throw ne;
    }
    return handler.getObject();
  }

  /**
   * Logs in again to a server whose connection was lost. A server that cannot be reached is
   * left for the lookups that follow to report.
   */
  public void establishRemoteConnections() throws NamingException
  {
    try
    {
      RMIClient.getInstance().getConnection(transport, m_username, m_password, this);
    }
    catch (IOException e)
    {
      RMIMessages.finerThrowable(e);
    }
  }

  /**
   * Recovers by looking the same name up again.
   */
  static class LookupInvocationHandler
    extends RecoverableRemoteInvocationHandler
  {
    private String m_name;

    LookupInvocationHandler(RMIClientConnection connection, RMIClientContext context, String name)
    {
      super(connection, context);
      m_name = name;
    }

    protected DorbevelRemote getFreshObject() throws Throwable
    {
      return (DorbevelRemote) context.lookup(m_name);
    }
  }
}
