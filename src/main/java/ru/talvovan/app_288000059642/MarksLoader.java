/*
 * Runnable that loads a page of forum messages for a ForumFragment from the local database, merges
 * new rows into copies of the fragment's lists, recomputes date headers and unread counts, and
 * posts the resulting page state back to the UI. run copies the fragment's fields, queries one
 * page, and calls computeFlags, which calls mergeLists, only when new rows were added. When rows
 * were added, a MessagePageState with code 177 goes to the owner's activity, or finishTask(177) is
 * called when that activity is not active.
 */
package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.JsonUtils;

class MarksLoader implements Runnable {

	private int chatId;
	private int threadId;
	private int groupId;
	private int typeId;
	private boolean filterEnabled;
	/**
	 * Set by mergeLists when a visible item matched a hidden one by serverId and msgNo; run seeds
	 * it from source.hasMoreHistory.
	 */
	private boolean hasDuplicates;

	private ArrayList<ForumMsgItem> loadedMessages;
	private ArrayList<ForumMsgItem> sortedMarks;
	private HashMap<SessionManager.IntPair, SessionManager.IntPair.PairSet> extraMarks;
	private ArrayList<ForumMsgItem> dbMarks;

	private int addedCount;

	private String stateKey;
	private boolean fromCache;
	private int startIndex;
	private int minRows;
	/**
	 * Number of visible items that mergeLists placed ahead of the hidden ones; run seeds it from
	 * source.hasMoreBottom.
	 */
	private int prependCount;
	ForumFragment owner;
	private int loadedCount;
	private int favoriteCount;
	/**
	 * Index in sortedMarks and post time of the first qualifying unread item, or -1 until one is
	 * found; once set, computeFlags does not change them.
	 */
	private int firstPendingIndex;
	private int firstPendingId;

	/**
	 * Set when 100 unread rows have been counted, which also stops the database scan.
	 */
	private boolean limitReached;
	private int maxPosA;

	private int maxPosB;

	final ForumFragment outer;
	final int fromIndex;
	final int toIndex;
	final boolean pendingReplyOnly;
	final ForumFragment source;

	/**
	 * totalRows becomes fromIndex, the page start, and newIndex becomes toIndex, the row floor.
	 */
	MarksLoader(ForumFragment outer, boolean reloadPending, ForumFragment owner, int totalRows, int newIndex) {
		this.outer = outer;
		this.pendingReplyOnly = reloadPending;
		this.source = owner;
		this.fromIndex = totalRows;
		this.toIndex = newIndex;
		sortedMarks = new ArrayList();
		dbMarks = new ArrayList();
		loadedMessages = new ArrayList();
		extraMarks = new HashMap();
		loadedCount = 0;
		favoriteCount = 0;
		firstPendingIndex = -1;
		firstPendingId = -1;
		limitReached = false;
		fromCache = false;
		stateKey = "";
	}

	/**
	 * Rebuilds sortedMarks from a filtered visible list and a hidden list, which is sorted in
	 * place. When both have items, hidden items go first, visible items not already present are
	 * prepended in reverse so they keep their order, and everything is sorted again. Otherwise the
	 * lists are appended visible first, with no sort.
	 */
	private void mergeLists(ArrayList<ForumMsgItem> visibleList, ArrayList<ForumMsgItem> hiddenList) {

		// Returns without touching the lists while any ForumFragment instance is active; the same
		// check inside the loop can leave sortedMarks partly rebuilt.
		if (ForumFragment.activeInstances > 0) {
			return;
		}

		sortedMarks.clear();
		hasDuplicates = false;
		prependCount = 0;
		ArrayList<ForumMsgItem> merged = ForumFragment.filterItems(visibleList);

		boolean hiddenHasItems;
		if (hiddenList != null) {
			Collections.sort(hiddenList, new ForumFragment.SentFirstDateComparator());
			hiddenHasItems = hiddenList.size() > 0;
		} else {
			hiddenHasItems = false;
		}

		boolean visibleHasItems = (merged != null) && (merged.size() > 0);

		boolean sortRequired = false;

		if (hiddenHasItems && visibleHasItems) {
			sortRequired = true;
			SessionManager.IntPair.PairSet existingIds = new SessionManager.IntPair.PairSet();

			for (int i = 0; i < hiddenList.size(); i++) {
				if (ForumFragment.activeInstances > 0) {
					return;
				}
				ForumMsgItem currentItem = hiddenList.get(i);
				sortedMarks.add(currentItem);
				existingIds.addPair(currentItem.serverId, currentItem.msgNo);
			}

			// Example: with visible [a, b] and b also hidden, b sets hasDuplicates, a is
			// prepended, and prependCount ends at 1.
			for (int j = merged.size() - 1; j >= 0; j--) {
				ForumMsgItem currentItem = merged.get(j);
				if (existingIds.containsPair(currentItem.serverId, currentItem.msgNo)) {
					hasDuplicates = true;
				} else {
					sortedMarks.add(0, currentItem);
					prependCount++;
				}
			}
		} else {
			if (merged != null) {
				sortedMarks.addAll(merged);
				prependCount = merged.size();
			}
			if (hiddenList != null) {
				sortedMarks.addAll(hiddenList);
			}
		}

		if (sortRequired) {
			Collections.sort(sortedMarks, new ForumFragment.SentFirstDateComparator());
		}
	}

