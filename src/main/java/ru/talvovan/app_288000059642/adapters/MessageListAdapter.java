/*
 * Turns a list of MessageItem objects into chat-bubble rows for a ListView. getView inflates a row
 * or reuses a recycled one, keeps its child views in a MessageViewHolder stored as the row tag,
 * and rebinds everything on each call. That binding covers side padding and gravity, the bubble
 * background, mark, reminder and favorite icons, a quote block, file attachments and the
 * date/status postfix. Message text is parsed from BBCode once, with any [quote ...] block and
 * trailing [files_json] block cut out, and the spans are cached on the item unless the parse
 * reported image ids. Row ids pack topicId and messageId, and adapter-wide state such as link
 * selection, cached icon size, per-message image URL strings and a lock counter is shared by all
 * rows.
 */
package ru.talvovan.app_288000059642.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.AvatarUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.bbcode.ResourceUrls;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.appinfo.OnlineTable;
import ru.talvovan.app_288000059642.network.SessionManager.IntPair;
import ru.talvovan.app_288000059642.network.SessionManager.IntTriple;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.TalvovanUrls;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.EventBus;
import ru.talvovan.app_288000059642.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000059642.utils.FlowLayout;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.InfoUrlHelper;
import ru.talvovan.app_288000059642.utils.LinkClickHandler;
import ru.talvovan.app_288000059642.utils.LongPressMovementMethod;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.TextViewWithPostfix;
import ru.talvovan.app_288000059642.utils.UrlRoutes;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Raw ArrayAdapter whose superclass only receives the context and row layout. getCount and getItem
 * read the items list handed to the constructor, so that list, not ArrayAdapter's internal
 * storage, decides what is shown.
 */
public class MessageListAdapter extends ArrayAdapter
{
    // ===== STATIC FIELDS =====
    public static int quoteHeaderHeight = -1;

    // ===== INSTANCE FIELDS (final / lifecycle) =====
    private final BaseActivity activity;
    private final ListView listView;

    // ===== INSTANCE FIELDS (mutable) =====
    public int chatId = 0;
    /**
     * Icon width and height start at -1 and are computed lazily from
     * DrawableUtils.getIconSize(0.2f, ...) on the first row that needs a status icon. Every later
     * row reuses them for both the postfix drawable bounds and the attachment status image.
     */
    private int iconWidth = -1;
    private int iconHeight = -1;
    /**
     * Set from outside before rows are bound. getView subtracts sideMargin from it to get the
     * widest a bubble may be, so a value left at 0 makes every derived width negative.
     */
    public int listWidth = 0;
    /**
     * Both paddings are set to 50dp in the constructor. Outgoing rows get outgoingPadding on their
     * left and incoming rows get incomingPadding on their right, which pushes the bubble toward
     * its own side.
     */
    public int incomingPadding = 0;
    public int outgoingPadding = 0;
    /**
     * Counter moved by incrementLock, decrementLock and hideLock. Only isLocked reads it,
     * reporting true while it is above zero.
     */
    private int lockDepth = 0;

    /**
     * Held by reference, so changes the caller makes to this list show up after
     * notifyDataSetChanged without passing the list again.
     */
    private List<MessageItem> items;
    /**
     * 5dp in pixels, used only as the bottom padding of the last row.
     */
    public int smallSpacing = 0;
    /**
     * outgoingPadding plus 15dp, i.e. 65dp in pixels. It is the horizontal space taken from
     * listWidth before the bubble's own padding is subtracted.
     */
    public int sideMargin = 0;
    /**
     * Pixel value of the configured message line-spacing size, applied to every message TextView
     * through TextStyleUtils.setLineSpacing.
     */
    public float textSize = 0.0f;
    /**
     * Maps a (topicId, messageId) pair to the tag-delimited string of image URLs built by
     * storeImageUrls. getImageUrls reads it back for a given pair.
     */
    private HashMap<IntPair, String> imageUrlMap = new HashMap<>();
    /**
     * Collects every image id that BBCode parsing reported across all rows. Nothing in this class
     * removes entries from it.
     */
    private HashSet<String> pendingImageIds = new HashSet<>();
    /**
     * Holds the Spannable whose link was selected by a long tap, so the next press, or the next
     * bind through clearSelection, can reset that selection to (0, 0).
     */
    private SelectionHolder selection;
    /**
     * Each entry is a background span on some text. clearSpanHighlights removes each span from its
     * text and empties the map, on any touch of a bubble and at the end of every getView.
     */
    private HashMap<Spannable, BackgroundColorSpan> spanHighlights = new HashMap<>();
    /**
     * Set of (topicId, messageId) pairs. A message in it is drawn with the search variant of its
     * bubble background.
     */
    private IntPair.PairSet selectionModel;

    /**
     * Called from the bubble's long-click and long-tap handlers, always with the row's menu
     * ImageView as argument; that view carries the MessageItem as its tag.
     */
    private View.OnLongClickListener itemLongClickListener;
    /**
     * One-shot hook. notifyDataSetChanged clears it and then runs it once.
     */
    public View.OnClickListener refreshListener;
    /**
     * The remaining click listeners are shared by all rows. Each view they are attached to carries
     * its MessageItem, or a quote tag, as the view tag, so a listener can tell which message was
     * tapped.
     */
    private View.OnClickListener menuClickListener;
    private View.OnClickListener reminderClickListener;
    private View.OnClickListener replyClickListener;
    private View.OnClickListener statusClickListener;
    private View.OnClickListener attachmentClickListener;

    /**
     * Run through fireCallback when handleItemAction succeeds in marking an item read.
     */
    private Callback callback;

    // ===== PUBLIC INNER TYPES =====
    public interface Callback
    {
        void onComplete();
    }

    /**
     * Reports that rows are not all uniformly enabled. Per-row isEnabled is not overridden here.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Stores the listeners and models, then derives pixel sizes from dp values. For example, at
     * density 2.0 both paddings become 100px, smallSpacing 10px and sideMargin 100 + 30 = 130px.
     * listWidth is not set here and must be assigned before the list draws.
     */
    public MessageListAdapter(
            BaseActivity activity,
            ListView listView,
            List<MessageItem> items,
            IntPair.PairSet selectionModel,
            View.OnLongClickListener itemLongClickListener,
            View.OnClickListener menuClickListener,
            Callback callback,
            int chatId,
            View.OnClickListener replyClickListener,
            View.OnClickListener statusClickListener,
            View.OnClickListener attachmentClickListener,
            View.OnClickListener reminderClickListener)
    {
        super(activity, R.layout.one_message_layout);

        this.activity = activity;
        this.listView = listView;

        this.items = items;
        this.selectionModel = selectionModel;
        this.itemLongClickListener = itemLongClickListener;
        this.menuClickListener = menuClickListener;
        this.callback = callback;
        this.chatId = chatId;
        this.replyClickListener = replyClickListener;
        this.attachmentClickListener = attachmentClickListener;
        this.reminderClickListener = reminderClickListener;
        this.statusClickListener = statusClickListener;

        // The chained assignment gives incoming and outgoing rows the same 50dp inset.
        this.incomingPadding = this.outgoingPadding = TextStyleUtils.dpToPx(50.0f, activity);
        this.smallSpacing = TextStyleUtils.dpToPx(5.0f, activity);
        this.sideMargin = this.outgoingPadding + TextStyleUtils.dpToPx(15.0f, activity);
        this.textSize = TextStyleUtils.toPx(FontSettingsController.getMessagesLineSpacingSize(), activity);

        this.selection = new SelectionHolder();
    }

    /**
     * Chooses one of four backgrounds from direction and the hidden flag, with a search-highlight
     * variant of each. For example, an outgoing, non-hidden message in the selection model gets
     * R.drawable.search_outcoming2, and out of it R.mipmap.outcoming2. A null item gives 0.
     */
    private int getBubbleBackground(MessageItem item, boolean isSearchItem)
    {
        int background = 0;

        if (item != null)
        {
            boolean incoming = !item.outgoing;
            boolean isVmg = item.hidden;

            if (incoming)
            {
                if (isVmg)
                {
                    background = isSearchItem ?
                            R.drawable.search_incoming1 : R.mipmap.incoming;
                }
                else
                {
                    background = isSearchItem ?
                            R.drawable.search_incoming2 : R.mipmap.incoming2;
                }
            }
            else
            {
                if (isVmg)
                {
                    background = isSearchItem ?
                            R.drawable.search_outcoming1 : R.mipmap.outcoming;
                }
                else
                {
                    background = isSearchItem ?
                            R.drawable.search_outcoming2 : R.mipmap.outcoming2;
                }
            }
        }

        return background;
    }

    /**
     * Returns a dp amount: 11 for hidden messages, 2 otherwise, 0 for null. getView converts it
     * with dpToPx and uses it as the top padding of both dummy icon strips, so the icons line up
     * with the bubble's top.
     */
    private int getDummyPaddingKind(MessageItem item)
    {
        int kind = 0;

        if (item != null)
        {
            boolean isVmg = item.hidden;

            if (isVmg)
            {
                kind = 11;
            }
            else
            {
                kind = 2;
            }
        }

        return kind;
    }

    /**
     * Animator target id used only for the attachment status image. The reminder icons register
     * under 111 instead.
     */
    private static final int STATUS_MSG_SENDING_ICON_ID = 555;

