/*
 * Builds the message list for a forum screen off the UI thread and hands the result back to the
 * fragment's activity. run() first copies settings and the current messages from the source
 * fragment into private fields. It then reads rows from the local database into items and calls
 * computeIndices(), which merges them with the fragment's existing items through mergeLists() and
 * picks the scroll target. Next it loads pinned and favorite messages. The outer finally block
 * packs every list and index into a ForumFragment.ChatState and posts it to the activity as event
 * 174, or calls finishTask(174) when the activity is not active. The JobWorker waiting key is
 * added before the work and removed at the end.
 */
package ru.talvovan.app_288000059642;

import android.database.Cursor;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.adapters.PinnedForumAdapter;
import ru.talvovan.app_288000059642.adapters.PinnedMessageAdapter;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.PartnerObject;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries.ForumMessages;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.JobWorker;
import ru.talvovan.app_288000059642.utils.JsonUtils;

class ListLoader implements Runnable {
	/**
	 * Filled at the start of run() from the final constructor fields below, so these three hold
	 * nothing until run() begins.
	 */
	ForumFragment fragment;
	boolean replaceExisting;
	Runnable onDone;
	
	/**
	 * Copied from the fragment in run() and passed unchanged to every ForumMessages and adapter
	 * query.
	 */
	private int listType;
	private int categoryId;
	private int levelMin;
	private int levelMax;
	private boolean checkVisible;
	private int minKey;
	/**
	 * Seeded from the fragment, overwritten by database maxima in run(), then raised in
	 * computeIndices() to the largest messageId and threadId of non-virtual items.
	 */
	private int maxTop;
	private int maxSecond;
	/**
	 * Server id and number of the message to focus; computeIndices() resets both to -1 once that
	 * message is found, so ChatState then receives -1.
	 */
	private int focusA;
	private int focusB;
	private boolean hasFocus;
	private boolean keepScroll;
	
	/**
	 * Rows read from the database in run().
	 */
	private ArrayList<ForumMsgItem> loadedItems = new ArrayList<>();
	/**
	 * The fragment's current messages.
	 */
	private ArrayList<ForumMsgItem> pendingItems = new ArrayList<>();
	/**
	 * The merged result of pendingItems and loadedItems.
	 */
	private ArrayList<ForumMsgItem> sortedItems = new ArrayList<>();
	private List<ForumMsgItem> pinnedItems = new ArrayList<>();
	private IntPair.PairSet pinnedKeys = new IntPair.PairSet();
	/**
	 * Largest positive values of pinned-row columns 22 and 18; -1 when no row has one.
	 */
	private int maxY = -1;
	private int maxX = -1;
	private List<ForumMsgItem> favoriteItems = new ArrayList<>();
	private IntPair.PairSet favoriteKeys = new IntPair.PairSet();
	private int itemCount = 0;
	private int replyCount = 0;
	private boolean dirty = false;
	/**
	 * Indices into sortedItems, -1 when not found; at the end of run() the first non-negative one,
	 * in the order selected, focus, first unread, becomes the scroll target.
	 */
	private int selectedIndex = -1;
	private int firstVisibleIndex = -1;
	private int focusIndex = -1;
	private boolean hasDuplicates = false;
	private int headCount = 0;
	private ForumFragment.ScrollPosition position = null;
	/**
	 * Filled by ForumFragment.addCount for every row that has a positive root id and number.
	 */
	private HashMap<IntPair, IntPair.PairSet> positionMap = new HashMap<>();
	private String tag = "";
	/**
	 * True when the fragment is marked visible; then no saved position is used and pinned and
	 * favorite loading is skipped.
	 */
	private boolean skipFavorities = false;
	private IntPair anchorKey = null;
	/**
	 * Captured at construction; run() copies them into the mutable fields above.
	 */
	final ForumFragment outer;
	final ForumFragment sourceFragment;
	final boolean replaceFlag;
	final Runnable doneCallback;
	final boolean keepScrollFlag;
	final boolean focusFlag;

	ListLoader(ForumFragment outerFragment, ForumFragment source, boolean replace, Runnable done, boolean keepScrollPosition, boolean focusMessage) {
		outer = outerFragment;
		sourceFragment = source;
		replaceFlag = replace;
		doneCallback = done;
		keepScrollFlag = keepScrollPosition;
		focusFlag = focusMessage;
	}