	/**
	 * Merges the lists, then walks sortedMarks once to set date headers, raise maxPosA and maxPosB
	 * from non-virtual items, and count unread items in loadedCount and unread reply items in
	 * favoriteCount.
	 */
	public void computeFlags() {

		mergeLists(loadedMessages, dbMarks);

		loadedCount = 0;
		favoriteCount = 0;
		int lastSortDate = -1;

		// An empty list leaves both counts at zero.
		if (sortedMarks == null || sortedMarks.size() == 0) {
			return;
		}

		for (int n = 0; n < sortedMarks.size(); n++) {

			ForumMsgItem i = sortedMarks.get(n);

			// The first item always shows a date; a later item shows one when its post time falls
			// on a different day from the item before it.
			boolean dateDiff = lastSortDate < 0 || !MessagesHistoryFragment.isSameDay(i.postTime, lastSortDate);

			lastSortDate = i.postTime;

			if (!i.virtual) {
				if (i.messageId > maxPosA) {
					maxPosA = i.messageId;
				}
				if (i.threadId > maxPosB) {
					maxPosB = i.threadId;
				}
			}

			i.showDate = dateDiff;

			if (i.isUnread()) {
				if (firstPendingIndex < 0) {
					// With pendingReplyOnly set, only an unread reply can be the first pending
					// item; otherwise any unread item can.
					if (pendingReplyOnly && i.isReplyItem() || !pendingReplyOnly) {
						firstPendingIndex = n;
						firstPendingId = i.postTime;
					}
				}
				loadedCount++;
				if (i.isReplyItem()) {
					favoriteCount++;
				}
			}
		}

	}

