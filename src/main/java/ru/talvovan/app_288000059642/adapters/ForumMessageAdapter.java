/*
 * Adapts a list of forum messages to a ListView and builds one chat-bubble row per message.
 * getView inflates a row the first time and caches its child views in a ViewHolder kept as the
 * row's tag. It then fills in the avatars (the author, or a repost's source with a smaller
 * reposter badge), the date header and a nine-patch bubble background chosen from selection and
 * reply state. Next it works out the text width left over and passes the holder and the listeners
 * to ForumMsgItem.bindView. Selection is read from pairSet and reply links from pairSetsByKey. Tag
 * strings that bindView leaves on a row are merged into the shared tags set, and
 * notifyDataSetChanged fires a one-shot pending listener after each refresh.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.BaseFragment;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000059642.utils.FlowLayout;
import ru.talvovan.app_288000059642.utils.LinkClickHandler;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.TextViewWithPostfix;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Rows use R.layout.one_forum_msg_layout for both the superclass and the inflation in getView, so
 * the ViewHolder ids must exist in that layout or the matching holder fields stay null.
 */
public class ForumMessageAdapter extends SelectionAdapter
{
 private final BaseActivity activity;
 private LayoutInflater inflater;

 /**
  * Holds the very list passed to the constructor, so changes the caller makes to that list reach
  * getCount and getItem on the next refresh.
  */
 private ArrayList<ForumMsgItem> items;

 private View.OnClickListener onContentClickListener;
 private View.OnClickListener onMenuClickListener;
 private View.OnClickListener onReplyClickListener;
 private View.OnClickListener onAvatarClickListener;
 private View.OnClickListener onInfoClickListener;

 private View.OnLongClickListener onContentLongClickListener;

 public ListView listView = null;

 /**
  * Starting width in pixels for each row's content; while it stays 0, contentWidth in getView
  * starts below zero.
  */
 public int viewWidth = 0;

 /**
  * Computed once at class load: 25dp less the header's start and end paddings, subtracted from
  * viewWidth before any avatar or bubble padding.
  */
 private static int widthReserve = TextStyleUtils.dpToPx(25.0f, null) - ForumMsgItem.headerPaddingStartPx - ForumMsgItem.headerPaddingEndPx;

 /**
  * One-shot callback that notifyDataSetChanged runs after the refresh and then drops.
  */
 private View.OnClickListener pendingListener = null;

 /**
  * Twice 5dp in pixels, added to the stacked avatar and icon heights to give each row its minimum
  * height.
  */
 public static int verticalPadding = TextStyleUtils.dpToPx(5.0f, null) * 2;

 /**
  * Counts logBind calls since the last logBindReset; isBound only checks that it is above zero.
  */
 private int bindCount = 0;

 /**
  * A value of -1 means the quote icon has not been measured yet; after the first measurement the
  * height is reused for every row this adapter builds.
  */
 private int repostIconHeight = -1;