	/**
	 * Walks the recent-id query from its last row toward its first. It returns false on the first
	 * row whose column 2 exceeds minDate. It returns true once a smaller value, or the saved pair
	 * with an equal value, is met. Example: with minDate 500 and rows from the end 480, 530 it
	 * returns true; with 520 first it returns false. No saved position, minDate <= 0 or an empty
	 * cursor also give false.
	 */
	private boolean checkLastPosition() {
		AppLogger.logInfo("OFFR", String.format("%s lastpos>", toString()));
		try {
		if ( !hasPosition() )
			return false;		
		int serId = position.serId;
		int numId = position.numId;
		int minDate = ForumMessages.selectMinDateExcludingRoot(serId,
				numId, listType, categoryId, levelMin, levelMax);
		if (minDate <= 0) 
			return false;
		String sql = ForumMessages.selectRecentIds(listType, categoryId, levelMin, levelMax, 100);
		Cursor cursor = null;
		try {
			boolean flag = false;
			cursor = DbHelper.queryRaw(sql);
			// flag is tested at the top of the next pass, so a hit ends the walk one step later
			// without reading another row's values.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToLast()) {
				do {
					if (flag)
						break;
					int ser = cursor.getInt(0);
					int num = cursor.getInt(1);
					int date = cursor.getInt(2);
					if (date > minDate) 
						break;
					if (date < minDate)
						flag = true;
					else if (ser == serId && num == numId)
						flag = true;
				} while (cursor.moveToPrevious());
			}
			return flag;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		}
		finally {
			AppLogger.logInfo("OFFR", String.format("%s lastpos<", toString()));
		}
	}

	/**
	 * A position counts only when both ids are zero or more.
	 */
	private boolean hasPosition() {
		if (position == null)
			return false;
		return position.serId >= 0 && position.numId >= 0;
	}

	private boolean isFocused(int ser, int num) {
		return hasFocus && focusA == ser && focusB == num;
	}

	private boolean isAtPosition(int ser, int num) {
		return hasPosition()
				&& position.serId == ser
				&& position.numId == num;
	}

	/**
	 * Sorts b in place by date and filters a. When both are non-empty, the items of a whose key is
	 * absent from b are inserted at the front, keeping their order because the loop runs
	 * backwards. headCount counts them, any overlap sets hasDuplicates, and the whole list is
	 * re-sorted. Example: b (1,5),(1,6) and a (1,4),(1,5) give headCount 1 and hasDuplicates true.
	 * Otherwise the two lists are simply concatenated, filtered a first, without sorting.
	 */
	private void mergeLists(ArrayList<ForumMsgItem> a, ArrayList<ForumMsgItem> b) {
		sortedItems.clear();
		boolean needSort = false;
		hasDuplicates = false;
		headCount = 0;
		
		ArrayList<ForumMsgItem> flist = ForumFragment.filterItems(a);
		boolean isDatabaseList = false;
		if (b != null) 
			Collections.sort(b, new ForumFragment.MessageDateComparator());
		boolean hasParams = b != null && b.size() > 0;
		if (hasParams && flist != null && flist.size() > 0) 
			isDatabaseList = true;
		if (isDatabaseList) {
			IntPair.PairSet database = new IntPair.PairSet();
			for (int i = 0; i < b.size(); i++) {
				ForumMsgItem item = b.get(i);
				sortedItems.add(item);
				database.addPair(item.serverId, item.msgNo);
			}
			for ( int i = flist.size() -1; i >= 0; i-- ) {
				ForumMsgItem item = flist.get(i);
				if (database.containsPair(item.serverId, item.msgNo)) 
					hasDuplicates = true;
				else {
					sortedItems.add(0, item);
					headCount++;
				}
			}
			needSort = true;
		}
		else {
			if (flist != null) {
				sortedItems.addAll(flist);
				headCount = flist.size();
			}
			if (b != null)
				sortedItems.addAll(b);
		}
		if (needSort) 
			Collections.sort(sortedItems, new ForumFragment.MessageDateComparator());
	}

