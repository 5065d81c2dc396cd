package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The object stream that ORMI messages are written to.
 */
public class RMIOutputStream
  extends ObjectOutputStream
{
  public RMIOutputStream(OutputStream out) throws IOException
  {
    // ObjectOutputStream writes its stream header here, which is why this can throw.
    super(out);
  }
}
