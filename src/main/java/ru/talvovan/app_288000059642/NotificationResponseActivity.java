/*
 * Routes a tapped notification, a list row or a push payload to the screen for its object, and
 * when no single target is given shows the pending notifications grouped by type. A notification
 * string "type:cat:id" or a bare type is parsed by processIntent or processNotification, and the
 * numbers go to processNotificationObject. That method builds a target Intent for each type and
 * either starts it or, for an existing mark, starts it for a result. Static fields shared by all
 * instances hold two last-shown screen keys, written through setLastInfo. These keys decide
 * whether a target is brought forward with SINGLE_TOP|CLEAR_TOP instead of being stacked. Other
 * static fields hold the live instance, which is finished when a target opens, and the processing
 * flag. The activity keeps its launch extras as pending values, replays them in onStart or
 * onResume, and otherwise rebuilds its lists from AppNotificationManager's active types.
 */
package ru.talvovan.app_288000059642;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.adapters.NotificationGroupsExpandableListAdapter;
import ru.talvovan.app_288000059642.adapters.NotificationResponseAdapter;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.Element.PositionKey;
import ru.talvovan.app_288000059642.catalog.Element.SettingsElement;
import ru.talvovan.app_288000059642.catalog.Element.TaskElement;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.NotificationsRepresentationController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.AppNotificationManager.NotificationGroup;
import ru.talvovan.app_288000059642.utils.BundleUtils;
import ru.talvovan.app_288000059642.utils.DeepLinkRouter;
import ru.talvovan.app_288000059642.utils.DeepLinkRouter.IntentElementInfo;
import ru.talvovan.app_288000059642.utils.DeepLinkRouter.IntentInfo;
import ru.talvovan.app_288000059642.utils.ListViewUtils;
import ru.talvovan.app_288000059642.utils.UrlRoutes;
import ru.talvovan.app_288000059642.utils.UrlRoutes.ParsedLink;

