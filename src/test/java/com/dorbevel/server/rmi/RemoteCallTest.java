/*
 * Exercises client proxies looked up through RMIClientContext against a StandInOrmiServer
 * listening on the loopback address, with a ProbeImpl bound as "probe" by startServer. Each test
 * first picks a protocol version with useVersion, then starts a server, looks up a proxy and
 * checks the outcome of its calls: primitive and object marshalling, exceptions thrown by the
 * server object, sending a method in full only once, interceptor contexts, releasing exports, and
 * recovery after a restart. The chosen version, system properties and the interceptors on the
 * RMIClient singleton are shared by the whole process. For that reason each test sets its own
 * version, and the interceptor test unregisters its client interceptor when it finishes.
 */
package com.dorbevel.server.rmi;

import static com.dorbevel.server.rmi.OrmiTesting.LOOPBACK;
import static com.dorbevel.server.rmi.OrmiTesting.context;
import static com.dorbevel.server.rmi.OrmiTesting.useVersion;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.reflect.UndeclaredExceptionTypeException;

import java.io.IOException;
import java.io.NotSerializableException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.naming.NameNotFoundException;

import org.junit.Test;

public class RemoteCallTest
{
  static
  {
    // Set once when the class loads, so the property is in place before any test performs the
    // first lookup or the first recovery.
    System.setProperty("rmi.client.recovery.timeout", "10000");
  }

  /**
   * Probe has one negate overload per primitive type, plus upper for char, so each primitive kind
   * travels both as an argument and as a result.
   */
  public interface Probe
    extends Remote
  {
    String join(String s, int i, long l, double d, float f, short sh, byte b, char c, boolean z) throws RemoteException;
    boolean negate(boolean z) throws RemoteException;
    byte negate(byte b) throws RemoteException;
    char upper(char c) throws RemoteException;
    short negate(short s) throws RemoteException;
    int sum(int[] values) throws RemoteException;
    long negate(long l) throws RemoteException;
    float negate(float f) throws RemoteException;
    double negate(double d) throws RemoteException;
    Object reverse(Object list) throws RemoteException;
    void remember(String text) throws RemoteException;
    String recall() throws RemoteException;
    void fail(String message) throws RemoteException;
  }

  static class ProbeImpl
    implements Probe
  {
    /**
     * State kept between calls on one exported object; a freshly bound ProbeImpl answers recall
     * with "nothing", which lets the recovery test tell a new server object from the old one.
     */
    private String m_text = "nothing";

    public String join(String s, int i, long l, double d, float f, short sh, byte b, char c, boolean z)
    {
      // The result is plain concatenation in argument order, for example
      // "a",1,2345,0.5,6.5f,7,-8,'9',true gives "a"+"1"+"2345"+"0.5"+"6.5"+"7"+"-8"+"9"+"true".
      return s + i + l + d + f + sh + b + c + z;
    }

    public boolean negate(boolean z) { return !z; }
    public byte negate(byte b) { return (byte) -b; }
    public char upper(char c) { return Character.toUpperCase(c); }
    public short negate(short s) { return (short) -s; }
    public int sum(int[] values) { int sum = 0; for (int i = 0; i < values.length; i++) sum += values[i]; return sum; }
    public long negate(long l) { return -l; }
    public float negate(float f) { return -f; }
    public double negate(double d) { return -d; }
    /**
     * Copies the argument into a new ArrayList before reversing, so the caller's list is never
     * modified; the cast means a non-List argument that reaches this method fails here.
     */
    public Object reverse(Object list) { List reversed = new ArrayList((List) list); Collections.reverse(reversed); return reversed; }
    public void remember(String text) { m_text = text; }
    public String recall() { return m_text; }
    /**
     * IllegalStateException is unchecked and undeclared, and the tests expect it to reach the
     * client with its original type and message.
     */
    public void fail(String message) { throw new IllegalStateException(message); }
  }

  /**
   * Port 0 lets the system choose a free port. SO_REUSEADDR is set before bind so that a restart
   * on the same port right after stop can bind again. Each call binds a new ProbeImpl, so
   * remembered text does not survive a restart.
   */
  private static StandInOrmiServer startServer(int port) throws IOException
  {
    ServerSocket socket = new ServerSocket();
    socket.setReuseAddress(true);
    socket.bind(new InetSocketAddress(LOOPBACK, port));
    StandInOrmiServer server = OrmiTesting.startServer(socket);
    server.bind("probe", new ProbeImpl());
    return server;
  }

