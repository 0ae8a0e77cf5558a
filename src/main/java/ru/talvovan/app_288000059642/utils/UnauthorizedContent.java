/*
 * Fetches and holds, in static state, content to show before the user logs in: channel and service
 * entries, an optional homepage (a link list or a URL) and a key named auk. fetch resolves a
 * content id, then queues a job that starts an UnauthorizedContentTask. The task's constructor
 * clears the held content, doInBackground requests a URL built from a template and parses the JSON
 * into new lists and a homepage, and onPostExecute ends loading and posts event 185. The loading,
 * fetchTask and unavailable flags keep fetches from overlapping. hasUnauthorizedContent and
 * shouldFetch combine these flags with the loaded content, and the getters return the live static
 * objects.
 */
package ru.talvovan.app_288000059642.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.catalog.AvatarUser;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.SessionManager;

import static ru.talvovan.app_288000059642.utils.JsonUtils.optBoolean;
import static ru.talvovan.app_288000059642.utils.JsonUtils.optInt;
import static ru.talvovan.app_288000059642.utils.JsonUtils.optJsonObject;
import static ru.talvovan.app_288000059642.utils.JsonUtils.optString;

public class UnauthorizedContent {

    /**
     * Set when no content id can be found. Once true, fetch returns at its first guard, and the
     * only line clearing it sits past that guard, so it stays set; reset does not touch it.
     */
    private static boolean unavailable;
    /**
     * Content id resolved on the first fetch that finds one and kept afterwards; reset leaves it.
     */
    private static String minitelContent;
    /**
     * Taken from the response's result object; buildSubscriptionUrl returns null while it is
     * missing or empty.
     */
    private static String auk;
    private static boolean unauthorizedViewEnabled;
    /**
     * True from fetch until onPostExecute. It also covers the gap before the queued job creates
     * fetchTask.
     */
    private static boolean loading;
    /**
     * Set only in onPostExecute when no error message was recorded; 0 means no such fetch since
     * start or the last reset.
     */
    private static long lastFetchTime;
    private static UnauthorizedContentTask fetchTask;

    /**
     * Cleared in place by reset and the task constructor, but replaced by a new list when a
     * response is parsed.
     */
    private static ArrayList<AvatarUser> channels = new ArrayList<>();
    private static ArrayList<AvatarUser> services = new ArrayList<>();
    private static HomepageConfig homepage = null;

    /**
     * Org and com brands never report content. Otherwise the view must be enabled and at least one
     * of homepage, channels or services present. Each call that finds channels also calls
     * ForumMessageHelper.init().
     */
    public static boolean hasUnauthorizedContent() {

        if (GroupSeeder.isAnyOrgOrComBrand()) {
            return false;
        }

        boolean hasContent = unauthorizedViewEnabled
                && (hasHomepage() || hasChannels() || hasServices());

        if (hasContent && hasChannels()) {
            ForumMessageHelper.init();
        }

        return hasContent;
    }

    /**
     * Clears the loaded content and fetch time only. unavailable, minitelContent, loading and
     * fetchTask keep their values, so a running task can still refill the content afterwards.
     */
    public static void reset() {
        lastFetchTime = 0;
        unauthorizedViewEnabled = false;
        homepage = null;
        auk = null;

        channels.clear();
        services.clear();
    }


    /**
     * Returns the live list. A caller holding it sees it emptied when a new task is constructed,
     * but does not see lists installed by a later parse, because those replace the reference.
     */
    public static ArrayList<AvatarUser> getChannels() {
        return UnauthorizedContent.channels;
    }

    public static HomepageConfig getHomepage() {
        return UnauthorizedContent.homepage;
    }

    public static ArrayList<AvatarUser> getServices() {
        return UnauthorizedContent.services;
    }


    /**
     * Needs the auk from the last parsed response and returns whatever
     * SessionManager.buildPseudoAuthToken builds from the app name and that key.
     */
    public static String buildSubscriptionUrl() {

        if( auk == null || auk.length() == 0 ) {
            return null;
        }

        // replaceAll treats the first argument as a regex; on this fixed string it strips the
        // prefix and leaves the last segment as the app name.
        String appName = "ru.talvovan.app_288000059642".replaceAll("ru.talvovan.", "");
        if( appName == null || appName.length() == 0 ) {
            return null;
        }

        return SessionManager.buildPseudoAuthToken(appName, auk);
    }


