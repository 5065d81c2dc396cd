package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtilsJrf;
import com.dorbevel.net.SocketNetworkConnection;
import com.dorbevel.server.cluster.ServerIdentification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

import oracle.oc4j.rmi.ClientRmiTransport;

/**
 * Finds the servers behind a lookup location: the addresses of a DNS name, the servers of a
 * peer's cluster, or the server of a process manager's instance.
 */
public abstract class RmiServerLookupStrategy
{
  /**
   * The servers to try, in order.
   */
  abstract ServerIdentification[] getServers() throws IOException;

  /**
   * Each of the name's addresses at the port.
   */
  static RmiServerLookupStrategy createDnsLookupStrategy(final InetAddress[] addresses, final int port)
  {
    return new RmiServerLookupStrategy()
    {
      ServerIdentification[] getServers()
      {
        // One server per address, in the order given; an empty array gives no servers.
        ServerIdentification[] servers = new ServerIdentification[addresses.length];
        for (int i = 0; i < addresses.length; i++)
          servers[i] = new ServerIdentification(addresses[i].getHostAddress(), port);
        return servers;
      }
    };
  }

  /**
   * The servers of the cluster of the ORMI server at the host and port. It is asked by the ORMI
   * connection header followed by true in place of a login, and answers with its own header, a
   * compressed-int count and that many ServerIdentifications.
   */
  static RmiServerLookupStrategy createPeerLookupStrategy(final String host, final int port, final boolean secure)
  {
    return new RmiServerLookupStrategy()
    {
      ServerIdentification[] getServers() throws IOException
      {
        // Closed in the finally below on every path, including a rejected header or a short
        // answer.
        final Socket socket = RMIClientConnection.createSocket(InetAddress.getByName(host), port, secure);
        try
        {
          OutputStream out = new BufferedOutputStream(socket.getOutputStream());
          InputStream in = new BufferedInputStream(socket.getInputStream());
          RMIProtocol protocol = new RMIProtocol(RMIClient.getInstance().interceptorManager);
          protocol.writeConnectionHeader(out);
          IOUtilsJrf.writeBoolean(out, true);
          // Flushed before reading, or the buffered header and flag would stay unsent while the
          // answer is awaited.
          out.flush();
          protocol.readConnectionHeader(in, new RMIProtocol.ConnectionTypeValidation()
          {
            public void validateConnectionType(int connectionType) throws RMILoginFailedException
            {
              ClientRmiTransport.rejectNonOrmiServer(new SocketNetworkConnection(socket));
            }
          });
          // The count comes from the peer, and the array is sized by it before any entry is read;
          // zero gives no servers.
          ServerIdentification[] servers = new ServerIdentification[IOUtilsJrf.readCompressedInt(in)];
          for (int i = 0; i < servers.length; i++)
            servers[i] = ServerIdentification.read(in);
          return servers;
        }
        finally
        {
          socket.close();
        }
      }
    };
  }

  /**
   * The instance's server on the host, at the port the process manager at the host and port
   * names. It is asked by a line "instance ormi" (or "instance ormis" when secure) and answers
   * with a line holding the port, or a message when it knows no such port.
   */
  static RmiServerLookupStrategy createOpmnLookupStrategy(final String host, final int port, final String instanceName,
                                                         final boolean secure)
  {
    return new RmiServerLookupStrategy()
    {
      ServerIdentification[] getServers() throws IOException
      {
        // A plain socket whatever secure says: only the port asked for differs.
        Socket socket = new Socket(host, port);
        try
        {
          Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
          // For instance "inst1" with secure set sends the line "inst1 ormis".
          out.write(instanceName + (secure ? " ormis\n" : " ormi\n"));
          out.flush();
          // Only the first line counts; a stream closed before any line gives null, which parseInt
          // also rejects, so it ends as the IOException below.
          String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
          try
          {
            // The host stays the process manager's host; only the port comes from the reply.
            return new ServerIdentification[] { new ServerIdentification(host, Integer.parseInt(reply)) };
          }
          catch (NumberFormatException e)
          {
            // The reply is included so the process manager's own message is seen.
            throw new IOException("The process manager at " + host + ":" + port + " gave no port for " + instanceName
                                  + ": " + reply);
          }
        }
        finally
        {
          socket.close();
        }
      }
    };
  }
}
