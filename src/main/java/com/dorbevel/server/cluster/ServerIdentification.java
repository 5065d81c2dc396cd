package com.dorbevel.server.cluster;

import com.dorbevel.io.IOUtilsJrf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Immutable Representative for an OC4J Server
 */
public class ServerIdentification
  implements Serializable
{
  // The serial version id of this class
  public static final long serialVersionUID = 34545474343l;

  /**
   * Constructor
   * @param address The IP address of the server.
   * @param port The port on which the server is listening.
   */
  public ServerIdentification(String address, int port)
  {
    // clusterID stays 0 with this constructor, and write sends that 0.
    this.address = address;
    this.port = port;
  }

  // Deserialization constructor
  public ServerIdentification( String address, int port, long clusterID) {
    this.address = address;
    this.port = port;
    this.clusterID = clusterID;
  }

  /**
   * Retrieve the address used by this server.
   * @return The address of the server.
   */
  public String getAddress()
  {
    return address;
  }

  /**
   * Retrieve the port used by this server.
   * @return The port of the server.
   */
  public int getPort()
  {
    return port;
  }

  /**
   * Get a string representation of the server.
   * @return The server address and port: <address>:<port>
   */
  public String toString()
  {
    return address + ":" + port;
  }

  /**
   * Write the server identity to an OutputStream.
   * @param out The stream to write the host and port to.
   * @throws IOException in case of problems
   */
  public void write(OutputStream out)
    throws IOException
  {
    // The field order here must match read(): address, then port, then clusterID.
    IOUtilsJrf.writeUTF(out, address);
    IOUtilsJrf.writeCompressedInt(out, port);
    IOUtilsJrf.writeCompressedLong(out, clusterID);
  }

  /**
   * Read a server identity from a stream.
   * @param in The input stream to read the server identity from.
   * @return The server identity.
   * @throws IOException in case of problems
   */
  public static ServerIdentification read(InputStream in)
    throws IOException
  {
    String   address = IOUtilsJrf.readUTF(in);
    int      port    = IOUtilsJrf.readCompressedInt(in);
    long     clusterID  = IOUtilsJrf.readCompressedLong(in);
    return   new ServerIdentification(address, port, clusterID);
  }

  /**
   * Equality of these identifiers is only by address and port, not by clusterID.
   * This is so normal servers (with no clusterID) can access caches.
   */
  public boolean equals(Object object)
  {
    if (object instanceof ServerIdentification)
    {
      ServerIdentification identification = (ServerIdentification) object;
      // clusterID takes no part in equality, so instances with different clusterIDs but the same
      // address and port are equal.
      return address.equals(identification.address) && port == identification.port;
    } else
      return false;
  }

  /**
   * Hashes the address and port, which equals compares.
   */
  public int hashCode()
  {
    // This must stay consistent with equals, so clusterID is left out. For example, address "a"
    // (hash 97) and port 80 give 97 * 31 + 80 = 3087.
    return address.hashCode() * 31 + port;
  }

  private String address;
  private int    port;
  private long   clusterID;
}
