/*
 * Maps contact and messenger service names to numeric type ids, turns a type id plus an online
 * flag into an image descriptor string, and fetches a user's online statuses over HTTP.
 * typeIdFromName feeds buildStatusIcon, and buildStatusIconFromName chains the two.
 * StatusFetchTask gets its request URL from buildStatusUrl and reads the body in doInBackground.
 * parseStatuses turns that body into a map from field key to "true" or "false", and onPostExecute
 * posts the map through EventBus.
 */
package ru.talvovan.app_288000059642.utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;

public class CommunicationStatus {
	/**
	 * The name is lowercased first, so "Telegram" and "telegram" both give 10. A null or empty
	 * name becomes "" and yields -1, while any other unlisted non-empty name yields 42, which
	 * buildStatusIcon draws as the unknown icon.
	 */
	public static int typeIdFromName(String serviceName) {
		int result=-1;
		String name=StringUtils.valueOrDefault(serviceName, "").toLowerCase(); 
		switch (name) {
			case "email": result=0; break;
			case "facebook_messenger": result=1; break;
			case "facebook": result=2; break;
			case "fax": result=3; break;
			case "icq": result=4; break;
			case "instagram": result=5; break;
			case "mobile": result=6; break;
			case "phone": result=7; break;
			case "skype": result=8; break;
			case "tamtam": result=9; break;
			case "telegram": result=10; break;
			case "twitter": result=11; break;
			case "viber": result=12; break;
			case "vk": result=13; break;
			case "whatsapp": result=14; break;
			case "youtube": result=15; break;
			case "zoom": result=16; break;
			case "odnoklassniki": result=17; break;
		}
		// any other non-empty service name is reported as unknown
		if (result==-1 && name.length()>0) result=42;
		return result;
	}
	
	/**
	 * Joins the base image prefix, the service token, "_color" when online, the "_new" suffix and,
	 * when online, the status badge suffix. For id 10 online the result is the base prefix +
	 * ";vmg_info_telegram_color_new;vmg_cloud_status_online*scale=2f*ALIGN=BR"; offline it is the
	 * base prefix + ";vmg_info_telegram_new". Ids with no case, such as -1, return the base prefix
	 * alone.
	 */
	public static String buildStatusIcon(int statusTypeId, boolean isOnline) {
		String iconStr=null;
		String colorStr=isOnline ? "_color" : null;
		String statusSuffix=isOnline ? ";vmg_cloud_status_online*scale=2f*ALIGN=BR" : null;
		String newSuffix="_new";
		switch (statusTypeId) {
			case 0: iconStr=";vmg_info_email"; break;
			case 1: iconStr=";vmg_info_facebook_messenger"; break;
			case 2: iconStr=";vmg_info_facebook"; break;
			case 3: iconStr=";vmg_info_fax"; break;
			case 4: iconStr=";vmg_info_icq"; break;
			case 5: 
					if (!isOnline) {
						iconStr=";vmg_info_instagram";
					}
					else {
						// The online Instagram token already carries the color and new parts, so
						// both suffixes are dropped and only the online badge is appended.
						iconStr=";info_instagram_color_new";
						newSuffix=null;
						colorStr=null;
					}
					break;
			case 6: iconStr=";vmg_info_mobile"; break;
			case 7: iconStr=";vmg_info_phone"; break;
			case 8: iconStr=";vmg_info_skype"; break;
			case 9: iconStr=";vmg_info_tamtam"; break;
			case 10: iconStr=";vmg_info_telegram"; break;
			case 11: iconStr=";vmg_info_twitter"; break;
			case 12: iconStr=";vmg_info_viber"; break;
			case 13: iconStr=";vmg_info_vk"; break;
			case 14: iconStr=";vmg_info_whatsapp"; break;
			case 15: iconStr=";vmg_info_youtube"; break;
			case 16: iconStr=";vmg_info_zoom"; break;
			case 17: iconStr=";vmg_info_odnoklassniki"; break;
			case 42: iconStr=";vmg_info_unknown"; break;
		}
		String result;
		if (iconStr!=null) {
			result=String.format("%s%s%s%s%s", StringUtils.valueOrDefault("$user_image;@drawable;vmg_empty_scale=2.25f", ""), StringUtils.valueOrDefault(iconStr, ""), StringUtils.valueOrDefault(colorStr, ""), StringUtils.valueOrDefault(newSuffix, ""), StringUtils.valueOrDefault(statusSuffix, ""));
		}
		else {
			result="$user_image;@drawable;vmg_empty_scale=2.25f";
		}
		return result;
	}
	public static String buildStatusIconFromName(String serviceName, boolean isOnline) {
		return buildStatusIcon(typeIdFromName(serviceName), isOnline);
	}