    /**
     * Builds one attachment row: an icon picked from the file name, the name, and an optional size
     * label. Tapping the row or the name opens the info URL if present, otherwise the file URL.
     * Long presses on any part go to longListener. A null attachment gives null, and getView skips
     * null results.
     */
    public static View createFileAttachmentView(final BaseActivity activity, final MessageItem.Attachment attachment, View.OnLongClickListener longListener, boolean isCorrespondingImage)
    {
        if (attachment == null)
            return null;

        View view = BaseActivity.getInflater(activity).inflate(R.layout.file_attachment_in_list_layout, null);
        ImageView iconImg = (ImageView) view.findViewById(R.id.fileAttachmentInListExtensionImg);
        TextView nameText = (TextView) view.findViewById(R.id.fileAttachmentInListFileNameText);
        TextView sizeText = (TextView) view.findViewById(R.id.fileAttachmentInListFileSizeText);
        int padding = 0;

        // The icon is chosen by WebdavResAdapter.getFileIconName from the file name's extension
        // handling and drawn at scale 1.5.
        iconImg.setImageDrawable(DrawableUtils.getDrawable(String.format("$user_image;@drawable;vmg_empty_scale=%sf;%s", "1.5", WebdavResAdapter.getFileIconName(attachment.fileName))));

        // A size label is shown only for a positive size. It is measured first so its width is
        // known and can be reserved as right padding on the name; with no size that padding is 0.
        if (attachment.fileSize > 0)
        {
            TextStyleUtils.applyTypefaceAndSize(sizeText, activity);
            TextStyleUtils.setViewTextSize(sizeText, FontSettingsController.getMessagesDateSize());
            sizeText.setText(String.format("(%s)", StringUtils.formatSize(attachment.fileSize)));
            sizeText.setTextColor(Color.parseColor("#000000"));
            sizeText.measure(-2, -2);
            padding = sizeText.getMeasuredWidth();
        }
        else
        {
            sizeText.setText("");
            padding = 0;
        }

        nameText.setPadding(0, 0, padding, 0);
        TextStyleUtils.applyTypefaceAndSize(nameText, activity);
        TextStyleUtils.setViewTextSize(nameText, FontSettingsController.getMessagesTextSize());
        nameText.setTextColor(Color.parseColor("#000000"));
        nameText.setText(attachment.fileName);

        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The info URL wins over the file URL. A non-empty info URL goes through
                // InfoUrlHelper.buildInfoUrl and LinkClickHandler instead of an ACTION_VIEW
                // intent.
                if (attachment.infoUrl != null && attachment.infoUrl.length() > 0)
                {
                    LinkClickHandler.openUrl(InfoUrlHelper.buildInfoUrl(attachment.infoUrl), activity, null, -1, -1, false);
                }
                else if (attachment.fileUrl != null && attachment.fileUrl.length() > 0)
                {
                    // Template tokens are replaced first only to test the URL. For the app's own
                    // URLs the raw fileUrl gets an auth token added and is then token-replaced
                    // again, so the token is only attached to own URLs.
                    String url = SessionManager.replaceTemplateTokens(attachment.fileUrl);
                    if (UrlRoutes.isOwnUrl(url))
                    {
                        url = SessionManager.replaceTemplateTokens(TalvovanUrls.addAuthToken(attachment.fileUrl));
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    BaseActivity.openIntent(activity, intent, "msglist:file_click");
                }
            }
        };
        nameText.setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);
        // The same long-press listener is set on all four views so that a press anywhere on the
        // attachment reaches it.
        iconImg.setOnLongClickListener(longListener);
        nameText.setOnLongClickListener(longListener);
        view.setOnLongClickListener(longListener);
        sizeText.setOnLongClickListener(longListener);

        return view;
    }

    /**
     * Caps a layout's width at maxWidth2 when it is positive and below maxWidth1; otherwise it
     * uses WRAP_CONTENT. Returns the width in effect: with maxWidth1 = 600 and maxWidth2 = 400 the
     * width is 400 and 400 is returned; with maxWidth2 = 700 it wraps and returns 600. The height
     * parameter is WRAP_CONTENT in both branches.
     */
    private int applyLayoutWidth(LinearLayout param, int maxWidth1, int maxWidth2)
    {
        int measuredWidth = maxWidth1;

        if (param != null)
        {
            int width;
            int height = -1;

            if (param.getVisibility() == View.GONE)
            {
                height = 0;
            }

            if (maxWidth2 > 0 && maxWidth2 < measuredWidth)
            {
                width = maxWidth2;
                measuredWidth = maxWidth2;
            }
            else
            {
                width = LinearLayout.LayoutParams.WRAP_CONTENT;
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,
                    height <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : height);
            param.setLayoutParams(layoutParams);
        }

        return measuredWidth;
    }

    /**
     * Same width rule as applyLayoutWidth, applied to the attachments container and with no return
     * value. Passing -1 for both limits, as clearAttachments does, always resets it to
     * WRAP_CONTENT.
     */
    private void applyAttachmentsWidth(RelativeLayout relativeLayout, FixedLineNumberLayout fixedLineNumberLayout, int maxWidth1, int maxWidth2)
    {
        if (fixedLineNumberLayout != null && relativeLayout != null)
        {
            int width;
            int height = -1;

            if (fixedLineNumberLayout.getVisibility() == View.GONE)
            {
                height = 0;
            }

            if (maxWidth2 > 0 && maxWidth2 < maxWidth1)
            {
                width = maxWidth2;
            }
            else
            {
                width = LinearLayout.LayoutParams.WRAP_CONTENT;
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,
                    height <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : height);
            relativeLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * A status icon is needed for readable messages, for messages whose icon is hidden, and for
     * outgoing messages whose sender id differs from NClient.getRvsId(). A null item never
     * needs one.
     */
    public static boolean needsStatusIcon(MessageItem item)
    {
        if (item == null)
            return false;
        if (item.isReadable())
            return true;
        if (item.isHiddenIcon())
            return true;
        if (item.outgoing && item.userId != NClient.getRvsId())
            return true;
        return false;
    }

    /**
     * Encodes the URLs as tagged text, e.g. two URLs a and b give
     * "<img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>". A null or empty
     * list removes the pair's entry instead, so a message that lost its images does not keep a
     * stale string.
     */
    private void storeImageUrls(MessageItem item, ArrayList<String> imageUrls)
    {
        if (item == null)
            return;

        IntPair key = new IntPair(item.topicId, item.messageId);
        if (imageUrls != null && imageUrls.size() != 0)
        {
            StringBuilder builder = new StringBuilder();
            int index = 0;
            while (index < imageUrls.size())
            {
                String tag = String.format("img_url_%d", index);
                builder.append(String.format("<%s>%s</%s>", tag, imageUrls.get(index), tag));
                index++;
            }
            builder.append(String.format("<%s>%d</%s>", "img_count", imageUrls.size(), "img_count"));
            this.imageUrlMap.put(key, builder.toString());
        }
        else
        {
            this.imageUrlMap.remove(key);
        }
    }

    /**
     * Runs before each bind's attachments are added, so a recycled row never shows the previous
     * message's files. It empties and hides the panel and resets the container to wrap content.
     */
    private void clearAttachments(RelativeLayout relativeLayout, FixedLineNumberLayout fixedLineNumberLayout)
    {
        if (fixedLineNumberLayout != null)
        {
            fixedLineNumberLayout.removeAllViews();
            fixedLineNumberLayout.setVisibility(View.GONE);
            applyAttachmentsWidth(relativeLayout, fixedLineNumberLayout, -1, -1);
        }
    }

    /**
     * Builds the tag that reply listeners read from quote views: message key plus quote time. With
     * no key it returns null, so those views carry no tag.
     */
    private static IntTriple quoteTag(IntPair quoteKey, int quoteTime)
    {
        return quoteKey != null ? new IntTriple(quoteKey.x, quoteKey.y, quoteTime) : null;
    }

    // ===== PRIVATE CALLBACK HELPER =====
    private void fireCallback()
    {
        Callback cb = this.callback;
        if (cb != null)
        {
            cb.onComplete();
        }
    }

    // ===== INNER TYPES =====
    public static final class SelectionHolder
    {
        Spannable text;
    }

    /**
     * Created once per inflated row and stored as that row's tag. getView builds a fresh instance
     * on every call but swaps it for the tagged one when a view is recycled, so only inflated rows
     * fill these fields.
     */
    public static final class MessageViewHolder
    {
        TextView dateView;
        TextViewWithPostfix textView;

        LinearLayout mainLayout;
        public RelativeLayout totalLayout;
        LinearLayout contentLayout;

        RelativeLayout attachmentsLayout;
        FixedLineNumberLayout attachmentsPanel;

        LinearLayout dateLayout;
        LinearLayout textLayout;
        LinearLayout moreLayout;
        LinearLayout infoBgLayout;
        ImageView moreImg;

        ImageView dummyMenuImg;
        LinearLayout menuImgLayout;
        ImageView menuImg;

        LinearLayout attachTimeStatusLayout;
        TextView attachTimeText;
        ImageView attachStatusImg;

        LinearLayout originalAuthorLayout;
        ImageView originalAuthorImg;
        TextView originalAuthorName;
        TextView originalSendDate;

        LinearLayout quoteLayout;
        LinearLayout quoteTopLine;
        TextView quoteSenderName;
        TextView quoteTimeValue;
        TextView quoteTextValue;

        LinearLayout favLeftLayout;
        ImageView favLeftImg;
        LinearLayout markFlagLeftLayout;
        ImageView markFlagLeftImg;
        LinearLayout reminderLeftLayout;
        ImageView reminderLeftImg;

        LinearLayout favRightLayout;
        ImageView favRightImg;
        LinearLayout markFlagRightLayout;
        ImageView markFlagRightImg;
        LinearLayout reminderRightLayout;
        ImageView reminderRightImg;

        FlowLayout dummyLeftLayout;
        FlowLayout dummyRightLayout;

        LinearLayout dummyLeftTotalLayout;
        LinearLayout dummyRightTotalLayout;
    }

    @Override
    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.items.get(position);
    }

    /**
     * Packs topicId and messageId through SessionManager.packLongs. Because hasStableIds returns
     * true, ListView uses these ids to keep track of rows across refreshes; an entry that is not a
     * MessageItem gets id 0.
     */
    @Override
    public long getItemId(int position)
    {
        long packed = 0;
        Object item = getItem(position);

        if (item != null && (item instanceof MessageItem))
        {
            MessageItem msg = (MessageItem) item;
            packed = SessionManager.packLongs(msg.topicId, msg.messageId);
        }

        return packed;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * Binds one message row. Steps run in a fixed order: widths are derived first, the mark icons
     * are placed, then text and quote are parsed or taken from cache. Postfix, collapse state,
     * press handling, the original-author header and attachments follow. The attachment and time
     * layout comes last because it depends on widths measured earlier in the same call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MessageItem item = (MessageItem) getItem(position);
        // A null entry returns the recycled view untouched and binds nothing.
        if (item == null)
            return convertView;

        // Only the final row gets bottom padding, keeping the newest bubble clear of the list's
        // bottom edge.
        boolean isLast = (position == getCount() - 1);
        int listWidth = this.listWidth;

        View view = convertView;
        MessageViewHolder holder = new MessageViewHolder();

        // Inflation path: every child view is found once and stored in the holder. Recycled rows
        // later skip all of these lookups.
        if (convertView == null)
        {
            view = BaseActivity.getInflater(this.activity).inflate(R.layout.one_message_layout, null);

            TextViewWithPostfix textView = (TextViewWithPostfix) view.findViewById(R.id.msgText);
            TextView dateView = (TextView) view.findViewById(R.id.msgDate);

            LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.messageMainLayout);
            LinearLayout textLayout = (LinearLayout) view.findViewById(R.id.messageTextLayout);
            LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.messageDateLayout);
            RelativeLayout totalLayout = (RelativeLayout) view.findViewById(R.id.messageTotalLayout);
            LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.messageContentMainLayout);

            RelativeLayout attachmentsLayout = (RelativeLayout) view.findViewById(R.id.messageFileAttachmentsRelativeLayout);
            FixedLineNumberLayout attachmentsPanel = (FixedLineNumberLayout) view.findViewById(R.id.messageFileAttachmentsPanel);

            LinearLayout infoBgLayout = (LinearLayout) view.findViewById(R.id.messageInfoBgLayout);
            LinearLayout moreLayout = (LinearLayout) view.findViewById(R.id.messageMoreImgLayout);
            ImageView moreImg = (ImageView) view.findViewById(R.id.messageMoreImg);

            ImageView dummyMenuImg = (ImageView) view.findViewById(R.id.msgDummyMenuImg);
            LinearLayout menuImgLayout = (LinearLayout) view.findViewById(R.id.msgContextMenuImgLayout);
            ImageView menuImg = (ImageView) view.findViewById(R.id.msgContextMenuImg);

            LinearLayout attachTimeStatusLayout = (LinearLayout) view.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);
            TextView attachTimeText = (TextView) view.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
            ImageView attachStatusImg = (ImageView) view.findViewById(R.id.messageFileAttachmentsMsgStatusImg);

            LinearLayout originalAuthorLayout = (LinearLayout) view.findViewById(R.id.messageOriginalAuthorLayout);
            ImageView originalAuthorImg = (ImageView) view.findViewById(R.id.messageOriginalAuthorImg);
            TextView originalAuthorName = (TextView) view.findViewById(R.id.messageOriginalAuthorName);
            TextView originalSendDate = (TextView) view.findViewById(R.id.messageOriginalSendDate);

            LinearLayout quoteLayout = (LinearLayout) view.findViewById(R.id.messageContentQuoteView);
            LinearLayout quoteTopLine = (LinearLayout) view.findViewById(R.id.messageContentQuoteContentTopLine);
            TextView quoteSenderName = (TextView) view.findViewById(R.id.messageContentQuoteSenderName);
            TextView quoteTimeValue = (TextView) view.findViewById(R.id.messageContentQuoteTimeValue);
            TextView quoteTextValue = (TextView) view.findViewById(R.id.messageContentQuoteTextValue);

            LinearLayout favLeftLayout = (LinearLayout) view.findViewById(R.id.msgFavoriteImgLeftLayout);
            ImageView favLeftImg = (ImageView) view.findViewById(R.id.msgFavoriteImgLeft);
            LinearLayout markFlagLeftLayout = (LinearLayout) view.findViewById(R.id.msgMarkFlagImgLeftLayout);
            ImageView markFlagLeftImg = (ImageView) view.findViewById(R.id.msgMarkFlagImgLeft);
            LinearLayout reminderLeftLayout = (LinearLayout) view.findViewById(R.id.msgMarkReminderImgLeftLayout);
            ImageView reminderLeftImg = (ImageView) view.findViewById(R.id.msgMarkReminderImgLeft);

            LinearLayout favRightLayout = (LinearLayout) view.findViewById(R.id.msgFavoriteImgRightLayout);
            ImageView favRightImg = (ImageView) view.findViewById(R.id.msgFavoriteImgRight);
            LinearLayout markFlagRightLayout = (LinearLayout) view.findViewById(R.id.msgMarkFlagImgRightLayout);
            ImageView markFlagRightImg = (ImageView) view.findViewById(R.id.msgMarkFlagImgRight);
            LinearLayout reminderRightLayout = (LinearLayout) view.findViewById(R.id.msgMarkReminderImgRightLayout);
            ImageView reminderRightImg = (ImageView) view.findViewById(R.id.msgMarkReminderImgRight);

            FlowLayout dummyLeftLayout = (FlowLayout) view.findViewById(R.id.messageMsgDummyLeftLayout);
            RelativeLayout msgTotalLayout = (RelativeLayout) view.findViewById(R.id.messageMsgTotalLayout);
            FlowLayout dummyRightLayout = (FlowLayout) view.findViewById(R.id.messageMsgDummyRightLayout);
            LinearLayout dummyLeftTotalLayout = (LinearLayout) view.findViewById(R.id.messageMsgDummyLeftTotalLayout);
            LinearLayout dummyRightTotalLayout = (LinearLayout) view.findViewById(R.id.messageMsgDummyRightTotalLayout);

            holder.dateView = dateView;
            holder.textView = textView;
            holder.mainLayout = mainLayout;
            holder.totalLayout = totalLayout;
            holder.contentLayout = contentLayout;

            holder.attachmentsLayout = attachmentsLayout;
            holder.attachmentsPanel = attachmentsPanel;

            holder.dateLayout = dateLayout;
            holder.textLayout = textLayout;
            holder.infoBgLayout = infoBgLayout;

            holder.moreLayout = moreLayout;
            holder.moreImg = moreImg;

            holder.dummyMenuImg = dummyMenuImg;
            holder.menuImgLayout = menuImgLayout;
            holder.menuImg = menuImg;

            holder.attachTimeStatusLayout = attachTimeStatusLayout;
            holder.attachTimeText = attachTimeText;
            holder.attachStatusImg = attachStatusImg;

            holder.originalAuthorLayout = originalAuthorLayout;
            holder.originalAuthorImg = originalAuthorImg;
            holder.originalAuthorName = originalAuthorName;
            holder.originalSendDate = originalSendDate;

            holder.quoteLayout = quoteLayout;
            holder.quoteTopLine = quoteTopLine;
            holder.quoteSenderName = quoteSenderName;
            holder.quoteTimeValue = quoteTimeValue;
            holder.quoteTextValue = quoteTextValue;

            holder.favLeftLayout = favLeftLayout;
            holder.favLeftImg = favLeftImg;
            holder.markFlagLeftLayout = markFlagLeftLayout;
            holder.markFlagLeftImg = markFlagLeftImg;
            holder.reminderLeftLayout = reminderLeftLayout;
            holder.reminderLeftImg = reminderLeftImg;

            holder.favRightLayout = favRightLayout;
            holder.favRightImg = favRightImg;
            holder.markFlagRightLayout = markFlagRightLayout;
            holder.markFlagRightImg = markFlagRightImg;
            holder.reminderRightLayout = reminderRightLayout;
            holder.reminderRightImg = reminderRightImg;

            holder.dummyLeftLayout = dummyLeftLayout;
            holder.dummyRightLayout = dummyRightLayout;

            holder.dummyLeftTotalLayout = dummyLeftTotalLayout;
            holder.dummyRightTotalLayout = dummyRightTotalLayout;

            view.setTag(holder);
        }
        else
        {
            // Recycled rows carry the holder set at inflation, so the tag must always be a
            // MessageViewHolder.
            holder = (MessageViewHolder) convertView.getTag();
        }

        int bottomPadding = isLast ? this.smallSpacing : 0;
        int leftPadding = 0;
        int rightPadding = 0;

        // Outgoing bubbles are inset from the left and aligned right; incoming ones are inset from
        // the right and aligned left. Both are reset on every bind because a recycled row may have
        // held the other direction.
        if (item.outgoing)
        {
            leftPadding = this.outgoingPadding;
            holder.mainLayout.setGravity(Gravity.RIGHT);
            holder.infoBgLayout.setGravity(Gravity.RIGHT);
        }
        else
        {
            rightPadding = this.incomingPadding;
            holder.mainLayout.setGravity(Gravity.LEFT);
            holder.infoBgLayout.setGravity(Gravity.LEFT);
        }

        // Only the dummy strip on the side opposite the bubble is shown: left for outgoing, right
        // for incoming. Its top padding comes from getDummyPaddingKind in dp.
        holder.dummyLeftTotalLayout.setVisibility(item.outgoing ? View.VISIBLE : View.GONE);
        holder.dummyLeftTotalLayout.setPadding(0, TextStyleUtils.dpToPx(getDummyPaddingKind(item), this.activity), 0, 0);

        holder.dummyRightTotalLayout.setVisibility(item.outgoing ? View.GONE : View.VISIBLE);
        holder.dummyRightTotalLayout.setPadding(0, TextStyleUtils.dpToPx(getDummyPaddingKind(item), this.activity), 0, 0);

        holder.dummyLeftLayout.setOneLineMode(true);
        holder.dummyRightLayout.setOneLineMode(true);

        holder.totalLayout.setPadding(leftPadding, 0, rightPadding, bottomPadding);

        // Widest text area before the bubble's own padding. For example, listWidth 1080 with
        // sideMargin 130 gives 950.
        int maxTextWidth = listWidth - this.sideMargin;

        // Colour, typeface, size and line spacing are reapplied on every bind, since a recycled
        // view may carry settings from another message.
        holder.textView.setTextColor(Color.parseColor("#000000"));
        TextStyleUtils.applyTypeface(holder.textView, this.activity);
        TextStyleUtils.setViewTextSize(holder.textView, FontSettingsController.getMessagesTextSize());
        TextStyleUtils.setLineSpacing(holder.textView, this.textSize, true);

        // Final copy captured by the long-click listeners below. They pass this menu view onward
        // because its tag holds the MessageItem.
        final ImageView menuView = holder.menuImg;

        if (holder.menuImg != null && holder.menuImgLayout != null)
        {
            holder.menuImg.setTag(item);
            holder.menuImg.setBackground(null);
            holder.menuImg.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_message_menu"));

            holder.menuImgLayout.setTag(item);

            if (this.menuClickListener != null)
            {
                holder.menuImg.setOnClickListener(this.menuClickListener);
                holder.menuImgLayout.setOnClickListener(this.menuClickListener);

                // The menu button sits in a RelativeLayout, so its params are cast to
                // RelativeLayout.LayoutParams. With null params an error is logged and the margins
                // are left as they were.
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) holder.menuImgLayout.getLayoutParams();

                if (layoutParams == null)
                {
                    AppLogger.logError("MENUPARAMS", "params null!");
                }
                else if (item != null)
                {
                    // Outgoing messages use a 3.5dp right margin. Incoming messages use
                    // incomingPadding minus 6dp, plus 1dp when not hidden. The top margin is 1dp
                    // by default, 8.75dp for hidden outgoing and 11dp for hidden incoming. At
                    // density 2.0 a hidden incoming row gets 100 - 12 = 88px right and 22px top; a
                    // non-hidden one gets 90px right and 2px top.
                    int rightMargin;
                    float topMarginDp = 1.0f;

                    if (item.outgoing)
                    {
                        rightMargin = TextStyleUtils.dpToPx(3.5f, this.activity);
                        if (item.hidden)
                        {
                            topMarginDp = 8.75f;
                        }
                    }
                    else
                    {
                        rightMargin = this.incomingPadding;
                        int offset = TextStyleUtils.dpToPx(6.0f, this.activity);
                        rightMargin = rightMargin - offset;

                        if (item.hidden)
                        {
                            topMarginDp = 11.0f;
                        }
                        else
                        {
                            rightMargin = rightMargin + TextStyleUtils.dpToPx(1.0f, this.activity);
                        }
                    }

                    layoutParams.setMargins(
                            0,
                            TextStyleUtils.dpToPx(topMarginDp, this.activity),
                            rightMargin,
                            0);

                    holder.menuImgLayout.setLayoutParams(layoutParams);
                }
            }
        }

        if (holder.dummyMenuImg != null)
        {
            holder.dummyMenuImg.setTag(item);
        }

        // Long-pressing the bubble hands the menu ImageView, not the pressed view, to
        // itemLongClickListener, so the handler reads the message from the tag set on the menu
        // image. It returns false when either is missing.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (menuView != null && MessageListAdapter.this.itemLongClickListener != null)
                {
                    return MessageListAdapter.this.itemLongClickListener.onLongClick(menuView);
                }
                return false;
            }
        };

        holder.textLayout.setOnLongClickListener(longClickListener);

        // Any touch on the bubble clears the span highlights first. It returns false so the long
        // click and text handling still receive the event.
        holder.textLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent)
            {
                MessageListAdapter.this.clearSpanHighlights();
                return false;
            }
        });

        // The selection model decides between normal and search-highlight backgrounds.
        boolean isSearchItem = isInSelection(item);
        int backgroundResId = getBubbleBackground(item, isSearchItem);
        // The cast requires every background returned by getBubbleBackground to load as a
        // NinePatchDrawable.
        NinePatchDrawable bubbleDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(this.activity, backgroundResId);
        WebCompat.setBackgroundCompat(holder.textLayout, bubbleDrawable);

        // The nine-patch's content padding is subtracted so text fits inside the bubble art. For
        // example, at density 2.0 with maxTextWidth 950, padding 30 left and 20 right, and
        // dpOffset 14, maxTextWidth becomes 900, width 886, adjustedWidth 886 and imageWidth 872.
        // Without padding, width stays 950 while adjustedWidth is 936 and imageWidth 936.
        Rect padding = new Rect();
        int dpOffset = TextStyleUtils.dpToPx(7.0f, this.activity);
        int width;

        if (bubbleDrawable.getPadding(padding))
        {
            maxTextWidth = maxTextWidth - Math.abs(padding.left) - Math.abs(padding.right);
            width = maxTextWidth - dpOffset;
        }
        else
        {
            width = maxTextWidth;
        }

        // text width inside the bubble, and the base width for inline images
        int adjustedWidth = maxTextWidth - dpOffset;
        int imageWidth = width - dpOffset;

        // The item receives the computed text width through setPage before its text is measured
        // below.
        item.setPage(adjustedWidth);

        // The mark lookup is skipped entirely unless OnlineTable reports a pending value for this
        // message. In that case all mark flags keep their defaults.
        boolean hasMarkInfo = OnlineTable.hasPendingValue(123, item.topicId, item.messageId);
        boolean hasFav = false;
        boolean hasReminder = false;
        int markPos = 0;
        int reminderState = -1;

        // Any exception in the lookup is logged and leaves the defaults in place: no flag, no
        // reminder, markPos 0 and reminderState -1.
        try
        {
            MarkManager.MarkInfo markInfo = null;
            if (hasMarkInfo)
            {
                markInfo = MarkManager.getCorrespondingMark(
                        new MarkManager.MarkRecord(item.topicId, item.messageId, "msgs_with_user"));
            }

            // All four conditions must hold. When they do, the flag and reminder icons are both
            // shown.
            if (markInfo != null && markInfo.hasAlarm && markInfo.hasChildren && markInfo.cell != null)
            {
                hasFav = true;
                hasReminder = true;

                // markPos comes from Element.positions for the mark's cell. A missing entry keeps
                // 0, which selects the gray flag.
                Integer tmpPos = Element.positions.get(markInfo.cell);
                if (tmpPos != null)
                {
                    markPos = tmpPos;
                }

                // A positive counter is treated as a time in seconds and compared with the current
                // time. Due or past gives 1, future gives 0, and a missing or non-positive counter
                // gives -1. For example, counter 1000 with now 2000 gives 1.
                Integer counter = Element.counters.get(markInfo.cell);

                if (counter != null)
                {
                    int counterValue = counter;
                    if (counterValue > 0)
                    {
                        long now = System.currentTimeMillis() / 1000;
                        reminderState = (counterValue <= now) ? 1 : 0;
                    }
                    else
                    {
                        reminderState = -1;
                    }
                }
                else
                {
                    reminderState = -1;
                }

                // The notification state can raise reminderState but never lower it. So a pending
                // notification can turn an inactive (-1) or waiting (0) reminder into an animated
                // one.
                reminderState = Math.max(
                        reminderState,
                        MarkManager.hasMarkNotification(markInfo.cell.x, markInfo.cell.y));
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            AppLogger.logError("MLA", "markFavoriteInfo");
        }

        ImageView favImg = null;
        ImageView markImg = null;
        ImageView reminderImg = null;

        LinearLayout favLayout = null;
        LinearLayout markLayout = null;
        LinearLayout reminderLayout = null;

        FlowLayout activeDummy = null;

        // Icons go into the strip opposite the bubble, matching the dummy layout shown earlier.
        // The favorite slot is filled whenever mark info exists; the flag and reminder slots only
        // when the lookup succeeded.
        if (hasMarkInfo)
        {
            if (item.outgoing)
            {
                activeDummy = holder.dummyLeftLayout;

                if (hasFav)
                {
                    markImg = holder.markFlagLeftImg;
                    markLayout = holder.markFlagLeftLayout;
                }
                if (hasReminder)
                {
                    reminderImg = holder.reminderLeftImg;
                    reminderLayout = holder.reminderLeftLayout;
                }
                favImg = holder.favLeftImg;
                favLayout = holder.favLeftLayout;
            }
            else
            {
                activeDummy = holder.dummyRightLayout;

                if (hasFav)
                {
                    markImg = holder.markFlagRightImg;
                    markLayout = holder.markFlagRightLayout;
                }
                if (hasReminder)
                {
                    reminderImg = holder.reminderRightImg;
                    reminderLayout = holder.reminderRightLayout;
                }
                favImg = holder.favRightImg;
                favLayout = holder.favRightLayout;
            }

            // The active strip may wrap to at most 3 lines of icons.
            if (activeDummy != null)
            {
                activeDummy.setMaxLinesCount(3);
            }
        }

        // Any strip that is not the active one is hidden. With no mark info activeDummy is null,
        // so both strips are hidden.
        if (!holder.dummyRightLayout.equals(activeDummy))
        {
            holder.dummyRightLayout.setVisibility(View.GONE);
        }

        if (!holder.dummyLeftLayout.equals(activeDummy))
        {
            holder.dummyLeftLayout.setVisibility(View.GONE);
        }

        // Each reminder image that is not the active one is registered with the animator with
        // false and has its rotation reset to zero. This keeps a recycled row from showing a
        // rotation left over from another message.
        if (!holder.reminderLeftImg.equals(reminderImg))
        {
            IconAnimator.registerTarget(
                    111,
                    holder.reminderLeftImg,
                    false,
                    "user_msgs_fav_reminder",
                    this.activity);

            holder.reminderLeftImg.setPivotX(0.0f);
            holder.reminderLeftImg.setPivotY(0.0f);
            holder.reminderLeftImg.setRotation(0.0f);
        }

        if (!holder.reminderRightImg.equals(reminderImg))
        {
            IconAnimator.registerTarget(
                    111,
                    holder.reminderRightImg,
                    false,
                    "user_msgs_fav_reminder",
                    this.activity);

            holder.reminderRightImg.setPivotX(0.0f);
            holder.reminderRightImg.setPivotY(0.0f);
            holder.reminderRightImg.setRotation(0.0f);
        }

        // The active strip is shown on the bg_mark_params nine-patch background.
        if (activeDummy != null)
        {
            activeDummy.setVisibility(View.VISIBLE);
            WebCompat.setBackgroundCompat(
                    activeDummy,
                    (NinePatchDrawable) DrawableUtils.getDrawable(this.activity, R.mipmap.bg_mark_params));
        }

        TextStyleUtils.dpToPx(5.0f, this.activity);

        // Positions 1 to 5 select blue, black, yellow, red and green flag icons; any other value,
        // including 0, selects gray. For example, markPos 4 gives vmg_atton_red at scale 4.
        if (markLayout != null && markImg != null)
        {
            String markIconName;
            switch (markPos)
            {
                case 1:
                    markIconName = "vmg_atton_blue";
                    break;
                case 2:
                    markIconName = "vmg_atton_black";
                    break;
                case 3:
                    markIconName = "vmg_atton_yellow";
                    break;
                case 4:
                    markIconName = "vmg_atton_red";
                    break;
                case 5:
                    markIconName = "vmg_atton_green";
                    break;
                default:
                    markIconName = "vmg_atton_gray";
                    break;
            }

            // newDrawable().mutate() gives this row its own drawable instance, so changes to it do
            // not reach other views that share the cached drawable.
            markImg.setImageDrawable(
                    DrawableUtils.getDrawable(
                            String.format(
                                    "$user_image;@drawable;vmg_empty_scale=%sf;%s",
                                    "4",
                                    markIconName))
                            .getConstantState()
                            .newDrawable()
                            .mutate());

            WebCompat.setBackgroundCompat(markImg, null);
            markImg.setVisibility(View.VISIBLE);
            markImg.setTag(item);
            // Flag taps go to attachmentClickListener, which reads the message from the tag.
            markImg.setOnClickListener(this.attachmentClickListener);

            markLayout.setVisibility(View.VISIBLE);
            markLayout.setTag(item);
            markLayout.setOnClickListener(this.attachmentClickListener);
        }

        if (reminderLayout != null && reminderImg != null)
        {
            reminderLayout.setTag(item);
            reminderImg.setTag(item);

            // reminderState 1 shows the active alarm and animates it, 0 shows the active alarm
            // still, and -1 shows the inactive alarm still.
            boolean global = reminderState > 0;

            reminderImg.setImageDrawable(
                    DrawableUtils.getDrawable(
                            String.format("$user_image;@drawable;vmg_empty_scale=%sf;%s", "4",
                                    reminderState >= 0 ? "vmg_alarm" : "vmg_alarm_inactive"))
                            .getConstantState()
                            .newDrawable()
                            .mutate());

            WebCompat.setBackgroundCompat(reminderImg, null);

            if (global)
            {
                IconAnimator.registerTarget(
                        111,
                        reminderImg,
                        true,
                        "user_msgs_fav_reminder",
                        this.activity);
            }
            else
            {
                IconAnimator.registerTarget(
                        111,
                        reminderImg,
                        false,
                        "user_msgs_fav_reminder",
                        this.activity);

                reminderImg.setPivotX(0.0f);
                reminderImg.setPivotY(0.0f);
                reminderImg.setRotation(0.0f);
            }

            reminderImg.setVisibility(View.VISIBLE);
            reminderImg.setOnClickListener(this.reminderClickListener);

            reminderLayout.setVisibility(View.VISIBLE);
            reminderLayout.setOnClickListener(this.reminderClickListener);
        }

        // The favorite icon is shown whenever mark info exists, and its taps go to
        // statusClickListener.
        if (favLayout != null && favImg != null)
        {
            favImg.setVisibility(View.VISIBLE);
            favLayout.setVisibility(View.VISIBLE);

            WebCompat.setBackgroundCompat(favImg, null);

            favImg.setTag(item);
            favImg.setOnClickListener(this.statusClickListener);

            favLayout.setTag(item);
            favLayout.setOnClickListener(this.statusClickListener);
        }

        holder.attachmentsPanel.setPAD_V(TextStyleUtils.dpToPx(2.0f, this.activity));

        if (holder.attachmentsLayout != null && holder.attachmentsPanel != null)
        {
            final RelativeLayout attachLayout = holder.attachmentsLayout;
            final FixedLineNumberLayout attachPanel = holder.attachmentsPanel;
            final MessageItem itemRef = item;

            // The listener is replaced on every bind, so it always refers to this bind's item.
            // Each time the panel is measured it re-applies the container width from item.width
            // and item.attachmentsWidth, the latter being set further down in this call.
            holder.attachmentsPanel.setMeasuredListener(new FixedLineNumberLayout.MeasuredListener()
            {
                @Override
                public void onMeasured(View v)
                {
                    if (v != null && v == attachPanel)
                    {
                        MessageListAdapter.this.applyAttachmentsWidth(
                                attachLayout,
                                attachPanel,
                                itemRef.width,
                                itemRef.attachmentsWidth);
                    }
                }
            });
        }

        // Cached spans and quote fields are used when present. When renderedText is cached the
        // whole parsing block is skipped, and the quote values come straight from the item.
        SpannableStringBuilder renderedText = item.renderedText;
        SpannableStringBuilder renderedQuote = item.renderedQuote;
        Element quoteSender = item.quoteSender;
        IntPair quoteKey = item.quoteKey;
        int quoteTime = item.quoteTime;

        if (renderedText == null)
        {
            String text = item.text;
            HashSet<String> newImageIds = new HashSet<>();
            ArrayList<String> imageUrls = new ArrayList<>();

            // Messages in error state get a small, coloured, styled notice line in front of their
            // text before parsing.
            if (item.isError())
            {
                text = "[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n" + text;
            }

            // Only the first "[quote " block is taken. Its params run up to the first "]" after
            // it, and the body up to "[/quote]". The offsets 7 and 8 are the lengths of "[quote "
            // and "[/quote]". For example, "hi [quote msgid=A;date=B]body[/quote] ok" yields
            // params "msgid=A;date=B", body "body", and remaining text "hi  ok".
            if (renderedQuote == null)
            {
                int quoteBeginToken = text.indexOf("[quote ");

                if (quoteBeginToken >= 0)
                {
                    int quoteEndToken = text.indexOf("[/quote]", quoteBeginToken);
                    if (quoteEndToken > 0)
                    {
                        int quoteParamsEndToken = text.indexOf("]", quoteBeginToken);
                        // The params must close before the quote end. Otherwise the text is left
                        // as is and no quote is shown.
                        if (quoteParamsEndToken < quoteEndToken)
                        {
                            String quoteBody = text.substring(quoteParamsEndToken + 1, quoteEndToken);
                            String quoteParams = text.substring(quoteBeginToken + 7, quoteParamsEndToken);
                            text = text.substring(0, quoteBeginToken) + text.substring(quoteEndToken + 8);
                            quoteParams = StringUtils.unescapeAttr(quoteParams);

                            // Params are ';'-separated. msgid is kept only when both parts are
                            // non-negative. sender needs a positive first part and is looked up as
                            // (second, first) in the catalog. date falls back to -1 when
                            // unparseable, and unknown keys are ignored.
                            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(quoteParams);
                            while (!tokenizer.isFinished())
                            {
                                String param = tokenizer.nextToken(";");
                                if (param.length() > 0)
                                {
                                    if (param.startsWith("msgid="))
                                    {
                                        IntPair msgIds = StringUtils.parseIntPair(param.replace("msgid=", ""));
                                        if (msgIds.x >= 0 && msgIds.y >= 0)
                                        {
                                            quoteKey = msgIds;
                                        }
                                    }
                                    else if (param.startsWith("sender="))
                                    {
                                        IntPair senderIds = StringUtils.parseIntPair(param.replace("sender=", ""));
                                        if (senderIds.x > 0 && senderIds.y >= 0)
                                        {
                                            quoteSender = Catalog.getElement(senderIds.y, senderIds.x);
                                        }
                                    }
                                    else if (param.startsWith("date="))
                                    {
                                        quoteTime = StringUtils.parseDateValue(param.replace("date=", ""), -1);
                                    }
                                }
                            }

                            // A quoted message that carried files has its files_json block
                            // replaced by an italic label, singular for one file and plural
                            // otherwise. A line break is kept before it when text precedes the
                            // block.
                            if (quoteBody.endsWith("[/files_json]"))
                            {
                                int filesJsonBeginToken = quoteBody.lastIndexOf("[files_json]");
                                if (filesJsonBeginToken >= 0)
                                {
                                    String bodyText = quoteBody.substring(0, filesJsonBeginToken);
                                    if (filesJsonBeginToken > 0)
                                    {
                                        bodyText = bodyText + "\r\n";
                                    }
                                    filesJsonBeginToken += "[files_json]".length();
                                    int filesJsonEndToken = quoteBody.length() - "[/files_json]".length();
                                    String filesJsonStr = quoteBody.substring(filesJsonBeginToken, filesJsonEndToken).trim();
                                    JSONObject json = JsonUtils.parseJsonObject(filesJsonStr);

                                    boolean hasFiles = false;
                                    if (json != null)
                                    {
                                        JSONArray filesArray = JsonUtils.optJsonArray(json, "files", null);
                                        if (filesArray != null && filesArray.length() > 0)
                                        {
                                            hasFiles = true;
                                        }
                                        if (hasFiles)
                                        {
                                            bodyText = bodyText + (filesArray.length() == 1 ? "[i]Файл[/i]" : "[i]Файлы[/i]");
                                        }
                                    }

                                    quoteBody = bodyText;
                                }
                            }

                            // The quote is parsed with the quote view's own size and paint, and
                            // half the inline image width as both image limits. It gets no URL
                            // list and no resource URL.
                            float textSize = holder.quoteTextValue.getTextSize();
                            int quoteWidth = imageWidth / 2;
                            CharSequence quoteText = StringUtils.parseBbcode(
                                    quoteBody,
                                    textSize,
                                    newImageIds,
                                    quoteWidth,
                                    quoteWidth,
                                    null,
                                    null,
                                    -1,
                                    holder.quoteTextValue.getPaint(),
                                    true);

                            if (quoteText instanceof SpannableStringBuilder)
                            {
                                renderedQuote = (SpannableStringBuilder) quoteText;
                            }
                            else
                            {
                                renderedQuote = new SpannableStringBuilder(quoteText);
                            }

                            // If parsing reported image ids, none of the quote fields are cached,
                            // so the next bind parses the quote again. Otherwise the spans, time,
                            // sender and key are stored on the item for later binds.
                            if (newImageIds.size() > 0)
                            {
                                item.renderedQuote = null;
                                item.quoteTime = -1;
                                item.quoteSender = null;
                                item.quoteKey = null;
                            }
                            else
                            {
                                item.renderedQuote = renderedQuote;
                                item.quoteTime = quoteTime;
                                item.quoteSender = quoteSender;
                                item.quoteKey = quoteKey;
                            }
                        }
                    }
                }
            }
            else
            {
                // The cached quote is shown on its own, so its block is still cut out of the text.
                int quoteBeginToken = text.indexOf("[quote ");
                // Same cut as above: only when a closing tag follows and the params close before
                // it.
                int quoteEndToken = quoteBeginToken >= 0 ? text.indexOf("[/quote]", quoteBeginToken) : -1;
                if (quoteEndToken > 0 && text.indexOf("]", quoteBeginToken) < quoteEndToken)
                {
                    text = text.substring(0, quoteBeginToken) + text.substring(quoteEndToken + 8);
                }
            }

            // Attachments come only from a [files_json] block at the very end of the text. The
            // last opening tag is used. Each entry needs a file URL or info URL and a non-empty
            // name. Any exception while reading stops the loop and keeps the attachments built so
            // far.
            ArrayList<MessageItem.Attachment> attachments = null;
            if (text.endsWith("[/files_json]"))
            {
                int filesJsonBeginToken = text.lastIndexOf("[files_json]");
                if (filesJsonBeginToken >= 0)
                {
                    int filesJsonEndToken = text.length() - "[/files_json]".length();
                    String filesJsonStr = text.substring(filesJsonBeginToken + "[files_json]".length(), filesJsonEndToken).trim();
                    JSONObject json = JsonUtils.parseJsonObject(filesJsonStr);

                    JSONArray filesArray = null;
                    if (json != null)
                    {
                        filesArray = JsonUtils.optJsonArray(json, "files", null);
                    }
                    if (filesArray != null)
                    {
                        try
                        {
                            for (int i = 0; i < filesArray.length(); i++)
                            {
                                JSONObject object = filesArray.getJSONObject(i);
                                if (object != null)
                                {
                                    JsonUtils.optString(object, "file_ext", "");
                                    int fileSize = JsonUtils.optInt(object, "file_size", 0);
                                    String fileUrl = JsonUtils.optString(object, "file_url", "");
                                    String fileIUrl = JsonUtils.optString(object, "file_info_url", "");
                                    String fileName = JsonUtils.optString(object, "file_name", "");
                                    JsonUtils.optString(object, "file_delete", "");

                                    if (fileUrl.length() > 0 || fileIUrl.length() > 0)
                                    {
                                        if (fileName.length() > 0)
                                        {
                                            MessageItem.Attachment attachment = new MessageItem.Attachment();
                                            attachment.fileName = fileName;
                                            attachment.fileUrl = fileUrl;
                                            attachment.infoUrl = fileIUrl;
                                            attachment.fileSize = fileSize;

                                            if (attachments == null)
                                            {
                                                attachments = new ArrayList<>();
                                            }
                                            attachments.add(attachment);
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                    }

                    // A block at index 0 means the message is only files, so the body is hidden
                    // and the text emptied. Otherwise the text before the block is kept, e.g.
                    // "see[files_json]{...}[/files_json]" leaves "see". bodyHidden is only set
                    // when such a block is found.
                    if (filesJsonBeginToken == 0)
                    {
                        item.bodyHidden = true;
                        text = "";
                    }
                    else if (filesJsonBeginToken > 0)
                    {
                        item.bodyHidden = false;
                        text = String.format("%s", text.substring(0, filesJsonBeginToken));
                    }
                }
            }

            // The message body is parsed with the main text view's size and paint and half the
            // inline image width as both limits, e.g. 872 gives 436. It also collects image URLs
            // and uses a resource URL built from the topic and message ids.
            String resourceUrl = ResourceUrls.buildResourceUrl(null, item.topicId, item.messageId);
            float textSize = holder.textView.getTextSize();
            int minWidth = imageWidth / 2;
            CharSequence renderedText2 = StringUtils.parseBbcode(
                    text,
                    textSize,
                    newImageIds,
                    minWidth,
                    minWidth,
                    imageUrls,
                    resourceUrl,
                    -1,
                    holder.textView.getPaint(),
                    true);

            if (renderedText2 instanceof SpannableStringBuilder)
            {
                renderedText = (SpannableStringBuilder) renderedText2;
            }
            else
            {
                renderedText = new SpannableStringBuilder(renderedText2);
            }

            // The item's URL list and attachments are replaced only when the new ones are
            // non-empty; otherwise the previous values stay. hasImages, the stored URL string and
            // imageCount always follow this parse.
            item.hasImages = imageUrls.size() > 0;

            if (imageUrls.size() > 0)
            {
                item.imageUrls = new ArrayList<>();
                item.imageUrls.addAll(imageUrls);
            }

            if (attachments != null && attachments.size() > 0)
            {
                item.attachments = new ArrayList<>();
                item.attachments.addAll(attachments);
            }

            storeImageUrls(item, imageUrls);

            item.imageCount = newImageIds.size();

            // The same caching rule as for the quote applies: the spans are kept only when parsing
            // reported no image ids, so text with images is re-parsed on later binds.
            if (newImageIds.size() > 0)
            {
                item.renderedText = null;
            }
            else
            {
                item.renderedText = renderedText;
            }

            this.pendingImageIds.addAll(newImageIds);
        }

        // An empty parsed quote counts as no quote, and the quote block is hidden.
        boolean hasQuote = renderedQuote != null && renderedQuote.length() > 0;

        if (holder.quoteLayout != null)
        {
            if (hasQuote)
            {
                // The quote text and date use 90% of the configured message sizes, e.g. 16 becomes
                // 14.4.
                float scale = 0.9f;
                float textSizeValue = FontSettingsController.getMessagesTextSize() * scale;
                float dateSizeValue = FontSettingsController.getMessagesDateSize() * scale;

                int textColor = ForumMsgItem.colorBlack;
                int linkColor = Color.parseColor("#002880");

                if (holder.quoteTextValue != null)
                {
                    TextStyleUtils.applyTypeface(holder.quoteTextValue, null);
                    TextStyleUtils.setViewTextSize(holder.quoteTextValue, textSizeValue);

                    holder.quoteTextValue.setLinkTextColor(linkColor);
                    holder.quoteTextValue.setTextColor(textColor);
                    holder.quoteTextValue.setText(renderedQuote);
                }

                // The sender line is filled only when the sender element is known. Its taps, and
                // taps on the top line, go to replyClickListener with the quote tag. Without that
                // listener, the tags and listeners are cleared so recycled views do not keep stale
                // ones.
                if (holder.quoteSenderName != null && quoteSender != null)
                {
                    TextStyleUtils.applyTypeface(holder.quoteSenderName, null);
                    holder.quoteSenderName.setTypeface(holder.quoteSenderName.getTypeface(), Typeface.BOLD);

                    TextStyleUtils.setViewTextSize(holder.quoteSenderName, textSizeValue);

                    SessionManager.setUserFlags(quoteSender);
                    holder.quoteSenderName.setText(quoteSender.getTitle());
                    holder.quoteSenderName.setTextColor(textColor);

                    if (this.replyClickListener != null)
                    {
                        if (holder.quoteTopLine != null)
                        {
                            holder.quoteTopLine.setTag(quoteTag(quoteKey, quoteTime));
                            holder.quoteTopLine.setOnClickListener(this.replyClickListener);
                        }

                        holder.quoteSenderName.setTag(quoteTag(quoteKey, quoteTime));
                        holder.quoteSenderName.setOnClickListener(this.replyClickListener);
                    }
                    else
                    {
                        if (holder.quoteTopLine != null)
                        {
                            holder.quoteTopLine.setTag(null);
                            holder.quoteTopLine.setOnClickListener(null);
                        }

                        holder.quoteSenderName.setTag(null);
                        holder.quoteSenderName.setOnClickListener(null);
                    }
                }

                // The time shows only for a positive quote time and is formatted with the item's
                // textId. It is clickable only when a sender is known.
                if (holder.quoteTimeValue != null && quoteTime > 0)
                {
                    TextStyleUtils.applyTypeface(holder.quoteTimeValue, null);
                    TextStyleUtils.setViewTextSize(holder.quoteTimeValue, dateSizeValue);

                    holder.quoteTimeValue.setTextColor(textColor);

                    String dateText = StringUtils.formatTime(item.textId, quoteTime);
                    holder.quoteTimeValue.setText(dateText);

                    if (quoteSender != null)
                    {
                        holder.quoteTimeValue.setTag(quoteTag(quoteKey, quoteTime));
                        holder.quoteTimeValue.setOnClickListener(this.replyClickListener);
                    }
                    else
                    {
                        holder.quoteTimeValue.setTag(null);
                        holder.quoteTimeValue.setOnClickListener(null);
                    }
                }
            }

            // The whole quote block and its text carry the quote tag and reply listener when a
            // quote exists. Both are cleared otherwise.
            if (hasQuote)
            {
                holder.quoteLayout.setTag(quoteTag(quoteKey, quoteTime));

                if (holder.quoteTextValue != null)
                {
                    holder.quoteTextValue.setTag(quoteTag(quoteKey, quoteTime));
                }
            }
            else
            {
                if (holder.quoteTextValue != null)
                {
                    holder.quoteTextValue.setTag(null);
                }
                holder.quoteLayout.setTag(null);
            }

            if (hasQuote)
            {
                holder.quoteLayout.setOnClickListener(this.replyClickListener);

                if (holder.quoteTextValue != null)
                {
                    holder.quoteTextValue.setOnClickListener(this.replyClickListener);
                }
            }
            else
            {
                holder.quoteLayout.setOnClickListener(null);

                if (holder.quoteTextValue != null)
                {
                    holder.quoteTextValue.setOnClickListener(null);
                }
            }

            holder.quoteLayout.setVisibility(hasQuote ? View.VISIBLE : View.GONE);
        }

        holder.textView.setText(renderedText);
        TextStyleUtils.makeFocusable(holder.textView);

        // The postfix is the date with two leading spaces, plus one trailing space when a status
        // icon will follow.
        String date = "  " + item.getDateText(false);
        boolean useIcon = needsStatusIcon(item);
        Drawable status = null;
        Drawable sending = null;
        boolean wantsAnimation = false;

        if (useIcon)
        {
            date = date + " ";
        }

        SpannableStringBuilder postfix = new SpannableStringBuilder(date);
        int postfixSize = (int) TextStyleUtils.toPx(FontSettingsController.getMessagesDateSize(), this.activity);
        // Flag 34 is Spanned.SPAN_EXCLUSIVE_INCLUSIVE, so the date size also covers text appended
        // at the end.
        postfix.setSpan(
                new AbsoluteSizeSpan(postfixSize),
                0,
                date.length(),
                34);

        if (useIcon)
        {
            if (this.iconWidth < 0)
            {
                this.iconWidth = (int) DrawableUtils.getIconSize(0.2f, true);
            }
            if (this.iconHeight < 0)
            {
                this.iconHeight = (int) DrawableUtils.getIconSize(0.2f, false);
            }

            // The status icon is a mutated copy sized to the cached icon dimensions. A missing
            // drawable leaves status null.
            Drawable icon = DrawableUtils.getDrawable(item.getIconName());
            if (icon != null)
            {
                status = icon.getConstantState().newDrawable().mutate();
                status.setBounds(0, 0, this.iconWidth, this.iconHeight);
            }

            // The animated "sending" drawable is used when the message is readable, or has a
            // negative state without an error. Only then is wantsAnimation true; hidden-icon
            // messages never animate.
            if (!item.isHiddenIcon())
            {
                boolean ready = item.isReadable();

                if (ready || item.state < 0 && !item.isError())
                {
                    sending = DrawableUtils.getDrawable("@drawable;vmg_status_message_sending");
                    if (sending != null)
                    {
                        sending = sending.getConstantState().newDrawable().mutate();
                        sending.setBounds(0, 0, this.iconWidth, this.iconHeight);
                    }
                    ready = true;
                }

                wantsAnimation = ready;
            }
        }

        boolean isExpanded = item.expanded;
        int lineCount = item.lineCount;

        boolean hasImages = item.imageUrls != null && item.imageUrls.size() > 0;
        boolean hasFiles = item.bodyHidden || item.attachments != null && item.attachments.size() > 0;

        boolean wantsMore = false;

        // The line count is computed once per item at adjustedWidth and cached; -1 means not yet
        // computed. Single-line plain text also caches its pixel width. Text with images or files
        // stores -1 there instead. Messages of 15 or more lines get a "more" button unless already
        // expanded.
        if (!isExpanded)
        {
            if (lineCount < 0)
            {
                lineCount = TextStyleUtils.getWrappedLineCount(renderedText, holder.textView.getPaint(), adjustedWidth);
                item.lineCount = lineCount;

                if (lineCount == 1)
                {
                    if (hasImages || hasFiles)
                    {
                        item.singleLineWidth = -1;
                    }
                    else
                    {
                        item.singleLineWidth = TextStyleUtils.measureTextWidth(renderedText, holder.textView.getPaint());
                    }
                }
            }

            wantsMore = lineCount >= 15;
        }

        // A single line whose width plus 5dp still fits widens the right padding by 5dp. For
        // example, at density 2.0 with singleLineWidth 300 and adjustedWidth 886, 310 fits, so
        // dpOffset grows from 14 to 24.
        if (lineCount == 1 && item.singleLineWidth > 0)
        {
            int delta = TextStyleUtils.dpToPx(5.0f, this.activity);
            int withSmall = item.singleLineWidth + delta;

            if (withSmall <= adjustedWidth)
            {
                dpOffset += delta;
            }
        }

        LinearLayout contentLayout = holder.contentLayout;
        if (contentLayout != null)
        {
            contentLayout.setPadding(0, 0, dpOffset, 0);
        }

        // A collapsed item never shows the "more" button, even when long.
        if (item.collapsed)
        {
            wantsMore = false;
        }

        // With "more" shown, text is clipped to 10 lines. Otherwise all limits are lifted, since a
        // recycled view may have been clipped before.
        if (wantsMore)
        {
            holder.textView.setMinLines(1);
            holder.textView.setMaxLines(10);
        }
        else
        {
            holder.textView.setMinLines(0);
            holder.textView.setMaxLines(Integer.MAX_VALUE);
        }

        int iconSize = 0;

        if (holder.moreLayout != null)
        {
            holder.moreLayout.setVisibility(wantsMore ? View.VISIBLE : View.GONE);

            if (holder.moreImg != null && wantsMore)
            {
                int margin = TextStyleUtils.dpToPx(2.0f, this.activity);

                // The negative top margin makes the "more" strip overlap the text bottom by its
                // own height. The height plus 2dp is passed to the text view as the room to leave
                // for the button.
                if (quoteHeaderHeight < 0)
                {
                    holder.moreImg.measure(-2, -2);
                    quoteHeaderHeight = holder.moreImg.getMeasuredHeight();
                }

                LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                moreParams.setMargins(0, -quoteHeaderHeight, 0, 0);
                holder.moreLayout.setLayoutParams(moreParams);
                holder.moreLayout.setPadding(
                        holder.moreLayout.getPaddingLeft(),
                        margin,
                        holder.moreLayout.getPaddingRight(),
                        holder.moreLayout.getPaddingBottom());

                iconSize = quoteHeaderHeight + margin;
            }

            final TextViewWithPostfix postfixView = holder.textView;

            final MessageItem clickedItem = item;

            // Expanding lifts the line limits and clears the button size inside a batch, then
            // hides the button and marks the item expanded and not collapsed. Finally it posts an
            // event carrying this adapter's chatId.
            holder.moreLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (v != null)
                    {
                        if (postfixView != null)
                        {
                            postfixView.setMinLines(0);
                            postfixView.setMaxLines(Integer.MAX_VALUE);

                            postfixView.beginBatch();
                            postfixView.setMoreBtnSize(-1);
                            postfixView.endBatch();

                            postfixView.requestLayout();
                        }
                        v.setVisibility(View.GONE);

                        clickedItem.expanded = true;
                        clickedItem.collapsed = false;

                        EventBus.post(
                                142,
                                2,
                                MessageListAdapter.this.chatId,
                                null);
                    }
                }
            });
        }

        // Despite the name, this is true when the message has no files. In that case the date and
        // status are drawn as a postfix inside the text. Messages with files clear the postfix and
        // show the same content in the attachment time/status line instead.
        boolean isEmptyText = !hasFiles;

        holder.textView.setSelected(false);
        holder.textView.setVisibility(item.bodyHidden ? View.GONE : View.VISIBLE);

        // Width, item, button size and postfix are set between beginBatch and endBatch so they are
        // applied together.
        holder.textView.beginBatch();

        holder.textView.setMaxAvailableWidth(adjustedWidth);
        holder.textView.setCorrespondingMsgItem(item);
        holder.textView.setMoreBtnSize(iconSize);

        if (isEmptyText)
        {
            holder.textView.setPostfixTextSize(postfixSize);
            holder.textView.setPostfixTextColor("#ACB5DD");
            holder.textView.setPostfixText(postfix);
            holder.textView.setPostfixDrawable(status, this.iconWidth, this.iconHeight, sending, wantsAnimation);
        }
        else
        {
            holder.textView.clearPostfix();
        }

        holder.textView.endBatch();

        if (holder.textView.getLayout() != null)
        {
            AppLogger.logError("FIRSTLINE", "lay not null");
        }

        holder.textView.setLinksClickable(true);
        // Any link selection from an earlier press is reset before the new press handler is
        // installed.
        clearSelection();

        final View.OnLongClickListener longClick = longClickListener;
        // Press handler: it converts the touch point to a text offset by removing the view's total
        // padding, adding its scroll, then asking the layout for the line at that y and the offset
        // at that x. URL spans at that offset decide between link handling and a plain long-press.
        holder.textView.setMovementMethod(LongPressMovementMethod.createWithListener(
                this.activity,
                new LongPressMovementMethod.PressListener()
                {
                    @Override
                    public void onPressEvent(LongPressMovementMethod.PressState pressState, boolean isLongTap)
                    {
                        if (pressState != null)
                        {
                            float rawX = pressState.rawX;
                            float rawY = pressState.rawY;
                            Rect bounds = new Rect();
                            pressState.view.getGlobalVisibleRect(bounds);

                            int rawXInt = (int) rawX;
                            int rawYInt = (int) rawY;

                            float localX = pressState.localX;

                            int localXInt = (int) localX - pressState.view.getTotalPaddingLeft();
                            int localYInt = (int) pressState.localY - pressState.view.getTotalPaddingTop();

                            float rawXNew = localX - pressState.view.getTotalPaddingLeft() * 1.0f;

                            localXInt = localXInt + pressState.view.getScrollX();
                            localYInt = localYInt + pressState.view.getScrollY();

                            rawXNew = rawXNew + pressState.view.getScrollX() * 1.0f;

                            Layout textLayout = pressState.view.getLayout();

                            int line = textLayout.getLineForVertical(localYInt);
                            int offset = textLayout.getOffsetForHorizontal(line, rawXNew);

                            URLSpan[] urlSpans = pressState.text.getSpans(offset, offset, URLSpan.class);
                            URLSpan selectedSpan = null;

                            // With no link under the press, any earlier selection is reset. A long
                            // tap then opens the message menu, passing null because the forwarding
                            // listener ignores its argument.
                            if (urlSpans.length == 0)
                            {
                                if (MessageListAdapter.this.selection != null && MessageListAdapter.this.selection.text != null)
                                {
                                    Selection.setSelection(MessageListAdapter.this.selection.text, 0, 0);
                                    MessageListAdapter.this.selection.text = null;
                                }

                                if (isLongTap && longClick != null)
                                {
                                    longClick.onLongClick(null);
                                }
                            }
                            else
                            {
                                // with several links at the offset, pick the one under the touch x
                                boolean severalLinks = urlSpans.length > 1;
                                for (URLSpan span : urlSpans)
                                {
                                    int spanStart = pressState.text.getSpanStart(span);
                                    // Only spans that contain the offset qualify. When several do,
                                    // the touch x must lie in the span's horizontal pixel range.
                                    // If the end position is 0 or left of the start, as when a
                                    // span wraps, any x right of the start counts.
                                    if (spanStart <= offset)
                                    {
                                        int spanEnd = pressState.text.getSpanEnd(span);
                                        if (spanEnd < offset)
                                            continue;

                                        boolean linkFounded = true;
                                        if (severalLinks)
                                        {
                                            double primaryHorizontalStart = textLayout.getPrimaryHorizontal(spanStart);
                                            double primaryHorizontalEnd = textLayout.getPrimaryHorizontal(spanEnd);
                                            if (primaryHorizontalEnd > 0 && primaryHorizontalEnd >= primaryHorizontalStart)
                                                linkFounded = localXInt >= primaryHorizontalStart && localXInt < primaryHorizontalEnd;
                                            else
                                                linkFounded = localXInt >= primaryHorizontalStart;
                                        }

                                        if (linkFounded)
                                        {
                                            selectedSpan = span;
                                            break;
                                        }
                                    }
                                }

                                String url = null;
                                if (selectedSpan != null)
                                {
                                    url = selectedSpan.getURL();
                                    if (url != null)
                                    {
                                        // URLs that start with the app prefix or are the app's own
                                        // pass unchanged. All others go through
                                        // DbHelper.rewriteRealtyUrl first.
                                        if (!url.startsWith("TalvovanAppUrlPrefix") && !UrlRoutes.isOwnUrl(url))
                                        {
                                            url = DbHelper.rewriteRealtyUrl(url);
                                        }
                                    }
                                }

                                if (MessageListAdapter.this.selection != null && MessageListAdapter.this.selection.text != null)
                                {
                                    Selection.setSelection(MessageListAdapter.this.selection.text, 0, 0);
                                    MessageListAdapter.this.selection.text = null;
                                }

                                // A short tap opens the URL, which is null when no span matched. A
                                // long tap selects the last span found at the offset, remembers
                                // the text so the selection can be reset later, and hands the URL
                                // to LinkClickHandler.handleClick.
                                if (!isLongTap)
                                {
                                    LinkClickHandler.openUrl(
                                            url,
                                            MessageListAdapter.this.activity,
                                            pressState.view,
                                            rawXInt, rawYInt,
                                            false);
                                }
                                else
                                {
                                    int spanStart = pressState.text.getSpanStart(urlSpans[urlSpans.length - 1]);
                                    int spanEnd = pressState.text.getSpanEnd(urlSpans[urlSpans.length - 1]);
                                    Selection.setSelection(pressState.text, spanStart, spanEnd);
                                    MessageListAdapter.this.selection.text = pressState.text;

                                    LinkClickHandler.handleClick(
                                            url,
                                            MessageListAdapter.this.activity,
                                            pressState.view,
                                            rawXInt, rawYInt);
                                }
                            }
                        }
                    }
                }));

        holder.textView.setFocusable(true);
        holder.textView.setLinkTextColor(Color.parseColor("#002880"));

        // Flagged messages show a separate date header with the long date text. The header layout
        // is hidden for all others below.
        if (item.flagged)
        {
            String dateText = item.getDateText(true);
            TextStyleUtils.applyTypeface(holder.dateView, this.activity);
            float textSize2 = FontSettingsController.getMessagesTextSize();
            TextStyleUtils.setViewTextSize(holder.dateView, textSize2);
            holder.dateView.setText(dateText);

            TextStyleUtils.setDefaultPadding(holder.dateView, this.activity);
            holder.dateView.setVisibility(View.VISIBLE);
        }

        // Messages with a visible status icon that are unread, readable now or inside the read
        // window get a light green row background. Every other row is reset to transparent.
        boolean datePostfix = false;
        if (!item.isHiddenIcon() && (item.isUnreadState() || item.isReadableNow() || item.isInReadWindow()))
        {
            datePostfix = true;
        }

        holder.dateLayout.setVisibility(item.flagged ? View.VISIBLE : View.GONE);

        if (datePostfix)
        {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
        }
        else
        {
            holder.mainLayout.setBackgroundColor(0);
        }

        if (holder.infoBgLayout != null)
            holder.infoBgLayout.setBackgroundColor(0);

        int maxWidth = 0;

        // When item.isLocked() the author header is shown with avatar, name and initial date.
        // Tapping the avatar opens that contact's profile. Its measured width, capped by
        // item.width, becomes the starting maxWidth; otherwise maxWidth stays 0.
        if (holder.originalAuthorLayout != null && holder.originalAuthorImg != null && holder.originalAuthorName != null && holder.originalSendDate != null)
        {
            boolean hasOriginalAuthor = item.isLocked();
            holder.originalAuthorLayout.setVisibility(hasOriginalAuthor ? View.VISIBLE : View.GONE);

            if (hasOriginalAuthor)
            {
                SessionManager.setUserFlags(item.topic);
                Drawable avatar = AvatarUtils.getAvatar((Contact) item.topic, true);
                holder.originalAuthorImg.setImageDrawable(avatar);

                final MessageItem authorItem = item;
                holder.originalAuthorImg.setOnClickListener(new View.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick(View v)
                                                                {
                                                                    BaseActivity.openContactProfile(
                                                                            MessageListAdapter.this.activity,
                                                                            authorItem.topic);
                                                                }
                                                            }
                );

                TextStyleUtils.applyTypeface(holder.originalAuthorName, this.activity);
                float textSize3 = FontSettingsController.getContactsUserNameSize();
                TextStyleUtils.setViewTextSize(holder.originalAuthorName, textSize3);
                holder.originalAuthorName.setText(item.topic.getTitle());

                TextStyleUtils.applyTypeface(holder.originalSendDate, this.activity);
                float textSize4 = FontSettingsController.getMessagesDateSize();
                TextStyleUtils.setViewTextSize(holder.originalSendDate, textSize4);

                holder.originalSendDate.setText(StringUtils.formatDateTime(item.initialMsgDate, false, false));
                holder.originalAuthorLayout.measure(-2, -2);
                int measuredWidth = holder.originalAuthorLayout.getMeasuredWidth();
                maxWidth = applyLayoutWidth(holder.originalAuthorLayout, item.width, measuredWidth);
            }
        }

        clearAttachments(holder.attachmentsLayout, holder.attachmentsPanel);

        int lastWidth = 0;
        int maxWidth2 = -1;

        // Each attachment view is measured before it is added. The widest sets maxWidth2 and the
        // last sets lastWidth; both feed the time/status placement below.
        if (item.attachments != null && item.attachments.size() > 0)
        {
            int cnt = 0;

            for (int i = 0; i < item.attachments.size(); i++)
            {
                MessageItem.Attachment attachment = item.attachments.get(i);
                if (attachment != null)
                {
                    BaseActivity activity = MessageListAdapter.this.activity;
                    final ImageView finalMenuImg = menuView;
                    // Long-pressing an attachment performs a click on the row's menu image, which
                    // opens the same menu as the menu button.
                    View attach = createFileAttachmentView(activity, attachment, new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    if (finalMenuImg != null) {
                                        finalMenuImg.performClick();
                                        return true;
                                    }
                                    return false;
                                }
                            },
                            cnt > 0);

                    if (attach != null)
                    {
                        attach.measure(-2, -2);
                        lastWidth = attach.getMeasuredWidth();

                        if (lastWidth > maxWidth2)
                        {
                            maxWidth2 = lastWidth;
                        }

                        holder.attachmentsPanel.addView(attach);
                        cnt++;
                    }
                }
            }
            // The final width is the larger of the author header and the widest attachment. It is
            // stored on the item so the measured listener can re-apply it.
            if (maxWidth2 > maxWidth)
                maxWidth = maxWidth2;

            if (cnt > 0)
            {
                holder.attachmentsPanel.setVisibility(View.VISIBLE);
                applyAttachmentsWidth(holder.attachmentsLayout, holder.attachmentsPanel, adjustedWidth, maxWidth);
            }
        }

        item.attachmentsWidth = maxWidth;

        // The separate time/status line is shown only for messages with files, matching the
        // postfix choice above.
        holder.attachTimeStatusLayout.setVisibility(isEmptyText ? View.GONE : View.VISIBLE);

        if (!isEmptyText)
        {
            holder.attachTimeText.setTypeface(holder.textView.getTypeface());
            holder.attachTimeText.setText(postfix);
            holder.attachTimeText.setTextColor(Color.parseColor("#ACB5DD"));

            // The status image is hidden when there is neither a status icon nor an animated
            // sending drawable. Otherwise it is sized to the cached icon dimensions and shows the
            // animated sending drawable or the still status icon.
            if (status == null && (sending == null || !wantsAnimation))
            {
                holder.attachStatusImg.setVisibility(View.GONE);
            }
            else
            {
                DrawableUtils.setViewSize(holder.attachStatusImg, this.iconWidth, this.iconHeight);

                if (wantsAnimation)
                {
                    holder.attachStatusImg.setImageDrawable(sending);
                    IconAnimator.registerTarget(
                            STATUS_MSG_SENDING_ICON_ID,
                            holder.attachStatusImg,
                            true,
                            "msg.getstatus",
                            this.activity);
                }
                else
                {
                    IconAnimator.registerTarget(
                            STATUS_MSG_SENDING_ICON_ID,
                            holder.attachStatusImg,
                            false,
                            "msg.getstatus",
                            this.activity);

                    holder.attachStatusImg.setPivotX(0.0f);
                    holder.attachStatusImg.setPivotY(0.0f);
                    holder.attachStatusImg.setRotation(0.0f);
                    holder.attachStatusImg.setImageDrawable(status);
                }

                holder.attachStatusImg.setVisibility(View.VISIBLE);
            }

            // The line is measured without limits to get its natural size for the fit test.
            int maxWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int maxHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            holder.attachTimeStatusLayout.measure(maxWidthSpec, maxHeightSpec);

            int infoWidth = holder.attachTimeStatusLayout.getMeasuredWidth();
            int infoHeight = holder.attachTimeStatusLayout.getMeasuredHeight();
            int topMarginPx;

            // put the time/status line next to the last attachment when it fits
            if (maxWidth2 >= adjustedWidth)
            {
                // With an attachment as wide as the text area, the line is raised onto the last
                // attachment's row only if it fits beside it.
                if (lastWidth + infoWidth > adjustedWidth)
                    topMarginPx = 0;
                else
                    topMarginPx = -infoHeight;

                infoWidth = 0;
            }
            else if (item.getFileCount() == 1)
            {
                // With one file, the line is pulled up beside it when both fit. For example, with
                // adjustedWidth 886, lastWidth 500 and infoWidth 120, 620 fits: the top margin
                // becomes -infoHeight and attachmentsWidth grows to 620 if smaller. With lastWidth
                // 800 the sum 920 does not fit, so the line drops below with margin 0.
                int combinedWidth = lastWidth + infoWidth;

                if (combinedWidth < adjustedWidth)
                {
                    topMarginPx = -infoHeight;
                    if (combinedWidth > item.attachmentsWidth)
                    {
                        item.attachmentsWidth = combinedWidth;
                    }
                }
                else
                {
                    topMarginPx = 0;
                    infoWidth = 0;
                }
            }
            else
            {
                // With several files, the space left after the last one, within the smaller of
                // text width and widest file, must hold the line. Otherwise it drops to its own
                // row.
                if (Math.min(adjustedWidth, maxWidth2) - lastWidth < infoWidth)
                    topMarginPx = 0;
                else
                    topMarginPx = -infoHeight;

                infoWidth = 0;
            }

            // The container width is re-applied only in the single-file case where the line joined
            // the file's row and widened attachmentsWidth.
            if (infoWidth > 0)
            {
                applyAttachmentsWidth(holder.attachmentsLayout, holder.attachmentsPanel, adjustedWidth, item.attachmentsWidth);
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.attachTimeStatusLayout.getLayoutParams();
            if (layoutParams != null)
            {
                layoutParams.setMargins(0, topMarginPx, 0, 0);
                holder.attachTimeStatusLayout.setLayoutParams(layoutParams);
            }
        }

        // The layout is requested once after all sizes and margins are changed.
        holder.totalLayout.requestLayout();

        clearSpanHighlights();

        return view;
    }

    /**
     * Removes each stored background span from its text, then empties the map so the same span is
     * not removed twice.
     */
    public void clearSpanHighlights()
    {
        if (this.spanHighlights != null)
        {
            for (Map.Entry<Spannable, BackgroundColorSpan> entry : this.spanHighlights.entrySet())
            {
                if (entry.getKey() != null && entry.getValue() != null)
                {
                    entry.getKey().removeSpan(entry.getValue());
                }
            }
            this.spanHighlights.clear();
        }
    }

    /**
     * Resets the remembered text's selection to an empty one at 0 and forgets the text.
     */
    public void clearSelection()
    {
        if (this.selection != null)
        {
            if (this.selection.text != null)
            {
                Selection.setSelection(this.selection.text, 0, 0);
                this.selection.text = null;
            }
        }
    }

    /**
     * Not clamped: decrementLock can drive the count below zero. isLocked then stays false until
     * enough increments bring it above zero again, and hideLock resets it to 0 directly.
     */
    public void incrementLock()
    {
        int lockDepth = this.lockDepth + 1;
        this.lockDepth = lockDepth;
    }

    public void hideLock()
    {
        this.lockDepth = 0;
    }

    public void decrementLock()
    {
        int lockDepth = this.lockDepth - 1;
        this.lockDepth = lockDepth;
    }

    /**
     * Returns the tagged URL string built by storeImageUrls for the pair, or null for a null key
     * or a pair with no images.
     */
    public String getImageUrls(IntPair key)
    {
        if (key == null)
        {
            return null;
        }
        return this.imageUrlMap.get(key);
    }

    /**
     * The listener is cleared before it runs. This way it fires only once, and a new listener set
     * from inside it, or by a nested notify, is kept for the next refresh.
     */
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();

        if (this.refreshListener != null)
        {
            View.OnClickListener temp = this.refreshListener;
            this.refreshListener = null;
            temp.onClick(null);
        }
    }

    /**
     * The selection model must be non-null. An empty model short-circuits before the pair lookup.
     */
    public boolean isInSelection(MessageItem item)
    {
        if (item == null)
        {
            return false;
        }
        if (this.selectionModel.size() == 0)
        {
            return false;
        }
        return this.selectionModel.containsPair(item.topicId, item.messageId);
    }

    public boolean isLocked()
    {
        boolean locked = false;
        if (this.lockDepth > 0)
        {
            locked = true;
        }
        return locked;
    }

    /**
     * Scrolls the list to the newest message, the last row.
     */
    public void showLatest()
    {
        // Does nothing without a list view or with no rows.
        if (this.listView != null && getCount() > 0)
        {
            this.listView.setSelection(getCount() - 1);
        }
    }

    /**
     * Replaces any listener still waiting for the next notifyDataSetChanged.
     */
    public void setRefreshListener(View.OnClickListener listener)
    {
        this.refreshListener = listener;
    }

    /**
     * Returns true and fires the callback only when the item's markRead reports a change. A null
     * item or an unchanged one returns false without firing.
     */
    public boolean handleItemAction(MessageItem item)
    {
        boolean handled = false;
        if (item == null)
        {
            return false;
        }
        if (item.markRead())
        {
            fireCallback();
            handled = true;
        }
        return handled;
    }
}
