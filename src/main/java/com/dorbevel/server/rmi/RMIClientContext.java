package com.dorbevel.server.rmi;

import com.dorbevel.server.cluster.ServerIdentification;

import java.io.IOException;

import javax.naming.NamingException;

import oracle.j2ee.rmi.RMIMessages;
import oracle.oc4j.rmi.ClientRmiTransport;

/**
 * The objects of one server, reached as one user: made from a provider URL (ormi://host:port/app
 * or ormis://..., a tunnel URL, or a lookup location whose strategy names the servers to try),
 * a user name and a password. A looked-up object is a proxy whose calls run on
 * the server and recover, after a lost connection, by looking the same name up again.
 */
public class RMIClientContext
  extends RMIContext
{
  private RMILocation m_location;
  ClientRmiTransport transport;
  String m_username;
  String m_password;
  private RmiServerLookupStrategy m_lookupStrategy;
  /**
   * The servers the context can fail over to: those its lookup strategy last named, else one.
   */
  private int m_servers = 1;

  public RMIClientContext(String providerURL, String username, String password) throws NamingException
  {
    m_location = RMILocation.createRMILocation(providerURL);
    try
    {
      // A lookup location has no transport until getConnection asks the strategy.
      if (m_location.isLookupURL())
        m_lookupStrategy = m_location.createLookupStrategy();
      else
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
   * At least the number of servers the context can fail over to.
   */
  public int getRecoveryRetryCount()
  {
    // For example, a minimum of 2 with 3 servers last named gives 3, so each server can be tried.
    return Math.max(super.getRecoveryRetryCount(), m_servers);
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
    RMIClientConnection connection = getConnection();
    RemoteInvocationHandler handler;
    try
    {
      ObjectInfo info = connection.lookup(name);
      handler = new LookupInvocationHandler(connection, this, name);
      // A thread with no context loader falls back to this class's loader.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      handler.setHandlerInfo(info, new RMIInterfaceType(info.interfaces,
                                                        (loader == null) ? getClass().getClassLoader() : loader));
    }
    catch (IOException e)
    {
      // IOException and NamingException pass through unchanged; any other failure, including one
      // the server returned, becomes a NamingException with its root cause.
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
      getConnection();
    }
    catch (IOException e)
    {
      // Logged at finer level only; the method does not throw for it.
      RMIMessages.finerThrowable(e);
    }
  }

  /**
   * The connection to the server. For a lookup location it is the first of the servers named by
   * the strategy that takes the login; they are sought again once that server fails.
   */
  private RMIClientConnection getConnection() throws IOException, NamingException
  {
    IOException failure = null;
    if (transport != null)
    {
      try
      {
        // A known transport is tried first. With a strategy, its failure falls through to asking
        // for servers again.
        return RMIClient.getInstance().getConnection(transport, m_username, m_password, this);
      }
      catch (IOException e)
      {
        if (m_lookupStrategy == null)
          throw e;
        failure = e;
      }
    }
    // Asked afresh each time, and the count feeds getRecoveryRetryCount.
    ServerIdentification[] servers = m_lookupStrategy.getServers();
    m_servers = servers.length;
    for (int i = 0; i < servers.length; i++)
    {
      ClientRmiTransport candidate = m_location.getTransportForServer(servers[i]);
      try
      {
        RMIClientConnection connection = RMIClient.getInstance().getConnection(candidate, m_username, m_password, this);
        // Kept so that later calls go straight to the server that took the login.
        transport = candidate;
        return connection;
      }
      catch (IOException e)
      {
        failure = e;
      }
    }
    // The last failure is thrown; an empty server list gives the "no server" error instead.
    throw (failure != null) ? failure : new IOException("The lookup found no server");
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
      // A fresh lookup through the same context, which may reach a different server.
      return (DorbevelRemote) context.lookup(m_name);
    }
  }
}
