/*
 * Generates proxy classes at runtime that implement a given interface list and creates instances
 * that forward calls to an InvocationHandler. The public entry points look up an InterfaceType key
 * in a weak cache and otherwise call getProxyType. getProxyType names the class and gets its bytes
 * from getClassBinary. It then registers the bytes in one DynamicClassLoader per key loader and
 * loads and initializes the class. getClassBinary leaves its method list in the static
 * __currentMethods, readable by index through __getCurrentMethod, until getProxyType clears it
 * after loading, all under LOCK.
 */
package com.dorbevel.reflect;

import com.dorbevel.bytecode.ClassData;
import com.dorbevel.bytecode.ClassSerialization;
import com.dorbevel.bytecode.ConstructorMethodData;
import com.dorbevel.bytecode.FieldData;
import com.dorbevel.bytecode.MethodData;
import com.dorbevel.bytecode.ProxyInitializationCodeAttribute;
import com.dorbevel.bytecode.ProxyMethodData;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.net.DynamicClassLoader;
import com.dorbevel.util.ByteStringJrf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.j2ee.util.DynamicClassLoaderAction;

public class Proxy
{
  /**
   * Internal name of this class, given to each generated ClassData alongside the new class name.
   */
  private static final ByteStringJrf COM_DORBEVEL_REFLECT_PROXY = new ByteStringJrf(
    "com/dorbevel/reflect/Proxy");
  private static final ByteStringJrf JAVA_LANG_REFLECT_METHOD = new ByteStringJrf(
    "Ljava/lang/reflect/Method;");
  private static final ByteStringJrf VOID_SIGNATURE = new ByteStringJrf(
    "()V");
  private static final ByteStringJrf CLINIT = new ByteStringJrf("<clinit>");
  private static final Class[] INVOCATIONHANDLER_ARG =
    new Class[]
    {InvocationHandler.class};
  /**
   * Public methods of Object; interface methods matching one by name and parameter types are not
   * added again.
   */
  private static final Method[] OBJECT_METHODS = Object.class.getMethods();
  public static final Method JAVA_LANG_OBJECT_HASHCODE = getMethod(
    Object.class,
    "hashCode",
    new Class[]
    {});
  public static final Method JAVA_LANG_OBJECT_EQUALS = getMethod(
    Object.class,
    "equals",
    new Class[]
    {Object.class});
  public static final Method JAVA_LANG_OBJECT_TOSTRING = getMethod(
    Object.class,
    "toString",
    new Class[]
    {});
  protected InvocationHandler handler;

  private static Method getMethod(Class c, String methodName, Class[] args)
  {
    try
    {
      return c.getMethod(methodName, args);
    }
    catch (NoSuchMethodException e)
    {
      return null;
    }
  }

  /**
   * Method list of the class being generated, set near the end of getClassBinary and reset to null
   * once getProxyType has loaded the class; it is only meaningful while LOCK is held.
   */
  private static List __currentMethods;
  private static final Object LOCK = new Object();
  /**
   * Source of class names such as __Proxy0 and __Proxy1; it is incremented under LOCK and not
   * reset by clearProxies, so clearing the caches does not bring names back.
   */
  private static int classID;
  /**
   * Maps an InterfaceType to a WeakReference to itself, with weak keys; a freshly built key finds
   * the cached one only through InterfaceType's equals and hashCode.
   */
  private static Map proxies = new WeakHashMap();
  /**
   * Maps each key class loader weakly to a WeakReference to the DynamicClassLoader made for it, so
   * neither reference keeps a loader alive.
   */
  private static Map loaders = new WeakHashMap();

  public Proxy(final InvocationHandler handler)
  {
    this.handler = handler;
  }

  /**
   * Unchecked index into __currentMethods; outside the loading window in getProxyType the list is
   * null and this throws NullPointerException.
   */
  public static final Method __getCurrentMethod(final int methodNum)
  {
    return (Method)__currentMethods.get(methodNum);
  }