    /**
     * Immediate, non-delayed fetch.
     */
    public static void load() {
        fetch(false);
    }


    /**
     * One network fetch of the content for a single content id. It writes its results straight
     * into the outer class's static fields.
     */
    public static class UnauthorizedContentTask extends BaseAsyncTask {

        private String minitel;
        private String errorMessage;

        /**
         * Clears the held content when constructed, so until the response is parsed every getter
         * and has-check reports no content.
         */
        public UnauthorizedContentTask(String minitel) {
            this.minitel = minitel;

            unauthorizedViewEnabled = false;
            homepage = null;
            auk = null;

            channels.clear();
            services.clear();
        }

        /**
         * Builds an AvatarUser from one channel or service entry. Entries without a "minitel"
         * string are skipped by returning null.
         */
        private AvatarUser parseContent(JSONObject jcontent) {

            if( jcontent == null ) {
                return null;
            }

            String minitel = optString(jcontent, "minitel", null);
            if( minitel == null ) {
                return null;
            }

            AvatarUser user = new AvatarUser();
            user.setProfileKey(minitel);

            String photo = optString(jcontent, "photo", null);
            user.setAvatarUrl(photo);

            // The status text starts as the title; names."1" replaces it when present, and
            // names."2" becomes the location.
            String title = optString(jcontent, "title", null);
            user.setStatusText(title);

            String dataName1 = null;
            String dataName2 = null;

            JSONObject jNames = optJsonObject(jcontent, "names", null);
            if( jNames != null ) {

                dataName1 = optString(jNames, "1", null);
                if( dataName1 != null ) {
                    user.setStatusText(dataName1);
                }

                dataName2 = optString(jNames, "2", null);
                user.setLocation(dataName2);
            }

            // start_url is the fallback when url is missing; the chosen value is stored as the
            // display name.
            String url = optString(jcontent, "url", null);

            if( url == null ) {
                url = optString(jcontent, "start_url", null);
            }

            // Updates the catalog element only when both values the user reports are non-negative
            // and Catalog has a matching element. Its avatar and caption come from this entry, and
            // its name attributes may be null.
            if( user.getType() >= 0 && user.getSubtype() >= 0 ) {
                Element element = Catalog.getElement(user.getSubtype(), user.getType());
                if( element != null ) {
                    element.setAvatarUrl(photo);
                    element.setCaption(title);
                    // filled from the portal's entry, a pending element leaves pending, as its names would hide the caption
                    if (element.isPending()) element.setStateOne();
                    element.putAttribute("name0", dataName1);
                    element.putAttribute("name1", dataName2);
                }
            }

            user.setDisplayName(url);

            return user;
        }

