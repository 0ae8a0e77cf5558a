/*
 * Keeps process-wide state about the signed-in user in static fields: a lazily resolved current
 * user element, a friend registry and a pending-request registry. loadUsersFromJson rebuilds the
 * pending registry from a JSON array. syncUsers compares a new friend list with the friend
 * registry and relinks elements to the current user. The predicates compare elements against the
 * cached current user, and reset clears everything so the next getCurrentUser call resolves the
 * user again.
 */
package ru.talvovan.app_288000059642.catalog;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.KeyRegistry;
import ru.talvovan.app_288000059642.utils.JsonUtils;

public class ActiveUser {
   
   /**
    * Holds the friend set last passed to syncUsers; isVisible consults it.
    */
   public static KeyRegistry friendsCache = new KeyRegistry();
   public static KeyRegistry pendingCache = new KeyRegistry();
   public static Element currentUser = null;
   
   /**
    * Only objects whose "user_guid" is positive are looked up, as type-2 elements; a missing key
    * gives -1000 and is skipped. E.g. [{"user_guid":5},{"user_guid":0}] leaves just element 5, if
    * the catalog has it.
    */
   public static void loadUsersFromJson( String pendingData ) {
      HashSet<Element> pendingUsers = null;
      try {
         if ( pendingData != null && pendingData.trim().length() != 0 ) {
            try {
               JSONArray arr = JsonUtils.parseJsonArray( pendingData );
               if ( arr != null ) {
                  int len = arr.length();
                  for ( int i = 0 ; i < len; i++ ) {
                     JSONObject ob = arr.getJSONObject( i );
                     if ( ob != null ) {
                        int userId = JsonUtils.optInt( ob, "user_guid", -1000 );
                        if ( userId > 0 ) {
                           Element user = Catalog.getElement( userId , 2 );
                           if ( user != null ) {
                              if ( pendingUsers == null )
                                 pendingUsers = new HashSet< Element >();
                              pendingUsers.add( user );
                           }
                        }
                     }
                  }
               }
            }
            catch ( Exception exc ) {
               AppLogger.logException( exc );
            }
            
         }
      }
      finally {
         // Runs even after a parse failure, so the registry is always replaced: null, blank or
         // unparsable input leaves it empty.
         pendingCache.clear();
         if ( pendingUsers != null )
            for ( Element e : pendingUsers )
               pendingCache.register( e );
      }
      
   }

   /**
    * Elements new to the list get the current user added as parent, and elements that were in the
    * old friend set but are missing now are passed to the current user's linkTo. The registry then
    * holds exactly the new list, so a null or blank string drops every friend.
    */
   public static void syncUsers( String users ) {
      HashSet< Element > tmp = new HashSet< Element >();
      HashSet< Element > friends = friendsCache.snapshot();
      if ( users != null && users.trim().length()>0  ) {
         Catalog.parseElementsWithDefault( tmp, users , 4 );
      }
      // remove both tests membership and strips matched elements, so after this loop friends holds
      // only the dropped ones.
      for ( Element user : tmp )
         if ( !friends.remove( user ) )
            user.addParent( getCurrentUser(), true );
      for ( Element no_friend : friends ) {
         if ( getCurrentUser() != null )
            getCurrentUser().linkTo( no_friend );
      }
      friendsCache.clear();
      for ( Element user : tmp )
         friendsCache.register( user );
   }

   public static Element getCurrentUser() {
      
      if  (  currentUser == null  ) {
         SessionManager.IntPair tmp = Element.parseTalvovanId( NClient.getActiveUser() );
         int type = tmp.x;
         int id = tmp.y;
         // A negative type or id yields null without caching, so the next call tries the lookup
         // again.
         if ( type < 0 || id < 0  )
            return null;
         currentUser = Catalog.getElement( id, type );
      }
      return currentUser;
   }
   
   public static boolean isCurrentUser( Element u ) {
      if ( u == null )
         return false;
      // Outside this condition no element counts as the current user here, not even the cached
      // one.
      if ( GroupSeeder.isAnyOrgOrComBrand() )
         return u.equals( getCurrentUser() );
      return false;
   }
   
   /**
    * The current user and the users in the friend set are visible to this user.
    */
   public static boolean isVisible( Element u ) {
      if ( u == null )
         return false;
      return u.equals( getCurrentUser() ) || friendsCache.contains( u );
   }
   
   public static boolean isCompany() {
      Element e = getCurrentUser();
      if ( e == null )
         return false;
      // Type 1 always counts as a company; other types rely on the attribute, compared
      // case-insensitively, with a missing attribute read as empty.
      if ( e.getType() == 1 )
         return true;
      return e.getAttribute( "is_company", "" ).toLowerCase().equals( "true" );
   }
   
   public static boolean matchesCurrentUser( int elementType, int elementId ) {
      // Non-positive values are rejected before the current user is resolved.
      if ( elementType <= 0 || elementId <= 0 )          
         return false;
      Element e = getCurrentUser();
      if ( e == null )
         return false;
      return e.getType() == elementType && e.getId() == elementId;
   }

   public static void reset() {
      friendsCache.clear();
      pendingCache.clear();
      currentUser = null;
   }

   
}
