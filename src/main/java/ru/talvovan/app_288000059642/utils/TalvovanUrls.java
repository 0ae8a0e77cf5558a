/*
 * Builds the endpoint URLs the app calls. Each URL is a template whose double-underscore
 * placeholders are left for the caller to fill. Most getters look up an override in the
 * REALTY_URLS settings through DbHelper.getRealtyParam or Catalog and fall back to a built-in
 * default. GroupSeeder's brand checks pick the host or variant: RVS routes use a per-organisation
 * host or add an org placeholder. Most results then pass through addAuthToken and addAppName,
 * which call addParam to append auth_token and app_name pairs unless the name is already present.
 * Because of this wrapping, the innermost wrapper's pair comes first in the query.
 */
package ru.talvovan.app_288000059642.utils;

import ru.talvovan.app_288000059642.bbcode.TagParser;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;

/**
 * Holds only static members and no mutable state, so every getter calls its settings lookup again
 * on each call.
 */
public class TalvovanUrls {
    /**
     * Ready-to-append pair auth_token=__AUTH_TOKEN__. addAuthToken checks only for the name
     * auth_token, so a URL that already has an auth_token of any value is left alone.
     */
    public static final String AUTH_TOKEN_PARAM = String.format("%s=%s", "auth_token", "__AUTH_TOKEN__");
    /**
     * Appended last by most getters, including loginUrl and getTokenUrlFormat, which return
     * strings with %s or %d markers, so a percent sign here would upset their formatting.
     */
    public static final String APP_NAME_PARAM = String.format("%s=%s", "app_name", "__APP_NAME__");
    private static final String RUN_MODE_PARAM = String.format("%s=%s", "run_mode", "__RUN_MODE__");

