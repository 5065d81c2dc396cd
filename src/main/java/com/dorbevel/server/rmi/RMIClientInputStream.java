package com.dorbevel.server.rmi;

import com.dorbevel.io.ClassLoaderObjectInputStreamJrf;

import java.io.IOException;
import java.io.InputStream;

/**
 * The object stream a client connection reads replies from; classes are resolved through the
 * context class loader of the thread that opens it.
 */
public class RMIClientInputStream
  extends ClassLoaderObjectInputStreamJrf
{
  public RMIClientInputStream(InputStream in, RMIClientConnection connection) throws IOException
  {
    // The loader is fixed when the stream is built; later changes to the context loader do not
    // affect it.
    super(in, getLoader());
  }

  private static ClassLoader getLoader()
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return (loader == null) ? RMIClientInputStream.class.getClassLoader() : loader;
  }
}
