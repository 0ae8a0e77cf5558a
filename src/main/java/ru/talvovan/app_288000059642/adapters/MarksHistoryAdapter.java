/*
 * Feeds an ExpandableListView with day headers from DayGroup and one row per SearchItem inside
 * each day. getGroupView and getChildView inflate a layout only when no recycled view is given,
 * cache the views they look up in a holder stored as the row tag, and attach click listeners at
 * inflation time. bindChildView fills the name, time, avatar, favorite, flag and alarm badges,
 * mark text and menu button, and hides the views this screen does not use. It then hands the row
 * to alignTexts, which shifts the text containers vertically on Lollipop and later. Each
 * SearchItem is tagged on its row and menu button so the listeners can recover it. getGroupView
 * expands any collapsed group it draws, so days stay open.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.AvatarUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.IconLoader;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class MarksHistoryAdapter
        extends BaseExpandableListAdapter {

    /**
     * Used only to expand groups that are drawn collapsed; when it is null, groups are left as
     * they are.
     */
    private ExpandableListView listView;
    /**
     * Passed to IconAnimator.registerTarget as the owner of the alarm-icon animations.
     */
    private Object host;

    /**
     * Views found once per inflated child row and kept in the row's tag for reuse; a field is null
     * when the layout lacks that id.
     */
    public static final class ChildViewHolder {
        ImageView photo, favoriteIcon, flagIcon, alarmIcon;
        TextView nameText, timeText;
        RelativeLayout markImageLayout;
        ImageView markImage, markAlarmAnimation;
        TextView markText;
        LinearLayout reminderLayout;
        TextView reminderText;
        RelativeLayout menuButtonLayout;
        ImageView menuButton;
        RelativeLayout totalLayout;
        LinearLayout bottomLine;
        RelativeLayout mainLayout;
    }

    public static final class GroupViewHolder {
        TextView dateText;
    }

    private BaseActivity activity;
    private List<DayGroup> groups = null;
    private LayoutInflater inflater = null;
    private View.OnClickListener totalClickListener, photoClickListener, menuClickListener;
    public HashSet<String> expandedKeys = new HashSet<String>();

    /**
     * The group list is kept by reference, not copied, so later changes to it show up on the next
     * redraw.
     */
    public MarksHistoryAdapter
            (BaseActivity ctx, List<DayGroup> entries, View.OnClickListener clickListener,
             View.OnClickListener photoClickListener, View.OnClickListener menuClickListener,
             ExpandableListView listView, Object host) {
        groups = entries;
        inflater = BaseActivity.getInflater(ctx);
        activity = ctx;
        totalClickListener = clickListener;
        this.photoClickListener = photoClickListener;
        this.menuClickListener = menuClickListener;
        expandedKeys.clear();
        this.listView = listView;
        this.host = host;
    }

    private void bindChildView(final ChildViewHolder holder, final SearchItem entry,
                               boolean addSpaceAbove, boolean addSpaceBelow) {
        TextView view;

        Element element = entry.category;
        // Color string for the element, parsed below with Color.parseColor to tint the name text.
        String colorStr2 = Element.getColorFor(element);

        // ELEMENT NAME
        view = holder.nameText;
        if (null != view) {
            TextStyleUtils.applyTypeface(view, activity);
            TextStyleUtils.setViewTextSize(view, FontSettingsController.getContactsUserNameSize());
            // Elegant text height is applied only on Lollipop and later.
            if (hasElegantTextSupport()) {
                view.setElegantTextHeight(true);
            }
            view.setText(entry.category.getTitle());
            view.setTextColor(Color.parseColor(colorStr2));
        }

        // MARK TIME
        view = holder.timeText;
        if (null != view) {
            TextStyleUtils.applyTypeface(view, activity);
            TextStyleUtils.setViewTextSize(view, FontSettingsController.getMessagesDateSize());
            if (hasElegantTextSupport()) {
                view.setElegantTextHeight(true);
            }
            view.setText(StringUtils.formatTime(entry.time));
        }

        // Store the entry to quickly get back to it later
        if (null != holder.totalLayout) {
            // The entry is stored on the whole row so totalClickListener can read the SearchItem
            // back from the clicked view.
            holder.totalLayout.setTag(entry);
        }
        RelativeLayout rl = holder.mainLayout;

        // Show an avatar (either the contact's or the element's default icon)
        SessionManager.setUserFlags(element);
        Drawable avatar = (element instanceof Contact)
                ? AvatarUtils.getAvatar((Contact) element, true)
                : IconLoader.getAvatar(element, true);
        // Avatar size drives the badge sizes, the photo size and the bottom-line margin. It is
        // zeroed when the row has no photo view, which shrinks the badges to 0 and leaves only the
        // 10dp margin.
        int avatarHeight = DrawableUtils.getIconSize().height;
        int avatarWidth = DrawableUtils.getIconSize().width;
        ImageView photoImg = null;
        photoImg = holder.photo;
        if (photoImg != null) {
            photoImg.setImageDrawable(avatar);
            photoImg.setTag(element);
        } else {
            avatarHeight = 0;
            avatarWidth = 0;
        }

        // Favorite icon, the standard variant for elements that are not favorites
        ImageView mark = holder.favoriteIcon;
        if (mark != null) {
            // The element counts as a favorite only when it is non-null and its id key is in
            // Element.favoriteIds; otherwise the "_standard" star is chosen.
            boolean isFavorite = (null != element) && Element.favoriteIds.contains(element.toIdKey());
            String iconName = String.format("@drawable;vmg_favorites_star%s",
                    (isFavorite ? "" : "_standard"));
            // Each badge is a third of the avatar, using integer division. Example: a 48x48 avatar
            // gives 16x16 badges.
            DrawableUtils.setViewSize(holder.favoriteIcon, avatarWidth / 3, avatarHeight / 3);
            Drawable farsite = DrawableUtils.getDrawable(iconName);
            holder.favoriteIcon.setImageDrawable(farsite);
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        }

        // Flag icon
        mark = holder.flagIcon;
        if (mark != null) {
            // The flag drawable name is picked from the element's unread count.
            String iconName = String.format("@drawable;%s",
                    MarkListView.getFlagDrawableName(element.getUnreadCount(), false));
            DrawableUtils.setViewSize(holder.flagIcon, avatarWidth / 3, avatarHeight / 3);
            Drawable farsite = DrawableUtils.getDrawable(iconName);
            holder.flagIcon.setImageDrawable(farsite);
            holder.flagIcon.setVisibility(View.VISIBLE);
        }

        // Alarm icon, active or inactive
        mark = holder.alarmIcon;
        if (mark != null) {
            // A count of 0 or more selects the active alarm icon, and a negative count selects the
            // inactive one. Only a count above 0 registers the icon for animation, and it plays
            // only when registerTarget returns 0 or more.
            int alarms = element.getAlarmCount(3);
            DrawableUtils.setViewSize(holder.alarmIcon, avatarWidth / 3, avatarHeight / 3);
            boolean active = (alarms >= 0);
            String iconName = String.format("@drawable;vmg_alarm%s",
                    (active ? "" : "_inactive"));
            if (alarms > 0) {    // one or more active alarms
                // setup animation
                if (IconAnimator.registerTarget(111,
                        holder.alarmIcon, true, "msgHistoryUserAlarm", host) >= 0) {
                    BaseActivity.playAlarmAnimation(holder.alarmIcon);
                }
            } else {
                if (IconAnimator.registerTarget(111,
                        holder.alarmIcon, false, "msgHistoryUserAlarm", host) == 0) {
                    // reset rotation
                    holder.alarmIcon.setPivotX(0);
                    holder.alarmIcon.setPivotY(0);
                    holder.alarmIcon.setRotation(0);
                }
            }
            Drawable farsite = DrawableUtils.getDrawable(iconName);
            holder.alarmIcon.setImageDrawable(farsite);
            holder.alarmIcon.setVisibility(View.VISIBLE);
        }

        // The photo is resized only when both avatar sides are non-zero, which means a photo view
        // exists.
        if (avatarWidth * avatarHeight != 0) {
            DrawableUtils.setViewSize(photoImg, avatarWidth, avatarHeight);
        }

        // MARK TEXT
        view = holder.markText;
        if (null != view) {
            TextStyleUtils.applyTypeface(view, activity);
            TextStyleUtils.setViewTextSize(view, FontSettingsController.getContactsOrgNameSize());
            if (hasElegantTextSupport()) {
                view.setElegantTextHeight(true);
            }
            String clColor = "#002880";
            view.setLinkTextColor(Color.parseColor(clColor));
            // buildText gets 1.1 times the user-name size in pixels, then the view's current text
            // size and paint. Example: a user-name size of 20px gives 22px as the first argument.
            view.setText(
                entry.buildText(
                        1.1f * TextStyleUtils.toPx(
                            FontSettingsController.getContactsUserNameSize(), activity),
                        view.getTextSize(),
                        view.getPaint()
                )
            );
        }

        // No single mark image is used in Marks History
        ImageView image = holder.markImage;
        // The single mark image is hidden only when both the image and its layout were found.
        if (null != image) {
            RelativeLayout rlImage = holder.markImageLayout;
            if (null != rlImage) {
                rlImage.setVisibility(View.GONE);
                holder.markImage.setVisibility(View.GONE);
            }
        }

        image = holder.markAlarmAnimation;
        if (null != image) {
            image.setVisibility(View.GONE);
        }

        FontSettingsController.getMessagesDateSize();

        // Hide reminder elements of the renderer that aren't used
        LinearLayout reminder = holder.reminderLayout;
        if (null != reminder) {
            reminder.setVisibility(View.GONE);
            holder.reminderText.setVisibility(View.GONE);
        }

        if (null != holder.menuButton) {
            String point = "vmg_main_menu_item_marks_group_dark";
            String iconName = String.format("@drawable;vmg_empty_scale=1.5f;%s", point);
            Drawable menuItemDrawable = DrawableUtils.getDrawable(iconName);
            // newDrawable().mutate() gives each row its own drawable, so changing its state cannot
            // affect other rows that share the same constant state.
            menuItemDrawable = menuItemDrawable.getConstantState().newDrawable().mutate();
            holder.menuButton.setImageDrawable(menuItemDrawable);
            // The entry is tagged on the button so menuClickListener can find which item was
            // tapped.
            holder.menuButton.setTag(entry);
            holder.menuButton.setVisibility(View.VISIBLE);
        }

        // The bottom line is hidden on the last child of a group
        LinearLayout line = holder.bottomLine;
        if (null != line) {
            // isLastChild arrives here as addSpaceBelow, so the last row of a day shows no bottom
            // line.
            line.setVisibility(addSpaceBelow ? View.GONE : View.VISIBLE);
            int margin = 10;
            // Left margin is the avatar width plus 10dp. Example: a 48px avatar at density 2 gives
            // 48 + 20 = 68px.
            int margin2 = avatarWidth + TextStyleUtils.dpToPx(margin, activity);
            setLayoutMargins(line, margin2, 0);
        }

        // Alignment runs last, after all texts and visibilities are set, so the measurements match
        // what will be shown.
        alignTexts(holder.totalLayout, holder.nameText, holder.markText);
    }

    private void bindGroupView(final GroupViewHolder holder, final DayGroup group, boolean isExpanded) {
        // The header shows the day formatted from the group's dayStart, at the messages text size.
        TextView view = holder.dateText;
        if (null != view) {
            view.setVisibility(View.VISIBLE);
            TextStyleUtils.applyTypeface(view, activity);
            TextStyleUtils.setViewTextSize(view, FontSettingsController.getMessagesTextSize());
            view.setText(StringUtils.formatDayHeader(group.dayStart));
            TextStyleUtils.setDefaultPadding(view, activity);
        }
    }

    private boolean hasElegantTextSupport() {
        // Both elegant text height and alignTexts are limited to API 21 (Lollipop) and later.
        return SessionManager.isSdkAtLeast(android.os.Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Shift the containers of the visible texts vertically, according to the descender space left
     * below their baselines and the height of the row.
     *
     * @param layout to evaluate for height
     * @param name text shown on top
     * @param serv text shown below the name
     */
    private void alignTexts(RelativeLayout layout, TextView name, TextView serv) {
        if (!hasElegantTextSupport()) {
            return;
        } else if ((null == layout) || (null == name) || (null == serv)) {
            return;
        }

        // collect all visible tv's within group
        ArrayList<TextView> tva = new ArrayList<TextView>();
        if (name.getVisibility() == View.VISIBLE) tva.add(name);
        if (serv.getVisibility() == View.VISIBLE) tva.add(serv);
        if (tva.size() < 2) { // need at least two texts to align!
            return;
        }
        // vertical offsets caused by descender space below according baseline
        // there's no method TextView.getDescent(), so we'll measure by subtracting baseline from
        // total height (lineHeight)
        int[] decs = new int[tva.size()], bass = new int[tva.size()];
        int lines, y, lineHeight;
        int disp, mdts, best, desc, cent;
        float shift;

        // get total height of all tv's
        disp = ScreenUtils.getDisplaySize(activity).x;
        mdts = View.MeasureSpec.makeMeasureSpec(disp, View.MeasureSpec.AT_MOST);
        lines = 0;
        for (int i = 0; i < tva.size(); i++) {
            TextView tv = tva.get(i);
            tv.measure(mdts, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            lineHeight = tv.getMeasuredHeight();
            bass[i] = tv.getBaseline();
            decs[i] = lineHeight - bass[i]; // best estimate
            // Each text adds its height minus twice its descent. Example: height 30 with baseline
            // 24 gives descent 6 and adds 18.
            lines += lineHeight - 2 * decs[i];
        }

        // Three quarters of the first and last descents, but never below the first descent.
        // Example: descents 6 and 4 give (3*10)/4 = 7.
        cent = (3 * (decs[0] + decs[tva.size() - 1])) / 4;
        if (cent < decs[0]) {
            cent = decs[0];
        }

        // With cent 7 and descents 6 and 4, desc is -3. That value moves the last text's
        // great-grandparent up 3px when it is a LinearLayout.
        desc = cent - decs[0] - decs[tva.size() - 1]; // new desc at last (lowest) line's base
        ViewParent vp = tva.get(tva.size() - 1).getParent().getParent().getParent();
        if(null != vp && vp instanceof LinearLayout) ((LinearLayout) vp).setTranslationY(desc);

        y = lines + cent + (2 * decs[tva.size() - 1]);
        layout.measure(mdts, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The row's own measured height is used as the target, but never less than the avatar icon
        // height.
        best = layout.getMeasuredHeight();
        best = Math.max(best, DrawableUtils.getIconSize().height);

        // By default the shift is the last descent minus the first, e.g. 4 - 6 = -2. When y is
        // below the target, half the gap is added: target 60 and y 45 give 4 + 7.5 - 6 = 5.5.
        shift = decs[tva.size() - 1] - decs[0];
        if (y < best) {
            shift = decs[tva.size() - 1] * 1.0f + (best - y) * .5f - decs[0] * 1.0f;
        }
        vp = tva.get(0).getParent();
        if (null != vp && vp instanceof LinearLayout) ((LinearLayout) vp).setTranslationY(shift);
    }

    /**
     * Changes only the left and top margins and keeps the right and bottom ones. The line's
     * parameters must be RelativeLayout.LayoutParams, or the cast throws ClassCastException.
     */
    private void setLayoutMargins(LinearLayout line, int leftMargin, int topMargin) {
        if (null == line) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) line.getLayoutParams();
        if (null != params) {
            params.setMargins(leftMargin,
                    topMargin,
                    params.rightMargin,
                    params.bottomMargin);
        }
    }

    public View inflateChildLayout(ViewGroup parent) {
        // attachToRoot is false because the list itself attaches the returned row.
        return inflater.inflate(R.layout.marks_history_one_entry_layout, parent, false);
    }

    public View inflateGroupLayout(ViewGroup parent) {
        return inflater.inflate(R.layout.messages_history_group_layout, parent, false);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null and logs an error when the group or the item at that position is missing.
        DayGroup dGroup = (DayGroup) getGroup(groupPosition);
        SearchItem result = null;
        if (null != dGroup) {
            result = dGroup.itemAt(childPosition);
        }
        if (null == result) {
            AppLogger.logError("msghist", "!!! child null group=" + String.valueOf(groupPosition)
                    + " child=" + String.valueOf(childPosition));
        }
        return result;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Object childObj = getChild(groupPosition, childPosition);
        SearchItem child = (null == childObj ? null : (SearchItem) childObj );
        // The item's own id, or 0 for a missing child; hasStableIds relies on these ids.
        return null == child ? 0 : child.id;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        SearchItem entry = (SearchItem) getChild(groupPosition, childPosition);
        View rowView = null;
        ChildViewHolder holder = null;

        // A new layout and holder are built only without a recycled view; otherwise the holder
        // comes back from the row tag.
        if (null == view) {
            rowView = inflateChildLayout(viewGroup);

            holder = new ChildViewHolder();

            holder.photo = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryElementPhotoImg);
            holder.favoriteIcon = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryElementMarkFavoriteImg);
            holder.flagIcon = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryElementMarkFlagImg);
            holder.alarmIcon = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryElementMarkAlarmImg);
            ImageView userStatusImg = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryUserStatusImg);
            ImageView userDraftStatusImg = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryUserDraftStatusImg);
            ImageView userAlarmAnimationImg = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryUserAlarmAnimationImg);
            ImageView userInputAnimationImg = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryUserTypingAnimationImg);
            holder.nameText = (TextView)
                    rowView.findViewById(R.id.marksHistoryEntryElementName);
            holder.timeText = (TextView)
                    rowView.findViewById(R.id.marksHistoryEntryMarkTime);

            holder.markImageLayout = (RelativeLayout)
                    rowView.findViewById(R.id.marksHistoryEntryMarkImageRelativeLay);
            holder.markImage = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryMarkImageView);

            holder.markAlarmAnimation = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryMarkAlarmAnimationImage);
            ImageView markFlagImg = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryMarkFlagImage);
            ImageView markFavoriteImg = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryMarkFavoriteImage);
            ImageView markAlarmImg = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryMarkAlarmImage);
            holder.markText = (TextView)
                    rowView.findViewById(R.id.marksHistoryEntryMarkText);

            holder.reminderLayout = (LinearLayout)
                    rowView.findViewById(R.id.marksHistoryEntryReminderLayout);
            ImageView reminderImg = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryReminderImg);
            holder.reminderText = (TextView)
                    rowView.findViewById(R.id.marksHistoryEntryReminderText);

            holder.menuButtonLayout = (RelativeLayout)
                    rowView.findViewById(R.id.marksHistoryEntryMenuBtnLayout);
            holder.menuButton = (ImageView)
                    rowView.findViewById(R.id.marksHistoryEntryMenuBtn);

            holder.totalLayout = (RelativeLayout)
                    rowView.findViewById(R.id.marksHistoryEntryTotalLayout);
            holder.bottomLine = (LinearLayout)
                    rowView.findViewById(R.id.marksHistoryEntryBottomLine);

            RelativeLayout msgEntryLayout = (RelativeLayout)
                    rowView.findViewById(R.id.marksHistoryEntryLayout);
            RelativeLayout msgEntryMainLayout = (RelativeLayout)
                    rowView.findViewById(R.id.marksHistoryEntryMainLay);
            holder.mainLayout = msgEntryMainLayout;

            // Listeners are attached once at inflation, and recycled rows keep them, so binding
            // only changes tags and content.
            if (null != totalClickListener) {
                if (null != holder.totalLayout) {
                    holder.totalLayout.setOnClickListener(totalClickListener);
                }
            }
            if (null != photoClickListener) {
                if (null != holder.photo) {
                    holder.photo.setOnClickListener(photoClickListener);
                }
            }
            if (null != menuClickListener) {
                if (null != holder.menuButtonLayout) {
                    holder.menuButtonLayout.setOnClickListener(menuClickListener);
                }
                if (null != holder.menuButton) {
                    holder.menuButton.setOnClickListener(menuClickListener);
                }
            }
            rowView.setTag(holder);
        } else {
            rowView = view;
            holder = (ChildViewHolder) view.getTag();
        }

        // A missing entry leaves the row GONE, while a present one is bound and made visible.
        int visibility = View.GONE;
        if (null != rowView) {
            if (null != entry) {
                // The first child passes true as addSpaceAbove, and the last child passes true as
                // addSpaceBelow.
                bindChildView(holder, entry, childPosition == 0, isLastChild);
                rowView.setLongClickable(true);
                visibility = View.VISIBLE;
            }
        } else {
            AppLogger.logError("getView", "!view null MessagesHistoryExpandableListAdapter.getChildView");
        }
        rowView.setVisibility(visibility);
        if ((null != viewGroup) && (null != entry)) {
            // A present entry keeps the parent list shown.
            viewGroup.setVisibility(View.VISIBLE);
        }
        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        DayGroup group = (DayGroup) getGroup(groupPosition);
        // A missing group reports 0 children and logs a warning.
        int result = null == group ? 0 : group.count();
        if (0 == result) {
            AppLogger.logWarning("markshistory",
                    "!!! child count = 0 for group " + String.valueOf(groupPosition));
        }
        return result;
    }

    @Override
    public Object getGroup(int groupPosition) {
        DayGroup result = null;
        // Positions outside 0..count-1 return null and log an error instead of throwing.
        if ((groupPosition >= 0) && (groupPosition < getGroupCount()) && (null != groups)) {
            result = groups.get(groupPosition);
        }
        if (null == result) {
            AppLogger.logError("markshistory", "!!! null group at" + String.valueOf(groupPosition));
        }
        return result;
    }

    @Override
    public int getGroupCount() {
        return (null == groups) ? 0 : groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        DayGroup group = (DayGroup) getGroup(groupPosition);
        // The day start doubles as the group id, so each day keeps its id across data changes.
        return null == group ? 0 : group.dayStart;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        DayGroup group = (DayGroup) getGroup(groupPosition);
        View rowView;
        GroupViewHolder holder;

        if (null == view) {
            rowView = inflateGroupLayout(parent);

            holder = new GroupViewHolder();

            holder.dateText = (TextView) rowView.findViewById(R.id.msgHistoryGroupDateText);

            rowView.setTag(holder);
        } else {
            rowView = view;
            holder = (GroupViewHolder) view.getTag();
        }
        if (rowView == null) {
            AppLogger.logError("markshistory", "getView > !view null MarksHistoryExpandableListAdapter.getGroupView");
        }

        int vis = View.GONE;
        if ((rowView != null) && (group != null)) {
            // A group drawn while collapsed is expanded again through listView, so days cannot
            // stay closed; an info line is logged.
            if (!isExpanded) {
                AppLogger.logInfo("markshistory", "getView > MarksHistoryExpandableListAdapter.getGroupView collapsed");
                if (listView != null) {
                    listView.expandGroup(groupPosition);
                }
            }
            vis = View.VISIBLE;
            bindGroupView(holder, group, isExpanded);
        }
        // The header is hidden when the group is missing.
        rowView.setVisibility(vis);
        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids come from item ids and dayStart, which lets the list match rows across data
        // changes.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; taps are handled by the listeners set on the inner views.
        return false;
    }
}
