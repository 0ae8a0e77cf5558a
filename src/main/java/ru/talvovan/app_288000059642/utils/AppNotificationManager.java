package ru.talvovan.app_288000059642.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.ContactsMainMenuActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.BbcodeParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.MsgSubscr;
import ru.talvovan.app_288000059642.appinfo.CatalogStore;
import ru.talvovan.app_288000059642.appinfo.UcbSubscription;
import ru.talvovan.app_288000059642.appinfo.ObjectStore;
import ru.talvovan.app_288000059642.marks.AppSettingsView;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;

public class AppNotificationManager {
	private static class CaptionInfo {
		public String title;
		public String text;
		public String extraText;
	}

	/**
	 * One shown item: an element with a notification type, or a push entry of type 100 identified
	 * by id alone.
	 */
	public static class NotificationEntry {
		public int type;
		public Element element;
		public int count;
		public int id;

		public NotificationEntry(Element elem, int type, long date, int id) {
			element = elem;
			this.type = type;
			this.id = id;
			// Without an element, an entry with an id counts as 1; otherwise it counts as 0.
			if (elem != null) count = elem.getCount(type);
			else if (id >= 0) count = 1;
			else count = 0;
			if (date == 0)
				NClient.getElapsedSeconds();
		}

		public int getItemId() {
			if (type == 100)
				return id;
            return element != null ? element.getId() : 0;
		}

		/**
		 * Format type:elementId:elementType. Login and push entries use fixed 0:0 fields with -3
		 * or the push id as the last part.
		 */
		public String getKey() {
			String key;

			key = String.valueOf(type);
			if (type == 6) {
				key += ":0:0:-3";
			} else if (type == 100) {
				key += ":0:0:" + id;
			} else if (element != null) {
				key += String.format(":%d:%d", element.getId(), element.getType());
			}
			return key;
		}

		public String getText() {
			return buildText(false);
		}

		/**
		 * The preview form uses short counts and a name where one is known; the full form spells
		 * out the count label.
		 */
		public String buildText(boolean forPreview) {
			StringBuilder sb = new StringBuilder();
			if (element != null) {
				String str;
				switch (type) {
					case 1: {    // User
						boolean skip = false;
						if (element instanceof Contact) {
							if (forPreview) {
								Contact contact = (Contact) element;
								sb.append(contact.lastName);
								skip = true;
							}
						} else if (element instanceof Element.OrganizationElement) {
							Element.OrganizationElement oe = (Element.OrganizationElement) element;
							sb.append(oe.extraText);
							skip = true;
						}
						if (!skip)
							sb.append(element.getTitle());
						if (forPreview)
							sb.append(String.format(" (%s)", String.valueOf(element.getCount(type))));
						else
							sb.append(String.format(" (непрочитано: %s)", String.valueOf(element.getCount(type))));
						break;
					}
					case 2: {    // Forum
						sb.append(element.getTitle());
						if (forPreview)
							sb.append(String.format(" (в: %s)", String.valueOf(element.getCount(type))));
						else
							sb.append(String.format(" (важных: %s)", String.valueOf(element.getCount(type))));
						break;
					}
					case 3:      // Reminders
					case 7: {    // Reminders in notes
						str = "Напоминание к ";
						if (forPreview) {
							int elementType = element.getType();
							if (elementType != -10) {
								// preview of a non-note reminder shows only the contact name
								if (elementType == 2 && element instanceof Contact) {
									str = ((Contact) element).lastName;
									sb.append(str);
								}
								break;
							}
							str = "Заметка:";
							sb.append(str);
						} else {
							sb.append(str);
							switch (element.getType()) {
								case -10: {    // note
									str = "заметке ";
									sb.append(str);
									break;
								}
								case 2: {    // User
									str = "пользователю ";
									sb.append(str);
									break;
								}
							}
						}
						str = element.getTitle();
						sb.append(str);
						break;
					}
					case 4: {    // Tasks
						str = element.getTitle();
						if (forPreview)
							str = BbcodeParser.toPostPreview(str);
						sb.append(str);
						break;
					}
					case 5: {     // Settings
						str = "";
						if (element instanceof Element.SettingsElement) {
							Element.SettingsElement se = (Element.SettingsElement) element;
							if (se.settingsType.equals("BIM_VERSION")) {
								str = "Появилась новая версия!";
								sb.append(str);
							}
						}
						break;
					}
					case 6: {    // Login
						str = "Авторизация";
						sb.append(str);
						break;
					}
				}
			} else if (type == 100) {
				sb.append("Push для id=" + String.valueOf(id));
			}
			return sb.toString();
		}

		@Override
		public int hashCode() {
			return getItemId() * 31 + type;
		}

		/**
		 * Push entries are equal by id; all other entries are equal by type and element.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			NotificationEntry that = (NotificationEntry) o;
			if (type != that.type) return false;
			if (type == 100) return id == that.id;
			return StringUtils.objectsEqual(element, that.element);
		}
	}

	public static class NotificationResult {
		public int dbResult;
		public int visualResult;
		public int count;

		public NotificationResult(int dbResult, int visualResult, int count) {
			this.dbResult = dbResult;
			this.visualResult = visualResult;
			this.count = count;
		}
	}

	/**
	 * Identifies one event: the key pair from the query row, the notification type and the event
	 * date. Postponed and last-event sets depend on all four matching.
	 */
	public static class NotificationEventKey {
		private IntPair cachedEventKey;
		public int x;
		public int y;
		public int type;
		public long date;

		public NotificationEventKey(int x, int y, int type, long date) {
			this.x = x;
			this.y = y;
			this.type = type;
			this.date = date;
		}

		public IntPair getEventKey() {
			if (cachedEventKey == null)
				cachedEventKey = new IntPair(x, y);
			return cachedEventKey;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			NotificationEventKey that = (NotificationEventKey) o;
			if (type != that.type) return false;
			if (x != that.x) return false;
			if (y != that.y) return false;
			return date == that.date;
		}

		@Override
		public int hashCode() {
			// Built from the same four fields that equals compares, so equal keys hash equally.
			return String.format("%d:%d:%d:%d", x, y, type, date).hashCode();
		}
	}

	/**
	 * Nulls and groups without an element sort last; titles compare case-insensitively, with a
	 * missing title treated as empty.
	 */
	public static final class GroupTitleComparator implements Comparator<NotificationGroup> {
		@Override
		public int compare(NotificationGroup lhs, NotificationGroup rhs) {
			if (lhs == null && rhs == null)
				return 0;
			if (rhs == null)
				return -1;
			if (lhs == null)
				return 1;
			if (lhs.element == null && rhs.element == null)
				return 0;
			if (rhs.element == null)
				return -1;
			if (lhs.element == null)
				return 1;
			return StringUtils.nullToDefault(lhs.element.getTitle(), "").compareToIgnoreCase(StringUtils.nullToDefault(rhs.element.getTitle(), ""));
		}
	}

	/**
	 * One element's stake in a notification type. dbCounts holds the last raw query, visibleCounts
	 * what remained after filtering, and lastDate the newest event date seen by the last query.
	 */
	public static class NotificationGroup {
		public int type;
		public int extra;
		public Element element;
		public long lastDate;
		public HashMap<IntPair, Integer> visibleCounts;
		public HashMap<IntPair, Integer> dbCounts;

		public NotificationGroup(Element elem, int type, int extra) {
			element = elem;
			this.type = type;
			this.extra = extra;
			dbCounts = new HashMap<>();
			visibleCounts = new HashMap<>();
			lastDate = 0L;
		}

		/**
		 * Rebuilds the event map for this group: key is a pair read from the query row, value is
		 * the event date. Rows at or before the stored watermark for the type are left out,
		 * because they were already acknowledged. lastDate is raised for every row, including ones
		 * left out, so it is the newest date seen even when nothing is new.
		 */
		private HashMap<IntPair, Integer> queryCounts() {
			lastDate = 0L;
			long lastN = getStoredEventDate(type);
			HashMap<IntPair, Integer> tempDbCounts = new HashMap<>();
			if (!AppNotificationManager.isSupportedType(type))
				return tempDbCounts;
			switch (type) {
				case 1: {    // User
					if (element == null) break;
					int elemId = element.getId();
					Cursor localCursor = null;
					try {
						localCursor = DbHelper.queryRaw(SqlQueries.Msgs.selectIncomingUnread(elemId));
						if (localCursor != null && localCursor.getCount() > 0 && localCursor.moveToFirst()) {
							do {
								int id2 = localCursor.getInt(0);
								int id3 = localCursor.getInt(1);
								int data = localCursor.getInt(5);
								raiseLastDate(data);
								// Strictly greater: an event whose date equals the watermark
								// counts as acknowledged.
								if (data > lastN) {
									IntPair k = new IntPair(id2, id3);
									tempDbCounts.put(k, data);
								}
							} while (localCursor.moveToNext());
						}
					} finally {
						if (localCursor != null)
							localCursor.close();
					}
					try {
						// Fills the same map as the message query above. A pair present in both
						// ends up with the date from this second query.
						localCursor = DbHelper.queryRaw(SqlQueries.MsgPush.selectUnreadForUser(elemId));
						if (localCursor != null && localCursor.getCount() > 0 && localCursor.moveToFirst()) {
							do {
								int id2 = localCursor.getInt(0);
								int id3 = localCursor.getInt(1);
								int data = localCursor.getInt(2);
								raiseLastDate(data);
								if (data > lastN) {
									IntPair k = new IntPair(id2, id3);
									tempDbCounts.put(k, data);
								}
							} while (localCursor.moveToNext());
						}
					} finally {
						if (localCursor != null)
							localCursor.close();
					}
					break;
				}
				case 2: {    // Forum
					if (element == null || !ForumCache.isVisible(element))
						break;
					Cursor localCursor = null;
					try {
						localCursor = DbHelper.queryRaw(SqlQueries.ForumMessages.selectNewByForum(element.getId(), element.getType()));
						if (localCursor != null && localCursor.getCount() > 0 && localCursor.moveToFirst()) {
							do {
								int id2 = localCursor.getInt(0);
								int id3 = localCursor.getInt(1);
								int data = localCursor.getInt(2);
								raiseLastDate(data);
								if (data > lastN) {
									IntPair k = new IntPair(id2, id3);
									tempDbCounts.put(k, data);
								}
							} while (localCursor.moveToNext());
						}
					} finally {
						if (localCursor != null)
							localCursor.close();
					}
					break;
				}
				case 3: {    // Reminders
					if (element == null) break;
					Cursor localCursor = null;
					try {
						localCursor = DbHelper.queryRaw(SqlQueries.Marks.selectDueByCatElement(element.getType(), element.getId()));
						if (localCursor != null && localCursor.getCount() > 0 && localCursor.moveToFirst()) {
							do {
								int id2 = localCursor.getInt(0);
								int id3 = localCursor.getInt(1);
								int data = localCursor.getInt(12);
								raiseLastDate(data);
								if (data > lastN) {
									IntPair k = new IntPair(id2, id3);
									tempDbCounts.put(k, data);
								}
							} while (localCursor.moveToNext());
						}
					} finally {
						if (localCursor != null)
							localCursor.close();
					}
					break;
				}
				case 4: {    // Tasks
					if (!(element instanceof Element.TaskElement)) break;
					// For tasks the value is the element's count, not a date. Only the deadline is
					// compared with the watermark, and the key is the element's own type and id.
					int data = element.getCount(type);
					long date = ((Element.TaskElement) element).deadline;
					raiseLastDate(date);
					if (data > 0 && date > lastN) {
						IntPair k = new IntPair(element.getType(), element.getId());
						tempDbCounts.put(k, data);
					}
					break;
				}
				case 5: {    // Settings
					if (!(element instanceof Element.SettingsElement)) break;
					Element.SettingsElement se = (Element.SettingsElement) element;
					int data = se.getCount(type);
					// Settings have no date filter. They stay present as long as the count is
					// positive, whatever the watermark.
					if (data > 0) {
						IntPair k = new IntPair(element.getType(), element.getId());
						tempDbCounts.put(k, data);
					}
					break;
				}
				case 6: {    // Login
					IntPair k = new IntPair(0, 0);
					// Login always yields exactly one fixed entry. Its group is therefore never
					// empty and never filtered by date.
					tempDbCounts.put(k, 0);
					break;
				}
				case 7: {    // Reminders in notes
					if (!(element instanceof Element.ColorElement)) break;
					int data = element.getAlarmCount(type);
					if (data > 0) {
						long date = element.getLongValue(type);
						raiseLastDate(date);
						if (date > lastN) {
							IntPair k = new IntPair(element.getType(), element.getId());
							tempDbCounts.put(k, data);
						}
					}
					break;
				}
			}
			return tempDbCounts;
		}

