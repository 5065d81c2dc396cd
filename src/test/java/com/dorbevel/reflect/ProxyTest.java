/*
 * Tests this package's own Proxy and InvocationHandler, which add handler switching and cache
 * cleanup. Proxy instances route interface and Object methods to a handler, box arguments, unbox
 * return values, and pass or wrap thrown exceptions. The tests also check how proxy classes are
 * built for several interfaces and cached per class loader, including clearing those caches and
 * letting an unused loader be collected. Recorder is the shared handler: a test sets its result
 * before a call, then reads back the recorded call text and Method.
 */
package com.dorbevel.reflect;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProxyTest
{
  /**
   * Calc covers every primitive return type, plus void, an array and a method declaring
   * IOException, so each conversion path is reached.
   */
  public interface Calc
  {
    int add(int a, long b, double c, float d, byte e, short f, char g, boolean h);
    void run();
    long l();
    double d();
    float f();
    byte b();
    short s();
    char c();
    boolean z();
    String[] names();
    Object call(String what) throws IOException;
  }

  /**
   * Named shares run with Calc to check de-duplication, while OtherNamed declares name with a
   * different return type to force a conflict.
   */
  public interface Named
  {
    String name();
    void run();
  }

  public interface OtherNamed
  {
    Object name();
  }

  /** Answers each call from a table of results, records it, and throws a given Throwable. */
  static class Recorder implements InvocationHandler
  {
    /**
     * Each entry is the method name followed by the argument list, or the bare name when args is
     * null, as for a no-argument call.
     */
    List calls = new ArrayList();
    Object result;
    Method method;

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      this.method = method;
      calls.add(method.getName() + (args == null ? "" : Arrays.asList(args).toString()));
      // A Throwable result is thrown instead of returned, which lets the same handler drive the
      // exception tests.
      if (result instanceof Throwable)
        throw (Throwable)result;
      return result;
    }
  }

  private static final ClassLoader LOADER = ProxyTest.class.getClassLoader();

  @Test
  public void testEveryCallReachesTheHandlerBoxedAndComesBackConverted() throws Exception
  {
    Recorder h = new Recorder();
    // getProxyConstructor yields a constructor taking the handler, the two-step alternative to
    // newProxyInstance.
    Calc calc = (Calc)Proxy.getProxyConstructor(LOADER, new Class[] {Calc.class})
      .newInstance(new Object[] {h});

    h.result = new Integer(7);
    assertEquals(7, calc.add(1, 2L, 3.5, 4.5f, (byte)5, (short)6, 'x', true));
    // Primitive arguments arrive boxed and print in their usual forms, so char 'x' shows as x.
    assertEquals("add[1, 2, 3.5, 4.5, 5, 6, x, true]", h.calls.get(0));
    h.result = null;
    calc.run();
    assertEquals("run", h.calls.get(1));
    // The Method passed to the handler is the interface's own, so it equals Calc.getMethod("run").
    assertEquals(Calc.class.getMethod("run", new Class[0]), h.method);
    // 1L << 40 does not fit in an int, proving the long return value is not narrowed.
    h.result = new Long(1L << 40);
    assertEquals(1L << 40, calc.l());
    h.result = new Double(2.5);
    assertEquals(2.5, calc.d(), 0);
    h.result = new Float(1.5f);
    assertEquals(1.5f, calc.f(), 0);
    h.result = new Byte((byte)-3);
    assertEquals(-3, calc.b());
    h.result = new Short((short)300);
    assertEquals(300, calc.s());
    h.result = new Character('q');
    assertEquals('q', calc.c());
    h.result = Boolean.TRUE;
    assertTrue(calc.z());
    h.result = new String[] {"a"};
    assertEquals("a", calc.names()[0]);
  }

  @Test
  public void testExceptionsPassOrAreWrapped() throws Exception
  {
    Recorder h = new Recorder();
    Calc calc = (Calc)Proxy.newProxyInstance(LOADER, new Class[] {Calc.class}, h);
    // These pass through unchanged: call declares IOException, and unchecked exceptions and errors
    // may always be thrown.
    Throwable[] passing = {new IOException("io"), new IllegalStateException("rt"), new AssertionError("err")};

    for (int i = 0; i < passing.length; i++)
    {
      h.result = passing[i];
      try
      {
        calc.call("x");
        fail();
      }
      catch (Throwable t)
      {
        assertSame(passing[i], t);
      }
    }
    // A checked exception that call does not declare is wrapped in
    // UndeclaredExceptionTypeException; its message is the wrapped class name.
    Exception undeclared = new Exception("checked");
    h.result = undeclared;
    try
    {
      calc.call("x");
      fail();
    }
    catch (UndeclaredExceptionTypeException e)
    {
      assertSame(undeclared, e.getCause());
      assertEquals("java.lang.Exception", e.getMessage());
    }
    // a declared exception on another method is still undeclared here
    h.result = new IOException("io");
    try
    {
      calc.run();
      fail();
    }
    catch (UndeclaredExceptionTypeException e)
    {
      assertTrue(e.getCause() instanceof IOException);
    }
  }

  @Test
  public void testObjectMethodsAndHandlerSwitch()
  {
    Recorder h = new Recorder();
    Object proxy = Proxy.newProxyInstance(LOADER, new Class[] {Named.class}, h);

    h.result = "text";
    // toString and equals on the proxy reach the handler, and equals is the second recorded call.
    assertEquals("text", proxy.toString());
    h.result = Boolean.FALSE;
    assertFalse(proxy.equals("x"));
    assertEquals("equals[x]", h.calls.get(1));
    // hashCode is not passed to the handler: the handler's own hash code is expected, and the call
    // count below stays at two.
    assertEquals(h.hashCode(), proxy.hashCode());
    assertTrue(Proxy.isProxyClass(proxy.getClass()));
    assertFalse(Proxy.isProxyClass(String.class));

    Recorder other = new Recorder();
    other.result = "other";
    ((Proxy)proxy).setInvocationHandler(other);
    assertEquals("other", ((Named)proxy).name());
    assertSame(other, ((Proxy)proxy).getInvocationHandler());
    assertEquals(2, h.calls.size());
  }

  @Test
  public void testSharedMethodsOnceAndConflictingReturnTypes() throws Exception
  {
    Class c = Proxy.getProxyClass(LOADER, new Class[] {Calc.class, Named.class});
    int runs = 0;
    // The class built for Calc and Named declares run once, although both interfaces declare it.
    Method[] methods = c.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++)
    {
      if (methods[i].getName().equals("run"))
        runs++;
    }
    assertEquals(1, runs);

    try
    {
      // name returns String in Named and Object in OtherNamed, so building the class is expected
      // to fail with a RuntimeException.
      Proxy.getProxyClass(LOADER, new Class[] {Named.class, OtherNamed.class});
      fail();
    }
    catch (RuntimeException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to create proxy"));
    }
  }

  @Test
  public void testCachesAndTheirCleanup()
  {
    Class[] types = {Named.class};
    Class first = Proxy.getProxyClass(LOADER, types);
    // A new array holding the same interface yields the same class, so the cache goes by array
    // contents, not array identity.
    assertSame(first, Proxy.getProxyClass(LOADER, new Class[] {Named.class}));
    assertSame(first, Proxy.newProxyInstance(LOADER, types, new Recorder()).getClass());

    ClassLoader child = new URLClassLoader(new URL[0], LOADER);
    Class ofChild = Proxy.getProxyClass(child, types);
    // The child loader gets its own class even though it delegates to LOADER.
    assertNotSame(first, ofChild);
    // cleanupProxyClasses(LOADER) is expected to discard the child's cached class while LOADER's
    // own entry survives.
    Proxy.cleanupProxyClasses(LOADER);
    assertNotSame(ofChild, Proxy.getProxyClass(child, types));
    assertSame(first, Proxy.getProxyClass(LOADER, types));

    // clearProxies empties the caches, so a new class is built for LOADER.
    Proxy.clearProxies();
    assertNotSame(first, Proxy.getProxyClass(LOADER, types));
  }

  @Test
  public void testAProxyClassAndItsLoaderAreCollectedOnceUnused() throws Exception
  {
    ClassLoader child = new URLClassLoader(new URL[0], LOADER);
    Object proxy = Proxy.newProxyInstance(child, new Class[] {Named.class}, new Recorder());
    // While the proxy is still referenced, a gc must not drop its class from the cache.
    System.gc();
    assertSame("cached while in use", proxy.getClass(), Proxy.getProxyClass(child, new Class[] {Named.class}));
    WeakReference collected = new WeakReference(child);
    child = null;
    proxy = null;
    // System.gc is only a request, so it is repeated up to 100 times with short pauses until the
    // loader is gone; the cache must not hold it strongly.
    for (int i = 0; i < 100 && collected.get() != null; i++)
    {
      System.gc();
      Thread.sleep(10);
    }
    assertNull(collected.get());
  }
}
