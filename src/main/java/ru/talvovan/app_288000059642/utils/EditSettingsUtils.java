/*
 * Static helpers for editing an item's settings: they build URLs from templates with session
 * tokens filled in, and read the server's JSON reply into a string map.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;

public class EditSettingsUtils {

	/**
	 * Returns null for an empty URL. Otherwise it adds the auth token, fills template tokens, and
	 * appends hide_left_side=1.
	 */
	public static String getHideLeftSideUrl(String currentUrl) {
		if (StringUtils.isEmpty(currentUrl)) return null;
		String url = SessionManager.replaceTemplateTokens(TalvovanUrls.addAuthToken(currentUrl));
		return StringUtils.appendUrlParam(url, "hide_left_side", "1");
	}

	/**
	 * Never returns null. "result" is lower-cased and missing keys become empty strings. If the
	 * JSON cannot be parsed, an "error" entry is added, which callers can check.
	 */
	public static HashMap<String, String> parseEditSettingsInfo(String json) {
		HashMap<String, String> res = new HashMap<>();
		try {
			JSONObject root = new JSONObject(json);
			String result = JsonUtils.optString(root, "result", "");
			res.put("result", result.toLowerCase());
			res.put("settings_href", JsonUtils.optString(root, "settings_href", ""));
		} catch (JSONException ex) {
			AppLogger.logErrorWithThrowable("ESIH",
					"get edit settings info parseResponse()=" + json, ex);
			res.put("error", "Неправильный формат ответа");
		}
		return res;
	}

	/**
	 * Returns null for a null element or for any exception while building. A type of 2 maps to
	 * "user" and every other type maps to "group".
	 */
	public static String buildItemUrl(Element element) {
		if (element == null) return null;
		String template = TalvovanUrls.editSettingsUrl();
		try {
			return SessionManager.replaceTemplateTokens(template)
					.replace("__ITEM_ID__", String.valueOf(element.getId()))
					.replace("__ITEM_TYPE__", (element.getType() == 2) ? "user" : "group");
		} catch (Exception ex) {
			return null;
		}
	}
}
