/*
 * Tracks, for each forum, the latest date up to which its messages count as read. Dates persist in
 * a StoredObject under code makeCode(3, 360), keyed "type:id". They are mirrored in memory in
 * maxReadDates, which reloadForumsReadInfo rebuilds from storage. init registers
 * onForumsReadInfoChanged as the store's update callback and queues it once. That runnable reloads
 * the map, marks messages up to each stored date as read in the database, adds forums whose rows
 * changed to ForumModule.changedForums, and asks the module to sync. Writers skip any date not
 * above a positive stored date.
 */
package ru.talvovan.app_288000059642.appinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.app_288000059642.appinfo.ObjectStore.StoredObject;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.Element.PositionKey;
import ru.talvovan.app_288000059642.database.SqlQueries.ForumMessages;
import ru.talvovan.app_288000059642.database.SqlQueries.ForumMsgPush;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

public class ForumReadCache {
	
	/**
	 * Keys are PositionKey(id, type); values are read-up-to dates. The field is null until loaded,
	 * or when storage holds no positive date; isMsgAlreadyRead then reports every message as
	 * unread.
	 */
	private static HashMap<Element.PositionKey, Long> maxReadDates;
	
	/**
	 * Produces "type:id"; for example, type 9 and id 42 give "9:42". Pairs rejected by
	 * isNonZeroKey give an empty string.
	 */
	public static String formatForumKey(int type, int id) {
		if (!Catalog.isNonZeroKey(type, id))
			return "";
		
		return String.format("%s%s%s", 
							type, ':', id);
	}
	
	public static String forumKey(Element f) {
		if (Catalog.hasKey(f))
			return formatForumKey(f.getType(), f.getId());
		
		return "";
	}
	
	private static StoredObject storage;
	/**
	 * Fetched lazily from ObjectStore under the same code init uses, so either path yields the
	 * same stored object.
	 */
	public static StoredObject getStorage() {
		if (storage == null) 
			storage = ObjectStore.getObject(NetworkCodes.makeCode(3, 360));
		return storage;
	}
	
	private static Object lock;
	/**
	 * Created lazily; within this class it guards only the swap of maxReadDates in
	 * reloadForumsReadInfo.
	 */
	public static Object getLock() {
		if (lock == null)
			lock = new Object();
		return lock;
	}
	
