/*
 * Handles incoming push messages about user mail. handlePush routes each push by collapse key, or
 * by operation type and subtype, to one of three paths: showing an unread-summary notification,
 * storing a new message in the local push table, or marking a message read. Push rows are keyed by
 * the relative_id and operation_id pair and grouped per sender under one notification id taken
 * from nextPushId. Follow-up work runs as jobs on WakeLockJobQueue. UserMessagesRefreshTask syncs
 * subscriptions and then sends the push answer; PushNotificationTask posts the notification and
 * then sends the answer.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.ContactsMainMenuActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.appinfo.MsgSubscr;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

public class UserMessagePush {
	/**
	 * -1 means the counter has not yet been seeded from the push table. It is only changed inside
	 * the synchronized nextPushId.
	 */
	private static volatile int lastPushId = -1;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private static class UserMessagesRefreshTask implements Runnable {
		
		private String token;
		private Context context;
		private boolean sendAnswer;
		
		public UserMessagesRefreshTask(int user_id, String token, Context context, boolean sendAnswer) {
			this.token = token;
			this.context = context;
			this.sendAnswer = sendAnswer;
		}
		
		@Override
		public void run() {
			// When the server has rejected auth, the task does nothing, including sending no push
			// answer.
			if (SessionManager.isAuthFailedByServer()) {
				return;
			}
			MsgSubscr.syncAll();
			if (this.sendAnswer) {
				PushTokenHelper.sendAnswerAsync(this.token, this.context, false);
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//класс данных о письмах от юзера
	public static class UserPushInfo {
		public int userId = 0;//id юзера
		
		/**
		 * Starts at 1, so any received time above 1 replaces it.
		 */
		public int lastTime = 1;//время последнего письма
		
		public int count = 0;//кол-во писем в нотисе

		public int notificationId = -1;//id пуша
		/**
		 * Keyed by SessionManager.packLongs of relative_id and operation_id.
		 * addUserMessageFromPush uses it to tell whether a message is already counted.
		 */
		public HashMap<Long, String>messageTexts = new HashMap<>();
		
		public int ownerId = 0;//relative_id конкретного письма
		public int messageId = 0;//operation_id конкретного письма
		
		public String text;//текст нотиса
	}
	
	//генератор идентификаторов пуш-уведомлений
	public static synchronized int nextPushId() {
		if (lastPushId < 0) {
			lastPushId = DbHelper.getOneInt(SqlQueries.MsgPush.maxNotificationId(), -1);
			if (lastPushId <= 0) {				
				lastPushId = 1000;
			}
		}
		lastPushId++;
		return lastPushId;
	}
	
	//ключ пуша о непрочитанных письмах
	public static String getUnreadMessagesKey() {
		// For example, active user 42 gives "42_userunreadmessagesvalue". handlePush and
		// isNotifyPush compare collapse keys with this value.
		return String.format("%d_%s", NClient.getActiveUserId(), "userunreadmessagesvalue");
	}
	
	//загрузка данных из локальной БД по письмам от юзера - для формирования пуш-нотиса по одному юзеру
	public static UserPushInfo loadUserPushInfo(int user_id) {
		UserPushInfo ui = null;
		Cursor csr = null;
		try {
			csr = DbHelper.queryRaw(SqlQueries.MsgPush.selectByUser(user_id));
			if (csr != null && csr.getCount() > 0 && csr.moveToFirst()) {
				do {
					if (ui == null) ui = new UserPushInfo();
					int read = csr.getInt(7);
					String notice_text = csr.getString(8);
					int push_id = csr.getInt(6);
					if (read == 0) {						
						int relative_id = csr.getInt(0);
						int operation_id = csr.getInt(1);
						int timerecv = csr.getInt(3);
						String message = csr.getString(5);
						ui.count++;
						Long msg_comb_id = SessionManager.packLongs(relative_id, operation_id);
						ui.messageTexts.put(msg_comb_id, message);
						if (timerecv > ui.lastTime) {
							ui.lastTime = timerecv;
						}
						ui.ownerId = relative_id;
						ui.messageId = operation_id;
					}
					ui.notificationId = push_id;
					ui.text = notice_text;
					ui.userId = user_id;
				}
				while(csr.moveToNext());
			}
		} finally {			
			if (csr != null) {
				csr.close();
			}
		}	
		return ui;
	}
	
	//проверка: это пуш пришел для уведомления?
	public static boolean isNotifyPush(int operation_type, String operation_subtype, String collapse_key) {
		// True for type 4 or type 1542 with subtype "notify", or for the unread-summary collapse
		// key.
		boolean bNotify = (operation_type == 4 && operation_subtype != null && operation_subtype.equals("notify"))
			|| (operation_type == 1542 && operation_subtype != null && operation_subtype.equals("notify"))
			|| (collapse_key != null && collapse_key.equals(getUnreadMessagesKey()));
		return bNotify;
	}
	
	//удаление нотиса и пометка письма прочитанным - когда по пушу пометили прочитаны одно или несколько писем
	public static void removeMessagePush(String token, int relative_id, int operation_id, int timechange, final Context context) {
		if (relative_id < 0 || operation_id < 0) {
			String sMsg = String.format("markUserMessageAsReadFromPush:!no need to remove push - wrong %d:%d!", relative_id, operation_id);
			AppLogger.logError("UMPUSHC", sMsg);
			AppLogger.writeServiceLog(String.format("!no need to remove push - wrong %d:%d!", relative_id, operation_id));
			return;
		}
		int userId = -1;
		int timerecv = 0;
		Cursor csr = null;
		try {
			csr = DbHelper.queryRaw(SqlQueries.MsgPush.selectByIds(relative_id, operation_id));
			if (csr != null && csr.getCount() > 0 && csr.moveToFirst()) {
				userId = csr.getInt(2);
				timerecv = csr.getInt(3);
			}
		} finally {
			if (csr != null) {
				csr.close();
			}
		}
		
		if (userId <= 0) {//попробуем опросить таблицу писем
			String sMsg = String.format("markUserMessageAsReadFromPush:no msg %d:%d in push table", relative_id, operation_id);
			AppLogger.logInfo("UMPUSHC", sMsg);
			userId = SqlQueries.Msgs.selectUserId(relative_id, operation_id);
		}
		
		if (userId <= 0) {
			String sMsg = String.format("markUserMessageAsReadFromPush:!no user in push/msgs for msg %d:%d!", relative_id, operation_id);
			AppLogger.logWarning("UMPUSHC", sMsg);
			AppLogger.writeServiceLog(String.format("markUserMessageAsReadFromPush:!no user for %d:%d", relative_id, operation_id));
			return;
		}
		
		boolean bAlreadyInMainDB = SqlQueries.Msgs.existsMsg(relative_id, operation_id);
		AppLogger.logInfo("UMPUSHC", String.format("markUserMessageAsReadFromPush:remove push for u=%d in_main_db=%s", userId, String.valueOf(bAlreadyInMainDB)));
		AppLogger.writeServiceLog(String.format("remove push for u=%d in_main_db=%s", userId, String.valueOf(bAlreadyInMainDB)));
		// If the message is already in the main table, the push row is deleted; otherwise it is
		// only marked read, so it stays out of the counts in loadUserPushInfo.
		if (bAlreadyInMainDB) {
			DbHelper.execSql(SqlQueries.MsgPush.buildDeleteByIds(relative_id, operation_id));
		} else {
			SqlQueries.MsgPush.markRead(relative_id, operation_id);
		}
		SessionManager.logBadTimestamp(timechange, String.format("mrPush %d:%d u=%d", relative_id, operation_id, userId));
		// The update uses one more than the current largest OPERATION_INCREMENT_ID. If the query
		// fails, the default 1 gives 2.
		int max_operation_increment_id = 1;
		try {
			max_operation_increment_id = DbHelper.getOneInt(String.format("SELECT MAX(%s) FROM %s", 
				"OPERATION_INCREMENT_ID", "MSGS"), 1);
		} catch(Exception ex) {}
		DbHelper.execSql(SqlQueries.Msgs.buildUpdateMsgQuery(userId, timerecv, 1, 2, timechange, max_operation_increment_id + 1));
		scheduleRefresh(userId, token, context);
	}
	
	//удаление всех нотисов
	public static void removeAllPushNotifications() {
		AppLogger.logInfo("UMPUSHC", "removeAllPushNotifications start");
		NotificationManager notifManager = null;
		Cursor csr = null;
		try {
			csr = DbHelper.queryRaw(SqlQueries.MsgPush.selectDistinctNotifications());
			if (csr != null && csr.getCount() > 0 && csr.moveToFirst()) {
				do {
					int notificationId = csr.getInt(0);
					if (notifManager == null) {
						notifManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
					}
					AppLogger.logInfo("UMPUSHC", "removeAllPushNotifications cancel id=" + String.valueOf(notificationId));
					notifManager.cancel(notificationId);
				} while (csr.moveToNext());
			}
		} finally {
			if (csr != null) {
				csr.close();
			}
		}
		AppLogger.logInfo("UMPUSHC", "removeAllPushNotifications end");
	}
	
	//удаление нотиса одного юзера
	public static void removeNotificationForUser(int user_id) {
		AppLogger.logInfo("UMPUSHC", "removeNotificationForUser id=" + String.valueOf(user_id));
		UserPushInfo pinfo = loadUserPushInfo(user_id);
		if (pinfo == null) {
			AppLogger.logWarning("UMPUSHC", "removeNotificationForUser no userinfo for id=" + String.valueOf(user_id));
			return;
		}
		Context context = ApplicationCustom.getAppContext();
		NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.cancel(pinfo.notificationId);
	}
	
	//поставить задание по обновлению состояния письма для юзера в отложенную очередь на выполнение
	public static void scheduleRefresh(int userId, String token, Context context) {
		postRefresh(userId, token, context, true);
	}
	
	//постановка коммандной таски в очередь задач - на обновление для юзера
	//только если такая таска еще не поставлена в ту же очередь
	//если bSendPushAnswer то по окончании работы таски ответ будет послан на сервер
	public static void postRefresh(int userId, String token, Context context, boolean bSendPushAnswer) {
		if (userId < 0 && (token == null || token.length() == 0)) {
			return;
		}
		boolean status = AppNotificationManager.isElementPostponedByIds(1, userId, 2);
		if (status) return;
		WakeLockJobQueue.addWakeLockJob(new UserMessagesRefreshTask(userId, token, context, bSendPushAnswer), 0, context);		
	}
	
	//Точка обработки входящего пуш-уведомления
	public static void handlePush(String token, int sender_id, int operation_id,
			int operation_type, String operation_subtype, String collapse_key, String title, String message, Map<String, String> data, Context context) {
		
		// Unread-summary push: first cancels notifications 1 and 100. data must be non-null here
		// and in the type 4 and 1542 branches, because it is read directly.
		if (collapse_key != null && collapse_key.equals(getUnreadMessagesKey())) {
			AppNotificationManager.cancelNotification(1);
			AppNotificationManager.cancelNotification(100);
			
			boolean everythingRead = StringUtils.orDefault(data.get("everythingRead"), "false").toLowerCase().equals("true");
			boolean addedSomethingNew = StringUtils.orDefault(data.get("addedSomethingNew"), "false").toLowerCase().equals("true");
			
			StringUtils.parseIntOr(data.get("timerecv"), -1);
			String ownUrl = StringUtils.orDefault(data.get("own_url"), "");
			// If not everything is read, the summary is shown with the collapse key as its tag,
			// and addedSomethingNew decides its priority. Otherwise the notification with that tag
			// is cancelled and the answer is sent right away.
			if (!everythingRead) {
				title = StringUtils.unescape(title);
				message = StringUtils.unescape(message);
				WakeLockJobQueue.addWakeLockJob(new PushNotificationTask(collapse_key, title, message, token, ownUrl,
						context, addedSomethingNew, true), 0, context);
			} else {
				AppNotificationManager.cancelNotificationByTag(collapse_key);
				PushTokenHelper.sendAnswerAsync(token, context, false);
			}
		} else {
			// The user id comes from the "senderid" data entry, while the sender_id parameter is
			// used as the message's relative_id. A missing value becomes -1, which
			// addUserMessageFromPush rejects.
			if (operation_type == 4 && operation_subtype != null && operation_subtype.equals("notify")) {
				int localSenderId = StringUtils.parseIntOr(data.get("senderid"), -1);
				int timeRecv = StringUtils.parseIntOr(data.get("timerecv"), -1);
				String op_message = StringUtils.unescape(StringUtils.orDefault(data.get("message"), ""));
				JsonUtils.MessageData messageData = new JsonUtils.MessageData();
				messageData.parse(localSenderId, 2, op_message);
				message = messageData.getMessage();
				String senderName = StringUtils.unescape(StringUtils.orDefault(data.get("sendername"), ""));
				AppLogger.logInfo("UMPUSHC", 
					String.format("addUserMessageFromPush u->%d msg->%d:%d", localSenderId, sender_id, operation_id));					
				addUserMessageFromPush(localSenderId, timeRecv, token, sender_id, operation_id, message, senderName, context);
			} else if (operation_type == 1542 && operation_subtype != null && operation_subtype.equals("notify")) {
				//пометка письма прочитанным по пушу
				String sLog = String.format("removeUserMessageFromPush msg->%d:%d", sender_id, operation_id);
				// Read-mark push; a missing timechange becomes 0.
				int timechange = StringUtils.parseIntOr(data.get("timechange"), 0);
				AppLogger.logInfo("UMPUSHC", sLog);
				removeMessagePush(token, sender_id, operation_id, timechange, context);
			}
		}		
	}
	
	//точка входа для обработки пришедших писем по пушу
	public static void addUserMessageFromPush(int user_id, int timerecv, String token, int relative_id, int operation_id, 
			String message, String sender_name, final Context context) {
		// Invalid arguments return without sending an answer. A message already in the main table
		// or the push table only gets an answer.
		if (user_id < 0 || token == null || token.length() == 0 || relative_id < 0 || operation_id < 0) return;
		boolean bExists = SqlQueries.Msgs.existsMsg(relative_id, operation_id);
		if (bExists) {
			AppLogger.logWarning("UMPUSHC", "addUserMessageFromPush:!no need to add push - msg is already received from server!");
			PushTokenHelper.sendAnswerAsync(token, context, false);
			return;
		}
		bExists = SqlQueries.MsgPush.existsMessage(relative_id, operation_id);
		if (bExists) {
			AppLogger.logWarning("UMPUSHC", "addUserMessageFromPush:!no need to add push - msg is already received from push!");
			PushTokenHelper.sendAnswerAsync(token, context, false);
			return;
		}
		// Reuses the notification id the user already has, or takes a new one from nextPushId when
		// none exists.
		int push_notification_id = SqlQueries.MsgPush.maxNotificationForUser(user_id);
		if (push_notification_id < 0) {
			push_notification_id = nextPushId();
		}

		//запись в БД
		BitFlags bitFlags = new BitFlags();
		bitFlags.setFlags(true);
		
		// Loaded before the insert, so pinfo reflects the user's earlier push rows only.
		UserPushInfo pinfo = loadUserPushInfo(user_id);		
		SqlQueries.MsgPush.insertMessage(relative_id, operation_id, user_id, timerecv, bitFlags.getFlags(), message, 
				push_notification_id, sender_name);		
		Long msg_comb_id = SessionManager.packLongs(relative_id, operation_id);
		boolean bNewPush = false;
		if (pinfo != null) {
			if (pinfo.messageTexts.get(msg_comb_id) == null) {
				pinfo.messageTexts.put(msg_comb_id, message);
				pinfo.count++;//количество писем в нотисе
				if (timerecv > pinfo.lastTime) {//время последнего письма в нотисе
					pinfo.lastTime = timerecv;
				}
				bNewPush = true;
			}
		} else {
			bNewPush = true;
			pinfo = new UserPushInfo();
			pinfo.lastTime = timerecv;
			pinfo.count = 1;
			pinfo.notificationId = push_notification_id;
			pinfo.messageTexts.put(msg_comb_id, message);
		}
		pinfo.ownerId = relative_id;
		pinfo.messageId = operation_id;

		// A new message schedules a refresh, whose task sends the answer after syncing. Otherwise
		// the answer is sent immediately.
		if (bNewPush) {
			scheduleRefresh(user_id, token, context);
		} else {
			PushTokenHelper.sendAnswerAsync(token, context, false);
		}
	}

	//задача показа пуш-нотиса
	private static class PushNotificationTask implements Runnable {
		/**
		 * Posted with this tag and id 0, so a later push with the same tag replaces the shown
		 * notification.
		 */
		private String tag;
		private String title;
		private String text;
		private String token;
		private String ownUrl;
		private Context context;
		private boolean highPriority;
		private boolean refreshAfter;
		
		public PushNotificationTask(String tag, String title, String text, String token, String own_url, Context context,
			boolean highPriority, boolean refreshAfter) {
			this.tag = tag;
			this.title = title;
			this.text = text;
			this.token = token;
			this.ownUrl = own_url;
			this.highPriority = highPriority;
			this.context = context;
			this.refreshAfter = refreshAfter;
		}
		
		/**
		 * Returns null when the resource id is negative. If loading the drawable throws, the
		 * exception is logged and toBitmap receives null.
		 */
		public Bitmap loadLargeIcon() {
			int idRes = getIconResource();
			Drawable drawable = null;
			Bitmap bitmap = null;
			if (idRes >= 0) {
				try {
					drawable = DrawableUtils.getDrawable(context, idRes);
				} catch(Exception ex) {
					AppLogger.logException(ex);
				}
				bitmap = DrawableUtils.toBitmap(drawable, "pwu", false);
			}		
			return bitmap;
		}
 		
		//получить id ресурса картинки для нотиса
		public int getIconResource() {
			boolean brand = GroupSeeder.isTestBrand();
			int idBrandedAppIcon = R.drawable.vmg_app_icon_for_notifications;
			if (brand) {
				try {
					Context context = this.context;
					if (context != null) {
						int idApp = ResourceIds.getDrawableId(context, "vmg_branded_application_icon");
						if (idApp <= 0) {
							idApp = ResourceIds.getDrawableId(context, "branded_application_icon_original");
						}
						if (idApp > 0) {
							idBrandedAppIcon = idApp;
						}
					}
				} catch(Exception ex) {}
			}
			return idBrandedAppIcon;
		}
		
		@Override
		public void run() {
			if (SessionManager.isAuthFailedByServer()) return;
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null) {
				return;
			}
			
			int sdk = Build.VERSION.SDK_INT;
			NotificationCompat.Builder notif = null;
			// Android O and later need a channel, and the priority decides which one is used.
			// Before O, a high-priority notification instead gets default sound, vibration and
			// lights (26 is O).
			if (sdk >= Build.VERSION_CODES.O) {
				if (highPriority) {
					notif = new NotificationCompat.Builder(context, NotificationChannels.getChannelId(-200, false));
				} else {
					notif = new NotificationCompat.Builder(context, NotificationChannels.getChannelId(-300, true));
				}
			} else {
				notif = new NotificationCompat.Builder(context);
			}
			
			boolean dark = GroupSeeder.isDarkAccentBrand() || GroupSeeder.isSpecialBrand() ? true : false;
			String color = dark ? "#000000" : "#6C7496";
			notif.setLargeIcon(loadLargeIcon());
			notif.setSmallIcon(getIconResource());
			notif.setColor(Color.parseColor(color));
			notif.setContentTitle(title);
			notif.setContentText(text);
			notif.setVisibility(Notification.VISIBILITY_PUBLIC);
			if (highPriority && sdk < 26) {
				notif.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
			}
			Intent intent = new Intent(context, ContactsMainMenuActivity.class);
			BundleUtils.putString(intent, "own_url", ownUrl);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
			// PendingIntent, and its own_url extra is replaced by the latest value. FLAG_IMMUTABLE
			// keeps the intent from being modified by the receiver.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
			notif.setContentIntent(pendingIntent);
			notif.setAutoCancel(true);
			Notification notification = notif.build();
			AppNotificationManager.decorateNotification(context, notification.contentView, getIconResource(), getIconResource());		
			notificationManager.notify(this.tag, 0, notification);
			// The answer is sent only after the notification has been posted.
			if (this.refreshAfter) {
				PushTokenHelper.sendAnswerAsync(this.token, context, false);
			}			
		}
	}
	
}