  public static boolean isProxyClass(final Class clazz)
  {
    return Proxy.class.isAssignableFrom(clazz);
  }

  /**
   * Looks up or builds the proxy class and returns a new instance of it that calls h.
   */
  public static Object newProxyInstance(final ClassLoader loader,
                                        final Class[] interfaces,
                                        final InvocationHandler h)
  {
    // Lookup, generation and instantiation all happen under LOCK, so two threads asking for the
    // same interfaces get one class.
    synchronized (LOCK)
    {
      InterfaceType type = new InterfaceType(interfaces, loader, null);
      InterfaceType proxyType = getCachedType(type);

      if (proxyType == null)
      {
        proxyType = getProxyType(type);
      }

      try
      {
        // Any reflective failure, including one thrown by the generated constructor, is rethrown
        // as RuntimeException carrying only its text.
        return proxyType.getProxyConstructor().newInstance(new Object[] {h});
      }
      catch (Exception e)
      {
        throw new RuntimeException("Unable to create proxy: "+e);
      }
    }
  }

  public static Class getProxyClass(final ClassLoader classLoader,
                                    final Class[] interfaces)
  {
    return getProxyConstructor(classLoader, interfaces).getDeclaringClass();
  }

  public static Constructor getProxyConstructor(final ClassLoader loader,
                                                final Class[] interfaces)
  {
    synchronized (LOCK)
    {
      InterfaceType type = new InterfaceType(interfaces, loader, null);
      InterfaceType existingType = getCachedType(type);

      if (existingType != null)
      {
        return existingType.getProxyConstructor();
      }

      type = getProxyType(type);

      if (type.getProxyConstructor() == null)
      {
        throw new NullPointerException("constructor was null");
      }

      return type.getProxyConstructor();
    }
  }


  public static InterfaceType getProxyType(InterfaceType type)
  {
    synchronized (LOCK)
    {
      // Checked again because getProxyType is public and may be called without the lookup the
      // other entry points do.
      InterfaceType existingType = getCachedType(type);

      if (existingType != null)
      {
        return existingType;
      }

      try
      {
        String className = "__Proxy" + (classID++);

        ByteStringJrf data = getClassBinary(className, type);
        DynamicClassLoader loader = getDynamicClassLoader(type);

        // Registered before Class.forName so the dynamic loader's findClass can define it.
        loader.addClass(className, data);

        try
        {
          // Initializing here runs the generated static initializer before __currentMethods is
          // cleared below.
          Class proxyClass = Class.forName(
            className,
            true,
            loader);

          Proxy.__currentMethods = null;

          type.setProxyConstructor(
            proxyClass.getConstructor(
              INVOCATIONHANDLER_ARG));

          // The type is cached only after its constructor is set, so any cached entry always has a
          // usable constructor. The cache holds it weakly and the class's loader strongly, so the
          // entry lasts as long as the class.
          loader.keep(type);
          proxies.put(type, new WeakReference(type));

          return type;
        }
        catch (VerifyError e)
        {
          try
          {
            // Dumps the rejected bytes to a .class file named after the proxy in the working
            // directory, then rethrows the VerifyError, which the outer catch turns into a
            // RuntimeException.
            final OutputStream fileOut = new FileOutputStream(className + ".class");

            fileOut.write(data.data, data.offset, data.length);
            fileOut.close();
          }
          catch (IOException ie)
          {
            ie.printStackTrace();
          }

          throw e;
        }

      }
      catch (Throwable t)
      {
        // Any Throwable from generation or loading is printed to System.out and rethrown as
        // RuntimeException with only its text.
        t.printStackTrace(System.out);

        throw new RuntimeException("Unable to create proxy: "+t);
      }
    }
  }

  private static InterfaceType getCachedType(final InterfaceType type)
  {
    final WeakReference reference = (WeakReference)proxies.get(type);

    // A missing entry and a cleared reference both give null, which makes the caller generate a
    // new class.
    return (reference == null) ? null : (InterfaceType)reference.get();
  }

