/*
 * Collects catalog elements in state 12 and asks the server about them in batched request packets
 * of type 40 or 41. UnknownFlusher gathers such elements from the catalogs, and in its refresh
 * variant also from database rows, skipping id/type pairs already in a static set until
 * resetState; the refresh variant also raises depth, on which hasActiveRequest and processRequest
 * depend. UnknownRequestTask subclasses register through soft references, submit a batch and get
 * onReady once none of their elements are pending. ProcessListener parses each finished job's
 * buffer, marks matching elements done in every live task and queues cleanupTask, which prunes
 * collected tasks and lets ready ones fire.
 */
package ru.talvovan.app_288000059642.catalog;

import android.database.Cursor;

import java.io.EOFException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.app_288000059642.appinfo.BufferReceiver;
import ru.talvovan.app_288000059642.appinfo.CatalogStore;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

/**
* Менеджер запросов неизвестных элементов.
*/
public class UnknownRequests {
   
   /**
    * Set as the queue of every request packet built here, so onJobDone runs for both flusher and
    * task requests.
    */
   public static NetJob.JobCallback listener = new ProcessListener();
   /**
    * Prunes references whose task was collected and gives each remaining task a chance to fire
    * onReady; holding the list lock keeps this from interleaving with registration or
    * ProcessListener.
    */
   public static Runnable cleanupTask = new Runnable() {
      @Override
      public void run() {
         synchronized( listeners ) {
            Iterator< SoftReference< UnknownRequestTask > > it = listeners.iterator();
            while ( it.hasNext() ) {
               SoftReference< UnknownRequestTask > w = it.next();
               UnknownRequestTask t = w == null ? null : w.get();
               if ( t == null )
                  it.remove();
               else
                  t.tryStart();
            }
         }
      }
   };
   /**
    * Soft references let a registered task be garbage collected; cleared entries are removed
    * lazily by cleanupTask and onJobDone.
    */
   public static ArrayList< SoftReference< UnknownRequestTask >> listeners = new ArrayList< SoftReference< UnknownRequestTask >>();
   
   /**
    * Id/type pairs already queued by a flusher; a pair is requested at most once until resetState
    * clears the set.
    */
   private static SessionManager.IntPair.PairSet lock = new SessionManager.IntPair.PairSet();
   private static UnknownFlusher flushTask = new UnknownFlusher( false );
   private static UnknownFlusher refreshTask = new UnknownFlusher( true );
   /**
    * Raised only after a database refresh run; resetState sets it back to 0.
    */
   private static int depth = 0;  // 1 - активен

   static {
      // event 93 triggers a refresh that also loads unknowns from the database
      EventBus.addPending( 93, refreshTask );
   }

   /**
    * Reuses the single flush runnable with a delay of 1000, so repeated calls pass the same task
    * object to the queue.
    */
   public static void scheduleFlush() {
      if ( flushTask == null )
         flushTask = new UnknownFlusher( false );
      WakeLockJobQueue.addDelayedJob( flushTask, 1000 );
   }
   
   /**
    * Активен ли в данный момент какой либо запрос списка неизвестных объектов ?
    */
   public static boolean hasActiveRequest() {
      // Requires at least one completed database refresh run and an online data store.
      if ( depth <= 0 )
         return false;
      BufferReceiver store = SessionManager.getInstance().dataStore;
      return store != null && store.isOnline();
   }

   public static void resetState() {
      depth = 0;
      lock.clear();
   }

   /**
    * Counts non-null elements in state 12; null or empty input gives 0.
    */
   public static int countUnknown( Collection< Element > users ) {
      if ( users == null || users.size() == 0 )
         return 0;
      int result = 0;

      for ( Element user : users )
         if ( user != null && user.getState() == 12 )
            result++;
      return result;
   }

   public static void processRequest( Element element, boolean forceScheduleFirst ) {
      if ( element == null )
         return;
      if ( !hasActiveRequest() ) {
         AppLogger.logInfo( "RgUNKEl", "stopped request for " + element.toString() );
         return;
      }
      // A state-14 element is handed to markAsPending only when forceScheduleFirst is set; a flush
      // is then scheduled if the element is in state 12 afterwards.
      if ( forceScheduleFirst && element.getState() == 14 )
         element.markAsPending();
      if ( element.getState() == 12 )
         scheduleFlush();
   }


   private static class UnknownFlusher implements Runnable {
      
      /**
       * Built lazily by getPacket and cleared at the start of each run, so a packet exists only if
       * that run queued at least one element.
       */
      private RequestJob request40, request41;
      
      boolean fromDb = false;
      /**
       * Positive while database rows are replayed, which stops addUnknown from inserting default
       * rows for elements that came from the database.
       */
      private int nesting = 0;

      public UnknownFlusher( boolean preloadFromDB ) {
         fromDb = preloadFromDB;
      }

      /**
       * Writes the type and marks the buffer, then writes serId 17 and a fresh sequence number;
       * addUnknown appends three-int records after this header.
       */
      private RequestJob buildPacket( byte type ) {
         RequestJob job = new RequestJob();
         job.setType( type );
         job.getReadBuffer().writeType( type );
         job.getReadBuffer().mark();
         job.setQueue( listener );
         job.serId = 17;
         job.numId = (int)SessionManager.nextSequence();
         job.getReadBuffer().writeInts( job.serId, job.numId );
         return job;
      }

