package com.dorbevel.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;

import oracle.j2ee.xml.XMLMessagesJrf;

import org.xml.sax.SAXException;

/**
 * Holds one process-wide configured resolver, created once from a config file or the classpath.
 */
public class EntityResolverUtil {

    private static final String ENTITY_RESOLVER_CONFIG_FILE =
        "entity-resolver-config.xml";
    
    private static final String CWD = "user.dir";
    
    private static Logger LOGGER =
        Logger.getLogger("com.dorbevel.xml.EntityResolverUtil");
    
    private static ConfiguredEntityResolverJrf m_ConfiguredEntityResolver = null;

    /**
     * Allows the next init to load the configuration again.
     */
    static synchronized void clearSingleton() {
        m_ConfiguredEntityResolver = null;    
    }
    
    /**
     * Initializes the entity resolver.
     *
     * @param configDirName Parent directory of the entity resolver file.
     * @return true if the entity resolver was created from a config file; a config file that
     *         cannot be read or parsed counts as absent, and the classpath config is used instead
     */
    public static synchronized boolean init(String configDirName) {

        boolean retVal = false;

        // Once a resolver exists, later calls reread nothing and return false, even though the
        // resolver is set.
        if (m_ConfiguredEntityResolver == null) {
    
            String entityResolverConfigFile = 
                configDirName + File.separator + ENTITY_RESOLVER_CONFIG_FILE;
    
            // Look for the entity resolver config file in the configDirName.
            // If we don't find it here, check the config directory under the working directory.
            File f = new File(entityResolverConfigFile);
    
            // Example: configDirName "cfg" reads "cfg/entity-resolver-config.xml"; otherwise
            // user.dir + "/config/entity-resolver-config.xml" is tried.
            if (f.canRead()) {
                retVal = createEntityResolver(entityResolverConfigFile);
            } else {
                entityResolverConfigFile = 
                        System.getProperty(CWD) + File.separator + "config" + File.separator + ENTITY_RESOLVER_CONFIG_FILE;
                retVal = createEntityResolver(entityResolverConfigFile);
            }    
        }
        
        // If the config file was not found, find it in the classpath.
        if (m_ConfiguredEntityResolver == null) {
            // Runs on every call while no resolver exists. A resolver loaded from the classpath
            // still leaves the return value false.
            initDefault();
        }
        
        return retVal;
    }

    /**
     * @param entityResolverConfigFile
     */
    private static boolean createEntityResolver(String entityResolverConfigFile) {
        
        boolean retVal = false;
        
        File f = new File(entityResolverConfigFile);
        if (f.canRead()) {
            ConfiguredEntityResolverJrf resolver = 
                    new ConfiguredEntityResolverJrf(entityResolverConfigFile);
            
            // The constructor swallows read and parse errors, so a null m_configFileName is the
            // only sign of failure. The singleton stays unset in that case.
            if (resolver.m_configFileName != null) {
                m_ConfiguredEntityResolver = resolver;
                retVal = true;
                XMLMessagesJrf.finerCreatedEntityResolver(entityResolverConfigFile);
            }
        }
        
        return retVal;
    }
    
    /**
     * Not synchronized. Returns null before a successful init and after clearSingleton.
     */
    public static ConfiguredEntityResolverJrf getConfiguredEntityResolver() {
        return m_ConfiguredEntityResolver;   
    }

    /**
     * Loads the entity resolver configuration from META-INF in the classpath.
     */
    public static synchronized boolean initDefault() {

        InputStream inputStream = null;
        boolean retVal = false;

        // Requires a context class loader on the calling thread; the next line dereferences it.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String resource = "META-INF/" + ENTITY_RESOLVER_CONFIG_FILE;
        // Only the first META-INF/entity-resolver-config.xml the loader finds is used.
        URL url = loader.getResource(resource);

        if (url != null) {
            try {
                inputStream = url.openStream();
                if (inputStream != null) {
                    // The Document constructor never sets m_configFileName, so it stays null for
                    // this resolver.
                    m_ConfiguredEntityResolver = 
                            new ConfiguredEntityResolverJrf(
                                BasicEntityResolverJrf.parse(inputStream, url.toExternalForm()));
                    retVal = true;
                    XMLMessagesJrf.finerCreatedEntityResolverFromClasspath(url.toExternalForm());
                }
            }  catch (IOException e) {
                XMLMessagesJrf.configIOEInEntityResolverConfig(url, e);
            } catch (SAXException e) {
                XMLMessagesJrf.configSAXEInEntityResolverConfig(url, e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        XMLMessagesJrf.finestIOEClosingEntityResolverConfigStream(e, url);
                    }
                }
            }
        }
        
        return retVal;
    }   
}
