/*
 * Represents one user in the element catalog and keeps their presence, profile and membership
 * state. Status summaries go through Status.applyStatus, which derives network, away, call and
 * device state. Changes then go through notifyStatusChanged, which either posts event 9 at once or
 * holds the contact in a shared set while beginUpdate/endUpdate calls are nested, and the
 * outermost endUpdate flushes that set. Away users with an idle timestamp wait in expiringUsers
 * until a scheduled task turns them NA. setContent parses the profile's "edit" section and relinks
 * the contact to groups, sections, communities and a main section, keeping per-user static maps of
 * what was linked so the next call can diff against it. The other methods turn this state into
 * drawable descriptor strings, debug text and localized status text.
 */
package ru.talvovan.app_288000059642.catalog;

import android.database.Cursor;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.appinfo.MainSubscr;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AutoAway;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.HierarchyTypes;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

public class Contact extends Element {

   /**
    * Per-contact values served by getCount(1) and getLongValue(1); a missing entry reads as 0.
    */
   public static HashMap<Element,Integer> intValues = new HashMap<>();
   public static HashMap<Element,Long> longValues = new HashMap<>();

   public static int sharedCounterX = 0;
   public static int sharedCounterY = 0;
   
   /**
    * Lazily built placeholder shared by all contacts; getCurrentSection returns it when there is
    * no real primary group, and setContent and updateGroups test for it by identity.
    */
   public static Element unknownOrganization;
   
   // Контакты, уведомление о которых отложено до конца обновления
   private static HashSet<Contact> pendingNotify = null;
   
   /**
    * getNetStatusOrRequest moves UNKNOWN to UNKNOWN_REQUESTED on first read; isOnline counts
    * ONLINE and DND but not DND_OFFLINE.
    */
   public static enum NetStatus {
      UNKNOWN,            // Не инициализирован
      UNKNOWN_REQUESTED,  // Не инициализирован, но запрос послан
      OFFLINE,
      ONLINE,             // Доступен
      DND,                // Не беспокоить
      DND_OFFLINE         // Не в сети с флагом не беспокоить
   }
   
   /**
    * isAway and both icon builders treat INACTIVE exactly like AWAY; NA is not counted by isAway,
    * which the expiry task relies on.
    */
   public static enum AwayType {
      NONE,               // Отсутствует, статус полностью определяется через netStatus
      AWAY,
      INACTIVE,
      NA
   }
   
   /**
    * Set by applyStatus from the "sipvoip" and "linebusy" markers; any other summary gives
    * OFFLINE.
    */
   public static enum ChatState {
      OFFLINE,
      ONLINE,
      BUSY,               // Линия занята
   }

   // Статус, live инфо и основная секция, ассоциированные с данным контактом
   public Status status = new Status();
   /**
    * Null when the contact has no live message; setLiveMessage replaces or clears it and notifies
    * so the live icon is redrawn.
    */
   public LiveInfo liveInfo = null;
   /**
    * Element currently linked as this contact's main section; updateMainSection unlinks the
    * previous one before linking a new one, comparing by identity.
    */
   public Element mainSection = null;
   
   /**
    * Id of the type 1 primary group from "gr_id"; the addParent override passes flag true only for
    * that group, so it must be set before linking.
    */
   private int groupId = 0;
   /**
    * Set from "main_community_id" by updateCommunities and reset to 0 at the start of each
    * setContent; getMainSection returns null while it is 0.
    */
   private int mainCommunityId = 0;
   /**
    * Incremented on every applyStatus call with a non-null summary, whether or not anything
    * changed.
    */
   public int statusChangeCount = 0;
   
   /**
    * Contact to the server-time second at which an AWAY or INACTIVE state turns NA, i.e. idle
    * timestamp plus SessionManager.autoNaSeconds; for idle 4800 and 600 the entry is 5400.
    */
   public static HashMap<Element, Integer> expiringUsers  = new HashMap<>();
   /**
    * Read by hasUnreadNegative, hasUnreadZero and hasUnreadOne through the x field of the pair;
    * the contact's own id is never looked up.
    */
   public static HashMap<Integer, SessionManager.IntPair> statusByUserId = new HashMap<>();
   public static HashSet<Integer> pendingIds = new HashSet<>();
   
   /**
    * Ids written by setTypingFlag under this set's own lock; isTyping reads it without locking.
    */
   public static HashSet<Integer> typingUserIds = new HashSet<>();
   /**
    * 0 unknown, 1 male, 2 female, as set by setSexFromString and read by isFemale and the avatar
    * builders.
    */
   public byte sex = 0;

   public String firstName = "";
   public String lastName = "";
   public String fullName = "";
   

   /**
    * Nesting depth of beginUpdate/endUpdate; while above 0, status notifications are held in
    * pendingNotify instead of posted.
    */
   private static volatile int updateDepth; // Уровень вложенности обновлений

   /**
    * -1 means no cached value; getServerTime fills it and the outermost endUpdate clears it, so
    * one batch uses a single time.
    */
   private static int cachedServerTime = -1;
   /**
    * Counts contacts that started an auto-away countdown during the batch; endUpdate schedules the
    * expiry task only when it is positive.
    */
   private static int pendingRefresh = 0;
   /**
    * Built once on first need in endUpdate and reused for every later schedule, including when the
    * task reschedules itself.
    */
   private static Runnable awayExpiryTask = null;
   
   /**
    * Stays null until the first updateGroups call that finds at least one group.
    */
   public static HashMap<Element, HashSet<Element>> groupsByUser = null;
   public static ConcurrentHashMap<Element, HashSet<Element>> sectionsByUser = new ConcurrentHashMap<>();
   public static ConcurrentHashMap<Element, HashSet<Element>> communitiesByUser = new ConcurrentHashMap<>();
   public static ConcurrentHashMap<Element, HashSet<Element>> innerOrgsByUser = new ConcurrentHashMap<>();

   /**
    * Guarded by its own lock in getNetStatusOrRequest; a contact is added at most once while it
    * stays in the set.
    */
   public static HashSet<Contact> pendingStatusRequests = new HashSet<>();
   /**
    * Element id last announced with typing=true by setActiveSection; 0 when none is active.
    */
   public static int activeSectionId = 0;
   
   public static HashSet<Element> allOrganizations;

   /**
    * Result of getStatusInfo; getStatusInfo fills idleMinutes with the parsed idle timestamp in
    * seconds, which formatStatus subtracts from the current epoch second, not with a minute count.
    */
   public static class StatusInfo {
      public String statusText;
      public int idleMinutes;
      
      public StatusInfo(String t, int m) {
         this.statusText = t;
         this.idleMinutes = m;
      }
   }

   /**
    * Same descriptor as the deleted branch of getStatusIconsExtended; the %d becomes 3, giving
    * "...*scale=3*ALIGN=BR".
    */
   public static String getDeletedStatusIcon() {
      return "$user_image;@drawable;vmg_empty;" + String.format("vmg_linestatus_user_deleted_from_status*scale=%d*ALIGN=BR", 3);
   }
   
   /**
    * Walks every element of catalog -1, skipping null ones and those reporting isState1. Returns
    * true on the first child link of type 2 whose id equals groupId. Returns false when that
    * catalog is missing, when groupId is zero or negative, or when nothing matches.
    */
   public static boolean hasMemberInGroup(int groupId) {

      ElementRegistry rvsCat = Catalog.getCatalog(-1);
      if (rvsCat == null || groupId <= 0)
         return false;

      // Copies the catalog into a local set so iteration does not run over the registry itself.
      HashSet<Element> all = new HashSet<>();
      rvsCat.addAllTo(all);

      for (Element org : all) {
         if (org == null || org.isState1())
            continue;

         Iterator<Element> children = org.getChildLinks().snapshot().iterator();
         if (children == null)
            continue;
         
         while (children.hasNext()) {
            Element child = children.next();
            if (child == null || child.getType() != 2 || child.getId() != groupId)
               continue;

            return true;
         }
      }
      return false;
   }



