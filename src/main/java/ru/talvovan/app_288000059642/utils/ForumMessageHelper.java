/*
 * Keeps a table of the newest forum message date per forum for the channels listed by
 * UnauthorizedContent, and turns forum messages received as JSON into list items. init creates the
 * UNAUTH_LAST_FORUM_MESSAGES table once per process and then calls refreshLastMessageDates. That
 * method copies each stored date onto the matching channel object as its level.
 * saveLastMessageDate writes a newer date and refreshes again. parseMessage flattens a message and
 * its attachment into a ForumMessageRecord, toFeedItem maps that record to a ForumMsgItem, and
 * buildMessagesUrl builds the paged request URL for a feed's messages.
 */
package ru.talvovan.app_288000059642.utils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.adapters.ForumMsgItem;
import ru.talvovan.app_288000059642.catalog.AvatarUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class ForumMessageHelper {
    /**
     * Set only after the table check and the first refresh have finished, so init does the work
     * once per process; anything thrown before that point leaves it false and the next init tries
     * again.
     */
    private static boolean tableCreated;

    public static void init() {
        if (tableCreated) {
            return;
        }
        // The CREATE statement also says IF NOT EXISTS, so this check only saves a statement; the
        // primary key allows at most one row per ULFM_FORUM_MINITEL value.
        if (!DbHelper.tableExists("UNAUTH_LAST_FORUM_MESSAGES")) {
            DbHelper.execSql("CREATE TABLE IF NOT EXISTS [UNAUTH_LAST_FORUM_MESSAGES]\n(\n  [ULFM_FORUM_MINITEL] TEXT NULL,\n  [ULFM_MSG_DATE] integer NULL,\n     CONSTRAINT UNAUTH_LAST_FORUM_MESSAGES_KEY PRIMARY KEY (ULFM_FORUM_MINITEL)\n)");
        }
        refreshLastMessageDates();
        tableCreated = true;
    }

    public static void refreshLastMessageDates() {
        HashMap map = new HashMap();
        ArrayList arrayList = new ArrayList();
        // Channels are copied into a local list first, and the query below runs only when there is
        // at least one channel to update.
        arrayList.addAll(UnauthorizedContent.getChannels());
        if (arrayList.size() > 0) {
            Cursor cursor = null;
            try {
                cursor = DbHelper.queryRaw(SqlQueries.UnauthLastForumMessages.selectLatestPerForum());
                // Column 0 is read as the forum key and column 1 as its date; rows whose date is 0
                // or less are left out of the map, so their channels end at level 0.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        String string = cursor.getString(0);
                        int i = cursor.getInt(1);
                        if (i > 0) {
                            map.put(string, Integer.valueOf(i));
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // a failed query leaves the dates unset
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Every non-null channel gets a level: its stored date when the map holds its profile key,
        // else 0. Example: a row ("f1", 1234) gives the channel whose profile key is "f1" level
        // 1234; a channel with no row, or any channel after a failed query, gets 0.
        for (int index = 0; index < arrayList.size(); index++) {
            AvatarUser avatarUser = (AvatarUser) arrayList.get(index);
            if (avatarUser != null) {
                Integer num = (Integer) map.get(avatarUser.getProfileKey());
                avatarUser.setLevel(num != null ? num.intValue() : 0);
            }
        }
    }

    /**
     * Writes only when the date moves forward: with a stored maximum of 500, a date of 400 is
     * dropped and 600 is saved; a maximum of 0 or less counts as nothing stored, so any date is
     * saved. Each save re-runs refreshLastMessageDates so the channel levels match the table.
     */
    public static void saveLastMessageDate(String forumMinitel, int date) {
        if (forumMinitel == null) {
            return;
        }
        int maxDate = SqlQueries.UnauthLastForumMessages.maxDateForForum(forumMinitel);
        if (maxDate <= 0 || date > maxDate) {
            SqlQueries.UnauthLastForumMessages.save(forumMinitel, date);
            refreshLastMessageDates();
        }
    }

    /**
     * Flat carrier between parseMessage and toFeedItem: the unprefixed and reposter fields
     * describe the forum message and its poster, while repostId, commentsClosed, extraLabel and
     * the original fields come from the message's attachment.
     */
    public static class ForumMessageRecord {
        public String dateText;
        public boolean commentsClosed;
        public String extraLabel;
        public int id;
        public boolean isPrivate;
        public int originalDate;
        public String originalType;
        public String originalPictureUrl;
        public String originalTalvovanUrl;
        public String originalCreatorId;
        public String originalCreatorName;
        public String originalCreatorAvatarUrl;
        public String originalTitle;
        public String originalText;
        public String forumMinitel;
        public int repostId;
        public String type;
        public String reposterId;
        public String reposterName;
        public String reposterGender;
        public String reposterAvatarUrl;
        public String sourceText;
        public int unixTime;

        public ForumMessageRecord(int id, String type, String forumMinitel, int unixTime, boolean privateFlag, boolean isPrivate, boolean closedFlag, String reposterId, String reposterGender, String reposterName, String reposterAvatarUrl, String fullUrl, String dateText, String sourceText, int repostId, String attachmentType, int originalDate, String originalType, String originalPictureUrl, String photoHref, String originalTalvovanUrl, boolean importantFlag, boolean commentsClosed, String originalCreatorId, String extraLabel, String originalCreatorName, String originalCreatorAvatarUrl, String originalTitle, String originalText) {
            this.id = id;
            this.type = type;
            this.forumMinitel = forumMinitel;
            this.unixTime = unixTime;
            this.isPrivate = isPrivate;
            this.reposterId = reposterId;
            this.reposterGender = reposterGender;
            this.reposterName = reposterName;
            this.reposterAvatarUrl = reposterAvatarUrl;
            this.dateText = dateText;
            this.sourceText = sourceText;
            this.repostId = repostId;
            this.originalDate = originalDate;
            this.originalType = originalType;
            this.originalPictureUrl = originalPictureUrl;
            this.originalTalvovanUrl = originalTalvovanUrl;
            this.commentsClosed = commentsClosed;
            this.originalCreatorId = originalCreatorId;
            this.extraLabel = extraLabel;
            this.originalCreatorName = originalCreatorName;
            this.originalCreatorAvatarUrl = originalCreatorAvatarUrl;
            this.originalTitle = originalTitle;
            this.originalText = originalText;
        }
    }

    /**
     * Returns null for null JSON or when any read throws; otherwise all values are passed by
     * position into ForumMessageRecord and then through toFeedItem. Each read names its own
     * default of -1, "" or false.
     */
    public static ForumMsgItem parseMessage(JSONObject json, String forumMinitel) {
        if (json == null) {
            return null;
        }
        try {
            int id = JsonUtils.optInt(json, "id", -1);
            String type = JsonUtils.optString(json, "type", "");
            int unixTime = JsonUtils.optInt(json, "unix_time", -1);
            boolean isPrivate = JsonUtils.optBoolean(json, "is_private", false);
            boolean isImportant = JsonUtils.optBoolean(json, "is_important", false);
            boolean commentsClosed = JsonUtils.optBoolean(json, "is_comments_closed", false);
            JsonUtils.optInt(json, "comment_count", 0);
            String posterMinitel = JsonUtils.optString(json, "poster_minitel", "");
            String posterGender = JsonUtils.optString(json, "poster_gender", "");
            String posterName = JsonUtils.optString(json, "poster_name", "");
            String posterIcon = JsonUtils.optString(json, "poster_icon", "");
            String fullUrl = JsonUtils.optString(json, "full_url", "");
            String title = JsonUtils.optString(json, "title", "");
            String body = JsonUtils.optString(json, "bb_body", "");
            // The attachment holds the original post; its values fill repostId, originalDate,
            // originalType, the picture and URL fields, commentsClosed, the creator fields,
            // originalTitle and originalText.
            JSONObject attachment = JsonUtils.optJsonObject(json, "attachment", null);
            int attachmentId = JsonUtils.optInt(attachment, "id", -1);
            String attachmentType = JsonUtils.optString(attachment, "type", "");
            int attachmentTime = JsonUtils.optInt(attachment, "unix_time", -1);
            String newsType = JsonUtils.optString(attachment, "news_type", "");
            String photoUrl = JsonUtils.optString(attachment, "photo_url", "");
            String photoHref = JsonUtils.optString(attachment, "photo_href", "");
            String attachmentUrl = JsonUtils.optString(attachment, "full_url", "");
            boolean attachmentImportant = JsonUtils.optBoolean(attachment, "is_important", false);
            boolean attachmentCommentsClosed = JsonUtils.optBoolean(attachment, "is_comments_closed", false);
            String authorMinitel = JsonUtils.optString(attachment, "author_minitel", "");
            String authorGender = JsonUtils.optString(attachment, "author_gender", "");
            String authorName = JsonUtils.optString(attachment, "author_name", "");
            String authorIcon = JsonUtils.optString(attachment, "author_icon", "");
            String attachmentTitle = JsonUtils.optString(attachment, "title", "");
            String attachmentBody = JsonUtils.optString(attachment, "bb_body", "");
            // By constructor position, title becomes dateText, bb_body becomes sourceText,
            // news_type becomes originalType, and author_gender lands in extraLabel, which
            // toFeedItem later reads as the author's gender.
            return toFeedItem(new ForumMessageRecord(id, type, forumMinitel, unixTime, isImportant, isPrivate, commentsClosed, posterMinitel, posterGender, posterName, posterIcon, fullUrl, title, body, attachmentId, attachmentType, attachmentTime, newsType, photoUrl, photoHref, attachmentUrl, attachmentImportant, attachmentCommentsClosed, authorMinitel, authorGender, authorName, authorIcon, attachmentTitle, attachmentBody));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null in, null out. The forum id and the poster id are each split by Element.parseTalvovanId
     * into an x/y pair; isOwn holds only when the poster pair has x equal to 2 and y equal to
     * NClient.getRvsId().
     */
    public static ForumMsgItem toFeedItem(ForumMessageRecord forumMessageRecord) {
        if (forumMessageRecord == null) {
            return null;
        }
        String minitel = forumMessageRecord.forumMinitel;
        boolean isPrivate = forumMessageRecord.isPrivate;
        SessionManager.IntPair forumPair = Element.parseTalvovanId(minitel);
        SessionManager.IntPair reposterPair = Element.parseTalvovanId(forumMessageRecord.reposterId);
        boolean isOwn = reposterPair.x == 2 && reposterPair.y == NClient.getRvsId();
        JsonUtils.OriginalPost originalPost = null;
        JsonUtils.RepostInfo repostInfo = null;
        // A "material" message gets an OriginalPost and a "material_repost" message a RepostInfo,
        // each built from a string map; any other type leaves both null. originalDate fills both
        // original_date and original_official_date.
        if (forumMessageRecord.type.equals("material")) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("original_type", forumMessageRecord.originalType);
            hashMap.put("original_date", String.valueOf(forumMessageRecord.originalDate));
            hashMap.put("original_official_date", String.valueOf(forumMessageRecord.originalDate));
            hashMap.put("original_picture_url", forumMessageRecord.originalPictureUrl);
            hashMap.put("original_title", forumMessageRecord.originalTitle);
            hashMap.put("original_text", forumMessageRecord.originalText);
            hashMap.put("original_creator_id", forumMessageRecord.originalCreatorId);
            hashMap.put("original_creator_name", forumMessageRecord.originalCreatorName);
            hashMap.put("original_creator_avatar_url", forumMessageRecord.originalCreatorAvatarUrl);
            hashMap.put("original_talvovan_url", forumMessageRecord.originalCreatorAvatarUrl);
            hashMap.put("comments_closed", String.valueOf(forumMessageRecord.commentsClosed));
            hashMap.put("original_talvovan_url", forumMessageRecord.originalTalvovanUrl);
            originalPost = new JsonUtils.OriginalPost(hashMap);
        } else if (forumMessageRecord.type.equals("material_repost")) {
            // Unlike the material branch, this map adds the poster as reposter, the message time
            // as reposter_repost_date, the repost_id, and original_text_shorten fixed to false.
            HashMap<String, String> hashMap2 = new HashMap<>();
            hashMap2.put("reposter_id", forumMessageRecord.reposterId);
            hashMap2.put("reposter_name", forumMessageRecord.reposterName);
            hashMap2.put("reposter_gender", forumMessageRecord.reposterGender);
            hashMap2.put("reposter_avatar_url", forumMessageRecord.reposterAvatarUrl);
            hashMap2.put("reposter_repost_date", String.valueOf(forumMessageRecord.unixTime));
            hashMap2.put("original_type", forumMessageRecord.originalType);
            hashMap2.put("original_date", String.valueOf(forumMessageRecord.originalDate));
            hashMap2.put("original_official_date", String.valueOf(forumMessageRecord.originalDate));
            hashMap2.put("original_picture_url", forumMessageRecord.originalPictureUrl);
            hashMap2.put("original_title", forumMessageRecord.originalTitle);
            hashMap2.put("original_text", forumMessageRecord.originalText);
            hashMap2.put("original_creator_id", forumMessageRecord.originalCreatorId);
            hashMap2.put("original_creator_name", forumMessageRecord.originalCreatorName);
            hashMap2.put("original_creator_avatar_url", forumMessageRecord.originalCreatorAvatarUrl);
            hashMap2.put("original_talvovan_url", forumMessageRecord.originalTalvovanUrl);
            hashMap2.put("original_text_shorten", "false");
            hashMap2.put("comments_closed", String.valueOf(forumMessageRecord.commentsClosed));
            hashMap2.put("repost_id", String.valueOf(forumMessageRecord.repostId));
            repostInfo = new JsonUtils.RepostInfo(hashMap2);
        }
        // The forum pair's y and the poster pair's y go into the item, the message time is passed
        // twice, isPrivate becomes 1 or 0, and the forum pair's x is passed as well.
        ForumMsgItem forumMsgItem = new ForumMsgItem(-1, -1, -1, -1, forumPair.y, -1, -1, -1, -1, reposterPair.y, forumMessageRecord.unixTime, forumMessageRecord.unixTime, 0, isPrivate ? 1 : 0, 2, forumMessageRecord.dateText, forumMessageRecord.sourceText, false, forumPair.x, isOwn, 0, repostInfo, originalPost, null, null, null);
        // The message id is not a constructor argument, so it is set on the item afterwards.
        forumMsgItem.id = forumMessageRecord.id;
        // The author shown is the attachment creator when its name, icon and gender are all
        // non-null, else the poster when all three of its values are non-null; otherwise the
        // author fields keep what the constructor gave them.
        if (forumMessageRecord.originalCreatorName != null && forumMessageRecord.originalCreatorAvatarUrl != null && forumMessageRecord.extraLabel != null) {
            forumMsgItem.authorName = forumMessageRecord.originalCreatorName;
            forumMsgItem.authorAvatarUrl = forumMessageRecord.originalCreatorAvatarUrl;
            forumMsgItem.authorGender = forumMessageRecord.extraLabel;
        } else if (forumMessageRecord.reposterName != null && forumMessageRecord.reposterAvatarUrl != null && forumMessageRecord.reposterGender != null) {
            forumMsgItem.authorName = forumMessageRecord.reposterName;
            forumMsgItem.authorAvatarUrl = forumMessageRecord.reposterAvatarUrl;
            forumMsgItem.authorGender = forumMessageRecord.reposterGender;
        }
        // The item type is the poster pair's x, the same value that isOwn compares with 2.
        forumMsgItem.type = reposterPair.x;
        return forumMsgItem;
    }

    /**
     * Returns null when feedMinitel is null, when itemsOnPage is 0 or less, or when the URL
     * template is null or empty.
     */
    public static String buildMessagesUrl(String feedMinitel, int lastItemId, boolean directionFlag, int itemsOnPage) {
        if (feedMinitel == null) {
            return null;
        }
        if (itemsOnPage <= 0) {
            return null;
        }
        String template = TalvovanUrls.feedMessagesUrl();
        if (template == null || template.length() == 0) {
            return null;
        }
        // Fills __FEED_MINITEL__ with the feed and __APP_NAME__ with the sanitized host.
        String url = template.replace("__FEED_MINITEL__", feedMinitel).replaceAll("__APP_NAME__", GroupSeeder.getSanitizedHost());
        // last_item_id is added only for ids above 0, so an id of 0 or -1 sends no last_item_id.
        if (lastItemId > 0) {
            url = StringUtils.setQueryParam(url, "last_item_id", String.valueOf(lastItemId));
        }
        // The direction value is inverted: true sends 0 and false sends 1. Example: lastItemId 0,
        // directionFlag false and itemsOnPage 20 yield direction=1 and items_on_page=20 with no
        // last_item_id.
        String withDirection = StringUtils.setQueryParam(url, "direction", directionFlag ? "0" : "1");
        String pagedUrl = StringUtils.setQueryParam(withDirection, "items_on_page", String.valueOf(itemsOnPage));
        // The value from UnauthorizedContent.buildSubscriptionUrl reaches addParam already
        // formatted as auth_token=<value>; when it is null, the paged URL is returned without it.
        String authToken = UnauthorizedContent.buildSubscriptionUrl();
        return authToken != null ? TalvovanUrls.addParam(pagedUrl, "auth_token", String.format("%s=%s", "auth_token", authToken)) : pagedUrl;
    }
}
