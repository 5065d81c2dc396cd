/*
 * Tests OC4JSSLSocketFactory and SSLUtils: factories registered and reset per category name, TLS
 * connections to a local server, the order in which SSL settings are looked up, and how a relative
 * store path is resolved. A self-signed key store, made once per class by keytool in a temporary
 * folder, serves as the server's key and as the client's trust store. Tests configure the factory
 * through system properties, and @After clears every property any test sets and calls resetAll, so
 * neither settings nor registered factories carry over between tests.
 */
package oracle.oc4j.security;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OC4JSSLSocketFactoryTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File store;
    /**
     * Must match the -storepass and -keypass given to keytool.
     */
    private static final char[] PASSWORD = "secret1".toCharArray();

    /** a key store with one self-signed key; its certificate also makes it a trust store */
    @BeforeClass
    public static void makeStore() throws Exception {
        store = new File(tmp.getRoot(), "test.jks");
        // Runs the running JDK's own keytool. Its output goes to a log file so the process cannot
        // stall on an unread pipe, and an exit code of 0 confirms that the store was written.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "JKS", "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "keytool.log")).start();
        assertEquals(0, keytool.waitFor());
    }

    @After
    public void clear() {
        for (String name : new String[] { "test.ssl.trustStore", "test.ssl.trustStorePassword", "test.ssl.storeType",
                "test.ssl.provider", "ssl.provider", "javax.net.ssl.keyStore", "j2ee.home.dir", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword" })
            System.clearProperty(name);
        OC4JSSLSocketFactory.resetAll();
    }

    /** a TLS server with the store's key that sends 42 to its one client */
    private static SSLServerSocket serveOnce() throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        // The FileInputStream is never closed; a test run only tolerates this.
        keys.load(new FileInputStream(store), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread serving = new Thread() {
            public void run() {
                try {
                    // After sending 42 the server waits for one byte, so it does not close before
                    // the client has read; the client's write(1) releases it.
                    Socket socket = server.accept();
                    socket.getOutputStream().write(42);
                    socket.getInputStream().read();
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        };
        serving.start();
        return server;
    }

    @Test
    public void createSocketCompletesAHandshakeWithATlsServer() throws Exception {
        SSLServerSocket server = serveOnce();
        System.setProperty("test.ssl.trustStore", store.getPath());
        System.setProperty("test.ssl.trustStorePassword", "secret1");
        System.setProperty("test.ssl.storeType", "JKS");
        // Passing null for the given values, the environment and the properties makes getValues
        // read the test.ssl.* system properties set just above.
        SSLUtils.Values values = SSLUtils.getValues(null, null, null, "test", SSLUtils.getDefaultValues("test"));
        OC4JSSLSocketFactory factory = OC4JSSLSocketFactory.registerSSLUtilValues("test", values);
        // Registering returns the factory that getDefault then hands out for the same category.
        assertSame(factory, OC4JSSLSocketFactory.getDefault("test"));
        SSLSocket socket = (SSLSocket) factory.createSocket(InetAddress.getByName("127.0.0.1"), server.getLocalPort());
        try {
            assertEquals(42, socket.getInputStream().read());
            assertTrue(socket.getSession().getProtocol().startsWith("TLS"));
            assertTrue(socket.getNeedClientAuth()); // the trust store turns on peer authentication
            // Releases the server thread, which is blocked reading one byte.
            socket.getOutputStream().write(1);
        } finally {
            socket.close();
            server.close();
        }
    }

    @Test
    public void withoutATrustStoreTheServerIsCheckedAgainstThePlatformTrustStore() throws Exception {
        SSLServerSocket server = serveOnce();
        // No test.ssl.* properties are set, so the server's self-signed certificate can only be
        // trusted through the standard javax.net.ssl trust store properties.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
        SSLSocket socket = (SSLSocket) OC4JSSLSocketFactory.getDefault("test")
                .createSocket(InetAddress.getByName("127.0.0.1"), server.getLocalPort());
        try {
            assertEquals(42, socket.getInputStream().read());
            // A cipher suite without "anon" means the server was authenticated by its certificate.
            assertFalse(socket.getSession().getCipherSuite().contains("anon"));
            socket.getOutputStream().write(1);
        } finally {
            socket.close();
            server.close();
        }
    }

    @Test
    public void factoriesAreRegisteredAndResetPerCategory() throws Exception {
        SSLUtils.Values values = SSLUtils.getDefaultValues("c1");
        OC4JSSLSocketFactory one = OC4JSSLSocketFactory.registerSSLUtilValues("c1", values);
        OC4JSSLSocketFactory two = OC4JSSLSocketFactory.registerSSLUtilValues("c2", values);
        assertSame(one, OC4JSSLSocketFactory.getDefault("c1"));
        // Registering null values returns null and drops the c1 registration, so getDefault("c1")
        // then returns a different factory.
        assertNull(OC4JSSLSocketFactory.registerSSLUtilValues("c1", null));
        assertNotSame(one, OC4JSSLSocketFactory.getDefault("c1"));
        assertSame(two, OC4JSSLSocketFactory.getDefault("c2"));
        // reset touches only the named category; c1 is already gone, and only c2 is reset here.
        OC4JSSLSocketFactory.reset("c2");
        assertNotSame(two, OC4JSSLSocketFactory.getDefault("c2"));
        one = OC4JSSLSocketFactory.registerSSLUtilValues("c1", values);
        // resetAll drops the registrations of every category at once.
        OC4JSSLSocketFactory.resetAll();
        assertNotSame(one, OC4JSSLSocketFactory.getDefault("c1"));
    }

    @Test
    public void valuesComeFromTheGivenEnvironmentCategoryAndDefaultsInTurn() throws Exception {
        // An empty Properties in place of the system properties finds nothing, so the values count
        // as not specified.
        assertFalse(SSLUtils.getValues(null, null, new Properties(), "test",
                SSLUtils.getDefaultValues("test")).isSpecified());

        // ssl.provider has no category prefix while test.ssl.storeType has one; both are found for
        // category "test".
        System.setProperty("ssl.provider", "DefaultProvider");
        System.setProperty("test.ssl.storeType", "CategoryType");
        SSLUtils.Values values = SSLUtils.getValues(null, null, null, "test", SSLUtils.getDefaultValues("test"));
        assertTrue(values.isSpecified());
        assertEquals("DefaultProvider", values.getProvider());
        assertEquals("CategoryType", values.getStoreType());

        Hashtable environment = new Hashtable();
        environment.put("test.ssl.storeType", "EnvironmentType");
        environment.put("test.ssl.provider", "EnvironmentProvider");
        SSLUtilValues given = new SSLUtilValues();
        given.setProperty("ssl.provider", "GivenProvider");
        // For the store type, the environment's test.ssl.storeType overrides the earlier values;
        // for the provider, the given SSLUtilValues' ssl.provider wins over the environment's
        // test.ssl.provider.
        values = SSLUtils.getValues(given, environment, null, "test", values);
        assertEquals("EnvironmentType", values.getStoreType());
        assertEquals("GivenProvider", values.getProvider());

        System.setProperty("javax.net.ssl.keyStore", "jsse.jks");
        // javax.net.ssl.keyStore is ignored unless getDefaultValues is asked, through its boolean
        // argument, to read it.
        assertNull(SSLUtils.getDefaultValues("test").getKeyStoreLocation());
        assertEquals("jsse.jks", SSLUtils.getDefaultValues("test", true).getKeyStoreLocation());
    }

    @Test
    public void aRelativeStoreIsFoundInTheConfigDirectory() throws Exception {
        // This creates home/config; j2ee.home.dir is set to home, so "relative.jks" has to be
        // looked up under its config folder.
        File config = tmp.newFolder("home", "config");
        Files.copy(store.toPath(), new File(config, "relative.jks").toPath());
        System.setProperty("j2ee.home.dir", config.getParent());
        InputStream in = OC4JSSLSocketFactory.getStoreIn("relative.jks");
        try {
            // Loading the stream with the store's password proves that it is the copied key store.
            KeyStore.getInstance("JKS").load(in, PASSWORD);
        } finally {
            in.close();
        }
    }
}
