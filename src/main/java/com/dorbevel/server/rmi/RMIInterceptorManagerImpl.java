/*
 * Runs the registered RMI interceptors around each remote call on both client and server, and
 * carries their per-call contexts over the object streams. On the client,
 * fireSendRequestInterceptor picks the interested interceptors and writes their contexts.
 * fireReadReplyInterceptor then reads the returned contexts, and fireReceiveReplyInterceptor or
 * fireReceiveExceptionInterceptor finishes the call. On the server,
 * fireReadRequestContextInterceptor reads the contexts and fireReceiveRequestInterceptor notifies
 * the interceptors. fireSendReplyInterceptor or fireSendExceptionInterceptor then writes the reply
 * prefix and the contexts. Per-call InterceptorInfo lists are shared through the caller's
 * LongHashMap keyed by call id, and on the wire each context entry is a true boolean, an int
 * identifier and an object, with a false boolean ending the sequence.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.util.LongHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.j2ee.util.TraceLoggerJrf;

class RMIInterceptorManagerImpl implements RMIInterceptorManager
{
   /**
    * Registered RMIInterceptor objects in registration order, duplicates included; request-side
    * notifications follow this order and reply or exception notifications walk each per-call list
    * backwards.
    */
   private ArrayList m_registrations = new ArrayList();
   /**
    * 5 << 20 is 5 × 1,048,576 = 5,242,880 bytes.
    */
   static final int MAX_INTERCEPTOR_DATA_BYTES = 5 << 20;

   static Logger m_logger;
   
   static 
   {
      m_logger = TraceLoggerJrf.getLogger(RMIInterceptorManagerImpl.class);
   }   

   /**
    * Clears only the registrations; per-call lists already stored in the maps are separate
    * ArrayLists of InterceptorInfo and are left as they are.
    */
   void reset()
   {
      m_registrations.clear();
   }
   
   void registerInterceptor(RMIInterceptor interceptor)
   {
      m_registrations.add(interceptor);
   }
   
   /**
    * Each element is cast on its own, so a non-RMIInterceptor element throws ClassCastException
    * after the earlier elements are already registered.
    */
   void registerInterceptors(Collection interceptors)
   {
      for (Iterator iter = interceptors.iterator(); iter.hasNext(); )
      {
         registerInterceptor((RMIInterceptor) iter.next());
      }
   }

   /**
    * Notifies every interested interceptor before a request is sent and writes
    * their contexts to the stream. An exception thrown by an interceptor
    * cancels the request.
    */
   public void fireSendRequestInterceptor(LongHashMap clientInterceptors,
                                          ObjectOutputStream out,
                                          int command,
                                          int callId)
                                          throws RMIInterceptorException
   {      
      try
      {
         // Fresh InterceptorInfo wrappers are built for every call, so contexts of different calls
         // never share a wrapper.
         List interestedInterceptors = new ArrayList();
         for (int i=0; i<m_registrations.size(); i++)
         {
            RMIInterceptor interceptor = (RMIInterceptor) m_registrations.get(i);
            if (interceptor.isInterested(command))
            {
               // If an interceptor or its context write fails, doSendRequest notifies the
               // interceptors already in the list in reverse and rethrows, so the loop stops and
               // no list is stored in the map.
               doSendRequest(new InterceptorInfo(interceptor),          
                                                 interestedInterceptors,
                                                 out);
            }
         }
         // The list is stored only after every interested interceptor succeeded; the reply-reading
         // and finishing methods look it up under the same callId.
         clientInterceptors.put(callId, interestedInterceptors);
         // This false ends the context entries that readInterceptorContexts reads on the server.
         writeNoMoreContextsMarker(out);
      }           
      catch (RMIInterceptorException e)     
      {
         // Rethrown unchanged so the generic handler below does not wrap it a second time.
         throw e;
      }
      catch (Exception e)
      {
         throw new RMIInterceptorException("Exception occurred invoking send interceptor", e);
      }                                          
   }   
   
   /**
    * Per-call state for one interceptor: its identifier taken once at construction, the context
    * received from or to be sent to the peer, and whether its server-side receive notification
    * succeeded.
    */
   private class InterceptorInfo
   {
      private int m_identifier;
      private RMIInterceptor m_interceptor = null;
      private Object m_context;
      // set once this interceptor's receive-request notification has completed
      private boolean m_receiveNotificationCompleted;      
      
      private InterceptorInfo(RMIInterceptor interceptor)
      {
         m_identifier = interceptor.getIdentifier();
         m_interceptor = interceptor;
      }

      private boolean didReceiveNotificationComplete()
      {
         return m_receiveNotificationCompleted;
      }
      
      private void markReceiveNotificationComplete()
      {
         m_receiveNotificationCompleted = true;
      }
      
      private void setContext(Object context)
      {
         m_context = context;
      }
      
      private Object getContext()
      {
         return m_context;
      }
      
      private int getIdentifier()
      {
         return m_identifier;
      }
      
      private RMIInterceptor getInterceptor()
      {
         return m_interceptor;
      }
   }
   
   /**
    * This method is called on the client stub side.
    */
   private void doSendRequest(InterceptorInfo interceptor,
                              List interceptors,
                              ObjectOutputStream out)                            
                              throws Exception
   {                    
      try
      {
         // A null context writes no entry, but the interceptor is still recorded and so still gets
         // the reply or exception notification.
         Object context = interceptor.getInterceptor().processSendRequest();
         // Added before the writes, so if writing its context fails this interceptor is also told
         // through receiveException.
         interceptors.add(interceptor);
         if (context != null)
         {
            out.writeBoolean(true);
            out.writeInt(interceptor.getIdentifier());
            out.writeObject(context);      
         }      
      }
      catch (Exception e)
      {
         // callReceiveException always throws, so the exception leaves doSendRequest after the
         // compensating notifications.
         callReceiveException(e, interceptors);
      }   
   }
   
   /**
    * Notifies from last to first. An exception from one interceptor replaces e for the ones after
    * it, and the last such exception (or the original one if none failed) is always thrown; for
    * example, with [A, B], if B throws X then A receives X and X is thrown.
    */
   private void callReceiveException(Exception e, List interceptors) throws Exception
   {
      for (int i=interceptors.size() -1 ; i>= 0; i--)
      {
         try
         {
            ((InterceptorInfo) interceptors.get(i)).getInterceptor().receiveException(e);
         }
         catch (Exception subException)
         {
            // could not handle exception
            e = subException;
         }
      }
      throw e;
   }

   public void fireReceiveReplyInterceptor(LongHashMap clientInterceptors,
                                           int callId) 
                                           throws RMIInterceptorException   
    {
      try
      {
         // remove makes each call finish once; with no entry there is nothing to notify.
         ArrayList interceptors = (ArrayList) clientInterceptors.remove(callId);
         if (interceptors == null)
         {
            return;
         }
                 
         for (int i = interceptors.size() - 1; i >= 0; i--)
         {
            // Removing before notifying leaves only earlier interceptors in the list, so a failure
            // in doReceiveReply reaches just those, in reverse, and then ends the loop by
            // throwing.
            InterceptorInfo interceptor = (InterceptorInfo) interceptors.remove(i);
            doReceiveReply(interceptor, interceptors);               
         }        
      }
      catch (Exception e)
      {
         throw new RMIInterceptorException("Exception occurred making receiveReply notifications", e);
      }
   }
   
   public void fireSendExceptionInterceptor(LongHashMap serverInterceptors,
                                            ObjectOutputStream out,
                                            int callId,
                                            Throwable ex) 
                                            throws IOException
   {
      try
      {      
         // The false prefix tells fireReadReplyInterceptor on the client that an exception reply
         // follows; it is written even when no list is stored for the call.
         writeExceptionResponseMarker(out);
         List interceptors = (List) serverInterceptors.remove(callId);
         if (interceptors == null)
         {
            return;
         }
         
         for (int i = interceptors.size() - 1; i >= 0; i--)
         {
            // Removing each entry first leaves only the earlier interceptors for
            // callSendException.
            InterceptorInfo interceptor = (InterceptorInfo) interceptors.remove(i);
            
            // Only interceptors whose processReceiveRequest returned normally are told of the
            // exception.
            if (interceptor.didReceiveNotificationComplete())
            {
               // On failure, callSendException passes the new exception to every remaining earlier
               // interceptor, without the completion check, and throws, which ends the loop and is
               // wrapped below.
               try
               {
                  interceptor.getInterceptor().sendException(ex);
               }
               catch (Exception e)
               {
                  // could not handle exception
                  callSendException(e, interceptors.size() - 1, interceptors);
               }
            }
         }
      }                                               
      catch (Exception e)
      {
         IOException ioe = new IOException("Exception occurred invoking sendException on  interceptor");
         ioe.initCause(e);
         throw ioe;
      }
   }   
   public void fireReceiveExceptionInterceptor(LongHashMap clientInterceptors, 
                                               int id, 
                                               Throwable ex)
                                               throws IOException
   {
 
      try
      {
         List interceptors = 
            (ArrayList) clientInterceptors.remove(id);

         if (interceptors == null)
         {
            return;
         }
         for (int i = interceptors.size() - 1; i >= 0; i--)
         {
            // Same remove-then-notify order as the reply path, so callReceiveException sees only
            // the earlier interceptors and its throw ends the loop.
            InterceptorInfo interceptor = (InterceptorInfo) interceptors.remove(i);
            
            try
            {
               interceptor.getInterceptor().receiveException(ex);
            }
            catch (Exception e)
            {
               callReceiveException(e, interceptors);
            }
         }
      }
      catch (Exception e)
      {
         IOException ioe = new IOException("Exception occurred making receiveException notifications");
         ioe.initCause(e);
         throw ioe;
      }
   } 
   
      
   void receiveException(int callId, Throwable ex) throws Exception
   {
   }

   /**
    * This method is called when a request is received on the server side. An
    * exception thrown by an interceptor cancels the request.
    */    
   public void fireReceiveRequestInterceptor(LongHashMap serverInterceptors,                                                          
                                                       int id,
                                                       RMIInterceptorContext metaContext)
                                                       throws RMIInterceptorException
   {                                     
      try
      {   
         // get, not remove: the list must stay for the reply or exception path that follows.
         ArrayList interceptors = (ArrayList) serverInterceptors.get(id);
         if (interceptors == null)
         {
            return;
         }
              
         // Forward order, matching the client's send order; a failure stops the loop because
         // doReceiveRequest rethrows.
         for (int i=0; i< interceptors.size() ; i++)
         {
            InterceptorInfo interceptor = (InterceptorInfo) interceptors.get(i);
            doReceiveRequest(interceptor, i, interceptors, metaContext);            
         }
      }                                       
      catch (Exception e)
      {
         throw new RMIInterceptorException("Exception occurred making interceptor receive notifications", e);
      }
   }

   /**
    * Returns the live registration list, not a copy, so changes through it affect later calls.
    */
   List getRegisteredInterceptors()
   {
      return m_registrations;
   }

   private void doReceiveRequest(InterceptorInfo interceptor, int index, ArrayList interceptors, RMIInterceptorContext metaContext)                                            
                                                       throws Exception
   {
      // On failure, only interceptors before index (already notified) get sendException, in
      // reverse, and the exception is rethrown; with index 0 nobody is notified and e is thrown
      // directly.
      try
      {
         interceptor.getInterceptor().processReceiveRequest(interceptor.getContext(), metaContext);
         // Set only after processReceiveRequest returns; both server reply paths use this flag to
         // skip interceptors.
         interceptor.markReceiveNotificationComplete();
      }
      catch (Exception e)
      {
         // error during notification, so make a failure notification
         callSendException(e, index-1, interceptors);
      }
   }

   private void doReceiveReply(InterceptorInfo interceptor, ArrayList interceptors) throws Exception
   {
      try
      {      
         // The context is the one fireReadReplyInterceptor read from the reply, or null if none
         // was sent.
         interceptor.getInterceptor().processReceiveReply(interceptor.getContext());
      }
      catch (Exception e)
      {
         callReceiveException(e, interceptors);
      }
   }   
  
   /**
    * This method is called when a RMI reply on the server side is to be sent out.
    * An exception thrown by an interceptor denotes an RMI failure.
    */ 
   public void fireSendReplyInterceptor(LongHashMap serverInterceptors, 
                                        RMIOutputStream out,
                                        int callId)
                                        throws IOException
   {
      try
      {
         // True prefix for a normal reply, written before the lookup so it appears even when no
         // list exists.
         writeNormalResponseMarker(out);
         List interestedInterceptors = (List) serverInterceptors.remove(callId); 
         if (interestedInterceptors != null)
         {
            // The decrement happens in get(i--), so inside the body i already points at the
            // previous interceptor; for example, with size 3 a failure at element 2 calls
            // callSendException with i = 1, covering elements 1 and 0.
            for (int i = interestedInterceptors.size() - 1; i >= 0;)
            {
               InterceptorInfo interceptor = (InterceptorInfo) interestedInterceptors.get(i--);
               
               if (!interceptor.didReceiveNotificationComplete())
               {
                  continue;
               }
               try
               {
                  Object context = interceptor.getInterceptor().processSendReply();
                  // The returned context, possibly null, replaces the one that came with the
                  // request; null means nothing is written for it.
                  interceptor.setContext(context);
               }
               catch (Exception e)
               {
                     // could not handle exception
                  callSendException(e, i, interestedInterceptors);
               }
            }                
                
            // Writes in forward order and skips null contexts; interceptors skipped above keep
            // their request context, which is written if non-null.
            writeInterceptorContexts(out, interestedInterceptors);
         }
      }
      catch (IOException e)
      {
         // Already an IOException, so rethrown without wrapping.
         throw e;
      }
      catch (Exception e)
      {
         IOException ioe = new IOException("Exception occurred invoking send reply interceptor");
         ioe.initCause(e);
         throw ioe;
      }
      finally
      {
         // The end marker is written in every case, including after a failure, before any
         // exception propagates.
         writeNoMoreContextsMarker(out);         
      }
   }
   
   /**
    * Same entry layout as doSendRequest: true, identifier, context object.
    */
   private void writeInterceptorContexts(RMIOutputStream out, List interestedInterceptors) throws IOException
   {
      for (Iterator each = interestedInterceptors.iterator(); each.hasNext(); )
      {
         InterceptorInfo info = (InterceptorInfo) each.next();
         if (info.getContext() != null)
         {
            out.writeBoolean(true);
            out.writeInt(info.getIdentifier());
            out.writeObject(info.getContext());
         }
      }
   }
   
   /**
    * Reply prefix read by fireReadReplyInterceptor: true here for a normal reply, false in
    * writeExceptionResponseMarker.
    */
   private void writeNormalResponseMarker(ObjectOutputStream out) throws IOException
   {
      out.writeBoolean(true);
   }
   
   private void writeExceptionResponseMarker(ObjectOutputStream out) throws IOException
   {
      out.writeBoolean(false);
   }   
   
   /**
    * Also a false boolean; it is told apart from the exception prefix only by its position in the
    * stream.
    */
   private void writeNoMoreContextsMarker(ObjectOutputStream out) throws IOException
   {
      out.writeBoolean(false);      
   } 
   
   /**
    * Same pattern as callReceiveException but calls sendException from listIndex down to 0; a
    * listIndex of -1 notifies nobody, and the method always throws.
    */
   private void callSendException(Exception e, int listIndex, List interceptors) throws Exception
   {      
      for (int i=listIndex; i>= 0; i--)
      {
         try
         {
            ((InterceptorInfo) interceptors.get(i)).getInterceptor().sendException(e);
         }
         catch (Exception subException)
         {
            // could not handle exception
            e = subException;
         }
      }
      throw e;
   }
   
   private int getNextContextId(ObjectInputStream in) throws IOException
   {
      // -1 signals the false end marker.
      return (in.readBoolean()) ? in.readInt() : -1;
   }
   
   public void fireReadRequestContextInterceptor(LongHashMap serverInterceptors, 
                                                       ObjectInputStream in,                                                               
                                                       int command,
                                                       int callId)
                                                       throws IOException
   {    
      // The server builds its own list from its registrations, so contexts are matched to it by
      // identifier rather than by position.
      List interceptors = getInterestedInterceptors(command);
      readInterceptorContexts(in, interceptors);
      // Stored for fireReceiveRequestInterceptor and later removed by the send-reply or
      // send-exception path.
      serverInterceptors.put(callId, interceptors);
   }
   
   private void readInterceptorContexts(ObjectInputStream in, List interceptors) throws IOException
   {                                                            
      int identifier;
      // Reads entries until the false end marker.
      while ((identifier = getNextContextId(in)) != -1)
      {
         Object context = null;
         
         try
         {
            context = in.readObject();
         }
         catch (ClassNotFoundException e)
         {
            // The context stays null and is still assigned to a matching interceptor.
            m_logger.log(Level.SEVERE, "unable to recover remote context: {0}", e.getMessage());
         }
         
         // A context whose identifier matches no interceptor, or that arrives with a null list, is
         // read and dropped.
         InterceptorInfo info = getInterceptorInfo(interceptors, identifier);
         if (info != null)
         {
            info.setContext(context);    
         }           
      }
   }
   
   private List getInterestedInterceptors(int commandId)
   {
      ArrayList interceptors = new ArrayList();
      for (Iterator each = m_registrations.iterator(); each.hasNext(); )
      {
         RMIInterceptor interceptor = (RMIInterceptor) each.next();
         if (interceptor.isInterested(commandId))
         {
            interceptors.add(new InterceptorInfo(interceptor));
         }
      }
      return interceptors;
   }
   
   /**
    * Linear search; if identifiers repeat, the first match wins.
    */
   private InterceptorInfo getInterceptorInfo(List interceptors, int identifier)
   {
      if (interceptors == null)
      {
         return null;
      }
      
      for (Iterator each = interceptors.iterator(); each.hasNext(); )
      {
         InterceptorInfo info = (InterceptorInfo) each.next();
         if (identifier == info.getIdentifier())
         {
            return info;
         }
      }
      
      return null;
   }
   
   /**
    * Returns true when the prefix is false (an exception reply), without reading contexts;
    * otherwise it reads the contexts into the call's list and returns false. It uses get, not
    * remove, so the finishing method still finds the list, and a missing list still lets the
    * entries be consumed.
    */
   public boolean fireReadReplyInterceptor(LongHashMap clientInterceptors, 
                                                 ObjectInputStream in,
                                                 int id)
                                                 throws IOException
   {
      if (!in.readBoolean())
      {
         return true;
      }
      
      try
      {
         ArrayList interceptors = 
            (ArrayList) clientInterceptors.get(id);
         
         readInterceptorContexts(in, interceptors);
         return false;
      }
      catch (IOException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         IOException ioe = new IOException("Exception occurred reading returned contexts");
         ioe.initCause(e);
         throw ioe;
      }
   }
   
}
