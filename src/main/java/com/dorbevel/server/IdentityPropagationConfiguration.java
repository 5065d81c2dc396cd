package com.dorbevel.server;

/**
 * The server's setting for IdentityPropagationInterceptor: whether a propagated identity may
 * become the user of a call. Off until the server's configuration turns it on.
 */
public class IdentityPropagationConfiguration
{
  /**
   * One instance for the whole server.
   */
  private static final IdentityPropagationConfiguration s_configuration = new IdentityPropagationConfiguration();
  /**
   * volatile, so a change made on one thread is seen by calls on others without locking.
   */
  private volatile boolean m_enabled;

  public static IdentityPropagationConfiguration getConfiguration()
  {
    return s_configuration;
  }

  public boolean isIdentityPropagationEnabled()
  {
    return m_enabled;
  }

  public void setIdentityPropagationEnabled(boolean enabled)
  {
    m_enabled = enabled;
  }
}
