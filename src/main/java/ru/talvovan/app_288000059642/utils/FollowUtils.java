/*
 * Changes a follow or subscription state for a subject on the server. setFollow and
 * subscribeWithCallback both fill a URL template with the subject id, a type word (user for type
 * 2, company for type 1, group otherwise) and a value of 1 or 0, apply session tokens, and run a
 * SubscribeTask. The task sends a GET request in the background and reads "status" and "error"
 * from the JSON reply; an empty errorMessage means success. On the UI side, success records the
 * new state in ForumHistorySync and runs the callback, while failure shows either a toast or an
 * error dialog. The activity's liveness is checked before the request and again before any UI
 * work.
 */
package ru.talvovan.app_288000059642.utils;

import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

public class FollowUtils {

	/**
	 * Установка или удаление сервиса для субъекта
	 */
	public static void setFollow(Element subject, final BaseActivity activity, boolean set_follow, String msg, boolean useToast) {
		// A null subject returns silently without a request or a message.
		if (subject==null) return;
		
		String url = TalvovanUrls.addAppUrl();

		// Without a configured URL, setFollow shows an alert, whereas subscribeWithCallback
		// returns silently.
		if (url==null) {
			BaseActivity.showAlertDialog(activity, "Установить сервис", "Нет ссылки");
			return;
		}
		
		url = url.replace("__SUBJECT_ID__", String.valueOf(subject.getId()));
		
		int subject_type = subject.getType();
		String bc_subject_type="group";
		
		// Maps the numeric subject type to the word used in the template. For example, type 2
		// gives "user", and any value other than 1 or 2 keeps "group".
		switch(subject_type) {
		case 2:
			bc_subject_type= "user";
			break;
		case 1:
			bc_subject_type = "company";
			break;
		default:
			break;
		}
		
		url = url.replace("__TYPE__", bc_subject_type);
		// The boolean becomes "1" for setting and "0" for removing.
		url = url.replace("__FOLLOW_VALUE__", String.valueOf(set_follow ? 1 : 0));
		url = SessionManager.replaceTemplateTokens(url);
		
		String progress_title = set_follow ? "Установка сервиса" : "Удаление сервиса";
		// A caller-supplied msg takes precedence over the default action title.
		String success_title = msg==null ? (!set_follow ? "Удаление сервиса" : "Установка сервиса") : msg;
		String error_selected_title = set_follow ? "Не удалось установить сервис" : "Не удалось удалить сервис";
		String already_selected = set_follow ? "Сервис уже установлен" : "Сервис уже удален";
		String add_success = set_follow ? "Сервис установлен" : "Сервис удален";
		// The callback runs after the background work, so it shows the toast only if the activity
		// is still alive.
		Runnable onSuccess = new Runnable() {
			@Override
			public void run() {
				if (BaseActivity.isActivityAlive(activity)) {
					Toast.makeText(activity, add_success,Toast.LENGTH_LONG).show();
				}
			}
		};
					
		
		// The query string built here from subject.toString() is used only in log lines.
		SubscribeTask task = new SubscribeTask(activity, url, progress_title, "talvovan_id=" + subject.toString(), success_title, error_selected_title, already_selected, add_success, onSuccess, useToast, subject, set_follow);
		task.execute();
		
	}
	
