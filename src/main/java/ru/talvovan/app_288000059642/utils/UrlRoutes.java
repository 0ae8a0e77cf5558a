/*
 * Builds links into the portal and parses links back to decide which page or object they address.
 * The builders assemble https URLs from a section, or from a talvovan id plus a kind and an
 * optional path. They use m.portal.example, or, when the brand flag is on and an inner link is
 * requested, a host built from the active user. parseLink splits a URL into a ParsedLink holding
 * host flags, section, object ids, kind and post ids, and each is...Url/is...Link predicate parses
 * once and tests those fields. The lists in isSectionName and isObjectKind are shared by the
 * building and the parsing side.
 */
package ru.talvovan.app_288000059642.utils;

import android.net.Uri;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;

public class UrlRoutes
{
    /**
     * Проверка ссылки на принадлежность списку контактов
     */
    public static boolean isContactsUrl(String url) {
        // Each Url variant parses the string and delegates to its Link variant, so a null or empty
        // string gives false.
        return isContactsLink(parseLink(url));
    }

    /**
     * Проверка ссылки на принадлежность списку контактов
     */
    public static boolean isContactsLink(ParsedLink link) {
        // Section predicates need an own host and a matching section. parseLink sets section only
        // from the second segment and clears it for paths of more than three segments, so
        // "m.portal.example/contacts/x" matches but "m.portal.example/contacts/x/y" does not.
        return link != null && link.isOwnHost() && link.section != null && link.section.equals("contacts");
    }

    /**
     * Проверка ссылки на принадлежность списку диалогов
     */
    public static boolean isDialogsUrl(String url) {
        return isDialogsLink(parseLink(url));
    }

    /**
     * Проверка ссылки на принадлежность списку диалогов
     */
    public static boolean isDialogsLink(ParsedLink link) {
        return link != null && link.isOwnHost() && link.section != null && link.section.equals("dialogs");
    }

    /**
     * Проверка ссылки на принадлежность каналам
     */
    public static boolean isFeedsUrl(String url) {
        return isFeedsLink(parseLink(url));
    }

    /**
     * Проверка ссылки на принадлежность каналам
     */
    public static boolean isFeedsLink(ParsedLink link) {
        return link != null && link.isOwnHost() && link.section != null && link.section.equals("feeds");
    }

    /**
     * Проверка ссылки на принадлежность каналу
     */
    public static boolean isFeedUrl(String url) {
        return isFeedLink(parseLink(url));
    }

    /**
     * Проверка ссылки на принадлежность каналу
     */
    public static boolean isFeedLink(ParsedLink link) {
        // Object predicates need both ids and a matching third segment. The ids are only set by a
        // valid talvovan id in the second segment.
        return link != null && link.isOwnHost() && link.hasCoords() && link.kind != null && link.kind.equals("feed");
    }

    /**
     * Проверка ссылки на принадлежность маршруту поиска
     */
    public static boolean isSearchUrl(String url) {
        return isSearchLink(parseLink(url));
    }

    /**
     * Проверка ссылки на принадлежность маршруту поиска
     */
    public static boolean isSearchLink(ParsedLink link) {
        return link != null && link.isOwnHost() && link.section != null && link.section.equals("search");
    }

    /**
     * Проверка ссылки на принадлежность настройкам
     */
    public static boolean isSettingsUrl(String url) {
        return isSettingsLink(parseLink(url));
    }

    /**
     * Проверка ссылки на принадлежность настройкам
     */
    public static boolean isSettingsLink(ParsedLink link) {
        return link != null && link.isOwnHost() && link.section != null && link.section.equals("settings");
    }

    /**
     * Проверка ссылки на принадлежность сведениям
     */
    public static boolean isInfoUrl(String url) {
        return isInfoLink(parseLink(url));
    }

    /**
     * Проверка ссылки на принадлежность сведениям
     */
    public static boolean isInfoLink(ParsedLink link) {
        return link != null && link.isOwnHost() && link.hasCoords() && link.kind != null && link.kind.equals("info");
    }

