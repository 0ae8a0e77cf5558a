package ru.talvovan.app_288000059642.marks;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.adapters.MarkListAdapter;
import ru.talvovan.app_288000059642.adapters.SearchItem;
import ru.talvovan.app_288000059642.adapters.SpinnerItem;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class MarkListView implements  View.OnClickListener {


    private BaseActivity activity;
    private ArrayList<SearchItem>  marks;
    private MarkListAdapter.DataSource dataSource;
    public interface AnchorProvider {
        Point getPoint();
    }

    public interface ActionCallback {
        void onDone();
    }
    public interface ActionListener {
        void onDone();
    }


    private LinearLayout rootLayout = null;

    private ImageView   iconView = null;
    private TextView    noMarksDismiss = null;
    private ImageButton cancelButton = null;
    private ImageButton bottomButton = null;

    private ArrayList<SpinnerItem> categoryItems;
    private int filterCount = 0;
    private int selectedIndex = -1;
    private String flagText = null;
    private boolean hasDateFilter = false;
    private boolean hidden = false;
    private String elementLabel = "";
    public Runnable callback = null;

    public static class FilterParams {
        public boolean isCopy;
        public boolean isLocked;
        public String itemName;
        public int elementType;
        public int elementIndex;
        public int depth;
        public int folderId;
        public int count;
        public String title;

        public FilterParams(boolean isCopy, boolean isLocked, Element element, String itemName, int elementType, int elementIndex, int depth, int folderId, int count, String title) {
            this.isCopy = isCopy;
            this.isLocked = isLocked;
            this.itemName = itemName;
            this.elementType = elementType;
            this.elementIndex = elementIndex;
            this.depth = depth;
            this.folderId = folderId;
            this.count = count;
            this.title = title;
         }
    }


    public static String getMarkIcons(int folderId, int folderLevel) {

        ArrayList<Integer> icons = new ArrayList<>();
        // Icon 0 is always first; 1 (pending reminder) and 2 (overdue) follow in that order, so
        // the list holds one to three entries.
        icons.add(0);

        boolean hasReminder = false;
        boolean hasOverdue = false;
        Cursor cursor = null;
        try {
            String remindSql = SqlQueries.Marks.selectRemindMinMax(folderLevel, folderId);
            cursor = DbHelper.queryRaw(remindSql);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    int dateStop = cursor.getInt(0);
                    int dateRemind = cursor.getInt(1);
                    // Rows with no reminder time (zero or negative) count neither as a reminder
                    // nor as overdue.
                    if (dateRemind <= 0) {
                        continue;
                    }
                    // Times are compared in whole seconds since the epoch, so the query's date
                    // columns must be stored in seconds.
                    int nowSeconds = (int) (System.currentTimeMillis() / 1000L);
                    // A reminder time already reached marks the element overdue and skips the
                    // pending-reminder flag, so a row whose reminder has fired adds only icon 2.
                    if (dateRemind <= nowSeconds) {
                        hasOverdue = true;
                        continue;
                    }
                    // A stop time already reached marks it overdue, but a future reminder still
                    // counts as pending, so both flags can come from one row.
                    if (dateStop > 0 && dateStop <= nowSeconds) {
                        hasOverdue = true;
                    }
                    hasReminder = true;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String talvovanId = Element.buildTalvovanId(folderId, folderLevel);
        if (!hasReminder) {
            // Periodic reminders are consulted only when no dated pending reminder was found.
            int periodicCount = SqlQueries.PeriodicReminders.countByElement(talvovanId);
            if (periodicCount > 0) {
                hasReminder = true;
            }
        }

        // An active reminder notification for this element also counts as overdue
        if (!hasOverdue) {
            NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // getActiveNotifications exists only from API 23; on older systems this check is
            // skipped and overdue rests on the database alone.
            if (notificationManager != null && SessionManager.isSdkAtLeast(23)) {
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                if (notifications != null && notifications.length > 0) {
                    for (StatusBarNotification statusBarNotification : notifications) {
                        if (statusBarNotification == null) {
                            continue;
                        }
                        String tag = statusBarNotification.getTag();
                        // Only tags carrying all three markers are parsed, so the tokenizer never
                        // runs on foreign notification tags.
                        if (tag == null || !tag.contains("minitel=") || !tag.contains(",objid=") || !tag.contains(",objtype=")) {
                            continue;
                        }

                        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
                        tokenizer.readUntil("minitel=");
                        // Text between "minitel=" and ",objid=" is the element id; it must equal
                        // buildTalvovanId exactly to match.
                        String tagTalvovanId = tokenizer.readUntil(",objid=");
                        if (tagTalvovanId.equals(talvovanId)) {
                            hasOverdue = true;
                            break;
                        }
                    }
                }
            }
        }

        if (hasReminder) {
            icons.add(1);
        }
        if (hasOverdue) {
            icons.add(2);
        }

        return buildAlarmFilter(icons);
    }

    public static String clockIcon(boolean animated, boolean asSprite) {
        return clockIconScaled(animated, asSprite, false);
    }

    public static String clockIconScaled(boolean animated, boolean asSprite, boolean large) {
        String scale = large ? "2.75f;" : "1.25f;";
        String spec = "$user_image;@drawable;vmg_empty_scale=" + scale;
        if (!animated) {
            spec += asSprite ? "vmg_clock_outline_gray" : "vmg_clock_outline_white";
        } else {
            spec += "vmg_clock_color";
        }
        // The large variant carries its size in the 2.75f empty scale alone and gets no extra
        // scale suffix.
        if (!large) {
            spec += "*scale=2f";
        }
        return spec;
    }

    /**
     * Returns 0 when the button, its tag or a parsable number is absent, so 0 cannot be told apart
     * from a real id of 0.
     */
    private int getLeftId() {
        int id = 0;
        if (cancelButton != null) {
            String tag = (String) cancelButton.getTag();
            if (tag != null) {
                id = StringUtils.parseIntOr(tag, 0);
            }
        }
        return id;
    }

    /**
     * Returns null unless the tag is a String.
     */
    private String getRightId() {
        String id = null;
        if (bottomButton != null) {
            Object tag = bottomButton.getTag();
            if (tag != null && tag instanceof String) {
                id = (String) tag;
            }
        }
        return id;
    }
    public static void openMarkFolder(BaseActivity activity, SearchItem item) {
        if (activity == null || item == null) {
            AppLogger.logError("EMRC", "goToMarkFolder input error");
            return;
        }

        // Only plain marks can be opened here; folder entries are logged and ignored.
        if (item.hasCategory || item.isHidden) {
            AppLogger.logError("EMRC", "goToMarkFolder mark is folder");
            return;
        }

        Element category = item.category;
        if (category == null) {
            AppLogger.logError("EMRC", "goToMarkFolder mark has no element");
            return;
        }

        BaseActivity.openFolder(activity, category, item.categoryLevel, false);
    }




    /**
     * False for a null or empty list or a null first entry; only the first item's isHidden is
     * consulted.
     */
    private boolean firstIsFolder() {
        boolean isFolder = false;
        if (marks != null && marks.size() != 0) {
            SearchItem item = marks.get(0);
            if (item != null && item.isHidden) {
                isFolder = true;
            }
        }
        return isFolder;
    }

    private void addFilterItem(Context context, LinearLayout parent, int color) {
        // Inflating needs a live activity, so nothing is added once it has gone.
        if (parent == null || context == null || !BaseActivity.isActive(activity)) {
            return;
        }
        View v = BaseActivity.getInflater(activity).inflate(R.layout.mark_filter_item_layout, null, false);

        ImageView icon = v.findViewById(R.id.markFilterImg);
        ImageView iconAnimated = v.findViewById(R.id.markFilterAnimatedImg);
        TextView text = v.findViewById(R.id.markFilterText);
        LinearLayout layout = v.findViewById(R.id.markFilterTotalLayout);

        icon.setImageDrawable(DrawableUtils.loadDrawable(getUserImageSpec(color, false)));
        iconAnimated.setVisibility(View.GONE);

        TextStyleUtils.applyTextStyle(text, context, 1.5f * TextStyleUtils.textSize9);
        text.setText(getColorName(color));
        text.setPadding(0, 0, TextStyleUtils.dpToPx(5.0F, context), 0);
        // The color travels as a string tag; the click handler parses it back, falling back to 0
        // if it is missing or unreadable.
        layout.setTag(String.valueOf(color));
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                int index = tag != null ? StringUtils.parseIntOr(tag, 0) : 0;
                // The flag button is updated before the popup is hidden.
                updateFlagButton(index);
                setFlagPopupVisible(false);
            }
        });

        parent.addView(v);
    }

}
