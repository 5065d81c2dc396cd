/*
 * Wraps one Socket as a NetworkConnection: every call goes straight to the socket, and the type
 * description depends only on whether that socket is an SSLSocket.
 */
package com.dorbevel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * A network connection over a plain or SSL socket.
 */
public class SocketNetworkConnection
  implements NetworkConnection
{
  private Socket m_socket;

  public SocketNetworkConnection(Socket socket)
  {
    m_socket = socket;
  }

  public InputStream getInputStream() throws IOException
  {
    return m_socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException
  {
    return m_socket.getOutputStream();
  }

  public void close() throws IOException
  {
    m_socket.close();
  }

  public InetAddress getInetAddress()
  {
    // The address and port are those of the remote peer, not the local end.
    return m_socket.getInetAddress();
  }

  public int getPort()
  {
    return m_socket.getPort();
  }

  public String getTypeDescription()
  {
    // An SSLSocket gives "SSL socket"; any other socket gives "socket".
    return (m_socket instanceof SSLSocket) ? "SSL socket" : "socket";
  }

  public void setTimeout(int timeout) throws IOException
  {
    // With a nonzero timeout, a read that blocks longer throws SocketTimeoutException, and the
    // socket stays open.
    m_socket.setSoTimeout(timeout);
  }
}
