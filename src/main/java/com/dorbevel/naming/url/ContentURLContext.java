/*
 * Resolves each looked-up name against the base URL held by URLContext and returns
 * IOUtilsJrf.getContent for the result; any IOException, including a malformed URL, becomes
 * NameNotFoundException carrying the name.
 */
package com.dorbevel.naming.url;

import com.dorbevel.io.IOUtilsJrf;

import java.io.IOException;
import java.net.URL;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class ContentURLContext
  extends URLContext
{
  public ContentURLContext(final URL url)
  {
    super(url);
  }

  public Object lookup(final String name)
    throws NamingException
  {
    try
    {
      final URL url = new URL(this.url, name);

      return IOUtilsJrf.getContent(url);
    }
    catch (IOException iox)
    {
      throw new NameNotFoundException(name);
    }
  }
}
