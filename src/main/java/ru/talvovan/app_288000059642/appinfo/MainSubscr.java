/*
 * Keeps one shared instance that builds subscription and status requests from the local database
 * and sends them through NClient. It turns replies into database upserts, catalog reloads and
 * stored records for registered BufferReceiver handlers. Data arrives per message through
 * onRcvData and processShortMsg, or as a buffered reply in handleMessage, which splits it into
 * packets and routes each by base type. Counters such as pendingUpdates, pendingStatusChanges and
 * ContactsEditor.syncCounter are raised while parsing and consumed later in the overridden
 * dispatch. subscrReady and ignoredKeys are static state that onSubscrDropped resets, and
 * readyCheckTask sets subscrReady once no handler reports offline.
 */
package ru.talvovan.app_288000059642.appinfo;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.ContactsEditor;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.HotWordTable;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.JobSender;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.NetworkException;
import ru.talvovan.app_288000059642.network.PacketBuffer;
import ru.talvovan.app_288000059642.network.PacketInputStream;
import ru.talvovan.app_288000059642.network.ProtocolMessage;
import ru.talvovan.app_288000059642.network.ReplyHandler;
import ru.talvovan.app_288000059642.network.RequestJob;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.DelayedAction;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

/**
 * Обеспечивает подписку и прибыли сообщений данных для главного объекта
 */