	/**
	 * Builds one item per key accepted by ForumModule.isFavorite. Cursor column positions must
	 * match the layout read in run(). When another fragment instance is active the loop returns at
	 * once, keeping the rows read so far and skipping the removal pass; the finally block still
	 * closes the cursor.
	 */
	private void loadFavorities() {
		favoriteItems.clear();
		favoriteKeys.clear();
		String sql = PinnedMessageAdapter.buildMessagesQuery(categoryId, listType);
		if (sql == null || sql.length() == 0)
			return;
		StringBuilder builder = new StringBuilder();

		HashSet<IntPair> setRemove = new IntPair.PairSet();
		Cursor cursor = null;
		try {
			cursor = DbHelper.queryRaw(sql);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					if ( ForumFragment.activeInstances > 0 )
						return;
					int ser = cursor.getInt(0);
					int num = cursor.getInt(1);
					int directionsMask = cursor.getInt(9);
					int flags = cursor.getInt(10);
					IntPair key = new IntPair(ser, num);
					boolean relevant = ForumModule.isFavorite(categoryId,
							listType, ser, num);
					if (relevant) {
						if (!favoriteKeys.contains(key)) {
							int date = cursor.getInt(2);
							int op = cursor.getInt(19);
							int repeatTo = cursor.getInt(8);
							String header = cursor.getString(15);
							
							JsonUtils.MessageData msgData = new JsonUtils.MessageData();
							msgData.parse(repeatTo, 2, header);
							String message = msgData.getMessage();
							JsonUtils.RepostInfo repostInfo = null;
							if ( msgData.repostFields != null)
								repostInfo = new JsonUtils.RepostInfo(msgData.repostFields);
							JsonUtils.OriginalPost originalPost = null;
							if ( msgData.newsFields != null)
								originalPost = new JsonUtils.OriginalPost(msgData.newsFields);
							
							String materialId = msgData.materialId;
							String postId = msgData.postId;
							String postType = msgData.postType;
							
							ForumMsgItem msg = new ForumMsgItem(
									date, op, ser, num, listType, -1, -1, -1,
									-1, repeatTo, directionsMask, flags, 0, 0, 0, "", message, false,
									categoryId, false, -1, repostInfo, originalPost,  materialId, postId, postType);
							favoriteItems.add(msg);
							favoriteKeys.add(key);
							builder.append(String.format("%d:%d|", ser, num));
						}
					} else if (favoriteKeys.contains(key))
						setRemove.add(key);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		for (IntPair pair : setRemove) {
			if (pair != null)
				PinnedMessageAdapter.removeMessage(favoriteItems, pair.x, pair.y);
		}
	}

	/**
	 * Resets the pinned lists and the two maxima, then reads every row from the pinned query.
	 */
	private void loadPinned() {
		pinnedItems.clear();
		pinnedKeys.clear();
		maxY = -1;
		maxX = -1;
		String query = PinnedForumAdapter
				.buildPinnedQuery(false, categoryId, listType, -1, -1);
		if (query == null || query.length() == 0) 
			return;
		StringBuilder builder = new StringBuilder();
		Cursor cursor = null;
		try {
			cursor = DbHelper.queryRaw(query);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					int ser = cursor.getInt(0);
					int num = cursor.getInt(1);
					int date = cursor.getInt(2);
					int op = cursor.getInt(19);
					int repeatTo = cursor.getInt(8);
					String header = cursor.getString(15);
					
					JsonUtils.MessageData msgData = new JsonUtils.MessageData();
					msgData.parse(repeatTo, 2, header);
					String message = msgData.getMessage();
					JsonUtils.RepostInfo repostInfo = null;
					if ( msgData.repostFields != null)
						repostInfo = new JsonUtils.RepostInfo(msgData.repostFields);
					JsonUtils.OriginalPost originalPost = null;
					if ( msgData.newsFields != null)
						originalPost = new JsonUtils.OriginalPost(msgData.newsFields);
					
					String materialId = msgData.materialId;
					String postId = msgData.postId;
					String postType = msgData.postType;
					
					int fsTop = cursor.getInt(17);
					int fsBottom = cursor.getInt(18);
					int fsRight = cursor.getInt(21);
					int fsLeft = cursor.getInt(22);
					// Of columns 22 and 18, the larger positive one chooses the test: column 18
					// larger needs column 17 positive, otherwise column 21 positive. With only one
					// of them positive, its partner decides. With neither, the row stays hidden.
					// Example: 18 = 7, 22 = 3, 17 = 0 hides the row.
					boolean show = false;
					if (fsLeft > 0 && fsBottom > 0) {
						if (fsBottom > fsLeft)
							show = fsTop > 0;
						else
							show = fsRight > 0;
					} else if (fsBottom > 0)
						show = fsTop > 0;
					else if (fsLeft > 0)
						show = fsRight > 0;
					if (fsBottom > 0 && (maxX < 0 || fsBottom > maxX))
						maxX = fsBottom;
					if (fsLeft > 0 && (maxY < 0 || fsLeft > maxY))
						maxY = fsLeft;
					if (show) {
						builder.append(String.format("%d:%d|", ser, num));
						IntPair key = new IntPair(ser, num);
						if (!pinnedKeys.contains(key)) {
							ForumMsgItem msg = new ForumMsgItem(date, op,
									ser, num, listType, -1, -1, -1, -1,
									repeatTo, -1, -1, 0, 0, 0, "",
									message, false, categoryId, false, -1, repostInfo, originalPost, materialId, postId, postType);
							pinnedItems.add(msg);
							pinnedKeys.add(key);
						}
					} else if (pinnedKeys.remove(new IntPair(ser, num)))
						PinnedForumAdapter.removeMessage(pinnedItems, ser,
								num);
				} while (cursor.moveToNext());
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Makes one pass over the merged list. It marks the first item of each day, counts unread
	 * items and unread replies, and records the first unread index. It also finds the saved
	 * position, matched by both positive ids or by a positive unauthId, and the focus message. An
	 * empty merge returns with counts at 0 and indices at -1.
	 */
	public void computeIndices() {
		mergeLists(pendingItems, loadedItems);
		itemCount = 0;
		replyCount = 0;
		firstVisibleIndex = -1;
		selectedIndex = -1;
		focusIndex = -1;
		if (sortedItems == null || sortedItems.size() == 0) 
			return;
		int targetSer = -1;
		int targetNum = -1;
		int targetUnauth = -1;
		if ( hasPosition() ) {
			targetSer = position.serId;
			targetNum = position.numId;
			targetUnauth = position.unauthId;
		}
		int prevDate = -1;
		for (int i = 0; i < sortedItems.size(); i++) {
			ForumMsgItem msg = sortedItems.get(i);
			boolean newDay = prevDate < 0 || !MessagesHistoryFragment.isSameDay(msg.postTime, prevDate);
			prevDate = msg.postTime;
			if (!msg.virtual) {
				if(msg.messageId > maxTop)
					maxTop = msg.messageId;
				if(msg.threadId > maxSecond)
					maxSecond = msg.threadId;
			}
			msg.showDate = newDay;
			if (msg.isUnread()) {	
				if (firstVisibleIndex < 0)
					firstVisibleIndex = i;
				itemCount++;
				if (msg.isReplyItem())
					replyCount++;
			}
			if (selectedIndex < 0 
					&& ( (targetSer > 0 && targetNum > 0) || (targetUnauth>0)) 
					&& (msg.serverId == targetSer
					&& msg.msgNo == targetNum
					|| msg.messageId == targetUnauth )) {
				// The selected item takes the saved expanded state, so the list can reopen it
				// expanded.
				if (hasPosition()) {
					msg.expandRequested = position.expanded > 0;
				}
				selectedIndex = i;
			}
			if (focusIndex < 0 && msg.serverId == focusA && msg.msgNo == focusB) {
				focusIndex = i;
				focusA = -1;
				focusB = -1;
			}
		}
	}

	@Override
	public void run() {
		// The fragment's state is copied up front, so later steps read only these fields.
		fragment = sourceFragment;
		replaceExisting = replaceFlag;
		onDone = doneCallback;
		listType = fragment.elementId;
		categoryId = fragment.elementType;
		levelMin = fragment.rootSerId;
		levelMax = fragment.rootNumId;
		checkVisible = fragment.filterEnabled;
		minKey = fragment.firstUnreadPos;
		maxTop = fragment.firstVisiblePos;
		maxSecond = fragment.lastMessageIndex;
		focusA = fragment.msgSerId;
		focusB = fragment.msgNumId;
		if (fragment.messages != null)
			pendingItems.addAll(fragment.messages);
		keepScroll = keepScrollFlag;
		hasFocus = focusFlag;
		// A marked-visible fragment ignores any saved scroll position.
		if (fragment.isMarkedVisible)
			position = null;
		else
			position = fragment.loadScrollPosition();
		tag = fragment.getTagString();
		skipFavorities = fragment.isMarkedVisible;
		if (fragment.scrollToMsgFromMark)
			anchorKey = new IntPair(focusA, focusB);
		// Registered before any query; removed after ChatState is built, on success and on
		// failure.
		JobWorker.addWaitingKey(tag);
		System.currentTimeMillis();
		firstVisibleIndex = -1;
		selectedIndex = -1;
		focusIndex = -1;
		itemCount = 0;
		replyCount = 0;
		dirty = false;
		boolean scrollFixed = false;
		boolean belowRange = false;
		Cursor cursor = null;
		try {
		try {
			itemCount = 0;
			replyCount = 0;
			dirty = false;
			// A listType below -1 skips all loading; the finally block still posts a ChatState
			// with zero counts and target -1.
			if (listType < -1) {
				belowRange = true;
				return;
			}
			boolean focus = hasFocus;
			boolean scrolled = false;
			// scrolled decides whether the 40-row page limit must wait for the saved position.
			if (hasPosition())
				scrolled = checkLastPosition();
			int timeForecastReject = 0;
			String sql;
			// Type -1 keeps cursor order. Paged types insert each row at the front, reversing that
			// order, and enable the 40-row limit.
			if (listType == -1) {
				sql = ForumMessages.selectForumParamsJoin();
			} else {
				sql = ForumMessages.selectPage(listType, categoryId, levelMin,
						levelMax, -1);
				timeForecastReject = 1;
			}
			maxTop = ForumMessages.maxIncrementInForum(listType,
					categoryId, levelMin, levelMax);
			maxSecond = ForumMessages.maxOperationIncrement(listType,
					categoryId, levelMin, levelMax);
			
			firstVisibleIndex = -1;
			selectedIndex = -1;
			focusIndex = -1;
			// An item whose repeatToId equals this id gets true for that constructor argument.
			int rvsId = NClient.getRvsId();
			new LinkedHashMap<>();
			boolean focused = false;
			int msgCount = 0;
			boolean extraPass = false;
			cursor = DbHelper.queryRaw(sql);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					int serId = cursor.getInt(0);
					int numId = cursor.getInt(1);
					int messageDate = cursor.getInt(2);
					int operationKey = cursor.getInt(19);
					PartnerObject partners;
					// With filtering on, rows are skipped when the partner API exists and reports
					// no partner; skipped rows do not count toward msgCount.
					if (checkVisible 
							&& (partners = ForumModule.serviceApi) != null
							&& !partners.hasAnyPartner(serId, numId))
						continue;
					int itemListType = cursor.getInt(3);
					int parentId = cursor.getInt(4);
					int parentNumId = cursor.getInt(5);
					int rootId = cursor.getInt(6);
					int rootNumId = cursor.getInt(7);
					int repeatToId = cursor.getInt(8);
					int directionsMask = cursor.getInt(9);
					int flags = cursor.getInt(10);
					// Keeps outer.firstUnreadPos at the smallest column-10 value read, taking the
					// first row's value while it is negative; minKey was copied earlier and is
					// unaffected.
					if (outer.firstUnreadPos < 0)
						outer.firstUnreadPos = flags;
					else if (flags < outer.firstUnreadPos)
						outer.firstUnreadPos = flags;
					int level = cursor.getInt(11);
					int priority = cursor.getInt(12);
					// This local shadows the field: the row's value goes into the item, while the
					// field keeps the fragment's value for later queries.
					int categoryId = cursor.getInt(13);
					String messageType = cursor.getString(14);
					String header = cursor.getString(15);
					int materialNumId = cursor.getInt(16);
					int tick = cursor.getInt(17);
					
					JsonUtils.MessageData msgData = new JsonUtils.MessageData();
					msgData.parse(repeatToId, 2, header);
					String message = msgData.getMessage();
					JsonUtils.RepostInfo repostInfo = null;
					if ( msgData.repostFields != null)
						repostInfo = new JsonUtils.RepostInfo(msgData.repostFields);
					JsonUtils.OriginalPost originalPost = null;
					if ( msgData.newsFields != null)
						originalPost = new JsonUtils.OriginalPost(msgData.newsFields);
					
					String materialId = msgData.materialId;
					String postId = msgData.postId;
					String postType = msgData.postType;
					
					ForumMsgItem msg;
					msg = new ForumMsgItem(messageDate, operationKey, serId, numId, itemListType, parentId, parentNumId, rootId, rootNumId, 
							repeatToId, directionsMask, flags, level, priority, categoryId, messageType, message, false, materialNumId, 
							repeatToId == rvsId, tick, repostInfo, originalPost, materialId, postId, postType);
					if (rootId > 0 && rootNumId > 0) {
						ForumFragment.addCount(serId, numId, parentId, parentNumId, positionMap);
						ForumFragment.addCount(serId, numId, rootId, rootNumId, positionMap);
					}
					if (timeForecastReject != 0)
						loadedItems.add(0, msg);
					else
						loadedItems.add(msg);
					msgCount++;
					// Both checks latch: once true they stay true for the rest of the cursor.
					if (focus && !focused)
						focused = isFocused(serId, numId);
					if (scrolled && !scrollFixed)
						scrollFixed = isAtPosition(serId, numId);
					// A paged list stops after 40 rows unless the focused message or the
					// saved position still has to be reached (one extra row is allowed after it).
					if (timeForecastReject != 0 && msgCount >= 40) {
						// Example: a saved position found at row 45 sets scrollFixed and spends
						// extraPass there, so reading stops at row 46. If it was found before row
						// 40, reading stops at row 41.
						boolean keepLoading = focus && !focused;
						if (!keepLoading && scrolled) {
							if (!scrollFixed)
								keepLoading = true;
							else if (!extraPass) {
								keepLoading = true;
								extraPass = true;
							}
						}
						if (!keepLoading)
							break;
					}
				} while (cursor.moveToNext());
			}
			AppLogger.logInfo("OFFR", String.format("%s doInBg>after_load_from_db", toString()));
			// Must run after the cursor loop, because it merges loadedItems into sortedItems
			// before the pinned and favorite lists are read.
			computeIndices();
			AppLogger.logInfo("OFFR", String.format("%s doInBg>after_sort", toString()));
			if (!skipFavorities) {
				loadPinned();
				AppLogger.logInfo("OFFR", String.format("%s doInBg>after_load_pinned", toString()));
			}
			if (!skipFavorities) {
				loadFavorities();
				AppLogger.logInfo("OFFR", String.format("%s doInBg>after_load_favorite", toString()));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		} finally {
		ForumFragment.ChatState data;
		try {
			// Runs on normal completion, on the early return and after an exception, so partially
			// filled lists still reach the fragment before the exception propagates.
			if (belowRange) {
				data = new ForumFragment.ChatState(tag, categoryId, listType, pendingItems,
						loadedItems, positionMap, sortedItems, pinnedItems,
						pinnedKeys, maxY, maxX, favoriteItems, favoriteKeys,
						hasDuplicates, headCount, 0, 0, false,
						maxTop, maxSecond, 0, minKey, focusA, focusB,
						-1, keepScroll, replaceExisting, onDone, anchorKey);
			} else {
				// A found saved position overrides the mark anchor.
				if (selectedIndex >= 0)
					anchorKey = null;
				int targetIndex;
				if (selectedIndex >= 0)
					targetIndex = selectedIndex;
				else if (focusIndex >= 0)
					targetIndex = focusIndex;
				else if (firstVisibleIndex >= 0)
					targetIndex = firstVisibleIndex;
				else 
					targetIndex = -1;
				data = new ForumFragment.ChatState(tag, categoryId, listType, pendingItems,
						loadedItems, positionMap, sortedItems, pinnedItems,
						pinnedKeys, maxY, maxX, favoriteItems, favoriteKeys,
						hasDuplicates, headCount, itemCount, replyCount, dirty,
						maxTop, maxSecond, 0, minKey, focusA, focusB,
						targetIndex, keepScroll, replaceExisting, onDone, anchorKey);
			}
		} catch (Throwable e) {
			JobWorker.removeWaitingKey(tag);
			outer.finishTask(174);
			throw e;
		}
		JobWorker.removeWaitingKey(tag);
		// The result is delivered only while the fragment's activity is active; otherwise
		// finishTask(174) ends the task without it.
		if (fragment != null && BaseActivity.isActive(fragment.getMainActivity())) {
			Message msg = new Message();
			EventBus.fillMessage(msg, 174, 0, 0, data);
			BaseActivity.postToActivity(fragment.getMainActivity(), new ForwardListLoaderResult(this, msg));
		} else
			outer.finishTask(174);
		AppLogger.logInfo("OFFR", String.format("%s doInBg<", toString()));
		}
	}
	
}