 // onItemClickListener and onExtraClickListener are accepted but not used
 public ForumMessageAdapter(BaseActivity parentActivity, ArrayList<ForumMsgItem> values,
                            View.OnClickListener onItemClickListener,
                            View.OnClickListener onContentClickListener,
                            View.OnClickListener onMenuClickListener,
                            View.OnClickListener onReplyClickListener,
                            View.OnClickListener onExtraClickListener,
                            View.OnClickListener onAvatarClickListener,
                            View.OnClickListener onInfoClickListener,
                            View.OnLongClickListener onContentLongClickListener,
                            SessionManager.IntPair.PairSet pairSet,
                            HashMap<SessionManager.IntPair, SessionManager.IntPair.PairSet> pairSetsByKey,
                            ForumMessageAdapter.ToggleListener toggleListener,
                            View.OnClickListener onSecondaryClickListener,
                            View.OnLongClickListener onSecondaryLongClickListener,
                            MovementMethod movementMethod, BaseFragment fragment)
 {
  super(parentActivity,R.layout.one_forum_msg_layout);
  this.activity = parentActivity;
  this.onContentClickListener = onContentClickListener;
  this.onMenuClickListener = onMenuClickListener;
  this.onReplyClickListener = onReplyClickListener;
  this.onAvatarClickListener = onAvatarClickListener;
  this.onInfoClickListener = onInfoClickListener;
  this.onContentLongClickListener = onContentLongClickListener;
  tags.clear();

  items = values;
  this.pairSet = pairSet;
  this.pairSetsByKey = pairSetsByKey;
  this.toggleListener = toggleListener;
  this.onSecondaryClickListener = onSecondaryClickListener;
  this.onSecondaryLongClickListener = onSecondaryLongClickListener;
  this.movementMethod = movementMethod;
  this.fragment = fragment;
  // The inflater is fetched once here and reused for every new row in getView.
  inflater = BaseActivity.getInflater(parentActivity);
 }
 @Override
 public boolean areAllItemsEnabled()
 {
  // Returning false makes the ListView ask isEnabled for each position instead of treating every
  // row as enabled.
  return false;
 }
 public void logBind(String reason)
 {
  // The counter is pre-incremented, so the first call after logBindReset logs "bu->1 > reason"; a
  // null reason is passed through valueOrDefault with "(null)" as the fallback.
  SessionManager.logEvent("fadapter",
                          String.format("bu->%d > %s", ++bindCount, StringUtils.valueOrDefault(reason, "(null)")));
 }
 public void logBindReset(String reason)
 {
  // Resets the counter, so isBound reports false until the next logBind.
  bindCount = 0;
  SessionManager.logEvent("fadapter",
                          String.format("du->0 > %s", StringUtils.valueOrDefault(reason, "(null)")));
 }
 /**
  * Filled by the imageUrlsListener built in getView and keyed by (serverId, itemId); getImageHtml
  * reads from it.
  */
 private HashMap<SessionManager.IntPair, String> imageHtmlByKey = new HashMap<SessionManager.IntPair, String>();

 private ForumMessageAdapter.ToggleListener toggleListener;
 private View.OnClickListener onSecondaryClickListener;
 private View.OnLongClickListener onSecondaryLongClickListener;
 private MovementMethod movementMethod;

 private void dispatchToggle(boolean addread)
 {
  // The listener is optional; without one, onItemExpanded still marks items read but tells no one.
  if (toggleListener != null) toggleListener.onToggle(addread);
 }
 public static interface ToggleListener
 {
  public void onToggle(boolean addread);
 }

 public String getImageHtml(SessionManager.IntPair key)
 {
  // A null key returns null without looking up the map, as does a key that was never stored or was
  // removed after an empty URL list.
  if (key == null) return null;
  return imageHtmlByKey.get(key);
 }
 public boolean isItemSelected(ForumMsgItem item)
 {
  if (item == null) return false;
  // pairSet is dereferenced without a null check, so the adapter needs a non-null set from the
  // constructor; an empty set selects nothing.
  if (pairSet.size() == 0) return false;
  // An item counts as selected when its (serverId, msgNo) pair is in pairSet, and isItemSelected
  // decides which bubble background getView draws.
  if (pairSet.containsPair(item.serverId,item.msgNo)) return true;
  return false;
 }
 @Override
 public int getCount()
 {
  return items.size();
 }
 @Override
 public Object getItem(int position)
 {
  // Positions outside 0 to size-1 are logged and yield null, which getView treats as a row it
  // cannot build.
  if ((position >= 0) && (position < items.size()))
  {
   return items.get(position);
  }
  else
  {
   AppLogger.logError("OFMA", String.format("getItem !!! pos=%d size=%d",
                                            position, items.size()));
  }
  return null;
 }
 private SessionManager.IntPair.PairSet pairSet;
 private HashMap<SessionManager.IntPair, SessionManager.IntPair.PairSet> pairSetsByKey;

 private BaseFragment fragment;

 /**
  * Caches one row's child views as the row's tag so findViewById runs only when a row is inflated;
  * any id missing from the layout leaves its field null, which is why getView null-checks most of
  * them.
  */
 public static final class ViewHolder
 {
  ImageView userImage;

  RelativeLayout reposterLayout;
  ImageView reposterImage;
  ImageView repostIconImage;

  LinearLayout dateLayout;
  LinearLayout mainLayout;
  public LinearLayout actualLayout;
  ImageView quoteImage;

  TextView dateText;

