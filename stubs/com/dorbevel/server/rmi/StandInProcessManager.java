package com.dorbevel.server.rmi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;

/**
 * Stand-in for the process manager that opmn: locations ask: on the server socket it is given (a
 * loopback port) it reads a line "instance protocol" (protocol ormi or ormis) and answers with a
 * line holding the port of that instance's listener for the protocol, or with an error message
 * when it runs no such listener. One request per connection.
 */
public class StandInProcessManager
  implements Runnable
{
  private ServerSocket m_serverSocket;
  private Map m_ports = new Hashtable();

  public StandInProcessManager(ServerSocket serverSocket)
  {
    m_serverSocket = serverSocket;
  }

  public void addInstance(String instanceName, String protocol, int port)
  {
    m_ports.put(instanceName + " " + protocol, new Integer(port));
  }

  public int getPort()
  {
    return m_serverSocket.getLocalPort();
  }

  public void start()
  {
    Thread thread = new Thread(this, "Stand-in process manager " + getPort());
    thread.setDaemon(true);
    thread.start();
  }

  public void stop() throws IOException
  {
    m_serverSocket.close();
  }

  public void run()
  {
    try
    {
      while (true)
      {
        Socket socket = m_serverSocket.accept();
        try
        {
          String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
          Integer port = (request == null) ? null : (Integer) m_ports.get(request);
          Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
          out.write(((port == null) ? "error: no listener for " + request : port.toString()) + "\n");
          out.flush();
        }
        catch (IOException e)
        {
          // the client went away
        }
        finally
        {
          socket.close();
        }
      }
    }
    catch (IOException e)
    {
      // the server socket was closed
    }
  }
}
