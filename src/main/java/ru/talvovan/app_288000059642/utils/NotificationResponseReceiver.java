/*
 * Turns a tapped or dismissed notification broadcast into navigation. onReceive filters broadcasts
 * by the action prefix that buildUniqueAction produces, then reads an object type, a
 * colon-separated tag, a deleted flag, a max date and an element key from the extras. A dismissal
 * only records the event date through AppNotificationManager. A tap passes the parsed ids to
 * processNotification, which picks the screen from the type and whether an object id is present,
 * fills the extras (for marks and forums after a database lookup), chooses NEW_TASK or SINGLE_TOP,
 * and starts it through BaseActivity.startFromNotification. Each receive is wrapped in a begin/end
 * notifications-update pair.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import ru.talvovan.app_288000059642.AboutApplicationActivity;
import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.TalvovanNotificationsActivity;
import ru.talvovan.app_288000059642.ChatFragment;
import ru.talvovan.app_288000059642.ContactsMainMenuActivity;
import ru.talvovan.app_288000059642.ForumFragment;
import ru.talvovan.app_288000059642.ForumsFragment;
import ru.talvovan.app_288000059642.MarkEditActivity;
import ru.talvovan.app_288000059642.MessagesHistoryFragment;
import ru.talvovan.app_288000059642.NotesActivity;
import ru.talvovan.app_288000059642.NotificationResponseActivity;
import ru.talvovan.app_288000059642.NotificationsTabFragment;
import ru.talvovan.app_288000059642.OneElementActivity;
import ru.talvovan.app_288000059642.OneElementMarksFragment;
import ru.talvovan.app_288000059642.OneNoteActivity;
import ru.talvovan.app_288000059642.OtherUserActivity;
import ru.talvovan.app_288000059642.OtherUserMarksFragment;
import ru.talvovan.app_288000059642.AllMarksFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.NotificationsRepresentationController;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.network.ConnectionManager;

public class NotificationResponseReceiver extends BroadcastReceiver {

    /**
     * Builds the broadcast action for a notification response with the boolean written into it as
     * text; isNotificationResponseIntent checks only the shared prefix, so both the true and false
     * variants are accepted.
     */
    public static String buildUniqueAction(boolean userInteractive) {
        // The trailing millisecond timestamp makes each action distinct, so PendingIntents built
        // from these actions do not match and replace one another. For example, with true and
        // 12345 the result is "ru.talvovan.app_288000059642.NOTIFICATION_RESPONSE_ACTION.true.12345".
        return String.format("%s.%s.%s.%d", "ru.talvovan.app_288000059642", "NOTIFICATION_RESPONSE_ACTION", (userInteractive ? "true" : "false"), System.currentTimeMillis());
    }

    /**
     * Returns false for a null intent or a null action, and accepts any action that starts with
     * the prefix followed by a dot, whatever flag and timestamp follow.
     */
    public static boolean isNotificationResponseIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        final String action = intent.getAction();
        if (action == null) {
            return false;
        }
        return action.startsWith(String.format("%s.%s.", "ru.talvovan.app_288000059642", "NOTIFICATION_RESPONSE_ACTION"));
    }

    /**
     * Returns true only when an intent was built and started. A non-negative objectId with a
     * non-negative objectType opens one object, a negative objectId with a non-negative objectType
     * opens a list screen, and a negative objectType opens nothing. pk is read only by type 8.
     */
    public static boolean processNotification(int objectId, int objectCatId, int objectType, Element.PositionKey pk, Context context) {
        // While ConnectionManager reports stopped, nothing is opened and the caller gets false.
        if (ConnectionManager.isStopped()) {
            return false;
        }
        AppLogger.logInfo("NRR", String.format("processNotificationObject for id=%d cat_id=%d %s", objectId, objectCatId, AppNotificationManager.getTypeLabel(objectType)));
        Intent intent = null;
        String managerKey = "";
        boolean needClearTop = false;
        // With no caller context the application context is used, and every branch then sets
        // NEW_TASK instead of doing the SINGLE_TOP test, because an activity started from a
        // non-activity context needs its own task.
        if (context == null) {
            context = ApplicationCustom.getAppContext();
            needClearTop = true;
        }
        if ((objectId >= 0) && (objectType >= 0)) {
            switch(objectType) {
                case 1:
                    AppLogger.logInfo("NRR", "processNotificationObject messages for " + Integer.toString(objectId));
                    // выбираем чат для пользователя с указанным id
                    intent = new Intent(context, OtherUserActivity.class);
                    // код чата, с которым диалог начинаем
                    BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(2, objectId));
                    BundleUtils.putString(intent, "user_activity", StringUtils.getResourceString(context, R.string.action_messages_with_user));
                    BundleUtils.putBoolean(intent, "need_to_scroll_to_first_unread", true);
                    // Only category -13 adds the from_push extra; any other category opens the
                    // same chat without it.
                    if (objectCatId == -13) {
                        BundleUtils.putBoolean(intent, "from_push", true);
                    }
                    if (needClearTop) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        // SINGLE_TOP is set only when the screen last recorded by
                        // NotificationResponseActivity is this user's chat, so a chat already on
                        // top is not launched a second time.
                        if (NotificationResponseActivity.isLastInfo(ChatFragment.getInfoKey(objectId))) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    managerKey = "nrr:user_msgs";
                    break;
                case 7:
                // Types 7 and 3 share this branch: category -10 opens a note, categories 4, 1 and
                // 2 open a mark reminder, and any other category leaves intent null so the method
                // returns false further down.
                case 3:
                    if (objectCatId == -10) {
                        AppLogger.logInfo("NRR", String.format("processNotificationObject reminders for note_id=%d", objectId));
                        // выбираем заметку при нажатии
                        intent = new Intent(context, OneNoteActivity.class);
                        BundleUtils.putInt(intent, "note_id", objectId);
                        managerKey = OneNoteActivity.noteKey(objectId);
                    } else if ((objectCatId == 4) || (objectCatId == 1) || (objectCatId == 2)) {
                        AppLogger.logInfo("NRR", String.format("processNotificationObject reminders for el=%d:%d", objectCatId, objectId));
                        // These defaults stay in place when the query returns no row; markIncId at
                        // -1 then sends control to the element marks screen instead of the mark
                        // editor.
                        int markSerId = -1;
                        int markInsId = -1;
                        int markIncId = -1;
                        int markFlag = -1;
                        int markRemind = -1;
                        int markDateModify = -1;
                        String markText = "";
                        String markIntervalCode = "";
                        int folderId = -1;
                        Cursor cursor = null;
                        try {
                            // The query is built without objectId or objectCatId, so the row read
                            // is the first due reminder the query returns, not one chosen for this
                            // element.
                            cursor = DbHelper.queryRaw(SqlQueries.Marks.selectDueRemind());
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    if (cursor.moveToFirst()) {
                                        // Columns are read by fixed position (0, 1, 2, 8, 11 to
                                        // 14), so a change to the column order of the query breaks
                                        // this mapping; the same positions are used in the type 8
                                        // branch.
                                        markSerId = cursor.getInt(0);
                                        markInsId = cursor.getInt(1);
                                        markIncId = cursor.getInt(2);
                                        markFlag = cursor.getInt(11);
                                        markRemind = cursor.getInt(12);
                                        markText = cursor.getString(13);
                                        markDateModify = cursor.getInt(8);
                                        markIntervalCode = MarkManager.getMarkPeriod(markSerId, markInsId);
                                        folderId = cursor.getInt(14);
                                        // напоминание открывается, только если оно единственное
                                        if (cursor.moveToNext()) {
                                            // A second row resets markIncId. For example, with two
                                            // due reminders markIncId becomes -1 and the element
                                            // or user marks screen opens with
                                            // marks_try_open_reminder set, instead of the editor.
                                            markIncId = -1;
                                        }
                                    }
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // The editor gets every field of the single reminder row; a null period
                        // code is sent as an empty string.
                        if (markIncId >= 0) {
                            intent = new Intent(context, MarkEditActivity.class);
                            BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(objectCatId, objectId));
                            BundleUtils.putInt(intent, "mark_ser_id", markSerId);
                            BundleUtils.putInt(intent, "mark_num_id", markInsId);
                            BundleUtils.putInt(intent, "mark_increment_id", markIncId);
                            BundleUtils.putInt(intent, "mark_flag", markFlag);
                            BundleUtils.putInt(intent, "mark_reminder", markRemind);
                            BundleUtils.putString(intent, "mark_periodic_reminder", StringUtils.valueOrDefault(markIntervalCode, ""));
                            BundleUtils.putInt(intent, "mark_date_modify", markDateModify);
                            BundleUtils.putString(intent, "mark_text", markText);
                            BundleUtils.putInt(intent, "mark_folder_id", folderId);
                            managerKey = MarkEditActivity.formatMarkKey(markIncId);
                        } else {
                            // Category 2 opens the user screen on its marks, and categories 4 and
                            // 1 open the element screen on its marks fragment; the marks key
                            // matches whichever screen was chosen.
                            boolean openUser = (objectCatId == 2) ? true : false;
                            if (openUser) {
                                intent = new Intent(context, OtherUserActivity.class);
                            } else {
                                intent = new Intent(context, OneElementActivity.class);
                            }
                            BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(objectCatId, objectId));
                            if (openUser) {
                                BundleUtils.putString(intent, "user_activity", StringUtils.getResourceString(context, R.string.action_marks_with_user));
                            } else {
                                BundleUtils.putString(intent, "one_element_start_fragment", StringUtils.getResourceString(context, R.string.action_element_marks));
                            }
                            BundleUtils.putBoolean(intent, "marks_try_open_reminder", true);
                            managerKey = openUser ?
                                    OtherUserMarksFragment.formatMarksKey(objectCatId, objectId) :
                                    OneElementMarksFragment.marksKey(objectCatId, objectId);
                        }
                    }
                    if (intent != null) {
                        if (needClearTop) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            // The screen-specific key built above is used only for this SINGLE_TOP
                            // test.
                            if (NotificationResponseActivity.isLastInfo(managerKey)) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            }
                        }
                        // The screen key is replaced with a fixed key, and that fixed key is what
                        // startFromNotification receives.
                        managerKey = "nrr:one_reminder";
                    } else {
                        return false;
                    }
                    break;
                case 2:
                    AppLogger.logInfo("NRR", String.format("processNotificationObject important messages in forum_id=%d forum_cat_id=%d", objectId, objectCatId));
                    // выбираем чат для форума с указанным id
                    int forumMsgID = -1;
                    int msgCatID = -1;
                    {
                        Cursor cursor = null;
                        try {
                            // Looks up a preview message for the forum; with no row both ids stay
                            // -1 and are passed to createForumIntent as -1.
                            cursor = DbHelper.queryRaw(SqlQueries.ForumMessages.selectPreviewByForum(objectId, objectCatId));
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    forumMsgID = cursor.getInt(0);
                                    msgCatID = cursor.getInt(1);
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    // createForumIntent may return null, in which case the method returns false.
                    intent = BaseActivity.createForumIntent(context, objectId, objectCatId, false, "", forumMsgID, msgCatID);
                    if (intent != null) {
                        if (needClearTop) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            if (NotificationResponseActivity.isLastInfo(ForumFragment.getForumKey(objectCatId, objectId))) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            }
                        }
                        managerKey = "nrr:one_forum";
                    } else {
                        return false;
                    }
                    break;
                case 4:
                    AppLogger.logInfo("NRR", String.format("processNotificationObject talvovan notification for id=%d cat_id=%d", objectId, objectCatId));
                    // A task element opens only when it is found and its status is 0; otherwise
                    // intent stays null and the method returns false.
                    Element.TaskElement taskElement = (Element.TaskElement) Catalog.findElement(objectId, objectCatId);
                    if (taskElement != null) {
                        if (taskElement.status == 0) {
                            intent = new Intent(context, TalvovanNotificationsActivity.class);
                            BundleUtils.putInt(intent, "talvovan_notification_id", objectId);
                            // The default type string is replaced when a flag is set, and
                            // important is checked first, so an element with both important and
                            // needAnswer gets the important string. The same string selects the
                            // tab index for the SINGLE_TOP key.
                            String notificationType = "\u0412\u0441\u0435";
                            if (taskElement.important) {
                                notificationType = "\u0412\u0430\u0436\u043d\u044b\u0435";
                            } else if (taskElement.needAnswer) {
                                notificationType = "\u041d\u0443\u0436\u0435\u043d \u043e\u0442\u0432\u0435\u0442";
                            }
                            BundleUtils.putString(intent, "talvovan_notification_type", notificationType);

                            managerKey = NotificationsTabFragment.tagForMode(NotificationsRepresentationController.getTabIndex(notificationType));
                        }
                    }
                    if (intent != null) {
                        if (needClearTop) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            if (NotificationResponseActivity.isLastInfo(managerKey)) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            }
                        }
                        managerKey = "nrr:one_talvovan_notification";
                    } else {
                        return false;
                    }
                    break;
                case 5:
                    // Only a settings element whose settingsType equals "BIM_VERSION" opens the
                    // About screen; any other settings element, or none found, returns false.
                    Element.SettingsElement settings = (Element.SettingsElement) Catalog.findElement(objectId, objectCatId);
                    intent = null;
                    if (settings != null) {
                        if (settings.settingsType.equals("BIM_VERSION")) {
                            intent = new Intent(context, AboutApplicationActivity.class);
                        }
                    }
                    if (intent != null) {
                        if (needClearTop) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            if (NotificationResponseActivity.isLastInfo(AboutApplicationActivity.getPageId())) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            }
                        }
                        managerKey = "nrr:app_event";
                    } else {
                        return false;
                    }
                    break;
                case 8:
                    // Type 8 looks up an unsent mark for the given category and id and uses only
                    // the first row, unlike the reminder branch above, which falls back when there
                    // is more than one row.
                    boolean markFound = false;
                    int markSerId = -1;
                    int markInsId = -1;
                    int markIncId = -1;
                    int markFlag = -1;
                    int markRemind = -1;
                    int markDateModify = -1;
                    String markText = "";
                    int folderId = -1;
                    String markIntervalCode = "";
                    Cursor cursor = null;
                    try {
                        cursor = DbHelper.queryRaw(SqlQueries.Marks.selectUnsent(objectCatId, objectId));
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                if (cursor.moveToFirst()) {
                                    markFound = true;
                                    markSerId = cursor.getInt(0);
                                    markInsId = cursor.getInt(1);
                                    markIncId = cursor.getInt(2);
                                    markFlag = cursor.getInt(11);
                                    markRemind = cursor.getInt(12);
                                    markText = cursor.getString(13);
                                    markDateModify = cursor.getInt(8);
                                    markIntervalCode = MarkManager.getMarkPeriod(markSerId, markInsId);
                                    folderId = cursor.getInt(14);
                                }
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // markFound, not markIncId, decides the target here, so any returned row opens
                    // the editor.
                    if (markFound) {
                        intent = new Intent(context, MarkEditActivity.class);
                        BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(objectCatId, objectId));
                        BundleUtils.putInt(intent, "mark_ser_id", markSerId);
                        BundleUtils.putInt(intent, "mark_num_id", markInsId);
                        BundleUtils.putInt(intent, "mark_increment_id", markIncId);
                        BundleUtils.putInt(intent, "mark_flag", markFlag);
                        BundleUtils.putInt(intent, "mark_reminder", markRemind);
                        BundleUtils.putString(intent, "mark_periodic_reminder", StringUtils.valueOrDefault(markIntervalCode, ""));
                        BundleUtils.putInt(intent, "mark_date_modify", markDateModify);
                        BundleUtils.putString(intent, "mark_text", markText);
                        BundleUtils.putInt(intent, "mark_folder_id", folderId);
                        managerKey = MarkEditActivity.formatMarkKey(markIncId);
                    } else {
                        // The fallback needs pk with a positive elementType and elementId;
                        // otherwise intent stays null and the method returns false. elementType 2
                        // opens the user screen, and any other positive type opens the element
                        // screen.
                        if (pk != null) {
                            if ((pk.elementType > 0) && (pk.elementId > 0)) {
                                boolean openUser = (pk.elementType == 2) ? true : false;
                                if (openUser) {
                                    intent = new Intent(context, OtherUserActivity.class);
                                } else {
                                    intent = new Intent(context, OneElementActivity.class);
                                }
                                BundleUtils.putString(intent, "bundle_param_element", Element.formatPair(pk.elementType, pk.elementId));
                                if (openUser) {
                                    BundleUtils.putString(intent, "user_activity", StringUtils.getResourceString(context, R.string.action_marks_with_user));
                                } else {
                                    BundleUtils.putString(intent, "one_element_start_fragment", StringUtils.getResourceString(context, R.string.action_element_marks));
                                }
                                BundleUtils.putBoolean(intent, "marks_try_open_reminder", true);
                                managerKey = openUser ?
                                        OtherUserMarksFragment.formatMarksKey(pk.elementType, pk.elementId) :
                                        OneElementMarksFragment.marksKey(pk.elementType, pk.elementId);
                            }
                        }
                    }
                    if (intent != null) {
                        if (needClearTop) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            if (NotificationResponseActivity.isLastInfo(managerKey)) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            }
                        }
                        // As in the other branches, the screen key has already served the
                        // SINGLE_TOP test and is replaced with a fixed key for
                        // startFromNotification.
                        managerKey = "nrr:mark_periodic_reminder";
                    } else {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
        } else if (objectType >= 0) {
            // List screens for a type without an object id; a type not listed here, such as 5 or
            // 8, leaves intent null and the method returns false.
            switch(objectType) {
                case 4:
                    AppLogger.logInfo("NRR", "processNotificationObject show all talvovan notifications");
                    intent = new Intent(context, TalvovanNotificationsActivity.class);
                    // открываем вкладку с все бизон нотификациями
                    BundleUtils.putString(intent, "talvovan_notification_type", "\u0412\u0441\u0435");
                    if (needClearTop) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        if (NotificationResponseActivity.isLastInfo(NotificationsTabFragment.tagForMode(NotificationsRepresentationController.getTabIndex("\u0412\u0441\u0435")))) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    managerKey = "nrr:talvovan_notifications";
                    break;
                case 2:
                    intent = new Intent(context, ContactsMainMenuActivity.class);
                    BundleUtils.putString(intent, "start_tab_activity", "forums_fragment_code");
                    AppLogger.logInfo("NRA", "processNotificationObject show forums");
                    if (needClearTop) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        // The intent targets ContactsMainMenuActivity, so SINGLE_TOP is also set
                        // when any main-menu screen was last shown, not only the forums tab.
                        if (NotificationResponseActivity.isLastInfo(ForumsFragment.getTabKey()) || NotificationResponseActivity.isAnyMainInfo()) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    managerKey = "nrr:forums";
                    break;
                case 1:
                    AppLogger.logInfo("NRR", "processNotificationObject show messages history");
                    intent = new Intent(context, ContactsMainMenuActivity.class);
                    BundleUtils.putString(intent, "start_tab_activity", "messages_history_fragment_code");
                    if (needClearTop) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        if (NotificationResponseActivity.isLastInfo(MessagesHistoryFragment.getTabName()) || NotificationResponseActivity.isAnyMainInfo()) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    managerKey = "nrr:message_history";
                    break;
                case 3:
                    AppLogger.logInfo("NRR", "processNotificationObject show marks history");
                    intent = new Intent(context, ContactsMainMenuActivity.class);
                    BundleUtils.putString(intent, "start_tab_activity", "all_marks_fragment_code");
                    // The flag is sent as the string form of true, not as a boolean extra.
                    BundleUtils.putString(intent, "NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(true));
                    if (needClearTop) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        if (NotificationResponseActivity.isLastInfo(AllMarksFragment.getAllMarksTag())) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    managerKey = "nrr:marks_reminders";
                    break;
                case 7:
                    AppLogger.logInfo("NRR", "processNotificationObject show all notes");
                    intent = new Intent(context, NotesActivity.class);
                    if (needClearTop) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        if (NotificationResponseActivity.isLastInfo(NotesActivity.allNotesTabId())) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    managerKey = "nrr:old_notes";
                    break;
            }
        }
        // managerKey here is always one of the fixed branch keys.
        if (intent != null) {
            BaseActivity.startFromNotification(context, intent, managerKey);
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts whose action lacks the prefix are ignored before any extra is read.
        if (!isNotificationResponseIntent(intent)) {
            return;
        }
        String objectTag = null;
        int objectID = -1;
        int objectNotificationType = -1;
        boolean typeMask = false;
        long notificationMaxDate = 0;
        Element.PositionKey pk = null;
        if (intent != null) {
            objectNotificationType = BundleUtils.getInt(intent, "nrr_start_obj_type", objectNotificationType);
            objectTag = BundleUtils.getString(intent, "nrr_start_notification", "");
            typeMask = BundleUtils.getBoolean(intent, "nrr_user_deleted_notification", typeMask);
            // The max date is used only when the notification was dismissed.
            notificationMaxDate = BundleUtils.getInt(intent, "nrr_notification_type_max_date", 0);
            String elementKey = BundleUtils.getString(intent, "nrr_element", "");
            // The parsed element key is used only by type 8, as the fallback target when no unsent
            // mark is found.
            pk = Element.parseKey(elementKey);
        }
        // Work starts only with a non-empty tag or a positive type; a broadcast with neither does
        // nothing.
        if (((objectTag != null) && (objectTag.length() > 0)) || (objectNotificationType > 0)) {
            // endNotificationsUpdate runs in the finally block, so the update pair is closed even
            // if processing throws.
            AppNotificationManager.beginNotificationsUpdate();
            try {
                String message = String.format("processIntent %s tag=%s", AppNotificationManager.getTypeLabel(objectNotificationType), StringUtils.valueOrDefault(objectTag, "(null)"));
                AppLogger.logInfo("NRR", message);
                AppLogger.writeServiceLog("NRR:" + message);

                int objectCatID = -1;
                String tag = StringUtils.valueOrDefault(objectTag, "");
                // The tag is read in order as type, category and id separated by colons, and the
                // type from the tag replaces the one from the extras. For example, the tag
                // "8:4:17" gives type 8, category 4 and id 17; a missing part keeps -1.
                if (tag.length() > 0) {
                    StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
                    objectNotificationType = tokenizer.nextInt(':', -1);
                    objectCatID = tokenizer.nextInt(':', objectCatID);
                    objectID = tokenizer.nextInt(':', objectID);
                } else {
                    if (objectNotificationType < 0) {
                        objectNotificationType = -1;
                    }
                }

                // For a dismissal the last event date for the type is stored and nothing is
                // opened.
                if (typeMask) {
                    // удаление уведомления
                    AppNotificationManager.storeLastEventDate(objectNotificationType, "delete notification", notificationMaxDate, true);
                    message = String.format("deleteIntent for %s tag=%s", AppNotificationManager.getTypeLabel(objectNotificationType), StringUtils.valueOrDefault(objectTag, "(null)"));
                    AppLogger.logWarning("NRR", message);
                    AppLogger.writeServiceLog("NRR:" + message);
                } else {
                    // открытие уведомления
                    processNotification(objectID, objectCatID, objectNotificationType, pk, context);
                }
            } finally {
                AppNotificationManager.endNotificationsUpdate();
            }
        }
    }
}