	public static void subscribeWithCallback(Element subject, final BaseActivity activity, String follow_url, boolean set_subcription, String msg, Runnable onSuccess, boolean useToast) { 
		if (subject==null) return;
		
		// A null or empty follow_url falls back to the community subscription URL. If that is
		// empty too, the method returns without feedback.
		String url = follow_url;
		
		if (url==null || url.length()==0) {
			url = TalvovanUrls.subscribeCommunityUrl();
		}

		if (url==null || url.length()==0) {
			return;
		}
		
		url = url.replace("__SUBJECT_ID__", String.valueOf(subject.getId()));
		
		int subject_type = subject.getType();
		String bc_subject_type="group";
		
		switch(subject_type) {
		case 2:
			bc_subject_type= "user";
			break;
		case 1:
			bc_subject_type = "company";
			break;
		default:
			break;
		}
		
		url = url.replace("__TYPE__", bc_subject_type);
		url = url.replace("__FOLLOW_VALUE__", String.valueOf(set_subcription ? 1 : 0));
		url = SessionManager.replaceTemplateTokens(url);
		
		final String error_title = set_subcription ? "Не удалось подписаться" : "Не удалось отписаться";
		final String already_selected = set_subcription ? "Подписка уже есть" : "Подписка уже удалена";
		final String done_message = set_subcription ? "Подписка добавлена" : "Подписка удалена";
		
		// msg is passed as the progress text, so the progress job starts only when msg is
		// non-empty.
		SubscribeTask task = new SubscribeTask(activity, url, msg, 
				"talvovan_id=" + subject.getTalvovanId(), msg, 
				error_title, already_selected, done_message, onSuccess, useToast, subject, set_subcription);
		task.execute();
	}
		

	/**
	 * Runs one subscription request. errorMessage is reset to empty in onPreExecute and stays
	 * empty only when the request succeeds.
	 */
	public static class SubscribeTask extends BaseAsyncTask {
		private String url = null;
		private BaseActivity activity;
		private String errorMessage = "";
		private String progressText = "";
		private String query = "";
		private String errorTitle = "";
		private String defaultErrorText = "";
		private String alreadyFollowingText = "";
		private Runnable onSuccess = null;
		private boolean showToast = false;
		private Element subject = null;
		private boolean followed = false;
		
		public SubscribeTask(BaseActivity activity, 
				String url, 
				String progress_text, 
				String query,
				String error_title, 
				String defaultErrorText, String alreadyFollowing, String addSuccess, Runnable onSuccess, 
				boolean useToast,
				Element subject, boolean followed) {
			this.activity = activity;
			this.url = url;
			this.progressText = progress_text;
			this.query = query;
			// defaultIfEmpty supplies generic fallback texts for titles and messages that are null
			// or empty.
			this.errorTitle = StringUtils.defaultIfEmpty(error_title, "Ошибка");
			this.defaultErrorText = StringUtils.defaultIfEmpty(defaultErrorText, "Не удалось выполнить действие");
			this.alreadyFollowingText = StringUtils.defaultIfEmpty(alreadyFollowing, "Состояние не изменилось");
			String done_msg = StringUtils.defaultIfEmpty(addSuccess, "Действие выполнено");
			this.onSuccess = onSuccess;
			this.showToast = useToast;
			this.subject = subject;
			this.followed = followed;
		}
		
		/**
		 * The task counts as ready only while its activity is alive. Both doInBackground and
		 * onPostExecute check this.
		 */
		@Override
		public boolean isReady() {
			return BaseActivity.isActivityAlive(activity);
		}
		
		@Override
		protected void onPreExecute() {
			this.errorMessage = "";
		}