public class NotificationResponseActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Two independent slots for screen keys, written by setLastInfo with true or false; isLastInfo
	 * treats a match in either slot as the same screen.
	 */
	public static String lastInfoFirst;
	public static String lastInfoSecond;
	/**
	 * Set in onCreate and cleared in onDestroy; processNotificationObject finishes this instance
	 * when asked to close activities, then nulls it so it is not finished again.
	 */
	private static NotificationResponseActivity currentActivity;
	/**
	 * Concatenates both slots with null read as empty, so with only the second slot set to "x" the
	 * result is "x".
	 */
	static public String getLastInfo() {
		return StringUtils.valueOrDefault(lastInfoFirst, "") + StringUtils.valueOrDefault(lastInfoSecond, "");
	}
	/**
	 * A null or empty key never matches, even when a slot is also empty or null.
	 */
	static public boolean isLastInfo(String sLastInfo) {
		return (matchesLastInfo(sLastInfo, true) || matchesLastInfo(sLastInfo, false));
	}
	static public void setLastInfo(String sLastInfo, boolean bFirst) {
		if (bFirst) {
			lastInfoFirst = sLastInfo;
		} else {
			lastInfoSecond = sLastInfo;
		}
	}
	/**
	 * Logs both values, then compares with equals on the non-empty key, so a null saved slot
	 * simply fails to match.
	 */
	static public boolean matchesLastInfo(String sLastInfo, boolean bFirst) {
		String sLastInfoSaved = bFirst ? lastInfoFirst : lastInfoSecond;
		AppLogger.logInfo("NRA", String.format("last info check: last=\"%s\" now=\"%s\"", StringUtils.valueOrDefault(sLastInfoSaved, "(null)"), StringUtils.valueOrDefault(sLastInfo, "(null)")));
		if ((sLastInfo == null) || (sLastInfo.length() == 0)) {
			return false;
		} else {
			return sLastInfo.equals(sLastInfoSaved);
		}
	}
	static public boolean isAnyMainInfo() {
		return (isMainInfo(true) || isMainInfo(false));
	}
	/**
	 * A slot counts as a main key when it starts with "main:". The forums, messages-history and
	 * empty-URL targets use this to reuse the open main menu.
	 */
	static public boolean isMainInfo(boolean bFirst) {
		String sLastInfoSaved = bFirst ? lastInfoFirst : lastInfoSecond;
		if ((sLastInfoSaved == null) || (sLastInfoSaved.length() == 0)) {
			return false;
		} else {
			return sLastInfoSaved.startsWith("main:");
		}
	}
	/**
	 * Rows of the single-type ListView, shared with responseAdapter and replaced on the UI thread
	 * in refreshList just before notifyDataSetChanged.
	 */
	private List<Object> items = new ArrayList<Object>();
	private NotificationResponseAdapter responseAdapter;
	/**
	 * Active notification types shown as groups of the expandable list, shared with groupAdapter
	 * and replaced on the UI thread in refreshList.
	 */
	private List<Object> groups = new ArrayList<Object>();
	private NotificationGroupsExpandableListAdapter groupAdapter;
	private ListView listView; private ExpandableListView expandableListView;
	/**
	 * -1000000 means no pending type. Any other value counts as pending in onStart and
	 * refreshList, including the -1 set by message 60.
	 */
	private int pendingObjType;
	/**
	 * Set true by processNotificationObject once it passes the auth check, and cleared here in
	 * onCreate, onStart and onResume. While it is true, refreshList and message 60 leave the lists
	 * alone, so a navigation in flight is not followed by a list rebuild.
	 */
	static public boolean isProcessing;
	/**
	 * Both are reset at the start of each processIntent call. postponed is also set by
	 * processNotificationObject when that method is reached from refreshList.
	 */
	private static String lastProcessed;
	private static boolean postponed;
	/** The notification ("type:cat:id", or "" for a type alone) the last processIntent call handled; null when it handled none. */
	static public String getLastProcessed() {
		return lastProcessed;
	}
	/** True when the last handled notification opened its screen for a result to the host activity, which has to stay to receive it. */
	static public boolean isPostponed() {
		return postponed;
	}
	/**
	 * Reads the four npa_ extras, with the type defaulting to -1 and the notification to "". It
	 * dispatches only when there is a notification string or a non-negative type. For example,
	 * type 4 with no string opens the all-notifications list and records lastProcessed as "".
	 */
	static public boolean processIntent(Intent intent, BaseActivity currentActivity) {
		// Cleared first so that a false return, including for a null intent, leaves nothing from
		// an earlier call.
		lastProcessed = null;
		postponed = false;
		if (null == intent) {
			return false;
		}
		int nObjType = BundleUtils.getInt(intent, "npa_start_obj_type", -1);
		String sNotification = BundleUtils.getString(intent, "npa_start_notification", "");
		String sAdditionalData = BundleUtils.getString(intent, "npa_additional_data", null);
		PositionKey posElem = Element.parseKey(BundleUtils.getString(intent, "npa_element", ""));
		if (((sNotification != null) && (sNotification.length() > 0)) || (nObjType >= 0)) {
			boolean handled = processNotification(sNotification, nObjType, currentActivity, sAdditionalData, posElem);
			lastProcessed = handled ? StringUtils.valueOrDefault(sNotification, "") : null;
			return handled;
		} else {
			return false;
		}
	}
	/**
	 * Splits the string on ':' into type, category and id, each read by tok.nextInt with the
	 * current value as its default, then always asks to close this activity. For example,
	 * "1:-13:42" gives type 1, category -13 and id 42, which opens the chat for id 42 flagged
	 * from_push. An empty string with type 2 keeps id and category at -1 and opens the forums tab.
	 */
	static public boolean processNotification(String sNotification, int nObjType, BaseActivity bHostActivity, String sAdditionalData, PositionKey posKeyElem) {
		boolean bSuccess = false;
		// Nothing to do without a string or a non-negative type. onResume depends on this when it
		// replays an empty pending string with the -1000000 sentinel.
		if (((sNotification == null) || (sNotification.length() == 0)) && (nObjType < 0)) {
			return bSuccess;
		}
		AppLogger.logInfo("NRA", String.format("processNotificationObject for tag=\"%s\" type=%d", StringUtils.valueOrDefault(sNotification, "(null)"), nObjType));
		int nObjectId = -1; int nObjectCatId = -1;
		String sNewNotification = StringUtils.valueOrDefault(sNotification, "");
		if (sNewNotification.length() > 0) {
			StringUtils.Tokenizer tok = new StringUtils.Tokenizer(sNewNotification);
			nObjType = tok.nextInt(':', nObjType);
			nObjectCatId = tok.nextInt(':', nObjectCatId);
			nObjectId = tok.nextInt(':', nObjectId);
		} else if (nObjType >= 0) {
			
		} else {
			nObjType = -1;
		}
		// The raw string is passed on unchanged; the URL case 1013 reads its link from it.
		bSuccess = processNotificationObject(nObjectId, nObjectCatId, nObjType, true, bHostActivity, sNewNotification, sAdditionalData, posKeyElem);
		return bSuccess;
	}
	/**
	 * Builds the Intent for one target and starts it, returning true when something was started or
	 * the case counts as handled. A non-negative id selects a single object by nObjStartType (1
	 * messages, 2 forum, 3/7 reminder, 4 task notification, 5 app event, 8 periodic reminder),
	 * with nObjTypeOrCatId as its category. A negative id with a non-negative type opens the list
	 * for that type instead. A negative or unknown type, or a server auth failure, returns false.
	 */
	static public boolean processNotificationObject(int nObjId, int nObjTypeOrCatId, int nObjStartType, boolean bCloseActivities, BaseActivity bHostActivity, String sNewNotificationToSaveLastInfo, String sAdditionalData, PositionKey posKeyElem) {
		boolean bSuccess = false;
		if (SessionManager.isAuthFailedByServer()) {
			return bSuccess;
		}

		// Left true on return; the lifecycle callbacks reset it.
		isProcessing = true;
		String sProcessNotification = String.format("processNotificationObject for id=%d cat_id=%d type=%d last=%s", nObjId, nObjTypeOrCatId, nObjStartType, String.valueOf(bCloseActivities));
		AppLogger.logInfo("NRA", sProcessNotification);
		AppLogger.writeServiceLog("NRA:"+sProcessNotification);
		Context appContext;
		// Without a host the application context is used. Every target started from it then gets
		// FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from a
		// non-activity context.
		boolean bNoHostActivity = false;
		if (null == bHostActivity) {
			appContext = ApplicationCustom.getAppContext();
			bNoHostActivity = true;
		} else {
			appContext = bHostActivity;
		}
		if ((nObjId >= 0) && (nObjStartType >= 0)) {
			AppNotificationManager.refreshLastEventDate(nObjStartType, "click notification1");

			Intent startIntent = null;
			String sTargetLastInfo = "";
			String sStartTag = null;
			// Cases that break must leave startIntent non-null and sStartTag set for the shared
			// start after the switch; cases that start their own activity or give up return
			// directly.
			switch (nObjStartType) {
			case 1:{
				AppLogger.logInfo("NRA", "processNotificationObject messages for "+String.valueOf(nObjId));
				startIntent = new Intent(appContext, OtherUserActivity.class);
				BundleUtils.putString(startIntent, "bundle_param_element", Element.formatPair(2, nObjId));
				BundleUtils.putString(startIntent, "user_activity", StringUtils.getResourceString(appContext, R.string.action_messages_with_user));
				BundleUtils.putBoolean(startIntent, "need_to_scroll_to_first_unread", true);
				// A category of -13 adds from_push; in this case the category plays no other part.
				if (nObjTypeOrCatId==-13) {
					BundleUtils.putBoolean(startIntent, "from_push", true);
				}
				if (bNoHostActivity) {
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					// When the target key equals one of the last-shown slots, SINGLE_TOP|CLEAR_TOP
					// brings that screen back instead of opening a second copy. setFlags replaces
					// any earlier flags, and the same pattern repeats in every case below.
					sTargetLastInfo = ChatFragment.getLastInfoKey(nObjId);
					if (isLastInfo(sTargetLastInfo)) {
						AppLogger.logInfo("NRA", String.format("processNotificationObject messages for %d lastInfo=%s", nObjId, sTargetLastInfo));
						startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				}
				// Finishes the chooser instance, which may be the host itself, and drops the
				// static reference.
				if (bCloseActivities && (null != currentActivity)) {
					currentActivity.finish(); currentActivity = null;
				}
				sStartTag = "nra:one_user_msg";
				break;
			}
			case 2:{
				AppLogger.logInfo("NRA", String.format("processNotificationObject important messages in forum_id=%d forum_cat_id=%d", nObjId, nObjTypeOrCatId));
				int nForumMessageId = -1; int nForumMessageServerId = -1;
				Cursor cursor = null;
				try {
					// Column 0 of the first row is the message's server id and column 1 its local
					// id. Both stay -1 when no row comes back and are passed to the forum intent
					// as they are.
					SqlQueries.Query sQuery = SqlQueries.ForumMessages.selectImportant(nObjId, nObjTypeOrCatId);
					cursor = DbHelper.queryRaw(sQuery);
					if ((cursor != null) && (cursor.moveToFirst())) {
						nForumMessageServerId = cursor.getInt(0);
						nForumMessageId = cursor.getInt(1);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				startIntent = BaseActivity.createForumIntent(appContext, nObjId, nObjTypeOrCatId, false, "", nForumMessageServerId, nForumMessageId);
				if (null != startIntent) {
					BundleUtils.putInt(startIntent, "forum_msg_ser_id", nForumMessageServerId);
					BundleUtils.putInt(startIntent, "forum_msg_num_id", nForumMessageId);
					if (bNoHostActivity) {
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else {
						sTargetLastInfo = ForumFragment.getForumKey(nObjTypeOrCatId, nObjId);
						if (isLastInfo(sTargetLastInfo)) {
							AppLogger.logInfo("NRA", String.format("processNotificationObject important messages in forum_id=%d forum_cat_id=%d lastInfo=%s", nObjId, nObjTypeOrCatId, sTargetLastInfo));
							startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						}
					}
					if (bCloseActivities && (null != currentActivity)) {
						currentActivity.finish(); currentActivity = null;
					}
				} else {
					// A null forum intent still reports success, so processIntent records it as
					// handled and no other screen is started.
					return true;
				}
				sStartTag = "nra:one_forum";
				break;
			}
			case 3:
			case 7:{
				boolean bOpenLocalReminders = false;
				// A category of -10 means the id is a note, opened in OneNoteActivity. Any other
				// category is looked up among the mark reminders.
				if (nObjTypeOrCatId != -10) {
					AppLogger.logInfo("NRA", String.format("processNotificationObject reminders for %d:%d", nObjTypeOrCatId, nObjId));
					int nSerId = -1; int nNumId = -1;
					int nIncrementId = -1; int nFlags = -1; int nReminder = -1; int nFolder = 0xFFFFFFFF; 
					String sPeriodicReminder = ""; String sText = ""; int nDateModify = -1;
					Cursor cursor = null;
					try {
						String sQuery = SqlQueries.Marks.selectReminders();
						cursor = DbHelper.queryRaw(sQuery);
						// Walks the reminder rows until column 5 equals the id and column 4 equals
						// the category; the break on a match keeps that row's values. For example,
						// id 42 in category 2 with rows (2,17) and (2,42) stops at the second row.
						// nIncrementId stays -1 when the cursor is empty or no row matches.
						if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
							boolean bFound = false;
							while (!bFound) {
								nSerId = cursor.getInt(0); nNumId = cursor.getInt(1);
								int nCatId = cursor.getInt(4); int nTempId = cursor.getInt(5);
								bFound = (nTempId == nObjId) && (nCatId == nObjTypeOrCatId);
								if (!bFound) {
									nIncrementId = -1;
								} else {
									nIncrementId = cursor.getInt(2);
									nFlags = cursor.getInt(11);
									nReminder = cursor.getInt(12);
									nDateModify = cursor.getInt(8);
									sText = cursor.getString(13);
									sPeriodicReminder = MarkManager.getMarkPeriod(nSerId, nNumId);
									nFolder =  cursor.getInt(14);
								}
								if (bFound || !cursor.moveToNext()) {
									break;
								}
							}
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					// A matched reminder opens its mark editor with every stored mark field.
					// Otherwise the element's marks list opens with marks_try_open_reminder set:
					// OtherUserActivity for category 2, OneElementActivity for any other category.
					if (nIncrementId >= 0) {
						startIntent = new Intent(appContext, MarkEditActivity.class);
						BundleUtils.putString(startIntent, "bundle_param_element", Element.formatPair(nObjTypeOrCatId, nObjId));
						BundleUtils.putInt(startIntent, "mark_ser_id", nSerId);
						BundleUtils.putInt(startIntent, "mark_num_id", nNumId);
						BundleUtils.putInt(startIntent, "mark_increment_id", nIncrementId);
						BundleUtils.putInt(startIntent, "mark_flag",nFlags);
						BundleUtils.putInt(startIntent, "mark_reminder", nReminder);
						BundleUtils.putString(startIntent, "mark_periodic_reminder", StringUtils.valueOrDefault(sPeriodicReminder, ""));
						BundleUtils.putInt(startIntent, "mark_date_modify", nDateModify);
						BundleUtils.putString(startIntent, "mark_text", sText);
						BundleUtils.putInt(startIntent, "mark_folder_id", nFolder);
						sTargetLastInfo = MarkEditActivity.formatMarkKey(nIncrementId);
						bOpenLocalReminders = true;
					} else {
						if (nObjTypeOrCatId == 2) {
							startIntent = new Intent(appContext, OtherUserActivity.class);
							BundleUtils.putString(startIntent, "user_activity", StringUtils.getResourceString(appContext, R.string.action_marks_with_user));
							sTargetLastInfo = OtherUserMarksFragment.formatMarksKey(2, nObjId);
						} else {
							startIntent = new Intent(appContext, OneElementActivity.class);
							BundleUtils.putString(startIntent, "one_element_start_fragment", StringUtils.getResourceString(appContext, R.string.action_element_marks));
							sTargetLastInfo = OneElementMarksFragment.marksKey(nObjTypeOrCatId, nObjId);
						}
						BundleUtils.putString(startIntent, "bundle_param_element", Element.formatPair(nObjTypeOrCatId, nObjId));
						BundleUtils.putBoolean(startIntent, "marks_try_open_reminder", true);
					}
				} else {
					AppLogger.logInfo("NRA", String.format("processNotificationObject reminders for note_id=%d", nObjId));
					startIntent = new Intent(appContext, OneNoteActivity.class);
					BundleUtils.putInt(startIntent, "note_id", nObjId);
					sTargetLastInfo =  OneNoteActivity.noteKey(nObjId);
				}
				if (bNoHostActivity) {
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if (isLastInfo(sTargetLastInfo)) {
					AppLogger.logInfo("NRA", String.format("processNotificationObject reminders for %d:%d lastInfo=%s", nObjTypeOrCatId, nObjId, sTargetLastInfo));
					startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				if (bCloseActivities && (null != currentActivity)) {
					currentActivity.finish(); currentActivity = null;
				}
				// With a host, the editor for an existing reminder is started for a result with
				// request code 3113, and postponed is set. Without a host it falls through to the
				// plain start with NEW_TASK.
				if (bOpenLocalReminders && (null != bHostActivity)) {
					BaseActivity.startActivityForResultTagged(bHostActivity, startIntent, 3113, "nra:one_reminder");
					postponed = true;
					return true;
				}
				sStartTag = "nra:one_reminder";
				break;
			}
			case 4:{
				AppLogger.logInfo("NRA", String.format("processNotificationObject talvovan notification for id=%d cat_id=%d", nObjId, nObjTypeOrCatId));
				String sType = null;
				String sTargetLastInfoWithType = null;
				// Only a catalog entry with status 0 opens. Its flags pick the tab name in order:
				// important first, then needs-answer, otherwise all. The tab index for that name
				// gives the reuse key. A missing element or a non-zero status returns false.
				TaskElement elem = (TaskElement)Catalog.findElement(nObjId, nObjTypeOrCatId);
				if ((null != elem) && (elem.status == 0)) {
					startIntent = new Intent(appContext, TalvovanNotificationsActivity.class);
					BundleUtils.putInt(startIntent, "talvovan_notification_id", nObjId);
					if (elem.important) sType = "Важные";
					else {
						if (elem.needAnswer) sType = "Нужен ответ";
						else sType = "Все";
					}
					BundleUtils.putString(startIntent, "talvovan_notification_type", sType);
					sTargetLastInfoWithType = NotificationsTabFragment.tagForMode(NotificationsRepresentationController.getTabIndex(sType));
				}
				if (null != startIntent) {
					if (bNoHostActivity) {
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else if (isLastInfo(sTargetLastInfoWithType)) {
						AppLogger.logInfo("NRA", String.format("processNotificationObject talvovan notification for id=%d cat_id=%d lastInfo=%s", nObjId, nObjTypeOrCatId, sTargetLastInfoWithType));
						startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					if (bCloseActivities && (null != currentActivity)) {
						currentActivity.finish(); currentActivity = null;
					}
					// This case starts its intent itself and returns, instead of using the shared
					// start after the switch.
					startActivityTagged(appContext, startIntent, "nra:one_talvovan_notif");
					return true;
				}
				return false;
			}
			case 5: {
				SettingsElement elem = (SettingsElement)Catalog.findElement(nObjId, nObjTypeOrCatId);
				// Only a settings element of type BIM_VERSION maps to a screen, the About screen;
				// any other result returns false.
				if ((null != elem) && (elem.settingsType.equals("BIM_VERSION"))) {
					startIntent = new Intent(appContext, AboutApplicationActivity.class);
				}
				if (null != startIntent) {
					if (bNoHostActivity) {
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else  {
						sTargetLastInfo = AboutApplicationActivity.getLastInfoKey();
						if (isLastInfo(sTargetLastInfo)) {
							AppLogger.logInfo("NRA", String.format("processNotificationObject talvovan notification for id=%d cat_id=%d lastInfo=%s", nObjId, nObjTypeOrCatId, sTargetLastInfo));
							startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						}
					}
					if (bCloseActivities && (null != currentActivity)) {
						currentActivity.finish(); currentActivity = null;
					}
					sStartTag = "nra:app_event";
					break;
				} else {
					return false;
				}
			}
			case 8: {
				int markIncrementId = -1; int markSerId = -1; int markNumId = -1;
				int markDateModify = -1; int markFolderId = -1; int markFlags = -1;
				int markReminder = -1;  String markText = "";
				boolean markExists = false; String markPeriodic = "";
				Cursor cursor = null;
				try {
					// Takes the first mark stored for the element (category, id) with no scan. The
					// column layout is the same as in case 3: 2 increment id, 8 modify date, 11
					// flags, 12 reminder, 13 text, 14 folder.
					SqlQueries.Query sQuery = SqlQueries.Marks.selectByElement(nObjTypeOrCatId, nObjId);
					cursor = DbHelper.queryRaw(sQuery);
					if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst())) {
						markSerId = cursor.getInt(0); markNumId = cursor.getInt(1);
						cursor.getInt(4); cursor.getInt(5);
						markExists = true;
						markIncrementId = cursor.getInt(2);
						markFlags = cursor.getInt(11);
						markReminder = cursor.getInt(12);
						markDateModify = cursor.getInt(8);
						markText = cursor.getString(13);
						markPeriodic = MarkManager.getMarkPeriod(markSerId, markNumId);
						markFolderId =  cursor.getInt(14);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				if (markExists) {
					startIntent = new Intent(appContext, MarkEditActivity.class);
					BundleUtils.putString(startIntent, "bundle_param_element", Element.formatPair(nObjTypeOrCatId, nObjId));
					BundleUtils.putInt(startIntent, "mark_ser_id", markSerId);
					BundleUtils.putInt(startIntent, "mark_num_id", markNumId);
					BundleUtils.putInt(startIntent, "mark_increment_id", markIncrementId);
					BundleUtils.putInt(startIntent, "mark_flag", markFlags);
					BundleUtils.putInt(startIntent, "mark_reminder", markReminder);
					BundleUtils.putString(startIntent, "mark_periodic_reminder", StringUtils.valueOrDefault(markPeriodic, ""));
					BundleUtils.putInt(startIntent, "mark_date_modify", markDateModify);
					BundleUtils.putString(startIntent, "mark_text", markText);
					BundleUtils.putInt(startIntent, "mark_folder_id", markFolderId);
					sTargetLastInfo = MarkEditActivity.formatMarkKey(markIncrementId);
				} else if ((null != posKeyElem) && (posKeyElem.elementType > 0) && (posKeyElem.elementId > 0)) {
					if (posKeyElem.elementType == 2) {
						startIntent = new Intent(appContext, OtherUserActivity.class);
						BundleUtils.putString(startIntent, "user_activity", StringUtils.getResourceString(appContext, R.string.action_marks_with_user));
						sTargetLastInfo = OtherUserMarksFragment.formatMarksKey(2, posKeyElem.elementId);
					} else {
						startIntent = new Intent(appContext, OneElementActivity.class);
						BundleUtils.putString(startIntent, "one_element_start_fragment", StringUtils.getResourceString(appContext, R.string.action_element_marks));
						sTargetLastInfo = OneElementMarksFragment.marksKey(posKeyElem.elementType, posKeyElem.elementId);
					}
					BundleUtils.putString(startIntent, "bundle_param_element", Element.formatPair(posKeyElem.elementType, posKeyElem.elementId));
					BundleUtils.putBoolean(startIntent, "marks_try_open_reminder", true);
				} else {
					startIntent = null;
				}
				if (null != startIntent) {
					if (bNoHostActivity) {
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else if (isLastInfo(sTargetLastInfo)) {
						AppLogger.logInfo("NRA", String.format("processNotificationObject periodic reminder for %d:%d lastInfo=%s", nObjTypeOrCatId, nObjId, sTargetLastInfo));
						startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					if (bCloseActivities && (null != currentActivity)) {
						currentActivity.finish(); currentActivity = null;
					}
					// As in case 3, an existing mark with a host is started for result 3113 and
					// marks postponed; otherwise the shared start follows.
					if (markExists && (null != bHostActivity)) {
						BaseActivity.startActivityForResultTagged(bHostActivity, startIntent, 3113, "nra:periodic_reminder");
						postponed = true;
						return true;
					}
					sStartTag = "nra:periodic_reminder";
					break;
				} else {
					return false;
				}
			}
			default:{
				return false;
			}
			}// end switch
			// Shared start for every case that breaks out of the switch, tagged with that case's
			// name.
			startActivityTagged(appContext, startIntent, sStartTag);
			bSuccess = true;
		} else if (nObjStartType >= 0) {
			AppNotificationManager.refreshLastEventDate(nObjStartType, "click notification2");
			Intent startIntent = null;
			String sTargetLastInfo = null;
			switch (nObjStartType) {
			case 4:{
				AppLogger.logInfo("NRA","processNotificationObject show all talvovan notifications");
				startIntent = new Intent(appContext, TalvovanNotificationsActivity.class);
				String sType = "Все";
				BundleUtils.putString(startIntent, "talvovan_notification_type", sType);
				if (bNoHostActivity) {
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else  {
					sTargetLastInfo = NotificationsTabFragment.tagForMode(NotificationsRepresentationController.getTabIndex(sType));
					if (isLastInfo(sTargetLastInfo)) {
						AppLogger.logInfo("NRA", String.format("processNotificationObject show all talvovan notifications lastInfo=%s", sTargetLastInfo));
						startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				}
				if (bCloseActivities && (null != currentActivity)) {
					currentActivity.finish(); currentActivity = null;
				}
				startActivityTagged(appContext, startIntent, "nra:talvovan_notifications");
				return true;
			}
			case 2:{
				AppLogger.logInfo("NRA","processNotificationObject show forums");
				startIntent = new Intent(appContext, ContactsMainMenuActivity.class);
				BundleUtils.putString(startIntent, "start_tab_activity", "forums_fragment_code");
				if (bNoHostActivity) {
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else  {
					sTargetLastInfo = ForumsFragment.getTabKey();
					// The forums tab lives in the main menu, so it is reused when either slot
					// holds a main: key, not only when the forums tab key matches.
					if (isLastInfo(sTargetLastInfo) || isAnyMainInfo()) {
						AppLogger.logInfo("NRA", String.format("processNotificationObject show forums lastInfo=%s main=%s", sTargetLastInfo, String.valueOf(isAnyMainInfo())));
						startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				}
				if (bCloseActivities && (null != currentActivity)) {
					currentActivity.finish(); currentActivity = null;
				}
				startActivityTagged(appContext, startIntent, "nra:forums");
				return true;
			}
			case 1:{
				AppLogger.logInfo("NRA", "processNotificationObject show messages history");
				startIntent = new Intent(appContext, ContactsMainMenuActivity.class);
				BundleUtils.putString(startIntent, "start_tab_activity", "messages_history_fragment_code");
				if (bNoHostActivity) {
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else  {
					sTargetLastInfo = MessagesHistoryFragment.getTabName();
					if (isLastInfo(sTargetLastInfo) || isAnyMainInfo()) {
						AppLogger.logInfo("NRA", String.format("processNotificationObject show messages history lastInfo=%s main=%s", sTargetLastInfo, String.valueOf(isAnyMainInfo())));
						startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				}
				if (bCloseActivities && (null != currentActivity)) {
					currentActivity.finish(); currentActivity = null;
				}
				startActivityTagged(appContext, startIntent, "nra:messages_history");
				return true;
			}
			case 3:{
				AppLogger.logInfo("NRA","processNotificationObject show marks history");
				startIntent = new Intent(appContext, ContactsMainMenuActivity.class);
				BundleUtils.putString(startIntent, "start_tab_activity", "all_marks_fragment_code");
				// This flag is passed as the string "true", not as a boolean extra.
				BundleUtils.putString(startIntent, "NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(true));
				if (bNoHostActivity) {
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else  {
					sTargetLastInfo = AllMarksFragment.getAllMarksTag();
					if (isLastInfo(sTargetLastInfo)) {
						AppLogger.logInfo("NRA", String.format("processNotificationObject show marks history lastInfo=%s", sTargetLastInfo));
						startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				}
				if (bCloseActivities && (null != currentActivity)) {
					currentActivity.finish(); currentActivity = null;
				}
				startActivityTagged(appContext, startIntent, "nra:marks_reminders");
				return true;
			}
			case 1013:{
				AppLogger.logInfo("NRA","processNotificationObject navigate to url");
				String sUrl = sNewNotificationToSaveLastInfo;
				if (!StringUtils.isEmpty(sUrl)) {
					sUrl = StringUtils.normalizeUrl(sUrl);
					ParsedLink urlLink = UrlRoutes.parseLink(sUrl);
					if (null != urlLink) {
						boolean isStartElement = false;
						// Four routes. A matched app section goes through its IntentInfo. An
						// object link is counted as handled even if no intent could be built. A
						// link to the app's own host gets the session auth_token appended and goes
						// through createWebAppIntent. Any other URL is handed to the system with
						// ACTION_VIEW.
						if (urlLink.isSectionMatch()) {
							IntentInfo intentInfo = DeepLinkRouter.buildIntentInfo(urlLink.section);
							if (null != intentInfo) {
								startIntent = DeepLinkRouter.buildIntent(intentInfo, appContext);
							}
						} else if (urlLink.isObjectLink()) {
							IntentElementInfo elInfo = DeepLinkRouter.buildElementInfo(sUrl, urlLink.kind, urlLink.secondaryId, urlLink.primaryId, appContext, urlLink.serviceId, urlLink.numericId);
							if (null != elInfo) {
								startIntent = DeepLinkRouter.buildIntentFromElementInfo(elInfo, appContext);
							}
							isStartElement = true;
						} else if (urlLink.isOwnHost()) {
							sUrl = StringUtils.addUrlParameter(StringUtils.prepareUrl(sUrl), "auth_token", SessionManager.getAuthToken());
							startIntent = DeepLinkRouter.createWebAppIntent(appContext, sUrl);
						} else {
							sUrl = StringUtils.prepareUrl(sUrl);
							startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
						}
						if (null != startIntent) {
							if (bNoHostActivity) {
								startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							} else {
								// The reuse key comes from the NPA_INTENT_LAST_INFO extra on the
								// built intent; when it is absent the null key never matches.
								sTargetLastInfo = BundleUtils.getString(startIntent, "NPA_INTENT_LAST_INFO", null);
								if (isLastInfo(sTargetLastInfo)) {
									AppLogger.logInfo("NRA", String.format("processNotificationObject navigate to url lastInfo=%s", sTargetLastInfo));
									startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
								}
							}
							startActivityTagged(appContext, startIntent, String.format("processNotificationObject navigate to url -> %s", sUrl));
							return true;
						}
						// Reached when no intent was built: an object link still returns true, and
						// a section without intent info returns false.
						return isStartElement;
					}
				}
				// An empty or unparseable URL falls back to the main menu, reused when a main: key
				// is in either slot.
				startIntent = new Intent(appContext, ContactsMainMenuActivity.class);
				if (bNoHostActivity) {
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else  {
					if (isAnyMainInfo()) {
						startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				}
				if (bCloseActivities && (null != currentActivity)) {
					currentActivity.finish(); currentActivity = null;
				}
				startActivityTagged(appContext, startIntent, "nra:push_with_url_empty_url");
				return true;
			}
			case 7:{
				AppLogger.logInfo("NRA", "processNotificationObject show all notes");
				startIntent = new Intent(appContext, NotesActivity.class);
				if (bNoHostActivity) {
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else  {
					sTargetLastInfo = NotesActivity.allNotesTabId();
					if (isLastInfo(sTargetLastInfo)) {
						AppLogger.logInfo("NRA", String.format("processNotificationObject show all notes lastInfo=%s", sTargetLastInfo));
						startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
				}
				if (bCloseActivities && (null != currentActivity)) {
					currentActivity.finish(); currentActivity = null;
				}
				startActivityTagged(appContext, startIntent, "nra:old_notes_reminders");
				return true;
			}
			default:{
				return false;
			}
			}// end switch
		} else {
			return false;
		}
		// Only the single-object branch gets here, after its shared start; every type-only case
		// returns inside its switch.
		return true;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this instance so processNotificationObject can finish it, and clears an
		// isProcessing flag left by a call made before this activity existed.
		currentActivity = this;
		isProcessing = false;
		useDefaultSetup = false;
		View allView = getInflater(this).inflate(R.layout.activity_notification_response, null);
        Intent getIntent = this.getIntent();
        // With an intent present the notification defaults to "". onStart treats that as nothing
        // to process when the type is the sentinel, but onResume treats any non-null string as
        // pending.
        pendingObjType = -1000000;
        pendingElement = null;
		if (null != getIntent) {
			pendingObjType = BundleUtils.getInt(getIntent, "npa_start_obj_type", -1000000);
			pendingNotification = BundleUtils.getString(getIntent, "npa_start_notification", "");
	        pendingAdditionalData = BundleUtils.getString(getIntent, "npa_additional_data", null);
		    pendingElement = Element.parseKey(BundleUtils.getString(getIntent, "npa_element", ""));
		}	
		responseAdapter = new NotificationResponseAdapter(this, items, this);
		listView = (ListView)allView.findViewById(R.id.notificationResponseOneGroupListView);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		listView.setScrollbarFadingEnabled(false);
		listView.setDivider(null);
		ListViewUtils.styleListView(listView, this, true);
		listView.setAdapter(responseAdapter);
		groupAdapter = new NotificationGroupsExpandableListAdapter(this, groups, this);
		expandableListView = (ExpandableListView)allView.findViewById(R.id.notificationResponseExpandableListView);
		expandableListView.setGroupIndicator(null);
		// Returning true consumes every group click, so the user cannot collapse a group;
		// refreshList expands all groups itself.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {		
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		expandableListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		expandableListView.setAdapter(groupAdapter);
		this.setContentView(allView);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;
		}
		switch (msg.what) {
		case 60:{
			if (!isProcessing) {
				pendingObjType = -1;
				refreshList();
			}
			return false;
		}
		default: {
			return false;
		}}
	}	
	@Override
	public void updateActionBar() {
		super.updateActionBar();
		setActionBarTitle(StringUtils.getResourceString(this, R.string.action_talvovan_notifications_name));
		refreshMenu();
	}
	@Override
	public void onResume() {
		super.onResume();
		isProcessing = false;
		if ((null == pendingNotification) && (pendingObjType == -1000000)) {
			refreshList();
		} else {
			processNotification(pendingNotification, pendingObjType, this, pendingAdditionalData, pendingElement);
			pendingNotification = null; pendingObjType = -1000000;
			pendingAdditionalData = null;
		}
	}

	private PositionKey pendingElement = null;
	private String pendingNotification = null; 
	private String pendingAdditionalData = null; 
	
	@Override
	public void onClick(View v) {
		// The tapped view's tag, turned into a string, is parsed as a notification string. Type -1
		// means the type must come from that string.
		String sNotification = v.getTag().toString();
		processNotification(sNotification, -1, this, null, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		isProcessing = false;
		if (((null != pendingNotification) && (pendingNotification.length() > 0)) || (pendingObjType != -1000000)) {
			processNotification(pendingNotification, pendingObjType, this, pendingAdditionalData, pendingElement);
			pendingNotification = null; pendingObjType = -1000000;
		} else {
			refreshList();
		}
	}

	
	@Override
	protected void onDestroy() {
		// Cleared before super so that a later notification does not try to finish a destroyed
		// instance.
		currentActivity = null;
		super.onDestroy();
	}


	
	/**
	 * Hides the home and up buttons and titles the bar by notification type; refreshList passes -1
	 * when several types are shown.
	 */
	private void setupActionBar(int nType) {
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setTitle(AppNotificationManager.getTypeTitle(nType));
		}
	}
	
	/**
	 * Chooses the view from the active notification types. With none, the activity finishes. With
	 * one type, its groups show in the flat list unless that type's list screen or its single
	 * group can be opened directly. With several types, the expandable list of types is shown. The
	 * method does nothing while a navigation is in progress and finishes when the server rejected
	 * authentication.
	 */
	private void refreshList() {
		if (SessionManager.isAuthFailedByServer()) {
			finish();
			return;
		}
		if (isProcessing) {
			return;
		}

		// Both lists start hidden so that only the one chosen below becomes visible.
		expandableListView.setVisibility(View.GONE); listView.setVisibility(View.GONE);
		
		final ArrayList<Object> activeTypes = new ArrayList<Object>();
		activeTypes.addAll(AppNotificationManager.getActiveTypes());

		if ((activeTypes.size() == 0)) {
			finish();
			// Clearing the static reference after finish keeps processNotificationObject from
			// finishing this instance again.
			currentActivity = null;
		} else if (activeTypes.size() == 1) {
			listView.setVisibility(View.VISIBLE);
			
			final int nType = (Integer)(activeTypes.get(0));
			final ArrayList<NotificationGroup> notifs = AppNotificationManager.getSortedGroupsForType(nType);
			final ArrayList<Object> notifsCopy = new ArrayList<Object>();
			notifsCopy.addAll(notifs);
			
			setupActionBar(nType);
			
			int nCount = notifsCopy.size();
			// With several groups of one type, the type-only path first tries that type's own list
			// screen, which exists for types 1, 2, 3, 4, 7 and 1013. Only when that call returns
			// false are the groups listed here.
			if (nCount > 1) {
				if (processNotificationObject(-1, -1, nType, true, this, "", null, null)) {
					return;
				}
				// Posted to the UI thread so the list change and notifyDataSetChanged happen
				// together there; notifsCopy is the final snapshot the Runnable reads.
				BaseActivity.postToUi(this, new Runnable() {
			        public void run() {
						items.clear();
						items.addAll(notifsCopy);
						if (responseAdapter != null) {
							responseAdapter.notifyDataSetChanged();
						}
			        }
			    });
			} else if (nCount == 1) {
				// A single group opens its element directly, with the element's type as the
				// category. A group without an element leaves the list as it was and the activity
				// open.
				NotificationGroup ng = (NotificationGroup)(notifsCopy.get(0));
				boolean bExists = ((null != ng) && (null != ng.element));
				int nId = bExists ? ng.element.getId() : 0;
				int nCatId = bExists ? ng.element.getType(): 0;
				if (bExists) {
					processNotificationObject(nId, nCatId, nType, true, this, "", null, null);
				}
			} else {
				finish();
				currentActivity = null;
			}
		} else {
			// -1 tells setupActionBar that no single type is shown.
			setupActionBar(-1);
			expandableListView.setVisibility(View.VISIBLE);
			
			BaseActivity.postToUi(this, new Runnable() {
		        public void run() {
					groups.clear();
					groups.addAll(activeTypes);
					if (groupAdapter != null) {
						groupAdapter.notifyDataSetChanged();
					}
		        }
		    });
			// A type carried in from the launch intent, or set by message 60, that has exactly one
			// group skips the chooser and opens that group's element.
			if (pendingObjType != -1000000) {
				List<NotificationGroup> notifs = AppNotificationManager.getSortedGroupsForType(pendingObjType);
				if ((notifs != null) && (notifs.size() == 1)) {
					NotificationGroup ng = notifs.get(0);
					boolean bExists = ((null != ng) && (null != ng.element));
					int nId = bExists ? ng.element.getId() : 0;
					int nCatId = bExists ? ng.element.getType(): 0;
					if (bExists) {
						processNotificationObject(nId, nCatId, pendingObjType, true, this, "", null, null);
						return;
					}
				}
			}
			// автоматически раскрываем все группы:
			int groupCount = groupAdapter.getGroupCount();
		    for (int i = 0; i<groupCount; i++) {
		    	expandableListView.expandGroup(i);
		    }
			
		}
	}
}