   /**
    * dateGmt comes from the "dategmt" key and liveMessage from "livemsg" in the parsed live text.
    */
   public class LiveInfo {
      public int dateGmt = 0;
      public String liveMessage;
   }
   
   /**
    * Inner class, so applyStatus can reach the outer contact for logging, expiringUsers, the
    * change counter and notifications.
    */
   public class Status {

      private NetStatus   netStatus   = NetStatus.UNKNOWN;
      private AwayType    awayState   = AwayType.NONE;
      private ChatState   presence    = ChatState.OFFLINE;
      
      private boolean     typing      = false;

      /**
       * Device code: 0 web, 1 desktop (the default), 2 mobile, 3 home desktop, 4 laptop desktop,
       * as assigned in applyStatus.
       */
      public byte device = 1;
      
      public int   lastSeen   = 0;

      /**
       * False after applyStatus received a null summary, which also resets the state to UNKNOWN.
       */
      public boolean visible = true;
      private boolean deleted = false;

      public boolean hasAwayState() {
         return (awayState != AwayType.NONE);
      }
      
      /**
       * Codes 1, 3 and 4 are the three desktop variants applyStatus can assign.
       */
      public boolean isPcDevice() {
         return (device == 1 || device == 3 || device == 4);
      }

      public boolean isDnd() {
         if (netStatus == null)
            return false;

         return (netStatus == NetStatus.DND || netStatus == NetStatus.DND_OFFLINE);
      }

      public boolean isOnline() {
         if (netStatus == null)
            return false;

         return (netStatus == NetStatus.ONLINE || netStatus == NetStatus.DND);
      }

      public boolean isAway() {
         return (awayState == AwayType.AWAY || awayState == AwayType.INACTIVE);
      }

      public boolean isUnknown() {
         return (netStatus == NetStatus.UNKNOWN || netStatus == NetStatus.UNKNOWN_REQUESTED);
      }

      public boolean isDeleted() {
         return deleted;
      }

      /**
       * The first read while UNKNOWN marks the status as requested and queues the outer contact.
       * The actualize task is scheduled with delay 1500 only when the add succeeds, so repeated
       * reads of one contact schedule it once. Callers see UNKNOWN for both unknown states until a
       * real status is applied.
       */
      public NetStatus getNetStatusOrRequest() {
         if (netStatus == NetStatus.UNKNOWN) {
            netStatus = NetStatus.UNKNOWN_REQUESTED;
            
            synchronized(pendingStatusRequests) {
               if (Contact.pendingStatusRequests.add(Contact.this)) {
                  WakeLockJobQueue.addDelayedJob(MainSubscr.actualizeStatusesTask, 1500);
               }
               
               return NetStatus.UNKNOWN;
            }
         } else if (netStatus == NetStatus.UNKNOWN_REQUESTED) {
            return NetStatus.UNKNOWN;
         } else {
            return netStatus;
         }
      }
      
      public void setAwayState(AwayType newState) {
         awayState = newState;
      }

      /**
       * A null summary resets everything to unknown and always notifies. An empty summary gives
       * OFFLINE, or UNKNOWN while the client is offline, and clears typing. A non-empty summary is
       * matched by substring against its lowercase form. Counted differences from the previous
       * state decide whether a notification is sent.
       */
      public void applyStatus(String summary, int lastSeen, String source) {
         
         boolean hadVisible = (summary != null);
         visible = hadVisible;

         if (!visible) {
            AppLogger.logDebug("USER_SET_STATUS", String.format("%d>\"null\" r=%s", Contact.this.getId(), source));

            netStatus = NetStatus.UNKNOWN;
            awayState = AwayType.NONE;
            presence  = ChatState.OFFLINE;
            typing    = false;
            notifyStatusChanged(Contact.this);
            
            return;
         }

         AppLogger.logDebug("USER_SET_STATUS", String.format("%d>\"%s\" r=%s", Contact.this.getId(), summary, source));
         // Saved because device is reset to 1 just below and the change count compares against the
         // value before this call.
         byte oldDevice = device;

         device     = 1;
         this.lastSeen = lastSeen;
         
         boolean newAutoAway = false;
         boolean oldDeleted  = deleted;
         boolean typingReset = false;
         
         // Cleared for every non-null summary; only a non-empty summary containing "deleted" sets
         // it again.
         deleted    = false;

         ChatState newPresence = ChatState.OFFLINE;
         NetStatus newNet      = NetStatus.OFFLINE;
         AwayType  newAway     = AwayType.NONE;

         Contact.this.statusChangeCount++;
         
         if (summary != null && summary.length() > 0) {

            String statusStr = summary.toLowerCase();
            
            // Any "offline" makes the whole status offline. Otherwise "away" wins over "inactive",
            // which wins over "na". "dnd" switches the network state to DND, and "linebusy" forces
            // NA last. For example "online;away;idlefd=4800;" gives ONLINE and AWAY and then goes
            // to the idle check.
            if (!statusStr.contains("offline")) {
               
               newNet = NetStatus.ONLINE;
            
               if (statusStr.contains("away")) newAway = AwayType.AWAY;
               else if (statusStr.contains("inactive")) newAway = AwayType.INACTIVE;
               else if (statusStr.contains("na")) newAway = AwayType.NA;
               
               if (statusStr.contains("dnd")) newNet = NetStatus.DND;
               
               if (statusStr.contains("linebusy")) newAway = AwayType.NA;
               
            } else {
               if (statusStr.contains("dnd")) newNet = NetStatus.DND_OFFLINE;
            }
            
            // Worked case: server time 5000, idlefd 4800, autoNaSeconds 600 gives diff 200 ≤ 600,
            // so the contact stays AWAY and expires at 5400. With idlefd 4000 the diff is 1000 and
            // it becomes NA at once. Without a positive idlefd the state is kept and no countdown
            // starts.
            if (newAway == AwayType.AWAY || newAway == AwayType.INACTIVE) {
               int idleTime = TagParser.extractInt(statusStr, ";idlefd=", ";", lastSeen);
               if (idleTime > 0) {
                  int diff = getServerTime() - idleTime;
                  if (diff <= SessionManager.autoNaSeconds) {
                     pendingRefresh++;
                     expiringUsers.put(Contact.this, idleTime + SessionManager.autoNaSeconds);
                     newAutoAway = true;

                     AvatarUtils.invalidate(Contact.this, false);
                  } else {
                     newAway = AwayType.NA; // Время простоя вышло
                  }
               }
            }
            
            // "sipvoip" is checked before "linebusy", so a summary with both gives ONLINE.
            if (statusStr.contains("sipvoip")) newPresence = ChatState.ONLINE;
            else if (statusStr.contains("linebusy")) newPresence = ChatState.BUSY;
            
            // Device markers are matched on the original-case summary, not on statusStr.
            // ";desktop;" without ";home;" or ";laptop;" keeps the default 1.
            if (summary.contains(";web;")) device = 0;
            else if (summary.contains(";mobile;")) device = 2;
            else if (summary.contains(";desktop;")) {
               if (summary.contains(";home;")) device = 3;
               else if (summary.contains(";laptop;")) device = 4;
            }
            
            deleted = statusStr.contains("deleted");
         } else {

            // Dropping the typing flag counts as one change so listeners redraw.
            if (typing) {
               typing = false;
               typingReset = true;
            }

            // While the client is not connected an empty summary says nothing about the user, so
            // the network state becomes UNKNOWN instead of OFFLINE.
            if (summary == null || !NClient.isOnline()) {
               // Если мы не подключены то неизвестно онлайн пользователь или нет
               newNet = NetStatus.UNKNOWN;
            }
         }
         
         // Only whether changed is above zero matters; the count itself is not used further.
         int changed = typingReset ? 1 : 0;
         
         if (oldDevice != device) {
            changed++;
         }

         if (oldDeleted != deleted)
            changed++;
         
         if (newNet != netStatus) {
            changed++;
            netStatus = newNet;
         }

         if (newAway != awayState) {
            changed++;
            awayState = newAway;
         }

         if (newPresence != presence) {
            changed++;
            presence = newPresence;
         }

         // Any call that did not just start a countdown drops the contact from expiringUsers and
         // invalidates its avatar, so a later non-away or already-NA status cancels a pending
         // expiry.
         if (!newAutoAway && expiringUsers != null) {
            expiringUsers.remove(Contact.this);
            AvatarUtils.invalidate(Contact.this, false);
         }
         
         if (changed > 0) {
            notifyStatusChanged(Contact.this);
         }
      }
   }
   
