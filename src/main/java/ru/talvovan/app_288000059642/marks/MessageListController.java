/*
 * Builds a flat list from the local database: the edit history for one increment id, followed by
 * the current state of message (category, number). attachListView must be called first. It styles
 * the list, creates the adapter over the shared items list, picks the element to track, and runs
 * the first load. Later, handleMessage reloads when an update matches the tracked element, or on
 * every such update when no element is tracked. Each load builds a new list off to the side, then
 * swaps it into items on the UI thread.
 */
package ru.talvovan.app_288000059642.marks;

import android.database.Cursor;
import android.os.Message;
import android.widget.ListView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.adapters.ForumChangeAdapter;
import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.JsonUtils;

/** Shows the edited versions and the current state of one message (category, number)
 * as a flat list, loaded from the local database. */
public class MessageListController {
  private BaseActivity activity;
  private ListView listView;

  /**
   * threadId and ownerId are copied into every history item, and must both be non-negative to
   * track an element; category and number select the current message and form the title.
   */
  private int threadId, ownerId, category, number;

  // Element of (threadId, ownerId); update reports are matched against it.
  private Element pendingRequest = null;
  /**
   * Count of edited rows at the last full load; while it is 0 the skip check never applies, so an
   * empty history is re-queried on every load.
   */
  private int lastVersion = 0;

  /**
   * Shared with the adapter, and changed in loadMessages only on the UI thread after a load builds
   * its rows, or directly when no increment id is found.
   */
  private ArrayList<ForumMsgItem> items = new ArrayList<>();
  private ForumChangeAdapter adapter;

  /** @param groupId increment id of the edited messages; a negative value means it is
   * looked up from the database on load. */
  public MessageListController(BaseActivity activity, int threadId, int ownerId, int category, int number, int groupId) {
    this.activity = activity;
    this.threadId = threadId;
    this.ownerId = ownerId;
    this.category = category;
    this.number = number;
    this.groupId = groupId;
  }

  /**
   * Once resolved from the database it stays cached, so later loads skip the lookup.
   */
  private int groupId;

  private void setupListView() {
    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    listView.setScrollbarFadingEnabled(false);
    listView.setDivider(null);
    ListViewUtils.styleListView(listView, activity, true);

    // The adapter is created before loadMessages runs, so the first load can notify it.
    adapter = new ForumChangeAdapter(activity, items);
    listView.setAdapter(adapter);

    // With a negative id pendingRequest stays null, and handleMessage then reloads on every
    // matching update.
    if (threadId >= 0 && ownerId >= 0) {
      pendingRequest = Catalog.getElement(threadId, ownerId);
    }

    loadMessages();
  }

  private void loadMessages() {
    if (groupId < 0) {
      groupId = SqlQueries.ForumMessages.maxIncrementForMessage(category, number);
    }
    // No increment id exists for this message, so the list is emptied instead of queried.
    if (groupId < 0) {
      items.clear();
      if (adapter != null) adapter.notifyDataSetChanged();
      return;
    }
    ArrayList<ForumMsgItem> fidgetItems = new ArrayList<>();
    fidgetItems.addAll(items);

    // Skip reloading when the number of edited messages has not changed since the last load.
    int globalLog = groupId;
    int edited = SqlQueries.ForumEditedMessages.countByIncrementId(globalLog);
    // Example: lastVersion 3 and edited 3 returns without reading anything; edited 4 rebuilds both
    // sections. A change to the current state alone does not trigger a reload.
    if (lastVersion > 0 && lastVersion == edited) {
      return;
    }
    lastVersion = edited;
    fidgetItems.clear();

    // Each history item whose authorId equals this value gets its boolean flag set.
    int rvsId = NClient.getRvsId();

    String sql = SqlQueries.ForumEditedMessages.selectByIncrementId(globalLog);
    boolean first = true;
    Cursor cursor = null;
    try {
      cursor = DbHelper.queryRaw(sql);
      // Columns are read by position (0, 1, 2, 7, 8, 9, 10), so they must match the column order
      // of selectByIncrementId.
      if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) 
        do {
        int rootId=cursor.getInt(0);
        int id=cursor.getInt(1);
        int parentId=cursor.getInt(2);
        int authorId=cursor.getInt(7);
        int status=cursor.getInt(8);

        String header=cursor.getString(9);
        String data=cursor.getString(10);
        JsonUtils.MessageData messageData = new JsonUtils.MessageData();
        // The raw data string is replaced by the parsed message text; repost and original-post
        // info are built only when their parsed fields are present.
        messageData.parse(authorId, 2, data);
        data = messageData.getMessage();
        JsonUtils.RepostInfo repostInfo=messageData.repostFields!=null?new JsonUtils.RepostInfo(messageData.repostFields):null;
        JsonUtils.OriginalPost originalPostInfo=messageData.newsFields!=null?new JsonUtils.OriginalPost(messageData.newsFields):null;
        String materialId=messageData.materialId, postId=messageData.postId, postType=messageData.postType;
        fidgetItems.add(new ForumMsgItem(rootId, -1, id, parentId, threadId, 0, 0, 0, 0, authorId, status, 0, 0, 0, 0, header, data, false, ownerId, authorId == rvsId, 0, repostInfo, originalPostInfo, materialId, postId, postType));
      } while (cursor.moveToNext()) ;
    } finally {
      if (cursor != null) cursor.close();
    }

