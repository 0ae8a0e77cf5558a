/*
 * Turns a list of ServerEntry objects into rows of one_application_item_layout for a list view.
 * getView inflates or reuses a row, keeps its child views in a ViewHolder stored as the row's tag,
 * and passes entries that can be bound to bindView; any other entry leaves its row invisible.
 * bindView switches a row between a normal entry (icon, status icon, name, parent-name line,
 * divider) and a centered "Ещё" button row, chosen by the entry's selected flag. Icons go through
 * loadIcon, which reads and fills the caller-supplied iconCache and drawableKeys maps and locks
 * each map on every access.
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
import ru.talvovan.app_288000059642.appinfo.AppInfo.AppItem;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.IconLoader;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class ApplicationsAdapter extends ArrayAdapter
{
	private final Activity activity;

	/**
	 * The caller's list itself, read by getCount and getItem; the super constructor gets no list,
	 * so ArrayAdapter's own storage stays empty and must not be used, and a null list fails in
	 * getCount.
	 */
	private List<ServerEntry> items;

	/**
	 * Set on each row's clickLayout, whose tag is the bound ServerEntry, so the listener can tell
	 * which row was clicked.
	 */
	private OnClickListener itemClickListener = null;

	/**
	 * Set on both icon views of normal rows, whose tags hold the entry's AppItem.
	 */
	private OnClickListener iconClickListener = null;

	/**
	 * Keyed by the entry label; when null, every loadIcon call rebuilds the avatar.
	 */
	private HashMap<String, Drawable> iconCache = null;

	/**
	 * Records, for each Element whose avatar was put in iconCache, the key it was stored under.
	 */
	private HashMap<Element, String> drawableKeys = null;

	public ApplicationsAdapter(Activity activity, List<ServerEntry> items, OnClickListener listener, HashMap<String, Drawable> iconCache, HashMap<Element, String> drawableKeys, OnClickListener iconListener)
	{
		super(activity, R.layout.one_application_item_layout);
		this.activity = activity;
		this.items = items;
		this.itemClickListener = listener;
		this.iconClickListener = iconListener;
		this.iconCache = iconCache;
		this.drawableKeys = drawableKeys;
	}

	/**
	 * With a non-null id, a cache hit is returned as is; on a miss the Element is found or created
	 * from the AppItem, and its avatar for that id is stored in both maps. An empty id skips the
	 * lookup but still takes the miss path, so its avatar is rebuilt on every call and rewritten
	 * under the empty key; a null drawable is also stored, so the next lookup misses again. A null
	 * id uses Element.getAvatarDrawable with no caching, and a null AppItem gives null.
	 */
	private Drawable loadIcon(final AppItem ai, final String id)
	{
		Drawable d = null;
		if (ai != null)
		{
			if (id != null)
			{
				if ((this.iconCache != null) && (id != null) && (id.length() > 0))
				{
					synchronized (this.iconCache)
					{
						d = this.iconCache.get(id);
					}
				}
				if (d == null)
				{
					Element e = Catalog.getOrCreateElement(ai.elementId, ai.elementType, ai.name);
					d = e.getAvatarFor(id).drawable;
					if (this.iconCache != null)
					{
						synchronized (this.iconCache)
						{
							this.iconCache.put(id, d);
						}
					}
					if (this.drawableKeys != null)
					{
						synchronized (this.drawableKeys)
						{
							this.drawableKeys.put(e, id);
						}
					}
				}
			}
			else
			{
				Element e = Catalog.getOrCreateElement(ai.elementId, ai.elementType, ai.name);
				d = Element.getAvatarDrawable(e);
			}
		}
		return d;
	}

	/**
	 * Uses Catalog.getElement, which does not create the element, and is never cached, so it runs
	 * on every bind of a normal row.
	 */
	private Drawable loadDefaultIcon(final AppItem ai)
	{
		Drawable d = null;
		if (ai != null)
		{
			Element e = Catalog.getElement(ai.elementId, ai.elementType);
			d = IconLoader.getAvatar(e, false);
		}
		return d;
	}

	private void bindView(ViewHolder holder, final ServerEntry t)
	{
		// true marks the "more" row: it hides both icons, the text block, the name, the
		// parent-name line and the divider, and shows moreLayout instead. Every visibility is set
		// in both states because rows are recycled between the two kinds.
		final boolean onlyMore = t.selected;
		if ((this.itemClickListener != null) && (holder.clickLayout != null))
		{
			holder.clickLayout.setOnClickListener(this.itemClickListener);
		}
		if (holder.applicationImage != null)
		{
			holder.applicationImage.setVisibility(onlyMore ? View.GONE : View.VISIBLE);
		}
		if (holder.statusImage != null)
		{
			holder.statusImage.setVisibility(onlyMore ? View.GONE : View.VISIBLE);
		}
		if ((holder.applicationImage != null) && (this.iconClickListener != null))
		{
			if (!onlyMore)
			{
				holder.applicationImage.setTag(t.getTarget());
				holder.applicationImage.setOnClickListener(this.iconClickListener);
			}
		}
		// Stays 0 on a "more" row and becomes the icon width on a normal row. Both icon branches
		// set the same width, so the second assignment does not change it; the value feeds the
		// divider margin below.
		int imageOffset = 0;
		if (holder.applicationImage != null)
		{
			if (!onlyMore)
			{
				imageOffset = DrawableUtils.getIconSize().width;
				TextStyleUtils.setImageSize(holder.applicationImage, imageOffset, DrawableUtils.getIconSize().height);
				holder.applicationImage.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.applicationImage.setImageDrawable(loadIcon(t.getTarget(), t.getLabel()));
			}
		}
		if (holder.statusImage != null)
		{
			if (!onlyMore)
			{
				imageOffset = DrawableUtils.getIconSize().width;
				TextStyleUtils.setImageSize(holder.statusImage, imageOffset, DrawableUtils.getIconSize().height);
				holder.statusImage.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.statusImage.setImageDrawable(loadDefaultIcon(t.getTarget()));
			}
		}
		if (holder.statusImage != null)
		{
			if (this.iconClickListener != null)
			{
				if (!onlyMore)
				{
					holder.statusImage.setTag(t.getTarget());
					holder.statusImage.setOnClickListener(this.iconClickListener);
				}
			}
		}
		if (holder.mainLayout != null)
		{
			int newColor = Color.parseColor("#F3F4F7");
			holder.mainLayout.setBackgroundColor(newColor);
		}
		if (holder.clickLayout != null)
		{
			int gravity = onlyMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL;
			holder.clickLayout.setGravity(gravity);
			// Overwritten on every bind so a recycled row never reports the entry it showed
			// before.
			holder.clickLayout.setTag(t);
		}
		if (holder.textLayout != null)
		{
			holder.textLayout.setVisibility(onlyMore ? View.GONE : View.VISIBLE);
		}
		if (holder.moreLayout != null)
		{
			holder.moreLayout.setGravity(Gravity.CENTER);
			holder.moreLayout.setVisibility(onlyMore ? View.VISIBLE : View.GONE);
		}
		if (holder.moreText != null)
		{
			if (onlyMore)
			{
				TextStyleUtils.applyTypeface(holder.moreText, activity);
				TextStyleUtils.setViewTextSize(holder.moreText, FontSettingsController.getContactsUserNameSize());
				holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
				holder.moreText.setText("Ещё");
				Drawable backDr = DrawableUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);

				if (backDr != null)
				{
					WebCompat.setBackgroundCompat(holder.moreText, backDr);
				}
				// mleft is 5dp in pixels; at density 2 it is 10px, giving 40px of padding left and
				// right and 10px top and bottom around the label.
				int dp = 5;
				int mleft = TextStyleUtils.dpToPx((float) dp, activity);
				holder.moreText.setPadding(mleft*4, mleft, mleft*4, mleft);

				final int textColor = Color.parseColor("#FFFFFF");
				holder.moreText.setTextColor(textColor);
			}
		}
		if (holder.nameText != null)
		{
			if (!onlyMore)
			{
				TextStyleUtils.applyTypefaceAndSize(holder.nameText, activity);
				TextStyleUtils.setViewTextSize(holder.nameText, FontSettingsController.getContactsUserNameSize());
				holder.nameText.setText(t.getTarget().name);
			}
			holder.nameText.setVisibility(onlyMore ? View.GONE : View.VISIBLE);
		}
		if (holder.parentNameText != null)
		{
			if (!onlyMore)
			{
				TextStyleUtils.applyTypefaceAndSize(holder.parentNameText, activity);
				TextStyleUtils.setViewTextSize(holder.parentNameText, FontSettingsController.getContactsOrgNameSize());
				// A non-empty value gets the "Сервис " prefix, and an empty value stays empty but
				// visible. A null value falls back to the group's caption; with no group it stays
				// null, so the line shows empty text and is INVISIBLE, still taking its space in
				// the row.
				String officialStr = t.getValue();
				if (officialStr == null)
				{
					Element parentEl = t.getTarget().group;
					if (parentEl != null)
					{
						SessionManager.setUserFlags(parentEl);
						officialStr = "Сервис " + parentEl.getCaption();
					}
				}
				else if (officialStr.length() > 0)
				{
					officialStr = "Сервис " + officialStr;
				}
				holder.parentNameText.setText(StringUtils.valueOrDefault(officialStr, ""));
				holder.parentNameText.setVisibility(officialStr != null ? View.VISIBLE : View.INVISIBLE);
			}
			else
			{
				holder.parentNameText.setVisibility(View.GONE);
			}
		}
		if (holder.bottomLine != null)
		{
			// The divider starts past the icon plus 11dp. For example, a 48px icon at density 2
			// gives 48 + 2 + 20 = 70px; on a "more" row the offset is 0, but the divider is hidden
			// anyway.
			int itemMargin = imageOffset + TextStyleUtils.dpToPx((float) 1, activity) + TextStyleUtils.dpToPx((float) 10, activity);
			setLeftMargin(holder.bottomLine, itemMargin);
			holder.bottomLine.setVisibility(!onlyMore ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Every row reports as enabled, including "more" rows and invisible rows.
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		final ServerEntry t = (ServerEntry) getItem(position);
		// Entries that are null, or have no target and are not the "more" row, get an unbound
		// row that is kept invisible.
		final boolean bindable = (t != null) && (t.getTarget() != null || t.selected);
		{
			// Reuse depends on convertView having come from this adapter: its tag is cast to
			// ViewHolder without a check.
			if (convertView == null)
			{
				view = BaseActivity.getInflater(activity).inflate(R.layout.one_application_item_layout, parent, false);
			}
			else
			{
				view = convertView;
			}
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				holder.applicationImage = (ImageView) view.findViewById(R.id.applicationItemImage);
				holder.statusImage = (ImageView) view.findViewById(R.id.applicationItemStatusImage);
				holder.moreLayout = (LinearLayout) view.findViewById(R.id.applicationItemMoreLayout);
				holder.moreText = (TextView) view.findViewById(R.id.applicationItemMoreText);
				holder.textLayout = (LinearLayout) view.findViewById(R.id.applicationItemTextLayout);
				holder.nameText = (TextView) view.findViewById(R.id.applicationItemName);
				holder.parentNameText = (TextView) view.findViewById(R.id.applicationItemParentName);
				holder.mainLayout = (LinearLayout) view.findViewById(R.id.applicationItemMainLayout);
				holder.clickLayout = (LinearLayout) view.findViewById(R.id.applicationItemClickLayout);
				holder.bottomLine = (LinearLayout) view.findViewById(R.id.applicationItemBottomLine);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}
			if (bindable)
			{
				view.setVisibility(View.VISIBLE);
				bindView(holder, t);
			}
			else
			{
				// INVISIBLE rather than GONE, so the row keeps its height in the list.
				view.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	/**
	 * A field stays null when the layout lacks that id, which is why bindView checks each field
	 * before use.
	 */
	public static final class ViewHolder
	{
		LinearLayout mainLayout;

		ImageView applicationImage;

		ImageView statusImage;

		LinearLayout clickLayout;

		LinearLayout moreLayout;

		TextView moreText;

		LinearLayout textLayout;

		TextView nameText;

		TextView parentNameText;

		LinearLayout bottomLine;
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
	 * Changes the row's existing params in place and does not call setLayoutParams. It also resets
	 * the top, right and bottom margins to 0. The cast requires bottomLine's parent to be a
	 * LinearLayout.
	 */
	private void setLeftMargin(final LinearLayout view, int leftMargin)
	{
		if (view != null)
		{
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
			if (param != null)
			{
				param.setMargins(leftMargin, 0, 0, 0);
			}
		}
	}
}