   public Contact(int elementId, ElementRegistry catalog) {
      super(elementId, catalog);
   }

   /**
    * Parameter 1 reads intValues for this contact with 0 as default; other ids go to Element.
    */
   @Override
   public int getCount(int paramId) {
      switch (paramId) {
         case 1:
            return NetworkCodes.intOrDefault(intValues.get(this), 0);
         default:
            return super.getCount(paramId);
      }
   }

   /**
    * Value 1 reads longValues for this contact with 0L as default; other ids go to Element.
    */
   @Override
   public long getLongValue(int valueId) {
      switch (valueId) {
         case 1:
            return NetworkCodes.longOrDefault(longValues.get(this), 0L);
         default:
            return super.getLongValue(valueId);
      }
   }

   @Override
   public void addParent(Element parent, boolean flag) {
      super.addParent(parent, parent.getType() == 1 && parent.getId() == groupId);
   }
   
   /**
    * Caches NClient.getElapsedSeconds until the outermost endUpdate resets it; a call outside any
    * batch also caches, and that value persists until the next outermost endUpdate.
    */
   public static int getServerTime() {
      if (cachedServerTime < 0)
         cachedServerTime = NClient.getElapsedSeconds();
      
      return cachedServerTime;
   }
   
   /**
    * Every call, nested ones included, zeroes pendingRefresh. It also primes the cached server
    * time so all statuses in the batch compare idle times against one value.
    */
   public static void beginUpdate() {
      updateDepth++;
      pendingRefresh = 0;
      
      getServerTime();
   }

   /**
    * At the outermost level this schedules the expiry task when the batch started countdowns, then
    * clears the cached time. Held contacts are posted as event 9: a single contact as the object
    * with count 1, several as the set with its size.
    */
   public static void endUpdate() {
      updateDepth--;
      
      if (updateDepth <= 0) {
         
         if (pendingRefresh > 0) {
            pendingRefresh = 0;

            if (expiringUsers != null && expiringUsers.size() > 0) {
               if (awayExpiryTask == null) {
                  awayExpiryTask = new Runnable() {
                     
                     @Override
                     public void run() {
                        // Reads the clock directly rather than the cached server time, because the
                        // task runs outside any update batch.
                        int now = NClient.getElapsedSeconds();
                        
                        ArrayList<Element> toNotify = null;
                        
                        Iterator<Map.Entry<Element, Integer>> iter = Contact.expiringUsers.entrySet().iterator();
                        while (iter.hasNext()) {
                           Map.Entry<Element, Integer> entry = iter.next();
                           
                           AvatarUtils.invalidate((Contact)entry.getKey(), false);
                           
                           // An entry is removed when its contact is no longer AWAY/INACTIVE or
                           // its expiry time has come; for expiry 5400 at now 5401 it is removed.
                           // A contact still away at that point is switched to NA and collected
                           // for one event.
                           boolean removeIt = !((Contact)entry.getKey()).status.isAway();
                           
                           if (!removeIt) {
                              removeIt = entry.getValue() <= now;
                           }
                           
                           if (removeIt) {
                              if (((Contact)entry.getKey()).status.isAway()) {
                                 if (toNotify == null) {
                                    toNotify = new ArrayList<>();
                                 }
                                 ((Contact) entry.getKey()).status.setAwayState(AwayType.NA);
                                 toNotify.add(entry.getKey());
                              }
                              
                              iter.remove();
                           }
                        }
                        
                        if (toNotify != null) {
                           // Posted directly as one event with the list, without going through
                           // notifyStatusChanged or the batching set.
                           EventBus.post(9, 0, toNotify.size(), toNotify);
                        }
                        
                        // Remaining entries get the task rescheduled from their expiry times
                        // relative to now.
                        if (Contact.expiringUsers.size() > 0) {
                           WakeLockJobQueue.addJobAfterTimes(Contact.awayExpiryTask, Contact.expiringUsers.values(), now);
                        }
                     }
                  };
               }

               WakeLockJobQueue.addJobAfterTimes(awayExpiryTask, expiringUsers.values(), getServerTime());
            }
         }
         cachedServerTime = -1;
      }
      
      // The held set is flushed only at depth zero, and is reset to null so the next batch starts
      // empty.
      if (updateDepth <= 0 && pendingNotify != null && pendingNotify.size() != 0) {
         if (pendingNotify.size() == 1) {
            for (Element contact : pendingNotify) {
               EventBus.post(9, 0, 1, contact);
            }
         } else {
            EventBus.post(9, 0, pendingNotify.size(), pendingNotify);
         }
         pendingNotify = null;
      }
   }
   
   /**
    * Clears only the inner-organization and section maps; communitiesByUser and groupsByUser are
    * kept.
    */
   public static void resetAppLinks() {
      innerOrgsByUser.clear();
      sectionsByUser.clear();
   }

   
   public void clearPending() {
      Contact.pendingIds.remove(getId());
   }

   /**
    * Creates the placeholder once through Catalog.getElement(-1, 1) and sets its title; every
    * contact gets the same instance.
    */
   private Element getUnknownOrganization() {
      if (Contact.unknownOrganization == null) {
         Contact.unknownOrganization = Catalog.getElement(-1, 1);
         Contact.unknownOrganization.setContent(
            "Неизвестная организация",
            "",
            11
         );
      }
      
      return Contact.unknownOrganization;
   }

   /**
    * True only for a parent link whose id equals roleId and whose type is 1 or 10; a contact with
    * no parents returns false at once.
    */
   public boolean hasOrgWithRole(int roleId) {
      if (getParentLinks().size() == 0)
         return false;
      
      for (Element grCont : getParentLinks().snapshot()) {
         if (grCont.getId() == roleId) {
            int grType = grCont.getType();
            if (grType == 1 || grType == 10)
               return true;
         }
      }
      
      return false;
   }

   /**
    * With lastName "Last" and firstName "First" the result is "Last First". With only a last name
    * it is that name, and with no last name the inherited title is kept even if firstName is set.
    */
   @Override
   public String getTitle() {
      String fmt = super.getTitle();
   
      if (lastName.length() > 0) {
         fmt = lastName;

         if (firstName.length() > 0) {
            fmt = String.format("%s %s", lastName, firstName);
         }
      }
   
      return fmt;
   }

   /**
    * Only a last child that is the contact's type 1 primary group counts. Otherwise the shared
    * placeholder is returned. setContent and updateGroups compare against it by identity.
    */
   public Element getCurrentSection() {
      Element ret = getLastChild();

      if (ret != null && ret.getType() == 1 && ret.getId() == groupId) {
         return ret;
      } else {
         return getUnknownOrganization();
      }
   }

   /**
    * Looks up a type 4 element by mainCommunityId; unlike the mainSection field, it depends only
    * on the community id parsed in setContent.
    */
   public Element getMainSection() {
      if (mainCommunityId > 0)
         return Catalog.getElement(mainCommunityId, 4);

      return null;
   }
   
   /**
    * The network state gives ONLINE 0, OFFLINE 1, DND 4 and -1 otherwise. A non-NONE away state
    * then overrides it: AWAY/INACTIVE 2, NA 3. So DND with NA gives 3 and DND_OFFLINE with no away
    * state gives -1.
    */
   public int getPresenceCode() {
      int statusType = -1;
      
      if (status != null) {
         switch (status.netStatus) {
            case OFFLINE : statusType = 1; break;
            case ONLINE : statusType = 0; break;
            case DND : statusType = 4; break;
            default: statusType = -1; break;
         }

         switch (status.awayState) {
            case AWAY : statusType = 2; break;
            case INACTIVE : statusType = 2; break;
            case NA : statusType = 3; break;
            default: break;
         }
      }
      
      return statusType;
   }
   
