package com.dorbevel.server.rmi;

import com.dorbevel.server.SubjectPropagationInterceptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import oracle.oc4j.rmi.ClientRmiTransport;
import oracle.oc4j.rmi.interceptors.IdentityPropagationInterceptor;

/**
 * The ORMI client of this JVM. It keeps one connection per server transport and login, shared by
 * all contexts reaching that server as that user; the interceptors registered with its manager
 * run on the requests of every connection.
 */
public class RMIClient
{
  /**
   * Made when the class loads, so the interceptors are registered exactly once per JVM.
   */
  private static final RMIClient s_instance = new RMIClient();

  final RMIInterceptorManagerImpl interceptorManager = new RMIInterceptorManagerImpl();
  private Map m_connections = new HashMap();

  /**
   * The caller's Subject and identity go with each request, as the interceptors choose.
   */
  private RMIClient()
  {
    interceptorManager.registerInterceptor(new SubjectPropagationInterceptor());
    interceptorManager.registerInterceptor(new IdentityPropagationInterceptor());
  }

  public static RMIClient getInstance()
  {
    return s_instance;
  }

  /**
   * The connection for the transport and login: the one already made for an equal transport, user
   * and password, logged in again if it was lost; else a new one, kept once its login succeeds.
   * A null user and password are the context's own.
   */
  public synchronized RMIClientConnection getConnection(ClientRmiTransport transport, String username,
                                                        String password, RMIClientContext context)
    throws IOException, NamingException
  {
    // Only when both are null; a user given with a null password keeps that null password.
    if (username == null && password == null)
    {
      username = context.m_username;
      password = context.m_password;
    }
    // List equality compares element by element and allows nulls. So two gets for an equal
    // transport, "scott" and null share one connection.
    Object key = Arrays.asList(new Object[] { transport, username, password });
    // A kept connection whose transport has dropped is logged in again in place, so contexts
    // already holding it keep working.
    RMIClientConnection connection = (RMIClientConnection) m_connections.get(key);
    if (connection == null)
    {
      connection = new RMIClientConnection(transport, username, password, context.getDomain());
      connection.connect();
      // Stored only after connect returns, so a failed login caches nothing and the next call
      // tries afresh.
      m_connections.put(key, connection);
    }
    else if (!connection.getTransport().isConnected())
      connection.connect();
    return connection;
  }

  /**
   * A client serves no ORMI port of its own.
   */
  boolean isListeningToPort(int port)
  {
    return false;
  }

  /**
   * A client deploys no applications of its own.
   */
  boolean isMatchingApplication(String application)
  {
    return false;
  }
}
