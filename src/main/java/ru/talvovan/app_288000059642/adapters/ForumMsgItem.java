/*
 * Holds one forum list entry and binds it into a ForumMessageAdapter.ViewHolder. The entry is an
 * ordinary message, a repost (repostInfo set) or a news post (originalPost set). bindView is the
 * entry point: it loads shared icons once and picks the standard or the special layout by
 * isSending. It renders the body through parseMessageBody and StringUtils.renderBbcode, and for
 * replies it calls bindLoadedViews to fill the quote block from the database. Rendered body and
 * quote text are kept on the item only when no image URL is still waiting, so a later bind
 * rebuilds them once images arrive; a new width clears the line count and the scaled picture.
 * Static fields hold icons, paddings and settings shared by every item, filled lazily on first
 * use, while the remaining methods derive share links, view tags, summaries and read state from
 * the same fields.
 */
package ru.talvovan.app_288000059642.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.MovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.ForumFragment;
import ru.talvovan.app_288000059642.appinfo.ForumModule;
import ru.talvovan.app_288000059642.appinfo.ForumReadCache;
import ru.talvovan.app_288000059642.bbcode.BbcodeParser;
import ru.talvovan.app_288000059642.bbcode.ResourceUrls;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.CenteredImageSpan;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.ImageCache;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.PlainLinkSpan;
import ru.talvovan.app_288000059642.utils.PrefsCache;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.TextViewWithPostfix;
import ru.talvovan.app_288000059642.utils.WebCompat;

// Элемент списка сообщений форума: обычное сообщение, репост или новость
public class ForumMsgItem {

    public static final int colorBlack = Color.parseColor("#000000");
    /**
     * Text colours parsed once when the class loads; colorBlue tints the quote block and
     * colorLinkBlue the "Есть ответы" line, and both currently hold the same value.
     */
    public static final int colorGrey = Color.parseColor("#8b809f");
    public static final int colorBlue = Color.parseColor("#4A73BE");
    public static final int colorLinkBlue = Color.parseColor("#4A73BE");

    // Размеры кнопки «развернуть», измеряются один раз
    public static int cachedButtonWidth = -1;
    /**
     * -1 means not measured yet. The special branch of bindView measures the expand button when
     * either value is negative, the standard branch only when the height is. The result is shared
     * by every item, so the button is measured once per process.
     */
    public static int cachedButtonHeight = -1;

    // ── Ленивая загрузка ресурсов ──
    public static boolean resourcesLoaded = false;
    /**
     * Filled by initResources on the first bindView; until then they hold 0 or null, so any code
     * reading them before a bind sees zero paddings and no icons.
     */
    public static int headerPaddingStartPx = 0;
    public static int headerPaddingEndPx = 0;
    public static int contentPaddingStartPx = 0;
    public static int colorTransparent = 0;
    public static int imageMaxHeight = 0;
    public static int placeholderHeight = 0;
    public static int spacingPx = 0;
    public static int colorDarkBlue = 0;
    public static Drawable pinIcon = null;
    public static Drawable starIcon = null;
    public static Drawable treeInvertedIcon = null;
    public static Drawable treeNormalIcon = null;
    public static Drawable menuIcon = null;
    /**
     * A mutated copy of the preloader, shared by every item whose menu button is highlighted;
     * updateMenuButton swaps it in place of menuIcon.
     */
    public static Drawable preloaderDrawable = null;

    // Отступы блока цитаты
    public static int quotePaddingBottomPx = TextStyleUtils.dpToPx(5.0F, null);
    /**
     * Computed when the class loads rather than in initResources; bindLoadedViews uses them as the
     * start, top and bottom padding of the quote block, with 0 at the end side.
     */
    public static int quotePaddingTopPx = TextStyleUtils.dpToPx(2.0F, null);
    public static int quotePaddingStartPx = TextStyleUtils.dpToPx(7.0F, null);

    // Кэш настроек отображения
    public static String bbcodeSetting = null;
    /**
     * Each setting string is read from PrefsCache on first use and then kept for the life of the
     * process, so a preference change is seen only after the field is set back to null.
     */
    public static String lineCalcSetting = null;
    public static String avatarsSetting = null;

    public int itemKind = 2;

    // ── Измерение ──
    private int cachedWidth = -1;
    /**
     * cachedWidth is the width passed to the last bindView, and cachedTextLines the wrapped line
     * count of the body at that width, -1 until counted. bindView resets the line count when the
     * width changes so truncation is decided again for the new width.
     */
    private int cachedTextLines = -1;

    // Автор и время правки цитируемого сообщения
    private int editorId = -1;
    /**
     * Filled from columns 8 and 9 of the quote query in bindLoadedViews; when both are >= 0 the
     * quote shows the editor name and time. A query that returns no row leaves their previous
     * values in place, -1 from construction.
     */
    private int editTime = -1;
    /**
     * View tag of the quote block: the quoted message ids followed by this item's serverId and
     * msgNo, built by formatKey; it is reapplied when the cached header is reused without a query.
     */
    private String headerKey = null;

    // Размеры иконки состояния отправки
    private int statusIconWidth = -1;
    /**
     * Size of the status or repost icon, fetched once through DrawableUtils.getIconSize(0.2F, ...)
     * the first time a pending, deleted or repost item is bound, then reused.
     */
    private int statusIconHeight = -1;

    /**
     * Rendered body text, stored only when rendering left no image URL waiting; null makes the
     * next bindView rebuild it. cachedHeader plays the same part for the quote block.
     */
    public SpannableStringBuilder cachedText = null;
    public SpannableStringBuilder cachedHeader = null;
    /**
     * normalizeReply output of the body, computed once and reused by every later bind; getFullText
     * also reads it, so it is null until the item has been bound once. headerSource is the same
     * for the quoted text.
     */
    public String bodySource = null;
    public String headerSource = null;
    public String plainTextCache = null;
    /**
     * Set from column 12 of the quote query; when true the quote gets the important icon, a
     * two-space text prefix and a different background.
     */
    private boolean headerImportant = false;
    /**
     * Image URLs and their link targets from the [attachment] section; parseMessageBody adds to
     * both in step, so index i of one list belongs to index i of the other when createImageCell is
     * called.
     */
    private ArrayList<String> bodyImageUrls = new ArrayList<>();
    private ArrayList<String> bodyImageLinks = new ArrayList<>();
    private ArrayList<String> headerImageUrls = new ArrayList<>();
    private ArrayList<String> headerImageLinks = new ArrayList<>();
    /**
     * Attachments taken from the [files_json] block of the body and of the quoted message, shown
     * through MessageListAdapter.createFileAttachmentView.
     */
    private ArrayList<MessageItem.Attachment> bodyFiles = new ArrayList<>();
    private ArrayList<MessageItem.Attachment> headerFiles = new ArrayList<>();
    /**
     * A virtual item is never marked read: canCheckRead refuses it before looking at readMark.
     */
    public boolean virtual = false;               // Виртуальное сообщение
    /**
     * Both must be >= 0 for isVisibleSection to be true.
     */
    public int rowIndex = -1;
    public int colIndex = -1;
    public boolean isHighlighted = false;

    // ── Данные репоста или новости ──
    public JsonUtils.RepostInfo repostInfo = null;
    public JsonUtils.OriginalPost originalPost = null;
    /**
     * Built from the repostFields of the quoted message's JSON in bindLoadedViews; set back to
     * null each time the quote is read from the database again.
     */
    public JsonUtils.RepostInfo parsedRepostInfo = null; // Разобранные данные цитируемого сообщения

    public String newsContent = null;
    public String commentContent = null;
    public String postType = null;
    /**
     * Scaled picture of a news or repost item. It is stored only after the real bitmap was found,
     * never for the loading placeholder, and a width change drops it so the picture is scaled
     * again.
     */
    public Drawable cachedImageDrawable = null;
    /**
     * The first two fields of the replies block tag built in the standard branch of bindView.
     */
    public int treeServerId = -1;
    public int treeMsgNo = -1;
    /**
     * Set by markAsRead when the item is marked read; isRecentlyRead compares it with the clock
     * and clears it once 1500 ms have passed.
     */
    public long clickTimestamp = 0L;       // Время отметки о прочтении
    public boolean hasAnswers = false;
    public boolean showRepliesLink = false;
    /**
     * needsLocationCheck is true while either flag is false, and that blocks markAsRead.
     */
    public boolean wasMeasured = false;
    public boolean isLayoutReady = false;
    /**
     * Count of image URLs that were still waiting when the body was last rendered; isFullyLoaded
     * needs it to be 0 when BBCode links exist.
     */
    public int linkCount = 0;              // Количество ещё не загруженных изображений
    /**
     * Links reported by renderBbcode for the body, null when there were none; getAttachmentUrls
     * appends them after the picture URL.
     */
    public ArrayList<String> linkUrls = null;
    private boolean menuHighlighted = false;
    /**
     * A value >= 0 marks a pending item: hasPendingIndex is true, the menu is hidden, isExpandable
     * is false, and bindView takes the header title from the creator or author name fields instead
     * of the catalog.
     */
    public int id = -1;
    public String authorName = null;
    public String authorGender = null;
    public int type;                       // Тип элемента автора
    public boolean showDate = false;       // Показать дату перед сообщением
    public String authorAvatarUrl = null;

    // ── Поля сообщения ──
    public int messageId;
    public int threadId;
    public int serverId;
    public int msgNo;
    public int elementId;                  // Ид группы (канала)
    public int rootServerId;
    public int rootMsgNo;
    public int replyToServerId;            // Сообщение, на которое дан ответ
    public int replyToMsgNo;
    public int userId;                     // Ид автора сообщения
    public int postTime;                   // Дата создания сообщения
    public int lastEditTime;               // Дата редактирования
    /**
     * -1 makes isPending true and -5 makes isDeleted true; isUnread and isImportant both require
     * 0.
     */
    public int sendState;                  // Состояние отправки
    public int importance;
    /**
     * markAsRead sets it to -1, so isUnread and canCheckRead turn false afterwards.
     */
    public int readMark;                   // 0 — не прочитано
    public String subject;
    public String bodyText;
    /**
     * Set by bindView when the body is shown collapsed; wasExpanded reports isExpanded only while
     * this is true.
     */
    public boolean isTruncated;
    /**
     * When true bindView shows the whole text even if it would be collapsed, though isTruncated is
     * still set; the expand button click clears it.
     */
    public boolean expandRequested;
    public boolean hasUnread;
    public int forumId;
    public boolean extraFlag;
    /**
     * Values above 0 make isPinned true, which shows the pin icon next to the menu.
     */
    public int pinOrder;
    /**
     * Only the expand button click sets this to true; bindView then skips truncation on later
     * binds.
     */
    private boolean isExpanded;
    public boolean hasBbcodeFiles;
    /**
     * True while the picture of a news or repost item is not in the image cache; isFullyLoaded
     * returns false meanwhile.
     */
    public boolean imagePending;

