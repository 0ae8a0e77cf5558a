/*
 * Holds homepage state in static fields fed from two separate sources. loadSettings reads the
 * group's settings content from the catalog and takes its HOMEPAGE_SETTINGS entry; parseSettings
 * fills enabled, useHomepage, homepageType, the app id, the URL and the links, which isEnabled and
 * isTargetValid judge. save and ensureLoaded keep a JSON string in the database parameters under
 * one key, and parseJson turns it into homepageTypeValue, minitelPage and urlItems, which
 * getCaption, getPage, getLinks and hasHomepage read. The two sources load lazily and
 * independently, with no locking.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.utils.UnauthorizedContent.HomepageLink;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

public class HomepageManager {

	// information about homepage
	public static boolean supported = GroupSeeder.isRvsBrand();
	public static boolean enabled = false;
	public static boolean useHomepage = false;
	public static String homepageType = null; // app, url or links
	public static String homepageApp = null;
	public static String homepageAppId = null;
	public static String homepageUrl = null; // url to open
	public static LinkedHashMap<String, String> homepageLinks = new LinkedHashMap<String, String>(); // keys = url, values = name

	/**
	 * Set only by loadSettings; it gates the settings source, not homepageJson.
	 */
	private static boolean loaded = false;

	private static final String SQL_HOMEPAGE_INFO_JSON = "APP_HOMEPAGE_INFO_JSON";
	public static String homepageJson = null;

	private static int homepageTypeValue = -1; // 0 - app, 1 - channel, 2 - links

	private static Element minitelPage = null;

	private static ArrayList<HomepageLink> urlItems = new ArrayList<HomepageLink>();

	/**
	 * Clears only the settings-side fields; the parseJson state and loaded are left untouched.
	 */
	public static void reset() {
		enabled = false;
		useHomepage = false;
		homepageType = null;
		homepageApp = null;
		homepageAppId = null;
		homepageUrl = null;
		homepageLinks.clear();
	}

	public static String getTypeName(String type) {
		if (type != null) {
			if (type.equals("INI_HOMEPAGE_FROM_ADMIN_VALUE")) {
				return "Стандартная";
			} else if (type.equals("INI_HOMEPAGE_APPLICATION_VALUE")) {
				return "Приложение";
			}
		}
		return "";
	}

	/**
	 * Type 0 prefers "app_start_page_caption", then "app_name"; type 1 uses the page title; either
	 * falls back to a fixed caption. For type 2 without a page, a caption is returned only when at
	 * least one link exists, else the result is empty.
	 */
	public static String getCaption() {

		ensureLoaded();

		String caption = "";

		if (minitelPage != null) {
			if (homepageTypeValue == 0) { // app start
				caption = minitelPage.getAttribute("app_start_page_caption", "");
				if (caption.length() == 0)
					caption = minitelPage.getAttribute("app_name", "");
			}
			else if (homepageTypeValue == 1) { // news channel
				caption = minitelPage.getTitle();
			}
			if (caption.length() == 0)
				caption = homepageTypeValue == 1 ? "Канал" : "Сервис";
		} else if (homepageTypeValue == 2) {
			if (urlItems.size() > 0)
				caption = "Домашняя страница";
		}

		return caption;
	}

	public static Element getPage() {

		ensureLoaded();

		return minitelPage;
	}

	public static ArrayList<HomepageLink> getLinks() {

		ensureLoaded();

		return urlItems;
	}

	/**
	 * Judges only the JSON-side state: type 0 needs a page with a non-empty "app_url", type 1 any
	 * page, and type 2 at least one link. Any other value, including -1, gives false.
	 */
	public static boolean hasHomepage() {

		ensureLoaded();

		if (homepageTypeValue == 0) {
			if (minitelPage != null) {
				String appUrl = minitelPage.getAttribute("app_url", "");
				return (appUrl.length() > 0);
			}
			return false;
		} else if (homepageTypeValue == 1) {
			return (minitelPage != null);
		} else if (homepageTypeValue == 2) {
			return (urlItems.size() > 0);
		} else {
			return false;
		}
	}

	public static boolean isLoaded() {
		return hasHomepage();
	}

	public static boolean isMinitelChannel() {
		ensureLoaded();
		return homepageTypeValue == 1 && minitelPage != null;
	}

	public static boolean isLinksType() {
		ensureLoaded();
		return homepageTypeValue == 2;
	}

	/**
	 * Loads the settings on first use, then needs both flags and a valid target; only
	 * settings-side fields take part.
	 */
	public static boolean isEnabled() {

		if (!supported)
			return false;

		load(); // loads the settings if they are not loaded yet

		return enabled && useHomepage && isTargetValid();
	}

	/**
	 * Same test as isEnabled without triggering a load, so before any load it sees the reset
	 * defaults and returns false.
	 */
	public static boolean isHomepageReady() {

		if (!supported)
			return false;

		return enabled && useHomepage && isTargetValid();
	}

	public static boolean isValidType(int value) {
		if(value < 0) return false;
		else return value == 0 || value == 1 || value == 2;
	}

	/**
	 * "app" needs an id that parseTalvovanId splits into two positive parts, and "url" needs a
	 * non-empty URL. "links" passes even when homepageLinks is empty.
	 */
	public static boolean isTargetValid() {
		if (homepageType == null)
			return false;
		else if (homepageType.equals("app")) {

			SessionManager.IntPair appId = Element.parseTalvovanId(homepageAppId);

			return (appId != null) && (appId.x > 0) && (appId.y > 0);
		} else if (homepageType.equals("url")) {
			return !StringUtils.isEmpty(homepageUrl);
		} else if (homepageType.equals("links")) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts from reset, so absent fields keep their defaults and an empty or unparsable string
	 * leaves everything off. Links need both "href" and "name". A repeated href keeps its first
	 * position and takes the later name: a→X, b→Y, a→Z gives a=Z, b=Y in that order.
	 */
	public static void parseSettings(String settings) {

		reset();

		if (StringUtils.isEmpty(settings))
			return;

		JSONObject jsonObject = JsonUtils.parseJsonObject(settings);
		if (jsonObject == null)
			return;

		enabled = JsonUtils.optBoolean(jsonObject, "enabled", false);
		String startPage = JsonUtils.optString(jsonObject, "start_page", null); // read but not used
		useHomepage = JsonUtils.optBoolean(jsonObject, "use_homepage", false);
		homepageType = JsonUtils.optString(jsonObject, "homepage_type", null);
		homepageApp = JsonUtils.optString(jsonObject, "homepage_app", null);
		homepageAppId = Element.normalizeId(homepageApp, 4);
		homepageUrl = JsonUtils.optString(jsonObject, "homepage_url", null);

		JSONArray linksArray = JsonUtils.optJsonArray(jsonObject, "homepage_links", null);
		if (linksArray != null && linksArray.length() > 0) {
			for (int i = 0; i < linksArray.length(); i++) {
				JSONObject linkObject = null;
				try {
					linkObject = linksArray.getJSONObject(i);
				} catch (Exception e) {

				}
				if (linkObject != null) {
					String linkHref = JsonUtils.optString(linkObject, "href", null);
					String linkName = JsonUtils.optString(linkObject, "name", null);

					if (linkHref != null && linkName != null) {
						homepageLinks.put(linkHref, linkName);
					}
				}
			}
		}
	}

	/**
	 * Clears the derived state first, so an empty or invalid string leaves no homepage; any
	 * exception ends parsing with whatever was filled so far.
	 */
	public static void parseJson() {

		homepageTypeValue = -1;
		minitelPage = null;
		urlItems.clear();

		if (homepageJson == null || homepageJson.length() == 0)
			return;

		try {
			JSONObject jsonObject = new JSONObject(homepageJson);

			homepageTypeValue = JsonUtils.optInt(jsonObject, "homepage_type", -1);

			if(!isValidType(homepageTypeValue))
				return;

			String strPage = JsonUtils.optString(jsonObject, "minitel", null);
			if (strPage != null) {

				SessionManager.IntPair pageId = Element.parseTalvovanId(strPage);

				if ((pageId.x > 0) && (pageId.y > 0))
				{
					minitelPage = Catalog.findElement(pageId.y, pageId.x);
					if (minitelPage == null)
						minitelPage = Catalog.getElement(pageId.y, pageId.x);
				}

			}

			// URLs are read only for type 2. Entries lacking a non-empty caption or url are
			// skipped, but ids come from the array position, so skipping the second of three
			// entries leaves ids "0" and "2". open_in_app counts only when it is exactly 1.
			if (homepageTypeValue == 2) {

				JSONArray urlArray = JsonUtils.optJsonArray(jsonObject, "urls", null);
				if (urlArray != null && urlArray.length() > 0) {
					for (int i = 0; i < urlArray.length(); i++) {

						JSONObject urlObj = urlArray.getJSONObject(i);
						if (urlObj != null) {
							String caption = JsonUtils.optString(urlObj, "caption", null);
							String url = JsonUtils.optString(urlObj, "url", null);
							boolean openInApp = JsonUtils.optInt(urlObj, "open_in_app", -1) == 1;

							if (caption == null || caption.length() <= 0 || url == null || url.length() <= 0)
								continue;

							urlItems.add(new HomepageLink(String.valueOf(i), url, caption, openInApp));
						}
					}
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Returns null for a null or empty map. A map whose entries all have empty keys or values
	 * gives "{}", which parseJson later treats as an invalid type.
	 */
	public static String toJson(HashMap<String, String> settings) {

		if (settings == null || settings.size() == 0)
			return null;

		String result = null;

		try {
			JSONObject jsonObject = new JSONObject("{}");

			for (Map.Entry<String, String> entry : settings.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				if (key == null || key.length() == 0)
					continue;
				if (value == null || value.length() == 0)
					continue;

				jsonObject.put(key, value);
			}

			result = jsonObject.toString();

		} catch (Exception e) {
		}

		return result;
	}

	public static void load() {
		loadSettings(true);
	}

	/**
	 * With ifNeed false it always reloads; otherwise it loads once. Without a group key or catalog
	 * content, parseSettings gets an empty string and all settings stay off.
	 */
	public static void loadSettings(boolean ifNeed) {

		boolean needReload = !ifNeed || !loaded;
		if (!needReload)
			return;

		isHomepageReady();

		String settingsGroup = null;

		if (GroupSeeder.hasGroupKey())
			settingsGroup = String.format("TALVOVAN_SETTINGS_%s", NClient.getGroupKey());

		String settingsStr = "";

		if (settingsGroup != null) {
			String content = Catalog.getContent("RVS_SETTINGS_TYPE", settingsGroup, ""); // строка Settings
			if (content != null && content.length() > 0) {
				settingsStr = StringUtils.valueOrDefault(TagParser.toMap(content).get("HOMEPAGE_SETTINGS"), null); // строка HomepageSettings
			}
		}

		parseSettings(settingsStr);

		// Set even when nothing was found, so a missing group key is not retried unless
		// loadSettings(false) is called.
		loaded = true;

		isHomepageReady();
	}

	/**
	 * Persists first, with null stored as "", then updates memory and reparses. homepageJson keeps
	 * a null here, so after save(null) the next ensureLoaded reads the stored value back.
	 */
	public static void save(String json) {
		DbHelper.Params.putString(SQL_HOMEPAGE_INFO_JSON, StringUtils.valueOrDefault(json, ""));
		homepageJson = json;

		parseJson();
	}

	public static void save(HashMap<String, String> settings) {

		String json = toJson(settings);
		save(json);
	}

	/**
	 * Reads the stored JSON only while homepageJson is null; after that, only save changes it.
	 */
	public static void ensureLoaded() {

		if (homepageJson == null) {

			homepageJson = DbHelper.Params.getString(SQL_HOMEPAGE_INFO_JSON, "");
			parseJson();
		}
	}
}
