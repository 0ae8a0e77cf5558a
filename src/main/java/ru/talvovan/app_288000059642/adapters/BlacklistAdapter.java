/*
 * Fills a list with one row per blocked contact, showing the contact's avatar, short name and a
 * menu button, each wired to one of three click listeners passed in by the caller. Every clickable
 * view carries the row's element as its tag, so a shared listener can tell which contact was
 * tapped. Rows are recycled through a ViewHolder stored on the row view, and two pixel sizes
 * derived from dp values are computed lazily and kept on the adapter. Items that are not contacts
 * get no view of their own.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.AvatarUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.OrgNameFormatter;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class BlacklistAdapter extends ArrayAdapter {
	/**
	 * Backing list is held by reference, not copied; a null list behaves as empty in getCount and
	 * as a null item in getItem.
	 */
	private List<Element> items = null;
	private BaseActivity context;
	private View.OnClickListener avatarClickListener;
	private View.OnClickListener nameClickListener;
	private View.OnClickListener menuClickListener;
	private static float SPACING_DP = 10.0f;
	/**
	 * -1 means not yet computed; the getters below convert dp to pixels once on first use, which
	 * needs the context set by the constructor.
	 */
	private int verticalPadding = -1;
	private int avatarMargin = -1;
	
	public BlacklistAdapter(BaseActivity context_, List<Element> items_, View.OnClickListener avatarListener, View.OnClickListener nameListener, View.OnClickListener menuListener) {
		super(context_, R.layout.blacklist_user_layout);
		items = items_;
		BaseActivity.getInflater(context_);
		context = context_;
		avatarClickListener = avatarListener;
		nameClickListener = nameListener;
		menuClickListener = menuListener;
	}
	
	public int getAvatarMargin() {
		if (avatarMargin < 0)
			avatarMargin = TextStyleUtils.dpToPx(20.0f, context);
		return avatarMargin;
	}

	public int getVerticalPadding() {
		// SPACING_DP is 10, so each row gets 5dp of padding at both top and bottom.
		if (verticalPadding < 0)
			verticalPadding = TextStyleUtils.dpToPx(SPACING_DP * 0.5f, context);
		return verticalPadding;
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size(); 
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		Object res = getItem(position);
		// Only Contact elements report their own id; anything else, or a missing item, reports 0.
		return res == null || !(res instanceof Contact) ? 0 : ((Element) res).getId();
	}

	@Override
	public View getView(final int position, View convertView_, ViewGroup parent_) {
		Element e = (Element) getItem(position);
		// For a non-contact element the recycled view is handed back unchanged, and that may be
		// null.
		if (e == null || !(e instanceof Contact)) return convertView_;
		ViewHolder holder;
		View res;
		// A new row is inflated only when there is nothing to recycle; the looked-up child views
		// are cached in a ViewHolder tag so later binds skip findViewById.
		if (convertView_ == null) {
			res = BaseActivity.getInflater(context).inflate(R.layout.blacklist_user_layout, parent_, false);
			LinearLayout totalLayout = (LinearLayout) res.findViewById(R.id.blacklistUserTotalLayout);
			ImageView avatar = (ImageView) res.findViewById(R.id.blacklistUserAvatar); 
			LinearLayout nameTextLayout = (LinearLayout) res.findViewById(R.id.blacklistUserNameTextLayout);
			TextView nameText = (TextView) res.findViewById(R.id.blacklistUserNameText);
			RelativeLayout menuImgBtnLayout = (RelativeLayout) res.findViewById(R.id.blacklistUserMenuImgBtnLayout);
			ImageView menuImgBtn = (ImageView) res.findViewById(R.id.blacklistUserMenuImgBtn);
			LinearLayout divider = (LinearLayout) res.findViewById(R.id.blacklistUserDividerLayout);
			holder = new ViewHolder();
			holder.root = totalLayout;
			holder.avatar = avatar;
			holder.nameLayout = nameTextLayout;
			holder.nameText = nameText;
			holder.menuLayout = menuImgBtnLayout;
			holder.menuButton = menuImgBtn;
			holder.divider = divider;
			res.setTag(holder);
		} else {
			res = convertView_;
			holder = (ViewHolder) res.getTag();
		}
		if (holder.avatar != null) {
			Drawable ava = AvatarUtils.getAvatar((Contact) e, true);
			holder.avatar.setImageDrawable(ava);
			// The tag must be set on every bind, because a recycled view still carries the
			// previous row's element and the listener would act on the wrong contact.
			holder.avatar.setTag(e);
			holder.avatar.setOnClickListener(avatarClickListener);
		}
		if (holder.nameText != null) {
			TextStyleUtils.applyTextStyle(holder.nameText, context, FontSettingsController.getContactsUserNameSize());
			holder.nameText.setText(OrgNameFormatter.getShortName((Contact) e));
			holder.nameText.setTextColor(Color.parseColor("#000000"));
			holder.nameText.setTag(e);
			holder.nameText.setOnClickListener(nameClickListener);
		}
		if (holder.nameLayout != null) {
			holder.nameLayout.setTag(e);
			holder.nameLayout.setOnClickListener(nameClickListener);
		}
		if (holder.menuLayout != null) {
			holder.menuLayout.setTag(e);
			holder.menuLayout.setOnClickListener(menuClickListener);
		}
		if (holder.menuButton != null) {
			holder.menuButton.setTag(e);
			holder.menuButton.setOnClickListener(menuClickListener);
		}

		if (holder.root != null)
			holder.root.setPadding(0, getVerticalPadding(), 0, getVerticalPadding());
		
		int count = getCount();
		// The divider goes under every row except the last: with three items, positions 0 and 1
		// get one and position 2 does not, and a single item gets none.
		boolean add = count > 1 && position != count - 1;
		try {
			if (holder.divider != null) {
				holder.divider.setVisibility(add ? View.VISIBLE : View.GONE);
				if (add) {
					// The divider is indented past the avatar: its left margin is 20dp plus the
					// avatar's measured width, so 20dp as 40px plus a 96px avatar gives 136px.
					int addMargin = getAvatarMargin();
					if (holder.avatar != null) {
						holder.avatar.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						addMargin += holder.avatar.getMeasuredWidth();
					}
					// The cast expects the divider to sit inside a RelativeLayout; any exception
					// in this block is logged and the row is still returned.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
					layoutParams.setMargins(addMargin, 0, 0, 0);
					holder.divider.setLayoutParams(layoutParams);
				}
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
		return res;
	}

	@Override
	public boolean hasStableIds(){
		return true;
	}
		
	/**
	 * Child views of one row, found once at inflation; any of them may be null when the layout
	 * lacks that id, which is why each use in getView is guarded.
	 */
	public final static class ViewHolder {
		LinearLayout root;
		LinearLayout nameLayout;
		ImageView avatar;
		TextView nameText;
		RelativeLayout menuLayout;
		ImageView menuButton;
		LinearLayout divider;
	}
}
