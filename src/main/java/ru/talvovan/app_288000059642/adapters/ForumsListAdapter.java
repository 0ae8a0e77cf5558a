/*
 * Binds forum rows for a list view. getView resolves each position to a forum Element, first
 * unwrapping ItemWrapper and then mapping AvatarUser to its catalog element. It inflates a row or
 * reuses a recycled one along with its holder, then sets the avatar, title, pin icon, new-message
 * badge and menu button. Pin state and counts are read from ForumCache on every bind, so a
 * notifyDataSetChanged call after the cache reloads refreshes them.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.catalog.AvatarUser;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

/**
 * Rows of the forum (channel) list. items holds forums (Element) or ItemWrapper entries around
 * them and is read by reference, so the owner changes it and calls notifyDataSetChanged. getItem
 * returns the forum itself. The row and its menu button are tagged "id;type" of the forum.
 */
public class ForumsListAdapter extends ArrayAdapter {

	/** One list entry: the wrapped forum and an optional extra value kept with it. */
	public static class ItemWrapper {
		public Object item;
		public Object extra;

		public ItemWrapper(Object item, Object extra) {
			this.item = item;
			this.extra = extra;
		}
	}

	private final BaseActivity activity;
	private ArrayList<Object> items;
	private View.OnClickListener itemClickListener;
	private View.OnClickListener menuClickListener;

	public ForumsListAdapter(BaseActivity activity, ArrayList<Object> items, View.OnClickListener itemClickListener,
			View.OnClickListener menuClickListener, Object owner) {
		super(activity, R.layout.forums_list_item_layout);
		this.activity = activity;
		this.items = items;
		this.itemClickListener = itemClickListener;
		this.menuClickListener = menuClickListener;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list never asks getItem for a position in a missing
		// list.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		Object item = items.get(position);
		// Callers and getView only ever see the forum; the wrapper's extra value is never exposed
		// through the adapter.
		return item instanceof ItemWrapper ? ((ItemWrapper) item).item : item;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an id follows the row slot rather than the forum when
		// entries move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		// A public channel (shown without sign-in) is drawn as its catalog element, which
		// UnauthorizedContent gave the channel's title and photo.
		if (item instanceof AvatarUser) item = Catalog.getElement(((AvatarUser) item).getSubtype(), ((AvatarUser) item).getType());
		// Entries that are still not an Element after the mapping return convertView as given,
		// with no binding.
		if (!(item instanceof Element)) return convertView;
		Element forum = (Element) item;

		ViewHolder holder;
		if (convertView == null) {
			convertView = BaseActivity.getInflater(activity).inflate(R.layout.forums_list_item_layout, parent, false);
			holder = new ViewHolder();
			holder.layout = (LinearLayout) convertView.findViewById(R.id.forumsListItemLayout);
			holder.avatar = (ImageView) convertView.findViewById(R.id.forumsListItemAvatar);
			holder.title = (TextView) convertView.findViewById(R.id.forumsListItemTitle);
			holder.pinned = (ImageView) convertView.findViewById(R.id.forumsListItemPinnedImg);
			holder.unread = (TextView) convertView.findViewById(R.id.forumsListItemUnreadText);
			holder.menuBtn = (ImageView) convertView.findViewById(R.id.forumOneItemPopupMenuBtn);
			// The row itself is tagged "id;type" below, so the holder is kept under a key.
			convertView.setTag(R.id.forumsListItemLayout, holder);
		} else {
			// The holder comes from the keyed tag set at inflation, because the plain tag holds
			// the "id;type" string.
			holder = (ViewHolder) convertView.getTag(R.id.forumsListItemLayout);
		}

		// The same tag goes on the row, avatar, title and menu button, so a listener identifies
		// the forum from whichever view was tapped. For example, id 12 of type 9 gives "12;9".
		String tag = String.format("%d;%d", forum.getId(), forum.getType());
		// 5 dp is 10 px at density 2. It pads all four sides of the row and the horizontal sides
		// of the title and badge.
		int padding = TextStyleUtils.dpToPx(5.0F, activity);

		if (holder.layout != null) {
			holder.layout.setPadding(padding, padding, padding, padding);
			holder.layout.setBackgroundColor(Color.parseColor("#F3F4F7"));
			holder.layout.setTag(tag);
			holder.layout.setOnClickListener(itemClickListener);
		}
		if (holder.avatar != null) {
			// The avatar drawable is rebuilt on every bind, so a recycled row shows the current
			// forum's picture.
			holder.avatar.setImageDrawable(forum.buildAvatarResult(null, true, false).drawable);
			holder.avatar.setTag(tag);
			holder.avatar.setOnClickListener(itemClickListener);
		}
		// The count is the sum of loaded new messages and pushed unread ones. For example, 3
		// loaded and 2 pushed give 5.
		int newCount = ForumCache.getNewCount(forum);
		if (holder.title != null) {
			TextStyleUtils.applyTypeface(holder.title, activity);
			TextStyleUtils.setViewTextSize(holder.title, FontSettingsController.getContactsUserNameSize());
			holder.title.setText(forum.getTitle());
			holder.title.setTextColor(Color.parseColor(Element.getColorFor(forum)));
			holder.title.setPadding(padding, 0, padding, 0);
			holder.title.setTag(tag);
			holder.title.setOnClickListener(itemClickListener);
		}
		if (holder.pinned != null) {
			boolean pinned = ForumCache.isPinned(forum);
			// The pin drawable is set only for pinned forums. Unpinned rows hide the view, so a
			// stale drawable from a recycled row is never visible.
			if (pinned) holder.pinned.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_pin_scale=2.75f"));
			holder.pinned.setVisibility(pinned ? View.VISIBLE : View.GONE);
		}
		if (holder.unread != null) {
			// Forums with new messages show their count in a badge.
			TextStyleUtils.applyTypeface(holder.unread, activity);
			TextStyleUtils.setViewTextSize(holder.unread, FontSettingsController.getContactsOrgNameSize());
			holder.unread.setText(String.valueOf(newCount));
			holder.unread.setTextColor(Color.parseColor("#FFFFFF"));
			holder.unread.setBackgroundColor(Color.parseColor("#4A73BE"));
			holder.unread.setPadding(padding, 0, padding, 0);
			// The badge text is always set but shown only when the count is above zero.
			holder.unread.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
		}
		if (holder.menuBtn != null) {
			holder.menuBtn.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_message_menu"));
			holder.menuBtn.setTag(tag);
			holder.menuBtn.setOnClickListener(menuClickListener);
		}
		return convertView;
	}

	/**
	 * Any id missing from the layout leaves its field null, and each binding step in getView
	 * checks for null before use.
	 */
	public static final class ViewHolder {
		LinearLayout layout;
		ImageView avatar;
		TextView title;
		ImageView pinned;
		TextView unread;
		ImageView menuBtn;
	}
}
