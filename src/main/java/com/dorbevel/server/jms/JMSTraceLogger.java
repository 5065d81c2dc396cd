package com.dorbevel.server.jms;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.TraceLoggerJrf;

/**
 * Trace logger of a JMS class, over the trace logger named after the class.
 **/
final class JMSTraceLogger
{
  JMSTraceLogger( Class cls )
  {
    m_logger = TraceLoggerJrf.getLogger( cls );
  }

  void fine( String msg )
  {
    // The message is logged at FINE, so it shows only when the class's logger enables that level.
    m_logger.fine( msg );
  }

  void fine( String msg, Throwable thr )
  {
    m_logger.log( Level.FINE, msg, thr );
  }

  private final Logger m_logger;
}
