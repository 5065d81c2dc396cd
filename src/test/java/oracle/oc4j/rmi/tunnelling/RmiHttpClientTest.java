/*
 * Tests how RmiHttpClient keeps and drops cookies, against a JDK HttpServer on an ephemeral
 * loopback port. The handler records each request's Cookie header in m_cookies and answers with
 * the next scripted reply taken from m_replies. Replies must therefore be queued before the posts
 * that use them; a request with none queued makes removeFirst throw. Each test queues its replies,
 * posts through m_client, then compares the recorded headers request by request.
 */
package oracle.oc4j.rmi.tunnelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorbevel.server.rmi.RMIConnectionException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import oracle.oc4j.rmi.RmiServerResetException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RmiHttpClientTest
{
  private HttpServer m_http;
  /**
   * The Cookie header of each request, "" when it has none.
   */
  private List m_cookies = new Vector();
  /**
   * The replies to give in turn: a status, then header names and values.
   */
  private LinkedList m_replies = new LinkedList();
  private RmiHttpClient m_client;

  @Before
  public void start() throws Exception
  {
    // Port 0 lets the system pick a free port, and a backlog of 0 means the system default, so
    // tests never clash over a fixed port.
    m_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    m_http.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        // Storing "" rather than skipping the request keeps the list index equal to the request's
        // position in sequence.
        m_cookies.add((cookie == null) ? "" : cookie);
        String[] reply = (String[]) m_replies.removeFirst();
        // Index 0 holds the status, so header name/value pairs start at 1; a reply of just { "200"
        // } adds no headers.
        for (int i = 1; i < reply.length; i += 2)
          exchange.getResponseHeaders().add(reply[i], reply[i + 1]);
        // A length of -1 sends the status with no response body.
        exchange.sendResponseHeaders(Integer.parseInt(reply[0]), -1);
        exchange.close();
      }
    });
    m_http.start();
    // The URL is built from the port the server was actually given.
    m_client = new RmiHttpClient(new URL("http://127.0.0.1:" + m_http.getAddress().getPort() + "/ormi/app"), "admin",
                                 "welcome");
  }

  @After
  public void stop()
  {
    m_http.stop(0);
  }

  private void reply(String[] reply)
  {
    m_replies.add(reply);
  }

  private Set cookiesOf(int request)
  {
    // Splitting on "; " and comparing as a set makes the checks ignore the order in which the
    // client sends its cookies; "a=1; b=2" gives { a=1, b=2 }.
    return new HashSet(Arrays.asList(((String) m_cookies.get(request)).split("; ")));
  }

  @Test
  public void cookiesComeBackAndALaterOneOfTheSameNameReplacesTheOlder() throws Exception
  {
    reply(new String[] { "200", "Set-Cookie", "a=1; Path=/", "Set-Cookie", "b=2" });
    reply(new String[] { "200", "Set-Cookie", "a=3; Path=/; HttpOnly" });
    reply(new String[] { "200" });
    for (int i = 0; i < 3; i++)
      m_client.post(new byte[] { 1 }).close();
    assertEquals("", m_cookies.get(0));
    // Only name=value pairs come back, so attributes such as Path are not sent.
    assertEquals(new HashSet(Arrays.asList(new String[] { "a=1", "b=2" })), cookiesOf(1));
    // The second reply set a=3, which replaced a=1 under the same name, while b=2 from the first
    // reply is kept.
    assertEquals(new HashSet(Arrays.asList(new String[] { "a=3", "b=2" })), cookiesOf(2));
  }

  @Test
  public void aFailoverKeepsTheCookiesAndAnyOtherFailureClearsThem() throws Exception
  {
    reply(new String[] { "200", "Set-Cookie", "s=1" });
    // A 200 status carrying x-failover: true is still expected to make post throw
    // RmiServerResetException.
    reply(new String[] { "200", "x-failover", "true" });
    // A 500 status is expected to surface as RMIConnectionException.
    reply(new String[] { "500" });
    reply(new String[] { "200" });
    m_client.post(new byte[] { 1 }).close();
    try
    {
      m_client.post(new byte[] { 2 });
      fail();
    }
    catch (RmiServerResetException expected)
    {
    }
    try
    {
      m_client.post(new byte[] { 3 });
      fail();
    }
    catch (RMIConnectionException expected)
    {
    }
    m_client.post(new byte[] { 4 }).close();
    // Requests 2 and 3 both carry s=1 because the failover kept it; request 4 carries nothing
    // because the 500 cleared it.
    assertEquals(Arrays.asList(new String[] { "", "s=1", "s=1", "" }), m_cookies);
  }
}