    public static String getCreateOrgUrl() {
        return addAppName(addParam(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_create_org_in_talvovan",
                String.format("https://%s/create/company", getHost()))), "hide_left_side", "hide_left_side=1"));
    }

    /**
     * __ITEM_ID__ and __ITEM_TYPE__ are left for the caller. Because the host comes from getHost,
     * the RVS default also carries the __INNER_MINITEL__ host placeholder.
     */
    public static String editSettingsUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "url_for_edit_settings",
                String.format("https://%s/user/can_manage-ctl?item_id=__ITEM_ID__&item_type=__ITEM_TYPE__", getHost()))));
    }

    /**
     * This default sits on a separate app host and depends on neither getHost nor the brand.
     */
    public static String appInfoUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_get_app_info",
                "https://app.portal.example/api/check-app-version/?platform=__PLATFORM__&app_token=__APP_INFO_TOKEN__")));
    }

    /**
     * The default already has a query, so both appended pairs join with '&'.
     */
    public static String catalogInfoUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_get_catalog_info",
                "https://m.portal.example/__MINITEL__/catalog-info?hide_department_members_in_head=1")));
    }

    /**
     * The brand is checked only to build the default, so a stored
     * talvovan_url_for_get_catalog_minitel_info value wins for both brands. For RVS the minitel
     * moves into the host name.
     */
    public static String catalogMinitelInfoUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_get_catalog_minitel_info",
                GroupSeeder.isRvsBrand()
                        ? "https://__MINITEL__.i.portal.example/basic-info?minitels=__MINITELS_TO_GET__"
                        : "https://m.portal.example/basic-info?minitels=__MINITELS_TO_GET__")));
    }

    /**
     * Same brand rule as catalogMinitelInfoUrl, but __MINITEL__ also stays in the path, so the RVS
     * default holds that placeholder twice.
     */
    public static String catalogStructureUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_get_catalog_structure",
                GroupSeeder.isRvsBrand() ? "https://__MINITEL__.i.portal.example/__MINITEL__/catalog-structure"
                        : "https://m.portal.example/__MINITEL__/catalog-structure")));
    }

    /**
     * Only app_name is appended here, with no auth_token, and the path placeholder is
     * __FEED_MINITEL__ rather than __MINITEL__.
     */
    public static String feedMessagesUrl() {
        return addAppName(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_get_feed_messages",
                "https://m.portal.example/__FEED_MINITEL__/get-feed"));
    }

    /**
     * The default already names auth_token=__AUTH_TOKEN__, so addAuthToken's name check adds no
     * second pair. A stored override without it does get one appended.
     */
    public static String getSubjectsForPostMaterialUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "url_for_get_subjects_for_post_material",
                String.format("https://%s/util/get.faces?response_format=json&user_guid=__USER_ID__&user_time=__USER_TIME__&user_session_id=__SESSION_ID__&user_token=__USER_TOKEN__&with_child_groups=__CHILD_GROUPS__&with_events=__EVENTS__&auth_token=__AUTH_TOKEN__",
                        getHost()))));
    }

    /**
     * Content for the signed-out case, so app_name is appended but not auth_token.
     */
    public static String unauthorizedContentUrl() {
        return addAppName(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_get_unauthorized_content",
                "https://m.portal.example/apps/get-default-content?minitel=__CONTENT_MINITEL__"));
    }

    /**
     * __MINITEL__ sits in the path, while __JOIN_VALUE__ and __SUBSCRIBE_VALUE__ are query
     * placeholders.
     */
    public static String joinEntityUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "join_talvovan_entity_url",
                String.format("https://%s/feed/joinAction/__MINITEL__?join=__JOIN_VALUE__&subscribe=__SUBSCRIBE_VALUE__",
                        getHost()))));
    }

    /**
     * As in getSubjectsForPostMaterialUrl, the default already holds auth_token, so only app_name
     * is added to it.
     */
    public static String postMaterialUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "url_for_post_material",
                String.format("https://%s/news-create-tpl?response_format=json&user_guid=__USER_ID__&user_time=__USER_TIME__&user_session_id=__SESSION_ID__&user_token=__USER_TOKEN__&auth_token=__AUTH_TOKEN__",
                        getHost()))));
    }

    public static String getUploadFileUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_upload_file",
                "https://m.portal.example/api/uploadfile")));
    }

    /**
     * The registration page gets app_name only.
     */
    public static String getWebRegistrationUrl() {
        return addAppName(DbHelper.getRealtyParam("REALTY_URLS", "url_for_web_registration",
                "https://m.portal.example/registration?area=__AREA__"));
    }

    /**
     * The setting is looked up for both brands but used only off RVS. RVS always gets the fixed
     * URL with &org=__INNER_ORG_ID__, so an override of talvovan_subscribe_community has no effect
     * there.
     */
    public static String subscribeCommunityUrl() {
        String url = DbHelper.getRealtyParam("REALTY_URLS", "talvovan_subscribe_community",
                "https://www.portal.example/webchat/common_api/follow/subject_id/__SUBJECT_ID__/type/__TYPE__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__");
        return addAppName(addAuthToken(GroupSeeder.isRvsBrand()
                ? "https://www.portal.example/webchat/common_api/follow/subject_id/__SUBJECT_ID__/type/__TYPE__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__"
                : url));
    }

    /**
     * Reads the REALTY_URLS content block and takes the talvovan_invite_users_to_community value
     * from it, passing the same plain URL as default to both lookups. As in subscribeCommunityUrl,
     * the result is dropped under RVS in favour of the org variant.
     */
    public static String getInviteUsersUrl() {
        String url = TagParser.getValue(Catalog.getContent("RVS_SETTINGS_TYPE",
                "REALTY_URLS", "https://portal.example/org/invite?user_id=__USER_ID__&session_id=__SESSION_ID__"),
                "talvovan_invite_users_to_community",
                "https://portal.example/org/invite?user_id=__USER_ID__&session_id=__SESSION_ID__");
        return addAppName(addAuthToken(GroupSeeder.isRvsBrand()
                ? "https://portal.example/org/invite?user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__" : url));
    }

    /**
     * Returns a String.format template, not a finished URL. The first branch has four %s markers
     * and the other has five, the last placed straight after the area value. addAppName appends
     * after every marker, so the whole result is what gets formatted.
     */
    public static String loginUrl() {
        String str;
        if (GroupSeeder.isAnyOrgOrComBrand()) {
            str = "https://m.portal.example/?module=api&action=xml-login-info&type=%s&srid=%s&handle=%s&pass=%s";
        } else {
            boolean ready = NClient.ready;
            str = "https://adm.registry.example/registry/?module=user_login&srid=%s&handle=%s&passwd=%s&area=%s%s";
        }
        return addAppName(str);
    }

    /**
     * Also a format template: %d markers for user and session ids, plus a third for org under RVS.
     * The auth_token and app_name pairs follow them and hold no markers.
     */
    public static String getTokenUrlFormat() {
        String url = new StringBuilder().append("https://adm.registry.example")
                .append("/registry/?module=token&user_id=%d&session_id=%d").toString();
        return addAppName(addAuthToken(GroupSeeder.isRvsBrand()
                ? new StringBuilder().append("https://adm.registry.example")
                .append("/registry/?module=token_one_org&user_id=%d&session_id=%d&org=%d").toString() : url));
    }

    /**
     * Returned as stored or as the default, with neither auth_token nor app_name appended. The
     * backto value is already percent-encoded and stays as is.
     */
    public static String getPasswordRestoreUrl() {
        return DbHelper.getRealtyParam("REALTY_URLS", "pwdrestore_url",
                "https://reg.portal.example/local/recovery?backto=http%3A%2F%2Fportal.example%2F");
    }

    /**
     * Read through Catalog.getSetting from the RVS_SETTINGS_TYPE catalog instead of DbHelper, then
     * wrapped like the rest.
     */
    public static String sendFilesUrl() {
        return addAppName(addAuthToken(Catalog.getSetting("RVS_SETTINGS_TYPE", "REALTY_URLS", "url_for_send_files",
                "https://files.example/?module=mobile_uploadFile&user_id=__USER_ID__&session_id=__SESSION_ID__")));
    }

    public static String getLogsUrl() {
        // The default passed here is a tagged string, not a bare URL, and it goes through
        // TagParser.parse before "logs_url" is read.
        String settings = Catalog.getContent("RVS_SETTINGS_TYPE", "REALTY_URLS",
                "<logs_url>https://adm.registry.example/registry/user_logs.php</logs_url>");
        String str = "";
        // A null or empty settings block skips parsing and leaves str empty.
        if (settings != null && settings.length() > 0) {
            str = StringUtils.orDefault((String) TagParser.parse(settings).get("logs_url"), "");
        }
        // A blank or whitespace-only value falls back to the fixed registry URL, and a non-blank
        // one is returned untrimmed. Neither branch appends auth_token or app_name.
        return str.trim().length() == 0 ? "https://adm.registry.example/registry/user_logs.php" : str;
    }

    /**
     * The default already has a query, so both pairs join with '&'. Under RVS the stored
     * solrsearch value is replaced by the per-org module with org=__INNER_ORG_ID__.
     */
    public static String solrSearchUrl() {
        String url = DbHelper.getRealtyParam("REALTY_URLS", "solrsearch",
                new StringBuilder().append("https://adm.registry.example").append("/registry/?module=solrsearch").toString());
        return addAppName(addAuthToken(GroupSeeder.isRvsBrand()
                ? "https://adm.registry.example/registry/?module=solrsearchone_org&org=__INNER_ORG_ID__" : url));
    }

    /**
     * app_name lands before email= because addAppName runs on the base URL, e.g.
     * ...?module=checkuser&area=portal&app_name=__APP_NAME__&email=.
     */
    public static String getEmailCheckUrl() {
        // The caller appends the email, so "email=" stays last.
        return addAppName("https://adm.registry.example/registry/?module=checkuser&area=portal") + "&email=";
    }

    /**
     * Region and city lookups return fixed URLs with no settings override, no brand switch and no
     * auth_token or app_name.
     */
    public static String getCitiesUrl() {
        return "https://reg.portal.example/local/sity?region=__REGION_ID__&region_part=__REGION_PART_ID__";
    }

    /**
     * true lists the parts of a region; false lists the region's cities directly, with old=0.
     */
    public static String getRegionChildrenUrl(boolean regionParts) {
        return regionParts ? "https://reg.portal.example/local/region_part?region=__REGION_ID__"
                : "https://reg.portal.example/local/sity?region=__REGION_ID__&old=0";
    }

    public static String getRegionsUrl() {
        return "https://reg.portal.example/local/region?country=__COUNTRY_ID__";
    }

    /**
     * The check looks only at the suffix, so a stored URL with is_first placed elsewhere, e.g.
     * ...&is_first=1&area=x, gains a second &is_first=1. The replace then turns every "http:" into
     * "https:", and only app_name is appended.
     */
    public static String getRegisterUrl() {
        String url = DbHelper.getRealtyParam("REALTY_URLS", "talvovan_reg_user",
                "https://reg.portal.example/local/reg?source=mobile&time=__TIME__&key=__KEY__&area=__AREA__&is_first=1");
        return addAppName((!url.endsWith("&is_first=1") ? url + "&is_first=1" : url).replace("http:", "https:"));
    }

    /**
     * Usually the outermost call, so app_name normally ends the query.
     */
    public static String addAppName(String str) {
        return addParam(str, "app_name", APP_NAME_PARAM);
    }

    /**
     * Only the name is checked, so a hard-coded auth_token=__AUTH_TOKEN__ already in a default
     * blocks the append.
     */
    public static String addAuthToken(String str) {
        return addParam(str, "auth_token", AUTH_TOKEN_PARAM);
    }

    /* Appends the parameter unless the URL already contains one with this name. */
    public static String addParam(String str, String name, String param) {
        // Null or empty input is returned unchanged, so it never turns into a bare
        // "?auth_token=..." string.
        if (str != null && str.length() != 0) {
            str = StringUtils.containsParam(str, name) ? str : String.format("%s%s%s", str, StringUtils.indexOfQuery(str) > 0 ? "&" : "?", param);
        }
        return str;
    }

    /**
     * RVS hosts are per-organisation subdomains left as the __INNER_MINITEL__ placeholder. The
     * String.format defaults that use this are built on each call, so a brand change affects later
     * calls.
     */
    public static String getHost() {
        return GroupSeeder.isRvsBrand() ? "__INNER_MINITEL__.i.portal.example" : "m.portal.example";
    }

    public static String addAppUrl() {
        String url = DbHelper.getRealtyParam("REALTY_URLS", "talvovan_add_app",
                "https://www.portal.example/webchat/common_api/app/subject_id/__SUBJECT_ID__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__");
        // Under the RVS brand the stored talvovan_add_app setting is ignored in favour of the fixed
        // variant with org.
        return addAppName(addAuthToken(GroupSeeder.isRvsBrand()
                ? "https://www.portal.example/webchat/common_api/app/subject_id/__SUBJECT_ID__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__"
                : url));
    }

    /**
     * Same pattern as addAppUrl: the setting is read for both brands but used only off RVS.
     */
    public static String getIdentifierResolveUrl() {
        String url = DbHelper.getRealtyParam("REALTY_URLS", "talvovan_identifier_resolve",
                "https://portal.example/webchat/common_api/elinfo?user_id=__USER_ID__&session_id=__SESSION_ID__");
        return addAppName(addAuthToken(GroupSeeder.isRvsBrand()
                ? "https://portal.example/webchat/common_api/elinfo?user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__"
                : url));
    }

    /**
     * Content-block lookup as in getInviteUsersUrl, with __COMMUNITY_ID__ and __NAME__ left for
     * the caller. RVS ignores the looked-up value and uses the org variant.
     */
    public static String getChangeUniqueNameUrl() {
        String url = TagParser.getValue(Catalog.getContent("RVS_SETTINGS_TYPE",
                "REALTY_URLS",
                "https://portal.example/org/set-unique-name?user_id=__USER_ID__&session_id=__SESSION_ID__&for=__COMMUNITY_ID__&name=__NAME__"),
                "talvovan_change_community_unique_name",
                "https://portal.example/org/set-unique-name?user_id=__USER_ID__&session_id=__SESSION_ID__&for=__COMMUNITY_ID__&name=__NAME__");
        return addAppName(addAuthToken(GroupSeeder.isRvsBrand()
                ? "https://portal.example/org/set-unique-name?user_id=__USER_ID__&session_id=__SESSION_ID__&for=__COMMUNITY_ID__&name=__NAME__&org=__INNER_ORG_ID__"
                : url));
    }

    /**
     * The default has no query, so auth_token opens it with '?' and app_name follows with '&'.
     */
    public static String changeHomepageUrl() {
        return addAppName(addAuthToken(Catalog.getSetting("RVS_SETTINGS_TYPE", "REALTY_URLS", "url_for_change_homepage",
                "https://portal.example/com/application/")));
    }

    /**
     * Same two-step content lookup and RVS override as getInviteUsersUrl, here for
     * talvovan_create_community.
     */
    public static String getCreateCommunityUrl() {
        String url = TagParser.getValue(Catalog.getContent("RVS_SETTINGS_TYPE",
                "REALTY_URLS", "https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__"),
                "talvovan_create_community", "https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__");
        return addAppName(addAuthToken(GroupSeeder.isRvsBrand()
                ? "https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__" : url));
    }

    /**
     * The default already holds auth_token, so only hide_left_side=1 and then app_name are
     * appended.
     */
    public static String getAddEditMessageUrl() {
        return addAppName(addParam(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_add_edit_message_in_channel",
                String.format("https://%s/__MINITEL__/news/create?auth_token=__AUTH_TOKEN__&material_id=__MATERIAL_ID__",
                        getHost()))), "hide_left_side", "hide_left_side=1"));
    }

    /**
     * __MINITEL__ is a path segment here, so the default has no query before the pairs are added.
     */
    public static String entityJoinActionsUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_entity_join_actions_url",
                String.format("https://%s/feed/getJoinActions/__MINITEL__", getHost()))));
    }

    /**
     * The forum post, comment and delete endpoints share the getHost host and differ only in the
     * /wall/ path and the setting key.
     */
    public static String getForumCommentPostUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_talvovan_forum_comment_post",
                String.format("https://%s/wall/comment", getHost()))));
    }

    public static String forumMessageDeleteUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_talvovan_forum_message_delete",
                String.format("https://%s/wall/delete", getHost()))));
    }

    public static String getForumMessagePostUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_talvovan_forum_message_post",
                String.format("https://%s/wall/post", getHost()))));
    }

    /**
     * __ENTITY_ID__ is the group to check and is left for the caller.
     */
    public static String canMakeSubgroupsUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_can_make_subgroups",
                String.format("https://%s/user/can_make_subgroups-ctl?group_id=__ENTITY_ID__", getHost()))));
    }

    public static String changeNotificationStateUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_change_notification_state",
                String.format("https://%s/mitigate", getHost()))));
    }

    public static String getChannelAddMessageActionsUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "url_for_channel_add_message_actions",
                String.format("https://%s/feed/getAvailableActionsInChannel?channel=__CHANNEL_MINITEL__", getHost()))));
    }

    /**
     * Both __MATERIAL_ID__ and __MATERIAL_TYPE__ are needed to identify the material and are left
     * for the caller.
     */
    public static String getMaterialActionsUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "url_for_channel_message_available_actions",
                String.format("https://%s/feed/getAvailableActionsWithMaterial?material_id=__MATERIAL_ID__&material_type=__MATERIAL_TYPE__",
                        getHost()))));
    }

    /**
     * The trailing slash before the query is part of the default path and survives both appends.
     */
    public static String checkViewRightsForFeedUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_check_view_rights_for_feed",
                String.format("https://%s/user/can_view-ctl/?response_format=json&channel=__CHANNEL_MINITEL__", getHost()))));
    }

    /**
     * __USER_STATUS_GUID__ is a placeholder of its own, separate from the __USER_ID__ used
     * elsewhere.
     */
    public static String onlineStatusesUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "url_for_communications_online_statuses",
                String.format("https://%s/user/status?user_guid=__USER_STATUS_GUID__", getHost()))));
    }

    /**
     * A fixed registry default that ignores the brand, unlike the getHost-based ones.
     */
    public static String getComplainUrl() {
        return addAppName(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "complain_url",
                "https://adm.registry.example/registry/?module=complain&area=portal")));
    }

    /**
     * Like getCreateOrgUrl, the channel and community creation pages put hide_left_side=1 between
     * auth_token and app_name.
     */
    public static String getCreateCommunityChannelUrl() {
        return addAppName(addParam(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_create_channel_in_community",
                String.format("https://%s/feeds/create/com-channel?create_in=__MINITEL__", getHost()))), "hide_left_side",
                "hide_left_side=1"));
    }

    public static String getCreateOrgChannelUrl() {
        return addAppName(addParam(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_create_channel_in_org",
                String.format("https://%s/feeds/create/org-channel?create_in=__MINITEL__", getHost()))), "hide_left_side",
                "hide_left_side=1"));
    }

    /**
     * The only placeholder in the RVS default is the host's __INNER_MINITEL__; the path names no
     * target.
     */
    public static String getCreateInnerOrgChannelUrl() {
        return addAppName(addParam(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_create_channel_inner_org",
                String.format("https://%s/create/inner-channel", getHost()))), "hide_left_side", "hide_left_side=1"));
    }

    public static String getCreateCommunityInTalvovanUrl() {
        return addAppName(addParam(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_create_community_in_talvovan",
                String.format("https://%s/create/channel", getHost()))), "hide_left_side", "hide_left_side=1"));
    }

    /**
     * A stored override that already has hide_left_side keeps its own value, since addParam checks
     * the name only.
     */
    public static String createNewChannelUrl() {
        return addAppName(addParam(addAuthToken(DbHelper.getRealtyParam("REALTY_URLS", "talvovan_url_for_create_new_channel",
                String.format("https://%s/feeds/create", getHost()))), "hide_left_side", "hide_left_side=1"));
    }
}
