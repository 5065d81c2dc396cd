/*
 * Static accessors for RMI settings: each getter returns one OC4JProperties entry through its
 * getBooleanValue or getIntValue, and only the three debug and verbose flags have setters, which
 * write the value as a JVM system property named by that entry's getName(). The class holds no
 * state of its own, so each call goes straight to the entry.
 */
package com.dorbevel.util;

/**
 * This class contains all the property parameters under the RMI category. Please refer to
 * OC4JProperties for all the property details for each of the parameters.
 */
public class RMIProperties {
  public static boolean getRmiAltMarshallDebug() {
    return OC4JProperties.RMI_ALT_MARSHALL_DEBUG.getBooleanValue();
  }

  /**
   * Stores String.valueOf(value), so "true" or "false", with System.setProperty; the change is
   * process-wide and reaches any code in the JVM that reads this property name.
   */
  public static void setRmiAltMarshallDebug(boolean value) {
    System.setProperty(OC4JProperties.RMI_ALT_MARSHALL_DEBUG.getName(), String.valueOf(value));
  }

  public static boolean getRmiAltMarshall() {
    return OC4JProperties.RMI_ALT_MARSHALL.getBooleanValue();
  }

  public static boolean getRmiVerbose() {
    return OC4JProperties.RMI_VERBOSE.getBooleanValue();
  }

  public static void setRmiVerbose(boolean value) {
    System.setProperty(OC4JProperties.RMI_VERBOSE.getName(), String.valueOf(value));
  }

  /**
   * Like the two setters above, setRmiDebug touches its entry only to look up the property name
   * and never reads the current value first.
   */
  public static boolean getRmiDebug() {
    return OC4JProperties.RMI_DEBUG.getBooleanValue();
  }

  public static void setRmiDebug(boolean value) {
    System.setProperty(OC4JProperties.RMI_DEBUG.getName(), String.valueOf(value));
  }

  public static boolean getRmiDisablePropagation() {
    return OC4JProperties.RMI_DISABLEPROPAGATION.getBooleanValue();
  }

  /**
   * The int getters return getIntValue unchanged; no range check or unit conversion is applied
   * here, so a zero or negative value reaches the caller as is.
   */
  public static int getRmiClientConnectionTimeout() {
    return OC4JProperties.RMI_CLIENT_CONNECTION_TIMEOUT.getIntValue();
  }

  public static int getRmiClientRecoveryTimeout() {
    return OC4JProperties.RMI_CLIENT_RECOVERY_TIMEOUT.getIntValue();
  }

  public static boolean getRmiSslAllowoverride() {
    return OC4JProperties.RMI_SSL_ALLOWOVERRIDE.getBooleanValue();
  }

  public static boolean getRmiPlaintextPasswords() {
    return OC4JProperties.RMI_PLAINTEXT_PASSWORDS.getBooleanValue();
  }

  public static int getPortRmi() {
    return OC4JProperties.PORT_RMI.getIntValue();
  }

  public static int getPortRmis() {
    return OC4JProperties.PORT_RMIS.getIntValue();
  }

  public static boolean getNoRMIContextCache() {
    return OC4JProperties.NORMICONTEXTCACHE.getBooleanValue();
  }

  public static boolean getLoadBalanceOnLookup() {
    return OC4JProperties.LOADBALANCEONLOOKUP.getBooleanValue();
  }

  public static boolean getDedicatedConnection() {
    return OC4JProperties.DEDICATED_CONNECTION.getBooleanValue();
  }

  public static boolean getDedicatedRMIContext() {
    return OC4JProperties.DEDICATED_RMICONTEXT.getBooleanValue();
  }

  public static int getRmiClientcontextCache() {
    return OC4JProperties.RMI_CLIENTCONTEXT_CACHE.getIntValue();
  }

  public static int getRmiMinRecoveryRetryCount() {
    return OC4JProperties.RMI_MIN_RECOVERY_RETRY_COUNT.getIntValue();
  }
}
