/*
 * Keeps the set of forums with reading mode on. The flags persist in a StoredObject under
 * makeCode(3, 361), keyed "type:id" with value "1" or "0". reloadReadingModeInfo rebuilds the
 * in-memory set readingModeForums from storage; init registers it as the store's update callback
 * and queues it once. setReadingMode edits a copy of the set, writes the change to storage and
 * posts event 163. The shared set itself changes only on the next reload.
 */
package ru.talvovan.app_288000059642.appinfo;

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.app_288000059642.appinfo.ObjectStore.StoredObject;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.Element.PositionKey;
import ru.talvovan.app_288000059642.network.NetworkCodes;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.WakeLockJobQueue;

public class ReadingModeCache {
	
	/**
	 * Keys are PositionKey(id, type). The field is replaced wholesale rather than mutated, and
	 * every assignment shown is a non-null set.
	 */
	private static HashSet<PositionKey> readingModeForums = new HashSet<PositionKey>();
	
	/**
	 * Unlike ForumReadCache, no zero-key check is made; for example, 9 and 42 give "9:42".
	 */
	public static String formatForumKey(int type, int id) {
		return String.format("%s%s%s", 
							type, ':', id);
	}
	
	private static StoredObject storage;
	public static StoredObject getStorage() {
		if (storage == null) 
			storage = ObjectStore.getObject(NetworkCodes.makeCode(3, 361));
		return storage;
	}
	
	private static Object lock;
	public static Object getLock() {
		if (lock == null)
			lock = new Object();
		return lock;
	}
	
	public static void init() {
		try {
			int code = NetworkCodes.makeCode(3, 361);
			storage = ObjectStore.getObject(code);
			
			ObjectStore.queueType(361);
			ObjectStore.addUpdateCallback(code, onForumsReadInfoChanged);
			WakeLockJobQueue.addJob(onForumsReadInfoChanged);
		}
		catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("FREADMODEINF", "!!!init except", e);
		}
	}
	
	/**
	 * An empty set answers false at once; otherwise the result is membership of PositionKey(id,
	 * type).
	 */
	public static boolean isReadingModeOn(int type, int id) {
		HashSet<PositionKey> rm = readingModeForums;
		if (rm == null || rm.size() == 0)
			return false;
		
		return readingModeForums.contains(new PositionKey(id, type));
	}

	public static boolean isReadingMode(Element e) {
		if (e == null)
			return false;
		
		return isReadingModeOn(e.getType(), e.getId());
	}
	
	public static Runnable onForumsReadInfoChanged = new Runnable() {
		
		@Override
		public void run() {
			try {
				reloadReadingModeInfo();
			}
			catch (Exception e) {
				AppLogger.logException(e);
				AppLogger.logErrorWithThrowable("FREADMODEINF", "!!!doOnForumsReadInfoChanged except", e);
			}
		}
	};
	
	public static void reloadReadingModeInfo() {
		try {
			StoredObject st = getStorage();
			
			ArrayList<String> keys = st.getKeys();
			
			HashSet<PositionKey> loaded = new HashSet<PositionKey>();
			
			if (keys != null) {
				for (String f : keys) {
					if (f == null)
						continue;
					
					PositionKey pk = Element.parseKey(f);
					if (!Element.hasKey(pk))
						continue;
					
					// Only the value 1 turns reading mode on. "0", or a value that does not parse
					// (default -1), leaves the forum off.
					int v = StringUtils.toInt(st.getValue(f), -1);
					
					if (v == 1)
						loaded.add(pk);
				}
			}
			
			// The whole set is swapped under the lock that setReadingMode also takes while copying
			// it.
			synchronized (getLock()) {
				readingModeForums = loaded;
			}
		}
		catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("FREADMODEINF", "!!!reloadForumsReadingModeInfo except", e);
		}
    }
	
	/**
	 * Writes and posts only when the flag differs from the current set. For example, turning on a
	 * forum already on writes nothing and posts no event. Event 163 carries 1 or 0 and the
	 * PositionKey.
	 */
	public static void setReadingMode(int idForumCat, int idForum, boolean on) {
		StoredObject st = getStorage();
		
		if (st == null)
			return;
		
		//работаем с копией общего набора
		HashSet<PositionKey> hs = new HashSet<PositionKey>();
		PositionKey fk = new PositionKey(idForum, idForumCat);
		
		synchronized (getLock()) {
			if (readingModeForums != null)
				hs.addAll(readingModeForums);
		}
		
		boolean changed;
		if (on)
			changed = hs.add(fk);
		else 
			changed = hs.remove(fk);
		
		if (changed) {
			st.beginBatch();
			
			String key = formatForumKey(idForumCat, idForum);
			if (on)
				st.putValue(key, "1");
			else
				st.putValue(key, "0");
			
			st.endBatch();
			
			EventBus.post(163, 
							0, 
							on ? 1 : 0, 
							fk);
		}
	}
	
	/**
	 * Element overload that ignores null and passes type then id.
	 */
	public static void setReadingMode(Element e, boolean on) {
		if (e == null)
			return;
		
		setReadingMode(e.getType(), e.getId(), on);
	}
	
}
