/*
 * Tracks which forums the user is subscribed to or moderates, and drives the download of each
 * subscribed forum's message history. loadState parses a serialized subscription string from the
 * SerObj table, or from ForumAccessStore when that is absent, and swaps the subscription and
 * moderator sets together under one lock. load restores two persisted collections from
 * DbHelper.params: needReceive (forum to start date) and alreadyReceived. syncHistoryRequests
 * reconciles them with the current subscriptions and batches one history request per pending forum
 * into a single job group. onHistoryResponse moves each successfully answered forum from
 * needReceive to alreadyReceived. The static initializer registers startTask for forum store
 * updates; once the module is ready it queues pollTask, which re-queues itself every 7000 ms while
 * online until a sync can run.
 */
package ru.talvovan.app_288000059642.appinfo;

import android.database.Cursor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.db.ForumAccessStore;
import ru.talvovan.app_288000059642.database.QueryBuilder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.catalog.UnknownRequests;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetJob;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.ProtocolMessage;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.bbcode.StringUtils.Tokenizer;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

public class ForumHistorySync {
    /**
     * The constructor discards the date, so only the presence of a key in subscriptions carries
     * meaning in this code.
     */
    public static class Subscription {
        public Subscription(int subscribeDate) {
        }
    }

    private static String alreadyReceivedKey;
    /**
     * Forums whose history request completed without error; persisted under alreadyReceivedKey so
     * they are not requested again after a reload.
     */
    private static HashSet<Element> alreadyReceived;
    /**
     * Forum to the unix-second date from which its history must still be requested; persisted as
     * type:id=date entries joined by StringUtils.separator.
     */
    private static HashMap<Element, Integer> needReceive;
    private static String needReceiveKey;
    public static Runnable onHistoryResponse;
    /**
     * Non-null while a batch is queued; syncHistoryRequests returns immediately until the group's
     * close listener clears it.
     */
    private static NetJob.JobGroup pendingRequest;
    public static Runnable pollTask;
    /**
     * Created lazily by getLock and shared by setSubscribed, isModerator and loadState.
     */
    private static Object lock;
    /**
     * Replaced only as a pair with subscriptions inside loadState's locked block.
     */
    public static HashSet<Element> moderatedForums;
    public static HashMap<Element, Subscription> subscriptions;
    public static Runnable startTask;

    /**
     * Copy-on-write: the map is copied, edited and swapped back under the lock. Readers holding
     * the old map never see it change.
     */
    public static void setSubscribed(Element element, boolean subscribed) {
        HashMap<Element, Subscription> subscriptionsCopy;

        if (element == null) return;
        // Nothing happens before loadState has built the map.
        if (subscriptions == null) return;

        subscriptionsCopy = new HashMap<>();
        synchronized (getLock()) {
            subscriptionsCopy.putAll(subscriptions);

        // The forum is already in the requested state, so no copy is published and no event is
        // posted.
        if (subscriptionsCopy.containsKey(element) == subscribed) return;

        // A new subscription is stamped with the current device time in seconds.
        if (subscribed)
            subscriptionsCopy.put(element, new Subscription((int) (System.currentTimeMillis() / 1000L)));
        else
            subscriptionsCopy.remove(element);
            subscriptions = subscriptionsCopy;
        }

        // Posted after the swap, so listeners reading subscriptions see the new map.
        EventBus.post(66, NetworkCodes.FORUMS_STORE, 0, null);
    }

    public static ProtocolMessage createHistoryRequest(Element forum, int andFrom, int andTo) {
        ProtocolMessage msg;
        // A start date of 0, which computeStartDate yields when the forum has no stored messages,
        // builds a LinkedMessage from andTo and the constant 40. Any other value builds an
        // AckMessage spanning andFrom to andTo.
        if (andFrom == 0)
            msg = new ProtocolMessage.LinkedMessage(104, forum.getId(), forum.getType(), andTo, 40);
        else
            msg = new ProtocolMessage.AckMessage(104, forum.getId(), forum.getType(), andFrom, andTo);
        
        msg.description = "request whole forum history "+forum.toString();
        // The forum is attached so onHistoryResponse can recover it from NetJob.currentJob when
        // the request closes.
        msg.tagObject = forum;
        msg.setReleased(true);
        msg.setCloseListener(onHistoryResponse);
        
        return msg;
    }
    
