package ru.talvovan.app_288000059642.appinfo;

import android.database.Cursor;

import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;

/**
 * Per-forum counters read from FORUM_MESSAGES and FORUM_MSG_PUSH: new messages, new important
 * (priority) messages, pushed messages not loaded yet, and the last message of each forum.
 * Pinned forums are kept in the local parameters table.
 */
public class ForumCache {

    private static final String PINNED_KEY = "FORUMS_PINNED";

    /** Forum elements (catalog 9). */
    public static class ForumEntry extends Element {
        public ForumEntry(int id, ElementRegistry store) {
            super(id, store);
        }
    }

    /** The newest message of a forum; sortKey is its modification date. */
    public static class ForumInfo {
        public long sortKey = 0;
        public int senderId = 0;
        public int incrementId = 0;
        public String subject = "";
        public String content = "";
    }

    /** New important messages per forum. */
    public static HashMap<Element, Integer> unreadCounts = new HashMap<>();
    /** New messages per forum. */
    public static HashMap<Element, Integer> newCounts = new HashMap<>();
    /** Pushed messages per forum that are not read yet. */
    public static HashMap<Element, Integer> newMessagesCount = new HashMap<>();
    public static HashSet<Element> pinnedForums = new HashSet<>();
    private static HashMap<Element, ForumInfo> infos = new HashMap<>();

    public static void init() {
        HashSet<Element> pinned = new HashSet<>();
        Catalog.parseElementList(pinned, DbHelper.Params.getString(PINNED_KEY, ""));
        pinnedForums = pinned;
        reloadCounts();
        reloadInfo();
    }

    private static HashMap<Element, Integer> readCounts(String sql) {
        HashMap<Element, Integer> map = new HashMap<>();
        Cursor c = null;
        try {
            c = DbHelper.queryRaw(sql);
            if (c != null && c.moveToFirst()) {
                do {
                    int id = c.getInt(0);
                    int cat = c.getInt(1);
                    int count = c.getInt(2);
                    if ((id > 0 || cat > 0) && count > 0)
                        map.put(Catalog.getElement(id, cat), count);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        } finally {
            if (c != null)
                c.close();
        }
        return map;
    }

    public static void reloadCounts() {
        HashMap<Element, Integer> newMap = readCounts(SqlQueries.ForumMessages.selectForumCounts(0));
        HashMap<Element, Integer> importantMap = readCounts(SqlQueries.ForumMessages.selectForumCountsWithMax(0));
        HashMap<Element, Integer> pushMap = readCounts(SqlQueries.ForumMsgPush.countUnread());
        synchronized (unreadCounts) {
            unreadCounts.clear();
            unreadCounts.putAll(importantMap);
        }
        synchronized (newCounts) {
            newCounts.clear();
            newCounts.putAll(newMap);
        }
        synchronized (newMessagesCount) {
            newMessagesCount.clear();
            newMessagesCount.putAll(pushMap);
        }
    }

    public static void reloadInfo() {
        HashMap<Element, ForumInfo> map = new HashMap<>();
        Cursor c = null;
        try {
            c = DbHelper.queryRaw(SqlQueries.ForumMessages.selectForumLastMessages(0));
            if (c != null && c.moveToFirst()) {
                do {
                    ForumInfo info = new ForumInfo();
                    info.sortKey = c.getLong(2);
                    info.senderId = c.getInt(3);
                    info.content = c.getString(4);
                    info.incrementId = c.getInt(5);
                    info.subject = c.getString(6);
                    map.put(Catalog.getElement(c.getInt(0), c.getInt(1)), info);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        } finally {
            if (c != null)
                c.close();
        }
        synchronized (ForumCache.class) {
            infos = map;
        }
    }

    private static int countIn(HashMap<Element, Integer> map, Element forum) {
        if (forum == null)
            return 0;
        synchronized (map) {
            Integer v = map.get(forum);
            return v == null ? 0 : v;
        }
    }

    /** New messages of the forum, loaded and pushed. */
    public static int getNewCount(Element forum) {
        return countIn(newCounts, forum) + countIn(newMessagesCount, forum);
    }

    /** New important messages of the forum. */
    public static int getUnreadCount(Element forum) {
        return countIn(unreadCounts, forum);
    }

    /** With check set, forums the user cannot see count 0. */
    public static int getCheckedCount(Element forum, boolean check) {
        return (!check || isVisible(forum)) ? getNewCount(forum) : 0;
    }

    public static int getUnreadCountChecked(Element forum, boolean check) {
        return (!check || isVisible(forum)) ? getUnreadCount(forum) : 0;
    }

    /** Never null: a forum without messages gets an empty info with sortKey 0. */
    public static synchronized ForumInfo getInfo(Element forum) {
        ForumInfo info = infos.get(forum);
        return info != null ? info : new ForumInfo();
    }

    public static Long getTimestamp(Element forum) {
        return getInfo(forum).sortKey;
    }

    public static boolean isVisible(Element forum) {
        return forum != null && ForumHistorySync.isAvailable(forum);
    }

    /** Forums in reading mode are read message by message, never all at once. */
    public static boolean canMarkRead(Element forum) {
        return isVisible(forum) && !ReadingModeCache.isReadingMode(forum);
    }

    /** Marks every message of the forum read, which takes it out of the unread lists. */
    public static void removeForum(Element forum) {
        ForumModule.markAllRead(forum);
    }

    public static boolean isPinned(Element forum) {
        synchronized (pinnedForums) {
            return forum != null && pinnedForums.contains(forum);
        }
    }

    public static void storePinned(Element forum, boolean pinned) {
        if (forum == null)
            return;
        String data;
        synchronized (pinnedForums) {
            boolean changed = pinned ? pinnedForums.add(forum) : pinnedForums.remove(forum);
            if (!changed)
                return;
            data = Catalog.serializeElements(pinnedForums);
        }
        DbHelper.Params.putString(PINNED_KEY, data);
        EventBus.post(96, pinned ? 1 : 0, 0, forum);
    }
}
