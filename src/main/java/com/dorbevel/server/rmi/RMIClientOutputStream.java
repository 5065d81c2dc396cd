package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The object stream a client connection writes its requests to.
 */
public class RMIClientOutputStream
  extends RMIOutputStream
{
  public RMIClientOutputStream(OutputStream out, RMIClientConnection connection) throws IOException
  {
    super(out);
  }
}
