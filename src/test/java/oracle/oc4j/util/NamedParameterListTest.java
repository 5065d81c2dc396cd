/*
 * Tests that NamedParameterList parses a header-style parameter string and that its text form
 * parses back to the same values.
 */
package oracle.oc4j.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NamedParameterListTest
{
  @Test
  public void parsingSkipsTheSchemeAndReadsQuotedEscapedAndBareValues()
  {
    // The leading scheme word is skipped, both ", " and "," separate parameters, quoted values
    // honour backslash escapes, and realm is unquoted.
    NamedParameterList list = NamedParameterList.parse("KeyExchange key=\"AAEC/w==\", username=\"a\\\"b\\\\c\",realm=x");
    assertArrayEquals(new byte[] { 0, 1, 2, -1 }, list.getBase64Decoded("key"));
    assertEquals("a\"b\\c", list.get("username"));
    assertEquals("x", list.get("realm"));
    // A name that is absent gives null, not an empty array.
    assertNull(list.getBase64Decoded("password"));
  }

  @Test
  public void theTextFormQuotesEachValueAndParsesBack()
  {
    NamedParameterList list = NamedParameterList.create();
    list.put("username", "a\"b");
    list.put("key", new byte[] { 0, 1, 2, -1 });
    // Every value is quoted with its quotes escaped, parameters are joined by ", ", and byte
    // values appear as the Base64 text that parse decodes.
    assertEquals("username=\"a\\\"b\", key=\"AAEC/w==\"", list.toString());
    NamedParameterList parsed = NamedParameterList.parse("KeyExchange " + list);
    assertEquals("a\"b", parsed.get("username"));
    assertArrayEquals(new byte[] { 0, 1, 2, -1 }, parsed.getBase64Decoded("key"));
  }
}
