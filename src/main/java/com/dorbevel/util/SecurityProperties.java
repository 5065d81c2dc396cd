/*
 * Read-only accessors for security settings: each method returns one OC4JProperties entry as a
 * boolean, String or int through the matching typed getter, with no setters and no state kept
 * here.
 */
package com.dorbevel.util;

/**
 * This class contains all the property parameters under the SECURITY category. Please refer to
 * OC4JProperties for all the property details for each of the parameters.
 */
public class SecurityProperties {
  public static boolean getOracleOc4JSecurityJACC() {
    return OC4JProperties.ORACLE_OC4J_SECURITY_JACC.getBooleanValue();
  }

  /**
   * String values are returned as the entry gives them; any parsing or validation is left to the
   * caller.
   */
  public static String getSSLProvider() {
    return OC4JProperties.SSL_PROVIDER.getStringValue();
  }

  public static String getSubjectPropagation() {
    return OC4JProperties.SUBJECT_PROPAGATION.getStringValue();
  }

  public static String getOracleOc4jSecurityLevel() {
    return OC4JProperties.ORACLE_OC4J_SECURITY_LEVEL.getStringValue();
  }

  public static String getOracleOc4jSecurityManagerPrinting() {
    return OC4JProperties.ORACLE_OC4J_SECURITY_MANAGER_PRINTING.getStringValue();
  }

  public static String getOracleOc4jSecurityManagerPrintingFile() {
    return OC4JProperties.ORACLE_OC4J_SECURITY_MANAGER_PRINTING_FILE.getStringValue();
  }

  /**
   * Some accessor names differ from their entries, as here with KEYEXCH_BITLEN and below with
   * ORACLE_OC4J_SECURITY_USERMANAGER_MIXED, so trace a setting by the entry named in the body.
   */
  public static int getKeyExchangeBitLen() {
    return OC4JProperties.KEYEXCH_BITLEN.getIntValue();
  }

  public static String getEncryptionAlgorithm() {
    return OC4JProperties.ENCRYPTION_ALG.getStringValue();
  }

  public static boolean getPolicyParserDebug() {
    return OC4JProperties.POLICYPARSERDEBUG.getBooleanValue();
  }

  public static boolean getOracleOc4jSecurityUsedoprivileged() {
    return OC4JProperties.ORACLE_OC4J_SECURITY_USEDOPRIVILEGED.getBooleanValue();
  }

  public static boolean getUserManagerMixed() {
    return OC4JProperties.ORACLE_OC4J_SECURITY_USERMANAGER_MIXED.getBooleanValue();
  }

  public static boolean getOracleOc4jSecurityShieldUsersEnabled() {
    return OC4JProperties.ORACLE_OC4J_SECURITY_SHIELDUSERS_ENABLED.getBooleanValue();
  }
}
