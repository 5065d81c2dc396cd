package com.dorbevel.net.http;

/**
 * A cookie set by a server, as a client sends it back: its name and value. Its attributes (Path,
 * Expires and the like) are not kept.
 */
public class Cookie
{
  private String m_name;
  private String m_value;

  private Cookie(String name, String value)
  {
    m_name = name;
    m_value = value;
  }

  /**
   * The cookies followed by the one a Set-Cookie header value ("name=value; Path=/") sets; a
   * value with no name leaves them as they are.
   */
  public static Cookie[] parse(Cookie[] cookies, String header)
  {
    // Only the first pair counts; attributes after ';' are dropped.
    int end = header.indexOf(';');
    String pair = (end < 0) ? header : header.substring(0, end);
    int equals = pair.indexOf('=');
    // No '=' gives an empty name, so "flag; Path=/" adds nothing.
    String name = (equals < 0) ? "" : pair.substring(0, equals).trim();
    if (name.length() == 0)
      return cookies;
    Cookie[] all = new Cookie[cookies.length + 1];
    System.arraycopy(cookies, 0, all, 0, cookies.length);
    // The split is at the first '=', so "a=b=c" sets a to "b=c". A repeated name is appended, not
    // replaced.
    all[cookies.length] = new Cookie(name, pair.substring(equals + 1).trim());
    return all;
  }

  public String getName()
  {
    return m_name;
  }

  /**
   * The cookie as a Cookie request header carries it: name=value.
   */
  public String toExternalForm()
  {
    return m_name + "=" + m_value;
  }
}
