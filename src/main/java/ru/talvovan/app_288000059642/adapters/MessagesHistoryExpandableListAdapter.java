/*
 * Feeds an ExpandableListView with message history split into day sections, each group being a
 * DaySection and each child a NotificationEntry. getGroupView and getChildView inflate a row once,
 * cache its views in a holder stored as the view tag, and hand it to bindGroup or bindChild.
 * bindChild fills the row: name, time, avatars, the alarm and typing animations and the unread
 * badge, which are registered with IconAnimator under viewTag. It then derives the text width from
 * viewWidth and calls buildMessageText. That method runs the body through formatMessageBody and
 * StringUtils.parseMarkup and caches the result on the entry when possible. A group drawn
 * collapsed is expanded at once.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.DaySection.NotificationEntry;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.AvatarUtils;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.CenteredImageSpan;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.JsonUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class MessagesHistoryExpandableListAdapter extends BaseExpandableListAdapter {
   /**
    * Views of one message row, looked up once when the row is inflated and reused after that. A
    * field is null when the layout has no such id, and bindChild checks each one before use.
    * messageLayout is only looked up when a child click listener exists. unreadBadge is created
    * lazily by bindChild.
    */
   public final static class ChildViewHolder {
      TextView userName;
      TextView time;
      LinearLayout messageLayout;
      ImageView userPhoto;
      ImageView userStatus;
      ImageView draftStatus;
      ImageView alarmAnimation;
      ImageView typingAnimation;
      TextView messageText;
      LinearLayout topLine;
      LinearLayout bottomLine;
      RelativeLayout unreadIconLayout;
      TextView unreadText;
      ItemHolder unreadBadge;
   }

   /**
    * View cache for a day header row; it holds only the date label.
    */
   public final static class GroupViewHolder {
      TextView dateText;
   }

   @SuppressWarnings("unused")
   private int listItemBackColor = Color.parseColor("#f3f4f7");
   /**
    * Color of the "Черновик:" prefix that buildMessageText adds to entries with resolved set.
    */
   private final String errorColor = "#dc3545";

   /**
    * Union of the template tags that parseMarkup reported for every entry bound so far. The
    * constructor clears it, and nothing in this class removes entries after that.
    */
   public HashSet<String> tags = new HashSet<>();

   private BaseActivity activity;

   private List<DaySection> groups = null;
   private LayoutInflater inflater;
   private ExpandableListView listView;
   private View.OnClickListener childClickListener;
   private View.OnClickListener groupClickListener;
   /**
    * Passed to every IconAnimator.registerTarget call, so the animations of this list are
    * registered together under one key.
    */
   private Object viewTag;

   /**
    * Pixel width of the list, used by bindChild to compute the width of the message text. It stays
    * -1 until the owner assigns it.
    */
   public int viewWidth = -1;

   public MessagesHistoryExpandableListAdapter(BaseActivity activity, List<DaySection> groups,
         View.OnClickListener childClickListener, View.OnClickListener groupClickListener, ExpandableListView listView, Object viewTag) {

      this.groups = groups;
      inflater = BaseActivity.inflaterOf(activity);
      this.activity = activity;

      this.childClickListener = childClickListener;
      this.groupClickListener = groupClickListener;
      tags.clear();
      this.listView = listView;
      this.viewTag = viewTag;
   }

   /**
    * Rewrites a raw body before markup parsing. Only the first "[quote ...]...[/quote]" block is
    * replaced, and only when its opening "]" comes before the closing tag. Example: "[quote
    * a]x[/quote]hi" gives idx 0, endOfTag 8, endIdx 10 and then 18 after adding the 8 characters
    * of "[/quote]". Since 18 < 20 there is a tail, so the result is "[i]Ответ[/i]\r\nhi". Null or
    * empty bodies are returned unchanged.
    */
   private String formatMessageBody(String body) {
      //ищем признак ответа [quote]
      if (body != null && body.length() != 0) {
         int idx = body.indexOf("[quote ");
         if (idx >= 0) {
            //это блок цитирования, его надо удалить
            int endIdx = body.indexOf("[/quote]", idx);
            if (endIdx > 0) {
               int endOfTag = body.indexOf("]", idx);
               if (endOfTag > 0 && endOfTag < endIdx) {
                  endIdx += 8;
                  //выбрасываем цитирование
                  boolean hasTail = endIdx < body.length();
                  body = body.substring(0, idx) + "[i]Ответ[/i]" + (hasTail ? "\r\n" : "") +
                           body.substring(endIdx);
               }
            }
         }
         // A trailing files block is cut from the last "[files_json]" to the end. The offsets 12
         // and 13 are the lengths of the opening and closing tags, so the JSON between them is
         // parsed. Two names "a.txt" and "b.png" become " [i]Файлы: a.txt, b.png[/i]" and one name
         // uses "Файл". If no name is found, the block is removed with no replacement text.
         if (body.endsWith("[/files_json]")) {
            idx = body.lastIndexOf("[files_json]");
            if (idx >= 0) {
               StringBuilder sb = new StringBuilder("");
               String json = body.substring(idx + 12, body.length() - 13).trim();
               JSONObject jObj = JsonUtils.parseJsonObject(json);
               int count = 0;
               boolean hasSeveral = false;
               if (jObj != null) {
                  JSONArray arr = JsonUtils.optJsonArray(jObj, "files", null);
                  if (arr != null && arr.length() > 0) {
                     for (int i = 0; i < arr.length(); ++i) {
                        // A broken array item is skipped without a trace. Only items with a
                        // file_name add to the count.
                        try {
                           JSONObject itemObj = arr.getJSONObject(i);
                           if (itemObj != null) {
                              String fileName = JsonUtils.optString(itemObj, "file_name", null);
                              if (fileName != null) {
                                 if (count > 0) {
                                    sb.append(", ");
                                 }
                                 sb.append(fileName);
                                 ++count;
                              }
                           }
                        } catch (Exception ex) {
                        }
                     }
                     hasSeveral = count > 1;
                  }
               }
               String paperclipText = "";
               if (count >= 1) {
                  paperclipText = String.format(" [i]%s: %s[/i]", hasSeveral ? "Файлы" : "Файл", sb.toString());
               }
               body = body.substring(0, idx) + paperclipText;
            }
         }
      }
      return body;
   }

   public View inflateChild(ViewGroup parent) {
      return inflater.inflate(R.layout.messages_history_msg_item_layout, parent, false);
   }

   public View inflateGroup(ViewGroup parent) {
      return inflater.inflate(R.layout.messages_history_group_layout, parent, false);
   }

   /**
    * Returns the entry's cached spannable if there is one, whatever textWidth is now. Otherwise it
    * parses the body with a wrap width of 1.7 times the text width, so 500 px gives 850, and a
    * dialog width equal to the text width. With a status icon, a leading space is prepended and
    * then covered by a CenteredImageSpan over index 0 to 1, and the draft prefix is not added. If
    * the icon comes back null, the result is null.
    */
   private CharSequence buildMessageText(NotificationEntry entry, TextView textView, float textWidth) {
      SpannableStringBuilder out = null;
      if (entry != null) {
         if (entry.spannableText != null) {
            return entry.spannableText;
         }
         //строим новый текст с подчеркнутыми ссылками, обрабатывая спецтеги
         HashSet<String> tags = new HashSet<>();
         List<String> subTitlesList = new ArrayList<>();
         String statusIcon = entry.getStatusIcon();
         Drawable icon = null;
         int twiceWidth = (int)(textWidth * 1.7F);
         int dialogWidth = (int)textWidth;
         if (statusIcon.length() > 0) {
            icon = DrawableUtils.getDrawable(statusIcon).getConstantState().newDrawable().mutate();
            if (icon != null) {
               float spName = textView.getTextSize();
               // Offsets and scale of the inline icon are fractions of the text size, for example
               // 0.2 and 0.3 of 40 px give 8 and 12.
               float offset = spName * 0.2F;
               float scale = spName * 0.3F;
               icon = DrawableUtils.prepareInlineIcon(icon, statusIcon, 0, offset, scale, offset, spName);
               out = (SpannableStringBuilder)StringUtils.parseMarkup(" " + formatMessageBody(entry.message),
                     textView.getTextSize(), tags, twiceWidth, dialogWidth, subTitlesList, null, 3, textView.getPaint(), false);
               CenteredImageSpan span = new CenteredImageSpan(icon, true);
               out.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
         } else {
            String bodyText = entry.message;
            if (entry.resolved) {
               bodyText = String.format("[color=%s]Черновик:[/color] %s", errorColor, bodyText);
            }
            out = (SpannableStringBuilder)StringUtils.parseMarkup(formatMessageBody(bodyText),
                  textView.getTextSize(), tags, twiceWidth, dialogWidth, subTitlesList, null, 3, textView.getPaint(), false);
         }
         // Local tags are merged into the adapter-wide set after parsing, so the owner sees every
         // tag met so far.
         this.tags.addAll(tags);

         boolean hasSubtitles = subTitlesList.size() > 0;
         if (hasSubtitles) {
            entry.subtitles = new ArrayList<>();
            entry.subtitles.addAll(subTitlesList);
         }

         // Text that contains template tags is not cached, so it is parsed again on every bind.
         // Other text is stored and reused on later binds.
         if (tags.size() > 0) { //шаблон - не сохраняем этот текст
            entry.spannableText = null;
         } else {
            entry.spannableText = out;
         }
         // cacheText is true only when parsing produced subtitles, which are copied into a new
         // list on the entry.
         entry.cacheText = hasSubtitles;
      }
      return out;
   }

   /**
    * Sets only the left and top margins and forces the right and bottom ones to zero. It does
    * nothing when the view or its params are missing.
    */
   private void setMargins(LinearLayout v, int leftMargin, int topMargin) {
      if (v != null) {
         LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)v.getLayoutParams();
         if (lparams != null) {
            lparams.setMargins(leftMargin, topMargin, 0, 0);
         }
      }
   }

   /**
    * Binds one entry into a recycled row. Steps that set both the visible and the hidden state
    * matter because the holder may still carry the previous entry's icons and visibility. The
    * order counts: icon sizes and the badge width are measured before the text is built, since
    * both reduce the width given to buildMessageText.
    */
   private void bindChild(ChildViewHolder holder, NotificationEntry notificationEntry, boolean isFirst, boolean isLast) {

      int maxIconWidth = 0;
      int maxIconHeight = 0;

      TextView tv;
      ImageView img;
      if (null != (tv = holder.userName)) {
         TextStyleUtils.applyTypeface(tv, activity);
         TextStyleUtils.setViewTextSize(tv, FontSettingsController.getContactsUserNameSize());
         // Clickable parts of the row are tagged with the user id as a string.
         tv.setTag(String.valueOf(notificationEntry.userId));
         tv.setText(notificationEntry.getUserName());
         tv.setTextColor(Color.parseColor(notificationEntry.getUserPhotoUrl()));
      }
      if (null != (tv = holder.time)) {
         TextStyleUtils.applyTypeface(tv, activity);
         TextStyleUtils.setViewTextSize(tv, FontSettingsController.getMessagesDateSize());
         tv.setTag(String.valueOf(notificationEntry.userId));
         tv.setText(notificationEntry.getTimeText());
      }
      LinearLayout ll;
      if (null != (ll = holder.messageLayout)) {
         ll.setTag(String.valueOf(notificationEntry.userId));
      }
      if (null != (ll = holder.topLine)) {
         // The top connector is hidden on the first row of a day and the bottom one on the last
         // row, as isFirst and isLast come from getChildView.
         ll.setVisibility(isFirst ? View.GONE : View.VISIBLE);
      }

      //позитивная/негативная аватарка
      SessionManager.setUserFlags(notificationEntry.user);
      Drawable positiveAvatar = AvatarUtils.getAvatar(notificationEntry.user, true);
      Drawable negativeAvatar = AvatarUtils.getAvatar(notificationEntry.user, false);
      // maxIconWidth and maxIconHeight stay 0 when neither userPhoto nor userStatus exists. In
      // that case the resizing below is skipped and nothing is subtracted for the icon.
      int imgWidth = DrawableUtils.getIconSize().width;
      int imgHeight = DrawableUtils.getIconSize().height;

      if (null != (img = holder.userPhoto)) {
         img.setImageDrawable(positiveAvatar);
         img.setTag(String.valueOf(notificationEntry.userId));
         maxIconWidth = imgWidth;
         maxIconHeight = imgHeight;
      }
      if (null != (img = holder.userStatus)) {
         img.setImageDrawable(negativeAvatar);
         //надо узнать максимальные размеры
         maxIconWidth = Math.max(imgWidth, maxIconWidth);
         maxIconHeight = Math.max(imgHeight, maxIconHeight);
      }
      if (null != (img = holder.draftStatus)) {
         // The draft sub-icon is shown only while the user is typing. A null user hides it.
         boolean typing = notificationEntry.user != null && notificationEntry.user.isTyping();
         if (typing) {
            img.setImageDrawable(DrawableUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_draft_subimage"));
         }
         img.setVisibility(typing ? View.VISIBLE : View.GONE);
      }
      //анимированные изображения
      if (null != (img = holder.alarmAnimation) && notificationEntry.user != null) {
         // A positive result from registerTarget is treated as the first registration, so the
         // drawable is set only then. Zero means the view is already registered and only
         // visibility and restart apply. A negative result leaves the view as it is. The margin is
         // 3 dp in pixels, used as both the x and y offsets.
         boolean hasAlarms = notificationEntry.user.getAlarmCount(3) > 0;

         final int SCALE = 3;
         if (hasAlarms) {
            int res = IconAnimator.registerTarget(111, img, true, "msgHistoryUserAlarm", viewTag);
            if (res >= 0) {
               if (res > 0) { //только при первом вхождении задаем картинку
                  int mrg = TextStyleUtils.dpToPx(SCALE, activity);
                  String ovr = String.format("@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", SCALE, mrg, mrg);
                  img.setImageDrawable(DrawableUtils.getDrawable(ovr));
               }
               img.setVisibility(View.VISIBLE);
               BaseActivity.restartAnimation(img); //должно проигрываться заново
            }
         } else {
            // When this call on removal returns 0, pivot and rotation are reset so a reused view
            // is not left tilted by the animation.
            int rem = IconAnimator.registerTarget(111, img, false, "msgHistoryUserAlarm", viewTag);
            if (rem == 0) {
               img.setPivotX(0); img.setPivotY(0); img.setRotation(0);
            }
            img.setVisibility(View.GONE);
         }
      }

      if (null != (img = holder.typingAnimation) && notificationEntry.user != null) {
         // Same registration scheme as the alarm icon, under id 222. On removal, translationX is
         // reset instead of rotation.
         boolean hasTyping = notificationEntry.user.isTyping();

         final int SCALE = 3;
         if (hasTyping) {
            int res = IconAnimator.registerTarget(222, img, true, "msgHistoryUserTyping", viewTag);
            if (res >= 0) {
               if (res > 0) { //только при первом вхождении задаем картинку
                  String ovr = String.format("@drawable;vmg_pencil_scale=%d", SCALE);
                  img.setImageDrawable(DrawableUtils.getDrawable(ovr));
               }
               img.setVisibility(View.VISIBLE);
            }
         } else {
            int rem = IconAnimator.registerTarget(222, img, false, "msgHistoryUserTyping", viewTag);
            if (rem == 0) {
               img.setTranslationX(0);
            }
            img.setVisibility(View.GONE);
         }
      }

      // All three avatar views get the same box, the largest of the measured sizes, but only when
      // both sides are non-zero.
      if (maxIconWidth * maxIconHeight != 0) {
         DrawableUtils.setViewSize((ImageView)holder.userPhoto, maxIconWidth, maxIconHeight);
         DrawableUtils.setViewSize((ImageView)holder.draftStatus, maxIconWidth, maxIconHeight);
         DrawableUtils.setViewSize((ImageView)holder.userStatus, maxIconWidth, maxIconHeight);
      }

      int unreadPixelWidth = 0;

      RelativeLayout unreadLayout;
      TextView unreadText;
      // The badge holder is created once per row and repointed at the current layout and label on
      // every bind. It is registered with IconAnimator under id 333 only while the entry is not a
      // draft and the user has a positive getCount(1). If formatCount returns empty text, the
      // badge is unregistered again and hidden. The measured badge width is subtracted from the
      // text width.
      if (null != (unreadLayout = holder.unreadIconLayout) && null != (unreadText = holder.unreadText)) {
         final String UNREAD_MSGTAG = "MHELA.UNREAD_MSGS_ICON_TAG";

         //маленький значок - количество НЕ прочитанных сообщений мне
         ItemHolder ih;
         if (null == (ih = holder.unreadBadge)) {
            holder.unreadBadge = new ItemHolder();
            ih = holder.unreadBadge;
         }
         ih.layout = unreadLayout;
         ih.label = unreadText;
         ih.text = UNREAD_MSGTAG;

         // A draft gets a null tag on the badge layout, while other entries carry their user
         // object.
         unreadLayout.setTag(notificationEntry.resolved ? null : notificationEntry.user); //для черновиков не показываем значок

         ih.payload = activity;

         boolean draft = notificationEntry.resolved;
         int msgCount = notificationEntry.user != null ? notificationEntry.user.getCount(1) : 0;
         boolean unreadMessages = msgCount > 0; //не прочитанные мной (и от меня) сообщения для этого юзера
         if (!draft && unreadMessages) {
            IconAnimator.registerTarget(333, ih, true, "msgHistoryUserNewMsg", viewTag);
            String txt = StringUtils.formatCount(msgCount);
            TextStyleUtils.setSmallTextSize(unreadText);
            unreadText.setText(txt);
            if (txt.length() == 0) {
               IconAnimator.registerTarget(333, ih, false, "msgHistoryUserNewMsg", viewTag);
               unreadLayout.setVisibility(View.GONE);
            } else {
               unreadPixelWidth = BaseActivity.measureBadgeWidth(unreadLayout, unreadText);
               unreadLayout.setVisibility(View.VISIBLE);
               ((View)unreadLayout.getParent()).setVisibility(View.VISIBLE);
            }
         } else {
            IconAnimator.registerTarget(333, ih, false, "msgHistoryUserNewMsg", viewTag);
            unreadLayout.setVisibility(View.GONE);
         }
      }
      // Example: viewWidth 1080, icon height 120, badge 60, and 40 dp at density 3 is 120 px,
      // which gives 780 px. The icon height, not its width, is subtracted. The result is passed to
      // the entry through setSelectedIndex and to buildMessageText.
      int textWidth = viewWidth - maxIconHeight - unreadPixelWidth -
            TextStyleUtils.dpToPx(40, activity); //между текстом и аватаркой - минимум 40 dp
      notificationEntry.setSelectedIndex(textWidth);

      if (null != (tv = holder.messageText)) {
         TextStyleUtils.applyTypeface(tv, activity);
         TextStyleUtils.setViewTextSize(tv, FontSettingsController.getMessagesTextSize());
         TextStyleUtils.setLineSpacing(tv, TextStyleUtils.toPx(FontSettingsController.getMessagesLineSpacingSize(), activity), true);
         tv.setTag(String.valueOf(notificationEntry.userId));
         // Links in the message text are drawn in a fixed dark blue.
         tv.setLinkTextColor(Color.parseColor("#002880"));

         tv.setText(buildMessageText(notificationEntry, tv, textWidth));
      }
      if (null != (ll = holder.bottomLine)) {
         ll.setVisibility(isLast ? View.GONE : View.VISIBLE);
         int topMargin = !isLast ? TextStyleUtils.dpToPx(5, activity) : 0;
         // The bottom connector is indented by the icon height plus 10 dp. It gets a 5 dp top
         // margin except on the last row.
         setMargins(ll, maxIconHeight + TextStyleUtils.dpToPx(10, activity), topMargin);
      }
   }

   /**
    * Shows and styles the date label of a day header. The section must be non-null, which
    * getGroupView checks before calling.
    */
   private void bindGroup(GroupViewHolder holder, DaySection section, boolean isExpanded) {
      TextView dateText;
      if (null != (dateText = holder.dateText)) {
         dateText.setVisibility(View.VISIBLE);
         TextStyleUtils.applyTypeface(dateText, activity);
         TextStyleUtils.setViewTextSize(dateText, FontSettingsController.getMessagesDateSize());
         dateText.setText(section.getDateLabel());
         TextStyleUtils.setDefaultPadding(dateText, activity);
      }
   }

   @Override
   public Object getChild(int groupPosition, int childPosition) {
      DaySection section = (DaySection)getGroup(groupPosition);
      NotificationEntry entry = section != null ? section.getEntry(childPosition) : null;
      if (null == entry)
         AppLogger.logError("msghist", "!!! child null group=" + String.valueOf(groupPosition) + " child=" + String.valueOf(childPosition));
      return entry;
   }

   @Override
   public long getChildId(int groupPosition, int childPosition) {
      NotificationEntry entry = (NotificationEntry)getChild(groupPosition, childPosition);
      return entry != null ? SessionManager.packLongs(entry.groupId, entry.sourceId) : 0;
   }

   @Override
   public boolean isChildSelectable(int groupPosition, int childPosition) {
      return false;
   }

   @Override
   public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
      NotificationEntry entry = (NotificationEntry) getChild(groupPosition, childPosition);
      ChildViewHolder holder;
      // first time
      if (convertView == null) {
         convertView = inflateChild(parent);
         holder = new ChildViewHolder();

         ImageView photo;

         photo = convertView.findViewById(R.id.msgHistoryUserPhotoImg);
         holder.userPhoto = photo;

         photo = convertView.findViewById(R.id.msgHistoryUserStatusImg);
         holder.userStatus = photo;

         photo = convertView.findViewById(R.id.msgHistoryUserDraftStatusImg);
         holder.draftStatus = photo;

         photo = convertView.findViewById(R.id.msgHistoryUserAlarmAnimationImg);
         holder.alarmAnimation = photo;

         photo = convertView.findViewById(R.id.msgHistoryUserTypingAnimationImg);
         holder.typingAnimation = photo;

         holder.userName = convertView.findViewById(R.id.msgHistoryUserName);

         holder.time = convertView.findViewById(R.id.msgHistoryTime);

         holder.messageText = convertView.findViewById(R.id.msgHistoryMsgText);

         holder.topLine = convertView.findViewById(R.id.msgHistoryTopLine);
         holder.bottomLine = convertView.findViewById(R.id.msgHistoryBottomLine);

         holder.unreadIconLayout = convertView.findViewById(R.id.msgHistoryMsgUnreadIconLayout);
         holder.unreadText = convertView.findViewById(R.id.msgHistoryMsgUnreadText);

         if (childClickListener != null) {
            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.msgHistoryMsgLayout);
            holder.messageLayout = ll;
            if (ll != null) {
               ll.setOnClickListener(childClickListener);
            }
         }
         if (groupClickListener != null && (null != (photo = holder.userPhoto))) {
            photo.setOnClickListener(groupClickListener);
         }

         convertView.setTag(holder);
      } else {
         holder = (ChildViewHolder) convertView.getTag();
      }

      if (null == convertView)
         AppLogger.logError("getView", "!view null MessagesHistoryExpandableListAdapter.getChildView");

      boolean hasEntry = entry != null;
      if (hasEntry) {
         bindChild(holder, entry, childPosition == 0, isLastChild);
         // Rows with an entry are made long-clickable and visible.
         convertView.setLongClickable(true);
         convertView.setVisibility(View.VISIBLE);
      } else {
         convertView.setVisibility(View.GONE);
      }
      // The parent is made visible whenever a real entry is shown.
      if (parent != null && hasEntry) {
         parent.setVisibility(View.VISIBLE);
      }

      return convertView;
   }

   @Override
   public int getChildrenCount(int groupPosition) {
      DaySection section = (DaySection) getGroup(groupPosition);
      int count = section != null ? section.getEntryCount() : 0;
      if (count == 0) {
         AppLogger.logWarning("msghist", "!!! child count = 0 for group " + String.valueOf(groupPosition));
      }
      return count;
   }

   @Override
   public Object getGroup(int groupPosition) {
      DaySection section = (groupPosition >= 0 && groupPosition < getGroupCount()) ?
            (groups != null ? groups.get(groupPosition) : null) : null;
      if (section == null) {
         AppLogger.logError("msghist", "!!! null group at" + String.valueOf(groupPosition));
      }
      return section;
   }

   @Override
   public int getGroupCount() {
      return groups != null ? groups.size() : 0;
   }

   @Override
   public long getGroupId(int groupPosition) {
      DaySection section = (DaySection)getGroup(groupPosition);
      return section != null ? section.timestamp : 0;
   }

   @Override
   public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      DaySection section = (DaySection) getGroup(groupPosition);
      GroupViewHolder holder;
      if (convertView == null) {
         convertView = inflateGroup(parent);
         holder = new GroupViewHolder();
         holder.dateText = convertView.findViewById(R.id.msgHistoryGroupDateText);
         convertView.setTag(holder);
      } else {
         holder = (GroupViewHolder) convertView.getTag();
      }
      if (null == convertView) {
         AppLogger.logError("getView", "!view null MessagesHistoryExpandableListAdapter.getGroupView");
      }

      boolean hasSection = section != null;
      if (hasSection) {
         if (!isExpanded) {
            AppLogger.logInfo("getView", "MessagesHistoryExpandableListAdapter.getGroupView collapsed");
            if (listView != null) {
               listView.expandGroup(groupPosition);
            }
         }
         bindGroup(holder, section, isExpanded);
      }
      convertView.setVisibility(hasSection ? View.VISIBLE : View.GONE);
      return convertView;
   }

   @Override
   public boolean hasStableIds() {
      return true;
   }

}
