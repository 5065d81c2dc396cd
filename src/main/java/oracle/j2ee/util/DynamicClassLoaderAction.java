package oracle.j2ee.util;

import com.dorbevel.net.DynamicClassLoader;

import java.security.PrivilegedAction;

/**
 * Creates a DynamicClassLoader under the given parent, as a privileged action.
 */
public class DynamicClassLoaderAction implements PrivilegedAction
{
  private final ClassLoader parent;

  public DynamicClassLoaderAction(final ClassLoader parent)
  {
    this.parent = parent;
  }

  public Object run()
  {
    // Under doPrivileged, creating the loader is checked against this class's permissions, not
    // those of its callers.
    return new DynamicClassLoader(parent);
  }
}
