/*
 * Accessors for server settings: each getter returns one OC4JProperties entry through
 * getBooleanValue, getStringValue or getIntValue, and nine boolean flags also have setters that
 * write the value as a JVM system property under the entry's getName(). Nothing is cached in this
 * class, so every call goes to the entry, and a setter uses the entry only to look up its property
 * name. Several accessor names do not match their entries, so the entry named in the body is the
 * one that counts.
 */
package com.dorbevel.util;

/**
 * This class contains all the property parameters under the SERVER category. Please refer to
 * OC4JProperties for all the property details for each of the parameters.
 */
public class ServerProperties {
  /**
   * Reads the OPMN entry, not one named after the accessor; setRunningInIAS below writes that same
   * property.
   */
  public static boolean getRunningInIAS() {
    return OC4JProperties.OPMN.getBooleanValue();
  }

  /**
   * Writes "true" or "false" into the system properties, which are process-wide, so every
   * component in the JVM reading this property name is affected.
   */
  public static void setRunningInIAS(boolean value) {
    System.setProperty(OC4JProperties.OPMN.getName(), String.valueOf(value));
  }

  public static boolean getForceCheckForUpdates() {
    return OC4JProperties.FORCE_CHECK_FOR_UPDATES.getBooleanValue();
  }

  /**
   * Only the boolean FORCE_CHECK_FOR_UPDATES flag can be set here; the String CHECKFORUPDATES
   * value read by getCheckForUpdates is a separate entry with no setter.
   */
  public static void setForceCheckForUpdates(boolean enable) {
    System.setProperty(OC4JProperties.FORCE_CHECK_FOR_UPDATES.getName(), String.valueOf(enable));
  }

  public static boolean getEjbAssert() {
    return OC4JProperties.EJB_ASSERT.getBooleanValue();
  }

  /**
   * Returned as a String, not a flag, so callers must interpret its contents themselves.
   */
  public static String getCheckForUpdates() {
    return OC4JProperties.CHECKFORUPDATES.getStringValue();
  }

  public static boolean getForceAutoDeployment() {
    return OC4JProperties.FORCE_AUTO_DEPLOYMENT.getBooleanValue();
  }

  public static boolean getSQLLog() {
    return OC4JProperties.SQLLOG.getBooleanValue();
  }

  public static boolean getOneToOneJoin() {
    return OC4JProperties.ONETOONEJOIN.getBooleanValue();
  }

  public static boolean getApplicationServerDebug() {
    return OC4JProperties.APPLICATIONSERVERDEBUG.getBooleanValue();
  }

  /**
   * Pairs with getApplicationServerDebug: both use the APPLICATIONSERVERDEBUG entry, the getter by
   * value and this setter by name.
   */
  public static void setApplicationServerDebug(boolean value) {
    System.setProperty(OC4JProperties.APPLICATIONSERVERDEBUG.getName(), String.valueOf(value));
  }

  public static boolean getOracleIasJcache() {
    return OC4JProperties.ORACLE_IAS_JCACHE.getBooleanValue();
  }

  public static String getOracleOc4jJaccRepository() {
    return OC4JProperties.ORACLE_OC4J_JACC_REPOSITORY.getStringValue();
  }

  public static String getOracleOc4jJaccProviderJar() {
    return OC4JProperties.ORACLE_OC4J_JACC_PROVIDER_JAR.getStringValue();
  }

  public static boolean getOracleSkiphooks() {
    return OC4JProperties.ORACLE_SKIPHOOKS.getBooleanValue();
  }

  public static String getOracleDmsSensors() {
    return OC4JProperties.ORACLE_DMS_SENSORS.getStringValue();
  }

  public static String getOracleDmsConsoleDMSConsole() {
    return OC4JProperties.ORACLE_DMS_CONSOLE_DMSCONSOLE.getStringValue();
  }

  public static boolean getOracleDmsTranstraceECIDEnabled() {
    return OC4JProperties.ORACLE_DMS_TRANSTRACE_ECIDENABLED.getBooleanValue();
  }

  /**
   * Int getters return getIntValue as is; no bounds are applied here, so zero or negative values
   * pass straight to the caller.
   */
  public static int getInitialBeanSize() {
    return OC4JProperties.INITIALBEANSIZE.getIntValue();
  }