   /**
    * Builds a semicolon-separated drawable descriptor for the avatar overlay. Reading the network
    * state through getNetStatusOrRequest can queue a status request. Away marks appear only when
    * ONLINE or DND. A flag mark appears only when getUnreadCount() is 4.
    */
   public String getStatusIcons() {

      StringBuilder ret = new StringBuilder();
      ret.append("$user_image;");
      
      ret.append("@drawable;");

      if (status == null) {
         return ret.toString();
      }
      
      String presenceMark = "";
      boolean visibleStatus = false;
      switch (status.getNetStatusOrRequest()) {
         case UNKNOWN :
            // getNetStatusOrRequest maps UNKNOWN_REQUESTED to UNKNOWN, so this gray case covers
            // both unknown states.
            presenceMark = String.format("vmg_base_net_statuses_gray%s", "_scale=2.5f");
            ret.append(presenceMark);
            break;
         case OFFLINE :
         case DND_OFFLINE :
            presenceMark = String.format("vmg_base_net_statuses_offline%s", "_scale=2.5f");
            ret.append(presenceMark);
            break;
         case ONLINE :
         case DND :
            visibleStatus = true;
            switch (status.device) {
               case 1:  presenceMark = String.format("vmg_device_onlines_pc%s", "_scale=2.5f"); break;
               case 3:  presenceMark = String.format("vmg_device_onlines_home_pc%s", "_scale=2.5f"); break;
               case 4:  presenceMark = String.format("vmg_device_onlines_notebook_pc%s", "_scale=2.5f"); break;
               case 2:  presenceMark = String.format("vmg_device_onlines_mobile%s", "_scale=2.5f");  break;
               default: presenceMark = String.format("vmg_cloud_status_online%s", "_scale=2.5f"); break;
            }
            ret.append(presenceMark);
            break;
         default:
            break;
      }

      if (visibleStatus) {
         switch (status.awayState) {
            case AWAY : 
            case INACTIVE : 
               ret.append(";");
               presenceMark = String.format("vmg_additional_statuses_away*scale=%sf*ALIGN=BR", 1.75);
               ret.append(presenceMark);
               break;
            case NA : 
               ret.append(";"); 
               presenceMark = String.format("vmg_additional_statuses_na*scale=%sf*ALIGN=BR", 1.75);
               ret.append(presenceMark);
               break;
            default: break;
         }
      }
      
      if (hasLiveMessage()) {
         ret.append(";");
         ret.append(String.format("vmg_live*scale=%sf*ALIGN=TR", 2.0));
      }

      if (status.netStatus == NetStatus.DND || status.netStatus == NetStatus.DND_OFFLINE) {
         String extraParam = "";
         // extraParam is concatenated into the format string itself, so "%%" is needed to come out
         // as a single "%".
         if (status.awayState != AwayType.NONE) extraParam = "|offsetx=-100%%|offsety=0%%";
         ret.append(";");
         ret.append(String.format("vmg_additional_statuses_dnd*scale=%sf*ALIGN=BR" + extraParam, 2.0));
      }
      
      int flagCode = getUnreadCount();
      if (flagCode == 4) {
         ret.append(";");
         ret.append(String.format("%s*scale=%sf*ALIGN=TL", MarkListView.getFlagDrawableName(flagCode, false ), 2.0));
      }

      return ret.toString();
   }
   
   /**
    * Larger-scale variant on a "vmg_empty" base layer. A deleted user shows only the deleted mark
    * in place of presence, away and DND marks. It adds unread marks from statusByUserId, a flag
    * for any positive getUnreadCount, a favorite star and an alarm mark.
    */
   public StringBuilder getStatusIconsExtended() {
      StringBuilder ret = new StringBuilder();
      ret.append("$user_image;");
      ret.append("@drawable;vmg_empty;");

      if (status == null) {
         return ret;
      }
      
      String presenceMark = "";
      // The deleted check comes first, so a deleted contact never reaches getNetStatusOrRequest
      // here and queues no status request.
      if (status.isDeleted()) {
         presenceMark = String.format("vmg_linestatus_user_deleted_from_status*scale=%d*ALIGN=BR", 3);
         ret.append(presenceMark);
      } else {
         boolean visibleStatus = false;
         switch (status.getNetStatusOrRequest()) {
            case UNKNOWN :
               presenceMark = String.format("vmg_base_net_statuses_gray*scale=%d*ALIGN=BR", 3);
               ret.append(presenceMark);
               break;
            case OFFLINE :
            case DND_OFFLINE :
               presenceMark = String.format("vmg_base_net_statuses_offline*scale=%d*ALIGN=BR", 3);
               ret.append(presenceMark);
               break;
            case ONLINE :
            case DND :
               visibleStatus = true;
               
               if (status.device == 1) presenceMark = String.format("vmg_device_onlines_pc*scale=%d*ALIGN=BR", 3);
               else if (status.device == 2) presenceMark = String.format("vmg_device_onlines_mobile*scale=%d*ALIGN=BR", 3);
               else if (status.device == 3) presenceMark = String.format("vmg_device_onlines_home_pc*scale=%d*ALIGN=BR", 3);
               else if (status.device == 4) presenceMark = String.format("vmg_device_onlines_notebook_pc*scale=%d*ALIGN=BR", 3);
               else presenceMark = String.format("vmg_cloud_status_online*scale=%d*ALIGN=BR", 3);
               
               ret.append(presenceMark);
               break;
            default:
               break;
         }
         
         if (visibleStatus) {
            switch (status.awayState) {
               case AWAY : 
               case INACTIVE : 
                  ret.append(";");
                  presenceMark = String.format("vmg_additional_statuses_away*scale=%sf*ALIGN=BR", 4.25f);
                  ret.append(presenceMark);
                  break;
               case NA : 
                  ret.append(";");
                  presenceMark = String.format("vmg_additional_statuses_na*scale=%sf*ALIGN=BR", 4.25f);
                  ret.append(presenceMark);
                  break;
               default: break;
            }
         }
         
         if (status.netStatus == NetStatus.DND || status.netStatus == NetStatus.DND_OFFLINE) {
            String extraParam = "";
            // Unlike getStatusIcons, extraParam is passed as a format argument, so a single "%" is
            // written as is.
            if (status.awayState != AwayType.NONE) extraParam = "|offsetx=-100%|offsety=0%";
            ret.append(";");
            presenceMark = String.format("vmg_additional_statuses_dnd*scale=%d*ALIGN=BR%s", 5, extraParam);
            ret.append(presenceMark);
         }
      }
      
      if (hasLiveMessage()) {
         ret.append(";");
         ret.append(String.format("vmg_live*scale=%d*ALIGN=TR", 3));
      }
      
      // With iconSize 90, relSize is 30 and 90 / 3.75 is 24, so tuneVertical is (24 − 30) × 0.5 =
      // −3 and the unread mark is drawn 3 units up.
      float relSize = DrawableUtils.getInstance().iconSize / 3;
      int tuneVertical   = (int)((DrawableUtils.getInstance().iconSize / 3.75f - relSize) * 0.5f);
      
      // At most one unread mark is added; a negative x is checked first, then 0, then 1.
      if (hasUnreadNegative()) {
         ret.append(";");
         ret.append(String.format("vmg_unread_status0*scale=%sf*ALIGN=BL|offsetx=0|offsety=%d", 3.75f, tuneVertical));
      } else if (hasUnreadZero()) {
         ret.append(";");
         ret.append(String.format("vmg_unread_status1*scale=%sf*ALIGN=BL|offsetx=0|offsety=%d", 3.75f, tuneVertical));
      } else if (hasUnreadOne()) {
         ret.append(";");
         ret.append(String.format("vmg_unread_status2*scale=%sf*ALIGN=BL|offsetx=0|offsety=%d", 3.75f, tuneVertical));
      }

      boolean hasMajorIcon = false;
      int flagCode = getUnreadCount();
      if (flagCode > 0) {
         hasMajorIcon = true;
         ret.append(";");
         ret.append(String.format("%s*scale=%d*ALIGN=TL", MarkListView.getFlagDrawableName(flagCode, false ), 3));
      }

      if (Element.favoriteIds.contains(toIdKey())) {
         int starOffY = 0;
         int starOffX = 0;
         
         // When a flag is already at top left, the star is shifted down by a third of the icon
         // height so the two do not overlap.
         if (hasMajorIcon) {
            starOffY = (int) (DrawableUtils.getIconSize().height * 1.0f / 3.0f);
         }
         
         ret.append(";");
         ret.append(String.format("%s*scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", "vmg_favorites_star_with_white_border", 3, starOffX, starOffY));
      }
      
      boolean hasAlarm = getAlarmCount(3) > 0;
      
      if (hasAlarm) {
         int alarmOffset = TextStyleUtils.dpToPx(3.0f, ApplicationCustom.getAppContext()); 
         int alarmOffY = alarmOffset;
         int alarmOffX = alarmOffset;
         
         ret.append(";");
         ret.append(String.format("vmg_alarm*scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", 3, alarmOffX, alarmOffY));
      }

      return ret;
   }
   