  private static DynamicClassLoader getDynamicClassLoader(final InterfaceType type)
  {
    final WeakReference reference = (WeakReference)loaders.get(type.getClassLoader());

    if ((reference != null) && (reference.get() != null))
    {
      return (DynamicClassLoader)reference.get();
    }

    // A new loader is built through DynamicClassLoaderAction inside doPrivileged, so creating it
    // is checked against this code's permissions rather than its callers'.
    DynamicClassLoader loaderToReturn = (DynamicClassLoader)AccessController.doPrivileged(
      new DynamicClassLoaderAction(type.getClassLoader()));

    loaders.put(type.getClassLoader(), new WeakReference(loaderToReturn));

    return loaderToReturn;
  }


  public String toString()
  {
    try
    {
      // toString goes through the handler with a null argument array; checked throwables come back
      // wrapped in UndeclaredExceptionTypeException named after their class.
      return (String)handler.invoke(
        this,
        JAVA_LANG_OBJECT_TOSTRING,
        null);
    }
    catch (RuntimeException x)
    {
      throw x;
    }
    catch (Throwable x)
    {
      throw new UndeclaredExceptionTypeException(x.getClass().getName(), x);
    }
  }

  public int hashCode()
  {
    // Not routed through invoke: the hash code is the handler's own, so proxies sharing a handler
    // share a hash code.
    return this.handler.hashCode();
  }

  public boolean equals(final Object other)
  {
    try
    {
      return ((Boolean)this.handler.invoke(this,
                                           JAVA_LANG_OBJECT_EQUALS,
                                           new Object[]
                                           {other}))
        .booleanValue();
    }
    catch (RuntimeException x)
    {
      throw x;
    }
    catch (Throwable t)
    {
      throw new UndeclaredExceptionTypeException(t.getClass().getName(),
                                                 t);
    }
  }

  public void setInvocationHandler(final InvocationHandler handler)
  {
    this.handler = handler;
  }

  public String __getHandlerDescriptor()
  {
    return handler.toString();
  }