    /**
     * Проверка ссылки на принадлежность закладкам
     */
    public static boolean isMarksUrl(String url) {
        return isMarksLink(parseLink(url));
    }

    /**
     * Проверка ссылки на принадлежность закладкам
     */
    public static boolean isMarksLink(ParsedLink link) {
        return link != null && link.isOwnHost() && link.section != null && link.section.equals("marks");
    }

    /**
     * Проверка ссылки на принадлежность диалогу
     */
    public static boolean isDialogUrl(String url) {
        return isDialogLink(parseLink(url));
    }

    /**
     * Проверка ссылки на принадлежность диалогу
     */
    public static boolean isDialogLink(ParsedLink link) {
        return link != null && link.isOwnHost() && link.hasCoords() && link.kind != null && link.kind.equals("dialog");
    }

    /**
     * Ссылка на страницу
     */
    public static String buildUrl(String section) {
        // Never yields an inner-host link. All names used by the get...Url helpers below are in
        // isSectionName, so those helpers never return null.
        return buildUrlWithPath(section, null);
    }

    /**
     * Ссылка на страницу с дополнительным путем
     */
    public static String buildUrlWithPath(String section, String path) {
        return buildSectionUrl(section, path,false);
    }

    /**
     * Ссылка на объект по его идентификатору
     */
    public static String buildHostUrl(String hostname, String section, String path, boolean inner) {
        if (hostname == null) {
            return null;
        }
        path = StringUtils.orDefault(path, "");
        if (path.length() > 0) {
            path = "/" + path;
        }

        String host;
        // The inner host is used only when requested and when the brand flag is on; the active
        // user's value replaces the placeholder in the template.
        if (inner && GroupSeeder.isRvsBrand()) {
            host = "__INNER_MINITEL__.i.portal.example".replaceAll("__INNER_MINITEL__", NClient.getActiveUser());
        } else {
            host = "m.portal.example";
        }
        return String.format("https://%s/%s/%s%s", host,
                hostname, section, path);
    }

    /**
     * Ссылка на страницу с произвольным заголовком из списка разделов и дополнительным путем
     */
    public static String buildSectionUrl(String section, String path, boolean inner) {
        if (isSectionName(section)) {
            path = StringUtils.orDefault(path, "");
            if (path.length() > 0) {
                path = "/" + path;
            }
            String host;
            if (inner && GroupSeeder.isRvsBrand()) {
                host = "__INNER_MINITEL__.i.portal.example".replaceAll("__INNER_MINITEL__", NClient.getActiveUser());
            } else {
                host = "m.portal.example";
            }
            return String.format("https://%s/%s%s", host,
                    section, path);
        }
        return null;
    }

    /**
     * Ссылка на объект из раздела
     */
    public static String buildObjectUrl(Element entity, String section) {
        return buildObjectUrlWithParam(entity, section, null);
    }

    /**
     * Ссылка на объект из раздела с параметром
     */
    public static String buildObjectUrlWithParam(Element entity, String section, String param) {
        return buildObjectUrlFull(entity, section, param, false);
    }

    /**
     * Ссылка на объект из раздела с параметром
     */
    public static String buildObjectUrlFull(Element entity, String section, String param, boolean inner) {
        // Returns null when the entity is missing, when the section is not an object kind (dialog,
        // feed, info, app) or when the entity has no talvovan id, so callers must handle null.
        if (entity == null) {
            return null;
        }

        if (!isObjectKind(section)) {
            return null;
        }

        String talvovanId = entity.getTalvovanId();
        if (talvovanId == null) {
            return null;
        }

        return buildHostUrl(talvovanId, section, param, inner);
    }

    public static String getAppsUrl() {
        return buildUrl("apps");
    }

    public static String getContactsUrl() {
        return buildUrl("contacts");
    }

    public static String getFeedsUrl() {
        return buildUrl("feeds");
    }

    public static String getHomeUrl() {
        return buildUrl("home");
    }

    public static String getMarksUrl() {
        return buildUrl("marks");
    }

    public static String getDialogsUrl() {
        return buildUrl("dialogs");
    }

    public static String getSearchUrl() {
        return buildUrl("search");
    }

