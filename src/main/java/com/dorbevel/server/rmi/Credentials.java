package com.dorbevel.server.rmi;

/**
 * A user name and password sent or received at an ORMI login.
 */
public interface Credentials
{
  public String getUsername();

  public String getPassword();
}