   /**
    * Produces a debug line such as "online;away;device=pc;date=0;userDeleted=false";
    * notifyStatusChanged logs it for the current user.
    */
   public String getStatusText() {
      String ret = "";
      StringBuilder retSb = new StringBuilder();

      if (status == null) {
         return "status is null";
      }
      
      boolean visibleStatus = false;
      switch (status.netStatus) {
         case UNKNOWN :
         case UNKNOWN_REQUESTED :
            retSb.append("unknown");
            break;
         case OFFLINE :
            retSb.append("offline");
            break;
         case DND_OFFLINE :
            retSb.append("dnd_offline");
            break;
         case ONLINE :
            visibleStatus = true;
            retSb.append("online");
            break;
         case DND :
            visibleStatus = true;
            retSb.append("dnd");
            break;
         default:
            break;
      }
      
      if (visibleStatus) {
         switch (status.awayState) {
            case AWAY : 
               retSb.append(";");
               retSb.append("away");
               break;
            case NA : 
               retSb.append(";"); 
               retSb.append("na");
               break;
            case INACTIVE : 
               retSb.append(";"); 
               retSb.append("inactive");
               break;
            default: break;
         }
      }
      
      // Codes outside 0–4 are printed as their number, e.g. "device=7".
      switch (status.device) {
         case 1:  ret = "device=pc"; break;
         case 2:  ret = "device=mobile"; break;
         case 3:  ret = "device=pc_home"; break;
         case 4:  ret = "device=pc_laptop"; break;
         case 0:  ret = "device=web"; break;
         
         default: ret = "device=" + status.device; break;
      }
      
      retSb.append(";");
      retSb.append(ret);

      retSb.append(";");
      retSb.append(String.format("date=%s", status.lastSeen));
      retSb.append(";");
      retSb.append(String.format("userDeleted=%s", status.isDeleted()));
      
      ret = retSb.toString();
      return ret;
   }

   /**
    * Returns the first element of catalog -1 (skipping null, isState1 and id -1000) that has this
    * contact as a child. The order of the local HashSet decides which one wins when several match.
    * Null when the catalog is missing or nothing matches.
    */
   public Element findSectionForUser() {
      ElementRegistry rvsCat = Catalog.getCatalog(-1);
      if (rvsCat == null)
         return null;
   
      Element section = null;
   
      HashSet<Element> members = new HashSet<>();
      rvsCat.addAllTo(members);
   
      for (Element organization : members) {
         if (organization == null || organization.isState1() || organization.getId() == -1000)
            continue;
   
         if (organization.containsChild(this)) {
            section = organization;
            break;
         }
      }
      return section;
   }

   /**
    * Copy-on-write. The new set is built and swapped in under the lock. Returns false
    * when the id is already in the requested state.
    */
   public static boolean setTypingFlag(int userId, boolean state) {
      synchronized(typingUserIds) {
         HashSet<Integer> tempSet = new HashSet<>();
         tempSet.addAll(typingUserIds);
         
         if (tempSet.contains(userId) == state)
            return false;
         
         if (state) {
            tempSet.add(userId);
         } else {
            tempSet.remove(userId);
         }
         
         // The same set object is cleared and refilled in place, so its identity never changes.
         typingUserIds.clear();
         typingUserIds.addAll(tempSet);
      }
      
      return true;
   }

   /**
    * Sends a four-byte payload with command 10 for the given element. Only the last byte differs
    * between typing on and off. Nothing is sent while the client is offline.
    */
   public static void sendTypingPacket(int elementId, boolean typing) {
      if (!NClient.isOnline()) {
         return;
      }
      
      byte[] data = new byte[] {0, 0, 0, 0x69};
      if (!typing) {
         data[3] = 0x54;
      }

      RequestJob job = new RequestJob();
      job.writeWithData(elementId, 10, data);

      NClient.getInstance().addJob(job);
   }


   /**
    * For a known status, reads every SEROBJ row with SO_ID equal to this element and SO_TYPE 1.
    * Column 3 is the modification time and column 5 holds ";"-separated tokens. "d=" gives the DND
    * start and "idlefd=" the idle time. When several rows match, the last one's values win. An
    * unknown status yields empty text and 0.
    */
   public StatusInfo getStatusInfo() {


      if (status != null && !status.isUnknown()) {

         int serMod = 0;
         int dndTime = 0;
         int idleTime = 0;

         String serIdle;
         String serVind;
         
         // Called before the query, so the attributes are loaded by the time the status is
         // formatted.
         ensureAttributes();

         Cursor ret = null;
         
         QueryBuilder qb = new QueryBuilder("SEROBJ");
         qb.conditions.put("SO_ID", elementId);
         qb.conditions.put("SO_TYPE", 1);
         String query = qb.buildSelect( "*");

         try {
            ret = DbHelper.queryRaw(query);
            if (ret != null && ret.getCount() > 0 && ret.moveToFirst()) {
               do {
                  serMod = ret.getInt(3);

                  serVind = ret.getString(5);

                  StringUtils.Tokenizer st = new StringUtils.Tokenizer(serVind);
                  
                  // Без idlefd= время простоя берется из времени изменения записи
                  idleTime = serMod;

                  while(!st.isEnd()) {
                     String stmp = st.nextToken(";");
                     // Null tokens are skipped; the loop ends only when the tokenizer reports its
                     // end.
                     if (stmp == null) {
                        continue;
                     }

                     if (stmp.startsWith("d=")) {
                        serIdle = stmp.replace("d=", "").trim();

                        dndTime = StringUtils.toInt(serIdle, 0);
                        continue;
                     }

                     if (stmp.startsWith("idlefd=")) {
                        serIdle = stmp.replace("idlefd=", "").trim();

                        idleTime = StringUtils.toInt(serIdle, 0);


                        continue;
                     }

                  }
               } while(ret.moveToNext());
            }
         } finally {
            if (ret != null)
               ret.close();
         }

         return new StatusInfo(formatStatus(status, serMod, idleTime, dndTime), idleTime);
      } else {
         return new StatusInfo(formatStatus(null, 0, 0, 0), 0);
      }
   }
   
   /**
    * Each row overwrites result, so only the last row's "<status>text</status><date>n</date>" is
    * returned, and "" when no row matches.
    */
   public String getStatusHistory() {
      String result = "";

      QueryBuilder qb = new QueryBuilder("SEROBJ");
      qb.conditions.put("SO_ID", elementId);
      qb.conditions.put("SO_TYPE", 1);
      String query = qb.buildSelect("SO_SERMOD", "SO_SERCNT");

      Cursor ret = null;
      try {
         ret = DbHelper.queryRaw(query);
         if (ret != null && ret.getCount() > 0 && ret.moveToFirst()) {
            do {
               int serMod = ret.getInt(0);
               String text = ret.getString(1);
               
               String scode = String.format("<status>%s</status><date>%d</date>", 
                  text, 
                  serMod);
               
               result = scode;
            } while(ret.moveToNext());
         }
      } finally {
         if (ret != null)
            ret.close();
      }
      
      return result;
   }