      private RequestJob getPacket( byte type ) {
         if ( type == 40 ) {
            if ( request40 == null )
               request40 = buildPacket( (byte)40 );
            return request40;
         }
         if ( type == 41 ) {
            if ( request41 == null )
               request41 = buildPacket( (byte)41 );
            return request41;
         }
         return null;
      }

      /**
       * Pairs with a zero id or type are ignored. A type-2 element whose id equals
       * NClient.getRvsId() goes into the type-41 packet and every other element into type 40; each
       * record is id, type, code.
       */
      private void addUnknown( int elementId, int elementType, int code ) {
         if ( elementId == 0 || elementType == 0 )
               return;
         if ( lock.containsPair( elementType, elementId ) )
               return;
         lock.addPair( elementType, elementId );
         if ( nesting <= 0 )
            SqlQueries.ElementsInfo.insertDefault( elementId, elementType );
         byte type = 40;
         if ( 2 == elementType && NClient.getRvsId() == elementId )
            type = 41;
         getPacket( type ).getReadBuffer().writeInts( elementId, elementType, code );
         AppLogger.logVerbose( "RgUNKEl", String.format( "rqUnknown=%d:%d", elementId, elementType ) );
      }

      private void addUnknownFor( Element element, int code ) {
         addUnknown( element.getId(), element.getType(), code );
      }

      private void addFromList( ElementRegistry regis ) {
         if ( regis == null )
            return;
         for ( Element element : regis.getElements().values() ) {
            if ( element.getState() == 12 )
               addUnknownFor( element, 0 );
         }
      }

      @Override
      public void run() {
         // Does nothing while the client or catalog store is offline, so depth also stays
         // unchanged then.
         if ( !NClient.isOnline() || CatalogStore.instance == null || !CatalogStore.instance.isOnline() )
            return;
         request40 = null;
         request41 = null;
         if ( fromDb ) {
            nesting++;
            Cursor c = null;
            try {
               try {
                  // Columns 0 to 2 are read as id, type and a code that is passed through
                  // NetworkCodes.mapCode.
                  c = DbHelper.queryRaw(  SqlQueries.ElementsInfo.buildSelectJoin( 0 ) );
                  if ( c != null && c.getCount() > 0 ) {
                     if ( c.moveToFirst() ) {
                        do {
                           addUnknown( c.getInt( 0 ), c.getInt( 1 ), NetworkCodes.mapCode( c.getInt( 2 ), 0 ) );
                        } while ( c.moveToNext() );
                     }
                  }
               }
               catch ( Exception exc ) {
                  AppLogger.logErrorWithThrowable( "RgUNKEl", "RequestUnknownsFromDB", exc );
               }
               finally {
                  if ( c != null )
                     c.close();
               }
            }
            finally {
               // nesting is restored and depth raised even if the query throws, so a failed
               // database read still marks requests as active.
               nesting--;
               depth++;
            }
         }
         // Catalogs 1, 2, 9, 4 and 8 are scanned in that order; pairs already added from the
         // database are skipped by the lock set.
         addFromList( Catalog.findCatalog( 1 ) );
         addFromList( Catalog.findCatalog( 2 ) );
         addFromList( Catalog.findCatalog( 9 ) );
         addFromList( Catalog.findCatalog( 4 ) );
         addFromList( Catalog.findCatalog( 8 ) );
         // Only packets that received entries are sent.
         if ( request40 != null )
            NClient.getInstance().addJob( request40 );
         if ( request41 != null )
            NClient.getInstance().addJob( request41 );
      }
     
   }
   
   private static class ProcessListener implements NetJob.JobCallback {

      @Override
      public void onJobDone( NetJob job ) {
         if ( !( job instanceof RequestJob ) )
            return;
         // With no registered tasks the buffer isn't parsed at all.
         ArrayList< SoftReference< UnknownRequestTask >> _listeners = listeners;
         if ( _listeners == null || _listeners.size()  == 0 )
            return;
         
         HashSet< Element > tmp = new HashSet<Element>();
         PacketBuffer buf = ((RequestJob)job).getReadBuffer();
         // Reading starts at offset 13 and consumes 12-byte records while at least 12 bytes
         // remain: the first int is taken as type, the second as id and the third is skipped. E.g.
         // 30 remaining bytes yield two records, and the last 6 bytes are left unread.
         buf.setPosition( 13 );
         StringBuilder log = new StringBuilder();
         log.append( "UnknownEl processDone. rqList=[" );
         while ( buf.remaining() >= 12 ) {
            try {
               int type = buf.readInt();
               int id = buf.readInt();
               log.append( id )
               .append( ':' )
               .append( type )
               .append( ',' );
               buf.skip( 4 );
               Element e = Catalog.findElement( type, id );
               // Pairs with no catalog element are logged but not forwarded.
               if ( e != null )
                  tmp.add( e );
            }
            catch ( Exception exc ) {
               AppLogger.logException( exc );
            }
         }
         
         AppLogger.logInfo( "RgUNKEl", log.toString() );
         // If nothing matched, no task is notified and cleanupTask isn't queued.
         if ( tmp.size() <= 0 )
            return;
         synchronized( UnknownRequests.listeners ) {
            Iterator< SoftReference< UnknownRequestTask > > it = UnknownRequests.listeners.iterator();
            while ( it.hasNext() ) {
               SoftReference< UnknownRequestTask > w = it.next();
               UnknownRequestTask queue = w == null ? null : w.get();
               if ( queue == null )
                  it.remove();
               else {
                  // Each task's done set serves as its lock, the same one that submit and run hold
                  // while touching pending.
                  synchronized ( queue.done ) {
                   for ( Element e : tmp )
                        queue.markDone( e );
                  }
               }
            }
         }
         // Firing onReady is left to cleanupTask on the job queue rather than done inside this
         // callback.
         WakeLockJobQueue.addJob( cleanupTask );
      }
   
   }
   