        /**
         * Runs on the background thread and fills new lists, which replace the static ones once
         * both are parsed. Any exception is logged and the content is cleared.
         */
        private void parseResponse(String response) {

            // An empty body changes nothing, so the content cleared by the constructor stays
            // cleared.
            if( response == null || response.length() == 0 ) {
                return;
            }

            try {

                JSONObject jResponse = new JSONObject(response);

                // A false or missing status is only logged; the content stays cleared.
                boolean success = optBoolean(jResponse, "status", false);
                if (!success) {

                    String reason = optString(jResponse, "error", "(empty)");
                    AppLogger.logError("UCC", String.format("status not true reason=\"%s\"", reason));

                } else {

                    HomepageConfig newHomepage = null;
                    ArrayList<AvatarUser> newChannels = new ArrayList<>();
                    ArrayList<AvatarUser> newServices = new ArrayList<>();

                    JSONObject jResult = optJsonObject(jResponse, "result", null);
                    if (jResult != null) {

                        // auk
                        auk = optString(jResult, "auk", null);

                        // channels
                        JSONObject jChannels = optJsonObject(jResult, "user_channels", null);
                        if( jChannels != null && jChannels.keys() != null ) {

                            for (Iterator<String> it = jChannels.keys(); it.hasNext(); ) {

                                String key = it.next();
                                if( key == null ) {
                                    continue;
                                }

                                // getJSONObject throws when the value is not an object. That
                                // aborts the whole parse into the catch, which clears all content.
                                JSONObject jcontent = jChannels.getJSONObject(key);

                                AvatarUser user = parseContent(jcontent);
                                if( user != null ) {
                                    newChannels.add(user);
                                }
                            }
                        }

                        // services
                        JSONObject jServices = optJsonObject(jResult, "user_services", null);
                        if( jServices != null && jServices.keys() != null ) {

                            for (Iterator<String> it = jServices.keys(); it.hasNext(); ) {

                                String key = it.next();
                                if( key == null ) {
                                    continue;
                                }

                                JSONObject jcontent = jServices.getJSONObject(key);

                                AvatarUser user = parseContent(jcontent);
                                if( user != null ) {
                                    newServices.add(user);
                                }
                            }
                        }

                        // Both lists are installed together, only after both loops finish.
                        channels = newChannels;
                        services = newServices;

                        // unauthorized
                        JSONObject jPwa = optJsonObject(jResult, "pwa", null);
                        if (jPwa != null) {
                            // The view flag is read only when a pwa object exists; otherwise it
                            // stays false from the constructor, and the homepage stays null.
                            unauthorizedViewEnabled = optBoolean(jPwa, "enable_unauthorized_view", false);

                            // start page
                            String startPage = null;

                            // homepage
                            if (unauthorizedViewEnabled) {

                                boolean use_homepage = optBoolean(jPwa, "use_homepage", false);
                                if (use_homepage) {

                                    String homepage_type = optString(jPwa, "homepage_type", null);
                                    // Type names are matched without case; an unknown or missing
                                    // type leaves the homepage null and skips start_page.
                                    int htype = HomepageConfig.parseHomepageType(homepage_type);
                                    if (htype >= 0) {
                                        switch (htype) {

                                            case 0:

                                                // bg
                                                String bg_image = optString(jPwa, "bg_image", null);

                                                // links
                                                JSONObject jHomepageLinks = optJsonObject(jPwa, "homepage_links", null);
                                                if (jHomepageLinks != null) {

                                                    ArrayList<HomepageLink> alLinks = new ArrayList<>();

                                                    if (jHomepageLinks.keys() != null) {

                                                        for (Iterator<String> it = jHomepageLinks.keys(); it.hasNext(); ) {

                                                            String key = it.next();
                                                            if (key == null) {
                                                                continue;
                                                            }

                                                            JSONObject jLinkContent = jHomepageLinks.getJSONObject(key);
                                                            if (jLinkContent == null) {
                                                                continue;
                                                            }

                                                            String href = optString(jLinkContent, "href", null);
                                                            if (href == null) {
                                                                continue;
                                                            }

                                                            String name = optString(jLinkContent, "name", null);
                                                            int openInApp = optInt(jLinkContent, "open_in_app", -1);
                                                            // Only an exact 1 opens in the app; 0, other values
                                                            // and a missing key (read as -1) give false.
                                                            boolean bOpenInApp = (openInApp == 1);

                                                            // Links need both href and name; entries missing
                                                            // either are dropped.
                                                            if (name != null) {
                                                                HomepageLink link = new HomepageLink(key, href, name, bOpenInApp);
                                                                alLinks.add(link);
                                                            }
                                                        }
                                                    }

                                                    if (alLinks.size() > 0) {

                                                        // Orders nulls and null keys last, then numeric keys
                                                        // ascending, then keys StringUtils.parseInt reads as
                                                        // -1. Keys "10", "x", "2" end up as "2", "10", "x".
                                                        class LinkComparator implements Comparator<HomepageLink> {
                                                            @Override
                                                            public int compare(HomepageLink m1, HomepageLink m2) {

                                                                if( m1 == null && m2 == null ) {
                                                                    return 0;
                                                                }

                                                                if( m2 == null ) {
                                                                    return -1;
                                                                }

                                                                if( m1 == null ) {
                                                                    return 1;
                                                                }

                                                                if( m1.key == null && m2.key == null ) {
                                                                    return 0;
                                                                }

                                                                if( m2.key == null ) {
                                                                    return -1;
                                                                }

                                                                if( m1.key == null ) {
                                                                    return 1;
                                                                }

                                                                int i1 = StringUtils.parseInt(m1.key, -1);
                                                                int i2 = StringUtils.parseInt(m2.key, -1);

                                                                if( i1 == -1 && i2 == -1 ) {
                                                                    return 0;
                                                                }

                                                                if(i2 == -1) {
                                                                    return -1;
                                                                }

                                                                if(i1 == -1) {
                                                                    return 1;
                                                                }

                                                                return i1 - i2;
                                                            }
                                                        }

                                                        // sort links by their numeric key
                                                        Collections.sort(alLinks, new LinkComparator());

                                                        // A links homepage is created only when at least one
                                                        // link survived; bg_image alone does not make one.
                                                        newHomepage = new HomepageConfig();
                                                        newHomepage.type = htype;
                                                        newHomepage.links = new ArrayList<>();
                                                        newHomepage.links.addAll(alLinks);
                                                        newHomepage.bgImage = bg_image;
                                                    }
                                                }
                                                break;

                                            case 1:
                                                //// url
                                                String homepage_url = optString(jPwa, "homepage_url", null);
                                                // A url homepage needs homepage_url; without it the
                                                // homepage stays null.
                                                if ( homepage_url != null ) {
                                                    newHomepage = new HomepageConfig();
                                                    newHomepage.url = homepage_url;
                                                    newHomepage.type = htype;
                                                }
                                        }

                                        //// start page
                                        startPage = optString(jPwa, "start_page", null);
                                    }
                                }
                            }

                            // update newHomepage
                            if( newHomepage != null ) {
                                newHomepage.startPage = startPage;
                            }
                            homepage = newHomepage;
                        }

                        // check loaded content
                        if( unauthorizedViewEnabled
                                && homepage == null
                                && channels.size() == 0
                                && services.size() == 0 ) {
                            unauthorizedViewEnabled = false;
                        }
                    }
                }
            } catch(Exception e) {
                // Any failure clears every piece of content, including lists parsed before the
                // exception.
                AppLogger.logException(e);
                unauthorizedViewEnabled = false;
                homepage = null;
                auk = null;
                channels = new ArrayList<>();
                services = new ArrayList<>();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Without a content id, or without a URL template, no request is made and
            // onPostExecute sees no error message.
            if( minitel == null || minitel.length() == 0 ) {
                return null;
            }

            // url
            String url_tpl = TalvovanUrls.unauthorizedContentUrl();
            if( url_tpl == null || url_tpl.length() == 0 ) {
                return null;
            }

            // Both placeholders are replaced through replaceAll, which treats the replacement
            // strings as regex replacements.
            String url = url_tpl.replaceAll( "__CONTENT_MINITEL__", minitel);
            url = url.replaceAll( "__APP_NAME__", GroupSeeder.getSanitizedHost());

            try {

                HttpURLConnection urlConnection = (HttpURLConnection)(new URL(url).openConnection());
                UserAgentHelper.setUserAgent(urlConnection);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty ("charset", "utf-8");
                urlConnection.setUseCaches (false);

                int responseCode = urlConnection.getResponseCode();

                // Only HTTP 200 with a non-empty body reaches the parser; other outcomes set an
                // error message and log the response headers.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream in = urlConnection.getInputStream();
                    String response = StringUtils.readStream(in);
                    if (response == null || response.length() == 0 ) {
                        AppLogger.logError("UCC", String.format("GetUnathorizedContentAsyncTask>no response, url=%s", url));
                        errorMessage = "\u041d\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0430 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430";
                    } else {
                        parseResponse(response);
                        // Returns before the header logging, so headers are logged only on failed
                        // requests.
                        return null;
                    }
                } else {
                    errorMessage = "\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430";
                    AppLogger.logError("UCC", String.format("GetUnathorizedContentAsyncTask>responseCode not ok=%d url=%s", responseCode, url));
                }

                AppLogger.logResponseHeaders( urlConnection );

            } catch (Exception e) {
                AppLogger.logException(e);
                AppLogger.logError("UCC", String.format("GetUnathorizedContentAsyncTask doInBg except %s > %s", url, e.getMessage()));
                errorMessage = "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u0444\u0430\u0439\u043b\u0430";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Clearing both flags here allows the next fetch.
            loading = false;
            fetchTask = null;

            // A parse failure inside parseResponse sets no error message, so it still counts as a
            // completed fetch here.
            if( errorMessage == null || errorMessage.length() == 0 ) {
                lastFetchTime = System.currentTimeMillis();
            }

            // Event 185 is posted whether or not the fetch succeeded.
            EventBus.post(185);
        }
    }