	/**
	 * The statuses map is shared by three steps in this order: onPreExecute clears it,
	 * doInBackground fills it from the network, and onPostExecute posts it.
	 */
	public static class StatusFetchTask extends BaseAsyncTask {
		private int userId;
		private HashMap<String, String> statuses=new HashMap<String, String>();
		
		public StatusFetchTask(int userId) {
			super();
			this.userId=userId;
		}
		
		@Override
		protected Void doInBackground(Void... src) {
			try {
				HttpURLConnection connection;
				String url=buildStatusUrl(userId);
				// A non-positive user id or a failed template substitution gives no URL, so
				// nothing is fetched and onPostExecute posts nothing.
				if (StringUtils.isEmpty(url)) return null;
				connection = (HttpURLConnection) (new URL(url).openConnection());
				UserAgentHelper.setUserAgent(connection);
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				int response_code=connection.getResponseCode();
				if (response_code==200) {
					String responseStr=StringUtils.readStreamToString(connection.getInputStream());
					// An empty 200 body is logged together with the response headers and leaves
					// the map empty.
					if (responseStr.length()==0) {
						AppLogger.logError("CVU", String.format("error getting communication status info empty response, url=%s", url));
						AppLogger.logResponseHeaders(connection);
						return null;
					}
					// An unparseable body still yields an "error" entry from parseStatuses, so the
					// map is non-empty and that entry gets posted like a status.
					statuses.clear();
					HashMap<String, String> statusesFromResponse=CommunicationStatus.parseStatuses(responseStr);
					statuses.putAll(statusesFromResponse);
						
				} else {
					AppLogger.logError("CVU", String.format("error getting communication status info response_code=%s url=%s", response_code, url));
					AppLogger.logResponseHeaders(connection);
				} 

			} catch (Exception ex) {
				AppLogger.logErrorWithThrowable("CVU", "error getting communication status info", ex);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			// Only a non-empty map is posted, as event code 152 with the user id and 0 as the
			// other arguments.
			if (statuses.size()>0) {
				EventBus.post(152, userId, 0, statuses);
			}
		}
		
		@Override
		protected void onPreExecute() {
			statuses.clear();
		}
	}
	
	/**
	 * Expects a root object with "status", then "fields", then one object per key holding
	 * "is_online". For {"status":{"fields":{"skype":{"is_online":true},"vk":{}}}} the result is
	 * skype=true, vk=false. A missing "status" or "fields" gives an empty map, and keys whose
	 * value is not an object are skipped. An error on one key is logged without stopping the loop.
	 */
	public static HashMap<String, String> parseStatuses(String src){
		HashMap<String, String> result=new HashMap<>();
		try {
			JSONObject obj;
			JSONObject statusFields;
			JSONObject rObj;
			JSONObject root = new JSONObject(src);
			obj = JsonUtils.optJsonObject(root, "status", null);
			if (obj!=null) {
				statusFields = JsonUtils.optJsonObject(obj, "fields", null);
				if (statusFields!=null) {
					String key;
					Iterator<String> it=statusFields.keys();
					if (it!=null) {
						while (it.hasNext()) {
							try {
								key = it.next();
								if (!StringUtils.isEmpty(key)) {
									rObj = JsonUtils.optJsonObject(statusFields, key, null);
									if (rObj!=null) {
										String status="false";
										boolean isOnline=false;
										try {
											// If reading the flag throws, the error is logged and
											// the key is still stored as "false".
											isOnline=JsonUtils.optBoolean(rObj, "is_online", false);
										}
										catch(Exception ex) {
											AppLogger.logException(ex);
										}
										status=isOnline ? "true" : "false";
										result.put(key, status);
									}
								}
							} catch (Exception ex) {
								AppLogger.logException(ex);
							}
						}
					}
				}
			}
			
		}
		catch(Exception ex) {
			// Reached when the root cannot be parsed; the raw body goes to the log and the map
			// gets an "error" entry.
			AppLogger.logException(ex);
			AppLogger.logErrorWithThrowable("CVU", "get communication statuses info parseResponse()="+src, ex);
			result.put("error", "Неправильный формат ответа");
		}
		return result;
	}	
    
	/**
	 * Returns null for ids of zero or below, or when substitution throws. Otherwise the session
	 * tokens are filled in first, and then "__USER_STATUS_GUID__" is replaced by the id in
	 * decimal.
	 */
	public static String buildStatusUrl(int rvsId) {
		if (rvsId<=0) return null;
		String result;
		String urlTemplate;
		urlTemplate=TalvovanUrls.onlineStatusesUrl();
		try {
			urlTemplate=SessionManager.replaceTemplateTokens(urlTemplate);
			urlTemplate=urlTemplate.replace("__USER_STATUS_GUID__", String.valueOf(rvsId));
			result=urlTemplate;
		} catch (Exception ex) {
			result=null;
		}
		return result;
	}

}
