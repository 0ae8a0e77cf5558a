package ru.talvovan.app_288000059642.bbcode;

import ru.talvovan.app_288000059642.network.SessionManager;

/**
 * In-app links to the images of a message, a forum post or a list: "tvres://kind/a:b" names the
 * owner (a and b are its two codes), "/img/N" the image index. Such a reference is either appended
 * to the image's own url after '#' ("https://host/p.jpg#tvres://msg/5:7/img/2") or leads, with
 * the image's url after '#' ("tvres://forum/5:7/img/2#https://host/p.jpg"); the image url is the
 * fallback when the owner's image list is not at hand.
 */
public class ResourceUrls {

    private static final String SCHEME = "tvres://";
    private static final String IMAGE = "/img/";

    private static String build(String base, String kind, int a, int b) {
        return String.format("%s%s%s/%d:%d", base == null ? "" : base, SCHEME, kind, a, b);
    }

    /** The images of a chat message (topic, message). */
    public static String buildResourceUrl(String base, int topicId, int messageId) {
        return build(base, "msg", topicId, messageId);
    }

    /** The images of a forum post (server id, message number). */
    public static String buildForumUrl(String base, int serverId, int msgNo) {
        return build(base, "forum", serverId, msgNo);
    }

    /** The images of a list (element type, user). */
    public static String listUrl(String base, int elementType, int userId) {
        return build(base, "list", elementType, userId);
    }

    public static String slideUrl(String ownerUrl, int index) {
        return ownerUrl + IMAGE + index;
    }

    /** Appended to an owner url: the image index, then the file url as fallback. */
    public static String attachmentUrl(String fileUrl, int index) {
        return IMAGE + index + "#" + StringUtils.nullSafe(fileUrl);
    }

    /** Appended to an image url: the owner reference with the image index. */
    public static String indexedSuffix(String ownerUrl, int index) {
        return "#" + slideUrl(ownerUrl, index);
    }

    /** The "tvres://" reference in url, null when it has none. */
    public static String getImageRef(String url) {
        if (url == null)
            return null;
        int start = url.indexOf(SCHEME);
        if (start < 0)
            return null;
        int end = url.indexOf('#', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    /** The url without its reference: the image's own url. */
    public static String getFallbackUrl(String url) {
        String ref = getImageRef(url);
        if (ref == null)
            return url;
        int start = url.indexOf(ref);
        String before = url.substring(0, start);
        String after = url.substring(start + ref.length());
        if (before.endsWith("#"))
            return before.substring(0, before.length() - 1);
        return after.startsWith("#") ? after.substring(1) : before + after;
    }

    /** The owner's two codes of a reference, -1 where one cannot be read. */
    public static SessionManager.IntPair getOwnerCodes(String ref) {
        String rest = ref.substring(SCHEME.length());
        int slash = rest.indexOf('/');
        String codes = slash < 0 ? "" : rest.substring(slash + 1);
        int img = codes.indexOf('/');
        if (img >= 0)
            codes = codes.substring(0, img);
        return StringUtils.parseIntPair(codes);
    }

    /** The image index of a reference, 0 when it names none. */
    public static int getImageIndex(String ref) {
        int i = ref.lastIndexOf(IMAGE);
        return i < 0 ? 0 : StringUtils.parseInt(ref.substring(i + IMAGE.length()), 0);
    }
}
