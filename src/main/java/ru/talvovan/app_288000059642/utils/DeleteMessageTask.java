/*
 * Deletes one forum message on the server in the background and reports the outcome. onPreExecute
 * starts a progress job and resets the response ids to -1. doInBackground builds the delete URL
 * from either a post id and type or a message number and server id, sends a GET request and lets
 * parseResponse read the ids the server returns. onPostExecute marks the message deleted locally
 * only when errorMessage is still null, then posts a DeleteResult event and ends the job;
 * errorMessage is the shared flag, and null means success.
 */
package ru.talvovan.app_288000059642.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

public class DeleteMessageTask extends BaseAsyncTask {

	public Element subject;
	public String errorMessage = null;
	/**
	 * postId, serverId and msgNo identify the message to delete; postType decides which of them go
	 * into the request.
	 */
	public int postId = 0;
	public int serverId = 0;
	public int msgNo = 0;
	public String postType = null;
	/**
	 * Ids returned by the server in "deleted_message". They are passed to markMessagesDeleted
	 * instead of the requested ids.
	 */
	private int responsePostId = 0;
	private int responseServerId = 0;
	private int responseMsgNo = 0;
	/**
	 * True only when the request used post_type=news; it is forwarded to markMessagesDeleted.
	 */
	private boolean isNews = false;
	
	public DeleteMessageTask(Element subject, int postId, int serverId, int msgNo, String postType) {
		this.subject = subject;
		this.postId = postId;
		this.serverId = serverId;
		this.msgNo = msgNo;
		this.postType = postType;
	}
	
	/**
	 * Returns a fixed prefix followed by the current UTC time formatted down to milliseconds.
	 */
	private String buildTaskName() {
		SimpleDateFormat sdf = new SimpleDateFormat("mmddyyyyhhmmssSSS");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return String.format("%s%s", "RVSCenterForumsDeleteMessageTask", sdf.format(new Date()));
	}

	@Override
	protected Void doInBackground(Void... arg) {		
		String id  = buildTaskName();	
			
		String url = "";

		try {		
			url = TalvovanUrls.forumMessageDeleteUrl();
			boolean ok = false;
			
			// The post-id form is used only for a positive postId with a type of news or repost,
			// in any letter case. For example, postId 12 and "News" append
			// "&post_id=12&post_type=news" and set isNews.
			if (this.postId > 0) {
				if (this.postType != null) {
					String pt = this.postType.toLowerCase();
					if (pt.equals("news") || pt.equals("repost")) {
						url = String.format("%s&post_id=%d&post_type=%s", url, this.postId, pt);
						isNews = pt.equals("news");
						ok = true;
					}
				}
			}
			
			// Falls back to msg_no and server_id. Both accept zero, so with the default values of
			// 0 this branch is taken unless a negative id is passed.
			if (!ok) {
				if (this.serverId >= 0 && this.msgNo >= 0) {
					url = String.format("%s&msg_no=%d&server_id=%d", url, this.msgNo, this.serverId);
					ok = true;
				}				
			}
			
			if (!ok) {
				this.errorMessage = "Нет данных о сообщении";
				return null;
			}
			
			// Session tokens are substituted after the query parameters are appended, so the whole
			// URL goes through one replacement pass.
			url = SessionManager.replaceTemplateTokens(url);

			HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
			UserAgentHelper.setUserAgent(httpConn);
			httpConn.setRequestMethod("GET");
			httpConn.setUseCaches(false);
			int code = httpConn.getResponseCode();
			// Any status other than 200 fails the task before the body is read, and the code, URL
			// and headers are logged.
			if (code!= HttpURLConnection.HTTP_OK) {
				this.errorMessage = "Неправильный ответ от сервера";
				AppLogger.logError("FMDAT", String.format("response_code=%d url=%s error=%s", code, url, this.errorMessage));
				AppLogger.logResponseHeaders(httpConn);
				return null;
			}

			String json = StringUtils.readStream(httpConn.getInputStream());
			parseResponse(json);	// читаем ответ с сервака
			
			// Any message set by parseResponse, whether server text or a format error, ends the
			// task as a failure.
			if (this.errorMessage != null) return null;
			
			// Fails only when the server returned no post id and both requested ids are negative.
			if (this.responsePostId < 0 && this.serverId < 0 && this.msgNo < 0) {
				this.errorMessage =  "Нет данных о сообщении";
				return null;
			}
	
			return null;
						
		} catch (IOException e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("FMDAT", String.format("Error sending forum message - post url=%s", url), e);
			// The user-facing message comes from the network client status, or the default suffix
			// if there is none.
			this.errorMessage = NClient.getStatusOrDefault(" - не удалось сделать запрос на сервер");
			return null;
		} 
	}

	@Override
	protected void onPreExecute() {
		JobWorker.startJob("Удаление сообщения...");
		this.errorMessage = null;
		// -1 means "not returned by the server", matching the optInt defaults in parseResponse.
		this.responsePostId = -1;
		this.responseServerId = -1;
		this.responseMsgNo = -1;
		isNews = false;
	}
	
	@Override
	protected void onPostExecute(Void v) {
		try {
			boolean rv = this.errorMessage == null;
			if (rv) {
				ForumModule.markMessagesDeleted(subject, this.responsePostId, this.responseServerId, this.responseMsgNo, isNews);
			}
			 
	        // Event 161 is posted on both success and failure; listeners tell them apart by a null
	        // or non-null errorMessage.
	        EventBus.post(161, 0, 0, new DeleteResult(subject, this.errorMessage));
		} finally {
			// The job indicator is ended even if markMessagesDeleted throws.
			JobWorker.endJob();
		}
	}
	
	public void parseResponse(String json) {
		try {
			JSONObject root = new JSONObject(json);
						
			// A non-empty error_text is stored but parsing continues. The ids may still be read,
			// yet doInBackground treats any stored message as a failure.
			String et = JsonUtils.optString(root, "error_text", "");
			if (et.length()>0) {
				this.errorMessage = et;
			} 				
						
			// A missing "deleted_message" object replaces any error_text with the format error.
			JSONObject dm = JsonUtils.optJsonObject(root, "deleted_message", null);
			if (dm==null) {
				this.errorMessage = "Неправильный формат ответа";
				return;
			}
			
			// Keys that are absent keep the -1 default, which the check in doInBackground relies
			// on.
			this.responsePostId = JsonUtils.optInt(dm, "talvovan_post_id", -1);
			this.responseServerId = JsonUtils.optInt(dm, "server_id", -1);
			this.responseMsgNo = JsonUtils.optInt(dm, "msg_no", -1);

		} catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("CBCNA", "error parseResponse()=" + json, e);
			this.errorMessage = "Неправильный формат ответа";
		}
	}
	
	/**
	 * Event payload that carries the subject and the error text, which is null on success.
	 */
	public static class DeleteResult {
		
		public String errorMessage;
		public Element subject;
		
		public DeleteResult(Element subject, String errorMessage) {
			this.subject = subject;
			this.errorMessage = errorMessage;
		}
	}
	
}