    public static boolean hasChannels() {
        return (channels.size() > 0);
    }

    public static boolean hasHomepage() {
        return (homepage != null);
    }

    public static boolean hasServices() {
        return (services.size() > 0);
    }

    public static boolean isLoading() {
        return loading;
    }

    /**
     * Reads the same flag as isLoading.
     */
    public static boolean isFetching() {
        return loading;
    }

    private static Runnable fetchRunnable = null;
    /**
     * Queues at most one fetch at a time and needs a content id. With delayed true, the job waits
     * 5000 ms in WakeLockJobQueue.
     */
    public static void fetch(boolean delayed) {

        if( loading || unavailable ) {
            return;
        }

        if( fetchTask != null ) {
            return;
        }

        // The brand title is used when configFlag is set. Otherwise the talvovan id of the homepage
        // page is used, or of the doska group when there is no page.
        if (minitelContent == null) {
            if( GroupSeeder.configFlag) {
                minitelContent = GroupSeeder.brandTitle;
            } else {
                Element pageGroup = HomepageManager.getPage();
                if (pageGroup == null) {
                    pageGroup = GroupSeeder.getDoskaGroup();
                }
                if (pageGroup != null) {
                    minitelContent = pageGroup.getTalvovanId();
                }
            }
        }
        // Without a content id, the empty state is published at once through event 185, and
        // unavailable blocks later fetches.
        if( minitelContent == null || minitelContent.length() == 0 ) {
            unavailable = true;
            loading = false;

            unauthorizedViewEnabled = false;
            auk = null;
            lastFetchTime = 0;
            channels.clear();
            services.clear();
            EventBus.post(185);

            return;
        }

        unavailable = false;
        // Set before the job runs, so repeated calls during the wait or the delay return early.
        loading = true;

        // Created once and reused; it reads minitelContent when it runs, not when it is queued.
        if( fetchRunnable == null ) {

            fetchRunnable = new Runnable() {
                @Override
                public void run() {

                    if (minitelContent != null) {
                        fetchTask = new UnauthorizedContentTask(minitelContent);
                        fetchTask.execute();
                    }
                }
            };
        }

        if( delayed ) {
            WakeLockJobQueue.addDelayedJob(fetchRunnable, 5000);
        } else {
            WakeLockJobQueue.addJob(fetchRunnable);
        }
    }