    /**
     * Stores the given message fields and starts every cache and view flag empty; whether the item
     * counts as repost, news or plain message depends only on whether repostInfo or originalPost
     * is null.
     */
    public ForumMsgItem(int messageId, int threadId, int serverId, int msgNo, int elementId, int rootServerId,
            int rootMsgNo, int replyToServerId, int replyToMsgNo, int userId, int postTime, int lastEditTime,
            int sendState, int importance, int readMark, String subject, String bodyText, boolean hasUnread,
            int forumId, boolean extraFlag, int pinOrder, JsonUtils.RepostInfo repostInfo,
            JsonUtils.OriginalPost originalPost, String newsContent, String commentContent, String postType) {

        this.messageId = messageId;
        this.threadId = threadId;
        this.serverId = serverId;
        this.msgNo = msgNo;
        this.elementId = elementId;
        this.rootServerId = rootServerId;
        this.rootMsgNo = rootMsgNo;
        this.replyToServerId = replyToServerId;
        this.replyToMsgNo = replyToMsgNo;
        this.userId = userId;
        this.postTime = postTime;
        this.lastEditTime = lastEditTime;
        this.sendState = sendState;
        this.importance = importance;
        this.readMark = readMark;
        this.subject = subject;
        this.bodyText = bodyText;

        this.isTruncated = false;
        this.expandRequested = false;
        this.hasUnread = hasUnread;
        this.forumId = forumId;
        this.extraFlag = extraFlag;
        this.pinOrder = pinOrder;
        this.isExpanded = false;
        this.cachedWidth = -1;
        this.cachedTextLines = -1;
        this.virtual = false;
        this.rowIndex = -1;
        this.colIndex = -1;
        this.isHighlighted = false;

        this.repostInfo = repostInfo;
        this.originalPost = originalPost;
        this.clickTimestamp = 0L;
        this.hasAnswers = false;
        this.showRepliesLink = false;
        this.wasMeasured = false;
        this.isLayoutReady = false;
        this.hasBbcodeFiles = false;
        this.linkCount = 0;
        this.imagePending = false;
        this.linkUrls = null;

        this.newsContent = newsContent;
        this.commentContent = commentContent;
        this.postType = postType;
    }

    // Конфиг: показывать ли аватары в имени сообщения
    public static boolean showAvatarsInName() {
        // Reads ini_show_avatars_in_msg_name from ini_forum_msg_section with "true" as the
        // default; any value other than exactly "true" counts as off.
        if (avatarsSetting == null) {
            avatarsSetting = PrefsCache.getString2(
                    "ini_forum_msg_section", "ini_show_avatars_in_msg_name", "true", true);
        }
        return avatarsSetting.equals("true");
    }

    public static Contact findUser(int userId) {
        // Ids of 0 or below give null without asking the catalog.
        if (userId > 0) { return (Contact) Catalog.getElement(userId, 2); } else { return null; }
    }
    public static String getUserName(int userId) {
        // The looked-up contact is passed to SessionManager.setUserFlags before its title is read;
        // null is returned when there is no contact.
        Contact user = findUser(userId);
        SessionManager.setUserFlags(user);
        return user != null ? user.getTitle() : null;
    }

    /**
     * These private getters read the repost fields when repostInfo is set, else the news fields,
     * else return 0, "" or -1. The field read can differ from the getter name: getSubCount returns
     * originalDate for reposts and date for news.
     */
    private int getSubCount()    { return isRepostItem() ? repostInfo.originalDate : isNewsItem() ? originalPost.date : 0; }
    private String getBodyText()        { return isRepostItem() ? repostInfo.text : isNewsItem() ? originalPost.text : ""; }
    private int getRating()         { return isRepostItem() ? repostInfo.originalOfficialDate : isNewsItem() ? originalPost.officialDate : 0; }
    private int getTopicId()            { return isRepostItem() ? repostInfo.type : isNewsItem() ? originalPost.type : -1; }
    private String getAvatarUrl()      { return isRepostItem() ? repostInfo.pictureUrl : isNewsItem() ? originalPost.pictureUrl : ""; }
    private String getAuthorInfo()  { return isRepostItem() ? repostInfo.title : isNewsItem() ? originalPost.title : ""; }
    /**
     * A source type of 0 gives the black repost icon key; any other type gives the empty drawable
     * key.
     */
    private String getRepostIconKey() { int id = isRepostItem() ? repostInfo.type : isNewsItem() ? originalPost.type : -1; return id != 0 ? "@drawable;vmg_empty" : "@drawable;vmg_forum_news_repost_icon_black"; }

    // ══════════════════════════════════════
    //  Формирование текста сообщения
    // ══════════════════════════════════════