  /**
   * The OPMN and ONS identity values (routing ID, instance, group, island, UID, index, cluster
   * name) are all plain Strings taken from their entries.
   */
  public static String getOracleOPMNRoutingID() {
    return OC4JProperties.ORACLE_OPMN_ROUTINGID.getStringValue();
  }

  public static String getOracleOc4jInstanceName() {
    return OC4JProperties.ORACLE_OC4J_INSTANCENAME.getStringValue();
  }

  public static String getOracleOc4jGroupName() {
    return OC4JProperties.ORACLE_OC4J_GROUPNAME.getStringValue();
  }

  public static String getOracleOc4JIslandName() {
    return OC4JProperties.ORACLE_OC4J_ISLANDNAME.getStringValue();
  }

  public static String getOracleOnsUID() {
    return OC4JProperties.ORACLE_ONS_UID.getStringValue();
  }

  /**
   * OPMNPINGINTERVAL is exposed as a bare int; this class attaches no unit to it.
   */
  public static int getOpmnPingInterval() {
    return OC4JProperties.OPMNPINGINTERVAL.getIntValue();
  }

  public static String getOracleOnsIndexID() {
    return OC4JProperties.ORACLE_ONS_INDEXID.getStringValue();
  }

  public static String getOracleOnsClusterName() {
    return OC4JProperties.ORACLE_ONS_CLUSTERNAME.getStringValue();
  }

  public static String getOracleOnsInstanceName() {
    return OC4JProperties.ORACLE_ONS_INSTANCENAME.getStringValue();
  }

  /**
   * The two no-lazy-loading flags are independent entries, one for primary-key finders and one for
   * custom finder methods.
   */
  public static boolean getFindByPrimaryKeyNoLazyLoading() {
    return OC4JProperties.FINDBYPRIMARYKEY_NOLAZYLOADING.getBooleanValue();
  }

  public static boolean getCustomFinderMethodNoLazyLoading() {
    return OC4JProperties.CUSTOMFINDERMETHOD_NOLAZYLOADING.getBooleanValue();
  }

  public static boolean getAllowZeroInPK() {
    return OC4JProperties.ALLOWZEROINPK.getBooleanValue();
  }

  public static boolean getOracleAuroraJemSchedulingThreads() {
    return OC4JProperties.ORACLE_AURORA_JEM_SCHEDULING_THREADS.getBooleanValue();
  }

  public static boolean getOc4jUserThreads() {
    return OC4JProperties.OC4J_USERTHREADS.getBooleanValue();
  }

  public static boolean getOc4jDeveloperLazySecureRandomCreation() {
    return OC4JProperties.OC4J_DEVELOPER_LAZYSECURERANDOMCREATION.getBooleanValue();
  }

  public static boolean getOracleCtsUseCtsFlags() {
    return OC4JProperties.ORACLE_CTS_USECTSFLAGS.getBooleanValue();
  }

  public static boolean getFatalErrorExit() {
    return OC4JProperties.FATAL_ERROR_EXIT.getBooleanValue();
  }

  public static boolean getThreadMonitorDebug() {
    return OC4JProperties.THREAD_MONITOR_DEBUG.getBooleanValue();
  }

  /**
   * One of the debug setters (thread monitor, OPMN query, container profile, zip, metric, OPMN
   * services, application server); all follow the same String.valueOf plus System.setProperty
   * pattern.
   */
  public static void setThreadMonitorDebug(boolean value) {
    System.setProperty(OC4JProperties.THREAD_MONITOR_DEBUG.getName(), String.valueOf(value));
  }

  public static boolean getForceRedeployment() {
    return OC4JProperties.FORCE_REDEPLOYMENT.getBooleanValue();
  }

  public static boolean getOpmnQueryDebug() {
    return OC4JProperties.OPMN_QUERY_DEBUG.getBooleanValue();
  }

  public static void setOpmnQueryDebug(boolean value) {
    System.setProperty(OC4JProperties.OPMN_QUERY_DEBUG.getName(), String.valueOf(value));
  }

  public static boolean getContainerProfile() {
    return OC4JProperties.CONTAINER_PROFILE.getBooleanValue();
  }

  public static void setContainerProfile(boolean value) {
    System.setProperty(OC4JProperties.CONTAINER_PROFILE.getName(), String.valueOf(value));
  }