	@Override
	public void run() {

		// Copies the source fragment's state into this job's own lists and fields; the items in
		// the lists are shared with the fragment.
		owner = source;
		startIndex = fromIndex;
		minRows = toIndex;
		fromCache = pendingReplyOnly;

		chatId = source.elementId;
		threadId = source.elementType;
		groupId = source.rootSerId;
		typeId = source.rootNumId;

		maxPosA = source.firstVisiblePos;
		maxPosB = source.lastMessageIndex;

		filterEnabled = source.filterEnabled;

		if (source.shownMessages != null) {
			sortedMarks.addAll(source.shownMessages);
		}

		if (source.extraMessages != null) {
			dbMarks.addAll(source.extraMessages);
		}

		if (source.messages != null) {
			loadedMessages.addAll(source.messages);
		}

		if (source.messageCache != null) {
			extraMarks.putAll(source.messageCache);
		}

		loadedCount = source.loadedCount;
		favoriteCount = source.importantCount;
		hasDuplicates = source.hasMoreHistory;
		prependCount = source.hasMoreBottom;

		stateKey = source.getTagString();

		JobWorker.addWaitingKey(stateKey);

		try {

			addedCount = 0;
			// When the page start is below the row floor, nothing is queried and addedCount stays
			// 0, so the outer finally delivers nothing.
			if (fromIndex < toIndex) {
				return;
			}

			String sql = SqlQueries.ForumMessages
					.selectRecentPage(chatId, threadId, groupId, typeId, startIndex,
							-1);

			int rvsId = NClient.getRvsId();

			limitReached = false;
			Cursor c = null;

			try {

				c = DbHelper.queryRaw(sql);
				if (c != null && c.getCount() > 0 && c.moveToFirst()) {
					int favCount = 0;
					do {
						int serId = c.getInt(0);
						int numId = c.getInt(1);
						int forumId = c.getInt(2);
						int objectId = c.getInt(19);

						// With filtering on, a row is skipped when the service reports no partner
						// for its server and number ids.
						if (filterEnabled && ForumModule.serviceApi != null && !ForumModule.serviceApi.hasAnyPartner(serId, numId)) {
							continue;
						}

						int ym = c.getInt(3);
						int posA1 = c.getInt(4);
						int posA2 = c.getInt(5);
						int posB1 = c.getInt(6);
						int posB2 = c.getInt(7);
						int authorId = c.getInt(8);
						int posA = c.getInt(9);
						int sminut = c.getInt(10);
						int sminut2 = c.getInt(11);
						int theme = c.getInt(12);
						int anketa = c.getInt(13);
						String json = c.getString(14);
						String body = c.getString(15);
						int status = c.getInt(16);
						int ncoms = c.getInt(17);

						final boolean isOwn = authorId == rvsId;

						JsonUtils.MessageData msdata = new JsonUtils.MessageData();

						msdata.parse(authorId, 2, body);

						String text = msdata.getMessage();

						JsonUtils.RepostInfo repostObj = null;
						if (msdata.repostFields != null) {
							repostObj = new JsonUtils.RepostInfo(msdata.repostFields);
						}

						JsonUtils.OriginalPost postObj = null;
						if (msdata.newsFields != null) {
							postObj = new JsonUtils.OriginalPost(msdata.newsFields);
						}
						final String mediaId = msdata.materialId;
						final String postId = msdata.postId;
						final String postTyp = msdata.postType;

						// A row already in dbMarks is only counted if it is unread; a new row is
						// inserted at the front of dbMarks and added to addedCount.
						final ForumMsgItem ezi = ForumFragment.findMessage(dbMarks, forumId, serId, numId, mediaId);

						if (ezi != null) {
							if (ezi.isUnread()) {
								favCount++;
							}
						} else {
							// this is a new message
							ForumMsgItem msg = new ForumMsgItem(forumId, objectId, serId, numId, ym, posA1, posA2, posB1, posB2, authorId, posA, sminut, sminut2,
									theme, anketa, json, text, false, status, isOwn, ncoms, repostObj, postObj, mediaId, postId, postTyp);
							dbMarks.add(0, msg);
							addedCount++;
							if (msg.isUnread()) {
								favCount++;
							}
						}

						// Both position pairs are recorded in extraMarks, and only when the second
						// pair is positive.
						if (posB1 > 0 && posB2 > 0) {
							ForumFragment.addCount(serId, numId, posA1, posA2, extraMarks);
							ForumFragment.addCount(serId, numId, posB1, posB2, extraMarks);
						}

						// favCount counts unread rows, both existing and new; at 100 the scan
						// stops and limitReached is set.
						if (favCount >= 100) {
							limitReached = true;
							break;
						}

						// The row below the floor is still processed before the loop ends; for
						// example, with minRows 50, a row at 49 is added and then the scan stops.
						if (posA < minRows) {
							break;
						}

					} while (c.moveToNext());

				}

			} finally {

				// The cursor is closed on every path, including an exception while a row is
				// parsed.
				if (c != null) {
					c.close();
				}

			}

			AppLogger.logInfo("OFF", String.format("%s doInBg>after_load_from_db", toString()));

			// Merging and flag computation happen only when the page brought new rows.
			if (addedCount > 0) {

				computeFlags();

				AppLogger.logInfo("OFF", String.format("%s doInBg>after_sort", toString()));

			}

		} finally {

			// No state is delivered when no row was added, for example after the early return.
			if (addedCount > 0) {
				// a bare state is sent if the full one cannot be built
				ForumFragment.MessagePageState state = new ForumFragment.MessagePageState(chatId, threadId, stateKey);
				try {
					// If building the full state throws, the inner finally still dispatches the
					// bare state, and the exception then continues upward.
					state = new ForumFragment.MessagePageState(
							startIndex, chatId, threadId, groupId, typeId, maxPosA, maxPosB, 0, filterEnabled, sortedMarks,
							dbMarks, loadedMessages, extraMarks, hasDuplicates, prependCount, loadedCount,
									favoriteCount, addedCount, minRows, firstPendingIndex, firstPendingId, limitReached, fromCache, stateKey);
				} finally {
					BaseFragment fragment = owner;
					// When the owner's activity is gone, no state is delivered; only the bare code
					// 177 reaches outer.finishTask.
					if (fragment != null && BaseActivity.isActive(fragment.getMainActivity())) {
						Message msg = new Message();
						EventBus.fillMessage(msg, 177, 0, 0, state);
						BaseActivity.runOnUi(owner.getMainActivity(), new MessageDispatchTask(this, msg));
					} else {
						outer.finishTask(177);
					}
				}
			}

			AppLogger.logInfo("OFF", String.format("%s doInBg<", toString()));

		}

	}
}