		@Override
		protected Void doInBackground(Void... arg) {
			// If the activity is gone, no request is sent, and onPostExecute checks again before
			// touching the UI.
			if (!this.isReady()) {
				return null;
			}
			
			if (this.progressText!=null && this.progressText.length() > 0) {
				JobWorker.startJob(this.progressText);
			}
			// Declared outside the try block so that finally can disconnect it.
			HttpURLConnection httpConn = null;
			
			try {
				httpConn = (HttpURLConnection) new URL(this.url).openConnection();
				UserAgentHelper.setUserAgent(httpConn);

				httpConn.setRequestMethod("GET");
				httpConn.setUseCaches(false);
				int code = httpConn.getResponseCode();
				
				if (code != HttpURLConnection.HTTP_OK) {
					this.errorMessage = "Ошибка соединения с сервером";
					AppLogger.logError("CBESC", String.format("error subscribing %s code=%d url=%s", this.query, code, this.url));		
					AppLogger.logResponseHeaders(httpConn);
					return null;
				}

				String jsonString = StringUtils.readStream(httpConn.getInputStream());
				
				// An empty body counts as a failure even with status 200.
				if (jsonString.length() == 0) {
					this.errorMessage = "Не удалось получить ответ от сервера";
					AppLogger.logError("CBESC", String.format("error subscribing %s, empty response, url=%s", this.query, this.url));		
					AppLogger.logResponseHeaders(httpConn);				
					return null;
				}
				
				HashMap<String, String> json = this.parseResponse(jsonString);
				
				String status = json.get("status");
				
				// A missing status also covers unparseable JSON, because parseResponse then
				// stores only "error".
				if (status == null || status.length() == 0) {
					this.errorMessage = "Неизвестный формат ответа";
					AppLogger.logError("CBESC", String.format("error subscribing %s, url=%s, wrong json=%s", this.query, this.url, jsonString));
					return null;
				}
				
				// Only the literal "false" is a failure, and it uses the server's error text or
				// defaultErrorText. Any other non-empty status, such as "true", counts as success.
				if (status.equals("false")) {
					errorMessage = json.get("error");
					errorMessage = StringUtils.defaultIfEmpty(errorMessage, defaultErrorText);
					AppLogger.logError("CBESC", String.format("error subscribing %s status false, url=%s, error=%s, json=%s", this.query, this.url, errorMessage, jsonString));
					return null;
				}
				
			} catch (IOException e) {
				AppLogger.logException(e);
				
				AppLogger.logErrorWithThrowable("CBESC", String.format("exception subscribing %s, url=%s", this.query, StringUtils.defaultIfEmpty(this.url, "null")), e);

				this.errorMessage = "Ошибка" + NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер");
			} finally {
				if (httpConn != null) {
					httpConn.disconnect();
				}
				JobWorker.endJob();
			}
			
			return null;
		}
		
		/**
		 * Matches lowercase substrings; for example, "Invalid User" maps to the invalid-user text.
		 * A null or empty string comes back unchanged, and any other text is logged and replaced
		 * with a generic error. Only the dialog path uses this; toasts show the raw message.
		 */
		public String translateError(String error) {
			if (error == null || error.length() == 0)	return error;
			
			error = error.toLowerCase();
			
			if (error.contains("invalid user")) {
				return "Неверно задан пользователь";
			}
			
			if (error.contains("you already following")) {
				return alreadyFollowingText; 
			}
			
			
			AppLogger.logError("CBESC", String.format("invalidateErrorText > %s", error));
			
			return "Неизвестная ошибка";
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (!this.isReady()) return;
			
			// A non-empty message means failure, and showToast chooses between a toast and a
			// dialog.
			if (this.errorMessage.length() > 0) {
				if (this.showToast) {
					Toast.makeText(this.activity, this.errorMessage, Toast.LENGTH_LONG).show();
				} else {
					this.activity.showErrorDialog(errorTitle, translateError(this.errorMessage));				
				}
			} else {
				// The new state is stored locally only after a successful reply.
				ForumHistorySync.setSubscribed(subject, followed);
				
				if (this.onSuccess != null) {
					this.onSuccess.run();
				}
			}
		}

		/**
		 * Returns "status" and "error", each defaulting to empty. On a parse failure only "error"
		 * is set, so the caller sees a null status.
		 */
		public HashMap<String, String> parseResponse(String json) {
			HashMap<String, String> map = new HashMap<>();
			
			try {
				JSONObject root = new JSONObject(json);
									
				String status = JsonUtils.optString(root, "status", "");
				String error = JsonUtils.optString(root, "error", "");
				
				
				map.put("status", status);
				map.put("error", error);
			} catch (Exception e) {
				AppLogger.logException(e);
				
				AppLogger.logErrorWithThrowable("CBESC", "subscribe error parseResponse()=" + json, e);
				map.put("error", "Неправильный формат ответа");
			}
	       		
			return map;
		}
		
		
	}

}