  @Test
  public void aLookedUpProxyRunsItsCallsOnTheServerUnderEachVersion() throws Exception
  {
    // Every version from 0 to 3 gets its own server and context; the server is stopped at the end
    // of each pass, so the next pass starts clean.
    for (int version = 0; version <= 3; version++)
    {
      useVersion(version);
      StandInOrmiServer server = startServer(0);
      RMIClientContext context = context(server.getPort());
      Probe probe = (Probe) context.lookup("probe");
      assertTrue(((DorbevelRemote) probe).getInvocationHandler() instanceof RecoverableRemoteInvocationHandler);
      assertEquals("a123450.56.57-89true", probe.join("a", 1, 2345L, 0.5, 6.5f, (short) 7, (byte) -8, '9', true));
      assertEquals(false, probe.negate(true));
      assertEquals((byte) -3, probe.negate((byte) 3));
      assertEquals('Q', probe.upper('q'));
      assertEquals((short) -300, probe.negate((short) 300));
      assertEquals(6, probe.sum(new int[] { 1, 2, 3 }));
      // 1L << 40 lies outside int range, so a long cut down to 32 bits on the way would fail this
      // check.
      assertEquals(-1L << 40, probe.negate(1L << 40));
      assertEquals(-1.5f, probe.negate(1.5f), 0f);
      assertEquals(-2.25, probe.negate(2.25), 0.0);
      assertEquals(Arrays.asList(new Object[] { "c", "b", "a" }), probe.reverse(Arrays.asList(new Object[] { "a", "b", "c" })));
      probe.remember("kept");
      assertEquals("kept", probe.recall());
      // A null argument and a null result must both pass through unchanged.
      probe.remember(null);
      assertNull(probe.recall());
      try
      {
        probe.fail("refused");
        // This line is reached only when no exception arrives, and it makes the test fail.
        fail();
      }
      catch (IllegalStateException e)
      {
        assertEquals("refused", e.getMessage());
      }
      try
      {
        // Looking up a name the server never bound must end in NameNotFoundException, not a null
        // proxy.
        context.lookup("unbound");
        fail();
      }
      catch (NameNotFoundException expected)
      {
      }
      server.stop();
    }
  }

  /**
   * The Relay forwards traffic between client and server and counts occurrences of "remember".
   * There are two remember calls but a count of 1, so the name travels only on the first call and
   * the second one refers to the method by id.
   */
  @Test
  public void aMethodIsSentInFullOnceAndByIdAfter() throws Exception
  {
    useVersion(3);
    StandInOrmiServer server = startServer(0);
    OrmiTesting.Relay relay = new OrmiTesting.Relay(server.getPort());
    Probe probe = (Probe) context(relay.listener.getLocalPort()).lookup("probe");
    probe.remember("one");
    probe.remember("two");
    assertEquals("two", probe.recall());
    assertEquals(1, relay.count("remember"));
  }

  /**
   * Records the contexts it receives; sends a numbered request context and a reply context.
   */
  static class Recorder
    implements RMIInterceptor
  {
    /**
     * Collects, in arrival order, the contexts that reach this interceptor and the class names of
     * exceptions it receives.
     */
    List received = new ArrayList();
    private int m_sent;

    public boolean isInterested(int command) { return RMIConnection.isMethodLookupBindOrInvocationCommand(command); }
    public int getIdentifier() { return 77; }
    /**
     * Pre-increment numbers requests from 1, so the first request carries "request 1".
     */
    public Object processSendRequest() { return "request " + ++m_sent; }
    public void processReceiveRequest(Object context, RMIInterceptorContext metaContext) { received.add(context); }
    public Object processSendReply() { return "reply"; }
    public void processReceiveReply(Object context) { received.add(context); }
    public void receiveException(Throwable th) { received.add(th.getClass().getName()); }
    public void sendException(Throwable th) { }
  }

  /**
   * The client Recorder is registered on the RMIClient singleton before the lookup, so the lookup,
   * remember and fail calls give three requests in that order. The finally block removes it so
   * later tests do not carry it.
   */
  @Test
  public void interceptorsRegisteredWithTheClientRunOnEachRequest() throws Exception
  {
    Recorder client = new Recorder();
    Recorder server = new Recorder();
    RMIClient.getInstance().interceptorManager.registerInterceptor(client);
    try
    {
      useVersion(3);
      StandInOrmiServer standIn = startServer(0);
      standIn.interceptors.registerInterceptor(server);
      Probe probe = (Probe) context(standIn.getPort()).lookup("probe");
      probe.remember("x");
      try
      {
        probe.fail("no");
      }
      catch (IllegalStateException expected)
      {
      }
      assertEquals(Arrays.asList(new Object[] { "request 1", "request 2", "request 3" }), server.received);
      // The first two calls come back with the server's reply context. The failing call comes back
      // as an exception, which the client Recorder logs by class name.
      assertEquals(Arrays.asList(new Object[] { "reply", "reply", IllegalStateException.class.getName() }), client.received);
    }
    finally
    {
      RMIClient.getInstance().interceptorManager.getRegisteredInterceptors().remove(client);
    }
  }

