/*
 * Binds a list of Row entries to one list layout with three sections. Each row shows one of them:
 * a "more" button, a history line (plain or header), or a result with caption, sub-caption and
 * avatar. getView recycles views through a ViewHolder kept as the view's tag, and it sets
 * visibility, colours and padding again on every bind. Each clickable view carries its Row as tag
 * and reports to itemClickListener, except the avatar, which reports to avatarClickListener.
 * Loaded avatars are stored in the shared avatarCache and avatarKeys maps, each locked on itself.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class SearchResultAdapter extends ArrayAdapter {
    /**
     * May be null, in which case the adapter reports no rows.
     */
    private List<Row> items = null;
    private BaseActivity host;
    /**
     * Shared map from avatar key to drawable, read and written only inside blocks synchronized on
     * the map itself.
     */
    private HashMap<String, Drawable> avatarCache = null;
    /**
     * Records which avatar key was cached for each element; filled only when an avatar has
     * finished loading.
     */
    private HashMap<Element, String> avatarKeys = null;
    private View.OnClickListener itemClickListener = null;
    private View.OnClickListener avatarClickListener = null;

    public SearchResultAdapter(
            BaseActivity host, List<Row> items,
            View.OnClickListener itemClickListener,
            View.OnClickListener avatarClickListener,
            HashMap<String, Drawable> avatarCache, HashMap<Element, String> avatarKeys
    ) {
        // The layout id goes to ArrayAdapter, but rows come from items through the overridden
        // getCount and getItem, not from ArrayAdapter's own storage.
        super(host, R.layout.global_search_item_layout);
        this.items = items;
        BaseActivity.getInflater(host);
        this.host = host;
        this.avatarCache = avatarCache;
        this.avatarKeys = avatarKeys;
        this.itemClickListener = itemClickListener;
        this.avatarClickListener = avatarClickListener;
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        // A null list gives null; an index outside the list throws from List.get.
        return this.items == null ? null : this.items.get(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int lastPos = this.getCount() - 1;
        Row row = (Row) getItem(position);

        // A null entry returns the passed view as is, which may be null for a position with no
        // recycled view.
        if (row == null) {
            return view;
        }

        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = BaseActivity.getInflater(host);
            // attachToRoot is false because the list view attaches the row itself; AdapterView
            // does not accept children added directly.
            view = inflater.inflate(R.layout.global_search_item_layout, parent, false);

            holder = new ViewHolder();

            holder.totalLayout = (LinearLayout) view.findViewById(R.id.globalSearchItemTotalLayout);
            holder.historyMoreLayout = (LinearLayout) view.findViewById(R.id.globalSearchItemHistoryMoreLayout);
            holder.moreCaption = (TextView) view.findViewById(R.id.globalSearchItemMoreCaption);
            holder.historyLayout = (LinearLayout) view.findViewById(R.id.globalSearchItemHistoryLayout);
            holder.historyCaptionLayout = (LinearLayout) view.findViewById(R.id.globalSearchItemHistoryCaptionLayout);
            holder.historyCaption = (TextView) view.findViewById(R.id.globalSearchItemHistoryCaption);

            holder.resultLayout = (LinearLayout) view.findViewById(R.id.globalSearchItemResultLayout);
            holder.resultCaption = (TextView) view.findViewById(R.id.globalSearchItemResultCaption);
            holder.resultSubCaption = (TextView) view.findViewById(R.id.globalSearchItemResultSubCaption);
            holder.avatar = (ImageView) view.findViewById(R.id.globalSearchItemResultAvatar);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        // Each holder field is null-checked, since findViewById returns null for an id that is
        // absent from the layout.
        if (holder.totalLayout != null) {
            holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        boolean bMore = row.isMore;
        boolean bHistory = row.isHistory;

        if (holder.historyMoreLayout != null) {
            // The result section shows only when the row is neither a more row nor a history row.
            holder.historyMoreLayout.setVisibility(bMore ? View.VISIBLE : View.GONE);

            if (bMore) {
                holder.historyMoreLayout.setTag(row);
                holder.historyMoreLayout.setOnClickListener(itemClickListener);
            }
        }

        if (holder.historyLayout != null) {
            holder.historyLayout.setVisibility(bHistory ? View.VISIBLE : View.GONE);
        }

        if (holder.resultLayout != null) {
            holder.resultLayout.setVisibility(bHistory || bMore ? View.GONE : View.VISIBLE);
        }

        if (bMore) {
            if (holder.moreCaption != null) {
                TextStyleUtils.applyFont(holder.moreCaption, host);
                TextStyleUtils.setTextSize(holder.moreCaption, FontSettingsController.getContactsUserNameSize());
                holder.moreCaption.setTypeface(holder.moreCaption.getTypeface(), Typeface.BOLD);
                holder.moreCaption.setText("Ещё");

                Drawable drawable = DrawableUtils.getDrawable(
                        host, R.drawable.create_talvovan_community_btn_more_rounded
                );

                if (drawable != null) {
                    WebCompat.setBackgroundCompat(holder.moreCaption, drawable);
                }

                // 5 dp in pixels, so the button gets 20 dp horizontal and 5 dp vertical padding.
                int moreTextSizePadding = TextStyleUtils.dpToPx(5.0f, host);

                holder.moreCaption.setPadding(
                        moreTextSizePadding * 4, moreTextSizePadding, moreTextSizePadding * 4, moreTextSizePadding
                );
                holder.moreCaption.setTextColor(Color.parseColor("#FFFFFF"));
                holder.moreCaption.setTag(row);
                holder.moreCaption.setOnClickListener(itemClickListener);
            }
        }
        else if (bHistory) {
            if (holder.historyLayout != null) {
                holder.historyLayout.setTag(row);
                holder.historyLayout.setOnClickListener(itemClickListener);
                holder.historyLayout.setVisibility(bHistory ? View.VISIBLE : View.GONE);

                {
                    // Headers double only the vertical padding, giving 10 dp on each side against
                    // 5 dp vertical for ordinary history lines.
                    int horizontalPadding = TextStyleUtils.dpToPx(5.0f, host);
                    int verticalPadding = horizontalPadding;
                    if (row.isHeader) {
                        verticalPadding *= 2;
                    }

                    if (holder.historyCaptionLayout != null) {
                        holder.historyCaptionLayout.setTag(row);
                        holder.historyCaptionLayout.setOnClickListener(itemClickListener);
                        holder.historyCaptionLayout.setPadding(
                                2 * horizontalPadding, verticalPadding,
                                2 * horizontalPadding, verticalPadding
                        );
                    }

                    if (holder.historyCaption != null) {
                        holder.historyCaption.setTag(row);
                        holder.historyCaption.setOnClickListener(itemClickListener);
                        TextStyleUtils.applyFont(holder.historyCaption, host);
                        float textSize = FontSettingsController.getContactsUserNameSize();

                        // Black is set first so a recycled view that last showed a header loses
                        // its grey. Headers then get grey text at three quarters of the contacts
                        // name size.
                        holder.historyCaption.setTextColor(Color.parseColor("#000000"));
                        if (row.isHeader) {
                            textSize *= 0.75f;
                            holder.historyCaption.setTextColor(Color.parseColor("#A4A6AC"));
                        }
                        TextStyleUtils.setTextSize(holder.historyCaption, textSize);

                        holder.historyCaption.setText(row.caption);
                    }
                }
            }
        }
        else {
            if (holder.resultLayout != null) {
                holder.resultLayout.setTag(row);
                holder.resultLayout.setOnClickListener(itemClickListener);

                int baseLR = TextStyleUtils.dpToPx(5.0f, host);

                // Both captions take their colour from the string Element.getColorFor returns for
                // the row's element; Color.parseColor throws IllegalArgumentException if that
                // string is not a valid colour.
                String categoryHash = Element.getColorFor(
                        Catalog.getOrCreateElement(row.elementId, row.elementType, row.caption)
                );

                View v = holder.resultCaption;
                if (v != null) {
                    v.setTag(row);
                    v.setOnClickListener(itemClickListener);

                    TextStyleUtils.applyFont(holder.resultCaption, host);
                    TextStyleUtils.setTextSize(
                            holder.resultCaption, FontSettingsController.getContactsUserNameSize()
                    );

                    holder.resultCaption.setTextColor(Color.parseColor(categoryHash));
                    holder.resultCaption.setText(
                            row.caption
                    );
                }

                v = holder.resultSubCaption;
                if (v != null) {
                    v.setTag(row);
                    v.setOnClickListener(itemClickListener);

                    TextStyleUtils.applyFont(holder.resultSubCaption, host);

                    TextStyleUtils.setTextSize(
                            holder.resultSubCaption, FontSettingsController.getContactsOrgNameSize()
                    );

                    holder.resultSubCaption.setTextColor(Color.parseColor(categoryHash));
                    holder.resultSubCaption.setText(row.subCaption);
                }

                if (holder.avatar != null) {
                    Drawable avatarDrawable = null;
                    String avatarCacheKey = row.avatarKey;

                    // The cache is consulted only with a non-empty key; a null or empty key always
                    // goes to the element.
                    if (avatarCache != null && avatarCacheKey != null && avatarCacheKey.length() > 0) {
                        synchronized (avatarCache) {
                            avatarDrawable = avatarCache.get(avatarCacheKey);
                        }
                    }

                    // Not cached yet: resolve it from the element and remember loaded avatars
                    if (avatarDrawable == null) {
                        Element element = Catalog.getOrCreateElement(row.elementId, row.elementType, row.caption);
                        Element.AvatarResult result = element.getAvatarFor(avatarCacheKey);
                        avatarDrawable = result.drawable;

                        // Only a finished load is cached, so a drawable returned while still
                        // loading is shown now and requested again on the next bind.
                        if (result.loaded) {
                            if (avatarCache != null) {
                                synchronized (avatarCache) {
                                    avatarCache.put(avatarCacheKey, avatarDrawable);
                                }
                            }
                            if (avatarKeys != null) {
                                synchronized (avatarKeys) {
                                    avatarKeys.put(element, avatarCacheKey);
                                }
                            }
                        }
                    }

                    holder.avatar.setImageDrawable(avatarDrawable);
                    holder.avatar.setTag(row);
                    holder.avatar.setOnClickListener(avatarClickListener);
                }
            }
        }
        return view;
    }

    /**
     * Child views of one inflated row, stored with setTag so a recycled view skips the
     * findViewById calls.
     */
    public static final class ViewHolder {
        LinearLayout totalLayout;
        LinearLayout historyMoreLayout;
        LinearLayout resultLayout;
        LinearLayout historyLayout;
        LinearLayout historyCaptionLayout;
        TextView resultCaption;
        TextView resultSubCaption;
        ImageView avatar;
        TextView historyCaption;
        TextView moreCaption;
    }
}
