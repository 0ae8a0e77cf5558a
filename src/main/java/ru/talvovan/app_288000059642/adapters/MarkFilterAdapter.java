/*
 * Renders the rows of a spinner of filter items, each row an icon (or alarm clock with overlays)
 * plus a title. getView builds the collapsed row and getDropDownView the list rows; both pass
 * through getRowView into the static initView, which inflates or reuses a row, picks the icons,
 * margins, visibility and animation, then styles the title. measureMaxSize runs the same initView
 * on detached rows to find the largest row size. The items list backs getCount and getItem, and
 * payload is forwarded untouched to IconAnimator on every registration.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class MarkFilterAdapter extends ArrayAdapter {
    /**
     * Caches the four child views in the row's tag so a reused row skips the findViewById lookups.
     */
    public static final class ViewHolder {
        ImageView img;
        ImageView addImg;
        ImageView animatedImg;
        TextView text;
    }

    private final BaseActivity activity;
    private ArrayList<SpinnerItem> items;
    /**
     * Opaque value forwarded to every IconAnimator.registerTarget call this adapter makes.
     */
    private Object payload;

    public MarkFilterAdapter(BaseActivity activity, ArrayList<SpinnerItem> items, Object payload) {
        // The superclass receives no data, which is why getCount and getItem are overridden to
        // read the items list.
        super(activity, R.layout.mark_filter_item_layout);
        this.activity = activity;
        this.items = items;
        this.payload = payload;
    }

    /**
     * Builds every item as a fresh detached row in header mode and measures it with UNSPECIFIED
     * specs, so each reports its natural size. The result holds the largest width and largest
     * height independently, which may come from different items. A null activity, null list or
     * empty list gives (0,0).
     */
    public static Point measureMaxSize(ArrayList<SpinnerItem> items, BaseActivity activity, boolean isHeader, Object payload) {
        int maxViewHeight = 0;
        int maxViewWidth = 0;
        Point p = new Point(maxViewWidth, maxViewHeight);

        if (activity != null && items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                View view = initView(activity, items.get(i), null, null, true, isHeader, payload);
                if (view != null) {
                    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int viewHeight = view.getMeasuredHeight();
                    int viewWidth = view.getMeasuredWidth();
                    if (viewHeight > maxViewHeight) {
                        maxViewHeight = viewHeight;

                    }
                    if (viewWidth > maxViewWidth) {
                        maxViewWidth = viewWidth;
                    }
                }
            }
        }

        p.x = maxViewWidth;
        p.y = maxViewHeight;

        return p;
    }

    /**
     * A null item returns convertView unchanged, which may itself be null. Adapter rows always
     * pass nullTopMargin true, so their icons get no vertical margin.
     */
    private View getRowView(int pos, View convertView, ViewGroup parent, boolean fill_parent) {
        SpinnerItem item = (SpinnerItem) getItem(pos);
        if (item == null) return convertView;
        return initView(activity, item, convertView, parent, fill_parent, true, payload);
    }

    /**
     * fill_parent true selects the header fields (headerImageName, headerAnimated) and false the
     * plain ones (imageName, animated). nullTopMargin false adds the 5dp padding above and below
     * each icon.
     */
    public static View initView(BaseActivity activity, SpinnerItem item, View convertView, ViewGroup parent, boolean fill_parent, boolean nullTopMargin, Object payload) {

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.getInflater(activity);
            convertView = inflater.inflate(R.layout.mark_filter_item_layout, parent, false);
            ImageView img = (ImageView) convertView.findViewById(R.id.markFilterImg);
            ImageView addImg = (ImageView) convertView.findViewById(R.id.markFilterAddImg);
            ImageView animatedImg = (ImageView) convertView.findViewById(R.id.markFilterAnimatedImg);
            TextView text = (TextView) convertView.findViewById(R.id.markFilterText);
            holder = new ViewHolder();
            holder.img = img;
            holder.addImg = addImg;
            holder.animatedImg = animatedImg;
            holder.text = text;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (convertView == null)
            AppLogger.logError("getView", "!view null MarkFiltersListAdapter.initView forHeader=" + String.valueOf(fill_parent));

        if (item != null) {
            // Example: if 5dp is 10px, p2 is 5 and mp2 is -5, so an overlay can be pulled half the
            // padding back over the clock.
            int padding = TextStyleUtils.dpToPx(5.0F, activity);
            int p2 = padding / 2;
            int mp2 = -padding / 2;
            // Alarm filters in the header show a clock icon with optional static/ringing overlays
            boolean isAlarm = (fill_parent && item.headerImageName.contains("filter_alarm;"));
            // The markers are substrings ending in ';' within headerImageName, so several can be
            // combined in one name.
            if (isAlarm) {
                boolean isStatic = item.headerImageName.contains("static_alarm;");
                boolean isRinging = item.headerImageName.contains("ringing_alarm;");
                holder.img.setImageDrawable(DrawableUtils.getDrawable(MarkListView.clockIcon(false, true)));
                if (isStatic) {
                    holder.addImg.setImageDrawable(DrawableUtils.getDrawable(MarkListView.clockIconScaled(true, true, true)));
                }
                if (isRinging) {
                    // A reused row may still be running an animation, so it is cleared before the
                    // new drawable is set.
                    holder.animatedImg.clearAnimation();
                    holder.animatedImg.setImageDrawable(DrawableUtils.getDrawable(MarkListView.clockIconScaled(true, true, true)));
                }

                applyMargins(holder.img, padding, 0, 0, nullTopMargin);
                // The static overlay is pulled left by half the padding to sit over the clock, and
                // given the same amount on its right.
                applyMargins(holder.addImg, padding, isStatic ? mp2 : 0, isStatic ? p2 : 0, nullTopMargin);
                // The ringing overlay takes the negative left margin only when no static overlay
                // already overlaps the clock, but keeps the right margin whenever it is shown.
                applyMargins(holder.animatedImg, padding, isRinging && !isStatic ? mp2 : 0, isRinging ? p2 : 0, nullTopMargin);

                ImageView img = holder.animatedImg;
                if (isRinging) {
                    IconAnimator.registerTarget(111, img, true, "markFilterAlarm", payload);
                } else {
                    // When the non-animated registration returns 0, pivot and rotation are reset
                    // so a reused row does not keep a rotated pose.
                    if (IconAnimator.registerTarget(111, img, false, "markFilterAlarm", payload) == 0) {
                        holder.animatedImg.setPivotX(0);
                        holder.animatedImg.setPivotY(0);
                        holder.animatedImg.setRotation(0f);
                    }
                }

                setViewVisible(holder.img, true);
                setViewVisible(holder.addImg, isStatic);
                setViewVisible(holder.animatedImg, isRinging);
            } else {
                // Only alarm rows use the overlay, so it is hidden here in case this row was
                // previously drawn as an alarm.
                setViewVisible(holder.addImg, false);
                String imageName = fill_parent ? item.headerImageName : item.imageName;
                boolean useAnimatedImg = fill_parent ? item.headerAnimated : item.animated;
                // Exactly one of the two image views is shown; the other is set GONE below.
                ImageView img = useAnimatedImg ? holder.animatedImg : holder.img;
                if (holder.img != null) {
                    setViewVisible(holder.img, !useAnimatedImg);
                    if (!useAnimatedImg) {
                        applyMargins(holder.img, padding, 0, 0, nullTopMargin);
                    }
                }
                if (holder.animatedImg != null) {
                    setViewVisible(holder.animatedImg, useAnimatedImg);
                    if (useAnimatedImg) {
                        applyMargins(holder.animatedImg, padding, 0, 0, nullTopMargin);
                    }
                }
                if (img != null) {
                    img.setImageDrawable(DrawableUtils.getDrawable(imageName));
                    if (useAnimatedImg) {
                        IconAnimator.registerTarget(111, img, true, "markFilterImg", payload);
                    } else {
                        if (IconAnimator.registerTarget(111, img, false, "markFilterImg", payload) == 0) {
                            img.setPivotX(0);
                            img.setPivotY(0);
                            img.setRotation(0f);
                        }
                    }
                }
            }

            // Titles use 0.8 of the default text size on one line; only drop-down rows
            // (fill_parent false) get the 5dp right padding.
            if (holder.text != null) {
                TextStyleUtils.applyTypeface(holder.text, activity);
                TextStyleUtils.setViewTextSize(holder.text, TextStyleUtils.textSizeDefault * 0.8f);
                holder.text.setText(item.title);
                holder.text.setSingleLine(true);
                int rightPadding = fill_parent ? 0 : TextStyleUtils.dpToPx(5.0F, activity);
                holder.text.setPadding(0, 0, rightPadding, 0);
            }
        }
        // Margins and visibility may have changed on a reused row, so a relayout is requested.
        convertView.requestLayout();

        return convertView;
    }

    /**
     * Each call replaces the view's layout params with new WRAP_CONTENT LinearLayout params.
     * height serves as both top and bottom margin unless nullTopMargin zeroes them.
     */
    public static void applyMargins(ImageView img, int height, int leftMargin, int rightMargin, boolean nullTopMargin) {
        if (img != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(leftMargin, nullTopMargin ? 0 : height, rightMargin, nullTopMargin ? 0 : height);
            img.setLayoutParams(params);
        }
    }

    public static void setViewVisible(ImageView view, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden icon takes no space in the row.
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getCount() {
        // Reads the list given to the constructor; a null list throws here.
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, false);
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return items.get(position);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return getRowView(pos, convertView, parent, true);
    }
}
