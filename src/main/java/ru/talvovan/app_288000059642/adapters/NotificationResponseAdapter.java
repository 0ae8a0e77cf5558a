/*
 * Shows a list of notification items as caption rows, where each item is either a single
 * notification entry or a notification group. getCount and getItem read the adapter's own list,
 * not the storage inside ArrayAdapter. getView puts into each row the text and key that
 * AppNotificationManager gives for that item, and it wires every caption to one shared click
 * listener.
 */
package ru.talvovan.app_288000059642.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.utils.AppNotificationManager;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class NotificationResponseAdapter extends ArrayAdapter {
    private final Activity context;
    /**
     * Holds items of mixed kinds. Only NotificationEntry and NotificationGroup objects produce a
     * filled row.
     */
    private List<Object> items;
    private View.OnClickListener onClickListener;

    /**
     * Caches the caption lookup on each row view, so a recycled row skips findViewById.
     */
    public static final class NotificationViewHolder {
        TextView captionText;

        public NotificationViewHolder() {
            this.captionText = null;
        }
    }

    public NotificationResponseAdapter(Activity context, List<Object> items, View.OnClickListener onClickListener) {
        // Only the layout id is passed up and no list is given to ArrayAdapter, so the getCount
        // and getItem overrides below must supply the data.
        super(context, R.layout.one_notification_response_layout);
        this.context = context;
        this.onClickListener = onClickListener;
        this.items = items;
    }

    /**
     * Returns the one response row layout for any type, so a recycled view fits every item
     * whatever its type.
     */
    private int layoutFor(int notificationType) {
        return R.layout.one_notification_response_layout;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        // A null item or an object of another kind returns convertView unchanged, which may itself
        // be null.
        if (item == null) {
            return convertView;
        }
        AppNotificationManager.NotificationEntry entry = null;
        AppNotificationManager.NotificationGroup group = null;
        if (item instanceof AppNotificationManager.NotificationEntry) {
            entry = (AppNotificationManager.NotificationEntry) item;
        } else if (item instanceof AppNotificationManager.NotificationGroup) {
            group = (AppNotificationManager.NotificationGroup) item;
        }
        if (entry == null && group == null) {
            return convertView;
        }
        if (convertView == null) {
            // Exactly one of entry and group is non-null here, so the layout is chosen from the
            // type of whichever one is set.
            convertView = BaseActivity.getInflater(this.context).inflate(entry != null ? layoutFor(entry.type) : layoutFor(group.type), null, true);
            TextView captionText = (TextView) convertView.findViewById(R.id.notificationCaptionText);
            NotificationViewHolder viewHolder = new NotificationViewHolder();
            viewHolder.captionText = captionText;
            convertView.setTag(viewHolder);
        }
        NotificationViewHolder viewHolder = (NotificationViewHolder) convertView.getTag();
        // If the layout lacks the caption view, the row is returned without text or a click
        // handler.
        if (viewHolder.captionText != null) {
            TextStyleUtils.applyTypefaceAndSize(viewHolder.captionText, this.context);
            String text = entry != null ? entry.getText() : AppNotificationManager.formatGroupText(group, false);
            String key = entry != null ? entry.getKey() : AppNotificationManager.buildGroupKey(group);
            viewHolder.captionText.setText(text);
            // The key is stored as the caption's tag so the single shared listener can tell which
            // entry or group was tapped.
            viewHolder.captionText.setTag(key);
            viewHolder.captionText.setOnClickListener(this.onClickListener);
        }
        return convertView;
    }
}
