package com.dorbevel.server;

import com.dorbevel.security.BasicUserJrf;
import com.dorbevel.security.UserJrf;
import com.dorbevel.security.UserManagerJrf;

import javax.security.auth.Subject;

/**
 * An UserSubjectBridgeIJrf traits classes that may handle the BasicUserJrf to User
 * conversion and the User to Subject conversion and reverse.
 */
public interface UserSubjectBridgeIJrf
{
  /**
   * Create an appropriate User from a Subject and an UserManager.
   */
  public UserJrf toUser( Subject subject, UserManagerJrf userManager);

  /**
   * Create an appropriate User from a BasicUserJrf and an UserManager.
   */
  public UserJrf toUser( BasicUserJrf ejbUser, UserManagerJrf userManager);

  /**
   * Create an appropriate Basic User from a Subject.
   */
  public BasicUserJrf toBasicUser( Subject subject);

  /**
   * Create an appropriate Subject from a BasicUser.
   */
  public Subject toSubject( BasicUserJrf ejbUser);
}
