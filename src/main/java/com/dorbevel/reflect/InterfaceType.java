package com.dorbevel.reflect;

import java.lang.reflect.Constructor;
import java.util.Arrays;

/**
 * The interfaces and class loader a proxy class is built for, and the constructor of that class
 * once built. Two types are equal when they hold the same interfaces, in the same order, and the
 * same loader, so they serve as keys of the proxy caches.
 */
public class InterfaceType
{
  protected Class[] interfaces;
  private ClassLoader classLoader;
  private Constructor proxyConstructor;

  public InterfaceType(final Class[] interfaces,
                       final ClassLoader classLoader,
                       final Constructor proxyConstructor)
  {
    // The array is kept as given; changing it after the type is used as a key loses the entry.
    this.interfaces = interfaces;
    this.classLoader = classLoader;
    this.proxyConstructor = proxyConstructor;
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public Constructor getProxyConstructor()
  {
    return proxyConstructor;
  }

  public void setProxyConstructor(final Constructor proxyConstructor)
  {
    this.proxyConstructor = proxyConstructor;
  }

  public boolean equals(final Object other)
  {
    if (!(other instanceof InterfaceType))
    {
      return false;
    }

    final InterfaceType type = (InterfaceType)other;

    // The proxy constructor is left out, so a key matches both before and after the class is
    // built.
    return (type.classLoader == classLoader) && Arrays.equals(type.interfaces, interfaces);
  }

  public int hashCode()
  {
    // identityHashCode agrees with the == of equals; a null loader hashes as 0.
    return Arrays.hashCode(interfaces) ^ System.identityHashCode(classLoader);
  }
}
