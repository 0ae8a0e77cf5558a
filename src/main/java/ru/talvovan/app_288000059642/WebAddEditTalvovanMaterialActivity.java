/*
 * Treats the string passed to handleUrl as a JSON reply to adding or editing a material. Checks
 * run in order: error_code, then a non-negative talvovan_material_id, then a non-empty news_info
 * string that itself holds JSON. Only when all pass is a message record built, stored with
 * ForumModule.addMaterialMessage, and the activity finished. Any failed check shows a toast and
 * returns false, leaving the screen open.
 */
package ru.talvovan.app_288000059642;

import android.widget.Toast;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.WebViewController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.JsonUtils;

public class WebAddEditTalvovanMaterialActivity extends WebAppUrlActivity {
	@Override
	public WebViewController.UrlInterceptor createTitleProvider() {
		return new WebViewController.UrlInterceptor() {
			@Override
			public boolean handleUrl(String url) {
				try {
					JSONObject json = new JSONObject(url);
					// -12345 marks a missing error_code so it can be told apart from real codes; 0
					// means success.
					int errorCode = JsonUtils.optInt(json, "error_code", -12345);
					if (errorCode == -12345) {
						AppLogger.logError("WAEBMA", "no error_code parseResponse()=" + url);
						showError("Неправильный формат ответа");
						return false;
					} else if (errorCode != 0) {
						String sErrorText = JsonUtils.optString(json, "error_text", "");
						// An empty error text falls back to a generic message with the code, e.g.
						// code 7 ends in " 7".
						if (sErrorText.length() == 0) {
							showError("Неизвестная ошибка " + String.valueOf(errorCode));
						} else {
							showError(sErrorText);
						}
						return false;
					}
					int talvovanMaterialId = JsonUtils.optInt(json, "talvovan_material_id", -1);
					// A missing id reads as -1 and is rejected; 0 passes.
					if (talvovanMaterialId < 0) {
						AppLogger.logError("WAEBMA", "no talvovan_material_id parseResponse()=" + url);
						showError("Неправильный формат ответа");
						return false;
					}
                    // news_info arrives as a string. It is parsed as JSON below, and invalid JSON
                    // throws into the catch block.
                    String newsInfo = JsonUtils.optString(json, "news_info", "");
                    if (newsInfo.length() == 0) {
						AppLogger.logError("WAEBMA", "no msg_info parseResponse()=" + url);
						showError("Неправильный формат ответа");
						return false;
					}
                    JSONObject newsInfoJson = new JSONObject(newsInfo);
                    String original_text = JsonUtils.optString(newsInfoJson, "original_text", "");
                    String original_creator_id = JsonUtils.optString(newsInfoJson, "original_creator_id", "");
                    String original_creator_name = JsonUtils.optString(newsInfoJson, "original_creator_name", "");
                    // A missing date reads as 0, and this one value is passed as both date
                    // arguments of addMaterialMessage.
                    int original_creation_date = JsonUtils.optInt(newsInfoJson, "original_creation_date", 0);
					SessionManager.logEvent("FORUMMSG", String.valueOf(talvovanMaterialId));
					SessionManager.logEvent("FORUMMSG", newsInfo);
					JSONObject msgJson = new JSONObject("{}");
					msgJson.put("talvovan_material_id", talvovanMaterialId);
					msgJson.put("message", original_text);
					msgJson.put("id", original_creator_id);
					msgJson.put("name", original_creator_name);
					// news_info is parsed again here so it is stored as a nested object, not as a
					// string.
					msgJson.put("news_info", new JSONObject(newsInfo));
					ForumModule.addMaterialMessage(getElement(), msgJson.toString(), original_creation_date, original_creation_date, talvovanMaterialId);
					// Finishing happens only after the store call returns, so a throw there keeps
					// the activity open.
					WebAddEditTalvovanMaterialActivity.this.finish();
					return true;
				} catch (Exception e) {
					AppLogger.logException(e);
					AppLogger.logErrorWithThrowable("WAEBMA", String.format("!!! except WebAddEditTalvovanMaterialActivity.parseJson = \"%s\"", StringUtils.valueOrDefault(url, "(null)")), e);
				}
				return false;
			}
		};
	}

	public void showError(String s) {
		// A null or empty text shows nothing.
		if (StringUtils.isNullOrEmpty(s)) {
			return;
		}
		try {
			Toast.makeText(WebAddEditTalvovanMaterialActivity.this, s, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("WAEBMA", "displayError except", e);
		}
	}

	@Override
	public String getScreenName() {
		// Adds this class's name in front of the superclass screen name.
		return String.format("WebAddEditTalvovanMaterialActivity>%s", super.getScreenName());
	}

}