  /**
   * Calling finalize directly stands for the handler being collected. The server's exports should
   * then fall from one to empty.
   */
  @Test
  public void releasingAProxysObjectTellsTheServer() throws Exception
  {
    useVersion(0);
    StandInOrmiServer server = startServer(0);
    Probe probe = (Probe) context(server.getPort()).lookup("probe");
    assertEquals(1, server.exports.size());
    ((DorbevelRemote) probe).getInvocationHandler().finalize();
    // The release reaches the server without the test waiting for it, so the loop polls for up to
    // 100 × 50 ms = 5 s before the final check.
    for (int i = 0; i < 100 && !server.exports.isEmpty(); i++)
      Thread.sleep(50);
    assertTrue(server.exports.isEmpty());
  }

  @Test
  public void aCallRecoversThroughAFreshObjectAfterTheServerRestarts() throws Exception
  {
    useVersion(3);
    StandInOrmiServer server = startServer(0);
    int port = server.getPort();
    Probe probe = (Probe) context(port).lookup("probe");
    RemoteInvocationHandler first = ((DorbevelRemote) probe).getInvocationHandler();
    probe.remember("before");
    // The restart reuses the port, so the proxy's address stays valid while the object behind it
    // is new.
    server.stop();
    startServer(port);
    // "nothing" rather than "before" shows that the recovered call ran on the new ProbeImpl bound
    // by startServer.
    assertEquals("nothing", probe.recall());
    assertNotSame(first, ((DorbevelRemote) probe).getInvocationHandler());
  }

  @Test
  public void aRequestThatCannotBeWrittenFailsAloneFromVersion12() throws Exception
  {
    useVersion(2);
    StandInOrmiServer server = startServer(0);
    RMIClientContext context = context(server.getPort());
    Probe probe = (Probe) context.lookup("probe");
    // A second proxy from the same context, used to check that the first proxy's failed write
    // leaves the shared connection usable.
    Probe other = (Probe) context.lookup("probe");
    RemoteInvocationHandler handler = ((DorbevelRemote) other).getInvocationHandler();
    try
    {
      // A plain Object cannot be serialized, so the call fails on the client side while writing
      // the request; the client reports it as UndeclaredExceptionTypeException with
      // NotSerializableException as the cause.
      probe.reverse(new Object());
      fail();
    }
    catch (UndeclaredExceptionTypeException e)
    {
      assertTrue(e.getCause() instanceof NotSerializableException);
    }
    assertEquals("nothing", other.recall());
    // The same handler means no recovery took place for the other proxy.
    assertSame(handler, ((DorbevelRemote) other).getInvocationHandler());
    // the unsent method is sent in full again
    assertEquals(Arrays.asList(new Object[] { "b", "a" }), probe.reverse(Arrays.asList(new Object[] { "a", "b" })));
  }

  public interface Restarter
    extends Remote
  {
    void restart() throws RemoteException;
  }

  @Test
  public void aCallThatFailsAgainAfterRecoveryEndsWithTheFirstFailure() throws Exception
  {
    useVersion(2);
    // The one-element array lets the anonymous Restarter replace the server reference, since it
    // can only capture final locals.
    final StandInOrmiServer[] server = { startServer(0) };
    final int port = server[0].getPort();
    // restart stops the server it runs on, starts a new one on the same port and binds itself
    // there again. The call under way therefore loses its connection, the recovered retry restarts
    // the server once more and fails the same way, and the second failure ends recovery.
    server[0].bind("restarter", new Restarter()
    {
      public void restart() throws RemoteException
      {
        try
        {
          server[0].stop();
          server[0] = startServer(port);
          server[0].bind("restarter", this);
        }
        catch (Exception e)
        {
          throw new RemoteException("No restart", e);
        }
      }
    });
    Restarter restarter = (Restarter) context(port).lookup("restarter");
    try
    {
      restarter.restart();
      fail();
    }
    catch (RMIRecoveryFailureException e)
    {
      // The cause is the connection loss from the first attempt, and it has no previous exception
      // linked to it.
      RMIConnectionException cause = (RMIConnectionException) e.getCause();
      // The actual message is passed as the assertion text so that a mismatch shows it.
      assertTrue(cause.getMessage(), cause.getMessage().startsWith("Lost connection to /127.0.0.1:" + port));
      assertNull(cause.getPreviousException());
    }
  }
}