  public static ByteStringJrf getClassBinary(final String className,
                                             final InterfaceType type)
    throws NoSuchMethodException
  {
    try
    {
      final List methods = new ArrayList();
      Class[] interfaces = type.interfaces;

      for (int i = 0; i < interfaces.length; i++)
      {
        Method thisMethod;
        int methodLength = methods.size();

        Class[] cascadedInterfaces = interfaces[i].getInterfaces();
        // True when the interface extends anything besides exactly java.rmi.Remote; an interface
        // extending only Remote gives false, one extending Remote and Serializable gives true.
        boolean hasSuperInterface = (cascadedInterfaces.length != 0)
          && ((cascadedInterfaces.length != 1)
          || (cascadedInterfaces[0] != java.rmi.Remote.class));
        // getMethods also returns inherited methods, so superinterface methods are collected here
        // too.
        Method[] interfaceMethods = interfaces[i].getMethods();

        for (int x = 0; x < interfaceMethods.length; x++)
        {
          thisMethod = interfaceMethods[x];

          List thisMethodTypes = Arrays.asList(thisMethod.getParameterTypes());
          boolean contains = false;

          // first check if this method already exists in Object
          for (int y = 0; y < OBJECT_METHODS.length; y++)
          {
            final Method other = OBJECT_METHODS[y];

            // A match needs the same name and parameter types; a different return type is rejected
            // rather than merged.
            if (other.getName().equals(thisMethod.getName()) &&
              thisMethodTypes.equals(
                Arrays.asList(other.getParameterTypes())))
            {
              contains = true;

              if (other.getReturnType() != thisMethod.getReturnType())
              {
                throw new IllegalArgumentException(
                  "Incompatible interface methods: " + other + " and " +
                  interfaceMethods[x]);
              }

              break;
            }
          }

          if (!contains)
          {
            /*
             * Only compare against all collected methods when the interface
             * extends other interfaces; otherwise compare only against the
             * methods of the preceding interfaces.
             */
            for (int y = 0;
                 y < ((hasSuperInterface) ? methods.size() : methodLength);
                 y++)
            {
              final Method other = (Method)methods.get(y);

              if (other.getName().equals(thisMethod.getName()) &&
                thisMethodTypes.equals(
                  Arrays.asList(other.getParameterTypes())))
              {
                contains = true;

                if (other.getReturnType() != interfaceMethods[x].getReturnType())
                {
                  throw new IllegalArgumentException(
                    "Incompatible interface methods: " + other + " and " +
                    interfaceMethods[x]);
                }

                break;
              }
            }
          }

          if (!contains)
          {
            // The position in this list becomes the index of the method's ProxyMethodData and the
            // number in its METHOD_ field name.
            methods.add(thisMethod);
          }
        }
      }

      final ClassData proxyClassData = new ClassData(
        new ByteStringJrf(className),
        COM_DORBEVEL_REFLECT_PROXY);

      proxyClassData.addMethod(new ConstructorMethodData(Proxy.class.getConstructor(
        InvocationHandler.class)));

      for (int i = 0; i < methods.size(); i++)
      {
        proxyClassData.addMethod(new ProxyMethodData((Method)methods.get(i),
                                                     i));
        // Example: with two methods the class gets fields METHOD_0 and METHOD_1, each declared
        // static final with type Method.
        proxyClassData.addField(
          new FieldData(
            new ByteStringJrf("METHOD_" + i),
            JAVA_LANG_REFLECT_METHOD,
            Modifier.STATIC | Modifier.FINAL));
      }

      final MethodData clinitDefinition = new MethodData(CLINIT,
        VOID_SIGNATURE,
        Modifier.PUBLIC | Modifier.STATIC);

      // The static initializer code is built from the same list that numbered the fields.
      clinitDefinition.add(new ProxyInitializationCodeAttribute(methods));
      proxyClassData.addMethod(clinitDefinition);

      for (int i = 0; i < interfaces.length; i++)
      {
        proxyClassData.addInterface(
          new ByteStringJrf(interfaces[i].getName().replace('.', '/')));
      }

      // If getBinary below fails the list stays set, since only getProxyType resets it.
      __currentMethods = methods;

      return proxyClassData.getBinary(new ClassSerialization());
    }
    catch (CompilationException e)
    {
      // Compilation failures surface as InternalError, which getProxyType's catch of Throwable
      // turns into RuntimeException.
      throw new InternalError("Error compiling proxy: "+e.getMessage());
    }
  }

  public InvocationHandler getInvocationHandler()
  {
    return this.handler;
  }

  /**
   * Clears both caches under LOCK.
   */
  public static void clearProxies()
  {
    // Only drops cache entries: classes already defined stay loaded and classID keeps counting.
    synchronized (LOCK)
    {
      Proxy.proxies.clear();
      Proxy.loaders.clear();
    }
  }

  public static void cleanupProxyClasses(final ClassLoader classLoader)
  {
    synchronized (LOCK)
    {
      // Removes each loader entry whose key loader has the given loader as its parent; an entry
      // keyed by that loader itself stays.
      for (Iterator iterator = Proxy.loaders.keySet().iterator();
           iterator.hasNext(); )
      {
        final ClassLoader loader = (ClassLoader)iterator.next();

        if (loader.getParent() == classLoader)
        {
          iterator.remove();
        }
      }

      for (Iterator typeIterator = Proxy.proxies.keySet().iterator();
           typeIterator.hasNext(); )
      {
        final InterfaceType type = (InterfaceType)typeIterator.next();

        // Cached types are removed by the same parent test applied to their key loader.
        if (type.getClassLoader().getParent() == classLoader)
        {
          typeIterator.remove();
        }
      }
    }
  }
}