	public static void init() {
		try {
			// After registering the runnable as the update callback, it is also queued once, so
			// the in-memory map is filled without waiting for a store change.
			int code = NetworkCodes.makeCode(3, 360);
			storage = ObjectStore.getObject(code);
			
			ObjectStore.queueType(360);
			ObjectStore.addUpdateCallback(code, onForumsReadInfoChanged);
			WakeLockJobQueue.addJob(onForumsReadInfoChanged);
		}
		catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("FREADINFO", "!!!init except", e);
		}
	}
	
	public static boolean isMsgAlreadyRead(int idForumCat, int idForum, long date) {
		// A zero category, forum or date counts as read, so such messages are never reported as
		// unread.
		if (idForumCat == 0 || idForum == 0 || date == 0)
			return true;
		
		try {
			if (maxReadDates == null || maxReadDates.size() == 0)
				return false;
			
			// PositionKey takes the forum id first and the category second. A date equal to the
			// stored maximum counts as read; for example, stored 500 and date 500 returns true.
			Long d = maxReadDates.get(new Element.PositionKey(idForum, idForumCat));
			if (d == null)
				return false;
			
			if (date <= d)
				return true;
			
			return false;
		}
		catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("FREADINFO", 
												String.format("!!!isMsgAlreadyReadInForum for %d:%d date=%d except", 
																idForumCat, idForum, date), 
												e);
		}
		
		return false;
	}
	
	/**
	 * Returns the date read up to, or 0 for invalid ids, when no rows changed, or on error. Note
	 * the argument order (forum, category), which differs from isMsgAlreadyRead.
	 */
	public static int readMessagesInForumDb(int idForum, int idForumCat, int date, int priority, boolean fromUI) {
		if (idForum <= 0 || idForumCat <= 0)
			return 0;
		
		int maxDateRead = 0;
		
		try {
			// With no explicit date, the latest unread begin date is used, then raised to the
			// latest unread push date. For example, date 0, unread max 500 and push max 700 give
			// 700.
			int toDate = date > 0 ? date : ForumMessages.maxDateBegUnread(idForum, idForumCat);
			
			int max = ForumMsgPush.maxDateUnread(idForum, idForumCat);
			
			toDate = Math.max(toDate, max);
			
			if (toDate <= 0)
				return 0;
			
			maxDateRead = toDate;
			
			// Only UI-initiated reads persist the date; the callback passes false, so replaying
			// stored dates does not write them back to storage.
			if (fromUI)  {
				//запомним максимальную дату, до которой все прочитано
				Element e = Catalog.getElement(idForum, idForumCat);
				setOneForumMaxReadDate(e, maxDateRead);
			}
		
			int cnt = ForumMessages.markForumRead(idForum, idForumCat, 0, 0, toDate, priority, false);
			int cnt2 = ForumMsgPush.markRead(idForum, idForumCat, toDate);
			// Returns 0 when neither table changed, even if a UI date was just persisted. The
			// callback relies on this to skip forums with nothing new.
			if (cnt + cnt2 == 0)
				return 0;
			
		}
		catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("FREADINFO", 
												String.format("!!!readAllMessagesInForumInDB for %d:%d date=%d except", idForumCat, idForum, date), 
												e);
			return 0;
		}
		
		return maxDateRead;
	}
	
	public static int readMessagesInForum(Element forum, int date, int priority, boolean fromUI) {
		if (!Catalog.hasKey(forum))
			return 0;
		
		return readMessagesInForumDb(forum.getId(), forum.getType(), date, priority, fromUI);
	}
	
	public static int readAllMessagesInForum(Element forum, int priority, boolean fromUI) {
		return readMessagesInForum(forum, 0, priority, fromUI);
	}
	
	public static Runnable onForumsReadInfoChanged = new Runnable() {
		
		@Override
		public void run() {
			try {
				reloadForumsReadInfo();
				
				HashSet<PositionKey> pks = null;
				if (maxReadDates != null && maxReadDates.size() > 0) {
					//ключ - PositionKey: код форума и код группы
					HashMap<PositionKey, Long> forums = new HashMap<PositionKey, Long>();
					forums.putAll(maxReadDates);
					
					// Iterates over a snapshot copy of maxReadDates rather than the field itself.
					for (HashMap.Entry<PositionKey, Long> pair : forums.entrySet()) {
						PositionKey f = pair.getKey();
						Long dateLastRead = pair.getValue();
						
						// Keys without a valid position, or with non-positive dates, are skipped.
						// The long date is narrowed to int for the database call, and the module's
						// sequence serves as the priority.
						if (!Element.hasKey(f) || dateLastRead <= 0)
							continue;
						
						int cnt = readMessagesInForumDb(f.elementId, f.elementType, dateLastRead.intValue(), BufferReceiver.sequenceOf(ForumModule.instance), false);
						if (cnt <= 0)
							continue;
						
						//По одному ключу из каждого форума
						if (pks == null)
							pks = new HashSet<PositionKey>();
						pks.add(f);
					}
				}
				
				//Есть форумы, в которых надо обновить список сообщений
				if (pks == null || pks.size() == 0)
					return;
				
				// Changed forums accumulate in the shared ForumModule set. A sync is requested
				// only when the module exists and is not already queued.
				if (ForumModule.changedForums == null)
					ForumModule.changedForums = new HashSet<Element>();
				
				for (PositionKey pk : pks) {
					if (pk == null)
						continue;
					ForumModule.changedForums.add(Catalog.getElement(pk.elementId, pk.elementType));
				}
				
				ForumModule fm = ForumModule.instance;
				
				if (fm == null)
					return;
				
				//не запускаем, если модуль уже стоит в очереди
				if (!WakeLockJobQueue.isQueued(fm)) 
					fm.requestSync(0);
			}
			catch (Exception e) {
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("FREADINFO", "!!!doOnForumsReadInfoChanged except", e);
			}
		}
	};
	
	/**
	 * Builds a fresh map from every parsable key whose value converts to a positive long.
	 * Non-numeric values default to 0 and are dropped. If nothing qualifies, the field becomes
	 * null.
	 */
	public static void reloadForumsReadInfo() {
		try {
			StoredObject st = getStorage();
			
			ArrayList<String> keys = st.getKeys();
			
			HashMap<PositionKey, Long> loaded = null;
			
			if (keys != null) {
				for (String f : keys) {
					if (f == null)
						continue;
					
					PositionKey pk = Element.parseKey(f);
					if (!Element.hasKey(pk))
						continue;
					
					long d = StringUtils.toLong(st.getValue(f), 0L);
					if (d > 0) {
						if (loaded == null)
							loaded = new HashMap<PositionKey, Long>();
						
						loaded.put(pk, Long.valueOf(d));
					}
				}
			}
			
			if (loaded != null)
				loaded.size();
			
			// The finished map is published with one reference assignment under the lock, never
			// filled in place.
			synchronized (getLock()) {
				maxReadDates = loaded;
			}
		}
		catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("FREADINFO", "!!!reloadForumsReadInfo except", e);
		}
    }
	
	/**
	 * Writes each date only when the stored one is zero or lower; for example, stored 100 skips a
	 * new 100 but writes 150. The batch opens at the first write and closes only if something was
	 * written. Returns true when at least one key changed.
	 */
	public static boolean setForumsMaxReadDates(HashMap<Element, Long> dates) {
		if (dates == null || dates.size() == 0)
			return false;
		
		try {
			StoredObject st = getStorage();
			if (st == null)
				return false;
			
			int cntUpd = 0;
			
			for (HashMap.Entry<Element, Long> pair : dates.entrySet()) {
				Element f = pair.getKey();
				Long d = pair.getValue();
				
				if (!Catalog.hasKey(f) || d == null || d == 0)
					continue;
				
				String key = forumKey(f);
				long maxDate = st.getLong(key, 0L);
				long d2 = d;
				if (maxDate > 0 && d2 <= maxDate)
					continue;
				
				if (cntUpd == 0)
					st.beginBatch();
				st.putValue(key, String.valueOf(d2));
				++cntUpd;
			}
			
			if (cntUpd > 0)
				st.endBatch();
			
			return cntUpd > 0;
		}
		catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("FREADINFO", "!!!setForumsMaxReadDates except", e);
		}
		
		return false;
	}
	
	/**
	 * Takes category first, then forum, matching the "type:id" key. Applies the same rule as the
	 * batch version to one key, with its own batch. Returns false when invalid, not newer, or on
	 * error.
	 */
	public static boolean setOneForumMaxReadDate(int idForumCat, int idForum, long date) {
		try {
			if (!Catalog.isNonZeroKey(idForumCat, idForum) || date == 0)
				return false;
			
			String key = formatForumKey(idForumCat, idForum);
			
			StoredObject st = getStorage();
			if (st == null)
				return false;
			
			long maxDate = st.getLong(key, 0L);
			if (maxDate > 0 && date <= maxDate)
				return false;
			
			st.beginBatch();
			st.putValue(key, String.valueOf(date));
			st.endBatch();
			
			return true;
		}
		catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("FREADINFO", 
												String.format("!!!setOneForumMaxReadDate for %d:%d date=%d except", idForumCat, idForum, date), 
												e);
		}
		return false;
	}

	/**
	 * Element overload; the key comes from forumKey, and the same not-newer and zero-date checks
	 * apply.
	 */
	public static boolean setOneForumMaxReadDate(Element e, long date) {
		try {
			if (!Catalog.hasKey(e) || date == 0)
				return false;
			
			String key = forumKey(e);
			
			StoredObject st = getStorage();
			if (st == null)
				return false;
			
			long maxDate = st.getLong(key, 0L);
			if (maxDate > 0 && date <= maxDate)
				return false;
			
			st.beginBatch();
			st.putValue(key, String.valueOf(date));
			st.endBatch();
			
			return true;
		}
		catch (Exception ex) {
			AppLogger.logException(ex);
			AppLogger.logErrorWithThrowable("FREADINFO", 
												String.format("!!!setOneForumMaxReadDate for %d:%d date=%d except", 
														e.getType(), e.getId(), date), 
												ex);
		}
		
		return false;
	}
	
}