    /**
     * True always for org and com brands. False before any successful fetch and while content
     * exists. So it is true only after a fetch that produced nothing to show, or once fetch found
     * no content id (unavailable), when there is nothing to fetch.
     */
    public static boolean shouldFetch() {

        if( GroupSeeder.isAnyOrgOrComBrand() ) {
            return true;
        }

        // After a fetch that found channels, lastFetchTime is above 0 and content exists, so this
        // returns false and no refetch is asked for.
        if( (lastFetchTime <= 0 && !unavailable) || hasUnauthorizedContent()) {
            return false;
        }

        return true;
    }

    /**
     * One homepage link; key is the JSON key, kept for sorting by numeric value.
     */
    static public class HomepageLink {

        public String url = null;
        public String name = null;
        public String key;
        public boolean openInApp;

        public HomepageLink(String key, String url, String name, boolean openInApp) {
            this.key = key;
            this.url = url;
            this.name = name;
            this.openInApp = openInApp;
        }
    }

    /**
     * Filled only by parseResponse, which sets the private fields directly as the outer class.
     * Type 0 uses links and bgImage, type 1 uses url, and both may carry startPage.
     */
    public static class HomepageConfig {

        private int type = -1;
        private String url = null;
        private String startPage = null;
        private ArrayList<HomepageLink> links = null;
        private String bgImage = null;

        /**
         * Case-insensitive: "Links" gives 0, "URL" gives 1, anything else or null gives -1.
         */
        public static int parseHomepageType( String homepage_type) {
            if( homepage_type == null ) {
                return -1;
            }
            switch( homepage_type.toLowerCase() ) {
                case "links":
                    return 0;
                case "url":
                    return 1;
            }
            return -1;
        }

        public String getBgImage() {
            return bgImage;
        }

        public ArrayList<HomepageLink> getLinks() {
            return links;
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getStartPage() {
            return startPage;
        }
    }

}
