package com.dorbevel.server;

import com.dorbevel.util.SecurityProperties;

import javax.security.auth.Subject;

import oracle.oc4j.security.Security;

/**
 * Reads and sets the current thread's Subject for SubjectPropagationInterceptor, through
 * Security, and tells whether subject propagation is enabled.
 */
public class SubjectPropagationHandler
{
  private static final SubjectPropagationHandler s_instance = new SubjectPropagationHandler();
  /**
   * The property is read on every call, so a changed value takes effect at once.
   */
  private final Configuration m_configuration = new Configuration();

  public static SubjectPropagationHandler getInstance()
  {
    return s_instance;
  }

  public Configuration getConfiguration()
  {
    return m_configuration;
  }

  public Subject getCurrentSubject()
  {
    return Security.getSubject();
  }

  /**
   * The Subject holds for the current call only, so it is set for the thread's activity rather
   * than its session.
   */
  public void setCurrentSubject(Subject subject)
  {
    Security.setSubject(subject, null);
  }

  public static class Configuration
  {
    /**
     * True when the subject.propagation property is "true" (in any case).
     */
    public boolean isSubjectPropagationEnabled()
    {
      // Boolean.valueOf gives false for null or any other text, so a missing property leaves
      // propagation off.
      return Boolean.valueOf(SecurityProperties.getSubjectPropagation()).booleanValue();
    }
  }
}
