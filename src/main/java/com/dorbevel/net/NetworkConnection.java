package com.dorbevel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A two-way byte connection to a peer, as an RMI transport uses it.
 */
public interface NetworkConnection
{
  public InputStream getInputStream() throws IOException;

  public OutputStream getOutputStream() throws IOException;

  public void close() throws IOException;

  /**
   * The peer's address and port, not the local ones.
   */
  public InetAddress getInetAddress();

  public int getPort();

  /**
   * A short description of the kind of connection, such as "socket" or "SSL socket".
   */
  public String getTypeDescription();

  /**
   * Sets how long a read may wait, in milliseconds; 0 waits for ever.
   */
  public void setTimeout(int timeout) throws IOException;
}
