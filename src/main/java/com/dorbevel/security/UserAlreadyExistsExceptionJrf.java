/*
 * Checked exception declared by UserManagerJrf.createUser, optionally carrying a message.
 */
package com.dorbevel.security;

public class UserAlreadyExistsExceptionJrf extends Exception
{
  public UserAlreadyExistsExceptionJrf()
  {
  }

  public UserAlreadyExistsExceptionJrf(String message)
  {
    super(message);
  }
}