  public static boolean getAssociateUserToThread() {
    return OC4JProperties.ASSOCIATEUSERTOTHREAD.getBooleanValue();
  }

  public static boolean getOutUsage() {
    return OC4JProperties.OUT_USAGE.getBooleanValue();
  }

  public static boolean getTraceContainsDirectory() {
    return OC4JProperties.TRACE_CONTAINS_DIRECTORY.getBooleanValue();
  }

  public static boolean getClusterDebug() {
    return OC4JProperties.CLUSTER_DEBUG.getBooleanValue();
  }

  public static boolean getXmlValidate() {
    return OC4JProperties.XML_VALIDATE.getBooleanValue();
  }

  public static boolean getXmlRewrite() {
    return OC4JProperties.XML_REWRITE.getBooleanValue();
  }

  public static boolean getPollFiles() {
    return OC4JProperties.POLL_FILES.getBooleanValue();
  }

  public static boolean getZipDebug() {
    return OC4JProperties.ZIP_DEBUG.getBooleanValue();
  }

  public static void setZipDebug(boolean value) {
    System.setProperty(OC4JProperties.ZIP_DEBUG.getName(), String.valueOf(value));
  }

  public static int getClusterThreadPriority() {
    return OC4JProperties.CLUSTER_THREAD_PRIORITY.getIntValue();
  }

  public static int getClusterFailoverDelay() {
    return OC4JProperties.CLUSTER_FAILOVER_DELAY.getIntValue();
  }

  public static String getClusterDbreplicationPlatform() {
    return OC4JProperties.CLUSTER_DBREPLICATION_PLATFORM.getStringValue();
  }

  /**
   * Boolean flag among the CLUSTER_DBREPLICATION entries, separate from the String platform value
   * read just above.
   */
  public static boolean getClusterDbreplicationSybaseManuallyhandletrans() {
    return OC4JProperties.CLUSTER_DBREPLICATION_SYBASE_MANUALLYHANDLETRANS.getBooleanValue();
  }

  public static boolean getDoNotUndeployPrevious() {
    return OC4JProperties.DO_NOT_UNDEPLOY_PREVIOUS.getBooleanValue();
  }

  /**
   * Although named like a flag, this reads ORACLE_MDB_FASTUNDEPLOY as an int.
   */
  public static int getOracleMDBFastUndeploy() {
    return OC4JProperties.ORACLE_MDB_FASTUNDEPLOY.getIntValue();
  }

  /**
   * The three STDSTREAM values are returned as Strings, so file size, rotation time and file count
   * are not parsed or checked here.
   */
  public static String getStdstreamFilesize() {
    return OC4JProperties.STDSTREAM_FILESIZE.getStringValue();
  }

  public static String getStdstreamRotatetime() {
    return OC4JProperties.STDSTREAM_ROTATETIME.getStringValue();
  }

  public static String getStdstreamFilenumber() {
    return OC4JProperties.STDSTREAM_FILENUMBER.getStringValue();
  }

  public static boolean getOc4jMetricDebug() {
    return OC4JProperties.OC4J_METRIC_DEBUG.getBooleanValue();
  }

  public static void setOc4jMetricDebug(boolean value) {
    System.setProperty(OC4JProperties.OC4J_METRIC_DEBUG.getName(), String.valueOf(value));
  }

  public static int getOc4jMetricInitial() {
    return OC4JProperties.OC4J_METRIC_INITIAL.getIntValue();
  }

  /**
   * Reads OC4J_OPMN_SERVICES_DEBUG; the accessor drops the OC4J prefix, as getAutoUnpackLockCount
   * does for OC4J_AUTOUNPACKLOCKCOUNT.
   */
  public static boolean getOPMNServicesDebug() {
    return OC4JProperties.OC4J_OPMN_SERVICES_DEBUG.getBooleanValue();
  }

  /**
   * Writes the same OC4J_OPMN_SERVICES_DEBUG property that getOPMNServicesDebug reads by value.
   */
  public static void setOPMNServicesDebug(boolean value) {
    System.setProperty(OC4JProperties.OC4J_OPMN_SERVICES_DEBUG.getName(), String.valueOf(value));
  }

  public static int getAutoUnpackLockCount() {
    return OC4JProperties.OC4J_AUTOUNPACKLOCKCOUNT.getIntValue();
  }
}