    public static String getSettingsUrl() {
        return buildUrl("settings");
    }

    /**
     * Разобрать ссылку, без уведомления об ошибке переданной ссылки
     */
    public static ParsedLink parseLink(String urlString) {
        // Null or empty input gives null before any parsing.
        if (urlString == null || urlString.length() == 0) {
            return null;
        }

        Uri link = null;
        // The Uri is built from the normalized string and used only for the serid and numid query
        // parameters. The segments come from the raw string with its scheme and query removed.
        String normalized = StringUtils.normalizeUrl(urlString);
        try {
            link = Uri.parse(normalized);
        } catch (Exception ignored) {}

        String[] path = null;
        String structureLink = stripScheme(urlString);
        int queryStart = structureLink.indexOf('?');
        if (queryStart >= 0) {
            structureLink = structureLink.substring(0, queryStart);
        }
        // String.split drops trailing empty strings, so a trailing slash adds no segment. Input
        // that strips to "/" yields no segments and returns null.
        path = structureLink.split("/");

        if (path.length == 0) {
            return null;
        }

        boolean haveIds = false;
        boolean havePX = false;
        boolean haveSection = false;

        ParsedLink result = new ParsedLink();
        // Segment 0 is the host, segment 1 a section name or a talvovan id, and segment 2 the kind
        // after an id; later segments are only kept in segments. Each one is lowercased before
        // comparison, so "M.Portal.Example/Contacts" still matches.
        for (int i = 0; i < path.length; i++) {
            String component = path[i];
            result.segments.add(component);
            switch (i) {
                case 0:
                    String host = component.toLowerCase();
                    if (GroupSeeder.isRvsBrand()) {
                        String inner = "__INNER_MINITEL__.i.portal.example"
                                .replaceAll("__INNER_MINITEL__", NClient.getActiveUser())
                                .toLowerCase();
                        // The inner host matches exactly or as a subdomain. Outside brand mode,
                        // isInnerHost stays false.
                        result.isInnerHost = host.equals(inner) || host.endsWith("." + inner);
                    }

                    result.isMobileHost = host.equals("m.portal.example".toLowerCase())
                            || host.endsWith(".m.portal.example");
                    break;

                case 1:
                {
                    String section = component.toLowerCase();
                    if (isSectionName(section)) {
                        result.section = section;
                        haveSection = true;
                    } else {
                        // A second segment that is not a section is tried as a talvovan id. It is
                        // kept only when both coordinates are non-negative, with x as primaryId
                        // and y as secondaryId.
                        IntPair pair = Element.parseTalvovanId(section);
                        if (isValidCoords(pair)) {
                            result.objectKey = section;
                            result.primaryId = pair.x;
                            result.secondaryId = pair.y;
                            haveIds = true;
                        }
                    }
                }
                break;

                case 2:
                    // The third segment is read only after a valid id. An object kind is stored,
                    // while "message" or "post" only marks that serid and numid should be read.
                    if (haveIds) {
                        String kind = component.toLowerCase();
                        if (isObjectKind(kind)) {
                            result.kind = kind;
                        } else if (isPostKind(kind)) {
                            havePX = true;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        if (haveSection && path.length > 3) {
            result.section = null;
        }

        // serid and numid become serviceId and numericId, or -1 when a value does not parse as an
        // int. Both stay -1 when the parameter is absent or the kind was not a post kind.
        if (havePX && link != null && path != null) {
            // Идентификаторы записи берутся из параметров запроса
            try {
                String serid = link.getQueryParameter("serid");
                if (serid != null)
                    result.serviceId = StringUtils.parseInt(serid, -1);

                String numid = link.getQueryParameter("numid");
                if (numid != null)
                    result.numericId = StringUtils.parseInt(numid, -1);
            } catch (Exception ignored) {}
        }

        return result;
    }

    /**
     * Fields default to -1 or null, meaning absent. The ids are set only together, and only when
     * both are non-negative, matching hasCoords.
     */
    public static class ParsedLink {
        public boolean isMobileHost = false;
        public boolean isInnerHost = false;

        public ArrayList<String> segments = new ArrayList<>();

        public String objectKey = null;
        public int secondaryId = -1;
        public int primaryId = -1;

        public int serviceId = -1;
        public int numericId = -1;

        public String kind = null;
        public String section = null;

        public boolean hasCoords() {
            return secondaryId >= 0 && primaryId >= 0;
        }

        /**
         * isSectionMatch and isObjectLink combine the host check with either the section list, or
         * a non-empty objectKey, both ids and an object kind.
         */
        public boolean isSectionMatch() {
            return (isMobileHost || isInnerHost) && isSectionName(section);
        }

        public boolean isOwnHost() {
            return isMobileHost || isInnerHost;
        }

        public boolean isObjectLink() {
            return ((isMobileHost || isInnerHost) && (objectKey != null && objectKey.length() > 0)
                    && hasCoords() && isObjectKind(kind));
        }
    }

    /**
     * Отбрасывает схему http:// или https:// в начале ссылки
     */
    public static String stripScheme(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        if (url.startsWith("https://")) {
            url = url.substring("https://".length());
        } else if (url.startsWith("http://")) {
            url = url.substring("http://".length());
        }
        return url;
    }

    /**
     * Проверка наличия раздела
     */
    public static boolean isSectionName(String value) {
        // This list decides both which section links buildSectionUrl builds and which second
        // segments parseLink treats as sections.
        if (value == null || value.length() == 0) {
            return false;
        }
        return value.equals("contacts") || value.equals("dialogs") || value.equals("feeds")
                || value.equals("apps") || value.equals("home") || value.equals("settings")
                || value.equals("search") || value.equals("marks");
    }

    /**
     * Проверка наличия типа объекта и соответствующей страницы процессинга
     */
    public static boolean isObjectKind(String value) {
        // Kinds accepted by buildObjectUrlFull and stored by parseLink as kind.
        if (value == null || value.length() == 0) {
            return false;
        }
        return value.equals("dialog") || value.equals("feed") || value.equals("info") || value.equals("app");
    }

    /**
     * Проверка наличия типа записи и соответствующей страницы применения
     */
    public static boolean isPostKind(String value) {
        // Post kinds are never stored; they only trigger reading the serid and numid query
        // parameters.
        if (value == null || value.length() == 0) {
            return false;
        }
        return value.equals("message") || value.equals("post");
    }

    /**
     * Проверка координат ссылки
     */
    public static boolean isValidCoords(IntPair pair) {
        return (pair != null && pair.x >= 0 && pair.y >= 0);
    }

    /**
     * Проверяет принадлежность ссылки собственному сайту
     */
    public static boolean isOwnUrl(String url) {
        // True for any link on the mobile host or its subdomains, or on the inner host in brand
        // mode, whatever the path.
        ParsedLink link = parseLink(url);
        return (link != null && link.isOwnHost());
    }

    /**
     * Проверяет, что ссылка ведет на доступное приложение
     */
    public static boolean isAppUrl(String url) {
        return isAppLink(parseLink(url));
    }

    /**
     * Проверяет, что ссылка ведет на доступное приложение
     */
    public static boolean isAppLink(ParsedLink link) {
        // An app link needs an own host, both ids and kind "app". Only then is ForumHistorySync
        // asked, with secondaryId first and primaryId second.
        if (link == null || !link.isOwnHost()) {
            return false;
        }
        if (!link.hasCoords()) {
            return false;
        }

        boolean forumAvailable = (link.kind != null) && link.kind.equals("app");
        if (forumAvailable) {
            forumAvailable = ForumHistorySync.isForumAvailable(link.secondaryId, link.primaryId);
        }

        return forumAvailable;
    }

    /**
     * Проверка ссылки на принадлежность списку приложений
     */
    public static boolean isAppsUrl(String url) {
        return isAppsLink(parseLink(url));
    }

    /**
     * Проверка ссылки на принадлежность списку приложений
     */
    public static boolean isAppsLink(ParsedLink link) {
        return link != null && link.isOwnHost() && link.section != null && link.section.equals("apps");
    }
}
