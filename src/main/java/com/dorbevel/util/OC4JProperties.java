/*
 * Each constant pairs a system property key with a default kept as text, or null where the entry
 * has none. The getters look the key up in the JVM's system properties on every call and cache
 * nothing, so a property set while running is seen at the next read. getStringValue gives the raw
 * text, while getBooleanValue and getIntValue parse either the property or the default.
 */
package com.dorbevel.util;

/**
 * The system properties that RMIProperties, SecurityProperties, ServerProperties and
 * OC4JRuntimeProperties read, each named as in OC4JPropertiesResource. A value is the system
 * property when it is set, else the entry's default.
 */
public enum OC4JProperties {
    /**
     * Keys are case-sensitive and keep their mixed forms, so this one must be set as
     * -DAllowZeroInPK=true; a key of allowzeroinpk would not be read.
     */
    ALLOWZEROINPK("AllowZeroInPK", "false"),
    APPLICATIONSERVERDEBUG("ApplicationServerDebug", "false"),
    ASSOCIATEUSERTOTHREAD("AssociateUserToThread", "false"),
    /**
     * With a null default, getStringValue gives null while the property is unset, and
     * getBooleanValue gives false.
     */
    CHECKFORUPDATES("checkForUpdates", null),
    CLUSTER_DBREPLICATION_PLATFORM("cluster.dbreplication.platform", null),
    CLUSTER_DBREPLICATION_SYBASE_MANUALLYHANDLETRANS("cluster.dbreplication.sybase.manuallyhandletrans", "false"),
    CLUSTER_DEBUG("cluster.debug", "false"),
    /**
     * Integer defaults are decimal text so that getIntValue can parse them; getIntValue suits only
     * entries like this one, whose default is such text.
     */
    CLUSTER_FAILOVER_DELAY("cluster.failover.delay", "0"),
    CLUSTER_THREAD_PRIORITY("cluster.thread.priority", "0"),
    CONTAINER_PROFILE("container.profile", "false"),
    CUSTOMFINDERMETHOD_NOLAZYLOADING("customFinderMethod.noLazyLoading", "false"),
    DEDICATED_CONNECTION("dedicated.connection", "false"),
    DEDICATED_RMICONTEXT("dedicated.rmicontext", "false"),
    DO_NOT_UNDEPLOY_PREVIOUS("DO_NOT_UNDEPLOY_PREVIOUS", "false"),
    EJB_ASSERT("ejb.assert", "false"),
    /**
     * A default need not be a flag or a number: with encryption.alg unset, getStringValue gives
     * "DES".
     */
    ENCRYPTION_ALG("encryption.alg", "DES"),
    FATAL_ERROR_EXIT("fatal.error.exit", "false"),
    FINDBYPRIMARYKEY_NOLAZYLOADING("findByPrimaryKey.noLazyLoading", "false"),
    FORCE_AUTO_DEPLOYMENT("FORCE_AUTO_DEPLOYMENT", "false"),
    FORCE_CHECK_FOR_UPDATES("FORCE_CHECK_FOR_UPDATES", "false"),
    FORCE_REDEPLOYMENT("force.redeployment", "false"),
    INITIALBEANSIZE("initialBeanSize", "0"),
    J2EE_HOME_DIR("j2ee.home.dir", null),
    KEEPDEPLOYEDFILES("KeepDeployedFiles", "false"),
    KEYEXCH_BITLEN("keyexch.bitlen", "512"),
    LOADBALANCEONLOOKUP("LoadBalanceOnLookup", "false"),
    NORMICONTEXTCACHE("NoRMIContextCache", "false"),
    OC4J_AUTOUNPACKLOCKCOUNT("oc4j.autoUnpackLockCount", "0"),
    OC4J_DEVELOPER_LAZYSECURERANDOMCREATION("oc4j.developer.lazySecureRandomCreation", "false"),
    OC4J_METRIC_DEBUG("oc4j.metric.debug", "false"),
    OC4J_METRIC_INITIAL("oc4j.metric.initial", "0"),
    OC4J_OPMN_SERVICES_DEBUG("oc4j.opmn.services.debug", "false"),
    OC4J_TOOLS_JAR_PATH("oc4j.tools.jar.path", null),
    OC4J_USERTHREADS("oc4j.userThreads", "false"),
    ONETOONEJOIN("oneToOneJoin", "false"),
    OPMN("OPMN", "false"),
    OPMNPINGINTERVAL("opmnPingInterval", "0"),
    OPMN_QUERY_DEBUG("opmn.query.debug", "false"),
    ORACLE_AURORA_JEM_SCHEDULING_THREADS("oracle.aurora.jem.scheduling.threads", "false"),
    ORACLE_CTS_USECTSFLAGS("oracle.cts.useCtsFlags", "false"),
    ORACLE_DMS_CONSOLE_DMSCONSOLE("oracle.dms.console.DMSConsole", null),
    ORACLE_DMS_SENSORS("oracle.dms.sensors", null),
    ORACLE_DMS_TRANSTRACE_ECIDENABLED("oracle.dms.transtrace.ecidenabled", "false"),
    ORACLE_HOME("oracle.home", null),
    ORACLE_IAS_JCACHE("oracle.ias.jcache", "false"),
    ORACLE_J2EE_CONTAINER_NAME("oracle.j2ee.container.name", null),
    ORACLE_J2EE_DONT_USE_MEMORY_ARCHIVE("oracle.j2ee.dont.use.memory.archive", "false"),
    ORACLE_J2EE_HOME("oracle.j2ee.home", null),
    ORACLE_MDB_FASTUNDEPLOY("oracle.mdb.fastUndeploy", "0"),
    ORACLE_OC4J_GROUPNAME("oracle.oc4j.groupname", null),
    ORACLE_OC4J_INSTANCENAME("oracle.oc4j.instancename", null),
    ORACLE_OC4J_ISLANDNAME("oracle.oc4j.islandname", null),
    ORACLE_OC4J_JACC_PROVIDER_JAR("oracle.oc4j.jacc.provider.jar", null),
    ORACLE_OC4J_JACC_REPOSITORY("oracle.oc4j.jacc.repository", null),
    ORACLE_OC4J_LOCALHOME("oracle.oc4j.localhome", null),
    ORACLE_OC4J_SECURITY_JACC("oracle.oc4j.security.jacc", "false"),
    ORACLE_OC4J_SECURITY_LEVEL("oracle.oc4j.security.level", null),
    ORACLE_OC4J_SECURITY_MANAGER_PRINTING("oracle.oc4j.security.manager.printing", null),
    ORACLE_OC4J_SECURITY_MANAGER_PRINTING_FILE("oracle.oc4j.security.manager.printing.file", null),
    ORACLE_OC4J_SECURITY_SHIELDUSERS_ENABLED("oracle.oc4j.security.shieldUsers.enabled", "false"),
    ORACLE_OC4J_SECURITY_USEDOPRIVILEGED("oracle.oc4j.security.usedoprivileged", "false"),
    ORACLE_OC4J_SECURITY_USERMANAGER_MIXED("oracle.oc4j.security.usermanager.mixed", "false"),
    ORACLE_ONS_CLUSTERNAME("oracle.ons.clustername", null),
    ORACLE_ONS_INDEXID("oracle.ons.indexid", null),
    ORACLE_ONS_INSTANCENAME("oracle.ons.instancename", null),
    ORACLE_ONS_ORACLECONFIGHOME("oracle.ons.oracleconfighome", null),
    ORACLE_ONS_ORACLEHOME("oracle.ons.oraclehome", null),
    ORACLE_ONS_UID("oracle.ons.uid", null),
    ORACLE_OPMN_ROUTINGID("oracle.opmn.routingid", null),
    ORACLE_SKIPHOOKS("oracle.skiphooks", "false"),
    OUT_USAGE("out.usage", "false"),
    POLICYPARSERDEBUG("PolicyParserDebug", "false"),
    POLL_FILES("poll.files", "false"),
    /**
     * With port.rmi unset, getIntValue gives 23791, and with -Dport.rmi=23800 it gives 23800;
     * PORT_RMIS works the same way with 23943.
     */
    PORT_RMI("port.rmi", "23791"),
    PORT_RMIS("port.rmis", "23943"),
    RMI_ALT_MARSHALL("rmi.alt.marshall", "false"),
    RMI_ALT_MARSHALL_DEBUG("rmi.alt.marshall.debug", "false"),
    /**
     * Entries whose default is "0" give 0 from getIntValue unless the property holds an integer;
     * for example, -Drmi.client.connection.timeout=5000 gives 5000.
     */
    RMI_CLIENTCONTEXT_CACHE("rmi.clientcontext.cache", "0"),
    RMI_CLIENT_CONNECTION_TIMEOUT("rmi.client.connection.timeout", "0"),
    RMI_CLIENT_RECOVERY_TIMEOUT("rmi.client.recovery.timeout", "0"),
    RMI_DEBUG("rmi.debug", "false"),
    RMI_DISABLEPROPAGATION("rmi.disablePropagation", "false"),
    RMI_MIN_RECOVERY_RETRY_COUNT("rmi.min.recovery.retry.count", "0"),
    RMI_PLAINTEXT_PASSWORDS("rmi.plaintext.passwords", "false"),
    RMI_SSL_ALLOWOVERRIDE("rmi.ssl.allowoverride", "false"),
    RMI_VERBOSE("rmi.verbose", "false"),
    SQLLOG("SQLLog", "false"),
    SSL_PROVIDER("ssl.provider", null),
    STDSTREAM_FILENUMBER("stdstream.filenumber", null),
    STDSTREAM_FILESIZE("stdstream.filesize", null),
    STDSTREAM_ROTATETIME("stdstream.rotatetime", null),
    SUBJECT_PROPAGATION("subject.propagation", null),
    THREAD_MONITOR_DEBUG("thread.monitor.debug", "false"),
    TRACE_CONTAINS_DIRECTORY("trace.contains.directory", "false"),
    XML_REWRITE("xml.rewrite", "false"),
    XML_VALIDATE("xml.validate", "false"),
    ZIP_DEBUG("zip.debug", "false");

    /**
     * The key passed to System.getProperty and Integer.getInteger; getName returns it unchanged.
     */
    private final String name;
    /**
     * Kept as text whatever the property's type, and parsed again on each getBooleanValue or
     * getIntValue call.
     */
    private final String defaultValue;

    OC4JProperties(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * Gives the property key, not the constant's name: CLUSTER_DEBUG gives "cluster.debug".
     */
    public String getName() {
        return name;
    }

    /**
     * A property that is set wins even over a non-null default: -Dencryption.alg=AES gives "AES".
     */
    public String getStringValue() {
        return System.getProperty(name, defaultValue);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so "TRUE" gives true, while "yes",
     * "1" and null give false.
     */
    public boolean getBooleanValue() {
        return Boolean.parseBoolean(getStringValue());
    }

    /**
     * A value that is not a number gives the default.
     */
    public int getIntValue() {
        // Integer.getInteger decodes the property as Integer.decode does, so "0x10" gives 16 and
        // "010" gives 8, while the default goes through parseInt as decimal. The default must be
        // integer text, because parseInt runs on it first, even when the property is set.
        return Integer.getInteger(name, Integer.parseInt(defaultValue));
    }
}