  LinearLayout contentTotalView;
  LinearLayout contentTopLine;
  TextView senderName;
  ImageView talvovanLinkImage;
  ImageView pinnedImage;
  ImageView favoriteImage;
  ImageView menuImage;
  ImageView dummyMenu;
  ImageButton menuButton;

  LinearLayout quoteView;
  ImageView quoteLineImage;
  LinearLayout quoteContent;
  TextView quoteSenderName;
  TextView quoteTime;
  TextView quoteText;
  FlowLayout quoteAttachments;
  FixedLineNumberLayout quoteFiles;

  //standard content
  LinearLayout standardContentLayout;
  TextViewWithPostfix standardText;
  ImageView standardDummyImage;

  LinearLayout standardMoreLayout;
  ImageView standardMoreImage;

  FlowLayout standardAttachments;
  FixedLineNumberLayout standardFiles;

  //special content
  LinearLayout specialContentLayout;
  ImageView specialTypeDateIcon;
  LinearLayout specialTypeDateLayout;
  TextView specialTypeText;
  TextView specialDateText;

  ImageView specialTitleImage;
  TextView specialTitleText;
  TextViewWithPostfix specialText;
  ImageView specialDummyImage;

  RelativeLayout specialMoreLayout;
  ImageView specialMoreImage;

  LinearLayout specialCommentLayout;
  TextView specialCommentText;

  LinearLayout answerView;
  TextView answerText;
 }
 private ForumMessageAdapter.ImageUrlsListener imageUrlsListener = null;