    // Ends up holding the last current-state row, or stays null if the query returned none.
    ForumMsgItem first2 = null;
    // Current state of the message
    sql = SqlQueries.ForumMessages.selectByMessage(category, number);
    cursor = null;
    try {
      cursor = DbHelper.queryRaw(sql);
      if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) do {
        // Positions 0 to 19 must match the column order of selectByMessage; the column 8 value is
        // both the first parse argument and the one compared with rvsId.
        int id = cursor.getInt(0), level2 = cursor.getInt(1), level1 = cursor.getInt(2), level = cursor.getInt(19);
        int serviceCode = cursor.getInt(3), caseType = cursor.getInt(4), statusCode = cursor.getInt(5), flags = cursor.getInt(6);
        int someTime = cursor.getInt(7), msgDate=cursor.getInt(8);
        int c0=cursor.getInt(9), c1=cursor.getInt(10), c2=cursor.getInt(11), c3=cursor.getInt(12), c4=cursor.getInt(13);
        String header = cursor.getString(14), data = cursor.getString(15);
        int iconId = cursor.getInt(16), status=cursor.getInt(17);
        JsonUtils.MessageData messageData = new JsonUtils.MessageData();
        messageData.parse(msgDate, 2, data);
        data = messageData.getMessage();
        JsonUtils.RepostInfo repostInfo=messageData.repostFields!=null?new JsonUtils.RepostInfo(messageData.repostFields):null;
        JsonUtils.OriginalPost originalPostInfo=messageData.newsFields!=null?new JsonUtils.OriginalPost(messageData.newsFields):null;
        String materialId=messageData.materialId, postId=messageData.postId, postType=messageData.postType;
        first2 = new ForumMsgItem(level1, level, id, level2, serviceCode, caseType, statusCode, flags, someTime, msgDate,
            c0, c1, c2, c3, c4, header, data, false, iconId, msgDate == rvsId, status, repostInfo, originalPostInfo, materialId, postId, postType);
        fidgetItems.add(first2);
      } while (cursor.moveToNext()) ;
    } finally {
      if (cursor != null) cursor.close();
    }

    if (adapter != null)
      adapter.showLastDivider = first2 == null ? false : first;

    final ArrayList<ForumMsgItem> newItems = fidgetItems;
    // The new list replaces items in one step on the UI thread, followed by the adapter
    // notification.
    BaseActivity.runOnUi(activity, new Runnable() {
      @Override
      public void run() {
        items.clear();
        items.addAll(newItems);
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    });
  }

  /** @return true if this message was consumed */
  public boolean handleMessage(Message msg) {
    boolean processed = false;

    // Only messages with what 3 and arg1 9 are treated as update reports; all others are ignored.
    if (msg.what == 3 && msg.arg1 == 9) {
      // Reload on every update when no element is tracked, otherwise only on updates for it
      boolean newReports = pendingRequest == null || (msg.obj != null && Element.containsValue(msg.obj, pendingRequest));

      if (newReports) {
        loadMessages();
      }
    }

    // Never set to true, so this returns false even after a reload.
    return processed;
  }

  public String getTitle() {
    // Categories 1 to 4 become the letters A to D, and any other category is written as its
    // number: category 2 with number 15 gives "Сообщение №B15", and category 7 with number 3 gives
    // "Сообщение №73".
    StringBuilder sb = new StringBuilder("Сообщение №");
    switch (category) {
      case 1: sb.append("A"); break;
      case 2: sb.append("B"); break;
      case 3: sb.append("C"); break;
      case 4: sb.append("D"); break;
      default: sb.append(String.valueOf(category));
    }
    sb.append(String.valueOf(number));
    return sb.toString();
  }

  public void attachListView(ListView listView) {
    // Setup and the first load happen only here, so nothing is shown until a view is attached.
    this.listView = listView;
    setupListView();
  }

}