		private void raiseLastDate(int data) {
			long value = data;
			if (value > lastDate)
				lastDate = value;
		}

		private void raiseLastDate(long date) {
			if (date > lastDate)
				lastDate = date;
		}

		/**
		 * Removes from newCounts whatever must not be shown. If the element, or the whole type, is
		 * postponed, every event is moved into lastEvents. Otherwise, postponed events are moved
		 * into lastEvents one at a time, and events already in lastEvents are dropped. Persisted
		 * events are merged in first so that filtering survives a restart.
		 */
		private void filterNewCounts(HashMap<IntPair, Integer> newCounts) {
			if (newCounts == null || newCounts.size() == 0)
				return;
			int type = this.type;
			addLastEventSet(type, loadLastEvents(type));
			try {
				// Events hidden while postponed are recorded as last events. They do not reappear
				// when postponement ends; they stay hidden until the watermark is stored and the
				// persisted list is cleared.
				if (AppNotificationManager.isElementPostponed(type, element)) {
					addLastEvents(type, newCounts);
					newCounts.clear();
					return;
				} else {
					Iterator<Map.Entry<IntPair, Integer>> iterator = newCounts.entrySet().iterator();
					if (iterator != null) {
						while (iterator.hasNext()) {
							Map.Entry<IntPair, Integer> entry = iterator.next();
							if (isEventPostponed(type, entry.getKey(), entry.getValue())) {
								iterator.remove();
								addLastEvent(type, entry.getKey(), entry.getValue());
							} else if (hasLastEvent(type, entry.getKey(), entry.getValue()))
								iterator.remove();
						}
					}
				}
			} finally {
				// Runs even when the method returns early from the postponed branch, so events
				// moved there are persisted.
				saveLastEvents(type, lastEvents.get(type));
			}
		}

		/**
		 * Compares this query with the previous one twice: once after postponed and
		 * already-recorded events are filtered out (visual result), and once on the raw query rows
		 * (db result). Codes: -2 means none before and none now, -1 means some before and none
		 * now, 2 means a key is new or its value changed, 1 means every current key matches but
		 * some earlier ones are gone, 0 means identical. Both snapshot maps are replaced in
		 * finally blocks, so the next call compares against this call even if the comparison
		 * throws.
		 */
		public NotificationResult computeResult() {
			int visResult = -2;
			int dbResult = -2;
			HashMap<IntPair, Integer> sourceCounts = queryCounts();
			HashMap<IntPair, Integer> newCounts = new HashMap<>();
			newCounts.putAll(sourceCounts);
			filterNewCounts(newCounts);
			try {
				if (newCounts.size() == 0) {
					if (visibleCounts.size() == 0) {
						visResult = -2;    // не было видимых, нет видимых
					} else {
						visResult = -1;    // были видимые, теперь нет видимых
					}
				} else if (visibleCounts.size() == 0) {
					visResult = 2;    // было ничего видимого, появились видимые
				} else {
					synchronized (visibleCounts) {
						int result = 0;
						Iterator<Map.Entry<IntPair, Integer>> iterator = newCounts.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<IntPair, Integer> entry = iterator.next();
							if (entry == null)
								continue;
							Integer first = visibleCounts.get(entry.getKey());
							if (first == null || !first.equals(entry.getValue())) {
								visResult = 2;
								break;
							}
							++result;
						}
						if (visResult != 2) {
							// All keys in newCounts matched, so result equals newCounts.size().
							// Example: visible {a,b,c} and new {a,b} gives result 2 against 3,
							// which is 1, a count drop.
							visResult = visibleCounts.size() == result ? 0 : 1;    // 0 - ничего не изменилось, 1 - изменилось количество
						}
					}
				}
			} finally {
				visibleCounts.clear();
				visibleCounts.putAll(newCounts);
			}
			try {
				if (sourceCounts.size() == 0) {
					dbResult = (dbCounts.size() == 0) ? -2 : -1;    // нет db значений: -2 если и раньше не было, -1 если были
				} else if (dbCounts.size() == 0) {
					dbResult = 2;        // появились db значения
				} else {
					synchronized (dbCounts) {
						int result = 0;
						Iterator<Map.Entry<IntPair, Integer>> iterator = sourceCounts.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<IntPair, Integer> entry = iterator.next();
							if (entry == null)
								continue;
							Integer some = dbCounts.get(entry.getKey());
							if (some != null && some.equals(entry.getValue())) {
								++result;
								continue;
							}
							dbResult = 2;
							break;
						}
						if (dbResult != 2)
							dbResult = result == dbCounts.size() ? 0 : 1;    // 0 - ничего не изменилось, 1 - изменилось количество
					}
				}
			} finally {
				SessionManager.logEvent("-A-N-M-", String.format("act t:%s,e:%s,o:%s -> n:%s, dbres=%d, visres=%d", getTypeLabel(type), (element == null) ? "null" : element.toString(), dbCounts.toString(), sourceCounts.toString(), dbResult, visResult));
				dbCounts.clear();
				dbCounts.putAll(sourceCounts);
			}

			// The count is always 0 here, so the caller's dbModifications stays 0. Its changed
			// flag then depends only on dbResult being 2.
			return new NotificationResult(dbResult, visResult, 0);
		}