   /**
    * Subclasses implement onReady; a caller submits a collection, the task requests only elements
    * still in state 12, and onReady runs at most once per submit.
    */
   public static abstract class UnknownRequestTask implements Runnable {
      
      /**
       * Sequence value from the latest submit, reused as numId of the packet that run builds.
       */
      private volatile long timestamp;
      protected HashSet< Element > done = new HashSet< Element >();
      /**
       * Holds the timeoutMins argument of submit; nothing in this class reads it.
       */
      protected volatile int batchSize;
      private HashSet<Element> pending = new HashSet<Element>();
      /**
       * Counts onReady calls since the last submit; 0 means onReady is still due.
       */
      private volatile int attempts = 0;
      
      public UnknownRequestTask() {
         synchronized( listeners ) {
            listeners.add( new SoftReference<UnknownRequestTask>( this ) );
         }
      }
      
      /**
       * Returns false while elements are pending; once none are, calls onReady only if it hasn't
       * run since the last submit, and returns true either way.
       */
      private boolean tryStart() {
         
         boolean done = pendingCount() <= 0;
         if ( !done )
            return false;
         if ( attempts > 0 )
            return true;
         attempts++;
         onReady();
         return true;
      }
      
      /**
       * Only an element that was pending moves to done; any other element is ignored.
       */
      private void markDone( Element element ) {
         if( pending != null && pending.size() > 0 )
            if ( pending.remove( element ) )
               done.add( element );
      }
      
      protected abstract void onReady();
      
      public int pendingCount() {
         return pending.size();
      }
      
      /**
       * Under the done lock, resets both sets and the attempt counter, then sorts non-null
       * elements: state 12 goes to pending, any other state to done. E.g. three elements in states
       * 12, 12 and 5 put two in pending and one in done. The task then queues itself to run.
       */
      public int submit( Collection< Element > list, int timeoutMins ) {
         synchronized ( done ) {
            timestamp = SessionManager.nextSequence();
            done.clear();
            pending.clear();
            
            batchSize = timeoutMins;
            
            for ( Element e : list ) {
               if ( e == null )
                  continue;
               else if ( e.getState() == 12 )
                  pending.add( e );
               else
                  done.add( e );
            }
            attempts = 0;
         }
         
         WakeLockJobQueue.addJob( this );
         return pendingCount(); 
      }

      @Override
      public void run() {
         // With nothing pending, this finishes through tryStart and sends no packet.
         if ( tryStart() )
            return;
         final RequestJob job = new RequestJob();
         job.setQueue( listener );
         job.setType( (byte) 40 );
         job.getReadBuffer().writeType( 40 );
         job.getReadBuffer().mark();

         job.serId = 17;
         // Uses the submit timestamp rather than a new sequence number, unlike UnknownFlusher
         // packets.
         job.numId = (int) timestamp;
         job.getReadBuffer().writeInts( job.serId, job.numId );
         int count = 0;
         synchronized( done ) {
            if (  pending != null && pending.size() > 0 ) {
               for ( Element e : pending ) {
                  count++;
                  job.getReadBuffer().writeInts( e.getId(), e.getType(), 0 );
                  // Each pending element also gets a default database row.
                  SqlQueries.ElementsInfo.insertDefault( e.getId(), e.getType() );
               }
            }
         }
         // When the job closes, default rows are written again for whatever is still pending at
         // that time.
         job.setCloseListener( new Runnable()  {
            @Override
            public void run() {
               synchronized( done ) {
                  for ( Element e : pending )
                     SqlQueries.ElementsInfo.insertDefault( e.getId(), e.getType() );
               }
            }
         });
         // If the client or store is offline, the packet is not queued.
         if ( count > 0 ) {
            if ( NClient.isOnline() && CatalogStore.instance != null && CatalogStore.instance.isOnline() )
               NClient.getInstance().addJob( job );
         }
         else {
            // count is 0 only if pending emptied between tryStart and the loop; onReady then fires
            // here under the lock, still at most once.
            synchronized( done ) {
               done.addAll( pending );
               if ( attempts == 0 ) {
                  attempts++;
                  onReady();
               }
            }
         }
      }
      

   }

}
