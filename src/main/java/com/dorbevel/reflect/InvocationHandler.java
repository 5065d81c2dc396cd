package com.dorbevel.reflect;

import java.lang.reflect.Method;

/**
 * Receives every call made on a generated proxy.
 */
public interface InvocationHandler
{
  /**
   * args holds the call's arguments, primitives boxed, or is null when the method takes none.
   */
  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable;
}
