/*
 * Shows a list of ContactRef rows in one of two forms, chosen by each item's enabled flag. When
 * the flag is true the row is a centred "Ещё" button and the avatar and texts are hidden; when it
 * is false the row shows an avatar, a name and an optional subtitle. getView inflates or reuses a
 * row, caches its child views in a ViewHolder and attaches the two click listeners once, then
 * bindView fills the row for the current item. An avatar comes from the item's source if it has
 * one; otherwise it comes from the shared drawable cache keyed by title, and as a last step from a
 * Catalog element. The caller shares both maps, and this class locks on each map while using it.
 */
package ru.talvovan.app_288000059642.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class ApplicationListAdapter extends ArrayAdapter {

    private final Activity activity;

    /**
     * getCount and getItem read this list directly, because the superclass receives only a layout
     * id and its own item list stays empty.
     */
    private List<ContactRef> items;

    /**
     * Each listener is shared by all rows, so it finds its item through the tag that bindView sets
     * on the clicked view.
     */
    OnClickListener clickListener;
    OnClickListener imageClickListener;

    /**
     * drawableCache and keysBySource may be null; avatar caching is then skipped, but avatars are
     * still fetched.
     */
    public ApplicationListAdapter(Activity activity, List<ContactRef> items, OnClickListener clickListener, OnClickListener imageClickListener, HashMap<String, Drawable> drawableCache, HashMap<Element, String> keysBySource) {
        super(activity, R.layout.one_application_item_layout);
        this.activity = activity;
        this.items = items;
        this.clickListener = clickListener;
        this.imageClickListener = imageClickListener;
        this.drawableCache = drawableCache;
        this.keysBySource = keysBySource;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;

        // A null item returns convertView unchanged, and that may itself be null.
        ContactRef o = (ContactRef) getItem(position);
        if (o == null) {
            return v;
        }

        // Every lookup below may return null if the layout lacks that id, which is why each view
        // is null-checked before use.
        if (v == null) {
            v = BaseActivity.getInflater(activity)
                    .inflate(R.layout.one_application_item_layout, parent, false);
            holder = new ViewHolder();

            holder.image = (ImageView) v
                    .findViewById(R.id.applicationItemImage);
            holder.moreLayout = (LinearLayout) v
                    .findViewById(R.id.applicationItemMoreLayout);
            holder.moreText = (TextView) v
                    .findViewById(R.id.applicationItemMoreText);
            holder.textLayout = (LinearLayout) v
                    .findViewById(R.id.applicationItemTextLayout);
            holder.nameText = (TextView) v
                    .findViewById(R.id.applicationItemName);
            holder.parentNameText = (TextView) v
                    .findViewById(R.id.applicationItemParentName);
            holder.mainLayout = (LinearLayout) v.findViewById(R.id.applicationItemMainLayout);
            holder.clickLayout = (LinearLayout) v.findViewById(R.id.applicationItemClickLayout);
            holder.bottomLine = (LinearLayout) v.findViewById(R.id.applicationItemBottomLine);

            // Listeners are attached only when a row is first inflated; a recycled row keeps the
            // ones it already has.
            if (this.clickListener != null) {
                if (holder.clickLayout != null) {
                    holder.clickLayout.setOnClickListener(this.clickListener);
                }
            }

            if (this.imageClickListener != null) {
                if (holder.image != null) {
                    holder.image.setOnClickListener(this.imageClickListener);
                }
            }

            // Storing the holder in the row tag lets a recycled convertView skip the findViewById
            // calls.
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }
        if (o != null) {
            bindView(holder, o);
        }
        return v;
    }

    public static final class ViewHolder {
        ImageView image;
        LinearLayout moreLayout;
        TextView moreText;
        LinearLayout textLayout;
        TextView nameText;
        TextView parentNameText;
        LinearLayout mainLayout;
        LinearLayout clickLayout;
        LinearLayout bottomLine;
    }


    /**
     * Rows are recycled between the two forms, so each view's visibility is set on both branches;
     * otherwise a stale avatar or button would remain from an earlier item.
     */
    private void bindView(ViewHolder v, ContactRef o) {

        boolean has_haschild = o.enabled;

        {
            // left is the icon width for ordinary rows and 0 for button rows, and it is later
            // added to the bottom line's margin.
            int left = 0;
            if (v.image != null) {
                if (!has_haschild) {
                    int wh = DrawableUtils.getInstance().iconSize;
                    left = wh;
                    TextStyleUtils.setImageSize(v.image, wh, DrawableUtils.getInstance().iconSize);
                    v.image.setScaleType(ImageView.ScaleType.FIT_XY);

                    Drawable imageDrawable = null;

                    // An item with a source takes its avatar from there and never reads or writes
                    // the shared cache.
                    if (o.getSource() != null) {
                        imageDrawable = o.getSource().getAvatarFor(null).drawable;
                    } else {

                        String id = o.getTitle();

                        // A null or empty title skips the cache, so only the Catalog element can
                        // supply the avatar.
                        if (drawableCache != null && id != null && id.length() > 0) {
                            synchronized (drawableCache) {
                                imageDrawable = drawableCache.get(id);
                            }
                        }

                        if (imageDrawable == null) {
                            Element ElementParent = Catalog.getOrCreateElement(o.getId(), o.getCount(), o.getName());

                            // The drawable is shown either way, but it is cached only when the
                            // result is marked loaded; otherwise the next bind of this item asks
                            // the element again.
                            Element.AvatarResult ar = ElementParent.getAvatarFor(id);
                            imageDrawable = ar.drawable;
                            if (ar.loaded) {
                                if (drawableCache != null) {
                                    synchronized (drawableCache) {
                                        drawableCache.put(id, imageDrawable);
                                    }
                                }
                                if (keysBySource != null) {
                                    synchronized (keysBySource) {
                                        // Records which cache key holds this element's avatar.
                                        keysBySource.put(ElementParent, id);
                                    }
                                }
                            }
                        }
                    }

                    v.image.setImageDrawable(imageDrawable);
                    // The item is stored here so that imageClickListener can tell which row's
                    // image was tapped.
                    v.image.setTag(o);
                    v.image.setVisibility(View.VISIBLE);
                } else {
                    v.image.setVisibility(View.GONE);
                }
            }

            if (v.mainLayout != null) {
                v.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
            }

            if (v.clickLayout != null) {
                // The button row centres its content on both axes, while ordinary rows centre it
                // only vertically.
                v.clickLayout.setGravity(has_haschild ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
                v.clickLayout.setTag(o);
            }

            if (v.moreLayout != null) {
                v.moreLayout.setGravity(Gravity.CENTER);
                v.moreLayout.setVisibility(!has_haschild ? View.GONE : View.VISIBLE);
            }

            if (v.moreText != null) {
                if (has_haschild) {

                    TextStyleUtils.applyTypeface(v.moreText, activity);
                    TextStyleUtils.setViewTextSize(v.moreText, FontSettingsController.getContactsUserNameSize());

                    v.moreText.setTypeface(v.moreText.getTypeface(), Typeface.BOLD);
                    v.moreText.setText("Ещё");

                    Drawable d = DrawableUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                    if (d != null) {
                        WebCompat.setBackgroundCompat(v.moreText, d);
                    }

                    // Horizontal padding is four times the vertical padding; if 5dp converts to
                    // 10px, the button gets 40px on each side and 10px above and below.
                    int padv = TextStyleUtils.dpToPx(5.0F, activity);
                    int padh = padv * 4;
                    v.moreText.setPadding(padh, padv, padh, padv);

                    v.moreText.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }

            if (v.textLayout != null) {
                v.textLayout.setVisibility(has_haschild ? View.GONE : View.VISIBLE);
            }

            if (v.nameText != null) {
                if (!has_haschild) {
                    // Clears any background left on a recycled row.
                    WebCompat.setBackgroundCompat(v.nameText, null);

                    TextStyleUtils.applyTypeface(v.nameText, activity);
                    TextStyleUtils.setViewTextSize(v.nameText, FontSettingsController.getContactsUserNameSize());

                    String color = has_haschild ? "#FFFFFF" : "#000000";

                    v.nameText.setText(o.getName());
                    v.nameText.setPadding(0, 0, 0, 0);
                    v.nameText.setTextColor(Color.parseColor(color));
                }

                v.nameText.setVisibility(has_haschild ? View.GONE : View.VISIBLE);
            }

            if (v.parentNameText != null) {
                if (has_haschild) {
                    v.parentNameText.setVisibility(View.GONE);
                } else {
                    TextStyleUtils.applyTypefaceAndSize(v.parentNameText, activity);
                    TextStyleUtils.setViewTextSize(v.parentNameText, FontSettingsController.getContactsOrgNameSize());

                    // The text falls back to "" so that a recycled row never shows an earlier
                    // subtitle, and a null or empty subtitle also hides the view.
                    String subtitle = o.getSubtitle();

                    v.parentNameText.setText(StringUtils.valueOrDefault(subtitle, ""));
                    v.parentNameText.setVisibility((subtitle != null && subtitle.length() > 0) ? View.VISIBLE : View.GONE);
                }
            }

            if (v.bottomLine != null) {

                // The line starts after the icon: with a 96px icon, 1dp = 2px and 10dp = 20px, the
                // left margin is 2 + 96 + 20 = 118px.
                int padding = TextStyleUtils.dpToPx(1.0F, activity) + left + TextStyleUtils.dpToPx(10.0F, activity);

                setLeftMargin(v.bottomLine, padding);

                v.bottomLine.setVisibility(has_haschild ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Assigned in the constructor; a null map turns off that part of avatar caching.
     */
    private HashMap<String, Drawable> drawableCache = null;
    private HashMap<Element, String> keysBySource = null;

    /**
     * setMargins replaces all four margins, so top, right and bottom become 0; the cast requires
     * the line's parent to be a LinearLayout.
     */
    private void setLeftMargin(LinearLayout v, int value) {
        if (v != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            if (params != null) {
                params.setMargins(value, 0, 0, 0);
            }
        }
    }
}
