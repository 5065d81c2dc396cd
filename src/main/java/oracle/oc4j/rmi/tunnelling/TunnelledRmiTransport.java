package oracle.oc4j.rmi.tunnelling;

import com.dorbevel.net.NetworkConnection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.oc4j.rmi.ClientRmiTransport;

/**
 * Carries ORMI messages in HTTP requests to a tunnel endpoint. Only its location is kept here;
 * sending over HTTP comes with the tunnelling work (RmiHttpClient).
 */
public class TunnelledRmiTransport
  extends ClientRmiTransport
{
  private URL m_url;

  public TunnelledRmiTransport(String urlString) throws MalformedURLException
  {
    m_url = new URL(urlString);
  }

  private TunnelledRmiTransport(TunnelledRmiTransport other)
  {
    super(other);
    m_url = other.m_url;
  }

  /**
   * The path on the web server that an old-style tunnel URL of the application reaches.
   */
  public static String getRequestPath(String application)
  {
    return "/ormi" + ((application == null) ? "" : "/" + application);
  }

  public ClientRmiTransport cloneTransport()
  {
    return new TunnelledRmiTransport(this);
  }

  public NetworkConnection createNetworkConnection() throws IOException
  {
    throw new IOException("HTTP tunnelling to " + m_url + " is not available");
  }

  protected void sendRequest(byte[] requestContents) throws IOException
  {
    throw new IOException("HTTP tunnelling to " + m_url + " is not available");
  }

  public String getLocation()
  {
    return m_url.toString();
  }

  public boolean equals(Object obj)
  {
    return equalsClass(obj) && m_url.toString().equals(((TunnelledRmiTransport)obj).m_url.toString());
  }

  public int hashCode()
  {
    return m_url.toString().hashCode();
  }
}