		/**
		 * Counts the group's current query entries that are neither postponed nor recorded as last
		 * events. Example: 3 entries, one postponed and one already recorded, gives 1. It is 0
		 * when the element is postponed, or when the type's postponed set exists but is empty,
		 * because an empty set means the whole type is postponed.
		 */
		public int getCount() {
			int type = this.type;
			if (isElementPostponed(type, element))
				return 0;
			HashSet<NotificationEventKey> postponedSet = getPostponedEvents(type);
			// A null set means nothing is postponed for the type; only an empty, non-null set
			// means everything is.
			if (postponedSet != null && postponedSet.size() == 0)
				return 0;
			addLastEventSet(type, loadLastEvents(type));
			HashSet<NotificationEventKey> lastSet = lastEvents.get(type);
			int cnt = dbCounts.size();
			synchronized (dbCounts) {
				Iterator<Map.Entry<IntPair, Integer>> iterator = dbCounts.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<IntPair, Integer> entry = iterator.next();
					IntPair k = entry.getKey();
					Integer v = entry.getValue();
					// The date is widened from int to long. This must give the same key as the
					// ones built in addLastEvents and loadLastEvents, or contains() would miss.
					NotificationEventKey pk = new NotificationEventKey(k.x, k.y, type, v.intValue());
					if ((postponedSet != null && postponedSet.contains(pk)) || (lastSet != null && lastSet.contains(pk)))
						cnt--;
				}
			}
			return cnt;
		}

		@Override
		public String toString() {
			return String.format("eni:el=%s,t=%s", (element == null) ? "null" : element.toString(), getTypeLabel(type));
		}
	}

	private static boolean silentMode;
	private static long silentStart;
	private static long silentEnd;
	private static Context context;
	private static int updateDepth;
	private ObjectStore.StoredObject forumSource = null;
	private ObjectStore.StoredObject noteSource = null;
	public static HashMap<Integer, HashSet<NotificationGroup>> elementsByType = new HashMap<>();
	public static HashMap<Integer, HashSet<Element>> postponedElements = new HashMap<>();
	public static HashMap<Integer, HashSet<NotificationEventKey>> postponedEvents = new HashMap<>();
	public static HashMap<Integer, HashSet<NotificationEventKey>> lastEvents = new HashMap<>();
	public static Runnable badgeRunnable = null;

	/**
	 * Every type opens the same activity.
	 */
	private static Class activityClassForType(int type) {
		Class cls = ContactsMainMenuActivity.class;
		switch (type) {
			case 6: {
				break;
			}
			default: {
				cls = ContactsMainMenuActivity.class;
				break;
			}
		}
		return cls;
	}

	public static ArrayList<NotificationGroup> getSortedGroupsForType(int type) {
		ArrayList<NotificationGroup> nGroups = new ArrayList<>();
		HashSet<NotificationGroup> elements = elementsByType.get(type);
		if (elements != null && elements.size() > 0) {
			for (NotificationGroup group : elements) {
				if (group == null)
					continue;
				if (group.getCount() > 0)
					nGroups.add(group);
			}
		}
		Collections.sort(nGroups, new GroupTitleComparator());
		return nGroups;
	}

	public static List<Integer> getActiveTypes() {
		List<Integer> activeTypes = new ArrayList<>();
		Iterator<Map.Entry<Integer, HashSet<NotificationGroup>>> iterator = elementsByType.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, HashSet<NotificationGroup>> entry = iterator.next();
			Integer k = entry.getKey();
			if (k == null || !isSupportedType(k))
				continue;
			HashSet<NotificationGroup> groups = entry.getValue();
			if (groups != null && groups.size() != 0) {
				int countForType = 0;
				Iterator<NotificationGroup> gIterator = groups.iterator();
				while (gIterator.hasNext()) {
					NotificationGroup group = gIterator.next();
					if (group != null)
						countForType += group.getCount();
					// Only whether any count is positive matters, so summing stops at the first
					// positive one.
					if (countForType > 0)
						break;
				}
				if (countForType > 0)
					activeTypes.add(k);
			}
		}
		Collections.sort(activeTypes, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				int result = 0;
				if (lhs == null && rhs == null)
					result = 0;
				else if (rhs == null)
					result = -1;
				else if (lhs == null)
					result = 1;
				else
					result = lhs - rhs; // по возрастанию
				return result;
			}
		});
		return activeTypes;
	}

	/**
	 * Runs as a queued job. If there is no caption, nothing at all is pending, so the notification
	 * is cancelled and the watermark advanced, just as when everything is cleared. Silent time
	 * only skips posting; it does not advance the watermark.
	 */
	private static void showTypeNotification(final int type, final NotificationManager manager, final Context context, final boolean isVibrate, final long lastEventDate) {
		WakeLockJobQueue.addJob(
				new Runnable() {
					@Override
					public void run() {
						try {
							CaptionInfo captionInfo = buildCaptionInfo(type);
							if (captionInfo == null) {
								AppLogger.logWarning("-A-N-M-", "captionInfo=null");
								cancelTypeNotification(type, manager);
								refreshLastEventDate(type, "showNotificationForType c=n");
								removeLastEvents(type);
								return;
							}
							if (manager == null) {
								AppLogger.logWarning("-A-N-M-", "nMgr=null");
								return;
							}
							final String title = captionInfo.title;
							final String text = captionInfo.text;
							boolean nowSilentTime = getSilentModeStatus() >= 0;
							if (nowSilentTime) {
								AppLogger.logWarning("-A-N-M-", "nowSilentTime - no notification");
								return;
							}
                            // Inverted flag: a call without vibration asks for the channel meant
                            // for quiet updates.
                            String channelId = NotificationChannels.getChannelId(type, !isVibrate);
							NotificationCompat.Builder b;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								b = new NotificationCompat.Builder(context, channelId);
							else
								b = new NotificationCompat.Builder(context);
							boolean isDark = GroupSeeder.isOrganizationsBrand() || GroupSeeder.isCommunitiesBrand();
							String colorText = (isDark) ? "#000000" : "#6C7496";
							b.setLargeIcon(getTypeIconBitmap(type));
							b.setSmallIcon(getTypeIconResource(type, false));
							b.setColor(Color.parseColor(colorText));
							b.setContentTitle(title);
							b.setContentText(text);
							b.setPriority(NotificationCompat.PRIORITY_HIGH);
							PendingIntent pendingIntent = createPendingIntent(type, captionInfo.extraText, context, false, 0L);
							// Only the login notification disappears on tap. The others get a
							// delete intent that carries the newest event date for the type.
							b.setAutoCancel(type == 6);
							b.setContentIntent(pendingIntent);
							if (type != 6) {
								PendingIntent pi = createPendingIntent(type, captionInfo.extraText, context, true, lastEventDate);
								b.setDeleteIntent(pi);
							}
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isVibrate) {
								b.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
							}
							AppLogger.logInfo("-A-N-M-", String.format("> v+l+s for %s -> %s <", getTypeLabel(type), String.valueOf(isVibrate)));
							// The notification id is the normalized type, so each type has one
							// notification that every repost replaces.
							int nTag = normalizeType(type, -1);
							Notification notification = b.build();
							// Runs after build() so that contentView reflects the template
							// actually used.
							decorateNotification(context, notification.contentView, getTypeIconResource(type, true), getTypeIconResource(type, false));
							manager.notify(nTag, notification);
							if (isVibrate)
								playDefaultSoundAndVibration(context, channelId);
						} catch (Exception ex) {
							AppLogger.logException(ex);
							AppLogger.logError("-A-N-M-", "showNotificationForType except=" + ex.getMessage());
						}
					}

					@Override
					public String toString() {
						return "ANM.showNotificationForType:t=" + type;
					}
				}
		);
	}

	private static String getBrandName() {
		String lName = "Омега";
		if (GroupSeeder.isAlphaBrand()) {
			lName = "Альфа";
		} else if (GroupSeeder.isBetaBrand()) {
			lName = "Бета";
		} else if (GroupSeeder.isGammaBrand()) {
			lName = "Гамма";
		} else if (GroupSeeder.isDeltaBrand()) {
			lName = "Дельта";
		} else if (GroupSeeder.isEpsilonBrand()) {
			lName = "Эпсилон";
		} else if (GroupSeeder.isZetaBrand()) {
			lName = "Дзета";
		} else if (GroupSeeder.isEtaBrand()) {
			lName = "Эта";
		} else if (GroupSeeder.isThetaBrand()) {
			lName = "Тета";
		} else if (GroupSeeder.isIotaBrand()) {
			lName = "Йота";
		} else if (GroupSeeder.isKappaBrand()) {
			lName = "Каппа";
		} else if (GroupSeeder.isLambdaBrand()) {
			lName = "Лямбда";
		} else if (GroupSeeder.isOrganizationsBrand()) {
			lName = "Омега Про";
		} else if (GroupSeeder.isCommunitiesBrand()) {
			lName = "Омега Клуб";
		} else if (GroupSeeder.isBrandedBuild()) {
			lName = "Омега Марка";
		}
		return lName;
	}

	/**
	 * Keys are element types and values are how many groups have that element type; the plural
	 * form is used when the count is above 1. Example: {2→1, -10→3} gives the singular user noun
	 * followed by the plural note noun. If nothing has a positive count, the generic plural noun
	 * is used.
	 */
	public static String formatTypeNames(LinkedHashMap<Integer, Integer> typeCounts) {
		StringBuilder sb = new StringBuilder();
		if (typeCounts.size() > 0) {
			for (Map.Entry<Integer, Integer> pair : typeCounts.entrySet()) {
				if (pair == null)
					continue;
				Integer cnt = pair.getValue();
				if (cnt == null || cnt <= 0)
					continue;
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(getTypeNoun(pair.getKey(), cnt > 1));
			}
		}
		if (sb.length() == 0)
			sb.append("элементам");
		return sb.toString();
	}

	/**
	 * Types 1 to 7 are kept; anything else becomes 0. The result is the notification id and the
	 * tag for the type's channel.
	 */
	public static int normalizeType(int type, int iDef) {
		switch (type) {
			case 1: {    // User
				break;
			}
			case 2: {    // Forum
				break;
			}
			case 3: {    // Reminders
				break;
			}
			case 4: {    // Tasks
				break;
			}
			case 5: {    // Settings
				break;
			}
			case 6: {    // Login
				break;
			}
			case 7: {    // Reminders in notes
				break;
			}
			default: {
				type = 0;    // All
				break;
			}
		}
		return type;
	}

	/**
	 * Takes an element type, not a notification type; unknown element types get the generic noun.
	 */
	public static String getTypeNoun(int type, boolean isMultiple) {
		String ntn = (isMultiple) ? "элементам" : "элементу";
		switch (type) {
			case -10: {
				ntn = (isMultiple) ? "заметкам" : "заметке";
				break;
			}
			case 1: {
				ntn = (isMultiple) ? "организациям" : "организации";
				break;
			}
			case 2: {
				ntn = (isMultiple) ? "пользователям" : "пользователю";
				break;
			}
			case 4: {
				ntn = (isMultiple) ? "сообществам" : "сообществу";
				break;
			}
			case 9: {
				ntn = (isMultiple) ? "форумам" : "форуму";
				break;
			}
			case 10: {
				ntn = (isMultiple) ? "отделам" : "отделу";
				break;
			}
		}
		return ntn;
	}

	public static String getViewResourceName(View view) {
		try {
			int viewId = view.getId();
			if (viewId >= 0)
				return view.getResources().getResourceName(viewId);
			else
				return "unknown_id=-1";
		} catch (Exception ignored) {
			return "error_id";
		}
	}

	private static AppNotificationManager instance;

	private AppNotificationManager() {
		// no outer instances
	}

	public static AppNotificationManager getInstance() {
		return initInstance((Context) null);
	}

	/**
	 * Only the first call creates the instance and keeps its context. If getInstance runs first,
	 * the context is null and getContext later fills it from the application. Settings load before
	 * the context is assigned.
	 */
	public static AppNotificationManager initInstance(Context appContext) {
		if (instance == null) {
			instance = new AppNotificationManager();
			instance.loadSettings();
			context = appContext;
			NotificationChannels.createAllChannels(getContext());
		}
		return instance;
	}

	/**
	 * With a fresh load, each group is queried here so that lastDate is current. Otherwise
	 * lastDate comes from the groups' last computeResult.
	 */
	public static long getMaxEventDate(int type) {
		if (!isSupportedType(type))
			return 0L;
		long lastDate = 0L;
		boolean needReload = !elementsByType.containsKey(type);
		// resetTypeState stores a null set for the type, which marks it as present so later calls
		// skip this reload. If no groups are in place afterwards, the result is 0.
		if (needReload)
			resetTypeState(type, false);
		HashSet<NotificationGroup> elementsSet = elementsByType.get(type);
		if (elementsSet == null || elementsSet.size() <= 0) return lastDate;
		// Iterates a copy, so groups added to the set by other code during the loop do not disturb
		// the iteration.
		for (NotificationGroup group : new HashSet<NotificationGroup>(elementsSet)) {
			if (group == null)
				continue;
			if (needReload)
				group.queryCounts();
			if (group.lastDate > lastDate)
				lastDate = group.lastDate;
		}
		return lastDate;
	}

	public static long getStoredEventDate(int type) {
		return PrefsCache.getLong("notification_lastevents_ini_section", String.valueOf(type), 0L, true);
	}

	public static Bitmap getTypeIconBitmap(int type) {
		int iconRes = getTypeIconResource(type, true);
		String debugIdentifier = "anm_type=" + String.valueOf(type);
		Bitmap bmp = null;
		if (iconRes >= 0) {
			Context ctx = getContext();
			Drawable d = null;
			try {
				d = DrawableUtils.getDrawable(ctx, iconRes);
			} catch (Exception ex) {
				AppLogger.logException(ex);
				AppLogger.logError("-A-N-M-", "except getBitmapByObjType for " + debugIdentifier);
			}
			bmp = DrawableUtils.toBitmap(d, debugIdentifier, false);
		} else {
			bmp = null;
		}
		return bmp;
	}

	/**
	 * Starts from the app's notification icon, swapped for the branded one when it can be found by
	 * name. forSetter then picks a per-type icon; settings and boot keep the app icon.
	 */
	public static int getTypeIconResource(int type, boolean forSetter) {
		int icon = R.drawable.vmg_app_icon_for_notifications;
		boolean branded = GroupSeeder.isBrandedBuild();
		if (branded) {
			try {
				Context appContext = getContext();
				if (appContext != null) {
					int moduleIcon = ResourceIds.getDrawableId(appContext, "vmg_branded_application_icon");
					if (moduleIcon <= 0)
						moduleIcon = ResourceIds.getDrawableId(appContext, "branded_application_icon_original");
					if (moduleIcon > 0)
						icon = moduleIcon;
				}
			} catch (Exception ex) {
				// keep the default icon
			}
		}
		// Takes the per-type icon only when the caller asks for the setter version.
		if (forSetter) switch (type) {
			case 1: {    // User
				icon = R.drawable.vmg_menu_message_blue;
				break;
			}
			case 2: {    // Forum
				icon = R.drawable.vmg_forums_for_notifications;
				break;
			}
			case 3: {    // Reminders
				icon = R.drawable.vmg_alarm;
				break;
			}

			case 4: {    // Tasks
				icon = R.drawable.vmg_notify_checked;
				break;
			}
			case 5: {    // Settings
				break;
			}
			case 6: {    // Boot
				break;
			}
			case 7: {    // Reminders in notes
				icon = R.drawable.vmg_mark_clock;
				break;
			}
			case 8: {
				icon = android.R.drawable.ic_menu_today;
				break;
			}
		}
		return icon;
	}

	/**
	 * Storing null keeps the key, so getMaxEventDate sees the type as present and does not reset
	 * it again. The source module is then asked to resync; reminders and note reminders share one
	 * alarm refresh.
	 */
	public static void resetTypeState(int type, boolean rift) {
		if (!isSupportedType(type))
			return;
		elementsByType.put(type, null);
		switch (type) {
			case 1: {    // User
				MsgSubscr.resyncAll(rift);
				break;
			}
			case 2: {    // Forum
				ForumModule.reloadCountsImpl(null, rift);
				break;
			}
			case 4: {    // Tasks
				UcbSubscription.notifyElements(null, rift, "ANM>getNotificationInfosForTypeFromDb");
				break;
			}
			case 5: {    // Settings
				CatalogStore.notifyTalvovanSettingsChanged(rift);
				break;
			}
			case 3:      // Reminders
			case 7: {    // Reminders in notes
				MarkManager.refreshAlarms(rift);
				break;
			}
		}
	}

	public static String getLayoutName() {
		return PrefsCache.getString2("notification_layout_ini_section", "notification_layout_ini_name", "", false);
	}

    /**
     * Field order is type:elementType:id, the reverse of buildElementKey and
     * NotificationEntry.getKey.
     */
    public static String formatKey(int type, int elementType, int id) {
        return String.format("%d:%d:%d", type, elementType, id);
    }

    public void loadSettings() {
		loadSilentModeSettings();
    }

	public static String getTypeTitle(int type) {
		String s = "Приложение";
		switch (type) {
			case 1: {    // User
				s = "Новые сообщения";
				break;
			}
			case 2: {    // Forum
				s = "Важные объявления";
				break;
			}
			case 3: {    // Reminders
				s = "Напоминания";
				break;
			}
			case 4: {    // Tasks
				s = "Уведомления";
				break;
			}
			case 5:      // Settings
			case 6: {    // Boot
				break;
			}
			case 7: {    // Reminders in notes
				s = "Напоминания к заметкам";
				break;
			}
			default: {
				s = "События";
				break;
			}
		}
		return s;
	}

	public static String getTypeDescription(int type) {
		String s = "Приложение";
		switch (type) {
			case 1: {    // User
				s = "Новые сообщения от других пользователей в приложении";
				break;
			}
			case 2: {    // Forum
				s = "Важные объявления в каналах, на которые подписан пользователь";
				break;
			}
			case 3: {    // Reminders
				s = "Напоминания к пометкам, поставленным пользователем";
				break;
			}
			case 4: {    // Tasks
				s = "Уведомления из центральной системы деловой сети";
				break;
			}
			case 5:      // Settings
			case 6: {    // Boot
				break;
			}
			case 7: {    // Reminders in notes
				s = "Напоминания к личным заметкам пользователя в приложении";
				break;
			}
			default: {
				s = "События приложения";
				break;
			}
		}
		return s;
	}

	/**
	 * Each source is fetched once per instance and then reused.
	 */
	public ObjectStore.StoredObject getSourceForType(int type) {
		ObjectStore.StoredObject source = null;
		switch (type) {
			case 2: {
				if (forumSource == null)
					forumSource = ObjectStore.getObject(NetworkCodes.getCode(3, 36));
				source = forumSource;
				break;
			}
			case -10: {
				if (noteSource == null)
					noteSource = ObjectStore.getObject(NetworkCodes.getCode(3, 67));
				source = noteSource;
				break;
			}
		}
		return source;
	}

	/**
	 * The application context is used as a fallback whenever none was given.
	 */
	public static Context getContext() {
		if (context == null)
			context = ApplicationCustom.getAppContext();
		return context;
	}

	/**
	 * The request code is the type, so each type keeps its own PendingIntent, and
	 * FLAG_UPDATE_CURRENT replaces its extras on every call.
	 */
	public static PendingIntent createPendingIntent(int type, String extraText, Context context, boolean deleteIntent, long lastEventDate) {
		PendingIntent pendingIntent;
		if (deleteIntent) {
			Intent intent = new Intent(context, NotificationResponseReceiver.class);
			String action = NotificationResponseReceiver.buildUniqueAction(deleteIntent);
			intent.setAction(action);
			BundleUtils.putInt(intent, "nrr_start_obj_type", type);
			BundleUtils.putString(intent, "nrr_start_notification", extraText);
			BundleUtils.putBoolean(intent, "nrr_user_deleted_notification", deleteIntent);
			BundleUtils.putLong(intent, "nrr_notification_type_max_date", lastEventDate);
			SessionManager.isSdkAtLeast(23);
			pendingIntent = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			Intent intent = new Intent(context, activityClassForType(type));
			BundleUtils.putInt(intent, "npa_start_obj_type", type);
			BundleUtils.putString(intent, "npa_start_notification", extraText);
			// A new action on each call means no two tap intents match each other. For type 6,
			// setIntentFlags then overwrites the action with ACTION_MAIN.
			intent.setAction("ru.talvovan.app_288000059642" + Long.toString(System.currentTimeMillis()));
			setIntentFlags(type, intent);
			pendingIntent = PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		return pendingIntent;
	}

	/**
	 * Missing or unparsable times fall back to 23:00 for the start and 10:00 for the end. If
	 * anything throws, the previous silent-mode settings stay in effect.
	 */
	private void loadSilentModeSettings() {
		try {
			boolean newSilent = false;
			long newStart = 0L;
			long newEnd = 0L;

			// 1. Получить данные
			newSilent = PrefsCache.getBoolean("App_Settings_Prefs_File", "silent_mode", false, true);
			String oldValueString = PrefsCache.getString2("App_Settings_Prefs_File", "silent_mode_start", "", true);
			long defStart = AppSettingsView.toMillis(23, 0);
			SessionManager.passThroughTime(defStart);
			newStart = StringUtils.parseLongOrDefault(oldValueString, defStart);
			SessionManager.passThroughLong(newStart);

			oldValueString = PrefsCache.getString2("App_Settings_Prefs_File", "silent_mode_end", "", true);
			defStart = AppSettingsView.toMillis(10, 0);
			SessionManager.passThroughTime(defStart);
			newEnd = StringUtils.parseLongOrDefault(oldValueString, defStart);
			SessionManager.passThroughLong(newEnd);

			// 2. Установить
			setSilentMode(newSilent, newStart, newEnd);
		} catch (Exception ex) {
			AppLogger.logException(ex);
			AppLogger.logErrorWithThrowable("-A-N-M-", "getSilentModeParamsFromIni", ex);
		}
	}

	public void setSilentMode(boolean silent, long start, long end) {
		silentStart = start;
		silentEnd = end;
		silentMode = silent;
	}

	public static String buildElementKey(Element element, int type, int typeId) {
		String key = String.valueOf(type);
		if (type == 6)
			key += ":0:0:-3";
		else if (element != null)
			key += String.format(":%d:%d", element.getId(), element.getType());
		return key;
	}

    public static String buildGroupKey(NotificationGroup group) {
        if (group ==  null)
            return "";
        return buildElementKey(group.element, group.type, group.extra);
    }

    /**
     * One runnable is created once and reused for every call, each time queued with a 100 ms
     * delay. The badge is forced to 0 while the server rejects authorization.
     */
    public static void scheduleBadgeUpdate(String callerLabel) {
		AppLogger.logInfo("-A-N-M-", String.format("badge_count <%s>", StringUtils.nullToDefault(callerLabel, "(empty)")));
		if (badgeRunnable == null) {
			badgeRunnable = new Runnable() {
				@Override
				public String toString() {
					return "ANM.setApplicationNotificationsCountRunnable";
				}

				@Override
				public void run() {
					int count = getBadgeCount();
					AppLogger.logInfo("-A-N-M-", String.format("icon_set_count->%d", count));
					try {
						if (SessionManager.isAuthFailedByServer())
							me.leolin.shortcutbadger.ShortcutBadger.applyCount(getContext(), 0);
						else
							me.leolin.shortcutbadger.ShortcutBadger.applyCount(getContext(), count);
					} catch (Exception ignored) {
					}
				}
			};
		}
		WakeLockJobQueue.addDelayedJob(badgeRunnable, 100);
	}

	// параметры интента и стэка для показа приложения из оповещения
	private static void setIntentFlags(int type, Intent intent) {
		if (type == 6) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
	}

	/**
	 * Обновляет оповещение для устройства по типу
	 * @param type - тип оповещения для установки
	 * @param manager - диспетчер оповещений, если null - берётся системный
	 * @param isVibrate - можно ли вибрировать
	 * @param reason - причина оповещения
	 */
	public static void invalidateNotificationType(final int type, final NotificationManager manager, final boolean isVibrate, final String reason) {
		WakeLockJobQueue.addJob(
				new Runnable() {
					@Override
					public void run() {
						// Skipped during a batch; endNotificationsUpdate refreshes all types
						// afterwards.
						if (updateDepth > 0)
							return;
						// After the server rejects authorization, all notification state is
						// dropped instead of shown.
						if (SessionManager.isAuthFailedByServer()) {
							removeAllNotifications();
							return;
						}
						Context aContext = getContext();
						final NotificationManager nMgr = manager == null ? (NotificationManager) (aContext.getSystemService(Context.NOTIFICATION_SERVICE)) : manager;
						long lastEventDate = getMaxEventDate(type);
						showTypeNotification(type, nMgr, aContext, isVibrate, lastEventDate);
						scheduleBadgeUpdate("update device for " + getTypeLabel(type) + " new=" + String.valueOf(isVibrate) + " reason=" + StringUtils.nullToDefault(reason, "(null)"));
						EventBus.post(60, type, 0, 0);
					}

					@Override
					public String toString() {
						return "ANM.invalidateNotificationTypeForDevice:t=" + type;
					}
				}
		);
	}

	/**
	 * Groups are only added, never removed, so elements missing from the new collection keep their
	 * groups. An empty collection adds nothing except for type 6, where null adds a single group
	 * with no element.
	 */
	public synchronized void setElementsForType(final int type, final Collection<Element> elements, final boolean invalidateDeviceState) {
		WakeLockJobQueue.addJob(new Runnable() {
			@Override
			public void run() {
				if (SessionManager.isAuthFailedByServer())
					return;
				if (!isSupportedType(type)) {
					return;
				}
				try {
					// The return inside the try still passes through the finally block, so the
					// device update is still queued when requested.
					if (type != 6 && (elements == null || elements.size() == 0))
						return;
					if (elements != null) {
						for (Element element : elements) {
							addElement(element, type, -1);
						}
					} else
						addElement(null, type, -1);
				} finally {
					SessionManager.logEvent("RMTime", String.format("updateNotificationsForDevice %s -> setElementsForNotificationType", getTypeLabel(type)));
					if (invalidateDeviceState) {
						updateNotificationsForType(type, "setElementsForNotificationType");
					}
				}
			}

			@Override
			public String toString() {
				return "ANM.setElementsForNotificationType:t=" + type + "|dU=" + invalidateDeviceState;
			}
		});
	}

	public synchronized void setElementsForTypeAndUpdate(int type, Collection<Element> elements) {
		setElementsForType(type, elements, true);
	}

	/**
	 * At most one group per element per type, checked with equals(); a group with no element is
	 * also unique. The first call for a type creates its set.
	 */
	public void addElement(Element element, int type, int extra) {
		synchronized (elementsByType) {
			if (isSupportedType(type)) {
				HashSet<NotificationGroup> groups = elementsByType.get(type);
				if (groups == null) {
					groups = new HashSet<>();
				}
				boolean found = false;
				for (NotificationGroup group : groups) {
					if (group != null) {
						if (group.element != null)
							found = group.element.equals(element);
						else
							found = element == null;
					}
					if (found)
						break;
				}
				if (!found) {
					groups.add(new NotificationGroup(element, type, extra));
					elementsByType.put(type, groups);
				}
			}
		}
	}

	/**
	 * Returns -1 when silent mode is off or the time is outside the interval, 0 inside it, and 1
	 * when start and end are the same minute, which counts as silent all day. Callers treat any
	 * value of 0 or more as silent. Only the minutes of the day matter. Example: start 23:00
	 * (1380) and end 10:00 (600). At 12:00 (720), 720 > 600 and 720 < 1380, so it is outside and
	 * returns -1. At 02:00 (120) it is inside and returns 0. Both boundary minutes count as
	 * inside.
	 */
	public static int getSilentModeStatus() {
		if (silentMode) {
			Calendar c = Calendar.getInstance();
			int current = AppSettingsView.minutesOfDay(c.getTimeInMillis());
			int start = AppSettingsView.minutesOfDay(silentStart);
			int end = AppSettingsView.minutesOfDay(silentEnd);
			if (start == end) {
				return 1;
			}
			// outside of the silent interval, which may wrap past midnight
			boolean outside = start > end ? (current > end && current < start) : (start > current || current > end);
			if (!outside)
				return 0;
		}
		return -1;
	}

	/**
	 * Same rules as isElementPostponed. An event matches only when pair, type and date are all
	 * equal, so a newer event from the same pair is not postponed.
	 */
	public static boolean isEventPostponed(int type, IntPair eventKey, long elapsedDate) {
		if (type == 6)
			return false;
		if (eventKey == null)
			return false;
		HashSet<NotificationEventKey> set = postponedEvents.get(type);
		if (set == null)
			return false;
		else if (set.size() == 0)
			return true;
		return set.contains(new NotificationEventKey(eventKey.x, eventKey.y, type, elapsedDate));
	}

	/**
	 * The device is refreshed only when something was actually un-postponed, and not during a
	 * batch.
	 */
	public static void activateElementNotification(final Element element, final int type, final int typeId) {
		WakeLockJobQueue.addJob(
				new Runnable() {
					@Override
					public void run() {
						if (!removePostponedElement(element, type))
							return;
						if (updateDepth > 0)
							return;
						updateNotificationsForType(type, "activateNotificationByElemTypeId element");
						EventBus.post(60, type, 0, 0);
					}

					@Override
					public String toString() {
						return "ANM.activateNotificationByElemTypeId:t=" + type + "|e=" + (element != null ? element.toString() : "(null)");
					}
				}
		);
	}

	public static boolean isElementPostponedByIds(int type, int id, int elementType) {
		Element element = Catalog.getElement(id, elementType);
		return isElementPostponed(type, element);
	}

	/**
	 * The refresh is skipped when nothing was removed or a batch is running.
	 */
	public static void activateEventNotification(final IntPair eventKey, final int type, final long elapsedDate) {
		WakeLockJobQueue.addJob(
				new Runnable() {
					@Override
					public void run() {
						if (!removePostponedEvent(eventKey, type, elapsedDate))
							return;
						if (updateDepth > 0)
							return;
						updateNotificationsForType(type, "activateNotificationByEventTypeId event");
						EventBus.post(60, type, 0, 0);
					}

					@Override
					public String toString() {
						return "ANM.activateNotificationByEventTypeId:t=" + type + "|e=" + (eventKey != null ? eventKey.toString() : "(null)");
					}
				}
		);
	}

	/**
	 * Type 6 can never be postponed. A present but empty set means every element of the type is
	 * postponed, which is what postponing with a null element creates.
	 */
	public static boolean isElementPostponed(int type, Element element) {
		if (type == 6)
			return false;
		if (element == null)
			return false;
		HashSet<Element> set = postponedElements.get(type);
		if (set == null)
			return false;
		else if (set.size() == 0)
			return true;
		return set.contains(element);
	}

	public static String getTypeLabel(int type) {
		String s = "all";
		switch (type) {
			case 0: {    // All
				break;
			}
			case 1: {    // User
				s = "msgs";
				break;
			}
			case 2: {    // Forum
				s = "important_forum";
				break;
			}
			case 3: {    // Reminders
				s = "mark_alarm";
				break;
			}
			case 4: {    // Tasks
				s = "talvovan";
				break;
			}
			case 5: {    // Settings
				s = "app_event";
				break;
			}
			case 6: {    // Login
				s = "boot";
				break;
			}
			case 7: {    // Reminders in notes
				s = "note_alarm";
				break;
			}
			default: {
				s = String.valueOf(type);
				break;
			}
		}
		return String.format("ntype=%s", s);
	}

	public static void incrementTypeCount(int type, LinkedHashMap<Integer, Integer> typeCounts) {
		if (typeCounts == null) {
			return;
		}
		Integer cnt = typeCounts.get(type);
		cnt = (cnt == null) ? 1 : (cnt + 1);
		typeCounts.put(type, cnt);
	}

	/**
	 * Type 2 falls through to false, so forum groups are never added and forum branches elsewhere
	 * are not reached.
	 */
	public static boolean isSupportedType(int type) {
		switch (type) {
			case 1: {    // User
				return true;
			}
			case 2: {    // Forum
				break;
			}
			case 3: {    // Reminders
				return true;
			}
			case 4: {    // Tasks
				return true;
			}
			case 5: {    // Settings
				return true;
			}
			case 6: {    // Login
				return true;
			}
			case 7: {    // Reminders in notes
				return true;
			}
		}
		return false;
	}

	/**
	 * Pairs with endNotificationsUpdate. While the depth is above 0, update, invalidate, activate
	 * and postpone jobs skip their device refresh.
	 */
	public static void beginNotificationsUpdate() {
		++updateDepth;
	}

	/**
	 * A null element stores an empty set, which postpones the whole type. Otherwise the element is
	 * added to the type's set.
	 */
	public static void postponeElementNotification(final Element element, final int type) {
		WakeLockJobQueue.addJob(
				new Runnable() {
					@Override
					public void run() {
						if (!isSupportedType(type)) {
							return;
						}
						HashSet<Element> set = postponedElements.get(type);
						if (set == null) {
							set = new HashSet<>();
						}
						if (element != null) {
							set.add(element);
							// For messages, the per-user push notification is also removed,
							// because it is posted separately from the type notification.
							if (type == 1)
								UserMessagePush.removeNotificationForUser(element.getId());
						}
						postponedElements.put(type, set);
						if (updateDepth > 0)
							return;
						updateNotificationsForType(type, "postponeNotificationForElemTypeId");
						EventBus.post(60, type, 0, 0);
					}

					@Override
					public String toString() {
						return "ANM.postponeNotificationForElemTypeId:t=" + type + "|e=" + (element != null ? element.toString() : "(null)");
					}
				}
		);
	}

	public static void cancelNotification(int id) {
		if (id < 0)
			return;
		try {
			NotificationManager nMgr = (NotificationManager) getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			if (nMgr != null)
				nMgr.cancel(id);
		} catch (Exception ignored) {
		}
	}

	public static void postponeEventNotification(final IntPair eventKey, final int type, final long elapsedDate) {
		WakeLockJobQueue.addJob(
				new Runnable() {
					@Override
					public void run() {
						if (!isSupportedType(type)) {
							return;
						}
						HashSet<NotificationEventKey> set = postponedEvents.get(type);
						if (set == null) {
							set = new HashSet<>();
						}
						if (eventKey != null) {
							set.add(new NotificationEventKey(eventKey.x, eventKey.y, type, elapsedDate));
						}
						postponedEvents.put(type, set);
						if (updateDepth > 0)
							return;
						updateNotificationsForType(type, "postponeNotificationForEvent");
						EventBus.post(60, type, 0, 0);
					}

					@Override
					public String toString() {
						return "ANM.postponeNotificationForEvent:t=" + type + "|e=" + (eventKey != null ? eventKey.toString() : "(null)");
					}
				}
		);
	}

	public static void cancelNotificationByTag(String notificationTag) {
		if (notificationTag == null)
			return;
		cancelNotificationWithTag(notificationTag, 0);
	}

	public static HashSet<NotificationEventKey> getPostponedEvents(int type) {
		if (type == 6)
			return null;
		return postponedEvents.get(type);
	}

	public static void cancelNotificationWithTag(String notificationTag, int id) {
		try {
			NotificationManager nMgr = (NotificationManager) getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			if (nMgr != null)
				nMgr.cancel(notificationTag, id);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Adds the event to the in-memory set only; saveLastEvents persists it.
	 */
	private static void addLastEvent(int type, IntPair eventKey, long elapsedDate) {
		if (!isSupportedType(type)) {
			return;
		}
		HashSet<NotificationEventKey> set = lastEvents.get(type);
		if (set == null) {
			set = new HashSet<>();
		}
		if (eventKey != null) {
			set.add(new NotificationEventKey(eventKey.x, eventKey.y, type, elapsedDate));
		}
		lastEvents.put(type, set);
	}

	public static void cancelTypeNotification(int type, NotificationManager manager) {
		cancelNotificationForType(type, manager, false);
	}

	private static void addLastEvents(int type, HashMap<IntPair, Integer> eventsMap) {
		if (!isSupportedType(type)) {
			return;
		}
		if (eventsMap == null || eventsMap.size() == 0)
			return;
		HashSet<NotificationEventKey> lastSet = lastEvents.get(type);
		if (lastSet == null) {
			lastSet = new HashSet<>();
		}
		Iterator<Map.Entry<IntPair, Integer>> iterator = eventsMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<IntPair, Integer> entry = iterator.next();
			IntPair key = entry.getKey();
			Integer event = entry.getValue();
			lastSet.add(new NotificationEventKey(key.x, key.y, type, event.intValue()));
		}
		lastEvents.put(type, lastSet);
	}

	/**
	 * Cancels the type's notification by its normalized id. With remove set, the type's groups are
	 * also dropped, so later updates treat the type as empty until new elements are added.
	 */
	public static void cancelNotificationForType(final int type, final NotificationManager manager, final boolean remove) {
		WakeLockJobQueue.addJob(
				new Runnable() {
					@Override
					public void run() {
						if (!isSupportedType(type)) {
							return;
						}
						final NotificationManager nMgr = manager == null ? (NotificationManager) getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE) : manager;
						AppLogger.logInfo("-A-N-M-", "cancel notification for " + getTypeLabel(type));
						nMgr.cancel(normalizeType(type, -1));
						if (remove) {
							synchronized (elementsByType) {
								elementsByType.put(type, null);
							}
						}
						scheduleBadgeUpdate("cancel for " + getTypeLabel(type) + " rift=" + String.valueOf(remove));
					}

					@Override
					public String toString() {
						return "ANM.cancelNotificationForType:t=" + type;
					}
				}
		);
	}

	private static void addLastEventSet(int type, HashSet<NotificationEventKey> eventSet) {
		if (!isSupportedType(type)) {
			return;
		}
		if (eventSet == null || eventSet.size() == 0)
			return;
		HashSet<NotificationEventKey> resultSet = lastEvents.get(type);
		if (resultSet == null) {
			resultSet = new HashSet<>();
		}
		resultSet.addAll(eventSet);
		lastEvents.put(type, resultSet);
	}

	public static void cancelTypeNotifications(int type, boolean remove) {
		cancelNotificationForType(type, (NotificationManager) null, remove);
	}

	/**
	 * The counter is clamped at 0, so an unmatched end does not leave it negative. The final end
	 * refreshes every type at once (type 0).
	 */
	public static void endNotificationsUpdate() {
		if (--updateDepth <= 0) {
			updateDepth = 0;
			updateNotificationsForType(0, "endNotificationsUpdate");
		}
	}

	/**
	 * Type 0 processes every supported type; any other value processes only that type. Per type:
	 * if no group has visible events, the notification is cancelled, the watermark is stored and
	 * last events are cleared. If any group's visible set changed, it is reposted, with vibration
	 * only when new query rows appeared. Otherwise nothing is done.
	 */
	private static void updateNotificationsForType(final int type, final String reason) {
		WakeLockJobQueue.addJob(new Runnable() {
			@Override
			public String toString() {
				return "ANM.updateNotificationsForDevice:t=" + type;
			}

			@Override
			public void run() {
				SessionManager.logEvent("RMTime", "updateNotificationsForDevice < " + StringUtils.nullToDefault(reason, "(no reason)"));
				try {
					// Checked again inside the job, because a batch may have started after the job
					// was queued.
					if (updateDepth > 0)
						return;
					new HashSet<Integer>();
					HashSet<Integer> toBroadcast = new HashSet<>();
					boolean isProcessed;
					synchronized (elementsByType) {
						Iterator<Map.Entry<Integer, HashSet<NotificationGroup>>> iterator = elementsByType.entrySet().iterator();
						isProcessed = false;
						NotificationManager nMgr = null;
						while (iterator.hasNext()) {
							Map.Entry<Integer, HashSet<NotificationGroup>> entry = iterator.next();
							Integer k = entry.getKey();
							if (k == null || !isSupportedType(k))
								continue;
							if (type != 0 && k.intValue() != type)
								continue;
							int totalElements = 0;
							int dbModifications = 0;
							int dbIncreaseCount = 0;
							int dbStableCount = 0;
							int dbLossCount = 0;
							int visStableCount = 0;
							int visLossCount = 0;
							int visNoChangeCount = 0;

							HashSet<NotificationGroup> groups = entry.getValue();
							if (groups != null && groups.size() > 0) {
								Iterator<NotificationGroup> gIterator = groups.iterator();
								while (gIterator.hasNext()) {
									NotificationGroup group = gIterator.next();
									if (group == null)
										continue;
									++totalElements;
									NotificationResult result = group.computeResult();
									dbModifications += result.count;
									// computeResult
									// -2 - before was none, now none
									// -1 - was some, now none
									//  0 - no change
									//  1 - some, but not equal
									//  2 - bigger
									switch (result.visualResult) {
										case -2: {
											++visStableCount;
											break;
										}
										case -1: {
											++visLossCount;
											break;
										}
										case 0: {
											++visNoChangeCount;
											break;
										}
									}
									switch (result.dbResult) {
										case -2: {
											++dbStableCount;
											break;
										}
										case -1: {
											++dbLossCount;
											break;
										}
										case 2: {
											++dbIncreaseCount;
											break;
										}
									}
								}
							}
							boolean changed = dbIncreaseCount > 0 || dbModifications > 0;
							boolean shown;
							// A type with no groups also lands here, because 0 equals 0 + 0.
							if (totalElements == visLossCount + visStableCount) {
								SessionManager.logEvent("RMTime", String.format("updateNotificationsForDevice %s -> cancel from visual", getTypeLabel(k)));
								if (nMgr == null)
									nMgr = (NotificationManager) getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
								cancelTypeNotification(k, nMgr);
								refreshLastEventDate(k, "now empty events2");
								removeLastEvents(k);
								shown = false;
							} else if (totalElements != visStableCount + visNoChangeCount) {
								if (nMgr == null)
									nMgr = (NotificationManager) getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
								SessionManager.logEvent("RMTime", String.format("updateNotificationsForDevice %s -> invalidate caption from visual", getTypeLabel(k)));
								invalidateNotificationType(k, nMgr, changed, "visible changes for " + getTypeLabel(k));
								shown = changed;
							} else {
								SessionManager.logEvent("RMTime", String.format("updateNotificationsForDevice %s -> nothing changed", getTypeLabel(k)));
								shown = false;
							}
							// The type is broadcast only when no group has query rows any more and
							// at least one group just lost its rows.
							if (totalElements == dbStableCount + dbLossCount && dbLossCount > 0)
								toBroadcast.add(k);
							// New rows appeared but no vibrating notification was posted, for
							// example because they were postponed or filtered out. So the alert is
							// played on its own, outside the silent interval.
							if (changed && !shown) {
								SessionManager.logEvent("RMTime", String.format("updateNotificationsForDevice %s -> vibrate for invisible", getTypeLabel(k)));
								try {
									if (getSilentModeStatus() < 0)
										playDefaultAlert(null);
								} catch (Exception ex) {
									ex.getMessage();
									AppLogger.logError("-A-N-M-", "vibrate exception -> " + ex.getMessage());
								}
							}
							isProcessed = true;
						}
						Iterator<Integer> nIterator = toBroadcast.iterator();
						while (nIterator.hasNext()) {
							Integer bInt = nIterator.next();
							if (bInt == null)
								continue;
							EventBus.post(60, bInt, 0, 0);
						}
					}
					// Reached when the requested type has no entry in elementsByType. With type 0,
					// the cancel job returns at once, because 0 is not a supported type.
					if (!isProcessed) {
						SessionManager.logEvent("RMTime", String.format("not processed type=%s -> cancel", getTypeLabel(type)));
						cancelTypeNotifications(type, false);
					}
				} catch (Exception ex) {
					AppLogger.logException(ex);
					AppLogger.logErrorWithThrowable("-A-N-M-", "updateNotificationsForDevice for type=" + getTypeLabel(type), ex);
				}
			}
		});
	}

	// счётчик для значка приложения
	public static int getBadgeCount() {
		int typeUserMsgCount = SqlQueries.Msgs.countIncomingNotClosed() + SqlQueries.MsgPush.countUnread();
        int dbCount = 0;
        Cursor localCursor = null;
        try {
            localCursor = DbHelper.queryRaw(SqlQueries.ForumMessages.selectForumCountsWithMax(0));
            if (localCursor != null && localCursor.moveToFirst()) {
                do {
                    int forId = localCursor.getInt(0);
                    int forType = localCursor.getInt(1);
                    int atch = localCursor.getInt(2);
					// Rows where both forum id and type are 0 or below are skipped, as are rows
					// with a zero count.
					if ((forId > 0 || forType > 0) && atch != 0
							&& ForumCache.isVisible(Catalog.getElement(forId, forType)))
						dbCount += atch;
                } while (localCursor.moveToNext());
			}
        } finally {
            if (localCursor != null)
                localCursor.close();
        }
		int pushCount = 0;
        try {
			localCursor = DbHelper.queryRaw(SqlQueries.ForumMsgPush.countUnread());
			if (localCursor != null && localCursor.moveToFirst()) {
				do {
					int forId = localCursor.getInt(0);
					int forType = localCursor.getInt(1);
					int forMax = localCursor.getInt(2);
					if ((forId > 0 || forType > 0) && forMax != 0
							&& ForumCache.isVisible(Catalog.getElement(forId, forType)))
						pushCount += forMax;
				} while (localCursor.moveToNext());
			}
		} finally {
			if (localCursor != null)
				localCursor.close();
		}
		int currentTime = (int) (System.currentTimeMillis() / 1000L);
        return typeUserMsgCount + dbCount + pushCount
				+ (SqlQueries.Marks.countDue(currentTime) + SqlQueries.UcbMessages.countWaiting())
				+ DateUtils.countActiveReminderNotifications();
    }

	public static String formatGroupText(NotificationGroup group, boolean forPreview) {
		if (group == null)
			return "";
		return formatElementText(group.element, group.type, group.extra, forPreview);
	}

	/**
	 * Merges with what is already stored instead of replacing it, so the persisted list only grows
	 * until storeLastEventDate clears it. Each record is written as x:y:type:date followed by a
	 * bar.
	 */
	public static void saveLastEvents(int type, Collection<NotificationEventKey> lastKeys) {
		if (lastKeys == null || lastKeys.size() == 0)
			return;
		HashSet<NotificationEventKey> storedEvents = loadLastEvents(type);
		storedEvents.addAll(lastKeys);
		StringBuilder sb = new StringBuilder("");
		Iterator<NotificationEventKey> iterator = storedEvents.iterator();
		while (iterator.hasNext()) {
			NotificationEventKey nKey = iterator.next();
			if (nKey == null)
				continue;
			sb.append(String.format("%d:%d:%d:%d|", nKey.x, nKey.y, nKey.type, nKey.date));
		}
		PrefsCache.putString("notification_lastevents_ini_section", String.valueOf(type) + "_last_events", sb.toString(), true);
	}

	public static HashSet<NotificationEventKey> loadLastEvents(int type) {
		String raw = PrefsCache.getString2("notification_lastevents_ini_section", String.valueOf(type) + "_last_events", "", true);
		HashSet<NotificationEventKey> eventsSet = new HashSet<>();
		if (raw.length() > 0) {
			String[] split = raw.split("\\|");
			if (split != null) for (String entry : split) {
				if (entry == null || entry.length() <= 0)
					continue;
				StringUtils.Tokenizer tokens = new StringUtils.Tokenizer(entry);
				int a = tokens.nextInt(":", -1);
				int b = tokens.nextInt(":", -1);
				int typeN = tokens.nextInt(":", -1);
				int e = tokens.nextInt(":", -1);
				// Drops records belonging to another type or with a field that failed to parse (-1
				// default) or is negative.
				if (typeN != type || a < 0 || b < 0 || e < 0)
					continue;
				eventsSet.add(new NotificationEventKey(a, b, typeN, e));
			}
		}
		return eventsSet;
	}

	public static void refreshLastEventDate(int type, String reason) {
		storeLastEventDate(type, reason, 0L, false);
	}

	/**
	 * A stored value of 0 means "compute it". The larger of the current maximum event date and the
	 * stored watermark is used, so the watermark never moves back. Example: stored 1000 and
	 * current maximum 1200 gives 1200. The persisted last-event list is cleared at the same time,
	 * since queryCounts already excludes everything at or before the new watermark.
	 */
	public static void storeLastEventDate(int type, String reason, long forStore, boolean vSave) {
		if (forStore == 0L)
			forStore = Math.max(getMaxEventDate(type), getStoredEventDate(type));
		AppLogger.logInfo("-A-N-M-", String.format("max.act.event.date for %s = %d from %s delete=%s", getTypeLabel(type), forStore, StringUtils.nullToDefault(reason, "(null)"), String.valueOf(vSave)));
		PrefsCache.putLong("notification_lastevents_ini_section", String.valueOf(type), forStore, true);
		PrefsCache.putString("notification_lastevents_ini_section", String.valueOf(type) + "_last_events", "", true);
	}

	public static void saveLayoutName(String name) {
		PrefsCache.putString("notification_layout_ini_section", "notification_layout_ini_name", name, false);
	}

	/**
	 * Returns null when the type is unsupported, has no groups, or none has a positive count; the
	 * caller then cancels the notification. The text is detailed for a single group with a single
	 * visible event, a per-group summary for a single group with several events, and a per-type
	 * summary for several groups.
	 */
	private static CaptionInfo buildCaptionInfo(int type) {
		if (!isSupportedType(type)) {
			return null;
		}
		CaptionInfo info = new CaptionInfo();
		info.title = "";
		info.text = "";
		info.extraText = null;
		String indTitle = "";
		String indText = "";
		HashSet<NotificationGroup> elemTypeGroup = elementsByType.get(type);
		if (elemTypeGroup != null && elemTypeGroup.size() > 0) {
			int digitSize = 0;
			NotificationGroup holder = null;
			Iterator<NotificationGroup> iterator = elemTypeGroup.iterator();
			while (iterator.hasNext()) {
				NotificationGroup group = iterator.next();
				if (group.getCount() > 0) {
					holder = group;
					++digitSize;
				}
				// Only the difference between one group and several matters, so counting stops at
				// two.
				if (digitSize > 1)
					break;
			}
			if (digitSize == 0)
				return null;
			if (digitSize == 1) {
				if (holder == null) {
					AppLogger.logError("-A-N-M-", "! error -> no element for count=1 in " + getTypeLabel(type));
					return info;
				}
				Element oneElem = holder.element;
				if (oneElem == null) {
					switch (type) {
						case 6: {    // Boot
							indTitle = getBrandName();
							indText = "Запуск";
							break;
						}
						default: {
							return info;
						}
					}
				} else {
					oneElem.loadFromDb();
					String objTitle = oneElem.getTitle();
					String nounTitle = getTypeNoun(oneElem.getType(), false);
					info.extraText = formatKey(type, oneElem.getType(), oneElem.getId());
					int visibleCount = holder.visibleCounts.size();
					// The single visible event's key pair is passed to the queries below to fetch
					// exactly that event's text.
					if (visibleCount == 1) {
						StringBuilder sb = new StringBuilder();
						int onlyentities = -1;
						int onlyevent = -1;
						try {
							Iterator<Map.Entry<IntPair, Integer>> countIterator = holder.visibleCounts.entrySet().iterator();
							Map.Entry<IntPair, Integer> pairIntegerEntry = countIterator.next();
							if (pairIntegerEntry != null && pairIntegerEntry.getKey() != null) {
								onlyentities = pairIntegerEntry.getKey().x;
								onlyevent = pairIntegerEntry.getKey().y;
							}
						} catch (Exception ex) {
							AppLogger.logException(ex);
							AppLogger.logError("-A-N-M-", String.format("onlyEventId %s except -> %s", getTypeLabel(type), ex.getMessage()));
						}
						switch (type) {
							case 1: {
								String contactName = objTitle;
								String uText = null;
								String pushName = null;
								Cursor pullCursor = null;
								try {
									pullCursor = DbHelper.queryRaw(SqlQueries.MsgPush.selectPendingForUser(oneElem.getId(), onlyentities, onlyevent));
									if (pullCursor != null && pullCursor.moveToFirst()) {
										// Columns 3 and 4 of the pending push row hold the text
										// and the sender name.
										uText = pullCursor.getString(3);
										pushName = pullCursor.getString(4);
									}
								} finally {
									if (pullCursor != null)
										pullCursor.close();
								}
								// Push text and push sender are preferred only when both are
								// present; otherwise the message body is read from the stored
								// message.
								if (uText != null && pushName != null)
									contactName = pushName;
								else
									uText = DbHelper.getOneString(SqlQueries.Msgs.selectContentForUser(oneElem.getId(), onlyentities, onlyevent), "");
								sb.append(BbcodeParser.toPostPreview(uText));
								indTitle = String.format("Сообщение от %s", contactName);
								break;
							}
							case 2: {
								Cursor queryCursor = null;
								try {
									queryCursor = DbHelper.queryRaw(SqlQueries.ForumMessages.selectMessagesInForum(oneElem.getId(), oneElem.getType(), onlyentities, onlyevent));
									if (queryCursor != null && queryCursor.moveToFirst()) {
										int lastId = queryCursor.getInt(2);
										String contRaw = queryCursor.getString(3);
										String authorRaw = queryCursor.getString(4);
										JsonUtils.MessageData item = new JsonUtils.MessageData();
										item.parse(lastId, 2, authorRaw);
										contRaw = item.getMessage();
										sb.append(BbcodeParser.toPostPreview(contRaw));
									}
								} finally {
									if (queryCursor != null)
										queryCursor.close();
								}
								indTitle = "Важное в канале \"" + objTitle + "\"";
								break;
							}
							case 3: {
								if (oneElem.getType() == -10) {
									ObjectStore.StoredObject so = getInstance().getSourceForType(oneElem.getType());
									if (so != null) {
										String note = so.getValueOr("xmsg" + oneElem.getId(), "");
										sb.append(BbcodeParser.toPostPreview(note));
										indTitle = "Напоминание к заметке " + objTitle;
									}
								} else {
									String mcont = SqlQueries.Marks.selectRemindersDue(2, oneElem.getId(), onlyentities, onlyevent);
									sb.append(BbcodeParser.toPostPreview(mcont));
									indTitle = "Напоминание к " + nounTitle + " " + objTitle;
								}
								break;
							}
							case 4: {
								if (oneElem instanceof Element.TaskElement) {
									Element.TaskElement elem = (Element.TaskElement) oneElem;
									if (elem.important)
										indTitle = "Важное уведомление";
									else if (elem.needAnswer)
										indTitle = "Нужен ответ";
									else if (elem.status == 0)
										indTitle = "Новое уведомление";
									sb.append(BbcodeParser.toPostPreview(objTitle));
								}
								break;
							}
							case 5: {
								if (oneElem instanceof Element.SettingsElement) {
									Element.SettingsElement settings = (Element.SettingsElement) oneElem;
									if (settings.settingsType.equals("BIM_VERSION"))
										indTitle = "Появилась новая версия!";
								}
								break;
							}
							case 6: {
								indTitle = "Загрузка приложения";
								break;
							}
							case 7: {
								if (oneElem.getType() == -10) {
									ObjectStore.StoredObject so = getInstance().getSourceForType(oneElem.getType());
									if (so != null) {
										String note = so.getValueOr("xmsg" + oneElem.getId(), "");
										sb.append(BbcodeParser.toPostPreview(note));
										indTitle = "Напоминание к заметке " + objTitle;
									}
								} else {
									String mcont = SqlQueries.Marks.selectRemindersDue(2, oneElem.getId(), onlyentities, onlyevent);
									sb.append(BbcodeParser.toPostPreview(mcont));
									indTitle = "Напоминание к " + nounTitle + " " + objTitle;
								}
							}
						}
						indText = sb.toString();
					} else if (visibleCount <= 0) {
						return info;
					} else
						switch (type) {
							case 1: {
								indTitle = "Переписка";
								String uText = null;
								Cursor pullCursor = null;
								try {
									pullCursor = DbHelper.queryRaw(SqlQueries.MsgPush.selectUnreadForUser(oneElem.getId()));
									if (pullCursor != null && pullCursor.moveToFirst()) {
										uText = pullCursor.getString(4);
									}
								} finally {
									if (pullCursor != null)
										pullCursor.close();
								}
								if (uText != null)
									objTitle = uText;
								indText = "Новые сообщения от " + objTitle;
								break;
							}
							case 2: {
								indTitle = "Каналы";
								indText = "Важные объявления в канале \"" + objTitle + "\"";
								break;
							}
							case 3:
							case 7: {
								indTitle = "Напоминания";
								indText = "Напоминания к " + nounTitle + " " + objTitle;
								break;
							}
							case 4: {
								if (oneElem instanceof Element.TaskElement) {
									Element.TaskElement task = (Element.TaskElement) oneElem;
									if (task.important)
										indTitle = "Важное уведомление";
									else if (task.needAnswer)
										indTitle = "Нужен ответ";
									else if (task.status == 0)
										indTitle = "Новое уведомление";
									else
										indTitle = "Уведомление";
								} else {
									indTitle = "Уведомление";
								}
								indText = BbcodeParser.toPostPreview(objTitle);
								break;
							}
							case 5: {
								indTitle = "Приложение";
								if (oneElem instanceof Element.SettingsElement
										&& ((Element.SettingsElement) oneElem).settingsType.equals("BIM_VERSION"))
									indText = "Появилась новая версия!";
								break;
							}
							default: {
								return info;
							}
						}
				}
			} else {
				switch (type) {
					case 1: {
						indTitle = "Переписка";
						indText = "Новые сообщения от пользователей";
						break;
					}
					case 2: {
						indTitle = "Каналы";
						indText = "Важные объявления в каналах";
						break;
					}
					case 3:
					case 7: {
						LinkedHashMap<Integer, Integer> typeCounts = new LinkedHashMap<>();
						Iterator<NotificationGroup> groupIterator = elemTypeGroup.iterator();
						while (groupIterator.hasNext()) {
							NotificationGroup group = groupIterator.next();
							if (group.element == null)
								continue;
							if (group.getCount() <= 0)
								continue;
							incrementTypeCount(group.element.getType(), typeCounts);
						}
						indTitle = "Напоминания";
						indText = "Напоминания к " + formatTypeNames(typeCounts);
						break;
					}
					case 4: {
						int newCount = 0;
						int answerCount = 0;
						int importantCount = 0;
						boolean hasOtherCounts = false;
						Iterator<NotificationGroup> groupIterator = elemTypeGroup.iterator();
						while (groupIterator.hasNext()) {
							NotificationGroup group = groupIterator.next();
							// The mix check runs at the top of each pass, before the current group
							// is counted. So a second kind added by the last group is never
							// checked here, and the priority chain below picks the text instead:
							// important first, then needs-answer, then new.
							int totalOthers = 0;
							totalOthers += newCount * newCount;
							totalOthers += answerCount * answerCount;
							totalOthers += importantCount * importantCount;
							if (totalOthers > 0) {
								// the root of the sum of squares equals the plain sum only while at most one kind is counted
								hasOtherCounts = (Math.sqrt(totalOthers) - newCount - answerCount - importantCount) != 0;
							}
							if (hasOtherCounts)
								break;
							if (group.element == null)
								continue;
							if (group.getCount() <= 0)
								continue;
							if (group.element instanceof Element.TaskElement) {
								Element.TaskElement task = (Element.TaskElement) group.element;
								if (task.important)
									++importantCount;
								else if (task.needAnswer)
									++answerCount;
								else if (task.status == 0)
									++newCount;
							}
						}
						indTitle = "Уведомления";
						if (hasOtherCounts) {
							indText = "Есть новые уведомления";
						} else {
							if (importantCount > 0)
								indText = "Есть важные уведомления";
							else if (answerCount > 0)
								indText = "Есть требующие ответа уведомления";
							else
								indText = "Есть новые уведомления";
						}
						break;
					}
					case 5: {
						indTitle = "Приложение";
						// Shown whenever several settings groups have a positive count, whatever
						// their kind.
						indText = "Изменения в настройках приложения";
						break;
					}
					case 6: {
						indTitle = "Приложение";
						indText = "Загрузка";
						break;
					}
					default: {
						return info;
					}
				}
			}
		} else {
			return null;
		}
		info.title = indTitle;
		info.text = indText;
		return info;
	}

	/**
	 * Same text rules as NotificationEntry.buildText, without the organization case. extra is not
	 * used.
	 */
	public static String formatElementText(Element element, int nfType, int extra, boolean bForTipView) {
		StringBuilder sb = new StringBuilder();
		if (element != null) {
			String str;
			switch (nfType) {
				case 1: {    // User
					boolean skip = false;
					if (element instanceof Contact) {
						if (bForTipView) {
							Contact contact = (Contact) element;
							sb.append(contact.lastName);
							skip = true;
						}
					}
					if (!skip)
						sb.append(element.getTitle());
					if (bForTipView)
						sb.append(String.format(" (%s)", String.valueOf(element.getCount(nfType))));
					else
						sb.append(String.format(" (непрочитано: %s)", String.valueOf(element.getCount(nfType))));
					break;
				}
				case 2: {    // Forum
					sb.append(element.getTitle());
					if (bForTipView)
						sb.append(String.format(" (в: %s)", String.valueOf(element.getCount(nfType))));
					else
						sb.append(String.format(" (важных: %s)", String.valueOf(element.getCount(nfType))));
					break;
				}
				case 3:      // Reminders
				case 7: {    // Reminders in notes
					str = "Напоминание к ";
					if (bForTipView) {
						int elementType = element.getType();
						if (elementType != -10) {
							// preview of a non-note reminder shows only the contact name
							if (elementType == 2 && element instanceof Contact) {
								str = ((Contact) element).lastName;
								sb.append(str);
							}
							break;
						}
						str = "Заметка:";
						sb.append(str);
					} else {
						sb.append(str);
						switch (element.getType()) {
							case -10: {    // note
								str = "заметке ";
								sb.append(str);
								break;
							}
							case 2: {    // User
								str = "пользователю ";
								sb.append(str);
								break;
							}
						}
					}
					str = element.getTitle();
					sb.append(str);
					break;
				}
				case 4: {    // Tasks
					str = element.getTitle();
					if (bForTipView)
						str = BbcodeParser.toPostPreview(str);
					sb.append(str);
					break;
				}
				case 5: {     // Settings
					str = "";
					if (element instanceof Element.SettingsElement) {
						Element.SettingsElement se = (Element.SettingsElement) element;
						if (se.settingsType.equals("BIM_VERSION")) {
							str = "Появилась новая версия!";
							sb.append(str);
						}
					}
					break;
				}
				case 6: {    // Login
					str = "Авторизация";
					sb.append(str);
					break;
				}
			}
		}
		return sb.toString();
	}

	public static void dumpViewTree(View view, int indentLevel, StringBuilder sb) {
		if (view == null)
			return;
		StringBuilder sbIndent = new StringBuilder();
		for (int iLoop = 0; iLoop < indentLevel; ++iLoop)
			sbIndent.append(" > ");
		if (view instanceof ViewGroup) {
			ViewGroup root = (ViewGroup) view;
			sb.append(String.format("%s%s is group id=%s\r\n", sbIndent.toString(), view.toString(), getViewResourceName(view)));
			int indentLevelInner = indentLevel + 1;
			for (int iLoop = 0; iLoop < root.getChildCount(); ++iLoop) {
				View innerView = root.getChildAt(iLoop);
				dumpViewTree(innerView, indentLevelInner, sb);
			}
		} else
			sb.append(String.format("%s%s is some view id=%s\r\n", sbIndent.toString(), view.toString(), getViewResourceName(view)));
	}

	/**
	 * Type 6 events are never recorded, so login is never filtered out.
	 */
	public static boolean hasLastEvent(int type, IntPair eventKey, long elapsedDate) {
		if (type == 6) return false;
		if (eventKey == null)
			return false;
		HashSet<NotificationEventKey> set = lastEvents.get(type);
		if (set == null)
			return false;
		return set.contains(new NotificationEventKey(eventKey.x, eventKey.y, type, elapsedDate));
	}

	/**
	 * удаляет отложенное событие, если оно было
	 * @return - было ли его удаление
	 */
	public static boolean removePostponedEvent(IntPair event, int type, long date) {
		if (!isSupportedType(type))
			return false;
		synchronized (postponedEvents) {
			boolean hasEvent = false;
			if (event == null) {
				if (postponedEvents.remove(Integer.valueOf(type)) != null)
					hasEvent = true;
				return hasEvent;
			}
			HashSet<NotificationEventKey> postponedSet = postponedEvents.get(Integer.valueOf(type));
			if (postponedSet == null)
				return false;
			if (postponedSet.size() == 0) {
				postponedEvents.remove(Integer.valueOf(type));
				hasEvent = true;
				return hasEvent;
			}
			boolean removed = postponedSet.remove(new NotificationEventKey(event.x, event.y, type, date));
			// Keeps the rule that an empty set means the whole type is postponed: an emptied set
			// is removed instead of left in place.
			if (postponedSet.size() == 0)
				postponedEvents.remove(Integer.valueOf(type));
			return removed;
		}
	}

	private static void removeLastEvents(int type) {
		lastEvents.remove(Integer.valueOf(type));
	}

	/**
	 * удаляет отложенный элемент, если он был
	 * @return - было ли его удаление
	 */
	public static boolean removePostponedElement(Element element, int type) {
		if (!isSupportedType(type))
			return false;
		synchronized (postponedElements) {
			boolean hasElement = false;
			if (element == null) {
				if (postponedElements.remove(Integer.valueOf(type)) != null)
					hasElement = true;
				return hasElement;
			}
			HashSet<Element> postponedSet = postponedElements.get(Integer.valueOf(type));
			if (postponedSet == null)
				return false;
			if (postponedSet.size() == 0) {
				postponedElements.remove(Integer.valueOf(type));
				hasElement = true;
				return hasElement;
			}
			boolean removed = postponedSet.remove(element);
			// Same rule as for events: an emptied set is removed, so it does not become a
			// whole-type postponement.
			if (postponedSet.size() == 0)
				postponedElements.remove(Integer.valueOf(type));
			return removed;
		}
	}

	// sets the icon depending on whether the system layout has a header or an icon group
	public static void decorateNotification(Context context, RemoteViews remoteViews, int imageResId, int smallImageResId) {
		if (remoteViews == null)
			return;

		try {
			final String notification_header = "notification_header";
			final String notification_group = "icon_group";
			View copy = BaseActivity.getInflater(context).inflate(remoteViews.getLayoutId(), null);
			boolean hasHeader = false;
			boolean hasGroup = false;
			StringBuilder scanInfo = new StringBuilder();
			AppNotificationManager.dumpViewTree(copy, 0, scanInfo);
			AppNotificationManager.saveLayoutName(scanInfo.toString());
			if (copy != null) {
				int headerId = context.getResources().getIdentifier(notification_header, "id", android.R.class.getPackage().getName());
				hasHeader = headerId > 0 && copy.findViewById(headerId) != null;
				if (!hasHeader) {
					int groupId = context.getResources().getIdentifier(notification_group, "id", android.R.class.getPackage().getName());
					if (groupId > 0)
						hasGroup = copy.findViewById(groupId) != null;
				}
			}
			if (hasHeader)
				remoteViews.setImageViewResource(android.R.id.icon, smallImageResId);
			else if (hasGroup)
				remoteViews.setImageViewResource(android.R.id.icon, imageResId);
		} catch (Exception ex) {
			AppLogger.logException(ex);
			AppLogger.logError("-A-N-M-", "! decorateNotification exception !");
		}
	}

	/**
	 * Clears all in-memory notification state, then cancels ids 1 to 7 (one per type) and 100
	 * (push entries), together with the periodic reminders.
	 */
	public static void removeAllNotifications() {
		try {
			elementsByType.clear();
			postponedElements.clear();
			postponedEvents.clear();
			lastEvents.clear();
			NotificationManager nMgr = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if (nMgr != null) {
				nMgr.cancel(1);
				nMgr.cancel(2);
				nMgr.cancel(3);
				nMgr.cancel(4);
				nMgr.cancel(5);
				nMgr.cancel(6);
				nMgr.cancel(7);
				nMgr.cancel(100);
				DateUtils.cancelAllReminders(nMgr);
			}
			scheduleBadgeUpdate("removeAllNotifications");
		} catch (Exception ex) {
			AppLogger.logException(ex);
			AppLogger.logErrorWithThrowable("-A-N-M-", "removeAllNotifications", ex);
		}
	}

	private static void playDefaultAlert(final Context context) {
		playDefaultSoundAndVibration(context, null);
	}

	/**
	 * On API 26 and above, a null channel id makes the method return before any sound or
	 * vibration, so calls through playDefaultAlert have no effect there. Sound also needs the
	 * channel to define a sound and audio attributes, and the ringer to be in normal mode.
	 */
	private static void playDefaultSoundAndVibration(Context context, final String notficationChannelId) {
		if (context == null) {
			context = getContext();
		}
		if (context == null) {
			AppLogger.logError("-A-N-M-", "doDefaultSoundAndVibration noContext!");
			return;
		}
		boolean isNotifyChannelEnabled;
		if (SessionManager.isSdkAtLeast(26)) {
			isNotifyChannelEnabled = notficationChannelId != null
					&& ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotificationChannel(notficationChannelId).getImportance() != NotificationManager.IMPORTANCE_NONE;
		} else {
			isNotifyChannelEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
		}
		if (!isNotifyChannelEnabled)
			return;
		boolean playSound;
		try {
			if (notficationChannelId != null && SessionManager.isSdkAtLeast(26)) {
				NotificationChannel notificationChannel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotificationChannel(notficationChannelId);
				playSound = notificationChannel != null && notificationChannel.getSound() != null
						&& notificationChannel.getAudioAttributes() != null;
			} else {
				playSound = false;
			}
		} catch (Exception ex) {
			playSound = false;
		}
		if (playSound) {
			try {
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null)
					playSound = audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
							&& audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE;
			} catch (Exception ex1) {
				AppLogger.logException(ex1);
				AppLogger.logError("-A-N-M-", "doDefaultSoundAndVibration getRingerMode exception msg=" + ex1.getMessage());
			}
		}
		if (playSound) {
			try {
				// The notification sound is played directly here, since this path does not go
				// through the channel.
				MediaPlayer player = MediaPlayer.create(context, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			} catch (Exception ex2) {
				AppLogger.logException(ex2);
				AppLogger.logError("-A-N-M-", "doDefaultSoundAndVibration ringtone exception msg=" + ex2.getMessage());
			}
		}
		try {
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Off and on durations in milliseconds: wait 1000, vibrate 500, pause 500, vibrate
			// 1000, then a trailing 1000 pause. -1 means the pattern does not repeat.
			long[] pattern = {1000, 500, 500, 1000, 1000};
			if (SessionManager.isSdkAtLeast(26)) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1), new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
			} else {
				v.vibrate(pattern, -1);
            }
		} catch (Exception ex3) {
			AppLogger.logException(ex3);
			AppLogger.logError("-A-N-M-", "doDefaultSoundAndVibration vibrate exception msg=" + ex3.getMessage());
		}
	}
}