   /**
    * Looks up "user_post_caption_" plus the key and, when that is empty, maps
    * "user_default_hierarchy_pos_" plus the key through HierarchyTypes. A null or empty key
    * returns null.
    */
   public String getPositionName(String groupKey) {
      if (StringUtils.isEmpty(groupKey)) {
         return null;
      }

      String query = String.format("%s%s", "user_post_caption_", groupKey);

      String ret = getAttribute(query, null);
      if (StringUtils.isEmpty(ret)) {
         query = String.format("%s%s", "user_default_hierarchy_pos_", groupKey);
         String val = getAttribute(query, null);
         ret = HierarchyTypes.getHierarchyName(val);
      }

      return ret;
   }

   /**
    * The status argument is only tested for null; all state is read from this.status. A deleted
    * user gets the organization-dependent dismissal or removal word plus the date. Offline gives
    * "Не в сети с " plus the idle time, online with no away state gives "В сети", and an away
    * state gives inactivity text. A DND suffix in parentheses is added last.
    */
   public String formatStatus(Status status, int modDate, int idleTime, int dndTime) {
      boolean statusExists = false;


      StringBuilder sf = new StringBuilder();

      // This covers unknown states and a null argument, so getStatusInfo's unknown branch yields
      // "".
      if (status == null || this.status.isUnknown()) {
         return "";
      }
      
      if (status != null) {

         if (this.status.isDeleted()) {
            String strType = "";
            if (GroupSeeder.isRvsOneOrg()) {
               strType = "Уволен";
               if (isFemale()) {
                  strType = "Уволена";
               }
            } else {
               strType = "Удален";
               if (isFemale()) {
                  strType = "Удалена";
               }
            }

            sf.append(strType);
            sf.append(" ");
            sf.append(StringUtils.formatDate(modDate, true).toLowerCase());
         } else {
         


            boolean formatDNDTime = false;
            boolean havePresence = false;
            boolean checkAway = false;
         
            if (this.status.netStatus == NetStatus.DND_OFFLINE || this.status.netStatus == NetStatus.DND) {
               formatDNDTime = true;
            }
            
            switch (this.status.netStatus) {
               case DND_OFFLINE :
               case OFFLINE :
                  sf.append("Не в сети с ");
                  havePresence = true;
                  break;
               default:
                  checkAway = true;
                  break;
            }

            if (checkAway) {
               switch (this.status.awayState) {
                  case AWAY : 
                  case INACTIVE : 
                  case NA : 
                     if (sf.toString().length() != 0) sf.append(" ");
                     statusExists = true;
                     havePresence = true;
                     break;
                  default: sf.append("В сети"); break;
               }
            }
            
            if (havePresence) {
               boolean timeShown = false;
               if (statusExists) {
                  // Uses the device clock, not getServerTime. For 600 seconds since idleTime this
                  // is 10, giving "Неактивен 10 мин". At 60 or more minutes the text becomes
                  // "Неактивен с " plus the date-time, and at 0 or below it is "just active".
                  int iminutes = (((int)(System.currentTimeMillis() / 1000L)) - idleTime) / 60;
                  if (iminutes > 0) {
                     if (iminutes < 60) {
                        String a = "Неактивен";
                        if (isFemale()) a = "Неактивна"; 
                        String tmpStat = String.format(" %d мин", iminutes);
                        sf.append(a);
                        sf.append(tmpStat);
                        timeShown = true;
                     } else {
                        String b = "Неактивен с ";
                        if (isFemale()) b = "Неактивна с ";
                        sf.append(b);
                     }
                  } else {
                     String a = "Был активен только что";
                     if (isFemale()) a = "Была активна только что";
                     sf.append(a);
                     timeShown = true;
                  }
                  
               }
               
               // Offline states reach here with statusExists false, so they always get the
               // formatted idle date-time after "Не в сети с ".
               if (!timeShown)
                  sf.append(StringUtils.formatDateTime(idleTime));
            }
            

            String statusStr = null;
            // The DND text includes a start time only for a positive dndTime, e.g. "(не беспокоить
            // с …)" after lowercasing.
            if (formatDNDTime) {
               statusStr = "Не беспокоить";
               if (dndTime > 0) {
                  statusStr = String.format("%s с %s", statusStr, StringUtils.formatDateTime(dndTime));
               }
            }
            
            if (statusStr != null) {
               if (sf.length() > 0) {
                  sf.append(" ");
               }
               
               sf.append("(");
               sf.append(statusStr.toLowerCase());
               sf.append(")");
            }
         }
      } else {
         sf.append("error when retrieving status");
      }

      return sf.toString();
   }

   /**
    * Non-empty text is parsed as tags: "dategmt" becomes an int with default 0 and "livemsg" text
    * with default "". Null or empty text clears the live info and notifies only if some existed.
    */
   public void setLiveMessage(String liveText) {
      if (liveText != null && !liveText.isEmpty()) {
         liveInfo = new LiveInfo();
         TagParser jp = new TagParser(liveText);

         Map<String, String> liveData = jp.toMap();
         int newDate = StringUtils.toInt(liveData.get("dategmt"), 0);
         String newText = StringUtils.valueOrDefault(liveData.get("livemsg"), "");
         if (newDate != liveInfo.dateGmt || !newText.equals(liveInfo.liveMessage)) {
            liveInfo.dateGmt = newDate;
            liveInfo.liveMessage = newText;
            notifyStatusChanged(this); // Нужно для иконки
         }
      } else if (liveInfo != null) {
         liveInfo = null;
         notifyStatusChanged(this); // Нужно для иконки
      }
   }
   
   /**
    * For the current user it also posts event 10, clears runnables for 10 and logs the status
    * text. The avatar is invalidated every time. The event 9 post is held while a batch is open
    * and sent right away otherwise.
    */
   protected void notifyStatusChanged(Contact contact) {
      if (contact == null)
         return;
      
      if (contact.getId() == NClient.getRvsId()) {
         EventBus.post(10, 0, 0, contact);
         EventBus.clearRunnables(10);
         AppLogger.logInfo("STATUS", "current_user_status=" + contact.getStatusText());
      }
      
      AvatarUtils.invalidate(contact, false);
      
      if (updateDepth > 0) {
         if (pendingNotify == null)
            pendingNotify = new HashSet<>();
         
         pendingNotify.add(contact);
      } else {
        EventBus.post(9, 0, 1, contact);
      }
   }

   /**
    * Looks the id up in the main catalog and casts it. A failure, such as an element of another
    * type, is logged rather than thrown. The event is posted directly, outside any batching.
    */
   public static void setTypingState(int id, boolean typingState) {
      try {
         Contact contact = (Contact) Catalog.mainCatalog.get(id);

         if (contact != null && contact.status.typing != typingState) {
            contact.status.typing = typingState;

            EventBus.post(9, 0, 1, contact);
         }
      } catch (Exception ex) {
         AppLogger.logWarningWithThrowable("TYPING", "rcvTypingInfo", ex);
      }
   }
   
   public boolean hasLiveInfo() {
      return this.liveInfo != null;
   }
   
   /**
    * Reads the per-contact flag set by setTypingState, separate from the static set read by
    * isTyping.
    */
   public boolean isTypingFlag() {
      if (status == null)
         return false;

      return status.typing;
   }

   public boolean isTyping() {
      return Contact.typingUserIds.contains(getId());
   }

   @Override
   public String getAvatarString() {

      String ret = "@drawable;vmg_thumbnail";
      if (sex == 2) {
         ret = ret + "_woman";
      } else if (sex == 1) {
         ret = ret + "_man";
      }
      
      return ret;
   }

   @Override
   public String buildAvatarString(boolean empty) {

      String ret = "@drawable;%svmg_thumbnail";
      
      String prefix = empty ? "vmg_empty;" : "";
      if (sex == 2) {
         ret = "@drawable;%svmg_thumbnail_woman";
      } else if (sex == 1) {
         ret = "@drawable;%svmg_thumbnail_man";
      }
      
      String drawable = String.format(ret, prefix);
      
      return drawable;
   }

