/*
 * Routes a URL string to an in-app screen, an in-app web app or the external browser, and returns
 * a code saying which path was taken. processUrlAsInnerLink parses the URL with UrlRoutes. For
 * section and object links it first asks isGlobalSectionOpened or isMinitelSectionOpened whether
 * the target is already the last shown screen, and launches only when the answer is 0. Launching
 * has two steps: buildIntentInfo or buildElementInfo turn the section into a variant code plus
 * string extras, then buildIntent or buildIntentFromElementInfo map that code to an Intent. The
 * tab keys checked by the two opened-checks are the keys the build methods store under
 * NPA_INTENT_LAST_INFO, so both lists must change together.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.app_288000059642.AllMarksFragment;
import ru.talvovan.app_288000059642.ApplicationSettingsActivity;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.ChatFragment;
import ru.talvovan.app_288000059642.ContactListFragment;
import ru.talvovan.app_288000059642.ContactsMainMenuActivity;
import ru.talvovan.app_288000059642.ForumFragment;
import ru.talvovan.app_288000059642.ForumsFragment;
import ru.talvovan.app_288000059642.GlobalSearchActivity;
import ru.talvovan.app_288000059642.TalvovanHomepageFragment;
import ru.talvovan.app_288000059642.MessagesHistoryFragment;
import ru.talvovan.app_288000059642.NotificationResponseActivity;
import ru.talvovan.app_288000059642.OneElementActivity;
import ru.talvovan.app_288000059642.OneElementInfoFragment;
import ru.talvovan.app_288000059642.OneElementMessagesFragment;
import ru.talvovan.app_288000059642.OtherUserActivity;
import ru.talvovan.app_288000059642.OtherUserInfoFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.ServicesFragment;
import ru.talvovan.app_288000059642.WebAppUrlActivity;
import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.SqlQueries.Elements;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.SessionManager;

/**
 * Holds no state and every member is static, so routing depends only on the arguments, the parsed
 * link and the static helpers it calls.
 */
public class DeepLinkRouter {

