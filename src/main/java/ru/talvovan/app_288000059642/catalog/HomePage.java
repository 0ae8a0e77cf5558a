/*
 * Turns a JSON string into home page settings. setContent stores only the caption and timestamp in
 * the base element, logs the raw content, clears every field and then fills the flags, texts and
 * link items from the object. Errors during parsing are caught and logged rather than passed to
 * the caller.
 */
package ru.talvovan.app_288000059642.catalog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.JsonUtils;

/**
 * Home page element whose content is a JSON object. Each setContent call re-parses the whole
 * object into the fields below.
 */
public class HomePage extends Element {

    /**
     * One link from the urls array; setContent creates one only when its caption is non-empty, and
     * url defaults to an empty string.
     */
    public static class UrlItem {
        public String caption;
        public String url;
    }

    private boolean isPublished = false;
    private boolean isDeleted = false;
    private boolean isBlocked = false;

    private boolean isAvailableForAndroid = false;
    private boolean isAvailableForIos = false;
    private boolean isAvailableForWindows = false;

    private String title = null;
    private String description = null;
    private String textColor = null;
    private String backImg = null;

    private String start = null;
    private String home = null;
    private String homeType = null;


    private String urlsJson = null;
    /**
     * Created on the first accepted link, so it stays null until a parse yields one. reset only
     * clears it, so after that it remains an empty list instead of returning to null.
     */
    public ArrayList<UrlItem> urlItems = null;

    public HomePage(int id, ElementRegistry registry) {
        super(id, registry);
    }

    /**
     * Runs before each parse so nothing from earlier content survives. On a failed parse, fields
     * set before the error keep their new values and the rest stay at these defaults.
     */
    private void reset() {
        this.isPublished = false;
        this.isDeleted = false;
        this.isBlocked = false;
        this.isAvailableForAndroid = false;
        this.isAvailableForIos = false;
        this.isAvailableForWindows = false;
        this.title = null;
        this.description = null;
        this.textColor = null;
        this.backImg = null;
        this.start = null;
        this.home = null;
        this.homeType = null;
        this.urlsJson = null;
        if (this.urlItems != null) {
            this.urlItems.clear();
        }
    }

    @Override
    public void setContent(String caption, String content, int timestamp) {
        // The base element receives empty content, so afterwards the JSON text exists only as the
        // parsed fields and urlsJson.
        super.setContent(caption, "", timestamp);
        SessionManager.logEvent("ADMINHOMEPAGECONT", StringUtils.orDefault(content, "(empty_content)"));
        reset();
        try {
            // Парсить JSON
            JSONObject obj = new JSONObject(content);
            // A flag is true only for the string "1" after lowercasing; "0", "true" or a missing
            // key all give false.
            this.isAvailableForAndroid = JsonUtils.optString(obj, "is_available_for_android", "0").toLowerCase().equals("1");
            this.isAvailableForIos = JsonUtils.optString(obj, "is_available_for_ios", "0").toLowerCase().equals("1") ;
            this.isAvailableForWindows = JsonUtils.optString(obj, "is_available_for_windows", "0").toLowerCase().equals("1") ;
            this.isPublished = JsonUtils.optString(obj, "is_published", "0").toLowerCase().equals("1") ;
            this.isDeleted = JsonUtils.optString(obj, "is_deleted", "0").toLowerCase().equals("1") ;
            this.isBlocked = JsonUtils.optString(obj, "is_blocked", "0").toLowerCase().equals("1") ;
            this.title = JsonUtils.optString(obj, "title", "");
            this.description = JsonUtils.optString(obj, "description", "");
            this.textColor = JsonUtils.optString(obj, "text_color", "");
            this.backImg = JsonUtils.optString(obj, "back_img", "");
            JsonUtils.optInt(obj, "user_guid", -1);
            JsonUtils.optInt(obj, "app_id", -1);
            this.start = JsonUtils.optString(obj, "start", "");
            this.home = JsonUtils.optString(obj, "home", "");
            this.homeType = JsonUtils.optString(obj, "home_type", "");
            // urlsJson keeps the raw text, with "[]" as the default, while the loop below builds
            // urlItems from the same key.
            this.urlsJson = JsonUtils.optString(obj, "urls", "[]");
            JSONArray jsonUrls = JsonUtils.optJsonArray(obj, "urls", null);

            if (jsonUrls != null && jsonUrls.length() > 0) {
                final int cnt = jsonUrls.length();
                for (int ix = 0; ix < cnt; ++ix) {
                    // getJSONObject throws if an entry is not an object; the catch then ends the
                    // loop, and items added before that point remain.
                    JSONObject url = jsonUrls.getJSONObject(ix);
                    if (url != null) {
                        String cap = JsonUtils.optString(url, "caption", "");
                        if (!StringUtils.isEmpty(cap)) {
                            String u = JsonUtils.optString(url, "url", "");
                            UrlItem item = new UrlItem();
                            item.caption = cap;
                            item.url = u;
                            if (urlItems == null) urlItems = new ArrayList<>();
                            urlItems.add(item);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable(
                    "AHSE",
                    String.format("%s setContent c=\"%s\" e_msg=%s", this.toString(), StringUtils.orDefault(content, "(null)"), ex.getMessage()),
                    ex);
        }
    }

}
