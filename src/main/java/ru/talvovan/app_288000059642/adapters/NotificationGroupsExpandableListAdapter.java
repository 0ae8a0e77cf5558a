/*
 * Feeds an expandable list where each group is one entry of the supplied item list and its
 * children are the notification groups AppNotificationManager returns for that entry. Only Integer
 * items get a header title and children; any other item gives a header with no new text and zero
 * children. getChildrenCount and getChild both fetch the sorted list on every call, so child
 * positions match only while that list is the same between the two calls. Each child caption
 * carries a key in its tag for the one shared click listener to read.
 */
package ru.talvovan.app_288000059642.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class NotificationGroupsExpandableListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater = null;
    private List<Object> items = null;
    private Activity activity = null;
    /**
     * Shared by every child caption; it is attached once, when a child view is inflated, and
     * reused views keep it.
     */
    private View.OnClickListener clickListener = null;

    public NotificationGroupsExpandableListAdapter(Activity act, List<Object> itemsParam,
                                                   View.OnClickListener clickListnr) {
        // The list is held by reference, so items the caller adds or removes show up in the next
        // getGroupCount or getGroup call.
        items = itemsParam;
        inflater = BaseActivity.inflaterFor(act);
        activity = act;

        clickListener = clickListnr;
    }

    @Override
    public boolean hasStableIds() {
        // False fits the constant -1 ids returned for groups and children, which carry no
        // identity.
        return false;
    }

    @Override
    public int getGroupCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return -1L;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Bounds are checked here so the count and child methods can pass any position; a null
        // list or an out-of-range position gives null, which they treat as a group with no
        // children.
        if ((items != null) && (groupPosition >= 0) && (groupPosition < items.size()))
            return items.get(groupPosition);
        else
            return null;
    }

    public View createGroupView(ViewGroup parent) {
        return inflater.inflate(R.layout.contactlist_group_layout, parent, false);
    }

    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        GroupViewHolder holder;

        Object groupObject = getGroup(groupPosition);

        // A reused view keeps its holder in the tag, so findViewById runs only when a row is first
        // inflated.
        if (view == null) {
            view = createGroupView(parent);
            holder = new GroupViewHolder();
            holder.groupText = (TextView)view.findViewById(R.id.GroupTextView);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder)view.getTag();
        }

        if (view == null) {
            AppLogger.logError("getView", "!view null " + NotificationGroupsExpandableListAdapter.class.getSimpleName() + ".getGroupView");
        }

        if (groupObject != null) {
            // Only an Integer item is a notification type; for any other item the header text is
            // not set here.
            if (groupObject instanceof Integer) {
                int groupType = (Integer) groupObject;
                TextStyleUtils.applyTypefaceAndSize(holder.groupText, activity);
                holder.groupText.setText(AppNotificationManager.getTypeTitle(groupType));
            }
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Object groupObject = getGroup(groupPosition);
        int childrenCount = 0;

        if (groupObject != null) {
            if (groupObject instanceof Integer) {
                int groupType = (Integer) groupObject;

                // Counted from the same sorted list that getChild indexes, so child positions line
                // up with it.
                childrenCount = AppNotificationManager.getSortedGroupsForType(groupType).size();
            }
        }

        return childrenCount;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object groupObject = getGroup(groupPosition);

        if (groupObject != null) {
            if (groupObject instanceof Integer) {
                int groupType = (Integer) groupObject;
                ArrayList<AppNotificationManager.NotificationGroup> sortedGroups
                        = AppNotificationManager.getSortedGroupsForType(groupType);

                // A position outside the sorted list, including any position when it is empty,
                // falls through to null.
                if ((childPosition >= 0) && (childPosition < sortedGroups.size()))
                    return sortedGroups.get(childPosition);
            }
        }

        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return -1L;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; taps are handled by the listener on the caption view instead.
        return false;
    }

    public View createChildView(ViewGroup parent) {
        return inflater.inflate(R.layout.one_notification_response_layout, parent, false);
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        ChildViewHolder holder;

        Object childObject = getChild(groupPosition, childPosition);

        if (view == null) {
            view = createChildView(parent);
            holder = new ChildViewHolder();
            holder.captionText = (TextView)view.findViewById(R.id.notificationCaptionText);

            // The listener goes on the caption rather than the row, and only at inflation, because
            // a reused view already has it.
            if ((clickListener != null) && (holder.captionText != null)) {
                holder.captionText.setOnClickListener(clickListener);
            }

            view.setTag(holder);
        } else {
            holder = (ChildViewHolder)view.getTag();
        }

        if (view == null) {
            AppLogger.logError("getView", "!view null " + NotificationGroupsExpandableListAdapter.class.getSimpleName() + ".getChildView");
        }

        if (childObject != null) {
            AppNotificationManager.NotificationEntry notificationEntry = null;
            AppNotificationManager.NotificationGroup notificationGroup = null;

            // Either a NotificationEntry or a NotificationGroup is shown; an entry supplies its
            // own text and key, a group has them built by AppNotificationManager.
            if (childObject instanceof AppNotificationManager.NotificationEntry) {
                notificationEntry = (AppNotificationManager.NotificationEntry) childObject;
            } else if (childObject instanceof AppNotificationManager.NotificationGroup) {
                notificationGroup = (AppNotificationManager.NotificationGroup) childObject;
            }

            if ((notificationEntry != null) || (notificationGroup != null)) {
                String text = (notificationEntry != null) ? notificationEntry.getText() : AppNotificationManager.formatGroupText(notificationGroup, false);
                String groupKey = (notificationEntry != null) ? notificationEntry.getKey() : AppNotificationManager.buildGroupKey(notificationGroup);

                TextStyleUtils.applyTypefaceAndSize(holder.captionText, activity);
                holder.captionText.setText(text);
                // The tag holds the entry or group key so the shared listener can tell which
                // caption was tapped; a reused view has its old tag overwritten here.
                holder.captionText.setTag(groupKey);
            }
        }

        return view;
    }

    
    /**
     * Holds the caption view so getChildView skips findViewById on reused rows.
     */
    public static final class ChildViewHolder {
        TextView captionText;
    }

    public static final class GroupViewHolder {
        TextView groupText;
    }

}