    // Отделяет вложения ([files_json], [attachment]) от текста сообщения
    public static String parseMessageBody(String body, ArrayList<String> imgUrls, ArrayList<String> imgLinks, ArrayList<MessageItem.Attachment> files) {
        // Проверяем JSON-вложения в конце сообщения
        if (body != null && body.endsWith("[/files_json]")) {
            // Only a body ending in [/files_json] is searched, and the last [files_json] marks the
            // start. 12 is the length of "[files_json]" and 13 of "[/files_json]": for
            // "hi[files_json]{...}[/files_json]" jsonStart is 2 and the JSON parsed is "{...}".
            int jsonStart = body.lastIndexOf("[files_json]");
            if (jsonStart >= 0) {
                // With files null the JSON is not parsed at all, but the block is still cut off
                // the body below.
                if (files != null) {
                    // Извлекаем JSON между тегами
                    JSONObject obj = JsonUtils.parseJsonObject(body.substring(jsonStart + 12, body.length() - 13));
                    if (obj != null) {
                        JSONArray arr = JsonUtils.optJsonArray(obj, "files", null);
                        if (arr != null && arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                try {
                                    JSONObject item = arr.getJSONObject(i);
                                    if (item != null) {
                                        JsonUtils.optString(item, "file_ext", "");
                                        int size = JsonUtils.optInt(item, "file_size", 0);
                                        String url = JsonUtils.optString(item, "file_url", "");
                                        String infoUrl = JsonUtils.optString(item, "file_info_url", "");
                                        String name = JsonUtils.optString(item, "file_name", "");
                                        JsonUtils.optString(item, "file_delete", "");
                                        // An entry is kept only when it has a name and at least
                                        // one of file_url or file_info_url. An element that throws
                                        // while being read is skipped by the catch, so the rest of
                                        // the array is still read.
                                        if ((url.length() > 0 || infoUrl.length() > 0) && name.length() > 0) {
                                            MessageItem.Attachment a = new MessageItem.Attachment();
                                            a.fileName = name;
                                            a.fileUrl = url;
                                            a.infoUrl = infoUrl;
                                            a.fileSize = size;
                                            files.add(a);
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                }
                // The block is removed even when files is null or the JSON did not parse, so no
                // caller sees the files JSON in the text.
                body = body.substring(0, jsonStart);
            }
        }

        // The text read up to [attachment] is what the method returns; the section up to
        // [/attachment] only feeds the image lists.
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(body);
        String result = tokenizer.readUntil("[attachment]");
        if (!tokenizer.isExhausted()) {
            String section = tokenizer.readUntil("[/attachment]");
            if (section.length() > 0) {
                StringUtils.Tokenizer attTok = new StringUtils.Tokenizer(section);
                // Each [img]...[/img] pair gives one image, and an [url=...] in the text before
                // [img] gives its link, otherwise the image URL is its own link. Example:
                // "[url=L][img]P[/img]" adds P to imgUrls and L to imgLinks. An empty pair adds
                // nothing, and the loop ends when no further [img] is found.
                while (true) {
                    String imgBefore = attTok.readUntil("[img]");
                    if (attTok.isExhausted()) break;
                    String url = "";
                    if (imgBefore.length() > 0) {
                        url = StringUtils.extractBetween(imgBefore, "[url=", "]", "");
                    }
                    String imgUrl = attTok.readUntil("[/img]");
                    if (imgUrl.length() > 0) {
                        if (imgUrls != null) imgUrls.add(imgUrl);
                        if (imgLinks != null) {
                            String linkUrl = (url == "") ? imgUrl : url;
                            imgLinks.add(linkUrl);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same lazy read as showAvatarsInName, for ini_bbcode_parse_in_msg_name; when off, bindView
     * does not call renderBbcode for the body.
     */
    public static boolean isBbcodeEnabled() {
        if (bbcodeSetting == null) {
            bbcodeSetting = PrefsCache.getString2(
                    "ini_forum_msg_section", "ini_bbcode_parse_in_msg_name", "true", true);
        }
        return bbcodeSetting.equals("true");
    }

    public static void initResources() {
        // Runs its body once per process, and the flag is set only after every value is filled.
        // bindView calls this first, so the static paddings and icons are ready before any bind
        // reads them.
        if (resourcesLoaded) return;
        headerPaddingStartPx = TextStyleUtils.dpToPx(5f, null);
        headerPaddingEndPx = TextStyleUtils.dpToPx(2.5f, null);
        contentPaddingStartPx = TextStyleUtils.dpToPx(5f, null);
        colorTransparent = Color.parseColor("#00000000");
        imageMaxHeight = TextStyleUtils.dpToPx(200f, null);
        placeholderHeight = TextStyleUtils.dpToPx(50f, null);
        spacingPx = TextStyleUtils.dpToPx(2f, null);
        colorDarkBlue = Color.parseColor("#002880");

        pinIcon = DrawableUtils.getDrawable("@drawable;vmg_pin_scale=2.75f");
        starIcon = DrawableUtils.getDrawable("@drawable;vmg_favorites_star_scale=2.75f");
        DrawableUtils.getDrawable("@drawable;vmg_forum_news_repost_link_scale=2.75f");
        treeInvertedIcon = DrawableUtils.getDrawable("@drawable;vmg_comments_tree_inverted_scale=1.75f");
        treeNormalIcon = DrawableUtils.getDrawable("@drawable;vmg_comments_tree_normal_scale=1.75f");
        menuIcon = DrawableUtils.getDrawable("@drawable;vmg_message_menu");
        // A fresh copy from the constant state, mutated so that its own state, such as rotation,
        // does not reach other drawables made from the same resource.
        preloaderDrawable = DrawableUtils.getDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate();

        resourcesLoaded = true;
    }

    private int getCommentCount() {
        // For reposts it returns repostDate and for news the date; the special branch of bindView
        // formats it as the time shown after the text.
        if (isRepostItem()) return repostInfo.repostDate;
        if (isNewsItem()) return originalPost.date;
        return 0;
    }
    private boolean hasNoAttachments() {
        // True when the source type is 0; buildLink then puts the author in place of the title and
        // appends creator, preview and thumbnail fields.
        return isRepostItem() ? repostInfo.getType() == 0 : isNewsItem() ? originalPost.type == 0 : false;
    }

    /**
     * When on, bindView collapses the body by wrapped line count through setMaxLines; when off, it
     * cuts the text at 256 characters.
     */
    public static boolean isLineCalcEnabled() {
        if (lineCalcSetting == null) {
            lineCalcSetting = PrefsCache.getString2(
                    "ini_forum_msg_section", "ini_line_calculate_in_msg_name", "true", true);
        }
        return lineCalcSetting.equals("true");
    }

    public String getThumbnailKey() { return getThumbnailKeyFor(authorGender); }

    /** Привязывает OnClickListener к View, передавая элемент через тег. */
    public void bindClickListener(View view, boolean show, View.OnClickListener listener) {
        // The item itself becomes the view tag so one shared listener can find which item was
        // clicked; with show false both tag and listener are cleared, so a reused view keeps no
        // older item.
        if (view == null) return;
        if (show) { view.setTag(this); view.setOnClickListener(listener); }
        else { view.setTag(null); view.setOnClickListener(null); }
    }

    public String getThumbnailKeyFor(String gender) {
        String key = "@drawable;vmg_thumbnail";
        if (gender != null) {
            if (gender.toLowerCase().equals("female")) key += "_woman";
            else if (gender.toLowerCase().equals("male")) key += "_man";
        }
        return key;
    }

    /**
     * Example: serverId 3, msgNo 7, forumId 1, elementId 5 and userId 9 give "3:7 f1:5 s9".
     */
    public String describeKey() { return String.format("%d:%d f%d:%d s%d", serverId, msgNo, forumId, elementId, userId); }
    public boolean isPinned() { return pinOrder > 0; }
    public Contact getAuthor() { return findUser(userId); }

    public String getShareText() {
        // News and reposts get "Поделиться" plus the case label of their type from
        // JsonUtils.getTypeLabelCase; plain messages get a fixed text.
        return isSending() ? String.format("Поделиться %s", JsonUtils.getTypeLabelCase(getTopicId())) : "Поделиться сообщением";
    }

    public String getAuthorName() {
        StringBuilder sb = new StringBuilder();
        // Builds a description rather than a name: for news and reposts a space plus the
        // lower-cased type name, otherwise the formatted postTime plus " сообщение"; " в канале
        // <title>" is appended when the channel resolves.
        sb.append(isSending() ? " " + getTitle().toLowerCase() : StringUtils.formatNumber(postTime) + " сообщение");
        Element channel = getChannelInfo();
        if (channel != null) sb.append(" в канале " + channel.getTitle());
        return sb.toString();
    }

    public Element getSourceChannel() {
        if (isRepostItem()) return repostInfo.getOriginalTopic();
        if (isNewsItem()) return originalPost.getTopic();
        return null;
    }

    /**
     * These public getters look at the news data before the repost data, the other way round from
     * the private getters above; with neither set they return "".
     */
    public String getSourceAuthor()  { return isNewsItem() ? originalPost.getAuthorName() : isRepostItem() ? repostInfo.getAuthorName() : ""; }
    public String getSourceUrl()     { return isRepostItem() ? repostInfo.talvovanUrl : isNewsItem() ? originalPost.talvovanUrl : ""; }
    public String getTitle()         { return isRepostItem() ? repostInfo.getTypeName() : isNewsItem() ? originalPost.getTypeName() : ""; }
    public String getPreviewUrl() { return isNewsItem() ? originalPost.pictureUrl : isRepostItem() ? repostInfo.pictureUrl : ""; }
    public String getThumbUrl()     { return isNewsItem() ? originalPost.getCreatorAvatarUrl() : isRepostItem() ? repostInfo.getCreatorAvatarUrl() : ""; }
    public String getCreatorName()  { return isNewsItem() ? originalPost.getCreatorName() : isRepostItem() ? repostInfo.getCreatorName() : ""; }

    public String buildHeaderText() {
        StringBuilder sb = new StringBuilder();
        // Plain messages use subject and bodyText as stored, while reposts and news have the "<to:
        // ...>" prefix stripped. Example: title "T" and text "C" give "[b]T[/b]\r\nC", and a blank
        // title gives just "C".
        String title = !isRepostItem() ? (!isNewsItem() ? subject : originalPost.title) : repostInfo.title;
        String content = !isRepostItem() ? (!isNewsItem() ? bodyText : normalizeReply(originalPost.text)) : normalizeReply(repostInfo.text);
        boolean hasTitle = !StringUtils.isBlank(title);
        if (hasTitle) { sb.append("[b]").append(title).append("[/b]"); }
        boolean hasContent = !StringUtils.isBlank(content);
        if (hasContent) { if (hasTitle) sb.append("\r\n"); sb.append(content); }
        return sb.toString();
    }

    public String buildSummary() {
        StringBuilder sb = new StringBuilder("");
        ArrayList<String> parts = new ArrayList<>();
        Element channel = getChannelInfo();
        String channelName = (channel != null) ? channel.getTitle() : null;
        // For news and reposts the lines are the type, date, channel and author; the title; the
        // plain text; and the source URL.
        if (isSending()) {
            StringBuilder typePart = new StringBuilder("");
            String authorName = getSourceAuthor();
            String postTypeName = isRepostItem() ? JsonUtils.getRepostLabel(getTopicId()) : isNewsItem() ? getTitle() : "";
            // An empty type name becomes "Материал"; a positive date adds " от <date>", for
            // example "Материал от <date>  в канал X, автор Y".
            typePart.append(postTypeName.length() == 0 ? "Материал" : postTypeName);
            int subCount = getSubCount();
            if (subCount > 0) typePart.append(" от " + StringUtils.formatNumber(subCount));
            String chPart = (channelName == null) ? "" : ("  в канал " + channelName);
            if (StringUtils.isNotBlank(chPart)) typePart.append(chPart);
            if (StringUtils.isNotBlank(authorName)) typePart.append(", автор " + authorName);
            if (typePart.length() > 0) parts.add(typePart.toString());
            String title = getAuthorInfo();
            if (StringUtils.isNotBlank(title)) parts.add(title);
            String text = BbcodeParser.toPlainText(parseMessageBody(normalizeReply(getBodyText()), null, null, null));
            // When the source text is shortened, "..." is added on its own line.
            if (StringUtils.isNotBlank(text) && hasMore()) text = text + "\r\n...";
            if (StringUtils.isNotBlank(text)) parts.add(text);
            String url = getSourceUrl();
            if (StringUtils.isNotBlank(url)) parts.add(url);
        } else {
            String chPart = (channelName == null) ? "" : ("  в канал " + channelName);
            String datePart = (postTime > 0) ? String.format(" от %s", StringUtils.formatNumber(postTime)) : "";
            Contact author = getAuthor();
            String authorName = (author != null) ? author.getTitle() : null;

            String auth = (authorName != null) ? (", автор " + authorName) : "";
            // This line always starts with "Сообщение", so it is never blank; date, channel and
            // author parts are added only when known.
            String s1 = String.format("Сообщение%s%s%s", datePart, chPart, auth);
            if (StringUtils.isNotBlank(s1)) parts.add(s1);
            if (StringUtils.isNotBlank(subject)) parts.add(subject);
            String body = BbcodeParser.toPlainText(parseMessageBody(normalizeReply(bodyText), null, null, null));
            if (StringUtils.isNotBlank(body)) parts.add(body);
        }
        // Non-empty parts are joined with CRLF, so the result has one line per part and no
        // trailing break.
        if (parts.size() > 0) { for (int i = 0; i < parts.size(); i++) { if (i > 0) sb.append("\r\n"); sb.append(parts.get(i)); } }
        return sb.toString();
    }

    public String trimLeadingTag(String text, int offset) {
        // Cuts everything up to and including the first '>' at or after offset, then one CRLF if
        // it follows. With no '>', or '>' at index 0, the text comes back unchanged. Example:
        // "<to: X>\r\nHi" with offset 5 gives "Hi".
        int gt = text.indexOf(">", offset);
        if (gt > 0) {
            text = text.substring(gt + 1);
            if (text != null && text.startsWith("\r\n")) text = text.substring(2);
        }
        return text;
    }

    // Ячейка с картинкой вложения; если картинки ещё нет в кэше — показывается прогресс
    public View createImageCell(Context ctx, String imgUrl, String fileUrl, String forumUrl, int page, HashSet<String> usedKeys, ForumMessageAdapter.LinkListener listener) {
        int pad = TextStyleUtils.dpToPx(5f, ctx);
        RelativeLayout cell = new RelativeLayout(ctx);
        cell.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        cell.setPadding(pad, pad, pad, pad);
        ImageView img = new ImageView(ctx);
        img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        cell.addView(img);
        // The image cache is asked with the cell as the view. On a hit the image is shown and,
        // when a listener exists, a click opens forumUrl plus the attachment URL for fileUrl and
        // page, which the callers pass as the image index. On a miss the URL is added to usedKeys,
        // which the callers join into a view tag, and a ProgressBar takes the image's place.
        Bitmap bmp = ImageCache.AttachedViewCache.getInstance().getBitmapOrRegister(cell, imgUrl);
        if (bmp != null) {
            img.setTag(imgUrl);
            img.setImageDrawable(new BitmapDrawable(DrawableUtils.getResources(), bmp));
            img.setOnClickListener(null);
            if (listener != null) {
                final String link = String.format("%s%s", forumUrl, ResourceUrls.attachmentUrl(fileUrl, page));
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { listener.onLink(link); }
                });
            }
        } else {
            AppLogger.logInfo("gswa", "url to get = " + imgUrl);
            usedKeys.add(imgUrl);
            img.setVisibility(View.GONE);
            ProgressBar bar = new ProgressBar(ctx);
            bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            cell.addView(bar);
        }
        return cell;
    }

    public boolean isExpandable() {
        // Pending items are never expandable. News and reposts need a repost URL or news content;
        // plain messages need comment content or a serverId above 0.
        if (hasPendingIndex()) return false;
        if (isSending()) return isRepostItem() ? (repostInfo != null && !StringUtils.isBlank(repostInfo.talvovanUrl)) : !StringUtils.isBlank(newsContent);
        return !StringUtils.isBlank(commentContent) || serverId > 0;
    }

    public void updateMenuButton(View button, BaseFragment fragment) {
        // While menuHighlighted is set, the button shows the preloader and is registered with
        // IconAnimator as active; otherwise it is registered as inactive, its rotation is reset to
        // 0 and the menu icon comes back. Any exception is swallowed so a missing resource cannot
        // stop the bind.
        try {
            if (button != null && button instanceof ImageView) {
                ImageView iv = (ImageView) button;
                if (menuHighlighted) {
                    iv.setBackgroundColor(colorTransparent);
                    iv.setImageDrawable(preloaderDrawable);
                    IconAnimator.registerTarget(444, iv, true, "forumMsgMenu", fragment);
                } else {
                    IconAnimator.registerTarget(444, iv, false, "forumMsgMenu", fragment);
                    iv.setRotation(0.0F);
                    iv.setBackgroundColor(colorTransparent);
                    iv.setImageDrawable(menuIcon);
                }
            }
        } catch (Exception ignored) {}
    }

    // Все картинки сообщения загружены
    public boolean isFullyLoaded() {
        // A news or repost item with a picture URL is not loaded while imagePending is true.
        // Otherwise the result is true unless the body had BBCode links and some image URLs were
        // still waiting at render time.
        if (isSending()) {
            String url = getAvatarUrl();
            if (url != null && url.length() > 0 && imagePending) return false;
        }
        return !hasBbcodeFiles || (linkCount <= 0);
    }

    public boolean wasExpanded() {
        // isExpanded counts only while the item is truncated; an item short enough to show in full
        // always reports false.
        if (!isTruncated) return false;
        return isExpanded;
    }

    public boolean isCommentable() {
        // Only news and reposts can be commented, and only while their source does not mark
        // comments as closed.
        if (isSending()) {
            if (isRepostItem()) return !repostInfo.commentsClosed;
            if (isNewsItem()) return !originalPost.commentsClosed;
        }
        return false;
    }

    public boolean isFavorite() { return ForumModule.isFavorite(forumId, elementId, serverId, msgNo); }

    public boolean markAsRead(boolean insert) {
        // Checks run in order: the item must be unread and not virtual, must have been measured
        // and laid out, and the user must be active; each refusal is logged and gives false. On
        // success readMark becomes -1, so a second call stops at the first check. The
        // isRecentlyRead stamp is set, ForumModule and event 162 are notified, and with insert
        // true the row and the forum's max read date are stored with postTime.
        if (!canCheckRead()) { AppLogger.logInfo("ForumMsgItem", String.format("checkReadOnShow !NOREAD > no need - forum%d:%d - %d:%d", forumId, elementId, serverId, msgNo));
        } else if (needsLocationCheck()) { AppLogger.logInfo("ForumMsgItem", String.format("checkReadOnShow !NOREAD > needCheckTopOrCenter - forum%d:%d - %d:%d", forumId, elementId, serverId, msgNo));
        } else if (!ForumFragment.isUserActive()) { AppLogger.logInfo("ForumMsgItem", String.format("checkReadOnShow !NOREAD > userNotActive - forum%d:%d - %d:%d", forumId, elementId, serverId, msgNo));
        } else {
            readMark = -1; clickTimestamp = System.currentTimeMillis();
            ForumModule.markMessageNew(messageId);
            AppLogger.logInfo("ForumMsgItem", String.format("forum%d:%d - %d:%d read->true", forumId, elementId, serverId, msgNo));
            SessionManager.logEvent("ITEM-READ", String.format("item send readed %d:%d", serverId, msgNo));
            EventBus.post(162, forumId, elementId, new SessionManager.IntPair(serverId, msgNo));
            if (insert) { ForumModule.insertMessageRow(forumId, elementId, postTime, rootServerId, rootMsgNo); ForumReadCache.setOneForumMaxReadDate(forumId, elementId, postTime); }
            return true;
        }
        return false;
    }

    /**
     * Important messages get the important icon and a two-space text prefix in bindView; pending
     * or deleted messages never count.
     */
    public boolean isImportant() { return importance > 0 && sendState == 0; }

    // Иконка и ссылка «Комментарии» в конце текста (последние 13 символов)
    public void addCommentIcon(SpannableStringBuilder sb, String replyKey) {
        // Expects sb to end with "  Комментарии", 13 characters: two spaces and the 11-letter
        // word. Size span and optional link cover all 13, the colour starts 2 characters in so
        // only the word is tinted, and the icon replaces the first space. Example: for a
        // 40-character builder start is 27, colour covers 29 to 40 and the icon 27 to 28. An
        // exception, such as a builder shorter than 13, is swallowed and the text stays unstyled.
        if (sb == null) return;
        try {
            Drawable icon = DrawableUtils.getDrawable("@drawable;vmg_comment");
            float fontSize = FontSettingsController.getMessagesTextSize() * 0.85f;
            int px = (int) TextStyleUtils.toPx(fontSize, null);
            // Each call works on its own mutated copy with its own bounds, so icons sized for one
            // text size do not resize icons in other rows.
            Drawable instance = icon.getConstantState().newDrawable().mutate();
            instance.setBounds(0, 0, px, px);
            int start = sb.length() - 13;
            int linkStart = sb.length() - 13 + 2;
            sb.setSpan(new ForegroundColorSpan(Color.parseColor("#002880")), linkStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new AbsoluteSizeSpan(px), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (replyKey != null) sb.setSpan(new PlainLinkSpan(replyKey), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new CenteredImageSpan(instance, false), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ignored) {}
    }

    public boolean isTreeItem() {
        // A message is in a tree when it replies to another message or has answers of its own.
        if (replyToServerId > 0 && replyToMsgNo > 0) return true;
        return hasAnswers;
    }

    /** Сбрасывает все кэши вложений и текста. */
    public void reset() {
        // Clears every render cache so the next bindView rebuilds text, quote and picture.
        // bodySource, headerSource and the image URL lists are kept; bindView clears the image
        // lists itself when it rebuilds.
        cachedText = null;
        hasBbcodeFiles = false;
        linkCount = 0;
        imagePending = false;
        linkUrls = null;
        cachedHeader = null;
        parsedRepostInfo = null;
        cachedImageDrawable = null;
        bodyFiles = new ArrayList<>();
        headerFiles = new ArrayList<>();
        plainTextCache = null;
    }

    /**
     * True only when the edit time is later than the post time; the standard branch then appends
     * the grey "last edited" line.
     */
    public boolean wasEdited() { return postTime < lastEditTime; }

    public int parseTopicId() {
        // News and reposts parse the repost URL or the news content, plain messages the comment
        // content; anything that does not parse as an integer gives -1.
        String source = isSending() ? (isRepostItem() ? (repostInfo != null ? repostInfo.talvovanUrl : newsContent) : newsContent) : commentContent;
        return StringUtils.parseIntOr(source, -1);
    }

    public boolean isNewsItem() { return originalPost != null; }

    public boolean isRepostItem() { return repostInfo != null; }

    public String getShareUrl() { return buildLink(false); }

    public boolean isDeleted() { return sendState == -5; }

    /**
     * Example: URL "u" and title "T" with a type other than 0 give "TalvovanAppUrlPrefix:u|T|";
     * with type 0 the author replaces the title and "|creator|preview|thumb|true" is appended. An
     * empty URL or title gives null, which bindView treats as no "Далее..." or comments link.
     */
    public String buildLink(boolean showComments) {
        String url = getSourceUrl();
        String title = getTitle();
        String suffix = "";
        if (hasNoAttachments()) {
            String author = getSourceAuthor();
            if (author != null && author.length() > 0) title = author;
            suffix = String.format("|%s|%s|%s|%s", StringUtils.orDefault(getCreatorName(), ""), StringUtils.orDefault(getPreviewUrl(), ""), StringUtils.orDefault(getThumbUrl(), ""), "true");
        }
        return (url != null && url.length() > 0 && title != null && title.length() > 0)
                ? String.format("%s:%s|%s|%s%s", "TalvovanAppUrlPrefix", showComments ? StringUtils.addParam(url, "scroll_to_comments", "1") : url, title, "", suffix) : null;
    }

    public boolean isPending() { return sendState == -1; }

    /**
     * A negative elementId means no channel; the lookup passes forumId as the second catalog
     * argument.
     */
    public Element getChannelInfo() { int eid = elementId; return eid >= 0 ? Catalog.getElement(eid, forumId) : null; }

    public boolean hasMore() {
        // Only news and reposts can have shortened text; bindView then adds the "Далее..." link
        // and buildSummary adds "...".
        if (isSending()) {
            if (isRepostItem()) return repostInfo.textShorten;
            if (isNewsItem()) return originalPost.textShorten;
        }
        return false;
    }

    /**
     * Same eight-field shape as formatKey, with this message's serverId and msgNo filling both the
     * quoted and the own positions. Example: elementId 5, forumId 1, serverId 3, msgNo 7 and root
     * 2, 4 give "5;1;3;7;2;4;3;7;".
     */
    public String buildKey() { return String.format("%d;%d;%d;%d;%d;%d;%d;%d;", elementId, forumId, serverId, msgNo, rootServerId, rootMsgNo, serverId, msgNo); }
    public boolean isSending() { return isRepostItem() || isNewsItem(); }

    public String formatKey(int a, int b, int c, int d, int e, int f, int g, int h) {
        return String.format("%d;%d;%d;%d;%d;%d;%d;%d;", a, b, c, d, e, f, g, h);
    }

    public boolean isTopLevel() {
        // Top level means the message replies to nothing and has answers; bindView shows the
        // inverted tree icon and the replies link for it.
        if (replyToMsgNo == 0 && replyToServerId == 0) return hasAnswers;
        return false;
    }

    /**
     * The news or repost picture comes first when it has a URL, then every link reported by the
     * last body render.
     */
    public ArrayList<String> getAttachmentUrls() {
        ArrayList<String> urls = new ArrayList<>();
        if (isSending()) {
            String url = getAvatarUrl();
            if (url != null && url.length() > 0) urls.add(url);
        }
        if (linkUrls != null && linkUrls.size() > 0) { urls.addAll(linkUrls); }
        return urls;
    }

    // ── Геттеры для адаптеров ──
    public boolean hasPendingIndex() { return id >= 0; }
    /**
     * Only plain messages that reply to another message show a quote block; bindView uses the same
     * test.
     */
    public boolean hasQuote() { return !isSending() && replyToMsgNo > 0 && replyToServerId > 0; }
    public boolean hasReposter() { return repostInfo != null && !StringUtils.isBlank(repostInfo.reposterId); }
    /**
     * For plain messages a set postType decides on its own, "comment" in any case; without it the
     * reply ids decide.
     */
    public boolean isReplyItem() { return !(isSending()) && (postType != null ? postType.toLowerCase().equals("comment") : replyToServerId > 0 && replyToMsgNo > 0); }
    public boolean isUnread() { return readMark == 0 && sendState == 0; }
    public boolean isMenuHighlighted() { return menuHighlighted; }
    /**
     * Returns the left edge of the text bounds rectangle, 0 for a null view or paint; bindView
     * uses the value as the left margin of the quote arrow.
     */
    public int measureTextWidth(TextView v) { if (v == null) return 0; TextPaint p = v.getPaint(); if (p == null) return 0; String t = v.getText().toString(); Rect b = new Rect(); p.getTextBounds(t, 0, t.length(), b); return b.left; }
    /**
     * Order of choice: repost URL, then news content for news, then comment content, then a query
     * built from the ids. Example: serverId 3 and msgNo 7 on a reply that is not top level give
     * "0&serverid=3&msgno=7&is_comment=1".
     */
    public String getLinkKey() { return repostInfo != null ? repostInfo.talvovanUrl : originalPost != null ? newsContent : !StringUtils.isBlank(commentContent) ? commentContent : String.format("0&serverid=%d&msgno=%d%s", serverId, msgNo, String.format("&is_comment=%s", (isTreeItem() && !isTopLevel()) ? "1" : "0")); }
    /**
     * Logs and returns false for virtual items and for items already read; only an unread item may
     * go on to markAsRead's other checks.
     */
    public boolean canCheckRead() {
        if (virtual) { AppLogger.logInfo("ForumMsgItem", String.format("checkReadOnShow !NOCHECKREAD > virtual - forum%d:%d - %d:%d", forumId, elementId, serverId, msgNo)); return false; }
        if (isUnread()) return true;
        AppLogger.logInfo("ForumMsgItem", String.format("checkReadOnShow !NOCHECKREAD > already read - forum%d:%d - %d:%d", forumId, elementId, serverId, msgNo));
        return false;
    }
    /**
     * News wins over repost here, and a plain message without postType becomes "post".
     */
    public String getKindName() { return originalPost != null ? "news" : repostInfo != null ? "repost" : postType != null ? postType : "post"; }
    public boolean needsLocationCheck() { return !wasMeasured || !isLayoutReady; }
    public Element getSourceInfo() { return isSending() ? getSourceChannel() : getAuthor(); }
    // Сообщение отмечено прочитанным менее 1,5 с назад
    public boolean isRecentlyRead() { if (clickTimestamp == 0L) return false; boolean b = (System.currentTimeMillis() - clickTimestamp) < 1500L; if (!b) clickTimestamp = 0L; return b; }

    // Убирает служебный префикс «<to: ...>» в начале ответа
    public String normalizeReply(String text) {
        // The prefix is detected ignoring case but the text keeps its case. Example: "Re: <To:
        // X>\r\nText" starts with "re: <to: " after lower-casing, so trimLeadingTag cuts from
        // offset 9 and "Text" remains.
        if (text != null) { String lower = text.toLowerCase();
            if (lower.startsWith("<to: ")) text = trimLeadingTag(text, 5);
            else if (lower.startsWith("re: <to: ")) text = trimLeadingTag(text, 9); }
        return text;
    }

    // Заполняет блок цитируемого сообщения данными из базы
    public void bindLoadedViews(ForumMessageAdapter.ViewHolder holder, int time, HashSet<String> pendingUrls, HashSet<String> imageKeySets, ForumMessageAdapter.LinkListener linkListener, ForumMessageAdapter.ImageUrlsListener imageListener, BaseFragment fragment) {
        // Fills the quote block of a reply; time is the post time of this message. bindView calls
        // it only when both reply ids are above 0, and the quoted message is looked up by those
        // ids.
        if (holder == null) return;
        int titleColor = ForumMsgItem.colorBlue;
        HashSet<String> imgKeys = new HashSet<>();
        float scaledText = FontSettingsController.getMessagesTextSize() * 0.9f;
        float scaledDate = FontSettingsController.getMessagesDateSize() * 0.9f;
        LinearLayout headerLayout = holder.quoteContent;
        SpannableStringBuilder cached = cachedHeader;
        Cursor cursor = null;
        CharSequence spannable;
        // Without a cached header the quoted message is read from the database; with one, the
        // query is skipped and only the stored key is put back on the block.
        if (cached == null) { parsedRepostInfo = null;
            int quoteRootMsgNo; String replySubject; int quoteRootServerId; int quoteForumId; int quoteElementId; int quoteMsgNo; int quoteServerId; String replyText;
            try {
                // Columns used: 0 serverId, 1 msgNo, 3 element, 4 and 5 root, 8 editor, 9 edit
                // time, 12 importance, 14 subject, 15 message JSON and 16 forum; these positions
                // must stay in step with SqlQueries.ForumMessages.selectByMessage.
                cursor = DbHelper.queryRaw(SqlQueries.ForumMessages.selectByMessage(replyToServerId, replyToMsgNo));
                quoteRootMsgNo = -1;
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    quoteElementId = cursor.getInt(3); quoteForumId = cursor.getInt(16); quoteServerId = cursor.getInt(0); quoteMsgNo = cursor.getInt(1); quoteRootServerId = cursor.getInt(4); quoteRootMsgNo = cursor.getInt(5);
                    editorId = cursor.getInt(8); editTime = cursor.getInt(9); replySubject = cursor.getString(14);
                    String json = cursor.getString(15); JsonUtils.MessageData msgData = new JsonUtils.MessageData(); msgData.parse(editorId, 2, json);
                    HashMap<String, String> fields = msgData.repostFields; if (fields != null) { parsedRepostInfo = new JsonUtils.RepostInfo(fields); }
                    replyText = msgData.getMessage(); headerImportant = cursor.getInt(12) > 0;
                } else {
                    // No row gives empty text and -1 ids; spannable then stays null below, so the
                    // quote block is hidden and the key carries -1 fields.
                    replyText = ""; replySubject = ""; quoteElementId = -1; quoteForumId = -1; quoteServerId = -1; quoteMsgNo = -1; quoteRootServerId = -1;
                }
            } finally { if (cursor != null) cursor.close(); }
            String key = formatKey(quoteElementId, quoteForumId, quoteServerId, quoteMsgNo, quoteRootServerId, quoteRootMsgNo, serverId, msgNo);
            headerKey = key;
            if (headerLayout != null) headerLayout.setTag(key);
            if (replySubject.length() > 0 || replyText.length() > 0) {
                // The quoted text is normalized once and kept, so later rebuilds only repeat the
                // parse and render.
                if (headerSource == null) headerSource = normalizeReply(replyText);
                // The lists are cleared before the body is parsed again, otherwise each rebuild
                // would add the same images and files a second time.
                headerImageUrls.clear(); headerImageLinks.clear(); headerFiles.clear();
                String cleaned = StringUtils.normalizeText(parseMessageBody(headerSource, headerImageUrls, headerImageLinks, headerFiles));
                // A subject goes in front of the quoted text as an underlined bold line, ahead of
                // the two-space important prefix added below.
                if (replySubject.length() > 0) cleaned = String.format("[u][b]%s[/b][/u]\r\n", replySubject) + cleaned;
                HashSet<String> tmp = new HashSet<>(); ArrayList<String> urls = new ArrayList<>();
                // For important quotes the two spaces give a first character that the icon span
                // then covers.
                spannable = StringUtils.renderBbcode(headerImportant ? String.format("%s%s", "  ", cleaned) : cleaned, scaledText, tmp, cachedWidth / 2, urls);
                if (headerImportant) { Drawable inst = DrawableUtils.getDrawable("@drawable;vmg_forum_important_message").getConstantState().newDrawable().mutate();
                    if (inst != null) { int px = (int) TextStyleUtils.toPx(scaledText, null); inst.setBounds(0, 0, px, px); SpannableStringBuilder sb = new SpannableStringBuilder(spannable); sb.setSpan(new CenteredImageSpan(inst, false), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); spannable = sb; } }
                // The header is cached only when no image URL is waiting; otherwise it is rebuilt
                // on the next bind so the images can appear.
                if (tmp.size() == 0) { cachedHeader = spannable instanceof SpannableStringBuilder ? (SpannableStringBuilder) spannable : new SpannableStringBuilder(spannable); } else { cachedHeader = null; }
                pendingUrls.addAll(tmp);
            } else { spannable = cached; }
        } else { spannable = cached; if (headerLayout != null) headerLayout.setTag(headerKey); }
        TextView headerText = holder.quoteText;
        if (headerText != null) { TextStyleUtils.applyTypeface(headerText, null); TextStyleUtils.setViewTextSize(headerText, scaledText); headerText.setTextColor(titleColor); headerText.setText(spannable); }
        boolean hasText = spannable != null;
        // The block is shown only when there is text, and important quotes get a different
        // background colour.
        if (headerLayout != null) { headerLayout.setVisibility(hasText ? View.VISIBLE : View.GONE); headerLayout.setPadding(quotePaddingStartPx, quotePaddingTopPx, 0, quotePaddingBottomPx); String bgHex = headerImportant ? "#FFFFF2" : "#F3F4F7"; WebCompat.setBackgroundCompat(headerLayout, new ColorDrawable(Color.parseColor(bgHex))); }
        TextView author = holder.quoteSenderName; TextView timeText = holder.quoteTime;
        int authId = editorId;
        // The editor name and time are shown only when both values came from a query; otherwise
        // both views are hidden.
        if (authId >= 0 && editTime >= 0) { String userName = getUserName(authId);
            if (author != null) { if (userName != null) { TextStyleUtils.applyTypeface(author, null); author.setTypeface(author.getTypeface(), Typeface.BOLD); TextStyleUtils.setViewTextSize(author, scaledText); author.setText(userName); author.setTextColor(titleColor); } author.setVisibility(View.VISIBLE); }
            if (timeText != null) { TextStyleUtils.applyTypeface(timeText, null); TextStyleUtils.setViewTextSize(timeText, scaledDate); timeText.setTextColor(titleColor); timeText.setText(StringUtils.formatTimestamp(time, editTime)); timeText.setVisibility(View.VISIBLE); }
        } else { if (author != null) author.setVisibility(View.GONE);
            if (timeText != null) timeText.setVisibility(View.GONE); }
        ViewGroup imagesGroup = holder.quoteAttachments;
        if (imagesGroup != null) { imagesGroup.removeAllViews();
            boolean hasImages = headerImageUrls.size() > 0;
            if (hasImages) {
                // Image clicks open links built on the forum URL of the quoted message; each cell
                // gets its index as page.
                String linkUrl = ResourceUrls.buildForumUrl(null, replyToServerId, replyToMsgNo);
                for (int j = 0; j < headerImageUrls.size(); j++) { imagesGroup.addView(createImageCell(imagesGroup.getContext(), headerImageUrls.get(j), headerImageLinks.get(j), linkUrl, j, imgKeys, linkListener)); }
                // Image keys of the quote are joined into one entry of the caller's set, which
                // bindView then joins into the content block tag.
                if (imageKeySets != null) { imageKeySets.add(ForumMessageAdapter.joinTags(imgKeys)); }
                if (imageListener != null) { imageListener.onImageUrls(replyToServerId, replyToMsgNo, headerImageLinks); } }
            imagesGroup.setVisibility(hasImages ? View.VISIBLE : View.GONE); }
        ViewGroup filesGroup = holder.quoteFiles;
        if (filesGroup != null) { filesGroup.removeAllViews();
            boolean hasFiles = headerFiles != null && headerFiles.size() > 0;
            // idx > 0 tells each file view whether another one is shown before it. The fragment
            // must not be null when the quote has files, since its activity is passed on.
            if (hasFiles) { int idx = 0;
                for (int k = 0; k < headerFiles.size(); k++) { MessageItem.Attachment file = headerFiles.get(k);
                    if (file != null) { View v = MessageListAdapter.createFileAttachmentView(fragment.getMainActivity(), file, null, idx > 0);
                        if (v != null) { filesGroup.addView(v); idx++; } } }
                filesGroup.setVisibility(idx > 0 ? View.VISIBLE : View.GONE); } }
    }

    public String getAuthorDisplayName() {
        // News and reposts show the source author; plain messages show the catalog contact after
        // setUserFlags, or null.
        if (isSending()) return getSourceAuthor();
        Contact author = getAuthor();
        SessionManager.setUserFlags(author);
        return author != null ? author.getTitle() : null;
    }

    // Заполняет элемент списка: шапку, текст, вложения и кнопки
    public void bindView(ForumMessageAdapter.ViewHolder holder, int width, View.OnClickListener menuListener,
            View.OnClickListener commentsListener, View.OnClickListener quoteListener,
            View.OnClickListener repliesListener, HashSet<String> pendingUrls, View.OnClickListener sourceListener,
            View.OnLongClickListener menuLongListener, MovementMethod movementMethod,
            ForumMessageAdapter.LinkListener linkListener, ForumMessageAdapter.ImageUrlsListener imageListener,
            BaseFragment fragment) {
        // Binds every part of the row for the given width. The quote, the standard block and the
        // special block are shown or hidden so a reused holder carries nothing from its previous
        // item.
        if (holder == null) return;
        // Must run before the static paddings and icons are read below.
        initResources();
        LinearLayout topRow = holder.contentTopLine;
        if (topRow != null) {
            topRow.setPadding(headerPaddingStartPx, topRow.getPaddingTop(), headerPaddingEndPx, topRow.getPaddingBottom());
        }
        LinearLayout contentBlock = holder.contentTotalView;
        if (contentBlock != null) {
            int paddingTop = contentBlock.getPaddingTop();
            contentBlock.setPadding(contentPaddingStartPx, paddingTop, contentBlock.getPaddingRight(), contentBlock.getPaddingBottom());
        }
        boolean sending = isSending();
        HashSet<String> imageKeys = new HashSet<>();
        // A new width makes the old line count and the picture scaled to the old width invalid.
        if (cachedWidth != width) {
            cachedWidth = width;
            cachedTextLines = -1;
            cachedImageDrawable = null;
        }
        boolean hasQuote;
        // The quote uses its own caches (cachedHeader, headerKey), separate from the body caches.
        if (!sending && replyToMsgNo > 0 && replyToServerId > 0) {
            bindLoadedViews(holder, postTime, pendingUrls, imageKeys, linkListener, imageListener, fragment);
            LinearLayout quoteBlock = holder.quoteContent;
            if (quoteBlock != null) quoteBlock.setOnClickListener(quoteListener);
            hasQuote = true;
        } else {
            hasQuote = false;
        }
        LinearLayout quoteContainer = holder.quoteView;
        if (quoteContainer != null) quoteContainer.setVisibility(hasQuote ? View.VISIBLE : View.GONE);
        // Pending items show the creator or author name fields, since their source may not be in
        // the catalog yet.
        boolean pending = id >= 0;
        String channelTitle = "";
        Element channel;
        if (isRepostItem()) {
            channel = repostInfo.getOriginalTopic();
            if (pending) channelTitle = repostInfo.creatorName;
            else if (channel != null) channelTitle = channel.getTitle();
        } else if (isNewsItem()) {
            channel = originalPost.getTopic();
            if (pending) channelTitle = originalPost.creatorName;
            else if (channel != null) channelTitle = channel.getTitle();
        } else {
            channel = getAuthor();
            if (pending) channelTitle = authorName;
            else if (channel != null) channelTitle = channel.getTitle();
        }
        TextView channelView = holder.senderName;
        int titleOffset;
        // The channel title is set only when the channel or author resolved; otherwise the name
        // view keeps its previous text and the offset is 0.
        if (channel != null && channelView != null) {
            TextStyleUtils.applyTypeface(channelView, null);
            channelView.setTypeface(channelView.getTypeface(), Typeface.BOLD);
            TextStyleUtils.setViewTextSize(channelView, FontSettingsController.getMessagesTextSize());
            channelView.setTextColor(colorBlack);
            channelView.setText(channelTitle);
            titleOffset = measureTextWidth(channelView);
        } else {
            titleOffset = 0;
        }
        // The quote arrow is shifted right by the value measureTextWidth returned for the name
        // line.
        if (hasQuote) {
            ImageView quoteArrow = holder.quoteLineImage;
            if (quoteArrow != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) quoteArrow.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.setMargins(titleOffset, 0, 0, 0);
                    quoteArrow.setLayoutParams(layoutParams);
                }
            }
        }
        ImageView statusIcon = holder.dummyMenu;
        ImageView pinView = holder.pinnedImage;
        if (pinView != null) pinView.setImageDrawable(pinIcon);
        ImageView favoriteView = holder.favoriteImage;
        if (favoriteView != null) favoriteView.setImageDrawable(starIcon);
        boolean inTree = isTreeItem();
        Drawable treeDrawable;
        // Top-level messages with answers get the inverted tree icon, other tree messages the
        // normal one.
        if (inTree) {
            treeDrawable = isTopLevel() ? treeInvertedIcon : treeNormalIcon;
        } else {
            treeDrawable = null;
        }
        ImageView treeView = holder.talvovanLinkImage;
        if (treeView != null) {
            // Read-only mode hides the tree link even for tree messages; otherwise it shares the
            // quote listener and carries buildKey as its tag.
            if (SessionManager.isReadOnlyMode() || !inTree || treeDrawable == null) {
                treeView.setVisibility(View.GONE);
            } else {
                treeView.setImageDrawable(treeDrawable);
                treeView.setOnClickListener(quoteListener);
                treeView.setTag(buildKey());
                treeView.setVisibility(View.VISIBLE);
            }
        }
        ImageButton actionButton = holder.menuButton;
        if (actionButton != null) actionButton.setVisibility(View.GONE);
        // Pending items get no menu, and therefore no pin or favourite icon either.
        boolean showMenu = !hasPendingIndex();
        ImageView menuButton = holder.menuImage;
        if (menuButton != null) {
            menuButton.setVisibility(showMenu ? View.VISIBLE : View.GONE);
            if (showMenu) {
                menuButton.setTag(this);
                menuButton.setOnClickListener(menuListener);
                // A tap on the menu button's parent row is turned into a click on the button
                // itself.
                ViewParent parent = menuButton.getParent();
                if (parent != null && parent instanceof LinearLayout) {
                    ((LinearLayout) parent).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menuButton.performClick();
                        }
                    });
                }
            }
        }
        // Called even when the menu is hidden, so the animator registration and icon always match
        // menuHighlighted.
        updateMenuButton(menuButton, fragment);
        boolean showPin = showMenu ? isPinned() : false;
        if (pinView != null) pinView.setVisibility(showPin ? View.VISIBLE : View.GONE);
        boolean showFavorite = showMenu ? isFavorite() : false;
        if (favoriteView != null) favoriteView.setVisibility(showFavorite ? View.VISIBLE : View.GONE);
        LinearLayout itemRoot = holder.actualLayout;
        if (itemRoot != null) {
            // A long press on the row opens the menu unless the session is read-only; without the
            // menu button the press is not consumed.
            itemRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!SessionManager.isReadOnlyMode()) {
                        if (menuButton != null) {
                            menuButton.performClick();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // Plain messages use the standard block and news or reposts the special block; the other
        // one is hidden.
        LinearLayout messageBlock = holder.standardContentLayout;
        if (messageBlock != null) messageBlock.setVisibility(sending ? View.GONE : View.VISIBLE);
        LinearLayout newsBlock = holder.specialContentLayout;
        if (newsBlock != null) newsBlock.setVisibility(sending ? View.VISIBLE : View.GONE);
        if (sending) {
            String url = getSourceUrl();
            boolean hasUrl = url != null && url.length() > 0;
            if (statusIcon != null) statusIcon.setVisibility(View.GONE);
            TextView authorView = holder.specialTypeText;
            TextView dateView = holder.specialDateText;
            TextView titleView = holder.specialTitleText;
            LinearLayout headerView = holder.specialTypeDateLayout;
            ImageView avatarView = holder.specialTypeDateIcon;
            // A date above 0 is shown in grey at 0.85 of the message text size; 0 or less hides
            // the date view.
            int createDate = getRating();
            String statusIconKey = "@drawable;vmg_status_message_sending";
            String dateText = createDate > 0 ? StringUtils.formatDate(createDate) : null;
            if (authorView != null) authorView.setVisibility(View.GONE);
            if (dateView != null) {
                boolean hasDate = dateText != null && dateText.length() > 0;
                dateView.setVisibility(hasDate ? View.VISIBLE : View.GONE);
                if (hasDate) {
                    TextStyleUtils.applyTypeface(dateView, null);
                    dateView.setTextColor(colorGrey);
                    dateView.setText(dateText);
                    TextStyleUtils.setViewTextSize(dateView, FontSettingsController.getMessagesTextSize() * 0.85F);
                }
            }
            if (avatarView != null) avatarView.setVisibility(View.GONE);
            if (titleView != null) {
                TextStyleUtils.applyTypeface(titleView, null);
                titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                TextStyleUtils.setViewTextSize(titleView, FontSettingsController.getMessagesTextSize());
                titleView.setTextColor(colorBlack);
                titleView.setText(getAuthorInfo());
            }
            TextViewWithPostfix postfix = holder.specialText;
            if (postfix != null) {
                TextStyleUtils.applyTypeface(postfix, null);
                postfix.setTextColor(colorBlack);
                TextStyleUtils.setViewTextSize(postfix, FontSettingsController.getMessagesTextSize());
                TextStyleUtils.applyTextStyle(postfix, null, FontSettingsController.getMessagesTextSize());
            }
            int availableWidth = width - contentPaddingStartPx;
            ImageView imageView = holder.specialTitleImage;
            if (imageView != null) {
                Drawable image = this.cachedImageDrawable;
                if (image == null) {
                    String imageUrl = getAvatarUrl();
                    if (imageUrl != null && imageUrl.length() > 0) {
                        // A found bitmap is scaled to the width left after the start padding and
                        // at most imageMaxHeight; a missing one adds the URL to pendingUrls and
                        // sets imagePending.
                        Bitmap bitmap = ImageCache.AttachedViewCache.getInstance().getBitmapOrRegister(imageView, imageUrl);
                        int maxHeight = imageMaxHeight;
                        boolean loaded;
                        if (bitmap != null) {
                            this.imagePending = false;
                            Bitmap scaled = DrawableUtils.scaleBitmap(bitmap, availableWidth, maxHeight);
                            image = new BitmapDrawable(DrawableUtils.getResources(), scaled);
                            loaded = true;
                        } else {
                            pendingUrls.add(imageUrl);
                            this.imagePending = true;
                            // The loading placeholder is scaled to the same width and
                            // placeholderHeight (50 dp) when both are positive.
                            int loadingHeight = placeholderHeight;
                            image = DrawableUtils.getDrawable("@drawable;vmg_empty;vmg_ic_img_loading");
                            if (availableWidth > 0 && loadingHeight > 0) {
                                Bitmap scaled = DrawableUtils.scaleBitmap(DrawableUtils.toBitmap(image, "vmg_ic_img_loading", true), availableWidth, loadingHeight);
                                image = new BitmapDrawable(DrawableUtils.getResources(), scaled);
                            }
                            loaded = false;
                        }
                        if (image != null) {
                            // A mutated copy with its intrinsic bounds, so the drawable set on
                            // this view has state of its own.
                            image = image.getConstantState().newDrawable().mutate();
                            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                        }
                        // Кэшируется только загруженная картинка, не заглушка
                        if (loaded) {
                            this.cachedImageDrawable = image;
                        }
                    }
                }
                if (image != null) imageView.setImageDrawable(image);
                imageView.setVisibility(image != null ? View.VISIBLE : View.GONE);
            }
            // The comments link needs both a source URL and an item open to comments.
            boolean showComments = hasUrl && isCommentable();
            CharSequence sequence = cachedText;
            // Rebuilt only when nothing is cached: the lists and link counters are reset first so
            // their values describe this render alone.
            if (sequence == null) {
                bodyImageUrls.clear();
                bodyImageLinks.clear();
                this.hasBbcodeFiles = false;
                linkCount = 0;
                linkUrls = null;
                if (this.bodySource == null) this.bodySource = normalizeReply(getBodyText());
                CharSequence previous = sequence;
                String body = StringUtils.normalizeText(parseMessageBody(this.bodySource, bodyImageUrls, bodyImageLinks, bodyFiles));
                sequence = body;
                HashSet<String> waiting = new HashSet<>();
                ArrayList<String> links = new ArrayList<>();
                String moreLink;
                boolean hasMoreLink;
                // Shortened text gets an italic "Далее..." link to the share URL on its own line.
                if (hasMore() && hasUrl && (moreLink = getShareUrl()) != null) {
                    body = body + String.format("\r\n[i][url=%s]%s[/url][/i]", moreLink, "Далее...");
                    sequence = body;
                    hasMoreLink = true;
                } else {
                    hasMoreLink = false;
                }
                String commentsLink;
                int commentsLength;
                boolean hasCommentsLink;
                if (showComments) {
                    commentsLink = buildLink(true);
                    if (commentsLink != null) {
                        // 15 characters are added: CRLF plus the 13 characters addCommentIcon
                        // styles. commentsLength keeps that count for the alignment below.
                        sequence = body + String.format("\r\n%s", "  Комментарии");
                        commentsLength = 15;
                        hasCommentsLink = true;
                    } else {
                        commentsLength = 0;
                        hasCommentsLink = false;
                    }
                } else {
                    commentsLink = null;
                    commentsLength = 0;
                    hasCommentsLink = false;
                }
                if (isBbcodeEnabled()) {
                    if (postfix != null) {
                        // Half the width is passed to renderBbcode; URLs of images not yet loaded
                        // go into waiting and links into links.
                        CharSequence rendered = StringUtils.renderBbcode(sequence, postfix.getTextSize(), waiting, width / 2, links);
                        SpannableStringBuilder builder = new SpannableStringBuilder(rendered);
                        sequence = builder;
                        // Ссылка «Далее...» выравнивается по центру
                        if (hasMoreLink) {
                            // "Далее..." is 8 characters and is followed by the 15-character
                            // comments tail when present. Example: a rendered length of 100 with
                            // comments centres 77 to 85; without comments, 92 to 100.
                            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                    builder.length() - 8 - commentsLength, builder.length() - commentsLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (hasCommentsLink) {
                            addCommentIcon(builder, commentsLink);
                        }
                    } else {
                        sequence = previous;
                    }
                }
                // When nothing is rendered, links and waiting stay empty, so the counters say
                // nothing is pending.
                this.hasBbcodeFiles = links.size() > 0;
                linkCount = waiting.size();
                if (this.hasBbcodeFiles) {
                    (linkUrls = new ArrayList<>()).addAll(links);
                }
                // Stored only when no image is waiting; otherwise the next bind renders again and
                // can show the loaded images.
                cachedText = waiting.size() == 0
                        ? sequence instanceof SpannableStringBuilder ? (SpannableStringBuilder) sequence
                        : new SpannableStringBuilder(sequence) : null;
                pendingUrls.addAll(waiting);
            }
            // With line counting the full text goes in here and setMaxLines limits it below;
            // without it the truncation code below sets the text.
            if (isLineCalcEnabled() && postfix != null) {
                postfix.setText(sequence);
            }
            // In read-only mode the hidden anchor takes no long press; otherwise it carries the
            // item and the menu long-press listener.
            ImageView menuAnchor = holder.specialDummyImage;
            if (menuAnchor != null) {
                if (SessionManager.isReadOnlyMode()) {
                    menuAnchor.setVisibility(View.GONE);
                } else {
                    menuAnchor.setTag(this);
                    menuAnchor.setOnLongClickListener(menuLongListener);
                }
            }
            if (postfix != null) {
                // Long presses on the text are forwarded to the anchor unless the session is
                // read-only.
                postfix.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!SessionManager.isReadOnlyMode()) {
                            if (menuAnchor != null) {
                                return menuAnchor.performLongClick();
                            }
                        }
                        return false;
                    }
                });
            }
            // The time after the text is the source date of the news or repost; 0 or less shows no
            // time.
            int date = getCommentCount();
            String postfixText = date > 0 ? StringUtils.formatTime(date, false, true) : null;
            int postfixSize = (int) TextStyleUtils.toPx(FontSettingsController.getMessagesDateSize(), null);
            RelativeLayout moreLayout = holder.specialMoreLayout;
            int spacing = spacingPx;
            ImageView moreButton = holder.specialMoreImage;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The expand button is measured once for every item; both values are shared statics.
            if ((cachedButtonWidth < 0 || cachedButtonHeight < 0) && moreButton != null) {
                moreButton.measure(-2, -2);
                cachedButtonWidth = moreButton.getMeasuredWidth();
                cachedButtonHeight = moreButton.getMeasuredHeight();
            }
            // The negative top margin equal to the button height pulls the expand row up over the
            // end of the text, and the height adds spacingPx.
            params.setMargins(0, -cachedButtonHeight, 0, 0);
            params.height = cachedButtonHeight + spacingPx;
            if (moreLayout != null) {
                moreLayout.setLayoutParams(params);
                moreLayout.setPadding(moreLayout.getPaddingLeft(), moreLayout.getPaddingTop(), moreLayout.getPaddingRight(), moreLayout.getPaddingBottom());
            }
            LinearLayout footer = holder.specialCommentLayout;
            if (footer != null) footer.setVisibility(View.GONE);
            boolean collapsed;
            int moreBtnSize;
            // Without line counting, text of 256 characters or more is cut. Example: 300
            // characters show the first 256 plus "...", and moreBtnSize reserves room for the
            // button.
            if (!isLineCalcEnabled()) {
                if (isExpanded || sequence == null || sequence.length() < 256) {
                    collapsed = false;
                } else {
                    collapsed = true;
                }
                if (postfix != null) {
                    if (collapsed) {
                        moreBtnSize = spacing + cachedButtonHeight;
                        postfix.setText(sequence.subSequence(0, 256) + "...");
                    } else {
                        postfix.setText(sequence);
                        moreBtnSize = 0;
                    }
                } else {
                    moreBtnSize = 0;
                }
                this.isTruncated = collapsed;
            } else {
                // With line counting, 10 or more wrapped lines collapse the text to at most 5
                // lines; the count is taken once per width and reused.
                if (isExpanded) {
                    moreBtnSize = 0;
                    collapsed = false;
                } else {
                    if (cachedTextLines < 0 && postfix != null) {
                        cachedTextLines = TextStyleUtils.getWrappedLineCount(sequence, postfix.getPaint(), availableWidth);
                    }
                    if (cachedTextLines >= 10) {
                        moreBtnSize = spacing + cachedButtonHeight;
                        collapsed = true;
                    } else {
                        moreBtnSize = 0;
                        collapsed = false;
                    }
                    this.isTruncated = collapsed;
                }
                // A requested expansion shows the full text while isTruncated still records that
                // it could be collapsed.
                if (this.expandRequested) {
                    collapsed = false;
                }
                if (postfix != null) {
                    int maxLines;
                    if (collapsed) {
                        postfix.setMinLines(1);
                        maxLines = 5;
                    } else {
                        postfix.setMinLines(0);
                        maxLines = Integer.MAX_VALUE;
                    }
                    postfix.setMaxLines(maxLines);
                }
            }
            boolean pendingState = isPending();
            Drawable statusDrawable;
            Drawable statusDrawable2;
            // Pending items show the sending icon twice, once in each drawable slot; deleted items
            // show the vmg_no icon once; other items show none.
            if (!pendingState && !isDeleted()) {
                pendingState = false;
                statusDrawable = null;
                statusDrawable2 = null;
            } else {
                if (statusIconWidth < 0) statusIconWidth = (int) DrawableUtils.getIconSize(0.2F, true);
                if (statusIconHeight < 0) statusIconHeight = (int) DrawableUtils.getIconSize(0.2F, false);
                if (!pendingState) statusIconKey = "@drawable;vmg_no";
                statusDrawable = DrawableUtils.getDrawable(statusIconKey);
                if (statusDrawable != null) {
                    statusDrawable = statusDrawable.getConstantState().newDrawable().mutate();
                    statusDrawable.setBounds(0, 0, statusIconWidth, statusIconHeight);
                }
                if (pendingState) {
                    statusDrawable2 = DrawableUtils.getDrawable(statusIconKey);
                    if (statusDrawable2 != null) {
                        statusDrawable2 = statusDrawable2.getConstantState().newDrawable().mutate();
                        statusDrawable2.setBounds(0, 0, statusIconWidth, statusIconHeight);
                    }
                } else {
                    statusDrawable2 = null;
                }
            }
            int iconWidth = statusIconWidth;
            int iconHeight = statusIconHeight;
            // For reposts the repost icon replaces any status icon, is drawn 1.5 times as wide,
            // and the pending state is dropped.
            String repostIconKey = getRepostIconKey();
            boolean repostIconShown;
            if (isRepostItem() && repostIconKey != null && repostIconKey.length() > 0) {
                if (statusIconWidth < 0) statusIconWidth = (int) DrawableUtils.getIconSize(0.2F, true);
                if (statusIconHeight < 0) statusIconHeight = (int) DrawableUtils.getIconSize(0.2F, false);
                statusDrawable = DrawableUtils.getDrawable(repostIconKey);
                if (statusDrawable != null) {
                    statusDrawable = statusDrawable.getConstantState().newDrawable().mutate();
                    statusDrawable.setBounds(0, 0, statusIconWidth, statusIconHeight);
                }
                iconWidth = (int) (statusIconWidth * 1.5F);
                iconHeight = statusIconHeight;
                statusDrawable2 = null;
                pendingState = false;
                repostIconShown = true;
            } else {
                repostIconShown = false;
            }
            // Between beginBatch and endBatch all postfix settings are applied together: width,
            // time text, button room and icon.
            if (postfix != null) {
                postfix.beginBatch();
                postfix.setMaxAvailableWidth(availableWidth);
                postfix.setPostfixTextSize(postfixSize);
                postfix.setPostfixText(postfixText);
                postfix.setTextColor(colorBlack);
                postfix.setMoreBtnSize(moreBtnSize);
                postfix.setPostfixDrawableFull(statusDrawable, iconWidth, iconHeight, statusDrawable2, pendingState, false, repostIconShown);
                postfix.endBatch();
            }
            if (moreLayout != null) {
                moreLayout.setVisibility(collapsed ? View.VISIBLE : View.GONE);
                CharSequence fullText = sequence;
                // Expanding shows the full text, by text or by line limits depending on the
                // setting, hides the button row, sets isExpanded so later binds skip truncation,
                // and posts event 142 for this forum and element.
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v != null) {
                            TextViewWithPostfix body = holder.specialText;
                            if (body != null) {
                                if (!ForumMsgItem.isLineCalcEnabled()) {
                                    body.setText(fullText);
                                } else {
                                    body.setMinLines(0);
                                    body.setMaxLines(Integer.MAX_VALUE);
                                }
                                body.beginBatch();
                                body.setMoreBtnSize(0);
                                body.endBatch();
                                body.requestLayout();
                            }
                            RelativeLayout layout = moreLayout;
                            if (layout != null) {
                                layout.setVisibility(View.GONE);
                            }
                            ForumMsgItem.this.isExpanded = true;
                            ForumMsgItem item = ForumMsgItem.this;
                            item.expandRequested = false;
                            EventBus.post(142, item.forumId, item.elementId, null);
                        }
                    }
                });
            }
            TextView commentsView = holder.specialCommentText;
            // Without comments the expand button is centred; with comments the caption is shown
            // and the button gets side margins equal to the width of the postfix.
            if (!showComments) {
                if (commentsView != null) commentsView.setVisibility(View.GONE);
                moreLayout.setGravity(Gravity.CENTER);
            } else {
                int postfixWidth = postfix.getPostfixSize().x;
                if (commentsView != null) {
                    TextStyleUtils.applyTypeface(commentsView, null);
                    TextStyleUtils.applyCaptionStyle(commentsView);
                    SpannableStringBuilder builder = new SpannableStringBuilder("  Комментарии");
                    addCommentIcon(builder, null);
                    commentsView.setSingleLine(true);
                    commentsView.setText(builder);
                    bindClickListener(commentsView, true, commentsListener);
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moreButton.getLayoutParams();
                layoutParams.setMargins(postfixWidth, 0, postfixWidth, 0);
                moreButton.setLayoutParams(layoutParams);
            }
            postfix.setLinksClickable(true);
            postfix.setMovementMethod(movementMethod);
            postfix.setLinkTextColor(colorDarkBlue);
            // Title, picture and header views open the source through sourceListener only when a
            // source URL exists; otherwise their listeners and tags are cleared.
            bindClickListener(titleView, hasUrl, sourceListener);
            bindClickListener(imageView, hasUrl, sourceListener);
            bindClickListener(headerView, hasUrl, sourceListener);
            bindClickListener(authorView, hasUrl, sourceListener);
            bindClickListener(dateView, hasUrl, sourceListener);
            bindClickListener(avatarView, hasUrl, sourceListener);
        } else {
            String statusIconKey = "@drawable;vmg_status_message_sending";
            if (statusIcon != null) statusIcon.setVisibility(View.GONE);
            TextViewWithPostfix postfix = holder.standardText;
            if (postfix != null) {
                TextStyleUtils.applyTypeface(postfix, null);
                postfix.setTextColor(colorBlack);
            }
            // The "Есть ответы" line shows for top-level messages with answers or when
            // showRepliesLink is set.
            boolean showReplies = this.showRepliesLink || isTopLevel();
            if (showReplies) {
                float repliesSize = FontSettingsController.getMessagesTextSize() * 0.9F;
                Drawable repliesIcon = DrawableUtils.getDrawable("@drawable;vmg_comments_tree_normal").getConstantState().newDrawable()
                        .mutate();
                if (repliesIcon != null) {
                    int px = (int) TextStyleUtils.toPx(repliesSize, null);
                    repliesIcon.setBounds(0, 0, px, px);
                    // The two non-breaking spaces give a first character for the icon span to
                    // cover.
                    SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml("&nbsp;&nbsp;Есть ответы"));
                    builder.setSpan(new CenteredImageSpan(repliesIcon, false), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    TextView repliesText = holder.answerText;
                    if (repliesText != null) {
                        TextStyleUtils.applyTypeface(repliesText, null);
                        TextStyleUtils.setViewTextSize(repliesText, repliesSize);
                        repliesText.setTextColor(colorLinkBlue);
                        repliesText.setText(builder);
                    }
                }
            }
            LinearLayout repliesBlock = holder.answerView;
            if (repliesBlock != null) {
                repliesBlock.setVisibility(showReplies ? View.VISIBLE : View.GONE);
                if (showReplies) {
                    // The tag carries the tree ids, the root ids and this message's ids, six
                    // fields, for the replies listener.
                    repliesBlock.setTag(String.format("%d;%d;%d;%d;%d;%d;", treeServerId, treeMsgNo,
                            rootServerId, rootMsgNo, serverId, msgNo));
                    repliesBlock.setOnClickListener(repliesListener);
                }
            }
            float textSize = FontSettingsController.getMessagesTextSize();
            if (postfix != null) {
                TextStyleUtils.setViewTextSize(postfix, textSize);
                TextStyleUtils.applyTextStyle(postfix, null, textSize);
            }
            int availableWidth = width - contentPaddingStartPx;
            CharSequence sequence = cachedText;
            if (sequence == null) {
                bodyImageUrls.clear();
                bodyImageLinks.clear();
                bodyFiles.clear();
                this.hasBbcodeFiles = false;
                linkCount = 0;
                linkUrls = null;
                // Plain messages normalize bodyText once; subject must not be null, since its
                // length is read below.
                if (this.bodySource == null) this.bodySource = normalizeReply(bodyText);
                String body = StringUtils.normalizeText(parseMessageBody(this.bodySource, bodyImageUrls, bodyImageLinks, bodyFiles));
                CharSequence plain = body;
                if (subject.length() > 0) {
                    body = String.format("[u][b]%s[/b][/u]\r\n", subject) + body;
                    plain = body;
                }
                // The edit note is a small grey italic line; "%%" in the format gives a literal
                // "50%" in the BBCode.
                if (wasEdited()) {
                    body = body + String.format("\r\n[size=50%%][color=#808080][i]Последний раз редактировалось [u]%s[/u][/i][/color][/size]",
                            StringUtils.formatTimestamp(this.postTime, this.lastEditTime));
                    plain = body;
                }
                // The two-space prefix gives the important icon a first character to cover, as in
                // the quote block.
                if (isImportant()) {
                    body = String.format("%s%s", "  ", body);
                    plain = body;
                }
                HashSet<String> waiting = new HashSet<>();
                ArrayList<String> links = new ArrayList<>();
                // With BBCode off the marked-up text is shown unrendered, including the added
                // subject and edit lines.
                if (!isBbcodeEnabled()) {
                    sequence = plain;
                } else if (postfix != null) {
                    sequence = StringUtils.renderBbcode(body, postfix.getTextSize(), waiting, width / 2, links);
                }
                if (isImportant()) {
                    Drawable importantIcon = DrawableUtils.getDrawable("@drawable;vmg_forum_important_message").getConstantState().newDrawable()
                            .mutate();
                    if (importantIcon != null) {
                        // The important icon is 1.1 times the text size in pixels.
                        int px = (int) (TextStyleUtils.toPx(textSize, null) * 1.1F);
                        importantIcon.setBounds(0, 0, px, px);
                        SpannableStringBuilder builder = new SpannableStringBuilder(sequence);
                        sequence = builder;
                        builder.setSpan(new CenteredImageSpan(importantIcon, false), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Same caching rules as the special branch: the text is stored only when no image
                // URL is waiting.
                this.hasBbcodeFiles = links.size() > 0;
                linkCount = waiting.size();
                if (this.hasBbcodeFiles) {
                    (linkUrls = new ArrayList<>()).addAll(links);
                }
                cachedText = waiting.size() == 0
                        ? sequence instanceof SpannableStringBuilder ? (SpannableStringBuilder) sequence
                        : new SpannableStringBuilder(sequence) : null;
                pendingUrls.addAll(waiting);
            }
            if (isLineCalcEnabled() && postfix != null) {
                postfix.setText(sequence);
            }
            ImageView menuAnchor = holder.standardDummyImage;
            if (menuAnchor != null) {
                if (SessionManager.isReadOnlyMode()) {
                    menuAnchor.setVisibility(View.GONE);
                } else {
                    menuAnchor.setTag(this);
                    menuAnchor.setOnLongClickListener(menuLongListener);
                }
            }
            if (postfix != null) {
                postfix.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (menuAnchor != null) {
                            return menuAnchor.performLongClick();
                        }
                        return false;
                    }
                });
            }
            String postfixText = StringUtils.formatTime(this.postTime, false, true);
            int postfixSize = (int) TextStyleUtils.toPx(FontSettingsController.getMessagesDateSize(), null);
            LinearLayout moreLayout = holder.standardMoreLayout;
            int spacing = spacingPx;
            ImageView moreButton = holder.standardMoreImage;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only the height is measured here; the width stays as the special branch left it.
            if (cachedButtonHeight < 0 && moreButton != null) {
                moreButton.measure(-2, -2);
                cachedButtonHeight = moreButton.getMeasuredHeight();
            }
            params.setMargins(0, -cachedButtonHeight, 0, 0);
            if (moreLayout != null) {
                moreLayout.setLayoutParams(params);
                // Top padding spacingPx separates the expand button from the text above it.
                moreLayout.setPadding(moreLayout.getPaddingLeft(), spacing, moreLayout.getPaddingRight(), moreLayout.getPaddingBottom());
            }
            boolean collapsed;
            int moreBtnSize;
            if (!isLineCalcEnabled()) {
                if (isExpanded || sequence == null || sequence.length() < 256) {
                    collapsed = false;
                } else {
                    collapsed = true;
                }
                if (postfix != null) {
                    if (collapsed) {
                        moreBtnSize = cachedButtonHeight + spacing;
                        postfix.setText(sequence.subSequence(0, 256) + "...");
                    } else {
                        postfix.setText(sequence);
                        moreBtnSize = 0;
                    }
                } else {
                    moreBtnSize = 0;
                }
                this.isTruncated = collapsed;
            } else {
                if (isExpanded) {
                    moreBtnSize = 0;
                    collapsed = false;
                } else {
                    if (cachedTextLines < 0 && postfix != null) {
                        cachedTextLines = TextStyleUtils.getWrappedLineCount(sequence, postfix.getPaint(), availableWidth);
                    }
                    // Plain messages collapse at 15 or more wrapped lines and then show at most
                    // 10.
                    if (cachedTextLines >= 15) {
                        moreBtnSize = cachedButtonHeight + spacing;
                        collapsed = true;
                    } else {
                        moreBtnSize = 0;
                        collapsed = false;
                    }
                    this.isTruncated = collapsed;
                }
                if (this.expandRequested) {
                    collapsed = false;
                }
                if (postfix != null) {
                    int maxLines;
                    if (collapsed) {
                        postfix.setMinLines(1);
                        maxLines = 10;
                    } else {
                        postfix.setMinLines(0);
                        maxLines = Integer.MAX_VALUE;
                    }
                    postfix.setMaxLines(maxLines);
                }
            }
            boolean pendingState = isPending();
            Drawable statusDrawable;
            Drawable statusDrawable2;
            if (!pendingState && !isDeleted()) {
                statusDrawable = null;
                statusDrawable2 = null;
                pendingState = false;
            } else {
                if (statusIconWidth < 0) statusIconWidth = (int) DrawableUtils.getIconSize(0.2F, true);
                if (statusIconHeight < 0) statusIconHeight = (int) DrawableUtils.getIconSize(0.2F, false);
                if (!pendingState) statusIconKey = "@drawable;vmg_no";
                statusDrawable = DrawableUtils.getDrawable(statusIconKey);
                if (statusDrawable != null) {
                    statusDrawable = statusDrawable.getConstantState().newDrawable().mutate();
                    statusDrawable.setBounds(0, 0, statusIconWidth, statusIconHeight);
                }
                if (pendingState) {
                    statusDrawable2 = DrawableUtils.getDrawable(statusIconKey);
                    if (statusDrawable2 != null) {
                        statusDrawable2 = statusDrawable2.getConstantState().newDrawable().mutate();
                        statusDrawable2.setBounds(0, 0, statusIconWidth, statusIconHeight);
                    }
                } else {
                    statusDrawable2 = null;
                }
            }
            if (postfix != null) {
                postfix.beginBatch();
                postfix.setMaxAvailableWidth(availableWidth);
                postfix.setPostfixTextSize(postfixSize);
                postfix.setPostfixText(postfixText);
                postfix.setTextColor(colorBlack);
                postfix.setMoreBtnSize(moreBtnSize);
                // setPostfixDrawable takes only the status icons; the repost options passed by the
                // special branch are not used here.
                postfix.setPostfixDrawable(statusDrawable, statusIconWidth, statusIconHeight, statusDrawable2, pendingState);
                postfix.endBatch();
            }
            if (moreLayout != null) {
                moreLayout.setVisibility(collapsed ? View.VISIBLE : View.GONE);
                CharSequence fullText = sequence;
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v != null) {
                            TextViewWithPostfix body = holder.standardText;
                            if (body != null) {
                                if (!ForumMsgItem.isLineCalcEnabled()) {
                                    body.setText(fullText);
                                } else {
                                    body.setMinLines(0);
                                    body.setMaxLines(Integer.MAX_VALUE);
                                }
                                body.beginBatch();
                                body.setMoreBtnSize(0);
                                body.endBatch();
                                body.requestLayout();
                            }
                            LinearLayout layout = holder.standardMoreLayout;
                            if (layout != null) {
                                layout.setVisibility(View.GONE);
                            }
                            ForumMsgItem.this.isExpanded = true;
                            ForumMsgItem item = ForumMsgItem.this;
                            item.expandRequested = false;
                            EventBus.post(142, item.forumId, item.elementId, null);
                        }
                    }
                });
            }
            if (postfix != null) {
                postfix.setLinksClickable(true);
                postfix.setMovementMethod(movementMethod);
                postfix.setLinkTextColor(colorDarkBlue);
            }
            // Image cells are recreated on every bind; their keys go into imageKeys for the
            // content block tag and the link list goes to imageListener.
            ViewGroup imagesGroup = holder.standardAttachments;
            if (imagesGroup != null) {
                imagesGroup.removeAllViews();
                boolean hasImages = bodyImageUrls.size() > 0;
                if (hasImages) {
                    String linkUrl = ResourceUrls.buildForumUrl(null, serverId, msgNo);
                    for (int i = 0; i < bodyImageUrls.size(); i++) {
                        imagesGroup.addView(createImageCell(imagesGroup.getContext(), bodyImageUrls.get(i), bodyImageLinks.get(i), linkUrl, i, imageKeys, linkListener));
                    }
                    if (imageListener != null) {
                        imageListener.onImageUrls(serverId, msgNo, bodyImageLinks);
                    }
                }
                imagesGroup.setVisibility(hasImages ? View.VISIBLE : View.GONE);
            }
            ViewGroup filesGroup = holder.standardFiles;
            if (filesGroup != null) {
                filesGroup.removeAllViews();
                ArrayList<MessageItem.Attachment> files = bodyFiles;
                int count;
                if (files != null && files.size() > 0) {
                    count = 0;
                    for (int i = 0; i < bodyFiles.size(); i++) {
                        MessageItem.Attachment file = bodyFiles.get(i);
                        if (file != null) {
                            BaseActivity activity = fragment.getMainActivity();
                            // A long press on a file view is forwarded to the menu anchor, as for
                            // the text; the fragment must not be null when files exist.
                            View fileView = MessageListAdapter.createFileAttachmentView(activity, file, new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    if (menuAnchor != null) {
                                        return menuAnchor.performLongClick();
                                    }
                                    return false;
                                }
                            }, count > 0);
                            if (fileView != null) {
                                filesGroup.addView(fileView);
                                count++;
                            }
                        }
                    }
                } else {
                    count = 0;
                }
                filesGroup.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        }
        if (contentBlock != null) {
            // The tag joins the keys of images still loading in the body and quote, or is null
            // when none are waiting.
            contentBlock.setTag(imageKeys.size() > 0 ? ForumMessageAdapter.joinTags(imageKeys) : null);
        }
    }

    // Текст сообщения без разметки, со списком прикреплённых файлов
    public String getFullText() {
        // Built once from bodySource and cached. Example: subject "S", text "T" and files a.pdf
        // and b.txt give "S\r\nT\r\nФайлы: a.pdf, b.txt"; a single file uses "Файл: ".
        if (plainTextCache == null) {
            ArrayList<MessageItem.Attachment> files = new ArrayList<>();
            plainTextCache = BbcodeParser.toPlainText(parseMessageBody(bodySource, null, null, files));
            if (files.size() > 0) { StringBuilder sb = new StringBuilder(""); int count = 0;
                for (int j = 0; j < files.size(); j++) { MessageItem.Attachment file = files.get(j);
                    if (file != null && file.fileName != null && file.fileName.length() > 0) { if (count > 0) sb.append(", "); sb.append(file.fileName); count++; } }
                if (count > 0) { String label = count == 1 ? "Файл: " : "Файлы: "; plainTextCache = String.format("%s\r\n%s%s", plainTextCache, label, sb); } }
            if (!StringUtils.isBlank(subject)) { plainTextCache = String.format("%s\r\n%s", subject, plainTextCache); } }
        return plainTextCache;
    }

    /**
     * Both indexes must be >= 0.
     */
    public boolean isVisibleSection()  { return rowIndex >= 0 && colIndex >= 0; }

    /**
     * Unlike getKindName, a null postType becomes "comment" for replies and "action" otherwise.
     */
    public String getRepostTopicKey() {
        if (isRepostItem()) return "repost";
        if (isNewsItem()) return "news";
        String kind = postType;
        if (kind == null) {
            if (isReplyItem()) return "comment";
            kind = "action";
        }
        return kind;
    }

    /**
     * updateMenuButton reads this flag, so the button changes only when that method runs again,
     * such as on the next bindView.
     */
    public void setMenuHighlighted(boolean highlighted) { this.menuHighlighted = highlighted; }
}
