/*
 * Maps configuration property names to short English descriptions by extending ListResourceBundle,
 * so callers can get a description with getString(propertyName). The static contents table holds
 * one two-element row per property: the property name first and its description second.
 * ResourceBundle.getBundle creates the bundle through the public no-argument constructor. On the
 * first lookup, ListResourceBundle calls getContents once and copies the rows into its own map,
 * which it then uses for every later getString, getObject or getKeys call. Comments inside the
 * table group the rows by subsystem; this has no effect on lookup, because the rows are matched
 * only by key.
 */
package com.dorbevel.util;

import java.util.ListResourceBundle;

/**
 * The class name has no locale suffix, so
 * ResourceBundle.getBundle("com.dorbevel.util.OC4JPropertiesResource") takes it as the base
 * bundle. A locale-specific subclass would be found first and would fall back to this class for
 * any key it does not define. Asking for a name that is not in the table throws
 * MissingResourceException, so code that reads a property it may not know should catch that
 * exception or check containsKey first.
 */
public class OC4JPropertiesResource extends ListResourceBundle {
    /**
     * ResourceBundle.getBundle builds class-based bundles by reflection, and that needs a public
     * constructor that takes no arguments. If a constructor with parameters were the only one, or
     * this one were not public, loading the bundle by name would fail. No state is set up here;
     * all the data lives in the static contents array.
     */
    public OC4JPropertiesResource() {
    }
    
    
    /**
     * Returns the shared static array itself, not a copy. ListResourceBundle calls this method
     * only when it first builds its lookup map, so changing the array after that first lookup does
     * not affect what the bundle returns. Each row is read as a String key at index 0 and a value
     * at index 1. A row with a non-String key causes a ClassCastException, and a null key or value
     * causes a NullPointerException, when the map is built.
     */
    public Object[][] getContents() {
        return contents;
    }
    
