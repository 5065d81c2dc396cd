package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * A session of an XA connection: always transacted; its XA resource is not supported.
 **/
class DorbevelXASession extends DorbevelSession implements XASession
{
  DorbevelXASession( DorbevelConnection conn, int domain )
  {
    // The session is always transacted, with SESSION_TRANSACTED as its acknowledge mode.
    super( conn, true, SESSION_TRANSACTED, true, domain );
  }

  public Session getSession()
  throws JMSException
  {
    // The session is only checked for being open. This throws IllegalStateException once it is
    // closed, and counts as a use that marks it dirty.
    lock( "getSession" );
    unlock();
    return( this );
  }

  public XAResource getXAResource()
  {
    throw new UnsupportedOperationException( "getXAResource" );
  }
}
