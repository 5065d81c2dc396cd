package com.dorbevel.server.rmi;

import static com.dorbevel.server.rmi.OrmiTesting.LOOPBACK;
import static com.dorbevel.server.rmi.OrmiTesting.context;
import static com.dorbevel.server.rmi.OrmiTesting.startServer;
import static com.dorbevel.server.rmi.OrmiTesting.useVersion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.naming.AuthenticationException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import oracle.j2ee.rmi.RMIMessages;

import org.junit.Test;

public class RMILoginTest
{
  private static RMIClientConnection login(RMIClientContext context, String user, String password) throws Exception
  {
    // The context is passed both as the transport's source and as an argument of its own.
    return RMIClient.getInstance().getConnection(context.transport, user, password, context);
  }

  @Test
  public void eachSideMayUseAnyVersionAndTheLowerOneIsUsed() throws Exception
  {
    // All 16 pairs of versions; e.g. server 3 with client 1 must settle on 1.1.
    for (int server = 0; server <= 3; server++)
    {
      for (int client = 0; client <= 3; client++)
      {
        useVersion(server);
        StandInOrmiServer standIn = startServer();
        // Called again after the server has started, so the client side can run a different
        // version from the server.
        useVersion(client);
        RMIClientContext context = context(standIn.getPort());
        RMIClientConnection connection = login(context, "admin", "welcome");
        assertEquals("1." + Math.min(server, client), connection.protocol.getEffectiveProtocol());
        assertTrue(connection.getTransport().isConnected());
        // A second context to the same port with the same user must return the very same
        // connection object.
        assertSame(connection, login(context(standIn.getPort()), "admin", "welcome"));
        standIn.stop();
      }
    }
  }

  @Test
  public void version13SendsThePasswordEncrypted() throws Exception
  {
    // Only versions 2 and 3: at both the user name appears once in the client's bytes, but the
    // password appears in clear only at 2.
    for (int version = 2; version <= 3; version++)
    {
      useVersion(version);
      StandInOrmiServer server = startServer();
      OrmiTesting.Relay relay = new OrmiTesting.Relay(server.getPort());
      // The context targets the relay's port, so every client byte passes through the relay and is
      // recorded.
      login(context(relay.listener.getLocalPort()), "admin", "welcome");
      assertEquals(1, relay.count("admin"));
      assertEquals(version == 2 ? 1 : 0, relay.count("welcome"));
    }
  }

  @Test
  public void aWrongPasswordOrUnknownUserIsRefusedWithTheServersMessage() throws Exception
  {
    useVersion(3);
    final List logged = new ArrayList();
    RMIMessages.getLogger().addHandler(new Handler()
    {
      public void publish(LogRecord record)
      {
        logged.add(record.getMessage());
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    });
    StandInOrmiServer server = startServer();
    // another user's login to the same server lends a refused one nothing
    RMIClientConnection admin = login(context(server.getPort()), "admin", "welcome");
    // Each row gives the user, the password and the message key the server logs: 00004 for a wrong
    // password and 00003 for an unknown user.
    String[][] logins = { { "admin", "wrong", "J2EE RMI-00004" }, { "nobody", "welcome", "J2EE RMI-00003" } };
    for (int i = 0; i < logins.length; i++)
    {
      RMIClientContext context = context(server.getPort());
      try
      {
        login(context, logins[i][0], logins[i][1]);
        fail();
      }
      catch (AuthenticationException e)
      {
        // The client text names only the user and is the same for both rows; only the logged key
        // tells them apart.
        assertEquals("Invalid username or password for app (" + logins[i][0] + "). Authentication failed.",
                     e.getMessage());
      }
      assertEquals(logins[i][2], logged.get(i));
      // A refused login leaves its context's transport disconnected.
      assertFalse(context.transport.isConnected());
    }
    // The admin connection made before the refusals is still the one handed back.
    assertSame(admin, login(context(server.getPort()), "admin", "welcome"));
  }

  @Test
  public void aPeerThatDoesNotAnswerOrmiIsRejectedWithPortHints() throws Exception
  {
    // The peer answers with an HTTP 400 and then keeps reading, so the client gets a reply that is
    // not ORMI rather than a closed socket.
    final ServerSocket http = new ServerSocket(0, 50, LOOPBACK);
    new Thread()
    {
      public void run()
      {
        try
        {
          Socket socket = http.accept();
          socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
          socket.getInputStream().read(new byte[100]);
        }
        catch (Exception e)
        {
        }
      }
    }.start();
    try
    {
      login(context(http.getLocalPort()), "admin", "welcome");
      fail();
    }
    catch (RMILoginFailedException e)
    {
      assertEquals("Server protocol was not ORMI, if uncertain about the port your server uses for ORMI then use the default, 23791",
                   e.getMessage());
    }
  }

  @Test(timeout = 10000)
  public void theClientConnectionTimeoutBoundsReads() throws Exception
  {
    // Nothing ever calls accept or writes, so the client connects through the backlog and then
    // waits for a reply that never comes.
    ServerSocket silent = new ServerSocket(0, 50, LOOPBACK);
    System.setProperty("rmi.client.connection.timeout", "300");
    long start = System.currentTimeMillis();
    try
    {
      login(context(silent.getLocalPort()), "admin", "welcome");
      fail();
    }
    catch (SocketTimeoutException expected)
    {
      // The 300 ms timeout must end the wait well inside 5 seconds.
      assertTrue(System.currentTimeMillis() - start < 5000);
    }
    finally
    {
      // Cleared so later tests keep the default timeout.
      System.clearProperty("rmi.client.connection.timeout");
    }
  }

  @Test
  public void anOrmisLocationConnectsOverTls() throws Exception
  {
    // Each run makes a new PKCS12 store with keytool, and that one store serves as the server's
    // key store and the client's trust store.
    File store = new File(System.getProperty("java.io.tmpdir"), "ormi-test-" + System.nanoTime() + ".store");
    Process keytool = new ProcessBuilder(new String[] {
      System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
      "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
      "-storepass", "secret", "-keypass", "secret" }).inheritIO().start();
    assertEquals(0, keytool.waitFor());
    store.deleteOnExit();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream(store), "secret".toCharArray());
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "secret".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    // Both properties point the client at the store that holds the server's own key.
    System.setProperty("ssl.trustStore", store.getPath());
    System.setProperty("ssl.trustStorePassword", "secret");

    useVersion(3);
    // The TLS server socket replaces the plain one; startServer still adds the admin user.
    StandInOrmiServer server = startServer(tls.getServerSocketFactory().createServerSocket(0, 50, LOOPBACK));
    RMIClientContext context = new RMIClientContext("ormis://127.0.0.1:" + server.getPort() + "/app", "admin", "welcome");
    assertEquals("SSL socket", login(context, "admin", "welcome").getTransport().getConnectionType());
  }
}
