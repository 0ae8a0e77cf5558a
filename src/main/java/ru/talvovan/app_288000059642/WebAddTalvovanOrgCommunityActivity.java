/*
 * Treats the string passed to handleUrl as a JSON reply to creating an organization community. It
 * checks error_text, the element object, its minitel value, non-empty content and a non-negative
 * date. It then writes name and content into the resolved Element, inserts it through
 * CatalogStore, subscribes it through ForumHistorySync and finishes. A failed check shows a toast
 * and returns false.
 */
package ru.talvovan.app_288000059642;

import android.widget.Toast;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.appinfo.CatalogStore;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.WebViewController;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.JsonUtils;

public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {

	@Override
	public WebViewController.UrlInterceptor createTitleProvider() {
		return new WebViewController.UrlInterceptor() {
			@Override
			public boolean handleUrl(String url) {
				try {
					JSONObject json = new JSONObject(url);
					// error_text must be present. Missing means a malformed reply, empty means
					// success, and any other text is shown to the user as is.
					// optString reads an empty value as missing, so presence is checked on the object.
					String errorText = json.has("error_text") ? JsonUtils.optString(json, "error_text", "") : null;
					if (errorText == null) {
						AppLogger.logError("WABOCA", "no error_text in response=" + url);
						showError("Неправильный формат ответа");
						return false;
					} else if (errorText.length() > 0) {
						showError(errorText);
						AppLogger.logError("WABOCA", "error_text=" + errorText);
						return false;
					}
					// element must be a JSON object; anything else yields null and is rejected.
					JSONObject element = JsonUtils.optJsonObject(json, "element", null);
					if (element == null) {
						AppLogger.logError("WABOCA", "no element in response=" + url);
						showError("Неправильный формат ответа");
						return false;
					}
					// A null default lets a missing minitel be told apart from a present one.
					String minitel = JsonUtils.optString(element, "minitel", null);
					if (minitel == null) {
						AppLogger.logError("WABOCA", "no minitel in response=" + url);
						showError("Неправильный формат ответа");
						return false;
					}
					// A null result means the value maps to no catalog element, and the reply is
					// rejected.
					Element el = Element.fromTalvovanId(minitel);
					if (el == null) {
						AppLogger.logError("WABOCA", "wrong minitel in response=" + url);
						showError("Неправильный формат ответа");
						return false;
					}
					// name may be empty; only content is required to be non-empty.
					String name = JsonUtils.optString(element, "name", "");
					String content = JsonUtils.optString(element, "content", "");
					if (content.length() == 0) {
						AppLogger.logError("WABOCA", "no content in response=" + url);
						showError("Неправильный формат ответа");
						return false;
					}
					// The date comes as a string. With -1 as the fallback, a missing or
					// non-numeric value and any negative number are all rejected, while "42"
					// passes.
					int dateUTC = StringUtils.parseInt(JsonUtils.optString(element, "date", ""), -1);
					if (dateUTC < 0) {
						AppLogger.logError("WABOCA", "wrong date in response=" + url);
						showError("Неправильный формат ответа");
						return false;
					}
					// The in-memory element gets the new content before the same data is stored.
					el.setContent(name, content, 0);
					CatalogStore.insertElement(el.getId(), el.getType(), name, content, dateUTC, true);
					// Subscription follows the insert so the stored element exists first.
					ForumHistorySync.setSubscribed(el, true);
					WebAddTalvovanOrgCommunityActivity.this.finish();
					return true;
				} catch (Exception e) {
					AppLogger.logException(e);
					AppLogger.logErrorWithThrowable("WABOCA", String.format("!!! except WebAddTalvovanOrgCommunityActivity.parseJson = \"%s\"", StringUtils.valueOrDefault(url, "(null)")), e);
				}
				return false;
			}
		};
	}

	public void showError(String s) {
		if (StringUtils.isNullOrEmpty(s)) {
			return;
		}
		try {
			Toast.makeText(WebAddTalvovanOrgCommunityActivity.this, s, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			AppLogger.logException(e);
			AppLogger.logErrorWithThrowable("WABOCA", "displayError except", e);
		}
	}

	@Override
    public String getScreenName() {
        // Adds this class's name in front of the superclass screen name.
        return String.format("WebAddTalvovanOrgCommunityActivity>%s",super.getScreenName());
    }
}
