/*
 * Turns message texts and the JSON that comes with them into objects for the chat and news
 * screens. MessageData.parse reads a text that may be a JSON object and fills in the message body,
 * two key-to-string maps (repost_info and news_info) and the material and post ids. RepostInfo and
 * OriginalPost build typed fields from a string map with keys such as reposter_id and
 * original_title, and they look up the creator or reposter in Catalog only when first asked. The
 * opt helpers read one JSONObject field and return a fallback instead of throwing, and flattenJson
 * turns nested JSON into a map keyed by dotted paths.
 */
package ru.talvovan.app_288000059642.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;

public class JsonUtils {

    /**
     * Holds the result of the most recent parse call. One instance can be reused for many
     * messages, and its topic is kept from one call to the next.
     */
    public static class MessageData {
        private String message;
        public HashMap<String, String> repostFields;
        public HashMap<String, String> newsFields;
        public String materialId;
        public String postId;
        public String postType;
        /**
         * These three fields are set only when the parsed text is a JSON object with a non-empty
         * message, so when a later call gets plain text they keep the values an earlier call gave.
         */
        private String initialAuthor = null;
        private String initialAuthorName = null;
        private int initialMsgDate = -1;
        private Element topic = null;

        /**
         * Returns null when no initial author was parsed, when Catalog.parseElement finds nothing,
         * or when it throws. Otherwise the author's name goes to setCaptionIfPending. The result
         * is held in a local variable and is not stored in the topic field.
         */
        public Element createTopic () {

            Element topic = null;

            if(this.initialAuthor == null) return null;

            try {
                if ((topic = Catalog.parseElement(this.initialAuthor)) != null) {
                    topic.setCaptionIfPending(this.initialAuthorName);
                }
            } catch (Exception e) {
                return null;
            }

            return topic;
        }

        /**
         * Stays -1 until a parsed message carries initial_msg_date.
         */
        public int getInitialMsgDate () {
            return initialMsgDate;
        }

        public String getMessage() {
            return this.message;
        }