   public boolean hasLiveMessage() {
      if (liveInfo != null && liveInfo.liveMessage != null && liveInfo.liveMessage.length() > 0) {
         return true;
      }
      
      return false;
   }

   /**
    * Only the two offline states and any away state exclude the contact, so UNKNOWN with no away
    * state counts as online here.
    */
   public boolean isOnlineNow() {
      return status != null && status.netStatus != NetStatus.DND_OFFLINE && status.netStatus != NetStatus.OFFLINE && status.awayState == AwayType.NONE;
   }
   
   public boolean isFemale() {
      return sex == 2;
   }
   
   /**
    * Only in the isRvsOneOrg mode does it look into ActiveUser.pendingCache, under that set's
    * lock; otherwise it is always false.
    */
   public boolean isCached() {
      if (GroupSeeder.isRvsOneOrg()) {
         synchronized(ActiveUser.pendingCache) {
            return ActiveUser.pendingCache.contains(this);
         }
      } else {
         return false;
      }
   }

   /**
    * Same scan as findSectionForUser but without skipping id -1000; only whether a match exists is
    * returned.
    */
   public boolean isInSection() {
      ElementRegistry rvsCat = Catalog.getCatalog(-1);
      if (rvsCat == null)
         return false;

      Element section = null;

      HashSet<Element> members = new HashSet<>();
      rvsCat.addAllTo(members);

      for (Element organization : members) {
         if (organization == null || organization.isState1())
            continue;

         if (organization.containsChild(this)) {
            section = organization;
            break;
         }
      }
      return section != null;
   }

   /**
    * The current user never shows unread marks; a negative x on the stored pair means true here.
    */
   public boolean hasUnreadNegative() {
      if (getId() == NClient.getRvsId()) {
         return false;
      }

      SessionManager.IntPair info = Contact.statusByUserId.get(getId());
      if (info != null) {
         if (info.x < 0) {
            return true;
         }
      }
      
      return false;
   }

   public boolean hasUnreadZero() {
      if (getId() == NClient.getRvsId()) {
         return false;
      }

      SessionManager.IntPair info = Contact.statusByUserId.get(getId());
      if (info != null) {
         if (info.x == 0) {
            return true;
         }
      }
      
      return false;
   }

   public boolean hasUnreadOne() {
      if (getId() == NClient.getRvsId()) {
         return false;
      }

      SessionManager.IntPair info = Contact.statusByUserId.get(getId());
      if (info != null) {
         if (info.x == 1) {
            return true;
         }
      }

      return false;
   }

   /**
    * Only exact lowercase "female" and "male" match; null or any other value leaves 0.
    */
   public void setSexFromString(String strSex) {
      sex = 0;
      if ("female".equals(strSex)) sex = 2;
      else if ("male".equals(strSex)) sex = 1;
   }


   /**
    * The inherited content is applied first, then the "edit" section is parsed into a key map. In
    * the isRvsOneOrg or isSectionMode modes the contact is linked to inner organizations and
    * sections. Otherwise it uses the primary group, extra groups and communities. Both paths end
    * with the main section, sex and names.
    */
   @Override
   public void setContent(String type, String content, int contentType) {
      super.setContent(type, content, contentType);

      String jsonStr = TagParser.extractSection(content, "edit", "");
      TagParser jp = new TagParser(jsonStr);

      Map<String, String> details = jp.toMap();
      // Reset before the branches so a profile without "main_community_id", or section mode where
      // updateCommunities returns early, leaves 0.
      mainCommunityId = 0;
      
      boolean fullSupport = GroupSeeder.isRvsOneOrg() || GroupSeeder.isSectionMode();
      if (fullSupport) {

         if (GroupSeeder.isRvsOneOrg()) {
         
            String strOrgs = details.get("inner_orgs");
            strOrgs = StringUtils.valueOrDefault(strOrgs, "");

            updateInnerOrgs(strOrgs);
         }
         
         int userId = NClient.getRvsId();
         // The current user is linked to ActiveUser.getCurrentUser through super.addParent so the
         // flag is forced true despite the override.
         if (userId > 0 && getId() == userId) {
            Element rvsGroup = ActiveUser.getCurrentUser();
            super.addParent(rvsGroup, true);
         }

         String strSections = "section_list_" + NClient.getGroupKey();
         strSections = details.get(strSections);
         strSections = StringUtils.valueOrDefault(strSections, "");

         updateSections(strSections);
      } else {
         String strGroupId = details.get("gr_id");
         int grId = StringUtils.toInt(strGroupId, 0);
         // Relinking happens only when the parsed id differs; the old primary group is unlinked
         // unless it is the shared placeholder.
         if (grId != groupId) {
            Element currSect = getCurrentSection();
            if (currSect != unknownOrganization) {
               unlinkFrom(currSect);
            }

            // Assigned before addParent because the override compares the parent's id with groupId
            // to decide the flag.
            groupId = grId;
   
            if (groupId != 0) {
               // Привяжем отдел/подотдел/позицию для данного контакта
               Element newParent = Catalog.secondaryCatalog.load(groupId);
               addParent(newParent, true);
            }
         }

         String joinedGroups = details.get("subgroups");
         joinedGroups = StringUtils.valueOrDefault(joinedGroups, "");
   
         String joinedCompanies = details.get("other_companies");
         joinedCompanies = StringUtils.valueOrDefault(joinedCompanies, "");
         
         // "5,6" and "9" become "5,6,9"; if either part is empty the other is used alone.
         if (joinedGroups.length() > 0) {
            if (joinedCompanies.length() > 0) {
               joinedGroups = String.format("%s,%s", joinedGroups, joinedCompanies);
            }
         } else {
            joinedGroups = joinedCompanies;
         }

         updateGroups(joinedGroups);

         updateCommunities(details);
      }

      updateMainSection(details);
      
      String sex = details.get("sex");
      setSexFromString(sex);
      
      String rawFirstName = details.get("firstname");
      firstName = StringUtils.valueOrDefault(rawFirstName, "");

      String rawLastName = details.get("lastname");
      lastName = StringUtils.valueOrDefault(rawLastName, "");
      
      String rawFullName = details.get("fio");
      fullName = StringUtils.valueOrDefault(rawFullName, "");
   }

   /**
    * Diffs the parsed type 1 organizations against the set stored for this contact. Organizations
    * new in the list are added as parents with flag false. linkTo(this) is called on each that
    * dropped out. The new set is stored, or the entry removed when empty.
    */
   private void updateInnerOrgs(String strOrgs) {
      if (!GroupSeeder.isRvsOneOrg()) {
         return;
      }
      
      HashSet<Element> storedOrgs = innerOrgsByUser.get(this);

      HashSet<Element> oldOrgs = null;
      if (storedOrgs != null) {
         oldOrgs = new HashSet<>();
         oldOrgs.addAll(storedOrgs);
      }
      
      if (oldOrgs == null) {
         oldOrgs = new HashSet<>();
      }
      
      HashSet<Element> joined = new HashSet<>();
      
      Catalog.parseElementsWithDefault(joined, strOrgs, 1);
      for (Element newOrg : joined) {
         if (!oldOrgs.remove(newOrg)) {
            addParent(newOrg, false);
         }
      }

      for (Element oldSect : oldOrgs) {
         // Отвязываем оставшиеся организации, которые не попали в новую строку
         oldSect.linkTo(this);
      }
      
      if (joined.size() > 0) {
         innerOrgsByUser.put(this, joined);
      } else {
         innerOrgsByUser.remove(this);
      }
   }