    public static void syncHistoryRequests() {
        // Only one batch runs at a time; pollTask tries again later.
        if (pendingRequest != null) return;

        // Обновляем список "needReceive" в зависимости от актуального состояния подписок
        {
            // Reconciles the two collections with subscriptions. Example: subscriptions {A,B},
            // alreadyReceived {A,C} and an empty needReceive. C is dropped and B is added with its
            // computed start date, giving changes = 2, so both collections are rewritten to
            // params.
            int changes = 0;
            for(Iterator<Element> i = alreadyReceived.iterator(); i.hasNext(); ) {
                Element el = i.next();
                if (!subscriptions.containsKey(el)) { changes++; i.remove(); }
            }

            for(Iterator<Element> i = needReceive.keySet().iterator(); i.hasNext(); ) {
                Element el = i.next();
                if (!subscriptions.containsKey(el)) { changes++; i.remove(); }
            }

            // A newly seen subscription starts from the latest stored MSG_DATE_BEG for that forum,
            // or 0 when it has none.
            for(Element el : subscriptions.keySet()) {
                if (!alreadyReceived.contains(el) && !needReceive.containsKey(el)) {
                    int date = computeStartDate(el);
                    needReceive.put(el, date);
                    changes++;
                }
            }

            // Params are rewritten only when the reconciliation changed something.
            if (changes > 0) {
                DbHelper.params.putString(needReceiveKey, serializeForums(needReceive));
                DbHelper.params.putString(alreadyReceivedKey, Catalog.serializeElements(alreadyReceived));
            }
        }

        // Ищем что послать и формируем запрос
        int currentUnixTime = 0; // мы формируем текущее время только один раз на всю пачку запросов
        // Every pending forum gets a request, including ones that failed before, because failures
        // never leave needReceive.
        for(Map.Entry<Element, Integer> me : needReceive.entrySet()) {
            int startDate = me.getValue();

            // While the forum module is not ready, the selectByCategoryMax value over MSG_DATE_BEG
            // becomes the upper bound. If that is 0, or the module is ready, device time in
            // seconds is used. It is computed once for the whole batch.
            if (currentUnixTime == 0 && !ForumModule.isModuleReady())
                currentUnixTime = DbHelper.getOneInt(SqlQueries.ForumMessages.selectByCategoryMax("MSG_DATE_BEG", true), 0);
            if (currentUnixTime == 0) currentUnixTime = (int) (System.currentTimeMillis() / 1000L);

            ProtocolMessage msg = createHistoryRequest(me.getKey(), startDate, currentUnixTime);
            if (msg == null) continue;

            // The group is created lazily, so an empty needReceive creates no group and the method
            // returns below.
            if (pendingRequest == null) {
                pendingRequest = new NetJob.JobGroup();
                // The listener clears pendingRequest only if the closing job is the group it
                // currently references.
                pendingRequest.setCloseListener(new Runnable() {
                    @Override
                    public void run() {
                        // Сбрасываем ссылку, если завершилась именно эта группа
                        if (NetJob.currentGroup == pendingRequest || NetJob.currentJob == pendingRequest) pendingRequest = null;
                    }
                });
            }

            pendingRequest.addChild(msg);
        }

        if (pendingRequest == null) return; // нечего выполнять

        // When offline or when the client refuses the job, the group is discarded so a later call
        // can rebuild it from needReceive.
        if (!NClient.isOnline() || !NClient.getInstance().addJob(pendingRequest)) {
            pendingRequest = null;
        }
    }

    /**
     * Marks every subscribed forum as received and persists that set. It also stores an empty
     * needReceive string, so the next load starts with no pending forums.
     */
    public static void markAllReceived() {
        for(Element element: subscriptions.keySet())
            alreadyReceived.add(element);

        DbHelper.params.putString(alreadyReceivedKey, Catalog.serializeElements(alreadyReceived));

        // Очищаем и список того, что еще нужно получить
        DbHelper.params.putString(needReceiveKey, "");
    }

