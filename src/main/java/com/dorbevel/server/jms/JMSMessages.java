/*
 * Keeps a fixed table of message texts keyed by ID, copied into a map once when the class loads.
 * Messages are built from it as the ID, a colon and the MessageFormat text with its numbered
 * arguments filled in.
 */
package com.dorbevel.server.jms;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the JMS client's messages. A message starts with its ID.
 **/
final class JMSMessages
{
  private static final Object[][] CONTENTS =
  {
    { "J2EE JMS-01001", "{0} is closed." },
    { "J2EE JMS-01002", "{0}: {1} must not be null." },
    { "J2EE JMS-01003", "{0} does not support the {1} domain." },
    { "J2EE JMS-01004", "{0}: {1} is not supported." },
    { "J2EE JMS-01005", "The in-process JMS server {0} is no longer running." },
    { "J2EE JMS-01006", "{0} has been deleted." },
    { "J2EE JMS-01200", "Unable to connect to the JMS server at {0} port {1} as user {2}." },
    { "J2EE JMS-01201", "{0}: a durable subscription needs a name." },
    { "J2EE JMS-01202", "{0}: the client ID cannot be set to {1} once the connection has been used." },
    { "J2EE JMS-01203", "{0}: the client ID cannot be set to {1}; it was preset to {2}." },
    { "J2EE JMS-01206", "{0} is already registered with the server." },
    { "J2EE JMS-01207", "{0}: maxMessages must be positive, not {1}." },
  };

  private static final Map s_texts = new HashMap();

  static
  {
    for( int i = 0; i < CONTENTS.length; i++ )
      s_texts.put( CONTENTS[i][0], CONTENTS[i][1] );
  }

  private JMSMessages()
  {
  }

  /**
   * Returns the message for the ID, its arguments shown as strings (so a port shows no grouping).
   **/
  static String getMessage( String id, Object... args )
  {
    // Converting each argument to a string first makes a port of 8080 show as "8080" rather than
    // the grouped "8,080" MessageFormat gives a number; a null argument shows as "null".
    Object[] strs = new Object[args.length];

    for( int i = 0; i < args.length; i++ )
      strs[i] = String.valueOf( args[i] );

    return( id + ": " + MessageFormat.format( (String) s_texts.get( id ), strs ) );
  }
}