   /**
    * Same diff as updateInnerOrgs for type 4 sections keyed by the current group key, run in the
    * isRvsOneOrg or isSectionMode modes.
    */
   private void updateSections(String strSections) {

      if (!GroupSeeder.isRvsOneOrg() && !GroupSeeder.isSectionMode()) {
         return;
      }
      
      HashSet<Element> storedSections = sectionsByUser.get(this);

      HashSet<Element> oldSections = null;
      if (storedSections != null) {
         oldSections = new HashSet<>();
         oldSections.addAll(storedSections);
      }
      
      if (oldSections == null) {
         oldSections = new HashSet<>();
      }
      
      HashSet<Element> joined = new HashSet<>();
      
      Catalog.parseElementsWithDefault(joined, strSections, 4);
      for (Element newSection : joined) {
         if (!oldSections.remove(newSection)) {
            addParent(newSection, false);
         }
      }

      for (Element oldSection : oldSections) {
         // Отвязываем оставшиеся секции которые не попали в новую строку
         oldSection.linkTo(this);
      }
      
      if (joined.size() > 0) {
         sectionsByUser.put(this, joined);
      } else {
         sectionsByUser.remove(this);
      }
   }

   /**
    * In section modes it reads "main_section_<mode key>" as "type:id;", so "4:17;" gives
    * Catalog.getElement(17, 4). Otherwise it tries "section_id" in catalog 10, then "user_section"
    * as "type:id". If nothing parses, ret stays null and the old main section is unlinked.
    */
   private void updateMainSection(Map<String, String> details) {
      String keyName = null;
      
      if (GroupSeeder.isRvsOneOrg() || GroupSeeder.isSectionMode()) {
         keyName = String.format("main_section_%s", NClient.getGroupKeyForMode());
      } else {
         keyName = null;
      }

      String strSection;
      
      Element ret = null;

      if (details != null) {
         if (keyName != null) {
            strSection = details.get(keyName);
            strSection = StringUtils.valueOrDefault(strSection, "");

            if (strSection.length() > 0) {
               StringUtils.Tokenizer st = new StringUtils.Tokenizer(strSection);

               strSection = st.readUntil(':');
               int secType = StringUtils.toInt(strSection, -1);

               if (secType > 0) {

                  strSection = st.readUntil(';');
                  int secId = StringUtils.toInt(strSection, -1);

                  if (secId > 0) {
                     ret = Catalog.getElement(secId, secType);
                  }
               }
            }
         } else {
            strSection = details.get("section_id");
            strSection = StringUtils.valueOrDefault(strSection, "");

            if (strSection.length() > 0) {
               try {
                  int sectionId = StringUtils.parseInt(strSection);
                  ElementRegistry sectionCat = Catalog.findCatalog(10);
                  if (sectionCat != null)
                     ret = sectionCat.load(sectionId);

               } catch (Exception ex) {
               }
            } else {
               strSection = details.get("user_section");
               strSection = StringUtils.valueOrDefault(strSection, "");

               if (strSection.length() != 0 || strSection.contains(":")) {
                  // тип каталога:id секции

                  StringUtils.Tokenizer st = new StringUtils.Tokenizer(strSection);

                  try {
                     strSection = st.nextToken(":");

                     int sectionType = StringUtils.parseInt(strSection);
                     ElementRegistry section1Cat = Catalog.findCatalog(sectionType);
                     if (section1Cat != null) {
                        strSection = st.remaining();
                        
                        int sectionId = StringUtils.parseInt(strSection);
                        ret = section1Cat.load(sectionId);
                     }
                  } catch (Exception ex) {
                     AppLogger.logErrorWithThrowable("CATALOG", "setMainSection:", ex);
                  }
               }
            }
         }
      }
      
      // Compared by identity, so an unchanged section is not unlinked and relinked.
      if (ret != this.mainSection) {
         if (this.mainSection != null) {
            unlinkFrom(this.mainSection);
         }
         
         this.mainSection = ret;
         
         if (this.mainSection != null) {
            addParent(this.mainSection, false);
         }
      }
   }

   /**
    * Used only outside the section modes. It joins the main community and "other_communities" into
    * one list, so "3" and "7,8" give "3,7,8". Ids above zero become type 4 elements, and the same
    * diff as updateInnerOrgs is applied.
    */
   private void updateCommunities(Map<String, String> details) {
      if (GroupSeeder.isRvsOneOrg() || GroupSeeder.isSectionMode()) {
         return;
      }

      HashSet<Element> storedCommunities = communitiesByUser.get(this);
      
      HashSet<Element> prevOrgs = null;
      if (storedCommunities != null) {
         prevOrgs = new HashSet<>();
         prevOrgs.addAll(storedCommunities);
      }
      
      if (prevOrgs == null) {
         prevOrgs = new HashSet<>();
      }

      HashSet<Element> joined = new HashSet<>();
      
      String strOrgs;
      if (details != null) {
         String strMain = details.get("main_community_id");
         
         mainCommunityId = StringUtils.toInt(strMain, 0);
         
         StringBuilder builder = new StringBuilder();
         
         
         if (strMain != null && strMain.length() != 0) {
            builder.append(String.format("%s,", strMain));
         }
         
         String strOthers = details.get("other_communities");
         
         if (strOthers != null && strOthers.length() != 0) {
            builder.append(strOthers);
         }

         strOrgs = builder.toString();
      } else {
         strOrgs = "";
      }
      
      if (strOrgs != null && strOrgs.length() > 0) {
         StringUtils.Tokenizer st = new StringUtils.Tokenizer(strOrgs);
         while(!st.isEnd()) {
            strOrgs = st.nextToken(",");
            strOrgs = strOrgs.trim();
            
            if (strOrgs.isEmpty())
               continue;
             
            // Tokens that are not numbers or not positive are dropped.
            int id = StringUtils.toInt(strOrgs, -1);
            if (id > 0) {
               Element org = Catalog.getElement(id, 4);
               joined.add(org);
            }
         }
      }
      
      for (Element newOrg : joined) {
         if (!prevOrgs.remove(newOrg)) {
            addParent(newOrg, false);
         }
      }

      for (Element oldOrg : prevOrgs) {
         oldOrg.linkTo(this);
      }
      
      if (joined.size() > 0) {
         communitiesByUser.put(this, joined);
      } else {
         communitiesByUser.remove(this);
      }
   }

 


   /**
    * Collects type 1 elements from the comma list, adds the real primary group if any, and hands
    * the set to setParentsOf for type 1. The set is recorded in groupsByUser, which is created on
    * first use.
    */
   private void updateGroups(String joinedGroups) {
      HashSet<Element> joined;
      joined = ElementRegistry.collectElements(1, 
            StringUtils.valueOrDefault(joinedGroups, ""), 
            ",");

      Element currSect = getCurrentSection();

      // The placeholder from getCurrentSection is never added as a group.
      if (currSect != unknownOrganization) {
         joined.add(currSect);
      }
      
      setParentsOf(1, joined);

      if (joined.size() > 0) {
         if (groupsByUser == null) {
            groupsByUser = new HashMap<>();
         }

         groupsByUser.put(this, joined);
      } else {
         if (groupsByUser != null) {
            groupsByUser.remove(this);
         }
      }
   }

   /**
    * Activating a nonzero id also calls AutoAway.onAwake. A different id sends typing=false for
    * the old one, then typing=true for the new one. Activating the same id again sends nothing.
    * Deactivating sends false only when the id matches the active one.
    */
   public static void setActiveSection(int sectionId, boolean active) {

      if (sectionId != 0) {
         if (active) {
            AutoAway.onAwake();
         }
      }

      if (active && sectionId != activeSectionId) {
         if (activeSectionId != 0) { 
            sendTypingPacket(activeSectionId, false);
         }

         activeSectionId = sectionId;
         sendTypingPacket(activeSectionId, true);
      } else if (!active && activeSectionId == sectionId) {
         sendTypingPacket(activeSectionId, false);
         activeSectionId = 0;
      }
   }
   
   /**
    * Wraps the loop in one batch so all cleared contacts reach listeners in one event. finally
    * restores the depth even if a cast or lookup throws.
    */
   public static void clearTypingFor(Collection<Integer> idList) {
      if (idList == null || idList.isEmpty())
         return;
      
      beginUpdate();
      
      try {
         for (Integer id : idList) {
            Contact contact = (Contact)Catalog.mainCatalog.get(id);
            if (contact != null && contact.status.typing) {
               contact.status.typing = false;
               contact.notifyStatusChanged(contact);
            }
         }
      } finally {
         endUpdate();
      }

   }
}
