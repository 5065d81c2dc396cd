package com.dorbevel.server.rmi;

import static com.dorbevel.server.rmi.OrmiTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.security.TestUsers;
import com.dorbevel.security.UserJrf;
import com.dorbevel.security.UserManagerJrf;
import com.dorbevel.server.IdentityPropagationConfiguration;
import com.dorbevel.server.SubjectPropagationInterceptor;
import com.dorbevel.util.LongHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.security.auth.Subject;

import oracle.oc4j.common.CommonThreadState;
import oracle.oc4j.security.Security;
import oracle.oc4j.security.SecurityAssociation;
import oracle.oc4j.security.SecurityServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PropagationTest
{
  public interface Caller
    extends Remote
  {
    /**
     * The server thread's Subject principals, then its active and propagated users. Declares
     * IOException (as RMI allows), so a manager's RMIInterceptorException reaches the caller as is.
     */
    String who() throws IOException;
  }

  static class CallerImpl
    implements Caller
  {
    public String who()
    {
      Subject subject = Security.getSubject();
      CommonThreadState state = CommonThreadState.getCurrent();
      // Names pass through a TreeSet so the output is sorted and stable, e.g. "[alice, bob] - -";
      // a dash marks a missing Subject, active user or propagated user.
      return (subject == null ? "-" : String.valueOf(new TreeSet(names(subject)))) + " " + name(state.getActiveUser()) + " "
        + name(state.getPropagatedUser());
    }
  }

  /**
   * Serializable so it can travel inside the propagated Subject; its name is all the server
   * reports.
   */
  static class Named
    implements Principal, Serializable
  {
    private String m_name;

    Named(String name) { m_name = name; }
    public String getName() { return m_name; }
  }

  /** Fails as it is read on the other side. */
  static class Unreadable
    extends Named
  {
    Unreadable() { super("unreadable"); }
    /**
     * Throwing here lets a test show that one bad principal is skipped while its neighbours still
     * arrive.
     */
    private void readObject(ObjectInputStream in) throws IOException { throw new InvalidObjectException("unreadable"); }
  }

  private StandInOrmiServer m_server;
  private Caller m_caller;
  /**
   * Thread state of the thread that builds the test; stop clears its active user, user manager and
   * propagated subject so none carries into the next test.
   */
  private final CommonThreadState m_client = CommonThreadState.getCurrent();

  @Before
  public void start() throws Exception
  {
    // Minor 3 sets plaintext passwords, disabled propagation and alt marshalling all false.
    OrmiTesting.useVersion(3);
    m_server = OrmiTesting.startServer();
    m_server.bind("caller", new CallerImpl());
    // The server knows only alice and bob, which the carol case below relies on.
    m_server.setUserManager(TestUsers.manager(new UserJrf[] { TestUsers.user("alice", "pw"), TestUsers.user("bob", "pw") }));
  }

  @After
  public void stop() throws Exception
  {
    // System properties, the propagation configuration, SecurityServices and the client's thread
    // state all outlive this instance, so each is reset here.
    m_server.stop();
    System.clearProperty("subject.propagation");
    IdentityPropagationConfiguration.getConfiguration().setIdentityPropagationEnabled(false);
    SecurityServices.init(false);
    m_client.setActiveUser(null);
    m_client.setContextUserManager(null);
    m_client.setPropagatedSubject(null);
  }

  private String who() throws Exception
  {
    // Looked up on first use and then reused for every later who call in the same test, while the
    // settings change between calls.
    if (m_caller == null)
      m_caller = (Caller) context(m_server.getPort()).lookup("caller");
    return m_caller.who();
  }

  private static List names(Subject subject)
  {
    List names = new ArrayList();
    for (Iterator each = subject.getPrincipals().iterator(); each.hasNext(); )
      names.add(((Principal) each.next()).getName());
    return names;
  }

  private static String name(UserJrf user)
  {
    return user == null ? "-" : user.getName();
  }

  private static void setSubject(String[] names)
  {
    Subject subject = new Subject();
    for (int i = 0; i < names.length; i++)
      subject.getPrincipals().add(new Named(names[i]));
    // Sets the Subject on the client thread so the next who call carries it.
    Security.setSubject(subject, null);
  }

  @Test
  public void theCallersSubjectArrivesOnTheServerThreadFromATrustedSender() throws Exception
  {
    System.setProperty("subject.propagation", "true");
    // Trusting admin for * lets every principal through for calls that log in as admin.
    m_server.trustSender("subject.propagation", "admin", "*");
    setSubject(new String[] { "alice", "bob" });
    assertEquals("[alice, bob] - -", who());
    m_server.addUser("guest", "pw");
    Caller guests = (Caller) new RMIClientContext("ormi://127.0.0.1:" + m_server.getPort() + "/app", "guest", "pw").lookup("caller");
    // guest has no trust, so its Subject is not taken and nothing of the admin's state shows.
    assertEquals("an untrusted user's own login", "- - -", guests.who());
  }

  @Test
  public void principalsTheSenderIsNotTrustedForAreRemovedAndNoSubjectRemainsWhenPropagationIsOff() throws Exception
  {
    System.setProperty("subject.propagation", "true");
    setSubject(new String[] { "alice", "bob" });
    // Without trust, or with trust only for another sender, no principal gets through; trust for
    // admin limited to bob keeps only bob.
    assertEquals("no trust at all", "- - -", who());
    m_server.trustSender("subject.propagation", "other", "*");
    assertEquals("another sender trusted", "- - -", who());
    m_server.trustSender("subject.propagation", "admin", "bob");
    assertEquals("[bob] - -", who());
    // Turning the property off drops the Subject entirely even though the trust for bob remains.
    System.setProperty("subject.propagation", "false");
    assertEquals("- - -", who());
  }

  @Test
  public void aPrincipalThatFailsToDeserializeIsSkipped() throws Exception
  {
    System.setProperty("subject.propagation", "true");
    m_server.trustSender("subject.propagation", "admin", "*");
    Subject subject = new Subject();
    subject.getPrincipals().add(new Named("alice"));
    subject.getPrincipals().add(new Unreadable());
    subject.getPrincipals().add(new Named("bob"));
    Security.setSubject(subject, null);
    // Unreadable sits between alice and bob, and both still arrive around it.
    assertEquals("[alice, bob] - -", who());
  }

  @Test(timeout = 10000)
  public void aRequestContextThatEndsBeforeItsLastPrincipalFailsToRead() throws Exception
  {
    // Built and serialized locally; no server is involved in this test.
    Subject subject = new Subject();
    subject.getPrincipals().add(new Named("alice"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(new SubjectPropagationInterceptor.RequestContext(subject));
    out.close();
    // without the terminating null and the end of the context's data
    byte[] cut = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 2);
    try
    {
      // Reading must end in EOFException rather than wait for more data, which the 10 second
      // timeout would catch.
      new ObjectInputStream(new ByteArrayInputStream(cut)).readObject();
      fail();
    }
    catch (EOFException expected)
    {
    }
  }

  @Test
  public void theContextsOfACallThatEndsInAnExceptionAreDropped() throws Exception
  {
    RMIInterceptorManagerImpl manager = new RMIInterceptorManagerImpl();
    LongHashMap contexts = new LongHashMap();
    contexts.put(1, new ArrayList());
    // The send-exception path must remove the entry keyed by call id 1; the receive-exception path
    // below must do the same for id 2.
    manager.fireSendExceptionInterceptor(contexts, new ObjectOutputStream(new ByteArrayOutputStream()), 1, new Exception());
    assertNull("server side", contexts.get(1));
    contexts.put(2, new ArrayList());
    manager.fireReceiveExceptionInterceptor(contexts, 2, new Exception());
    assertNull("client side", contexts.get(2));
  }

  @Test
  public void theCallersUserBecomesTheServerThreadsUser() throws Exception
  {
    IdentityPropagationConfiguration.getConfiguration().setIdentityPropagationEnabled(true);
    // Identity propagation uses the same subject.propagation trust, here for alice only.
    m_server.trustSender("subject.propagation", "admin", "alice");
    m_client.setActiveUser(TestUsers.user("alice", "pw"));
    assertEquals("- alice alice", who());
    m_client.setActiveUser(TestUsers.user("bob", "pw"));
    // Switching the client to bob gives no user at all on the server, not the alice taken on the
    // previous call.
    assertEquals("bob not trusted, alice not kept", "- - -", who());
  }

  /**
   * Each case changes one condition; the last is accepted, so none before it was.
   */
  @Test
  public void anIdentityIsTakenOnlyWhenEnabledTrustedKnownAndNotAnonymous() throws Exception
  {
    m_server.trustSender("subject.propagation", "admin", "alice");
    m_client.setActiveUser(TestUsers.user("alice", "pw"));
    assertEquals("disabled", "- - -", who());
    IdentityPropagationConfiguration.getConfiguration().setIdentityPropagationEnabled(true);
    m_client.setActiveUser(TestUsers.user("bob", "pw"));
    assertEquals("not trusted for bob", "- - -", who());
    // carol is trusted now but absent from the server's user manager, so she is still refused.
    m_server.trustSender("subject.propagation", "admin", "carol");
    m_client.setActiveUser(TestUsers.user("carol", "pw"));
    assertEquals("carol unknown to the server", "- - -", who());
    // Both are proxies, and the manager proxy answers every call with alice, so the client's
    // anonymous user is that same object and compares equal by identity.
    UserJrf alice = (UserJrf) proxy(UserJrf.class, "alice");
    m_client.setActiveUser(alice);
    m_client.setContextUserManager((UserManagerJrf) proxy(UserManagerJrf.class, alice));
    assertEquals("alice is the client's anonymous user", "- - -", who());
    // Without the manager, alice is an ordinary known user and is taken.
    m_client.setContextUserManager(null);
    assertEquals("- alice alice", who());
  }

  /**
   * Answers every call with the value; equals is identity.
   */
  private static Object proxy(Class type, final Object value)
  {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] args)
      {
        return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : value;
      }
    });
  }

  @Test
  public void anInterceptorsExceptionReachesTheCallerAsTheManagersException() throws Exception
  {
    System.setProperty("subject.propagation", "true");
    m_server.trustSender("subject.propagation", "admin", "*");
    // A first call under the normal Security implementation, so the stub is already looked up and
    // cached before the implementation is swapped.
    who();
    // getSubject_ now throws; the expected message below ties this failure to the send
    // interceptor.
    SecurityAssociation.setImpl(new Security()
    {
      public Subject getSubject_()
      {
        throw new SecurityException("no reading");
      }

      protected void setSubject_(Subject subject, Longevity longevity)
      {
      }
    });
    assertRefused("Exception occurred invoking send interceptor", "no reading");

    // Reading now works but setSubject_ throws, which the expected message ties to receive
    // notifications.
    SecurityAssociation.setImpl(new Security()
    {
      public Subject getSubject_()
      {
        return new Subject();
      }

      protected void setSubject_(Subject subject, Longevity longevity)
      {
        throw new SecurityException("no setting");
      }
    });
    assertRefused("Exception occurred making interceptor receive notifications", "no setting");
  }

  /**
   * Checks both the manager's own message and that the SecurityException thrown by the swapped
   * implementation is kept as the cause.
   */
  private void assertRefused(String message, String cause) throws Exception
  {
    try
    {
      who();
      fail();
    }
    catch (RMIInterceptorException e)
    {
      assertEquals(message, e.getMessage());
      assertTrue(e.getCause() instanceof SecurityException);
      assertEquals(cause, e.getCause().getMessage());
    }
  }
}