public class MainSubscr extends DelayedAction
  implements Handler.Callback
{

  private static String logTag = "MSUBSCR";

  /**
   * Created at class load and set as the callback of every request built in this class, so all
   * their replies reach the same handleMessage.
   */
  private static MainSubscr instance = new MainSubscr();

  /** подсчет загрузок */
  public static int startCount = 0;

  /** запрос актуализации статусов для накопленных контактов */
  public static Runnable actualizeStatusesTask = new Runnable() {
    @Override
    public void run() {
      // The lock on the pending set is held for the whole pass, so contacts added meanwhile cannot
      // be cleared without being requested; while offline nothing happens and the set is kept for
      // a later run.
      synchronized (Contact.pendingStatusRequests) {
        if(NClient.isOnline()) {
          AppLogger.logInfo(logTag, "actualizeLineStatuses");
          ProtocolMessage.CounterMessage msg = new ProtocolMessage.CounterMessage((byte) 49, 1);
          msg.setCallback(instance);
          msg.description = "actualize_statuses";
          msg.tag = 1001;
          // Each contact whose status is still unknown adds two packets, with first argument 1 and
          // 2, its id and a zero value; contacts whose status is known or null add nothing but are
          // still cleared below.
          for (Contact contact : Contact.pendingStatusRequests) {
            Contact.Status status = contact.status;
            if(status != null && status.isUnknown()) {
              msg.appendPacket(1, contact.getId(), 0);
              msg.appendPacket(2, contact.getId(), 0);
            }
          }
          // The set is cleared when nothing needed asking, and then addJob is never called, or
          // when the client accepts the job; if addJob returns false the contacts stay queued for
          // the next run.
          if(msg.isEmpty() || NClient.getInstance().addJob(msg)) {
            Contact.pendingStatusRequests.clear();
          }
        }
      }
    }
  };

  @Override
  protected void dispatch() {
    super.dispatch();

    // Each counter is zeroed before its work runs, so increments made during the reload leave a
    // positive count for the next dispatch.
    if(ContactsEditor.syncCounter > 0) {
      ContactsEditor.syncCounter = 0;
      Catalog.loadNewFromDb();
      // Listeners on event 63 are notified only after the new contacts have been loaded from the
      // database.
      EventBus.post(63, 0, 0, null);
    }

    if(pendingUpdates > 0) {
      pendingUpdates = 0;
      AppLogger.logInfo("MAINSUBSCR", "doLoadStatuses doNotifyDone");
      Catalog.loadStatuses();
    }
    if(pendingStatusChanges > 0) {
      pendingStatusChanges = 0;
      updateDndStatus();
    }
  }

  /**
   * Parses a batch reply of length-prefixed packets, reading each header into one reused
   * StatusInfo and routing the body by base type. Base 3, base 5 and base 14 with subtype 1 go to
   * ObjectStore, base 15 goes to OnlineTable, and every other base is upserted through
   * SqlQueries.SerObj.buildUpsert. It ends by firing the instance so that dispatch handles the
   * counters. The encoding and end-of-buffer exceptions propagate to the caller.
   */
  public static void processObjects(ReplyHandler job)
    throws UnsupportedEncodingException, EOFException
  {
    AppLogger.logInfo(logTag, "Start process MainSubscr.rcvObjects");
    // This is raised before any packet is read, so even an empty batch makes the next dispatch
    // reload statuses.
    pendingUpdates++;

    SessionManager.StatusInfo info = new SessionManager.StatusInfo();
    PacketBuffer buf = job.getBuffer();
    StringBuilder errs = new StringBuilder();

    int offlineCount = 0;
    int errSubType = 0;
    while(buf.remaining() > 0) {
      int packetLen = buf.readInt();
      // возвращает позицию следующего пакета
      int sl = buf.setLimitAhead(packetLen);

      info.readFrom(buf);

      // Base 15 entries are counted whatever their extra code is; OnlineTable is started once
      // after the loop if any were seen.
      if(info.baseType == 15)
      {
        offlineCount++;
      }
      // A nonzero extra marks a per-object error. Each one is counted in errSubType, but extra 40
      // is left out of the logged text.
      if(info.extra == 0)
      {
        int basType = NetworkCodes.baseTypeOf(info.type);
        if(basType == 3
          || basType == 5
          || (basType == 14 && info.subType == 1))
        {
          ObjectStore.receiveData(info.type, info.flags, buf.readString(true));
        }
        else if(basType == 15)
        {
          OnlineTable.importMessages(info.subType, info.flags, buf);
        }else {

          String str = buf.readString(true);
          DbHelper.execSql(
            SqlQueries.SerObj.buildUpsert(info.id, info.type, 0, info.flags, 0, str, ""));
          if(info.id == NClient.getRvsId()){
            AppLogger.logInfo("STSCONT", String.format("[%d]=%s from group status", info.id, str));
          }
          // Moves Catalog.lastSerModId back to this object's flags value when that value is
          // smaller.
          lowerStatusCursor(info.flags);
          // This is a second increment for the same batch; dispatch only checks that the count is
          // positive.
          pendingUpdates++;
        }

      }else
      {
        if(info.extra != 40) {
          errs.append(String.format(" %d type=%d,", info.extra, info.type));
        }
        errSubType++;
      }

      // Lifting the limit and jumping to sl keeps packets aligned however much of the body the
      // branch consumed, including none for error packets.
      buf.setLimitAhead(-1);
      buf.setPosition(sl);
    }
    if(offlineCount > 0)
    {
      OnlineTable.start();
    }
    if(errs.length() > 0)
    {
      AppLogger.logWarning(logTag, "OObjects rcv "+ errSubType +" errors "
        + errs.toString());
    }

    getInstance().fire();
  }

  public static Runnable readyCheckTask;

  static {
    // Registered with EventBus under 92 when the class loads. Once subscrReady is true it returns
    // at once. Otherwise it sets the flag only when no handler reports offline, which also holds
    // with no handlers at all. It then asks the client to resume, clears the runnables of 93 and
    // resends stored jobs.
    EventBus.addPending(92, readyCheckTask = new Runnable() {
      @Override
      public void run() {
        if(subscrReady) {
          return;
        }
        int reslt = 0;
        Iterator<BufferReceiver> it = instance.handlers.iterator();
        for(; it.hasNext(); ) {
          BufferReceiver hnd = it.next();
          // reslt becomes 1 at the first handler that is not online, and the break leaves the rest
          // unchecked.
          if(hnd.isOnline()) continue;
          reslt = 1;
          break;
        }
        if(reslt == 0) {
          subscrReady = true;

          NClient client = NClient.getInstance();
          client.resumeRequested = true;
          EventBus.clearRunnables(93);
          JobSender.resendStored(0, null, null);
        }
      } //run
    });
  } //static

  private MainSubscr() {} //construct

  /**
   * Copy-on-write, so the loops below can iterate while addHandler appends without a
   * ConcurrentModificationException; each loop sees a snapshot.
   */
  private CopyOnWriteArrayList<BufferReceiver> handlers
    = new CopyOnWriteArrayList<BufferReceiver>();

  /**
   * This is raised by the parsing paths and zeroed by dispatch. Any positive value leads to one
   * Catalog.loadStatuses, and onIdle fires the instance while it is positive.
   */
  public static volatile int pendingUpdates = 0;
  /**
   * This is raised when the server sends an empty status string for the own id. Dispatch then runs
   * updateDndStatus, and onUserChanged clears it.
   */
  public static int pendingStatusChanges = 0;

  /**
   * This is set by readyCheckTask and cleared by onSubscrDropped; while it is true the ready check
   * does nothing.
   */
  private static boolean subscrReady = false;

  /**
   * Synchronized on the class, so concurrent registrations are serialized; readers iterate the
   * list without this lock.
   */
  public synchronized static void addHandler(BufferReceiver handler)
  {
    instance.handlers.add(handler);
  }

  public static void ensureRbuffTable() {
    // Only LOC_SER_ID is checked, so the three columns are added together when it is missing and
    // none are added when it exists.
    if(!DbHelper.columnExists("RBUFF", "LOC_SER_ID")) {
      DbHelper.addColumnToTable("RBUFF", "LOC_SER_ID", "INTEGER");
      DbHelper.addColumnToTable("RBUFF", "LOC_NUM_ID", "INTEGER");
      DbHelper.addColumnToTable("RBUFF", "DESCRIPTION", "VARCHAR(255)");
    }
  }


  /**
   * Reconciles the expected status string in NClient with the DND flag the server reports for the
   * current user. Nothing happens without an expected status, a current user and its status.
   * Server data dated before the last user-made change, read from DbHelper params, is ignored.
   * When the flags differ the server's flag is applied to the string; when both report DND only
   * dndSince is refreshed. The string is then stored back through setExpectedStatus.
   */
  private void updateDndStatus() {
    String statusToSet = NClient.expectedStatus;
    Contact currUser = NClient.getGroup();
    if(statusToSet != null && currUser != null && currUser.status != null){
      // The test is case-insensitive, so an expected status of "Away;DND" gives wantDnd true.
      boolean wantDnd = statusToSet.toLowerCase().contains("dnd");
      String statusJson = currUser.getStatusHistory();
      String statusStr = TagParser.getField(statusJson, "status","");
      long reportedDate = StringUtils.parseIntOr(TagParser.getField(statusJson, "date","")
          , -1);
      long lastChangeDate = DbHelper.Params.getInt("last_date_status_changed_by_user",0);
      if(reportedDate < lastChangeDate){
        return ;
      }
      boolean serverDnD = currUser.status.isDnd();
      if(serverDnD != wantDnd){
        if(!serverDnD){
          // The server says no DND, so the text "dnd" is removed: for example "dnd;away" becomes
          // ";away".
          statusToSet = statusToSet.replace("dnd","");
        }else{
          if(!statusToSet.contains("dnd")){
            // The server says DND, so the prefix is added when absent: "away" becomes "dnd;away".
            statusToSet = "dnd;"+ statusToSet;
          }
          // dndSince is taken from the text after ";d=" up to the next ";", so ";d=1234;" gives
          // 1234; an unparsable value gives 0 and an absent field leaves dndSince unchanged.
          String dStr = StringUtils.extractValue(statusStr, ";d=", ";", null);
          if(dStr != null){
            NClient.dndSince = StringUtils.parseLongOr(dStr, 0L);
          }
        }
      }else if(serverDnD){ // проверяем, что временная метка не изменилась
        String dStr = StringUtils.extractValue(statusStr, ";d=", ";", null);
        if(dStr != null){
          NClient.dndSince = StringUtils.parseLongOr(dStr, 0L);
        }
      }
      NClient.setExpectedStatus(statusToSet);
    }
  }

  /**
   * Fires the instance when contact syncs or status updates are pending, then queues every handler
   * on WakeLockJobQueue so each gets a pass. Any exception is logged and not rethrown, so the idle
   * task never throws into its queue.
   */
  public static void onIdle()
  {
    try {
      if(ContactsEditor.syncCounter > 0
        || MainSubscr.pendingUpdates > 0)
      {
        MainSubscr.getInstance().fire();
      }
      for (BufferReceiver handler : instance.handlers) {
        WakeLockJobQueue.addJob(handler);
      }
    }catch (Exception ex){
      AppLogger.logErrorWithThrowable(logTag, "doOnRIPMIdle:", ex);
    }
  }
  /**
   * One shared Runnable that onReplyReceived and processShortMsg schedule with a delay of 70.
   */
  public static Runnable onIdleTask = new Runnable() {
    @Override
    public void run() {
      AppLogger.logVerbose(logTag, "doOnRIPMIdle:");
      MainSubscr.onIdle();
    }
  };


  /**
   * A request got its reply: the idle pass runs shortly after, as for a short message, so what the
   * reply stored or counted is dispatched without waiting for the end of the job loop.
   */
  public static void onReplyReceived() {
    WakeLockJobQueue.addDelayedJob(onIdleTask, 70);
  }

  /**
   * Resets per-user state. It adds the RBUFF columns if needed, drops pending status changes,
   * gives BufferReceiver a fresh write batch and restarts each non-null handler. It also empties
   * the send buffer, creates the hot-word and online tables and rewinds Catalog.lastSerModId to 0.
   */
  public static void onUserChanged() {
    ensureRbuffTable();
    pendingStatusChanges = 0;
    BufferReceiver.writeBatch = new SessionManager.DbWriteBatch();
    for (BufferReceiver handler : instance.handlers) {
      if(handler != null) {
        AppLogger.logInfo(logTag, "doUserChanged for subscr " + handler.toString());
        handler.restart();
      }
    }
    JobSender.clearSendBufferNow();
    HotWordTable.createHotWordsTable();
    OnlineTable.createTables();
    Catalog.lastSerModId = 0;
  }

  public static MainSubscr getInstance() {
    return instance;
  }

  /**
   * Sends one request synchronously on the given client for the own contact's status, with tag
   * left unset and the instance as callback. The buffer is marked, then gets the local key under 0
   * and, under 1, the session id with the last stored value for the own id. rollbackLength closes
   * what mark opened. IO, interrupt and network exceptions propagate to the caller.
   */
  public static void getOwnStatusOffline(NClient client)
    throws IOException, InterruptedException, NetworkException {
    AppLogger.logInfo("MAINSUBSCR", "getOwnStatusOfflineJob");
    int objMask = NetworkCodes.makeKey(3, NetworkCodes.TYPE_CONTACTS);
    ProtocolMessage req = new ProtocolMessage((byte) 50, objMask);
    req.setCallback(MainSubscr.getInstance());
    req.description = "get_own_status";
    PacketBuffer buf = req.getBuffer();
    buf.mark();
    buf.writeInts(0, NetworkCodes.localKey());
    // With no matching row the value is 0, so the request carries 0 as the last known value.
    int serId = DbHelper.getOneInt(
      SqlQueries.SerObj.selectSerMod(1, NClient.getRvsId()), 0);
    buf.writeInts(1,
      NClient.getSession().getRvsId(), serId);
    buf.rollbackLength();
    req.send(client);

  }

  /**
   * Sends one message synchronously on the given client. For every group id except the own one it
   * asks for packets 1 and 2, each paired with the last stored value from the matching map, or 0.
   * Only when the message is not empty and send leaves error code 0 is startCount raised and
   * statuses reloaded.
   */
  public static void getStatusesOffline(NClient client)
    throws IOException, InterruptedException, NetworkException {
    AppLogger.logInfo("MAINSUBSCR", "getStatusesOffline");
    ProtocolMessage.CounterMessage msg = new ProtocolMessage.CounterMessage((byte) 50, 1);
    msg.setCallback(MainSubscr.getInstance());
    msg.description = "get_statuses_offline";
    msg.tag = 1001;
    HashMap<Integer, Integer> serIdsMap = new HashMap<Integer, Integer>();
    // Both maps are keyed by id and entries are taken out with remove. If id 7 appears twice in
    // the cursor, the first packet carries its stored value and the second carries 0.
    DbHelper.fillMap(serIdsMap, SqlQueries.SerObj.selectIdSerMod(1));
    HashMap<Integer, Integer> numIdsMap = new HashMap<Integer, Integer>();
    DbHelper.fillMap(numIdsMap, SqlQueries.SerObj.selectIdSerMod(2));

    Cursor curGidSer = null;
    try {
      curGidSer = DbHelper.queryRaw(SqlQueries.Contacts.selectIdGroup());
      // getCount and moveToFirst guard an empty result, in which case no packet is added, the
      // message stays empty and nothing is sent.
      if (curGidSer != null && curGidSer.getCount() > 0 && curGidSer.moveToFirst()) {
        do {
          int id = curGidSer.getInt(0);
          // собственный статус запрашивается отдельно
          if (id != NClient.getRvsId()) {
            msg.appendPacket(1, id,
              NetworkCodes.valueOrDefault(serIdsMap.remove(id), 0));
            msg.appendPacket(2, id,
              NetworkCodes.valueOrDefault(numIdsMap.remove(id), 0));
          }
        } while (curGidSer.moveToNext());
      }
    } finally {
      // Closed in finally, so an exception in the query or an append does not leave the cursor
      // open.
      if (curGidSer != null) {
        curGidSer.close();
      }
    }
    if (!msg.isEmpty()) {
      msg.send(client);
      if (msg.getErrorCode() == 0) {
        startCount++;
        AppLogger.logInfo("MAINSUBSCR", "doLoadStatuses getStatusesOffline");
        Catalog.loadStatuses();
      }
    }
  }

  /**
   * Rewinds lastSerModId to 0, reloads statuses from the database and sets every handler to status
   * 4, without sending anything.
   */
  public static void startAfterFastOnline() {
    AppLogger.logInfo("MAINSUBSCR", "startAfterFastOnline");
    Catalog.lastSerModId = 0;
    AppLogger.logInfo("MAINSUBSCR", "doLoadStatuses startAfterFastOnline");
    Catalog.loadStatuses();
    for (BufferReceiver handler : instance.handlers) {
      handler.setStatus(4);
    }
  }

  /**
   * Returns static state to its values before subscription: load count 0, no ignored keys and not
   * ready, so readyCheckTask checks again on its next run. It then clears the send buffer for
   * exit, stops the online table, resets each handler and prepares the catalog for offline use.
   */
  public static void onSubscrDropped() {
    AppLogger.logInfo("MAINSUBSCR", "doSubscrDropped");
    startCount = 0;
    ignoredKeys = null;
    subscrReady = false;
    JobSender.clearSendBufferOnExit();
    OnlineTable.stop();
    for (BufferReceiver handler : instance.handlers) {
      handler.reset();
    }
    Catalog.prepareOffline();
  }
  /**
   * Sends one contacts request synchronously on the given client with tag 1000, so its reply comes
   * back through handleMessage. After the local key there are three entries, each pairing a key
   * with the session id and the last stored value for that key and the own id, or 0. The keys are
   * TYPE_CONTACTS under base 3, TYPE_OTHER under base 5, and 360 under base 3.
   */
  public static void startOfflineJob(NClient client) throws IOException, InterruptedException, NetworkException {
    AppLogger.logInfo("MAINSUBSCR", "startOfflineJob");

    int objMask = NetworkCodes.makeKey(3, NetworkCodes.TYPE_CONTACTS);
    ProtocolMessage req = new ProtocolMessage((byte) 50, objMask);
    req.setCallback(MainSubscr.getInstance());
    req.description = "get_contacts";
    req.tag = 1000;
    PacketBuffer buf = req.getBuffer();
    buf.mark();
    buf.writeInts(0, NetworkCodes.localKey());
    int serId = DbHelper.getOneInt(
      SqlQueries.SerObj.selectSerMod(
        objMask
        , NClient.getRvsId())
      , 0);
    buf.writeInts(objMask,
      NClient.getSession().getRvsId(), serId);

    // objMask is reassigned for each entry, so each lookup and write must use it before the next
    // reassignment.
    objMask = NetworkCodes.makeKey(5, NetworkCodes.TYPE_OTHER);
    serId = DbHelper.getOneInt(
      SqlQueries.SerObj.selectSerMod(
        objMask
        , NClient.getRvsId())
      , 0);
    buf.writeInts(objMask,
      NClient.getSession().getRvsId(), serId);

    objMask = NetworkCodes.makeKey(3, 360);
    serId = DbHelper.getOneInt(
      SqlQueries.SerObj.selectSerMod(
        objMask
        , NClient.getRvsId())
      , 0);
    buf.writeInts(objMask,
        NClient.getSession().getRvsId(), serId);

    buf.rollbackLength();
    req.send(client);
  }

  /**
   * Builds one subscription message and queues it on the shared client rather than sending it on a
   * caller's connection. It holds packets 1 and 2 for each group id with stored values, the own id
   * when the cursor lacked it, and one packet per pending ObjectStore type with the own id.
   * OnlineTable.subscribe adds its own packets before the message is queued. startCount is then
   * raised and every handler is queued.
   */
  public static void startOnlineJob() {
    AppLogger.logInfo("MAINSUBSCR", "startOnlineJob");
    ProtocolMessage.CounterMessage msg2 = new ProtocolMessage.CounterMessage(
      (byte) 49, 1);
    msg2.setCallback(MainSubscr.getInstance());
    msg2.description = "subscr_statuses";
    msg2.tag = 1001;
    // This becomes 1 when the own id is among the group ids, so the block below does not subscribe
    // it a second time.
    int hasRvsG = 0;
    // prepare maps
    HashMap<Integer, Integer> serIdsMap = new HashMap<Integer, Integer>();
    DbHelper.fillMap(serIdsMap, SqlQueries.SerObj.selectIdSerMod(1));
    HashMap<Integer, Integer> numIdsMap = new HashMap<Integer, Integer>();
    DbHelper.fillMap(numIdsMap, SqlQueries.SerObj.selectIdSerMod(2));

    Cursor curGidSer = null;
    try {
      curGidSer = DbHelper.queryRaw(
        SqlQueries.Contacts.selectIdGroup());
      if (curGidSer != null && curGidSer.getCount() > 0 && curGidSer.moveToFirst()) {
        do {
          int id = curGidSer.getInt(0);
          msg2.appendPacket(1, id,
            NetworkCodes.valueOrDefault(serIdsMap.remove(id), 0));
          msg2.appendPacket(2, id,
            NetworkCodes.valueOrDefault(numIdsMap.remove(id), 0));
          if (hasRvsG == 0 && id == NClient.getRvsId()) {
            hasRvsG = 1;
          }
        } while (curGidSer.moveToNext());
      }
    } finally {
      if (curGidSer != null) {
        curGidSer.close();
      }
    }

    // собственный объект подписывается всегда
    if (hasRvsG == 0) {
      // serId holds the own id here and serves both as the object id and as the key into both
      // maps.
      int serId = NClient.getRvsId();
      msg2.appendPacket(1, serId, NetworkCodes.valueOrDefault(serIdsMap.remove(serId), 0));
      msg2.appendPacket(2, serId, NetworkCodes.valueOrDefault(numIdsMap.remove(serId), 0));
    }

    // Maps SO_TYPE to SO_SERMOD for own rows with SO_BASE_TYPE of at least 3, one row per
    // SO_SUB_TYPE. Pending types absent from it are sent with 0, and get leaves the map unchanged.
    HashMap<Integer, Integer> objIdsMap = new HashMap<Integer, Integer>();
    QueryBuilder query = new QueryBuilder("SEROBJ");
    query.conditions.put("SO_BASE_TYPE>=", 3);
    query.conditions.put("SO_ID", NClient.getRvsId());
    query.groupBy("SO_SUB_TYPE");
    DbHelper.fillMap(objIdsMap, query.buildSelect("SO_TYPE", "SO_SERMOD"));
    AppLogger.logVerbose("fillMap.OObjects " + objIdsMap.size(), objIdsMap.toString());

    // Iterated under the pendingIds lock, so the set cannot change mid-loop.
    synchronized (ObjectStore.pendingIds) {
      for (Iterator<Integer> it = ObjectStore.pendingIds.iterator(); it.hasNext(); ) {
        int objId = it.next();
        msg2.appendPacket(objId, NClient.getRvsId(), NetworkCodes.valueOrDefault(objIdsMap.get(objId), 0));
        SessionManager.logEvent("subscrOOBje", String.format("(%d,%d)",
          NetworkCodes.baseTypeOf(objId),
          NetworkCodes.subTypeOf(objId)));
      }
    }
    OnlineTable.subscribe(msg2);
    NClient.getInstance().addJob(msg2);

    startCount++;
    for (BufferReceiver handler : instance.handlers) {
      WakeLockJobQueue.addJob(handler);
    }
  }

  /**
   * Only ever lowers the cursor: with lastSerModId at 50, a value of 30 sets it to 30 and a value
   * of 80 leaves it at 50.
   */
  public static void lowerStatusCursor(int fromThisId)
  {
    if(fromThisId < Catalog.lastSerModId)
    {
      Catalog.lastSerModId = fromThisId;
    }
  }


  /** используется для отсеивания дублирующихся сообщений
   **/
  public static HashSet<Long> ignoredKeys = null;

  public static boolean isSubscrReady()
  {
    return subscrReady;
  }

  /**
   * The set is created on first use. The pair is packed into one long by SessionManager.packLongs,
   * so adding the same pair twice keeps a single entry.
   */
  public static void addIgnoredKey(int off, int len){
    if(ignoredKeys == null) {
      ignoredKeys = new HashSet<>();
    }
    ignoredKeys.add(SessionManager.packLongs(off, len));
  }

  /**
   * The field is copied to a local so the null check and the remove use the same set. Once the
   * last key is removed the field returns to null. It returns true only when the pair was present,
   * and a match uses the key up, so each stored pair suppresses one later message.
   */
  public static boolean removeIgnored(int off, int len) {
    HashSet<Long> keys = ignoredKeys;
    if(keys == null){
      return false;
    }
    boolean res = keys.remove(SessionManager.packLongs(off, len));
    if(res && ignoredKeys.size() == 0){
      ignoredKeys =null;
    }
    return res;
  }

  /**
   * Returns the first handler, in registration order, whose matchesType accepts the full type, or
   * null; unlike onRcvData it does not fall back to the subtype.
   */
  public static BufferReceiver findHandler(int type) {
    MainSubscr subscr = instance;
    if (subscr != null) {
      CopyOnWriteArrayList<BufferReceiver> list = subscr.handlers;
      if (list != null) {
        for (BufferReceiver handler : list) {
          if (handler.matchesType(type)) {
            return handler;
          }
        }
      }
    }
    return null;
  }

  /**
   * Handles one pushed message. Base 0 is a batch for processObjects, statuses of base 1 and 2 are
   * upserted, and objects of base 3, 5, 14 and 15 go to their stores. Base 10 is checked for
   * typing events. Other base types, and base 10 messages that are not typing events, are checked
   * against the ignored keys and then stored whole for the first matching handler. Encoding and
   * end-of-buffer errors are logged, not rethrown.
   */
  public static void onRcvData(ReplyHandler job)
  {
    try
    {
      SessionManager.StatusInfo info = job.getStatusInfo();
      PacketBuffer buf = job.getBuffer();
      // Here the base type is read from info.baseType. Value 0 marks a batch of objects.
      int basType = info.baseType;
      if (basType == 0)
      {
        processObjects(job);
        return;
      } else if (basType == 1 || basType == 2)
      {
        // Raised on entry and again after a successful upsert, so any status message, even one
        // with a nonzero extra, makes dispatch reload statuses.
        ++pendingUpdates;
        if(info.extra == 0)
        {
          String str = job.getBuffer().readString(true);
          DbHelper.execSql(SqlQueries.SerObj.buildUpsert(info.id, info.type, 0, info.flags, 0, str, ""));
          AppLogger.logInfo("STSCONT", String.format("[%d]=%s",info.id, str));
          lowerStatusCursor(info.flags);
          ++pendingUpdates;

          // An empty status string for the own id resets NClient.pendingCount and asks dispatch to
          // run updateDndStatus.
          if(info.baseType == 1
            && str.length() == 0 && NClient.getRvsId() == info.id)
          {
             NClient.pendingCount = 0;
             ++pendingStatusChanges;
          }

          if(info.baseType == 1
            && NClient.getRvsId() == info.id)
          {
            NClient.setUserStatusFromServer(str, info.flags);
          }
        }
        return;
      } else if (basType == 3)
      {
        // A base 3 reply with a nonzero error code is dropped before anything is read from its
        // buffer.
        if(job.errorCode != 0) {
          return;
        }
        String str = job.getBuffer().readString(true);
        if(info.subType == NetworkCodes.TYPE_CONTACTS){
          ContactsEditor.handleContactsResult(info, str);
        }else{
          ObjectStore.receiveData(info.type, info.flags, str);
        }
        return;
      } else if (basType == 5) {
          if (job.getStatusInfo().subType == 4) {
            String str = buf.readString(false);
            AppLogger.logWarning(logTag, "rcv:mainSession=" + str);
            // Non-numeric text gives a pending count of 0.
            NClient.pendingCount = StringUtils.parseIntDefault(str,0);
          } else {
            AppLogger.logInfo(logTag, "rcv:serverobj" + info.type);
            ObjectStore.receiveData(info.type, info.flags, job.getBuffer().readString(true));
          }
          return;
      } else if(basType == 14)
      {
        if(job.getStatusInfo().subType == 1){
          ObjectStore.receiveData(info.type, info.flags, job.getBuffer().readString(true));
        }
        return;
      } else if(basType == 15)
      {
        OnlineTable.importMessages(info.subType, info.flags, job.getBuffer());
        return;
      } else if(basType == 10)
      {
        // At least four bytes must remain: three are skipped and the fourth is the flag.
        if (buf.remaining() < 4) return;
        buf.skip(3);
        byte typingFlag = buf.readByte();
        if(typingFlag == 40)
        {
          // For flag 40 the message is given type 1006, and its state and count become the serId
          // and numId of the stored record. It then continues to the ignore check and the handler
          // lookup.
          info.setType(1006);
          job.serId = info.state;
          job.numId = info.count;
        }
        else if(typingFlag == 84 || typingFlag == 105)
        {
          // Событие ввода текста (105) или его останова (84)
          Contact.setTypingState(info.id, typingFlag == 105);
          return;
        }
      }

      // A key registered by processShortMsg with the same pair of values makes this copy be
      // skipped, and the key is used up.
      if(removeIgnored(job.getBufferOffset(), job.getBufferLength()))
      {
        AppLogger.logInfo(logTag, "onRIPMRcvData:IGNORED MSG:"+ info.describe());
        return;
      }

      BufferReceiver executableHandler = null;
      // Handlers are tried in registration order and the first match wins.
      for (BufferReceiver handler : instance.handlers)
      {
        // The full type is tried first, then info.subType, except that subType 47 never selects a
        // handler.
        if(handler.matchesType(info.type)
          || (handler.matchesType(info.subType) && info.subType != 47)) {
          executableHandler = handler;
          break;
        }
      }
      if(executableHandler == null) {
        AppLogger.logError(logTag, "onRIPMRcvData:unknown handler:" + info.describe());
        return;
      }

      // весь пакет сохраняется для последующей обработки обработчиком
      try
      {
        // The position is saved and restored so the whole buffer from 0 is stored while the buffer
        // is left where parsing stopped; a failure here is logged and the message is dropped.
        final int nextPos = buf.position();
        buf.setPosition(0);
        BufferReceiver.insertRecord(
          2, executableHandler.msgType,
          buf.size(), buf.getBytes(),
          job.serId, job.numId, job.description);
        buf.setPosition(nextPos);
      }
      catch(Exception e)
      {
        AppLogger.logErrorWithThrowable(logTag, "subscr.processShortBuf:"
            +info.describe(), e);
      }
    } catch (UnsupportedEncodingException e) {
      AppLogger.logErrorWithThrowable(logTag, "onRIPMRcvData:.msgType==0:", e);
    } catch (EOFException e) {
      AppLogger.logException(e);
    }

  }

  /**
   * Handles a request job whose reply came back directly. For base 1 with the own id only a log
   * line is written. Base 3 contacts results are parsed, and base 4 payloads are stored as records
   * and logged as hex. Base 8 and 9 payloads go straight to the matching handler, and a key is
   * then registered so the copy pushed later through onRcvData is skipped. Other base types do
   * nothing.
   */
  public static void processShortMsg(RequestJob job)
  {
    int basType = NetworkCodes.baseTypeOf(job.getType());
    int subType = NetworkCodes.subTypeOf(job.getType());
    if (basType == 1)
    {
      if (job.errorCode == 0 && subType == 0 && job.getObjId() == NClient.getRvsId()) {
        try {
          AppLogger.logInfo("STATUS", "!!!IGNORED save status=" + job.getText());
        } catch (Exception e) {
          AppLogger.logErrorWithThrowable(logTag, "basType=BASE_TYPE_MSG_ONLINE_STATUS:", e);
        }
      }
    } else if (basType == 3)
    {
      if (subType == NetworkCodes.TYPE_CONTACTS) {
        SessionManager.StatusInfo info = new SessionManager.StatusInfo();
        NetJob.MessageHeader header = job.header;
        // The StatusInfo is filled from the job type, its header and its error code instead of
        // being read from a buffer.
        info.setAll(job.getType(), header.serId, header.numId, NClient.getRvsId(), job.header.msgType, job.errorCode);
        try {
          ContactsEditor.handleContactsResult(info, job.getText());
        } catch (RuntimeException e) {
          AppLogger.logErrorWithThrowable(logTag, "..parseContacts()ENCODE", e);
        } catch (Exception e) {
          AppLogger.logErrorWithThrowable(logTag, "..parseContacts()EOF", e);
        }
      }
    } else if (basType == 4)
    {
      if (!job.hasPayload()) {
        return;
      }
      byte[] bytes = job.serialize();
      BufferReceiver.insertRecord(2, job.getType(), bytes.length, bytes,
        job.serId, job.numId, job.description);
      StringBuilder builder = new StringBuilder();
      StringUtils.Hex.appendHex(builder, bytes, 0, bytes.length);
      AppLogger.logVerbose("DATA", " " + builder.toString());
    } else if (basType == 8 || basType == 9)
    {
      if (!job.hasPayload()) {
        return;
      }
      BufferReceiver handler = findHandler(job.getType());
      if (handler == null) {
        return;
      }
      SessionManager.StatusInfo info = new SessionManager.StatusInfo();
      NetJob.MessageHeader header = job.header;
      info.setAll(job.getType(), header.serId, header.numId, NClient.getRvsId(), job.header.msgType, job.errorCode);
      PacketBuffer buf = job.getReadBuffer();
      // The reader starts 29 bytes in, and onShortMsg reads the buffer from there.
      buf.skip(29);
      // beginTask and endTask bracket the call, and finally keeps them paired when onShortMsg
      // throws.
      handler.beginTask();
      try {
        handler.onShortMsg(info, buf);
        // то же сообщение, пришедшее повторно из подписки, будет пропущено
        addIgnoredKey(info.state, info.count);
        // This runs only after onShortMsg succeeds; an IOException skips both the key and the idle
        // schedule.
        WakeLockJobQueue.addDelayedJob(onIdleTask, 70);
      } catch (IOException e) {
        AppLogger.logErrorWithThrowable(logTag, "processShortMsg(info=" + info.describe(), e);
      } finally {
        handler.endTask();
      }
    }
  }

  /**
   * Reads the buffer as a stream of packets, reusing one PacketBuffer and one StatusInfo. Each
   * packet is rewound, its header parsed, its body handed to parseShortMsg, and the packet reset
   * for the next one. Any exception stops the loop and is logged as a warning, leaving later
   * packets unread. The reader is closed in every case.
   */
  private void dbProcessReceived(int tag, PacketBuffer buf)
  {
    SessionManager.StatusInfo info = new SessionManager.StatusInfo();
    PacketBuffer packet = new PacketBuffer();
    PacketInputStream reader = null;
    try {
      reader = new PacketInputStream(buf.toInputStream());
      while (reader.available() > 0) {
        reader.readPacket(packet);
        packet.setPosition(0);
        info.readFrom(packet);
        parseShortMsg(tag, packet, info);
        packet.reset();
      }
    } catch (Exception e) {
      AppLogger.logWarningWithThrowable(logTag, "dbProcessReceived:read:", e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
          AppLogger.logWarningWithThrowable(logTag, "dbProcessReceived:reader.close:", e);
        }
      }
    }
  }

  /**
   * Routes one packet by base type, returning at once when extra is nonzero. Base 3 with
   * TYPE_CONTACTS goes to ContactsEditor. Base 3 otherwise, base 5 and base 14 with subtype 1 go
   * to ObjectStore. Base 15 goes to OnlineTable, base 1 and 2 are upserted, and any other base
   * type is ignored.
   */
  private void parseShortMsg(int tag, PacketBuffer buf, SessionManager.StatusInfo info)
    throws UnsupportedEncodingException, EOFException
  {
    AppLogger.logInfo(logTag, info.toString());
    if (info.extra != 0) {
      return;
    }
    int basType = info.baseType;
    if (basType == 3 && info.subType == NetworkCodes.TYPE_CONTACTS) {
      ContactsEditor.handleContactsResult(info, buf.readString(true));
    } else if (basType != 3 && basType != 5 && (basType != 14 || info.subType != 1)) {
      if (basType == 15) {
        OnlineTable.importMessages(info.subType, info.flags, buf);
      } else if (basType == 1 || basType == 2) {
        String str = buf.readString(true);
        DbHelper.execSql(SqlQueries.SerObj.buildUpsert(info.id, info.type, 0, info.flags, 0, str, ""));
        lowerStatusCursor(info.flags);
        pendingUpdates++;
        // For the own id the status reaches NClient, the in-memory contact and the DND check at
        // once, without waiting for dispatch.
        if (basType == 1 && info.id == NClient.getRvsId()) {
          NClient.setUserStatusFromServer(str, info.flags);
          Contact currUser = NClient.getGroup();
          if (currUser != null && currUser.status != null) {
            currUser.status.applyStatus(str, info.flags, "MainSubscr.parseShortMsg>currUser");
          }
          updateDndStatus();
        }
      }
    } else {
      String str = buf.readString(true);
      ObjectStore.receiveData(info.type, info.flags, str);
    }
  }

  /**
   * Callback for the requests built here. For what 16 with a ProtocolMessage, the buffer is
   * rewound to 0, parsed packet by packet and reset afterwards. For what 15 with a
   * ProtocolMessage, the message is only acknowledged. Returning false leaves any other message to
   * the Handler's own handleMessage.
   */
  @Override
  public boolean handleMessage(Message message)
  {
    int what = message.what;
    if (what == 15) {
      Object obj = message.obj;
      if (obj instanceof NetJob) {
        boolean completed = ((NetJob) obj).completed;
      }
      if (obj instanceof ProtocolMessage) {
        return true;
      }
    } else if (what == 16) {
      // ответ сохранён в буфере задания, разбираем его по пакетам
      Object obj = message.obj;
      if (obj instanceof ProtocolMessage) {
        NetJob job = (ProtocolMessage) obj;
        PacketBuffer buf = job.getBuffer();
        buf.setPosition(0);
        dbProcessReceived(job.tag, buf);
        buf.reset();
        return true;
      }
    }
    return false;
  }
}