 @Override
 public View getView(final int position, View convertView, ViewGroup parent)
 {
  final ForumMsgItem item = (ForumMsgItem) getItem(position);
  if (item == null)
  {
   // Only a truly out-of-range position is logged again here; the existing view, possibly null, is
   // returned unchanged.
   if ((position < 0) || (position >= items.size()))
    AppLogger.logError("OFMA", String.format("getItem=null !!! pos=%d size=%d",
                                             position, items.size()));
   return convertView;
  }
  ForumMessageAdapter.ViewHolder holder = null;
  if (convertView == null)
  {
   // Inflated with attachToRoot false because the ListView adds the row itself.
   convertView = inflater.inflate(R.layout.one_forum_msg_layout, parent, false);
   //holder
   holder = new ForumMessageAdapter.ViewHolder();
   holder.userImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgUserImage));
   holder.reposterLayout = (RelativeLayout) (convertView.findViewById(R.id.oneForumMsgReposterLayout));
   holder.reposterImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgReposterImage));
   holder.repostIconImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgRepostIconImage));
   holder.dateLayout = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgDateLayout));
   holder.mainLayout = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgMainLayout));
   holder.actualLayout = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgActualLayout));
   holder.quoteImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgQuoteImg));
   holder.dateText = (TextView) (convertView.findViewById(R.id.oneForumMsgDate));
   holder.contentTotalView = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgContentTotalView));
   holder.contentTopLine = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgContentTopLine));
   holder.senderName = (TextView) (convertView.findViewById(R.id.oneForumMsgContentSenderName));
   holder.talvovanLinkImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgContentImgTalvovanLink));
   holder.pinnedImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgContentImgPinned));
   holder.favoriteImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgContentImgFavorite));
   holder.menuImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgContentMenuImg));
   holder.dummyMenu = (ImageView) (convertView.findViewById(R.id.oneForumMsgDummyMenu));
   holder.menuButton = (ImageButton) (convertView.findViewById(R.id.oneForumMsgContentMenuBtn));
   holder.quoteView = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgContentQuoteView));
   holder.quoteLineImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgContentQuoteLineImg));
   holder.quoteContent = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgContentQuoteContent));
   holder.quoteSenderName = (TextView) (convertView.findViewById(R.id.oneForumMsgContentQuoteSenderName));
   holder.quoteTime = (TextView) (convertView.findViewById(R.id.oneForumMsgContentQuoteTimeValue));
   holder.quoteText = (TextView) (convertView.findViewById(R.id.oneForumMsgContentQuoteTextValue));
   holder.quoteAttachments = (FlowLayout) (convertView.findViewById(R.id.oneForumMsgContentQuoteAttachments));
   holder.quoteFiles = (FixedLineNumberLayout) (convertView.findViewById(R.id.oneForumMsgContentQuoteFiles));
   //
   holder.standardContentLayout = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgStandardContentLayout));
   holder.standardText = (TextViewWithPostfix) (convertView.findViewById(R.id.oneForumMsgStandardContentTextView));
   holder.standardDummyImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgStandardContentDummyImgView));

   holder.standardMoreLayout = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgStandardContentMoreLay));
   holder.standardMoreImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg));

   holder.standardAttachments = (FlowLayout) (convertView.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout));
   holder.standardFiles = (FixedLineNumberLayout) (convertView.findViewById(R.id.oneForumMsgStandardContentFilesLayout));
   // спец:
   holder.specialContentLayout = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgSpecialContentLayout));
   holder.specialTypeDateLayout = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout));
   holder.specialTypeDateIcon = (ImageView) (convertView.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon));
   holder.specialTypeText = (TextView) (convertView.findViewById(R.id.oneForumMsgSpecialContentTypeText));
   holder.specialDateText = (TextView) (convertView.findViewById(R.id.oneForumMsgSpecialContentDateText));

   holder.specialTitleImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgSpecialContentTitleImage));
   holder.specialTitleText = (TextView) (convertView.findViewById(R.id.oneForumMsgSpecialContentTitleText));
   holder.specialText = (TextViewWithPostfix) (convertView.findViewById(R.id.oneForumMsgSpecialContentTextView));
   holder.specialDummyImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgSpecialContentDummyImgView));

   holder.specialMoreLayout = (RelativeLayout) (convertView.findViewById(R.id.oneForumMsgSpecialContentMoreLay));
   holder.specialMoreImage = (ImageView) (convertView.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg));

   holder.specialCommentLayout = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgSpecialContentCommentLay));
   holder.specialCommentText = (TextView) (convertView.findViewById(R.id.oneForumMsgSpecialContentCommentText));

   holder.answerView = (LinearLayout) (convertView.findViewById(R.id.oneForumMsgContentAnswerView));
   holder.answerText = (TextView) (convertView.findViewById(R.id.oneForumMsgContentAnswerTextValue));
   // The holder is stored on the new row so that recycled rows take the else branch below.
   convertView.setTag(holder);
  }
  else
  {
   holder = (ForumMessageAdapter.ViewHolder) convertView.getTag();
  }
  // The width budget starts from viewWidth minus the reserve and is cut further by the avatar and
  // the bubble padding; for example viewWidth 1080 and a reserve of 50 give 1030, and a 96-pixel
  // avatar leaves 934.
  int contentWidth = viewWidth - widthReserve;
  // Both flags are recomputed on every bind from pairSetsByKey: one for the thread's root pair
  // (treeServerId, treeMsgNo) and one for the message's own pair.
  boolean parentPairs = hasPairs(item.treeServerId,item.treeMsgNo);
  boolean ownPairs = hasPairs(item.serverId,item.msgNo);
  item.showRepliesLink = parentPairs;
  item.hasAnswers = ownPairs;

  ImageView image = holder.userImage;
  TextView templateSenderName = holder.senderName;
  RelativeLayout reposterLay = holder.reposterLayout;
  ImageView reposterImage = holder.reposterImage;
  ImageView repostIconImage = holder.repostIconImage;
  Element elem = null;
  int avatarHeight = 0;
  // With avatars off, the avatar and reposter views are hidden, avatarHeight stays 0 and elem
  // stays null, so the sender name later gets a null tag.
  if (!ForumMsgItem.showAvatarsInName())
  {
   if (image != null)
    image.setVisibility(View.GONE);
   if (reposterLay != null && reposterImage != null && repostIconImage != null)
   {
    reposterLay.setVisibility(View.GONE);
    reposterImage.setVisibility(View.GONE);
    repostIconImage.setVisibility(View.GONE);
   }
  }
  else
  {
   Drawable avatar = null;
   // A repost shows its source channel as the main avatar instead of the author.
   if (item.isRepostItem())
   {
    elem = item.getSourceChannel();
    // A non-negative id with a known element builds the avatar from the URL and thumbnail key;
    // otherwise the element's flags are set and its stored drawable is used, even when the element
    // is null.
    if (item.id >= 0 && elem != null)
    {
     String userName = item.getThumbnailKey();
     String resourcePath = item.authorAvatarUrl;
     Element.AvatarResult avatarResult = Element.buildAvatar(resourcePath, true, true, null, resourcePath, userName, new SessionManager.IntPair(elem.getType(),elem.getId()));
     avatar = avatarResult != null ? avatarResult.drawable : null;
    }
    else
    {
     SessionManager.setUserFlags(elem);
     avatar = Element.getAvatarDrawable(elem);
    }
    if (image != null)
    {
     Drawable emptyDrawable = DrawableUtils.getDrawable("empty_source");
     image.setTag(elem);
     // A missing source element gets the empty_source placeholder, and the icon size is still
     // taken off the width and added to the height.
     if (elem == null)
      avatar = emptyDrawable;
     contentWidth -= DrawableUtils.getIconSize().width;
     avatarHeight += DrawableUtils.getIconSize().height;
     image.setImageDrawable(avatar);
     View.OnClickListener avatarListener = onAvatarClickListener;
     if (avatarListener != null)
      image.setOnClickListener(avatarListener);
    }
    // The reposter badge is set up only when the item has a reposter and all three reposter views
    // exist.
    if (item.hasReposter())
    {
    if (reposterLay != null && reposterImage != null && repostIconImage != null)
    {
     View.OnLongClickListener longListener = onContentLongClickListener;
     if (longListener != null)
     {
      reposterLay.setOnLongClickListener(longListener);
      reposterImage.setOnLongClickListener(longListener);
      repostIconImage.setOnLongClickListener(longListener);
     }
     //
     View.OnClickListener avatarListener = onAvatarClickListener;
     if (avatarListener != null)
     {
      reposterLay.setOnClickListener(avatarListener);
      reposterImage.setOnClickListener(avatarListener);
      repostIconImage.setOnClickListener(avatarListener);
     }
     Drawable rd = null;
     Element reposterElem = item.repostInfo.getReposterTopic();
     if (item.id >= 0 && reposterElem != null)
     {
      String rn = "";
      // Reposter gender 2 maps to "female" and 1 to "male"; any other value gives an empty string,
      // which is passed to getThumbnailKeyFor.
      String gender = item.repostInfo.reposterGender == 2 ? "female" : item.repostInfo.reposterGender == 1 ? "male" : "";
      rn = item.getThumbnailKeyFor(gender);

      String resourcePath = item.repostInfo.reposterAvatarUrl;
      Element.AvatarResult avatarResult = Element.buildAvatar(resourcePath, true, true, null, resourcePath, rn, new SessionManager.IntPair(reposterElem.getType(),reposterElem.getId()));
      rd = avatarResult != null ? avatarResult.drawable : null;
     }
     else
     {
      SessionManager.setUserFlags(reposterElem);
      rd = Element.getAvatarDrawable(reposterElem);
     }
     Drawable emptyDrawable = DrawableUtils.getDrawable("empty_source");
     if (reposterElem == null)
      rd = emptyDrawable;
     // The reposter element goes on all three views so that the shared avatar and long-click
     // listeners can get it back from whichever view was touched.
     reposterLay.setTag(reposterElem);
     reposterImage.setTag(reposterElem);
     repostIconImage.setTag(reposterElem);
     int fullWidth = DrawableUtils.getIconSize().width;
     int fullHeight = DrawableUtils.getIconSize().height;
     // the reposter avatar is shown at three quarters of the normal size
     int w0 = (int) (fullWidth * 0.75f);
     int h0 = (int) (fullHeight * 0.75f);
     DrawableUtils.setViewSize(reposterImage, w0, h0);
     reposterImage.setImageDrawable(rd);
     // The repost icon is half the reduced avatar in each direction. For a 96-pixel icon, w0 and
     // h0 are 72, the icon is 36 by 36, its top margin is 72 - 36 = 36 (the lower half of the
     // badge) and its left margin is (96 - 72 - 18) / 2 = 3.
     int left_margin = w0/2, top_margin = h0 / 2;
     RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
     params.height = top_margin;
     params.width = left_margin;
     int shift = fullWidth - w0 - left_margin/2;
     shift /= 2;
     params.setMargins(shift, h0 - top_margin, 0,0);
     repostIconImage.setLayoutParams(params);
     // Only the reduced height is added, so a repost row's minimum height stacks the full source
     // avatar and the three-quarter reposter badge.
     avatarHeight += h0;
    } //end if
   } // end if item.hasReposter()
  }
  else
  {
   // A plain message shows its author; the paths below mirror the repost branch.
   elem = item.getAuthor();
   Drawable avatar2 = null;
   if (item.id >= 0 && elem != null)
   {
    String userName = item.getThumbnailKey();
    String resourcePath = item.authorAvatarUrl;
    Element.AvatarResult avatarResult = Element.buildAvatar(resourcePath, true, true, null, resourcePath, userName, new SessionManager.IntPair(elem.getType(),elem.getId()));
    avatar2 = avatarResult != null ? avatarResult.drawable : null;
   }
   else
   {
    SessionManager.setUserFlags(elem);
    avatar2 = Element.getAvatarDrawable(elem);
   }
   avatar = avatar2;
   if (image != null)
   {
    Drawable emptyDrawable = DrawableUtils.getDrawable("empty_source");
    // Without an author element the view keeps its previous tag and shows the empty_source
    // placeholder.
    if (elem != null)
    {
     image.setTag(elem);
     avatar = avatar2;
    }
    else
     avatar = emptyDrawable;
    contentWidth -= DrawableUtils.getIconSize().width;
    avatarHeight += DrawableUtils.getIconSize().height;
    image.setImageDrawable(avatar);
    View.OnClickListener avatarListener = onAvatarClickListener;
    if (avatarListener != null)
     image.setOnClickListener(avatarListener);
   }
  }
  if (templateSenderName != null)
  {
   // The name gets the same element as the main avatar (source channel for a repost, author
   // otherwise) so that tapping the name behaves like tapping the avatar.
   templateSenderName.setTag(elem);
   templateSenderName.setOnClickListener(onAvatarClickListener);
  }
  if (reposterLay != null)
  {
   // The reposter block's visibility follows hasReposter, so a recycled row that had a badge loses
   // it when bound to a message without one.
   reposterLay.setVisibility(item.hasReposter() ? View.VISIBLE : View.GONE);
  }
 }
 //date
 LinearLayout dateLayout = holder.dateLayout;
 TextView dateTV = holder.dateText;
 if (dateLayout != null && dateTV != null)
 {
  // The date header is styled and filled only for items flagged showDate; otherwise the layout is
  // hidden and its old text is left in place.
  if (item.showDate)
  {
   //заголовок даты
   TextStyleUtils.applyTypeface(dateTV, null);
   TextStyleUtils.setViewTextSize(dateTV, FontSettingsController.getMessagesTextSize());
   dateTV.setTextColor(Color.parseColor("#FFFFFF"));
   // The date comes from item.postTime through StringUtils.formatDate with true as the second
   // argument.
   dateTV.setText(StringUtils.formatDate(item.postTime,true));
   TextStyleUtils.setDefaultPadding(dateTV, null);
   dateTV.setVisibility(View.VISIBLE);
  }
  dateLayout.setVisibility(item.showDate ? View.VISIBLE : View.GONE);
 }

 LinearLayout actualLayout = holder.actualLayout;
 if (actualLayout != null)
 {
  // The old background is cleared before the new one is set on the recycled row.
  WebCompat.setBackgroundCompat(actualLayout, null);
  boolean sel = isItemSelected(item);
  // There are four cases: selected gives search_incoming1 and unselected gives the incoming
  // mipmap, while a reply item overrides these with search_incoming_forum_important when selected
  // and incoming_forum_important otherwise.
  int resId = R.drawable.search_incoming1;
  if (!sel)
   resId = R.mipmap.incoming;
  if (item.isReplyItem())
  {
   if (sel)
    resId = R.drawable.search_incoming_forum_important;
   else
    resId = R.mipmap.incoming_forum_important;
  }
  // The cast requires all four resources to be nine-patches, because their padding is read below.
  NinePatchDrawable normalDrawable = (NinePatchDrawable) DrawableUtils.getDrawable(activity, resId);
  WebCompat.setBackgroundCompat(actualLayout, normalDrawable);
  // Padding is measured once per resource id and shared through the static caches; if getPadding
  // returns false nothing is cached, and the width and margin adjustments are skipped.
  Integer width = totalPaddingCache.get(resId);
  if (width == null)
  {
   Rect rect = new Rect();
   // For example, padding left 24 and right 16 stores 40 as the total and 12 as the left half.
   if (normalDrawable.getPadding(rect))
   {
    width = Math.abs(rect.left) + Math.abs(rect.right);
    totalPaddingCache.put(resId, width);
    leftPaddingCache.put(resId, Math.abs(rect.left)/2);
   }
  }
  boolean hasPadding = (width != null) ? true : false;
  Integer lmWidth = leftPaddingCache.get(resId);
  boolean hasLMPadding = (lmWidth != null) ? true : false;
  if (hasLMPadding)
  {
   // pull the bubble left by half of its left padding
   LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actualLayout.getLayoutParams();
   params.setMargins(-lmWidth, params.topMargin, params.rightMargin, params.bottomMargin);
   actualLayout.setLayoutParams(params);
  }
  //
  int sw = contentWidth - (hasPadding ? width : 0) + (hasLMPadding ? lmWidth : 0);
  SessionManager.logEvent("TEST_MARGIN", String.format("aw=%d", sw));
  // Created once per adapter and reused by every row; links open through LinkClickHandler with
  // this adapter's activity.
  if (linkListener == null)
   linkListener = new ForumMessageAdapter.LinkListener()
   {
    @Override
    public void onLink(String url)
    {
     LinkClickHandler.openUrl(url, activity, null, -1,-1,false);
    }
   };
  // Also created once; it turns an item's image URLs into a tag string stored under (serverId,
  // itemId).
  if (imageUrlsListener == null)
   imageUrlsListener = new ForumMessageAdapter.ImageUrlsListener()
   {
    @Override
    public void onImageUrls(int serverId, int itemId, ArrayList<String> urls)
    {
     // Negative ids are ignored, and an empty or null list removes any stored entry for that key.
     if (serverId < 0 || itemId < 0) return;
     SessionManager.IntPair key = new SessionManager.IntPair(serverId, itemId);
     if (urls == null || urls.size() == 0)
     {
      imageHtmlByKey.remove(key);
      return;
     }
     // Two URLs a and b produce
     // <img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>.
     StringBuilder sb = new StringBuilder();
     for (int i = 0; i < urls.size(); i++)
     {
      String tag = String.format("img_url_%d", i);
      sb.append(String.format("<%s>%s</%s>", tag, urls.get(i), tag));
     }
     sb.append(String.format("<%s>%d</%s>", "img_count", urls.size(), "img_count"));
     imageHtmlByKey.put(key, sb.toString());
    }
   };
  // bindView receives the final text width, the listeners and the shared tags set, and fills the
  // message content.
  item.bindView(holder, sw,
          onContentClickListener,
          onMenuClickListener,
          onReplyClickListener,
          onInfoClickListener,
          tags,
          onSecondaryClickListener,
          onSecondaryLongClickListener,
          movementMethod,
          linkListener,
          imageUrlsListener,
          fragment);
  LinearLayout linearLayout = holder.contentTotalView;
  if (linearLayout != null)
  {
   // A String tag left on contentTotalView is split into tokens and merged into tags, then cleared
   // so that a recycled row does not add the same tokens again.
   Object tag = linearLayout.getTag();
   if (tag != null && tag instanceof String)
   {
    addTokens(tags, (String) tag);
    linearLayout.setTag(null);
   }
  }
 }

 //
 LinearLayout mainLayout = holder.mainLayout;
 if (mainLayout != null)
 {
  // Unread or highlighted messages get a light green background only while
  // SessionManager.canAutoAway is false; color 0 is transparent and clears the background that a
  // recycled row had.
  if (!SessionManager.canAutoAway() && (item.isUnread() || item.isHighlighted))
   mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
  else
   mainLayout.setBackgroundColor(0);
 }
 ImageView iconImage = holder.quoteImage;
 if (iconImage != null)
 {
  // The quote icon carries the item and uses the menu listener, so a tap on it is handled like a
  // menu tap on that message.
  iconImage.setTag(item);
  iconImage.setOnClickListener(onMenuClickListener);
  // The icon shows only for quoted messages that are not reposts, and its height then adds to the
  // row's minimum height.
  boolean vis = item.hasQuote() && !item.isRepostItem();
  iconImage.setVisibility(vis ? View.VISIBLE : View.GONE);
  if (vis)
  {
   if (repostIconHeight < 0)
   {
    iconImage.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    repostIconHeight = iconImage.getMeasuredHeight();
   }
   avatarHeight += repostIconHeight;
  }
 }
 if (mainLayout != null)
   mainLayout.setMinimumHeight(avatarHeight + verticalPadding);
 return convertView;
}
 public boolean isBound()
 {
  return bindCount > 0;
 }
 public void setPendingListener(View.OnClickListener listener)
 {
  pendingListener = listener;
 }
 public void onItemExpanded(ForumMsgItem item, boolean changed)
 {
  // Nothing is marked read while canAutoAway is true, or for a null item.
  if (SessionManager.canAutoAway()) return;
  if (item == null) return;
  // The toggle fires only when markAsRead reports a change, and its flag is true for reply items.
  boolean wasMarked = item.markAsRead(changed);
  if (wasMarked)
  {
   boolean addread = item.isReplyItem();
   dispatchToggle(addread);
  }
 }
 @Override
 public void notifyDataSetChanged()
 {
  // The list refreshes first, then the pending listener runs with a null view.
  super.notifyDataSetChanged();
  if (pendingListener != null)
  {
   // The field is cleared before the call, so a listener that sets a new pending listener keeps it
   // for the next refresh instead of losing it.
   View.OnClickListener l = pendingListener;
   pendingListener = null;
   l.onClick(null);
  }
 }
 /**
  * This set is shared with bindView and filled from row tags; joinTags turns it into text.
  */
 public HashSet<String> tags = new HashSet<String>();
 public static void addTokens(HashSet<String> tags, String s)
 {
  // Null sets, null strings and blank strings are ignored; duplicates collapse in the HashSet and
  // tokens are stored untrimmed.
  if (tags == null || s == null || s.trim().length() <= 0) return;
  StringUtils.Tokenizer t = new StringUtils.Tokenizer(s);
  String token;
  // Collection stops at the first token that is blank after trimming, so the loop depends on the
  // tokenizer producing such a token once the string runs out.
  while ((token = t.nextToken()).trim().length() > 0)
   tags.add(token);
 }
 public static String joinTags(HashSet<String> tags)
 {
  // Each tag is followed by CRLF, in the HashSet's iteration order, which is unspecified; a null
  // or empty set gives an empty string.
  StringBuilder sb = new StringBuilder();
  if (tags != null && tags.size() > 0)
  {
   Iterator<String> iter = tags.iterator();
   while (iter.hasNext())
    sb.append(String.format("%s\r\n", iter.next()));
  }
  return sb.toString();
 }
 // background padding per drawable resource: left + right, and half of the left
 public static HashMap<Integer, Integer> totalPaddingCache = new HashMap<Integer, Integer>();
 /**
  * Both caches are static, so every adapter instance shares them; the keys are drawable resource
  * ids.
  */
 public static HashMap<Integer, Integer> leftPaddingCache = new HashMap<Integer, Integer>();

 private boolean hasPairs(int type, int id)
 {
  // Returns true only when pairSetsByKey holds a non-empty set for the (type, id) pair; a null or
  // empty map gives false.
  if (pairSetsByKey == null || pairSetsByKey.size() == 0) return false;
  SessionManager.IntPair key = new SessionManager.IntPair(type, id);
  SessionManager.IntPair.PairSet set = pairSetsByKey.get(key);
  if (set == null || set.size() == 0) return false;
  return true;
 }

 /**
  * Built lazily in getView and then reused for every row.
  */
 private ForumMessageAdapter.LinkListener linkListener = null;

 public static interface LinkListener
 {
  public void onLink(String url);
 }

 public static interface ImageUrlsListener
 {
  /**
   * Called with the message's server and item ids and the image URLs found in it; getView's
   * implementation stores them as a tag string.
   */
  public void onImageUrls(int serverId, int itemId, ArrayList<String> urls);
 }
}