    /** Группы, указанные в доступных элементах как родительские или подгруппы, к которым доступа нет */
    public static HashSet<Element> findGroupForums() {
        // Collects groups named in the parent-group or subgroup tags of ELEMENTS rows. Only rows
        // the user can access are considered, and only referenced groups the user cannot access
        // are kept.
        HashSet<Element> els = new HashSet<>();
        Cursor c = null;

        try {
            c = DbHelper.queryRaw(String.format("SELECT * FROM ELEMENTS WHERE EL_CONTENT LIKE %s ESCAPE '\\' OR EL_CONTENT LIKE %s ESCAPE '\\'",
                    "\""+QueryBuilder.escapeLike("<talvovan_parent_group>", true)+"\"",
                    "\""+QueryBuilder.escapeLike("<talvovan_subgroups>", true)+"\"")
            );

            if (c != null && c.getCount() > 0) {
                if (!c.moveToFirst()) return els;

                do {
                    // Columns 0 and 1 identify the element. Rows for inaccessible elements are
                    // skipped before their content is parsed.
                    Element el = Catalog.findElement(c.getInt(0), c.getInt(1));
                    if (!hasAccess(el)) continue;

                    String content = c.getString(4);

                    HashMap<String, String> map = TagParser.parseMap(content);

                    String sParent = StringUtils.valueOrDefault(map.get("talvovan_parent_group"), "");
                    String sSub = StringUtils.valueOrDefault(map.get("talvovan_subgroups"), "");

                    HashSet<Element> parent = new HashSet<>();
                    HashSet<Element> sub = new HashSet<>();

                    if (sParent.length() > 0) {
                        Catalog.parseElementsWithDefault(parent, sParent, 4);
                    }

                    if (sSub.length() > 0) {
                        Catalog.parseElementsWithDefault(sub, sSub, 4);
                    }

                    // Parent and subgroup references are merged into one set, so a group named by
                    // several rows appears once.
                    for(Element pe : parent) if (!hasAccess(pe)) els.add(pe);
                    for(Element se : sub) if (!hasAccess(se)) els.add(se);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }
        // A non-empty result schedules an UnknownRequests flush.
        if (els.size()>0) UnknownRequests.scheduleFlush();
        return els;
    }

    /**
     * Reads under the same lock that loadState swaps under; returns false before any state is
     * loaded.
     */
    public static boolean isModerator(Element el) {
        synchronized (getLock()) {
            return moderatedForums != null && moderatedForums.contains(el);
        }
    }

    private static int computeStartDate(Element el) {
        // Returns the latest stored MSG_DATE_BEG for the forum, with 0 as the default when the
        // query finds nothing.
        return DbHelper.getOneInt(SqlQueries.ForumMessages.selectMaxDateBegForum(el.getId(), el.getType()), 0);
    }

    public static Object getLock() {
        // The check and creation are not synchronized.
        if (lock == null) lock = new Object();
        return lock;
    }

    public static void load() {
        pendingRequest = null;
        // The queued pollTask is removed before the collections are rebuilt, and pendingRequest is
        // reset above.
        WakeLockJobQueue.removeJob(pollTask);

        // Создаем словарь, где ключом является объект, а значением является дата того, с чего мы начинаем
        // принимать данные форума
        needReceive = new HashMap<>();
        {
            String data = DbHelper.params.getString(needReceiveKey, null);
            if (!StringUtils.isEmpty(data)) {
                // Parses entries like "2:17=300": the element is read up to '=', the date follows
                // with 0 as default, and nextToken moves past the separator.
                Tokenizer t = new Tokenizer(data);
                while (!t.isAtEnd()) {
                    Element el = Catalog.parseElement(t.nextUntil('='));
                    int startDate = t.nextInt(0);
                    // An entry whose element does not parse is dropped, but its date is still
                    // consumed so parsing stays aligned.
                    if (el != null)
                        needReceive.put(el, startDate);
                    t.nextToken();
                }
            }
        }

        alreadyReceived = new HashSet<>();
        {
            String data = DbHelper.params.getString(alreadyReceivedKey, null);
            Catalog.parseElementList(alreadyReceived, data);
        }

        // Subscriptions are reloaded before the dependent caches below are initialised.
        ForumHistorySync.loadState();

        AppInfo.init();
        ForumOrder.resetSettings();
        ForumReadCache.init();
        ReadingModeCache.init();
    }

    public static void ensureLoaded() {
        // Lazily loads state on first access; after that it is refreshed only through load or
        // startTask.
        if (subscriptions == null) loadState();
    }

    /** Аддон над hasAccess(el) */
    public static boolean isAvailable(Element el) {
        return hasAccess(el);
    }

    /** Аддон над isAvailable(el); необходимо, чтобы элемент был еще и приложением */
    public static boolean isAvailableAndActive(Element el) {
        if (!Element.isAppElement(el)) return false;
        return isAvailable(el);
    }

    /** Аддон над hasAccess(el); то же самое только принимает два целых, а не объект */
    public static boolean isForumAvailable(int objOwner, int objId) {
        return hasAccess(Catalog.findElement(objOwner, objId));
    }

    /** Есть ли подписка на элемент; если подписок нет, решает локальное хранилище */
    public static boolean hasAccess(Element el) {
        if (el == null) return false;

        ensureLoaded();

        // With no subscriptions, access falls back to ForumAccessStore. Once any subscription
        // exists, only subscribed forums count as accessible.
        if (subscriptions == null || subscriptions.size() == 0) return ForumAccessStore.isAllowed(el);
        
        return subscriptions != null && subscriptions.containsKey(el);
    }

    private static String serializeForums(Map<Element, Integer> l) {
        // A null map is written as the literal text "null".
        if (l == null) return "null";
        StringBuilder sb = new StringBuilder();

        for(Map.Entry<Element, Integer> el : l.entrySet()) {
            Element f = el.getKey();

            // Entries with a null key are skipped. Others are written as type:id=date, e.g.
            // "2:17=300", separated by StringUtils.separator.
            if (el.getKey() == null) continue;

            if (sb.length() > 0) sb.append(StringUtils.separator);
            sb.append(f.getType());
            sb.append(':');
            sb.append(f.getId());
            sb.append('=');
            sb.append(el.getValue());
        }

        return sb.toString();
    }

    private static void loadState() {
        // Получаем список подписок и модераторских форумов
        HashSet<Element> mod = new HashSet<>();
        HashMap<Element, Subscription> subs = new HashMap<>();
        {
            // Reads the serialized forum store object for the current user id from SerObj.
            // ForumAccessStore supplies the fallback when no row exists.
            String s = DbHelper.getOneString(SqlQueries.SerObj.buildSelectByType("SO_SERCNT", NetworkCodes.codeOf(5, NetworkCodes.FORUMS_STORE), NClient.getRvsId()), null);
            if (s == null) s = ForumAccessStore.getSerializedSubscriptions();

            if (!StringUtils.isEmpty(s)) {
                Tokenizer tokenizer = new Tokenizer(s);

                while (!tokenizer.isAtEnd()) {
                    // Each token describes one forum: its id before '=', a status before ';', and
                    // a date=N field.
                    String substring = tokenizer.nextToken();
                    Tokenizer elementParser = new Tokenizer(substring);

                    Element el = ElementRegistry.parseId(elementParser.nextUntil('='), 4); // сам идентификатор объекта
                    String status = elementParser.nextUntil(';');
                    // Moderator, editor and admin statuses enter the moderator set whether or not
                    // the forum's feed is enabled.
                    if ("moderator".equals(status) || "editor".equals(status) || "admin".equals(status)) mod.add(el); // модератор, редактор или админ

                    elementParser.skipPast("date="); // пропускаем
                    int date = elementParser.nextIntUntil(';', 0); // читаем дату

                    // Only parseable, feed-enabled forums become subscriptions; a missing date
                    // defaults to 0.
                    if (el != null && el.isFeedEnabled())
                        subs.put(el, new Subscription(date));
                }
            }

        }

        // Подменяем оба значения разом под блокировкой
        synchronized (getLock()) {
            // Both are published in one locked step, so lock holders never see a moderator set
            // from one load paired with subscriptions from another.
            moderatedForums = mod;
            subscriptions = subs;
        }
    }

    static {
        onHistoryResponse = new Runnable() {
            @Override
            public void run() {
                // Runs as the close listener of every history request, with NetJob.currentJob
                // being the request that closed. Errors return early and leave the forum in
                // needReceive, so the next sync retries it.
                NetJob ar = NetJob.currentJob;
                if (ar == null || ar.errorCode != 0 || !(ar.tagObject instanceof Element))
                    return;

                Element el = (Element) ar.tagObject;

                // Убираем форум из списка ожидающих получения
                if (needReceive != null && needReceive.remove(el) != null)
                    DbHelper.params.putString(needReceiveKey, serializeForums(needReceive));

                // добавляем форум в список полностью обработанных
                if (alreadyReceived != null && alreadyReceived.add(el))
                    DbHelper.params.putString(alreadyReceivedKey, Catalog.serializeElements(alreadyReceived));
            }
        };

        alreadyReceivedKey = "PRESENTITY_HSTR_ALREADY_RCV";
        needReceiveKey = "PRESENTITY_HSTR_NEED_RCV";

        pollTask = new Runnable() {
            @Override
            public void run() {
                // Syncs only when no batch is in flight and the module is ready. Otherwise it
                // re-queues itself after 7000 ms while online; when offline, polling stops until
                // startTask queues it again.
                if (pendingRequest == null && ForumModule.isModuleReady())
                    syncHistoryRequests();
                else
                    if (NClient.isOnline())
                        WakeLockJobQueue.addDelayedJob(this, 7000); // повтор вызова проверки
            }
        };

        startTask = new Runnable() {
            @Override
            public void run() {
                // Subscriptions are reloaded first, so the poll reconciles against the updated
                // store.
                loadState();

                if (ForumModule.isModuleReady()) {
                    UnknownRequests.scheduleFlush();

                    // Запускаем проверку запросов истории
                    WakeLockJobQueue.addJob(pollTask);
                }
            }
        };

        // startTask is registered for updates of the forum store object under its code, with queue
        // mode 2 set first.
        int updateCode = NetworkCodes.codeOf(5, NetworkCodes.FORUMS_STORE);
        ObjectStore.queueWithMode(updateCode, 2);
        ObjectStore.addUpdateCallback(updateCode, startTask);
    }
}
