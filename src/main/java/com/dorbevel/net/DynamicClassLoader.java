/*
 * Defines classes from byte ranges registered by name, each at most once, and keeps other objects
 * alive as long as the loader. addClass must come before the class is requested; findClass then
 * defines it in one protection domain built in the constructor, with a fixed code source and no
 * permissions of its own. The loader serves no resources.
 */
package com.dorbevel.net;

import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DynamicClassLoader
  extends SecureClassLoader
{
  /**
   * The four-argument ProtectionDomain below also consults the current Policy, so these empty
   * permissions only mean none are granted statically.
   */
  private static final Permissions EMPTY_PERMISSIONS = new Permissions();
  private static final CodeSource CODE_SOURCE = getCodeSource();
  private ProtectionDomain pd;

  private static final CodeSource getCodeSource()
  {
    try
    {
      return new CodeSource(new URL("file", null, "generated/by/proxy"), (Certificate[]) null);
    }
    catch (MalformedURLException urx)
    {
      return new CodeSource(null, (Certificate[]) null);
    }
  }

  private Map classes;
  private Set kept = new HashSet();

  public DynamicClassLoader(final ClassLoader parent)
  {
    super(parent);
    this.classes = new HashMap();
    this.pd = new ProtectionDomain(
      CODE_SOURCE,
      EMPTY_PERMISSIONS,
      this,
      null);
  }

  public void addClass(final String name,
                       final ByteStringJrf data)
  {
    this.classes.put(name, data);
  }

  /**
   * Keeps an object, such as the cache key of a class defined here, as long as this loader lives.
   */
  public void keep(final Object object)
  {
    this.kept.add(object);
  }

  protected Class findClass(final String name)
    throws ClassNotFoundException
  {
    final ByteStringJrf data = (ByteStringJrf)this.classes.get(name);

    if (data != null)
    {
      // The bytes are dropped before defining, so a second findClass for this name throws
      // ClassNotFoundException.
      this.classes.remove(name);

      return defineClass(name, data.data, data.offset, data.length, this.pd);
    }

    throw new ClassNotFoundException(name);
  }

  public Enumeration findResources(final String name)
    throws IOException
  {
    return Collections.enumeration(new HashSet());
  }

  public URL findResource(final String name)
  {
    return null;
  }
}