    /**
     * Returns a code for the branch taken: 1 global section, 2 object link, 3 own-host web app, 4
     * external browser. Negative codes mean nothing was routed: -1 or -2 when the opened-check
     * rejects the section or ids, -4 when nothing matched and the browser is not allowed, -100
     * when parseLink returns null. Codes 1 and 2 are also returned when the target was already
     * open and nothing was launched. The title is used only by the own-host branch.
     */
    public static int processUrlAsInnerLink(String url, BaseActivity activity, boolean allowExternalBrowser, String title) {
        // -200 stays in place only if something in the try block throws; the finally block then
        // logs res=-200 and the exception propagates to the caller.
        int res = -200;
        StringUtils.logUrl(url);
        // The labeled try lets each branch leave with break res while still running the finally
        // logging once.
        res: try {
            UrlRoutes.ParsedLink link = UrlRoutes.parseLink(url);
            if (link != null) {
                if (link.isSectionMatch()) {
                    final String section = link.section;
                    // A result of 1 means the section is already the last recorded screen, so
                    // nothing is launched but the result is still 1. Both negative results (-2 for
                    // an empty section, -1 for an unknown one) collapse into -1 here.
                    int alreadyOpened = isGlobalSectionOpened(section, url);
                    if (alreadyOpened < 0) {
                        res = -1;
                        break res;
                    } else if (alreadyOpened == 0) {
                        launchGlobalSection(section, activity, url);
                    }
                    res = 1;
                    break res;
                }
                if (link.isObjectLink()) {
                    // The link's kind acts as the section, secondaryId as the element id and
                    // primaryId as the element type. The launch call below uses the same order and
                    // passes serviceId and numericId on as the forum message ids.
                    final int alreadyOpened = isMinitelSectionOpened(link.kind, link.secondaryId, link.primaryId, url);
                    // Any of -1, -2 or -3 from the check ends as -2.
                    if (alreadyOpened < 0) {
                        res = -2;
                        break res;
                    } else if (alreadyOpened == 0) {
                        launchMinitelSection(url, link.kind, link.secondaryId, link.primaryId, link.serviceId, link.numericId, activity);
                    }
                    res = 2;
                    break res;
                }
                if (link.isOwnHost()) {
                    // Own-host links open inside the app: the URL is normalized and the session's
                    // auth token is appended as auth_token before it becomes the web app start
                    // URL.
                    final String web_app_start_url = StringUtils.normalizeUrl(url);
                    final String auth_url = StringUtils.appendParam(web_app_start_url, "auth_token", SessionManager.getAuthToken());
                    Intent intent = new Intent(activity, WebAppUrlActivity.class);

                    // A null or empty title falls back to the default text, which is what the
                    // openUrl overloads always produce.
                    BundleUtils.putString(intent, "web_app_title_param", StringUtils.orDefault(title, "Приложение"));
                    BundleUtils.putString(intent, "web_app_start_url_param", auth_url);
                    BundleUtils.putBoolean(intent, "web_app_back_is_arrow_param", false);

                    BaseActivity.startActivitySafely(activity, intent, String.format("%s:start_app=%s", "BILR", auth_url));
                    res = 3;
                    break res;
                }
                // Reached only for parsed links that are not section, object or own-host links.
                // Without permission for the external browser, the URL is logged as unknown and -4
                // returned.
                if (allowExternalBrowser) {
                    final String external_url = StringUtils.normalizeUrl(url);
                    // Unlike the own-host branch, no auth token is added to the browser URL.
                    BaseActivity.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(external_url)), String.format("%s:external_browser_url -> %s", "BILR", external_url));
                    res = 4;
                    break res;
                }
                res = -4;
                AppLogger.logWarning("BILR", String.format("processUrlAsPortalInnerLink ??? something strange/unknown - url=\"%s\"", url));
                break res;
            } else {
                res = -100;
            }
        } finally {
            // Runs on every exit from the try block, including exceptions, so each such call logs
            // the final code once.
            AppLogger.logInfo("BILR", String.format("processUrlAsPortalInnerLink url=\"%s\" res=%d", StringUtils.orDefault(url, "(null)"), res));
        }
        return res;
    }

    public static int openUrl(String url, BaseActivity activity) {
        // Defaults to allowing the external browser fallback.
        return openUrl(url, activity, true);
    }

    public static int openUrl(String url, BaseActivity activity, boolean allowExternalBrowser) {

        // Passes a null title, so own-host links get the default title.
        return processUrlAsInnerLink(url, activity, allowExternalBrowser, null);

    }

    /**
     * Result of buildElementInfo. It holds the chosen intent type, the element the link points to,
     * the string extras for the intent and the original URL, which only type 6 reads to build the
     * browser URL. A non-null error makes launchMinitelSection show it in a toast instead of
     * launching.
     */
    public static class IntentElementInfo {
        // 3 - other user, 4 - element, 5 - web app, 6 - external browser
        public int type;
        public int elementType;
        public int elementId;
        public HashMap<String, String> extras;
        public String url;
        public String error = null;
    }

    /**
     * Result of buildIntentInfo: section holds variant 0 (contacts main menu tabs), 1 (settings)
     * or 2 (search), and extras holds the strings copied into the intent.
     */
    public static class IntentInfo {
        public int section;
        public HashMap<String, String> extras;
    }

    /**
     * Returns -2 for a null or empty section and -1 for a section with no known tab key. Otherwise
     * it returns 1 when NotificationResponseActivity reports that key as the last info, and 0 when
     * it does not. For example, "dialogs" yields MessagesHistoryFragment's tab name, and the
     * result depends only on whether that name is the last one recorded.
     */
    public static int isGlobalSectionOpened(String section, final String url) {
        if ((section == null) || (section.length() == 0)) {
            AppLogger.logError("BILR", String.format("isGlobalSectionAlreadyOpened no global section, url=\"%s\"", StringUtils.orDefault(url, "")));
            return -2;
        }
        // Each section here must map to the same key that buildIntentInfo stores as
        // NPA_INTENT_LAST_INFO; a mismatch would make an open screen look closed and get launched
        // again.
        String tabKey = null;
        if (section.equals("contacts")) {
            tabKey = ContactListFragment.getTabTag();
        } else if (section.equals("dialogs")) {
            tabKey = MessagesHistoryFragment.getTabName();
        } else if (section.equals("feeds")) {
            tabKey = ForumsFragment.getTabKey();
        } else if (section.equals("apps")) {
            tabKey = ServicesFragment.getTabKey();
        } else if (section.equals("marks")) {
            tabKey = AllMarksFragment.getAllMarksTag();
        } else if (section.equals("home")) {
            tabKey = TalvovanHomepageFragment.getTabId();
        } else if (section.equals("settings")) {
            tabKey = ApplicationSettingsActivity.getPageId();
        } else if (section.equals("search")) {
            tabKey = GlobalSearchActivity.getPageId();
        }
        if (tabKey == null) {
            return -1;
        } else {
            return NotificationResponseActivity.isLastInfo(tabKey) ? 1 : 0;
        }
    }

    /**
     * Same contract as isGlobalSectionOpened, plus -3 when either id is negative. For type 2,
     * dialog and info use keys built from the id alone, while feed and app always use both type
     * and id.
     */
    public static int isMinitelSectionOpened(String section, int elementId, int elementType, final String url) {
        if ((section == null) || (section.length() == 0)) {
            AppLogger.logError("BILR", String.format("isMinitelSectionAlreadyOpened no minitel section, url=\"%s\"", StringUtils.orDefault(url, "")));
            return -2;
        }
        if ((elementId < 0) || (elementType < 0)) {
            AppLogger.logError("BILR", String.format("isMinitelSectionAlreadyOpened wrong id %d:%d ???, url=\"%s\"", elementType, elementId, StringUtils.orDefault(url, "")));
            return -3;
        }

        // element type 2 is a user
        final boolean isUser = (elementType == 2);
        String tabKey = null;
        // These keys mirror the ones buildElementInfo puts under NPA_INTENT_LAST_INFO for the same
        // section and element.
        if (section.equals("dialog")) {
            if (isUser) {
                tabKey = ChatFragment.buildUserMessagesTag(elementId);
            } else {
                tabKey = OneElementMessagesFragment.buildMessagesKey(elementType, elementId);
            }
        } else if (section.equals("feed")) {
            tabKey = ForumFragment.getForumKey(elementType, elementId);
        } else if (section.equals("info")) {
            if (isUser) {
                tabKey = OtherUserInfoFragment.buildInfoTag(elementId);
            } else {
                tabKey = OneElementInfoFragment.formatElementInfoKey(elementType, elementId);
            }
        } else if (section.equals("app")) {
            tabKey = WebAppUrlActivity.buildElementKey(elementType, elementId);
        }
        if (tabKey == null) {
            return -1;
        } else {
            return NotificationResponseActivity.isLastInfo(tabKey) ? 1 : 0;
        }
    }


    /**
     * Only logs and returns when the section is empty, the activity is not valid or the section is
     * unknown. When the current activity already hosts the requested variant, it is reused instead
     * of starting a new one.
     */
    public static void launchGlobalSection(String section, BaseActivity activity, final String url) {
        if ((section == null) || (section.length() == 0)) {
            AppLogger.logError("BILR", String.format("launchGlobalSection no global section, url=\"%s\"", StringUtils.orDefault(url, "")));
            return;
        }
        if (!BaseActivity.isActivityValid(activity)) {
            AppLogger.logError("BILR", String.format("launchGlobalSection no valid activity, url=\"%s\"", StringUtils.orDefault(url, "")));
            return;
        }
        // buildIntentInfo calls equals on section, so the null check above must stay before this
        // call.
        final IntentInfo intentInfo = buildIntentInfo(section);
        if (intentInfo == null) {
            AppLogger.logError("BILR", String.format("launchGlobalSection no intentInfo, url=\"%s\"", StringUtils.orDefault(url, "")));
            return;
        }

        switch (intentInfo.section) {
            case 0: // contacts main menu
                // The contacts main menu switches tabs in place, using the tab code that
                // buildIntentInfo stored under start_tab_activity.
                if (activity instanceof ContactsMainMenuActivity) {
                    ((ContactsMainMenuActivity) activity).selectTab(intentInfo.extras.get("start_tab_activity"), null, false, false, "bilr:link");
                    return;
                }
                break;
            // Settings and search have no tabs to select, so being inside them already is enough
            // to stop.
            case 1: // settings
                if (activity instanceof ApplicationSettingsActivity) {
                    return;
                }
                break;
            case 2: // search
                if (activity instanceof GlobalSearchActivity) {
                    return;
                }
                break;
        }

        // Reached when the current activity is a different one; the intent carries all extras,
        // including NPA_INTENT_LAST_INFO.
        final Intent intent = buildIntent(intentInfo, activity);
        if (intent == null) {
            AppLogger.logError("BILR", String.format("launchGlobalSection no intent, url=\"%s\"", StringUtils.orDefault(url, "")));
            return;
        }
        BaseActivity.startActivitySafely(activity, intent, String.format("%s:launchGlobalSection section=\"%s\" activity=\"%s\"", "BILR", section, activity.toString()));
    }

    /**
     * Launches an element-related screen. Both ids must be non-negative; the forum message ids are
     * used only by the feed section, and only when both are positive.
     */
    public static void launchMinitelSection(String url, String section, int elementId, int elementType, int forumMsgSerId, int forumMsgNumId, BaseActivity activity) {
        if ((section == null) || (section.length() == 0)) {
            AppLogger.logError("BILR", String.format("launchMinitelSection no valid minitel section, url=\"%s\"", StringUtils.orDefault(url, "")));
            return;
        }
        if ((elementId < 0) || (elementType < 0)) {
            AppLogger.logError("BILR", String.format("launchMinitelSection no valid ids %d:%d, url=\"%s\"", elementType, elementId, StringUtils.orDefault(url, "")));
            return;
        }
        if (!BaseActivity.isActivityValid(activity)) {
            AppLogger.logError("BILR", String.format("launchMinitelSection no valid activity, url=\"%s\"", StringUtils.orDefault(url, "")));
            return;
        }
        // For the feed and app sections, buildElementInfo reads the element's stored content from
        // the database.
        final IntentElementInfo intentElementInfo = buildElementInfo(url, section, elementId, elementType, activity, forumMsgSerId, forumMsgNumId);
        if (intentElementInfo == null) {
            AppLogger.logError("BILR", String.format("launchMinitelSection no intentElementInfo, url=\"%s\"", StringUtils.orDefault(url, "")));
            return;
        }
        // Errors come from buildElementInfo, either a disabled feed or an unknown section. The
        // user sees the message as a long toast and nothing is launched.
        if (intentElementInfo.error != null) {
            AppLogger.logError("BILR", String.format("launchMinitelSection intentElementInfo error=\"%s\", url=\"%s\"", intentElementInfo.error, StringUtils.orDefault(url, "")));
            Toast.makeText(activity, intentElementInfo.error, Toast.LENGTH_LONG).show();
            return;
        }

        // Types 3, 4 and 5 are reused in place when the current activity already shows the same
        // element. Type 6 and any mismatch fall through to starting a new intent.
        switch (intentElementInfo.type) {
            case 3:
                if (activity instanceof OtherUserActivity) {
                    OtherUserActivity otherUserActivity = (OtherUserActivity) activity;
                    // Swaps the fragment inside the current user screen, using the name stored
                    // under user_activity, the key buildElementInfo uses for users.
                    if (otherUserActivity.isUserElement(intentElementInfo.elementType, intentElementInfo.elementId)) {
                        String startFragment = intentElementInfo.extras.get("user_activity");
                        otherUserActivity.userRepresentationController.launchFragment(startFragment, intentElementInfo.extras, false);
                        return;
                    }
                }
                break;
            case 4:
                if (activity instanceof OneElementActivity) {
                    OneElementActivity oneElementActivity = (OneElementActivity) activity;
                    // Same in-place swap for non-user elements, using the
                    // one_element_start_fragment key.
                    if (oneElementActivity.isSameElementId(intentElementInfo.elementType, intentElementInfo.elementId)) {
                        String startFragment = intentElementInfo.extras.get("one_element_start_fragment");
                        oneElementActivity.elementRepresentationController.launchFragment(startFragment, intentElementInfo.extras, false);
                        return;
                    }
                }
                break;
            case 5:
                if (activity instanceof WebAppUrlActivity) {
                    WebAppUrlActivity webAppActivity = (WebAppUrlActivity) activity;
                    // A web app already showing this element is left unchanged.
                    if (webAppActivity.isCurrentElement(intentElementInfo.elementType, intentElementInfo.elementId)) {
                        return;
                    }
                }
                break;
            default:
                break;
        }

        final Intent intent = buildIntentFromElementInfo(intentElementInfo, activity);
        if (intent == null) {
            AppLogger.logError("BILR", String.format("launchMinitelSection no intent, url=\"%s\"", StringUtils.orDefault(url, "")));
            return;
        }
        BaseActivity.startActivitySafely(activity, intent, String.format("%s:launchMinitelSection url=\"%s\" activity=\"%s\"", "BILR", StringUtils.orDefault(url, ""), activity.toString()));
    }

    /**
     * Maps a global section to variant 0, 1 or 2 with its extras and returns null for any other
     * section. Six sections open ContactsMainMenuActivity with a start_tab_activity code, while
     * settings and search carry no tab code. The section must be non-null because equals is called
     * on it.
     */
    public static IntentInfo buildIntentInfo(String section) {
        int variant = -1;
        HashMap<String, String> extras = new HashMap<>();
        String key = null;

        if (section.equals("contacts")) {
            variant = 0;
            extras.put("start_tab_activity", "contacts_fragment_code");
            key = ContactListFragment.getTabTag();
        } else if (section.equals("dialogs")) {
            variant = 0;
            extras.put("start_tab_activity", "messages_history_fragment_code");
            key = MessagesHistoryFragment.getTabName();
        } else if (section.equals("feeds")) {
            variant = 0;
            extras.put("start_tab_activity", "forums_fragment_code");
            key = ForumsFragment.getTabKey();
        } else if (section.equals("apps")) {
            variant = 0;
            extras.put("start_tab_activity", "services_fragment_code");
            key = ServicesFragment.getTabKey();
        } else if (section.equals("marks")) {
            variant = 0;
            extras.put("start_tab_activity", "all_marks_fragment_code");
            key = AllMarksFragment.getAllMarksTag();
        } else if (section.equals("home")) {
            variant = 0;
            extras.put("start_tab_activity", "startpage_fragment_code");
            key = TalvovanHomepageFragment.getTabId();
        } else if (section.equals("settings")) {
            variant = 1;
            key = ApplicationSettingsActivity.getPageId();
        } else if (section.equals("search")) {
            variant = 2;
            key = GlobalSearchActivity.getPageId();
        }

        // Stored so that isGlobalSectionOpened can later recognise this screen as the last one
        // shown.
        if (key != null) {
            extras.put("NPA_INTENT_LAST_INFO", key);
        }
        IntentInfo intentInfo = null;
        // Only the three known variants produce a result; -1 leaves intentInfo null, which
        // launchGlobalSection logs before stopping.
        switch (variant) {
            case 2:
            case 1:
            case 0:
                intentInfo = new IntentInfo();
                break;
        }
        if (intentInfo != null) {
            intentInfo.section = variant;
            intentInfo.extras = extras;
        }
        return intentInfo;
    }

    /**
     * Returns null for a null info or an unknown variant. Every extra is added as a string, so
     * receivers read values such as start_tab_activity as strings.
     */
    public static Intent buildIntent(IntentInfo intentInfo, Context context) {
        if (intentInfo == null) {
            return null;
        }
        Intent intent = null;
        switch (intentInfo.section) {
            case 0:
                intent = new Intent(context, ContactsMainMenuActivity.class);
                break;
            case 1:
                intent = new Intent(context, ApplicationSettingsActivity.class);
                break;
            case 2:
                intent = new Intent(context, GlobalSearchActivity.class);
                break;
        }
        if (intent != null) {
            for (Map.Entry<String, String> extra : intentInfo.extras.entrySet()) {
                BundleUtils.putString(intent, extra.getKey(), extra.getValue());
            }
        }
        return intent;
    }

    /**
     * Turns an element link into an IntentElementInfo and, in this code, always returns an object,
     * reporting problems through error instead of null. Type 3 targets a user (element type 2), 4
     * any other element, 5 an in-app web app and 6 the external browser. It uses a Java string
     * switch, so section must be non-null.
     */
    public static IntentElementInfo buildElementInfo(String url, String section, int elementId, int elementType, Context context, int forumMsgSerId, int forumMsgNumId) {
        // element type 2 is a user
        final boolean isUser = (elementType == 2);
        int intentType = -1;
        String elError = null;
        HashMap<String, String> extras = new HashMap<>();
        String key = null;
        String startFragment = null;
        boolean isWebApp = false;

        switch (section) {
            case "dialog":
                if (isUser) {
                    intentType = 3;
                    startFragment = StringUtils.getString(context, R.string.action_messages_with_user);
                    key = ChatFragment.buildUserMessagesTag(elementId);
                } else {
                    intentType = 4;
                    startFragment = StringUtils.getString(context, R.string.action_element_messages);
                    key = OneElementMessagesFragment.buildMessagesKey(elementType, elementId);
                }
                break;
            case "feed":
                // Reads the element's EL_CONTENT column from the local database and parses it into
                // a string map, which is used to look up feed_enabled.
                final HashMap<String, String> elementJson = TagParser.parseStringMap(DbHelper.getOneString(Elements.filterById(elementId, elementType).buildSelect("EL_CONTENT"), "null"));

                // A user's feed is off unless its content says feed_enabled=1, and other elements
                // are on unless it says otherwise. For example, a type 2 element with no
                // feed_enabled entry gets "0" and the error text, so launchMinitelSection shows a
                // toast instead of opening the forum.
                final String defaultFeedEnabled = (isUser ? "0" : "1");

                if (isUser) {
                    intentType = 3;
                    startFragment = StringUtils.getString(context, R.string.action_forum_with_user);
                } else {
                    intentType = 4;
                    startFragment = StringUtils.getString(context, R.string.action_element_forums);
                }

                final String feedEnabledString = StringUtils.orDefault(elementJson.get("feed_enabled"), defaultFeedEnabled);

                if (feedEnabledString.equals("1")) {
                    elError = null;
                } else {
                    elError = "Канал не доступен";
                }

                // The message ids are passed only as a pair and only when both are positive; for
                // example, 7 and 15 become the strings "7" and "15", while zero or negative values
                // add nothing.
                if (forumMsgSerId > 0 && forumMsgNumId > 0) {
                    extras.put("forum_msg_ser_id", String.valueOf(forumMsgSerId));
                    extras.put("forum_msg_num_id", String.valueOf(forumMsgNumId));
                }

                key = ForumFragment.getForumKey(elementType, elementId);

                break;
            case "info":
                if (isUser) {
                    intentType = 3;
                    startFragment = StringUtils.getString(context, R.string.action_other_user_info);
                    key = OtherUserInfoFragment.buildInfoTag(elementId);
                } else {
                    intentType = 4;
                    startFragment = StringUtils.getString(context, R.string.action_element_info);
                    key = OneElementInfoFragment.formatElementInfoKey(elementType, elementId);
                }
                break;
            case "app":
                isWebApp = true;
                break;
            default:
                break;
        }

        // A web app opens in the app when SessionManager.canAutoAway or
        // ForumHistorySync.isForumAvailable is true. If both are false the type becomes 6, and
        // extras stay empty because key is null and the start-fragment branch is skipped.
        if (isWebApp) {
            if (!SessionManager.canAutoAway() && !ForumHistorySync.isForumAvailable(elementId, elementType)) {
                // open in the external browser instead
                intentType = 6;
            } else {
                HashMap<String, String> elementJsonApp = TagParser.parseStringMap(DbHelper.getOneString(Elements.filterById(elementId, elementType).buildSelect("EL_CONTENT"), "null"));

                String appName = StringUtils.orDefault(elementJsonApp.get("app_name"), "Сервис");
                // An app_url in the element's content wins over the link URL, and either one is
                // normalized; no auth token is added here.
                String appUrl = StringUtils.normalizeUrl(StringUtils.orDefault(elementJsonApp.get("app_url"), url));
                extras.put("web_app_title_param", appName);
                extras.put("web_app_start_url_param", appUrl);
                // The id pair is written type first: type 5 and id 42 give "5:42" and the log tag
                // portal_app5:42.
                final String elementsIds = String.format("%d:%d", elementType, elementId);
                extras.put("web_app_element_ids_param", elementsIds);
                extras.put("web_app_tag_for_log_param", String.format("portal_app%s", elementsIds));

                key = WebAppUrlActivity.buildElementKey(elementType, elementId);
                intentType = 5;
            }
        } else if (intentType > 0 && startFragment != null) {
            final String startFragmentKey = (isUser ? "user_activity" : "one_element_start_fragment");
            extras.put(startFragmentKey, startFragment);
            extras.put("bundle_param_element", Element.formatPair(elementType, elementId));
            extras.put("GO_BACK_BY_DEFAULT_ONLY_TAG", String.valueOf(true));
        }
        if (key != null) {
            extras.put("NPA_INTENT_LAST_INFO", key);
        }
        IntentElementInfo intentInfo = null;
        // Unknown sections keep intentType -1 but still get an object, carrying the Неизвестное
        // действие error so the caller shows a toast.
        switch (intentType) {
            case 3:
            case 4:
            case 5:
            case 6:
                intentInfo = new IntentElementInfo();
                break;
            default:
                elError = "Неизвестное действие";
                intentInfo = new IntentElementInfo();
                break;

        }
        if (intentInfo != null) {
            intentInfo.type = intentType;
            intentInfo.elementType = elementType;
            intentInfo.elementId = elementId;
            intentInfo.extras = extras;
            intentInfo.url = url;
            intentInfo.error = elError;
        }
        return intentInfo;
    }

    /**
     * Maps the info's type to an intent and returns null for a null info or any type outside 3 to
     * 6; launchMinitelSection logs that null and stops.
     */
    public static Intent buildIntentFromElementInfo(IntentElementInfo intentInfo, Context context) {
        if (intentInfo == null) {
            return null;
        }
        Intent intent = null;
        switch (intentInfo.type) {
            case 3:
                intent = new Intent(context, OtherUserActivity.class);
                break;
            case 4:
                intent = new Intent(context, OneElementActivity.class);
                break;
            case 5:
                intent = new Intent(context, WebAppUrlActivity.class);
                break;
            case 6:
                // Type 6 rebuilds the browser URL from the original link URL, not from an app URL.
                // It logs the URL before appending the auth_token, so the logged URL lacks the
                // token. The extras loop below adds nothing for this type, because
                // buildElementInfo leaves its extras empty.
                String auth_url = StringUtils.normalizeUrl(intentInfo.url);
                StringUtils.logUrl(auth_url);
                auth_url = StringUtils.appendParam(auth_url, "auth_token", SessionManager.getAuthToken());
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(auth_url));

            default:
                break;
        }
        if (intent != null) {
            for (Map.Entry<String, String> extra : intentInfo.extras.entrySet()) {
                BundleUtils.putString(intent, extra.getKey(), extra.getValue());
            }
        }
        return intent;
    }

    /**
     * Builds a web app intent with a fixed title and log tag. Unlike the own-host branch of
     * processUrlAsInnerLink, the URL is used as given, with no normalizing and no auth token.
     */
    public static Intent createWebAppIntent(Context context, String url) {
        Intent intent = new Intent(context, WebAppUrlActivity.class);

        BundleUtils.putString(intent, "web_app_title_param", "mportal");
        BundleUtils.putString(intent, "web_app_start_url_param", url);
        BundleUtils.putString(intent, "web_app_tag_for_log_param", "portal_inner_link");

        return intent;
    }

}