    /**
     * Every row must hold exactly the property name followed by its description; the description
     * is built by compile-time string concatenation wherever it spans several source lines. If a
     * key appears twice, the later row overwrites the earlier one in the bundle's map, so a new
     * row should use a name not already in the table. The order of rows does not matter for
     * lookup. The field is package-visible and not final, so code in the same package could
     * replace or change it; any such change takes effect only if it happens before the bundle's
     * first lookup.
     */
    static Object[][] contents = {
        // Web module stuff

        {"oracle.j2ee.filter.on.dispatch", 
         "Controls whether filter mappings are used on servlet dispatch."},

        {"oracle.j2ee.dont.use.memory.archive", 
         "Used to suppress use of memory-based jar/zip files."},

        {"oracle.j2ee.http.socket.timeout",
         "Used to define the socket timeout."},

        {"oracle.j2ee.http.socket.linger", 
         "Used to define the socket linger."},

        {"http.request.debug",
         "Used to gate whether to dump http traffic to console"},

        {"http.response.httponly",
         "Used to prevent cross-site scripting attack"},

        {"oracle.oc4j.ajp.packet.size",
         "Defines the max ajp packet size"},
        
        {"ajp.io.debug",
         "Used to gate whether to dump ajp debug information to the console"},

        {"ajp.tcpnodelay", 
         "Used to define the ajp tcp nodelay socket command"},

        {"ajp.keepalive", 
         "Used to define the ajp tcp keep alive socket command"},
        
        {"ajp.sotimeout",
         "Used to define the ajp tcp socket timeout length. A value of zero is no limit."},

        {"ajp.use.unparsed.uri", 
         "Controls whether the unparsed uri passed in from the mod_oc4j side channel is used " +
         "in getRequestURI"},
        
        {"ajp.use.virgin.uri",
         "Controls whether the unparsed virgin uri (or the original uri coming from the client) " +
         "passed in from the mod_oc4j side channel is used in getRequestURI when " +
         "rewrite rule is enabled."},
        
        {"ajp.use.servername", 
         "Controls whether ServerName as defined in OHS config will be used. " +
         "Defaults to false."},

        {"ajp.debug",
         "Used to gate whether to dump ajp debug information to the console"},
        
        {"ajp.connection.listener.state",
         "Used to determine the state of the AJP Connection Listener (i.e. up, down or undefined) "},
        
        {"oracle.ajptunnel.debug",
         "Used to gate whether to dump ajp tunnel servlet debug information to the console"},
        
        {"http.cluster.debug",
         "Used to gate whether to dump cluster debug information to the console"},

        {"oc4j.cluster.startupTimeout",
         "The duration in milliseconds the server will wait for session data. " +
         "If no sessions are received, it starts without session data."},

        {"http.server.header.version",
         "Gates whether to allow header version to be parsed"},

        {"http.method.trace.allow",
         "Gates whether to allow the TRACE method in the http request object"},

        {"http.file.dont.collapse",
         "No description yet"},

        {"http.session.debug",
         "Used to gate whether to dump http session traffic to console"},
        
        {"oc4j.developer.useCTSPathInfo",
         "Used to gate whether when doing servlet 1.3 compliant mapping or earlier versions " +
         "of servlet mapping. A value of true means use 1.3 servlet mapping rules"},
        
        {"oracle.authorization.share", 
         "Gates whether to allow authorized users to reuse their authorization across " +
         "applications that have the 'shared' attribute set"},

        {"http.single.threaded", 
         "Gates whether the HTTP connection listener is single threaded"},

        {"http.handler.cache",
         "Puts a cap on the max number of HTTP handlers that can be cached"},

        {"http.servletdispatcher.cache",
         "Puts a cap on the max number of servlet dispatchersthat can be cached"},

        {"http.error.debug", 
         "Gates whether to dump HTTP exceptions to the console"},

        {"http.send.etag", 
         "Gates wheter to add the ETag header to the response object"},

        {"debug.corruptbinary",
         "Gates whether to attempt to write a JSPPage compilation out to system if there is a " +
         "VerifyError"},

        {"jsp.reuse.tags", 
         "Gates whether to reuse JSP Tags"},

        {"tag.library.loading.debug",
         "Gates whether to dump exceptions while attempting to load the tag library"},

        {"http.server.header",
         "Bytestring version of http.server.header.version"},

        {"oc4j.breakpoint.requestURI", 
         "Used for setting breakpoints during the processing of this specific request URI - " +
         "this is intended for doing remote debugging"},

        {"oc4j.breakpoint.queryString",
         "Used in conjunction with oc4j.breakpoint.requestURI. This can be used to only hit " +
         "the breakpoints when this specific request URI query string is present"},

        {"oc4j.secure.scheme", 
         "Used to change the scheme name for secure connections"},

        {"debug.http.contentLength",
         "Used to turn on diagnostic messages when setting the content length of the responce " +
         "object."},
        {"http.redirect.debug", 
         "Used to print diagnositc messages when redirecting a response"},
        
        {"oracle.oc4j.http.packet.size",
         "Defines the max http packet size"},
        
        {"oc4j.cookie.overridePath",
         "The property key to use when the path for cookie should be set to a fixed string. When not set, " +
         "it means that the application context path is used as the cookie path."},
        
        {"http.singlethreaded.maxsize", 
         "If the server is running in single threaded mode, this set the max size allowed in a " +
         "file to be returned in the response"},

        {"native.user", "No Description available"},

        {"oc4j.cluster.islandid.classic",
         "Sets the cluster island id to classic mode"},

        {"island",
         "Sets the island ID"},

        {"mcastport",
         "Override the value of clusteringPort if multicast port system property is not empty"},

        {"mcasthost",
         "Override the value of clusteringAddress if multicast address system property is not empty"},

        {"multicast.debug",
         "Gates whether to dump diagnostic information about multicast"},
        
        {"oc4j.multicast.bindInterface",
         "NMI - For machines with multiple interfaces"},
        
        {"http.virtualdirectory.debug",
         "Gates diagnostic information on virtual directories"},

        {"cache.control.attribute",
         "Gates whether to output the header Cache-Control to the AJP response object"},

        {"http.tunnel.path",
          "NMI - for RMI - allows user to set the servlet"},

        {"http.proxyHost",
         "NMI - for RMI"},
        
        {"tunneling.shortcut",
          "NMI - for RMI"},
        
        {"OPMN",
         "Used to detect if we are running in the IAS environment."},
        
        {"FORCE_CHECK_FOR_UPDATES",
         "Allow checkForUpdates to be called even in IAS environment"},

        {"ejb.assert",
         "NMI - used in compiled ejbs"},

        {"KeepDeployedFiles",
         "Gates wether to remove deployed application files manually when undeployment fails"},

        {"oc4j.jmx.security.proxy.off", 
         "NMI - gates whether to use OC4J's internal MBeanServer"},

        {"oc4j.jmx.debug", 
         "Gates whether to dump diagnostic information about jmx processing"},

        {"oracle.oc4j.jmx.internal.connection.protocol",
         "NMI - specifies the policy to use when acquiring internal JMX connections. " +
         "Possible values are RMIS (always use secure connection), RMI (always use unsecure " +
         "connection), RMIS_RMI (use secure connection if available, otherwise use " +
         "unsecure connection), RMI_RMIS (use unsecure connection if available otherwise " +
         "use secure connection)"},

        {"oracle.j2ee.container.name",
         "The name of the j2ee container"},

        {"build.compiler.inProcess",
         "Set to true if the compiler is to be run in process"},
        
        {"build.debug",
         "Gates whether to dump diagnostic information about java class compilation in oc4j"},
                
        {"build.compiler",
         "The name of the java compiler"},
        
        {"build.compiler.dir",
         "The path of the java compiler"},
        
        {"build.compiler.encoding",
         "The encoding string to pass to the compiler. Specify the source file encoding name, " +
         "such as UTF-8/EUCJIS/SJIX. If encoding is not specified, the platform default " +
         "converter is used"},
        
        {"build.compiler.options",
         "All extra options available to the external compiler "},
        
        {"DoNotReGenerateWrapperCode",
         "skips re-generation of wrapper code if that flag is true"},
        
        {"build.profile",
         "profile ejb/jsp generated file compilation if that flag is true"},
        
        {"LazyBinaries",
         "NMI - We do not really need to load hundreds of object in memory"},
          
        {"KeepWrapperCode",
         "Formats wrapper code with pretty printing if set to true. Also adds -g to javac commands " +
         "so that the compiler generates all debugging info"},
          
        {"WrapperCodeDir", 
         "Specifies where the wrapper codes should be stored. By default, all wrappers are saved " +
         "into deployment-directory folder defined in server.xml"},
          
        {"jdbc.debug",
         "Gates to log extra diagnostic information when executing JDBC methods"},
          
        {"transaction.debug",
         "Gates whether to dump diagnostic information when working with transactions"},
        
        {"debugBatch",
         "Gates whether to dump diagnostic information when sending Batch statements to the Database"},
        {"cacheManager.debug",
         "Gates whether to dump diagnostic information about the EJB cache manager"},
        
        {"cacheManager.debug.level",
         "Sets the level of information that will be present when cacheManager.debug is set to true"},
        
        {"cacheManager.clearing.min",
         "NMI - Sets the minimum interval for the cache manager to clear"},
        
        {"DBEntityDebug",
         "Gates whether to dump diagnostic information about Database Entity access. The " +
         "same information will be relayed by setting transaction.debug to true"},
        
        {"DBEntityHomeDebug",
         "Gates whether to dump diagnostic information about DBEntityEJBHome"},
        
        {"DBEntityObjectDebug",
         "Gates whether to dump diagnostic information from the DBEntityEJBObject class"},

        {"ws.debug",
         "NMI - Gates whether to dump time diagnostic information about WS deployment."},
        
        {"ejbdeploy.batch",
         "Deploy EJB modules in batch(de-supported in 10.1.3)"},
        
        {"ejbdeploy.singlethread",
         "NMI - only used in EJBContainer.destory()"},
        
        {"oracle.arraylist.deepCopy",
         "If true then EJB internal array lists will duplicated using a deep copy"},
        
        {"oracle.vector.deepCopy",
         "IF true then EJB internal vectors will be duplicated using a deep copy"},
        
        {"ejb.sfsb.init.id",
         "Define the default currentid variable in the System properties"},
          
        {"iiop.debug",
         "Gates whether to dump diagnostic information about iiop processing"},
        
        {"KeepIIOPCode",
         "Gates whether to delete the iiop generated code"},
        
        {"GenerateIIOP",
         "Gates wheter to generate the IIOP code - which basically gates whether IIOP is enabled"},
        
        {"iiop.verbose",
         "Gates whether to dump extra information about the IIOP process"},
        
        {"DebugIIOPWrapperCode",
         "Gates whether to dump extra information about the IIOP Wrapper Code"},
        
        {"ejbql.trace",
         "Gates whether to dump extra information about tracing the ejbql call"},
        
        {"DefineColumnType",
         "This flag will disable define column type generation in the wrapper code"},
        
        {"disable.ejbql",
         "This flag will disable ejbql processing"},
        
        {"ejb3",
         "Enables EJB 3.0 preview features"},
        
        {"associateUsingThirdTable",
         "NMI - transitional should be false by default"},
        
        {"oc4j.tools.jar.path",
         "NMI - probably not defined here"},
        
        {"oracle.j2ee.home",
         "The home directory for oc4j"},
        
        { "j2ee.home.dir",
          "The home directory for j2ee"},
        
        {"oracle.ons.oraclehome",
         "NMI - probably not defined here"},
        
        {"oracle.ons.oracleconfighome",
         "NMI - probably not defined here"},
        
        {"oracle.home",
         "NMI - probably not defined here"},

        {"oracle.oc4j.localhome",
         "NMI - probably not defined here"},
        
        {"ejbql.debug.PMDeployerImpl",
         "Gates whether to dump extra diagnostic information when processing CMP EntityBean descriptors"},
        
        {"ejbql.debug.PMDeployerImplGetNames",
         "NMI - no idea"},
        
        {"ejbql.debug.SQLGenerator",
         "Gates whether to dump extra diagnostic information when generating SQL commands"},
        
        {"ejbql.debug.SQLGenerator.inout",
         "Gates whether to dump extra diagnostic information when NMI?"},

        {"ejbql.debug.PersistenceDescriptor",
         "Gates whether to dump extra diagnostic information when processing the persistent state" +
         "for EJB2.0 CMP EntityBeans and Join Objects"},

        
        {"ejb.debug.state",
         "Gates whether to dump extra diagnostic information when changing the state of EJBs"},
        
        {"jms.debug",
         "Gates whether to dump extra diagnostic information from JMS"},
        
        {"port.jms", 
         "Sets the port for the JMS listener"},

        {"oracle.jms.j2eeCompliant",
         "Make OJMS to be j2ee compliant and to pass CTS test suite"},

        {"oracle.oc4j.security.jacc",
         "Sets whether oc4j should use a JACC based mechanism. When set to false all methods " +
         "in this class throw a RuntimeException"},

        {"ssl.provider",
         "The class name of the SSL provider. By default the provider is " +
         "com.sun.net.ssl.internal.ssl.Provider"},
        
        {"checkForUpdates",
         "checkForUpdates=[all|none|adminClientOnly]"},

        {"FORCE_AUTO_DEPLOYMENT",
         "Allow auto-deployment even in IAS environment"},
        
        {"ejb.cluster.debug",
         "Gates whether to dump extra diagnostic information for EJB clusters"},
        
        {"SQLLog",
         "When it's true, all SQL Statememt will be patch to the SQLException"},

        {"oneToOneJoin",
         "When it's true, one to one join is available for inner or outer. This tag is added to " +
         "bypass CTS for early version of 90401"},

        {"jca.connection.debug",
         "Gates whether to dump extra diagnostic information for JCA connections"},

        {"USE_JAAS",
         "Gates whether to use JAAS"},

        {"subject.propagation",
         "Gates whether to propagate subject from client to server during ormi.  Used in conjunction " +
         "with jaas-mode."},
        
        {"lookupOnDemand",
         "NMI - If true, EJBRefernceEntries are not looked up until they are used?"},
        
        {"ApplicationServerDebug",
         "Gates whether to dump extra diagnostic information for the application server. " +
         "This flag is used widely"},
        
        {"NativeJDBCDebug",
         "If true, oc4j adds a log writer to the java.sql.DriverManager" },
        
        {"oracle.ias.jcache",
         "If true, oc4j enables the java cache" },

        {"oracle.oc4j.jacc.repository",
         "The location for the oc4j jacc repository" },

        {"oracle.oc4j.jacc.provider.jar",
         "The name of the jacc provider jar file" },
        
        {"oracle.skiphooks",
         "Allow shutdown hooks to be skipped mostly for jdk 1.2 development" },

        {"oracle.oc4j.security.level",
         "Sets the security level oc4j should run in (low,medium,high). Note: this is not " +
         "the same as using a security manager." },

        {"oracle.oc4j.security.manager.printing",
         "Used to turn on a printing security manager - NMI (should be a boolean it seems)" },

        {"oracle.oc4j.security.manager.printing.file",
         "Sets the log file for the security manager"},

        {"oracle.dms.sensors",
         "This sets the level of dms metric gathering.  It must be set to an integer or 'none', " +
         "'normal', or 'heavy'"},

        {"oracle.dms.console.DMSConsole",
         "This sets the class name of the dms console"},
        
        {"oracle.dms.transtrace.ecidenabled", 
         "Gates whether the ECID tracing number is enabled"},
          
        {"initialBeanSize",
         "NMI - might be EJB flag"},
        
        {"oracle.opmn.routingid",
         "NMI - OPMN routing id"},
        
        {"oracle.oc4j.instancename",
         "Oc4j instance name"},
        
        {"oracle.oc4j.groupname",
         "Oc4j group name"},
        
        {"oracle.oc4j.islandname",
         "The OC4J island name. This should be set by OPMN."},
        
        {"oracle.ons.uid",
         "The oracle name server unique id"},
        
        {"opmnPingInterval",
         "The amount of time that oc4j wait before pinging opmn"},
          
        {"oracle.ons.indexid",
         "NMI- The index ID for ons"},
        
        {"oracle.ons.clustername",
         "NMI = the cluster name for ons"},
        
        {"oracle.ons.instancename",
         "NMI - the instnace name for ons"},
        
        {"findByPrimaryKey.noLazyLoading",
         "When it's true, all the findByPrimaryKey will load data from the database if possible"},
        
        {"customFinderMethod.noLazyLoading",
         "When it's true, all the non-findByPrimaryKey finders will load data from the database if " +
         "possible"},
        
        {"ejb.debug.verbose",
         "Gates whether to dump verbose debug information for EJBs"},
        
        {"AllowZeroInPK",
         "The default is true because most databases including Oracle's accept 0 as PK. We only " +
         "included this flag anyway for all other databases that don't accept 0 as PK"},
          
               
        {"oracle.aurora.jem.scheduling.threads", "NMI!"},
        
        {"oc4j.userThreads",
         "NMI - Begin BUG 205436, something to do with ThreadLocal"},
        
        {"oc4j.developer.lazySecureRandomCreation",
         "If true, the secure random initial seed will not be generated until it is first used. " +
         "Otherwise, it is created on oc4j startup, when the seed generation will be much faster."},
        
        {"oracle.cts.useCtsFlags",
         "Sets internal properties so that cts 1.3 will pass"},
        
        {"fatal.error.exit",
         "If set, OC4J will automatically exit when encountering a fatal error"},
        
        {"thread.monitor.debug",
         "Gates whether to dump extra diagnostic information for the thread moniter."},
        
        {"force.redeployment",
         "NMI - if set, always forces redeployment (vs. what?)"},
        
          // RMI Related Properties

        {"rmi.alt.marshall.debug", 
         "NMI - Gates whether to display bytes to object convertion information"},
        
        {"rmi.alt.marshall", 
         "NMI - Gates whether to use alternate convertion"},
        
        {"rmi.verbose", 
         "Gates whether to display extra information to the console while performation RMI processing"},
        
        {"rmi.debug", 
         "Gates whether to display debug information for RMI processing"},
          
        {"rmi.disablePropagation",
         "Specifies whether context propagation is disabled "},
        
        {"rmi.client.connection.timeout",
         "Sets the RMI connection timeout"},
        
        {"rmi.client.recovery.timeout",
         "Sets the RMI connection recovery timeout"},
        
        {"rmi.ssl.allowoverride", 
         "enable JSSE system properties on RMI. When specifying rmi.ssl.allowoverride=false, " +
         "JSSE system properties (e.g., -Djavax.net.ssl.keyStoreLocation) doesn't affect rmis configuration."},
        
        {"rmi.plaintext.passwords", 
         "Specifies whether plain password authentication is enabled"},
        
        {"port.rmi",
         "Sets the RMI port"},

        {"port.rmis",
         "Sets the RMI secure port"},

          {"keyexch.bitlen",
           "Override value for the bit length used during key exchange operations (512 or 1024)"},
          {"encryption.alg",
           "Override value for the encryption algorithm used during encryption for rmi credentials " +
           "(default is DES)"},
        

        // OPMN related Propery

        {"opmn.query.debug",
         "Gates whether to dump extra diagnostic information for the OPMN query"},
        
        {"container.profile",
         "Gates whether to output profiling information about the container"},

        {"AssociateUserToThread",
         "Associates User (username and credential) to current thread when creating a JNDI context"},

        // Security Related Properties

        {"PolicyParserDebug", 
         "Gates wether to dump extra diagnostic information for the PolicyParser"},

        {"oracle.oc4j.security.usedoprivileged",
         "NMI - Gates wether to use do privileged wrappers for calls in oc4j" },

        {"oracle.oc4j.security.usermanager.mixed",
         "When true UserManager parent chain includes all elements, as was true prior to 9.0.4. " +
         "When false, chain only includes a single kind. " },

         {"oracle.oc4j.security.shieldUsers.enabled",
          "When true wrap Principal in BasicUserProxy object. " },

         // IIOP related property

         {"port.iiop",
          "Sets the port number for the IIOP listener. Use port.iiop1 and port.iiop2 for " +
          "dual listeners (unsecured/SSL)"},

        {"port.iiop1",
         "Sets the port number for IIOP listener1"},

        {"port.iiop2",
         "Sets the port number for IIOP listener2"},

        {"iiop.runtime.debug",
         "Gates whether to dump extra diagnostic information for IIOP"},
        
        {"INTEROP_HANDLES",
         "NMI - hack for which handle to return in colocated lookups"},

        {"connection.factory.debug",
         "Gates whether to dump extra diagnostic information for the IIOP connection factory"},
        
        
        // EJB Security Properties

        {"ejb_sec_properties_location",
         "The fully qualified path (including filename) for the ejb security properties file"},
         
        {"security.realm",
         "NMI - the security realm"},
        
        {"com.oracle.client.keyStore",
         "NMI - the name of the client keystore"},
        
        {"oc4j.iiop.keyStoreLoc",
         "The location of the keystore"},
        
        {"oc4j.iiop.keyStorePass",
         "The password for the keystore"},
        
        {"oc4j.iiop.trustStoreLoc",
         "The location on the truststore"},
        
        {"oc4j.iiop.trustStorePass",
         "The password for the truststore"},
        
        {"oc4j.iiop.enable.clientauth",
         "Gates whether to enable client authorization"},
        
        {"out.usage",
         "Gates whether to dump extra diagnositc information for the ThreadsPrintStream"},

        {"trace.contains.directory",
         "NMI - Gates whether to output information about directories in the ArchiveContext trace"},

        {"cluster.debug",
         "Gates whether to dump extra diagnositc information for the ClusterLsitener"},
        
        {"xml.validate",
         "Gates xml validation when the xml parser reads the config files"},

        {"xml.rewrite",
         "When the xml parsers finds an error, this property gates whether oc4j offers to rewrite the file"},

        {"poll.files",
         "Gates whether oc4j polls the config files looking for changes"},

        {"zip.debug",
         "Gates whether to dump extra diagnostic information for MemoryArchive processing"},

        {"container.service.interval",
         "Set default sleep interval for container services threads"},
        
        {"container.service.debug",
         "Gates whether to dump extra diagnostic information for the container services"},

        {"container.service.manager.debug",
         "Gates whether to dump extra diagnostic information for the container services manager"},

        {"timer.service.debug",
         "Gates whether to dump extra diagnostic information for the timer service"},
        
        {"cluster.thread.priority",
         "Sets the cluster thread priority"},
        
        {"cluster.failover.delay",
         "Sets the cluster failover delay time"},
        
        {"cluster.dbreplication.platform",
         "Sets the Database Platform for cluster replication"},
        
        {"cluster.dbreplication.sybase.manuallyhandletrans",
         "Sets Toplink to modify Sybase to manually handle transaction during cluster replication"},

        {"defaultBatchSize",
         "Sets default batch size for the Entity Bean Descriptor"},

        {"executor.concurrent.tasks",
         "Sets the number of concurrent tasks for the Executor Service"},

        {"DO_NOT_UNDEPLOY_PREVIOUS",
         "NMI - if true, it seems that it will deploy new files over old. Unsure"},

        {"oracle.mdb.fastUndeploy",
         "NMI - This sets the close timeout. If closeTimeout is too small, then we have " +
         "performance problems. If too high, mdb undeploys take forever. Therfore, if this " +
         "property is set to true, it sets the closeTimeout to 2. Otherwise it sets the closeTimeout 10000." },

        {"NoRMIContextCache",
         "NMI - if true, there is no RMI Context Cache"},

        {"LoadBalanceOnLookup",
         "NMI - if true, Load balance on RMI lookup"},

        {"dedicated.connection",
         "NMI - if true, oc4j uses a dedicated connection for RMI"},

        {"dedicated.rmicontext",
         "NMI - if true, oc4j uses a dedicated RMI context"},

        {"ejbtask.interval",
         "Sets the interval for ejb task invocation"},

        {"stdstream.filesize",
         "Sets maximum file size for STDOUT/STDERR output. This is "+
         "effective when -out and/or -err is set on oc4j startup."},

        {"stdstream.rotatetime",
         "Determines when STDOUT/STDERR outupt is rotated. This is "+
         "effective when -out and/or -err is set on oc4j startup."},

        {"stdstream.filenumber",
         "Sets maximum file number for STDOUT/STDERR output when it is going to be archived."},

        {"http.webdir.enable",
         "Used to gate whether to invoke a servlet by class name."},

        {"check.dynamic.charset",
         "Used to gate whether charset needs to be checked for every print on JspWriter."},

        {"http.file.allowAlias",
         "Used to gate whether to allow file alias. The possible value is true " +
         "or false, and the default value is false. Setting this property to true " +
         "can be a security risk - it is possible for clients to expose source code " +
         "of jsps and perl files in certain situations."},

        {"oracle.oc4j.http.socket.sendbuffersize",
         "Defines OC4J StandAlone listener socket send buffer size. If undefined and " +
         "http socket send buffer size is less than 16k, then default send buffer size " +
         "will be set to 16k."},

        {"oracle.oc4j.http.socket.receivebuffersize",
         "Defines OC4J StandAlone listener socket receive buffer size. If undefined " +
         "the default receive buffer size will be used."},

        {"http.response.setLocale.defaultEncoding",
         "Used to provide the default encoding for HttpServlet.setLocale() when a " +
         "mapping cannot be found."},

        {"http.sendContinueOnPost",
         "Used to gate whether to send a HTTP 100 Continue response on a POST request."},

        {"http.maxFileInfoCacheEntries",
         "Entries for file handlers."},

        {"oc4j.metric.debug",
         "Gates whether to dump extra diagnostic information for the metric collector"},

        {"oc4j.metric.initial",
         "Initial metric to return when no measurement has been made"},

        {"UseCanonicalName",
         "If set to true, then a call to the method request.getServerPort() (in standalone) " +
         "will return the value from it's configuration. This is the default behavior. " +
         "If set to false, the value parsed from the host header, which is generated from " +
         "the browser, is returned."},

        {"oc4j.formauth.redirect",
         "Gates whether oc4j does a client side redirect when a user submits authorization " +
         "credentials in a form authorization protected resrouce. If false, the resulting url " +
         "will appear in the browser as /[APP-NAME]/.../j_security_check"},

        {"oracle.useSessionIDFromCookie",
         "If set to true, oc4j will use a JSessionID passed in from the client session cookie " +
         "as the session ID for any new sessions that are generated."},

        {"http.sessionInvalidatingThreads",
         "Set the maximum number of threads to invalidate sessions."},

        {"oc4j.opmn.services.debug",
         "Gates whether oc4j prints debugs information about the services opmn configures when " +
         "starting up oc4j"},

        {"oc4j.ejb.pm.name",
         "Specify the container persistence manager name (toplink or orion)"},

        {"default.persistence.provider",
         "Specify the persistence provider name (essentials or toplink or fully qualified class name). " +
         "Default is essentials."},

        {"oc4j.autoUnpackLockCount",
         "Set the retry count to get a lock for an auto unpacked archive."},

        {"http.force.use.sessioncookie",
         "If it's true, oc4j uses session cookie as http session id. If " +
         "false, oc4j uses SSL session id as http session id (default). "},

        {"oc4j.cookie.encode",
         "When set to true, the cookie will be encoded if illegal characters are inserted into the " +
         "cookie value. Along with this, the cookie name is prepended with $OC4J_ENCODED_ to signify " +
         "that it has been encoded."},

        {"rmi.clientcontext.cache",
         "Sets the max number of RMI client contexts that can be cached."},
        
        {"rmi.min.recovery.retry.count",
         "Sets the minimum number of RMI connection recovery retry count. If clustered oc4j is used, " +
         "recovery is called more than failover locations."}
    };
}
