package oracle.oc4j.util;

import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named parameters of an HTTP authentication header, such as a KeyExchange challenge
 * 'KeyExchange key="..."': name="value" pairs separated by commas, a quote or backslash in a value
 * escaped by a backslash. Byte values are carried in Base64. Parsing skips the words that name no
 * parameter, such as the header's scheme.
 */
public class NamedParameterList
{
  /**
   * Insertion order is kept, so toString writes parameters in the order they were put; a repeated
   * name keeps its first place but takes the last value.
   */
  private Map m_parameters = new LinkedHashMap();

  public static NamedParameterList create()
  {
    return new NamedParameterList();
  }

  public static NamedParameterList parse(String text)
  {
    NamedParameterList list = new NamedParameterList();
    int at = 0;
    while (at < text.length())
    {
      int start = at;
      // A name ends at '=', a comma, a space or a tab.
      while (at < text.length() && "=, \t".indexOf(text.charAt(at)) < 0)
        at++;
      // A word not followed by '=' names no parameter; stepping one further also passes the
      // separator, so the loop always advances.
      if (at == text.length() || text.charAt(at) != '=')
      {
        at++;
        continue;
      }
      // The increment steps past the '='.
      String name = text.substring(start, at++);
      StringBuffer value = new StringBuffer();
      if (at < text.length() && text.charAt(at) == '"')
      {
        for (at++; at < text.length() && text.charAt(at) != '"'; at++)
        {
          // A backslash makes the next character literal; a backslash at the very end of the text
          // is kept as itself.
          if (text.charAt(at) == '\\' && at + 1 < text.length())
            at++;
          value.append(text.charAt(at));
        }
        // Steps over the closing quote; an unclosed value runs to the end of the text.
        at++;
      }
      else
        for (; at < text.length() && ", \t".indexOf(text.charAt(at)) < 0; at++)
          value.append(text.charAt(at));
      list.m_parameters.put(name, value.toString());
    }
    return list;
  }

  public void put(String name, String value)
  {
    m_parameters.put(name, value);
  }

  public void put(String name, byte[] value)
  {
    // Base64 carries arbitrary bytes with no characters that need escaping.
    m_parameters.put(name, Base64.getEncoder().encodeToString(value));
  }

  /**
   * The parameter's value, or null when it is absent.
   */
  public String get(String name)
  {
    return (String) m_parameters.get(name);
  }

  /**
   * The bytes of the parameter's Base64 value, or null when it is absent.
   */
  public byte[] getBase64Decoded(String name)
  {
    String value = get(name);
    // Text that is not valid Base64 throws IllegalArgumentException.
    return (value == null) ? null : Base64.getDecoder().decode(value);
  }

  public String toString()
  {
    StringBuffer text = new StringBuffer();
    for (Iterator each = m_parameters.entrySet().iterator(); each.hasNext(); )
    {
      Map.Entry parameter = (Map.Entry) each.next();
      text.append(parameter.getKey()).append("=\"");
      String value = (String) parameter.getValue();
      for (int i = 0; i < value.length(); i++)
      {
        // Escapes exactly the characters parse unescapes, so parse(toString()) gives back the same
        // values.
        if (value.charAt(i) == '"' || value.charAt(i) == '\\')
          text.append('\\');
        text.append(value.charAt(i));
      }
      text.append('"');
      if (each.hasNext())
        text.append(", ");
    }
    return text.toString();
  }
}
