package com.dorbevel.server.rmi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Helpers of the ORMI tests: protocol versions, stand-in servers and a recording relay.
 */
class OrmiTesting
{
  static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  /**
   * Chooses the local protocol version 1.minor through the properties that select it.
   */
  static void useVersion(int minor)
  {
    // Worked through: minor 3 sets all three false, minor 2 sets only plaintext passwords, minor 1
    // sets all three true, and minor 0 sets plaintext and disabled propagation but not alt
    // marshalling.
    System.setProperty("rmi.plaintext.passwords", String.valueOf(minor < 3));
    System.setProperty("rmi.disablePropagation", String.valueOf(minor < 2));
    System.setProperty("rmi.alt.marshall", String.valueOf(minor == 1));
    // Called after all three properties hold their new values.
    RMIProtocol.resetOptions();
  }

  static StandInOrmiServer startServer(ServerSocket socket)
  {
    StandInOrmiServer server = new StandInOrmiServer(socket);
    server.addUser("admin", "welcome");
    server.start();
    return server;
  }

  static StandInOrmiServer startServer() throws IOException
  {
    // Port 0 lets the system choose a free port; getPort on the server then reports it.
    return startServer(new ServerSocket(0, 50, LOOPBACK));
  }

  static RMIClientContext context(int port) throws Exception
  {
    return new RMIClientContext("ormi://127.0.0.1:" + port + "/app", "admin", "welcome");
  }

  /**
   * Forwards one connection to a port and records the bytes the client sends.
   */
  static class Relay
    extends Thread
  {
    /**
     * Bound while the Relay is built, so getLocalPort is usable as soon as the constructor
     * returns.
     */
    final ServerSocket listener = new ServerSocket(0, 50, LOOPBACK);
    private int m_target;
    private ByteArrayOutputStream m_sent = new ByteArrayOutputStream();

    Relay(int target) throws IOException
    {
      m_target = target;
      setDaemon(true);
      // Started from the constructor; run accepts a single connection, so a relay serves one
      // client only.
      start();
    }

    public void run()
    {
      try
      {
        final Socket client = listener.accept();
        final Socket server = new Socket(LOOPBACK, m_target);
        // Replies flow back unrecorded on a second daemon thread, while this thread copies and
        // records what the client sends.
        Thread back = new Thread()
        {
          public void run()
          {
            pump(server, client, null);
          }
        };
        back.setDaemon(true);
        back.start();
        pump(client, server, m_sent);
      }
      catch (IOException e)
      {
      }
    }

    private static void pump(Socket from, Socket to, ByteArrayOutputStream record)
    {
      try
      {
        byte[] buffer = new byte[4096];
        // Ends on end of stream (-1) or an IOException; read never returns 0 here because the
        // buffer is not empty.
        for (int count; (count = from.getInputStream().read(buffer)) > 0; )
        {
          // Locked because count reads the same buffer from the test thread while bytes may still
          // be arriving.
          if (record != null)
            synchronized (record)
            {
              record.write(buffer, 0, count);
            }
          to.getOutputStream().write(buffer, 0, count);
        }
      }
      catch (IOException e)
      {
      }
    }

    /**
     * How often the text occurs in what the client sent.
     */
    int count(String text) throws IOException
    {
      String sent;
      synchronized (m_sent)
      {
        // ISO-8859-1 maps each byte to one char, so any bytes decode and an ASCII search text
        // matches its exact bytes.
        sent = new String(m_sent.toByteArray(), "ISO-8859-1");
      }
      int count = 0;
      // Restarting one past each hit counts overlapping matches, e.g. "aa" in "aaa" counts 2.
      for (int at = sent.indexOf(text); at >= 0; at = sent.indexOf(text, at + 1))
        count++;
      return count;
    }
  }
}