        /**
         * Decides the message body and its attachments for one message. Text starting with '{' is
         * read as JSON; if that JSON has no non-empty "message", or cannot be parsed, the raw text
         * becomes the body.
         */
        public void parse(int msgId, int chatId, String text) {
            // Only these five fields are cleared, so a message without repost_info, news_info or
            // ids leaves them null rather than keeping the previous message's values.
            repostFields = null;
            newsFields = null;
            materialId = null;
            postId = null;
            postType = null;

            // используем существующий экземпляр, если этот чат мы уже раньше обрабатывали
            if (topic == null || topic.getId() != msgId || topic.getType() != chatId) topic = null;

            // A zero msgId or chatId skips the lookup, so topic stays null and no caption is set
            // for this message.
            if (topic == null && msgId != 0 && chatId != 0) {
                topic = Catalog.getElement(msgId, chatId);
            }

            try {
                // The result of StringUtils.firstChar decides the path: only '{' tries JSON, and
                // any other text is taken as the message itself.
                if (StringUtils.firstChar(text) == '{') {
                    JSONObject jo = new JSONObject(text);
                    // A missing or empty "message" falls to the else branch below, where the whole
                    // JSON text is used as the body.
                    if ((message = optString(jo, "message", null)) != null) {
                        if (topic != null) {
                            // Passes "" when "name" is absent or empty, because optString gives
                            // the fallback in both cases.
                            topic.setCaptionIfPending(optString(jo, "name", ""));
                        }
                        initialAuthor = optString(jo, "initial_author_as_str", null);
                        initialAuthorName = optString(jo, "initial_author_name", "");
                        initialMsgDate = optInt(jo, "initial_msg_date", -1);
                        // Copies each key whose value is a non-empty string. If repost_info is not
                        // a JSON object, optJsonObject returns null and the map stays null.
                        if (jo.has("repost_info")) {
                            try {
                                JSONObject ji = optJsonObject(jo, "repost_info", null);
                                if (ji != null) {
                                    Iterator<?> it = ji.keys();
                                    repostFields = new HashMap<String, String>();
                                    while (it.hasNext()) {
                                        String key = it.next().toString();
                                        String value = optString(ji, key, null);
                                        if (value != null) {
                                            repostFields.put(key, value);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Resetting to null means a half-filled map is never left behind
                                // after an error.
                                AppLogger.logException(e);
                                repostFields = null;
                            }
                        }
                        if (jo.has("news_info")) {
                            try {
                                JSONObject ji = optJsonObject(jo, "news_info", null);
                                if (ji != null) {
                                    Iterator<?> it = ji.keys();
                                    newsFields = new HashMap<String, String>();
                                    while (it.hasNext()) {
                                        String key = it.next().toString();
                                        String value = optString(ji, key, null);
                                        if (value != null) {
                                            newsFields.put(key, value);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                AppLogger.logException(e);
                                newsFields = null;
                            }
                        }
                        // Each of these ids is null when the key is missing or its value is empty.
                        materialId = optString(jo, "talvovan_material_id", null);
                        postId = optString(jo, "talvovan_post_id", null);
                        postType = optString(jo, "talvovan_post_type", null);
                        optString(jo, "talvovan_original_source_material_id", null);
                     } else {
                        message = text;
                     }
                } else {
                   message = text;
                }
            } catch (Exception e) {
                // For example, "{oops" fails in the JSONObject constructor, is logged here, and is
                // then shown as plain text.
                AppLogger.logErrorWithThrowable("JsonEx", "MessageFormatParser(init):", e);
                message = text;
            }

        }
    }

    /**
     * Any failure gives the fallback: a null jsonObject (the NullPointerException is caught), a
     * missing or JSON-null key, or a value that getBoolean cannot read.
     */
    public static boolean optBoolean(JSONObject jsonObject, String name, boolean fallback) {
        try {
            return !jsonObject.isNull(name) ? jsonObject.getBoolean(name) : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Matching ignores case and only "true" and "1" count as true. So "TRUE" gives true, "yes" or
     * "0" give false, and an empty or null value gives the fallback.
     */
    public static boolean parseBoolean(String value, boolean fallback) {
        value = StringUtils.defaultIfEmpty(value, "");
        if (value.length() == 0) return fallback;
        return value.toLowerCase().equals("true") || value.toLowerCase().equals("1");
    }

    /**
     * Returns the fallback for a null object, a missing or JSON-null key, or a value getInt cannot
     * turn into an int, because each of these either throws or fails isNull.
     */
    public static int optInt(JSONObject jsonObject, String name, int fallback) {
        try {
            return !jsonObject.isNull(name) ? jsonObject.getInt(name) : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * A null object or name, a missing key and a JSON null all give null. The fallback is used
     * only when the value exists but getJSONArray throws, for example a plain number.
     */
    public static JSONArray optJsonArray(JSONObject jsonObject, String name, JSONArray fallback) {
        if (jsonObject == null) return null;
        if (name == null) return null;
        try {
            return !jsonObject.isNull(name) ? jsonObject.getJSONArray(name) : null;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Follows the same rules as optJsonArray: null for a null object, a null name, a missing key
     * or JSON null, and the fallback only when the value exists but is not an object.
     */
    public static JSONObject optJsonObject(JSONObject jsonObject, String name, JSONObject fallback) {
        if (jsonObject == null) return null;
        if (name == null) return null;
        try {
            return !jsonObject.isNull(name) ? jsonObject.getJSONObject(name) : null;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Returns the raw value, whatever its type. A missing key or JSON null gives null, and the
     * fallback is used only if get throws.
     */
    public static Object optObject(JSONObject jsonObject, String name, Object fallback) {
        if (jsonObject == null) return null;
        if (name == null) return null;
        try {
            return !jsonObject.isNull(name) ? jsonObject.get(name) : null;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Returns the fallback for a null object, a missing or JSON-null key, or a value getLong
     * cannot read.
     */
    public static long optLong(JSONObject jsonObject, String name, long fallback) {
        try {
            return !jsonObject.isNull(name) ? jsonObject.getLong(name) : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * An empty string counts as missing, so {"a":""} read with fallback "x" gives "x". A null
     * object or a failing getString also gives the fallback.
     */
    public static String optString(JSONObject jsonObject, String name, String fallback) {
        try {
            String result = !jsonObject.isNull(name) ? jsonObject.getString(name) : null;
            return result == null || result.length() == 0 ? fallback : result;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Uses the same type codes as parseMessageType (0 news, 1 event, 2 press release, 3 article).
     * Any other code, including -1, gets the generic word for "material".
     */
    public static String getTypeLabelCase(int type) {
        String s;
        switch (type) {
            case 0:
                s = "новостью";
                break;
            case 1:
                s = "событием";
                break;
            case 2:
                s = "пресс-релизом";
                break;
            case 3:
                s = "статьей";
                break;
            default:
                s = "материалом";
                break;
        }
        return s;
    }

    /**
     * Matching ignores case: "Press" gives 2 and "ARTICLE" gives 3. Empty, null or unknown values
     * give -1.
     */
    public static int parseMessageType(String value) {
        value = StringUtils.defaultIfEmpty(value, "");
        return value.toLowerCase().equals("news") ? 0 : value.toLowerCase().equals("event") ? 1 : value.toLowerCase().equals("press") ? 2 : value.toLowerCase().equals("article") ? 3 : -1;
    }

    public static String getRepostLabel(int type) {
        return buildRepostLabel(type, false);
    }

    /**
     * Joins the start word with the type noun. For example, type 3 with isLowerCase false gives
     * "Репост статьи", and -1 or any other code gets " материала".
     */
    public static String buildRepostLabel(int type, boolean isLowerCase) {
        return new StringBuilder(isLowerCase ? "репостом" : "Репост").append(type != 0 ? (type != 1 ? (type != 2 ? (type != 3 ? " материала" : " статьи") : " пресс-релиза") : " события") : " новости").toString();
    }

    /**
     * A missing key gives null from Map.get, and StringUtils.toInt then gets the null together
     * with orValue. paramList must not be null.
     */
    public static int getIntParamOr(Map<String, String> paramList, String paramName, int orValue) {
        return StringUtils.toInt(paramList.get(paramName), orValue);
    }

    public static int getIntParam(Map<String, String> paramList, String paramName) {
        return getIntParamOr(paramList, paramName, 0);
    }

    /**
     * A missing key passes null to StringUtils.defaultIfEmpty with emptyValue as the default.
     */
    public static String getStringParam(Map<String, String> paramList, String paramName, String emptyValue) {
        return StringUtils.defaultIfEmpty(paramList.get(paramName), emptyValue);
    }

    /**
     * A repost read from a flat string map: who reposted it, when, and the original post's fields.
     * The reposter and the creator are turned into Catalog elements only when first asked for.
     */
    public static class RepostInfo {

        public String reposterId = "";
        public String reposterName = "";
        public byte reposterGender = 0;
        public String reposterAvatarUrl = "";
        public int repostDate = 0;

        public int type = -1;
        public int originalDate = 0;
        public int originalOfficialDate = 0;
        public String pictureUrl = "";
        public String title = "";
        public String text = "";
        public String creatorId = "";
        public String creatorName = "";
        public String creatorAvatarUrl = "";

        public String talvovanUrl = "";

        public boolean textShorten = false;
        public boolean commentsClosed = false;

        public String repostId = "";

        public Element reposterTopic = null;
        public Element originalTopic = null;

        public RepostInfo(Map<String, String> hashMap) {

            // A null map leaves every field at the defaults set above: empty strings, 0, -1 for
            // type and false for both flags.
            if (hashMap == null) return;

            reposterId = getStringParam(hashMap, "reposter_id", "");
            reposterName = getStringParam(hashMap, "reposter_name", "");
            // Gender is 2 only for "female" in any case, and 1 for any other or missing value, so
            // it is never 0 after parsing.
            reposterGender = getStringParam(hashMap, "reposter_gender", "").toLowerCase().equals("female") ? (byte)2 : (byte)1;
            reposterAvatarUrl = getStringParam(hashMap, "reposter_avatar_url", "");
            repostDate = getIntParam(hashMap, "reposter_repost_date");

            type = parseMessageType(getStringParam(hashMap, "original_type", ""));
            originalDate = getIntParam(hashMap, "original_date");
            originalOfficialDate = getIntParam(hashMap, "original_official_date");
            pictureUrl = getStringParam(hashMap, "original_picture_url", "");
            title = getStringParam(hashMap, "original_title", "");
            text = getStringParam(hashMap, "original_text", "");
            creatorId = getStringParam(hashMap, "original_creator_id", "");
            creatorName = getStringParam(hashMap, "original_creator_name", "");
            creatorAvatarUrl = getStringParam(hashMap, "original_creator_avatar_url", "");

            talvovanUrl = getStringParam(hashMap, "original_talvovan_url", "");

            // Only the word "true" (any case) sets textShorten, so "1" leaves it false.
            // commentsClosed goes through parseBoolean, which also accepts "1".
            textShorten = getStringParam(hashMap, "original_text_shorten", "false").toLowerCase().equals("true");
            commentsClosed = parseBoolean(getStringParam(hashMap, "comments_closed", ""), false);

            repostId = getStringParam(hashMap, "repost_id", "");
        }

        public String getAuthorName() {

            Element topic = getOriginalTopic();

            return topic != null ? topic.getTitle() : creatorName;
        }

        public String getCreatorAvatarUrl() {
            return creatorAvatarUrl;
        }

        /**
         * Formats the key as "type:id". An original topic of type 2 with id 15 gives "2:15". The
         * key is null when the creator cannot be resolved.
         */
        public String getTopicKey() {
            Element topic = getOriginalTopic();
            return topic != null ? String.format("%d:%d", topic.getType(), topic.getId()) : null;
        }

        public String getCreatorName() {
            return creatorName;
        }

        /**
         * Resolves the element once and caches it in originalTopic. While the lookup fails, the
         * field stays null and each later call tries again. The caption and avatar are applied
         * only on the call that first finds the element.
         */
        public Element getOriginalTopic() {
            if (originalTopic == null) {

                // Both parts of the parsed pair must be non-negative before Catalog.getElement is
                // called with y first and x second.
                SessionManager.IntPair creatorIntegerPair = Element.parseTalvovanId(creatorId);

                if (creatorIntegerPair.y >= 0 && creatorIntegerPair.x >= 0) {
                    originalTopic = Catalog.getElement(creatorIntegerPair.y, creatorIntegerPair.x);
                }

                if (originalTopic != null) {
                    
                    originalTopic.setCaptionIfPending(creatorName);
                    originalTopic.setAvatarUrl(creatorAvatarUrl);
                }
            }

            return originalTopic;
        }

        /**
         * Compares every parsed field. The cached reposterTopic and originalTopic are not
         * compared, so two instances read from equal maps are equal whether or not either has
         * resolved its elements yet.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || RepostInfo.class != o.getClass()) return false;

            RepostInfo that = (RepostInfo) o;

            if (!reposterId.equals(that.reposterId)) return false;
            if (!reposterName.equals(that.reposterName)) return false;
            if (reposterGender != that.reposterGender) return false;
            if (!reposterAvatarUrl.equals(that.reposterAvatarUrl)) return false;
            if (repostDate != that.repostDate) return false;
            if (type != that.type) return false;
            if (originalDate != that.originalDate) return false;
            if (originalOfficialDate != that.originalOfficialDate) return false;
            if (!pictureUrl.equals(that.pictureUrl)) return false;
            if (!title.equals(that.title)) return false;
            if (!text.equals(that.text)) return false;
            if (!creatorId.equals(that.creatorId)) return false;
            if (!creatorName.equals(that.creatorName)) return false;
            if (!creatorAvatarUrl.equals(that.creatorAvatarUrl)) return false;
            if (!talvovanUrl.equals(that.talvovanUrl)) return false;
            if (textShorten != that.textShorten) return false;
            if (commentsClosed != that.commentsClosed) return false;
            return repostId.equals(that.repostId);
        }

        public int getType() {
            return type;
        }

        /**
         * Builds an HTML line such as "<date> <b>A</b> репостил статью <b>B</b>". The date prefix
         * appears only when repostDate is positive.
         */
        public String describe() {
            StringBuilder sb = new StringBuilder();

            if (repostDate > 0) {
                sb.append(StringUtils.formatDate(repostDate) + " ");
            }

            // The getter calls resolve and cache the topics before their fields are read. "???"
            // stands in for any name that does not resolve. A gender of 2 picks the feminine verb
            // form.
            sb.append(String.format("<b>%s</b>", getReposterTopic() != null ? reposterTopic.getTitle() : "???")).append(reposterGender == 2 ? " репостила " : " репостил ").append(type != 0 ? (type != 1 ? (type != 2 ? (type != 3 ? "материал " : "статью ") : "пресс-релиз ") : "событие ") : "новость ").append(String.format("<b>%s</b>", getOriginalTopic() != null ? originalTopic.getTitle() : "???"));

            return sb.toString();
        }

        public String getTypeName() {

            String s;
            switch (type) {
                case 0:
                    s = "Новость";
                    break;
                case 1:
                    s = "Событие";
                    break;
                case 2:
                    s = "Пресс-релиз";
                    break;
                case 3:
                    s = "Статья";
                    break;
                default:
                    s = "Материал";
                    break;
            }
            return s;

        }

        public Element getReposterTopic() {
            if (reposterTopic == null) {

                SessionManager.IntPair reposterIntegerPair = Element.parseTalvovanId(reposterId);

                if (reposterIntegerPair.y >= 0 && reposterIntegerPair.x >= 0) {
                    reposterTopic = Catalog.getElement(reposterIntegerPair.y, reposterIntegerPair.x);
                }

                if (reposterTopic != null) {
                    reposterTopic.setCaptionIfPending(reposterName);
                    reposterTopic.setAvatarUrl(reposterAvatarUrl);
                }
            }

            return reposterTopic;
        }
    }

    /**
     * An original post read from the same original_ keys that RepostInfo uses, without the
     * reposter fields or repostId.
     */
    public static class OriginalPost {
        public int type = -1;
        public int date = 0;
        public int officialDate = 0;
        public String pictureUrl = "";
        public String title = "";
        public String text = "";
        public String creatorId = "";
        public String creatorName = "";
        public String creatorAvatarUrl = "";
        public String talvovanUrl = "";
        public boolean textShorten = false;
        public boolean commentsClosed = false;

        public Element topic = null;

        public OriginalPost(Map<String, String> hashMap) {

            if (hashMap == null) return;

            type = parseMessageType(getStringParam(hashMap, "original_type", ""));
            date = getIntParam(hashMap, "original_date");
            officialDate = getIntParam(hashMap, "original_official_date");
            pictureUrl = getStringParam(hashMap, "original_picture_url", "");
            title = getStringParam(hashMap, "original_title", "");
            text = getStringParam(hashMap, "original_text", "");
            creatorId = getStringParam(hashMap, "original_creator_id", "");
            creatorName = getStringParam(hashMap, "original_creator_name", "");
            creatorAvatarUrl = getStringParam(hashMap, "original_creator_avatar_url", "");

            talvovanUrl = getStringParam(hashMap, "original_talvovan_url", "");

            textShorten = getStringParam(hashMap, "original_text_shorten", "false").toLowerCase().equals("true");
            commentsClosed = parseBoolean(getStringParam(hashMap, "comments_closed", ""), false);
        }

        public String getAuthorName() {

            Element topic = getTopic();

            return topic != null ? topic.getTitle() : creatorName;
        }

        public String getTypeName() {

            String s;
            switch (type) {
                case 0:
                    s = "Новость";
                    break;
                case 1:
                    s = "Событие";
                    break;
                case 2:
                    s = "Пресс-релиз";
                    break;
                case 3:
                    s = "Статья";
                    break;
                default:
                    s = "Материал";
                    break;
            }
            return s;

        }

        public String getCreatorAvatarUrl() {
            return creatorAvatarUrl;
        }

        public String getTopicKey() {
            Element topic = getTopic();
            return topic != null ? String.format("%d:%d", topic.getType(), topic.getId()) : null;
        }

        public String getCreatorName() {
            return creatorName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || OriginalPost.class != o.getClass()) return false;

            OriginalPost that = (OriginalPost) o;

            if (type != that.type) return false;
            if (date != that.date) return false;
            if (officialDate != that.officialDate) return false;
            if (!pictureUrl.equals(that.pictureUrl)) return false;
            if (!title.equals(that.title)) return false;
            if (!text.equals(that.text)) return false;
            if (!creatorId.equals(that.creatorId)) return false;
            if (!creatorName.equals(that.creatorName)) return false;
            if (!creatorAvatarUrl.equals(that.creatorAvatarUrl)) return false;
            if (!talvovanUrl.equals(that.talvovanUrl)) return false;
            if (textShorten != that.textShorten) return false;
            return commentsClosed == that.commentsClosed;
        }

        /**
         * Works like RepostInfo.getOriginalTopic: the element is cached once found, and a failed
         * lookup is tried again on the next call.
         */
        public Element getTopic() {
            if (topic == null) {

                SessionManager.IntPair creatorIntegerPair = Element.parseTalvovanId(creatorId);

                if (creatorIntegerPair.y >= 0 && creatorIntegerPair.x >= 0) {
                    topic = Catalog.getElement(creatorIntegerPair.y, creatorIntegerPair.x);
                }

                if (topic != null) {
                    topic.setCaptionIfPending(creatorName);
                    topic.setAvatarUrl(creatorAvatarUrl);
                }
            }

            return topic;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Writes each leaf value into map under its path. Object keys are joined with '.' and array
     * items get "[i]" with no dot before it. For example, {"a":{"b":[1,2]}} gives "a.b[0]"="1" and
     * "a.b[1]"="2".
     */
    public static void flattenJson(StringBuilder sb, Object value, Map<String, String> map) {
        try {
            if (value instanceof JSONObject) {
                JSONObject o = (JSONObject) value;
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    StringBuilder sb1 = new StringBuilder();
                    // Each key builds its own copy of the prefix, so sibling keys never see each
                    // other's path segments.
                    if (sb != null) sb1.append(sb);
                    // The dot goes only after a non-empty prefix, so top-level keys start with no
                    // dot.
                    if (sb1.length() > 0) sb1.append('.');
                    String key = it.next();
                    flattenJson(sb1.append(key), o.get(key), map);
                }
            } else if (value instanceof JSONArray) {
                JSONArray o = (JSONArray) value;
                for (int i = 0; i < o.length(); i++) {
                    StringBuilder sb1 = new StringBuilder();
                    if (sb != null) sb1.append(sb);
                    // A top-level array with a null sb gives keys "[0]", "[1]" and so on.
                    flattenJson(sb1.append('[').append(i).append(']'), o.get(i), map);
                }
            } else {
                // A scalar with no path is stored under "". A null value becomes "", and
                // JSONObject.NULL becomes its string form through String.valueOf. Empty objects
                // and arrays add no entries.
                String v = value == null ? "" : String.valueOf(value);
                map.put(sb != null ? sb.toString() : "", v);
            }
        } catch (Throwable e) {
            // sneakyThrow throws by itself, so this outer throw never runs. It only tells the
            // compiler that this branch ends here.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns null for a null value or for text that is not a JSON array, instead of throwing.
     */
    public static JSONArray parseJsonArray(String value) {
        try {
            return new JSONArray(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for a null value or for text that is not a JSON object, instead of throwing.
     */
    public static JSONObject parseJsonObject(String value) {
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            return null;
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
