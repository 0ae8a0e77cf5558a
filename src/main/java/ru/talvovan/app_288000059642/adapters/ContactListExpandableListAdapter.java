/*
 * Backs an expandable contact list in which each group row is an Element from the given list and
 * its children are that group's member links. The member lists are filtered and sorted lazily and
 * cached per group, and the cache is cleared on every data change. Group and child rows share one
 * inflated layout: getHolder creates or reuses the holder, and bindView sets every view's state
 * for the row kind, so recycled rows keep nothing from their last use. The listeners passed to the
 * constructor are attached to the row views, and tags on those views identify which row was
 * tapped. alignTextPair is static and is also called by ContactSearchAdapter.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.AvatarUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.ElementRegistry;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.OrgNameFormatter;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

/**
 * Contact list: groups are the contact groups of the given list, children are the group members
 * sorted by name. With hide-offline set, only contacts online now are listed. In select mode each
 * row gets a check box that reflects the selected set and goes to checkListener.
 *
 * Tags: the user menu button carries "userId;groupId", the group menu button the group Element,
 * the name, company and avatar views the user id as Integer, the check box the Element.
 */
public class ContactListExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Used as the inflater source, the typeface context and the context for the check boxes
	 * created in select mode.
	 */
	private BaseActivity activity;
	private List<Element> groups;
	private View.OnClickListener userMenuListener;
	private View.OnClickListener groupMenuListener;
	private View.OnLongClickListener longClickListener;
	private View.OnClickListener itemClickListener;
	private View.OnClickListener avatarClickListener;
	private boolean selectMode;
	private View.OnClickListener checkListener;
	/**
	 * Only read here: a contact row is checked if its element is in the set, and a group row if
	 * the set holds all of the group's links.
	 */
	private HashSet<Element> selected;
	/**
	 * Passed unchanged to IconAnimator.registerTarget on each bind.
	 */
	private Object payload;

	/**
	 * Read only in getMembers, so a change takes effect only once the cache is cleared, as
	 * setSelectable does.
	 */
	private boolean hideOffline = false;
	/** Sorted and filtered members per group, built on first use and dropped on any change. */
	private HashMap<Element, ArrayList<Element>> children = new HashMap<>();

	/**
	 * selectMode stays fixed for the adapter's life, because getHolder only adds a check box when
	 * it inflates a row.
	 */
	public ContactListExpandableListAdapter(BaseActivity activity, List<Element> groups,
			View.OnClickListener userMenuListener, View.OnClickListener groupMenuListener,
			View.OnLongClickListener longClickListener, View.OnClickListener itemClickListener,
			View.OnClickListener avatarClickListener, boolean selectMode,
			View.OnClickListener checkListener, HashSet<Element> selected, Object payload) {
		this.activity = activity;
		this.groups = groups;
		this.userMenuListener = userMenuListener;
		this.groupMenuListener = groupMenuListener;
		this.longClickListener = longClickListener;
		this.itemClickListener = itemClickListener;
		this.avatarClickListener = avatarClickListener;
		this.selectMode = selectMode;
		this.checkListener = checkListener;
		this.selected = selected;
		this.payload = payload;
	}

	/** Sets whether offline contacts are hidden and rebuilds the member lists. */
	public void setSelectable(boolean hideOffline) {
		this.hideOffline = hideOffline;
		children.clear();
		notifyDataSetChanged();
	}

	/** A contact's state changed: member lists are rebuilt on the next bind. */
	public void canSelect(Object changed) {
		// Only the cache is dropped and no refresh is requested, so the rebuilt lists appear the
		// next time the list asks for counts or views.
		children.clear();
	}

	@Override
	public void notifyDataSetChanged() {
		// The cache is cleared before the super call so that counts and views requested during the
		// refresh read rebuilt lists.
		children.clear();
		super.notifyDataSetChanged();
	}

	/**
	 * Builds the list from a snapshot of the group's links. Null links are skipped, and
	 * hide-offline removes only Contact entries, so other element kinds stay. For example, three
	 * links made of one null, one offline contact and one online contact give a single entry when
	 * hideOffline is set. A null or empty group yields an empty list, which is cached like any
	 * other.
	 */
	private ArrayList<Element> getMembers(Element group) {
		ArrayList<Element> list = children.get(group);
		if (list == null) {
			list = new ArrayList<>();
			if (group != null && group.getChildLinkCount() > 0) {
				for (Element el : group.getChildLinks().snapshot()) {
					if (el == null) continue;
					if (hideOffline && el instanceof Contact && !((Contact) el).status.isOnline()) continue;
					list.add(el);
				}
				Collections.sort(list, new ElementRegistry.ElementComparator());
			}
			children.put(group, list);
		}
		return list;
	}

	/**
	 * Pulls the company line up to the name line by the font padding of both views, so the pair
	 * reads as one block. Both views must carry LinearLayout.LayoutParams.
	 */
	public static void alignTextPair(LinearLayout infoLayout, TextView name, TextView company) {
		if (name == null || company == null) return;
		// In FontMetricsInt, top lies at or above ascent and bottom at or below descent, so both
		// margins below are zero or negative. For example, a name with descent 10 and bottom 12
		// gets a bottom margin of -2. A company line with top -15 and ascent -12 gets a top margin
		// of -3.
		Paint.FontMetricsInt fm1 = name.getPaint().getFontMetricsInt();
		Paint.FontMetricsInt fm2 = company.getPaint().getFontMetricsInt();
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) name.getLayoutParams();
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) company.getLayoutParams();
		lp1.setMargins(0, 0, 0, fm1.descent - fm1.bottom);
		name.setLayoutParams(lp1);
		lp2.setMargins(0, fm2.top - fm2.ascent, 0, 0);
		company.setLayoutParams(lp2);
		// Asks the container to measure again with the new margins.
		if (infoLayout != null) infoLayout.requestLayout();
	}

	@Override
	public int getGroupCount() {
		// A null group list shows as an empty list.
		return groups == null ? 0 : groups.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions and not stable, as hasStableIds reports.
		return groupPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getMembers((Element) getGroup(groupPosition)).size();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<Element> list = getMembers((Element) getGroup(groupPosition));
		// An out-of-range position yields null rather than throwing, and bindView then returns
		// without touching the holder.
		return childPosition < list.size() ? list.get(childPosition) : null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Element group = (Element) getGroup(groupPosition);
		ViewHolder holder = getHolder(convertView, parent);
		// Group rows pass no parent group and never draw a separator.
		bindView(holder, group, null, isExpanded, false);
		return holder.root;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Element group = (Element) getGroup(groupPosition);
		Element user = (Element) getChild(groupPosition, childPosition);
		ViewHolder holder = getHolder(convertView, parent);
		// The separator is drawn under every child except the last one in its group.
		bindView(holder, user, group, false, !isLastChild);
		return holder.root;
	}

	private ViewHolder getHolder(View convertView, ViewGroup parent) {
		// A view is reused only when its tag holds a holder built here.
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			return (ViewHolder) convertView.getTag();
		}
		View v = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
		ViewHolder h = new ViewHolder();
		h.root = v;
		h.userName = (TextView) v.findViewById(R.id.ContactsUserName);
		h.userCompany = (TextView) v.findViewById(R.id.ContactsUserCompany);
		h.userPhoto = (ImageView) v.findViewById(R.id.ContactsUserPhoto);
		h.userStatus = (ImageView) v.findViewById(R.id.ContactsUserStatus);
		h.alarmImg = (ImageView) v.findViewById(R.id.ContactsUserAlarmAnimationImg);
		h.typingImg = (ImageView) v.findViewById(R.id.ContactsUserTypingAnimationImg);
		h.inContactsLayout = (RelativeLayout) v.findViewById(R.id.ContactsUserInContactsStatusLayout);
		h.unreadText = (TextView) v.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
		h.unreadLayout = (RelativeLayout) v.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
		h.infoLayout = (LinearLayout) v.findViewById(R.id.contactListUserInfoLayout);
		h.infoDivider = (LinearLayout) v.findViewById(R.id.contactListUserInfoDivider);
		h.menuBtn = (ImageView) v.findViewById(R.id.ContactsUserMenuImgBtn);
		h.menuLayout = (RelativeLayout) v.findViewById(R.id.ContactsUserMenuImgBtnLayout);
		h.dropDownImg = (ImageView) v.findViewById(R.id.contactListUserDropDownImageView);
		// The check box goes first in the row, and only if the root is a LinearLayout. Otherwise
		// checkBox stays null and bindView skips it.
		if (selectMode && v instanceof LinearLayout) {
			h.checkBox = new CheckBox(activity);
			((LinearLayout) v).addView(h.checkBox, 0);
		}
		v.setTag(h);
		return h;
	}

	/** group is null for group rows; for contact rows it is the group the contact is listed in. */
	private void bindView(ViewHolder h, Element el, Element group, boolean isExpanded, boolean drawSeparator) {
		if (el == null) return;
		boolean isContact = el instanceof Contact;
		Contact contact = isContact ? (Contact) el : null;
		SessionManager.setUserFlags(el);
		// For group rows contact is null. The result must be a string that Color.parseColor
		// accepts, since the text colours below depend on it.
		String textColor = Element.getColorFor(contact);

		if (h.dropDownImg != null) {
			if (!isContact)
				h.dropDownImg.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_contact_group" + (isExpanded ? "_down" : "_right")));
			h.dropDownImg.setVisibility(isContact ? View.GONE : View.VISIBLE);
		}
		if (h.userStatus != null) {
			// a contact's presence and public note mark; an unknown status drawn here is asked of the server
			if (contact != null) h.userStatus.setImageDrawable(AvatarUtils.getAvatar(contact, false));
			h.userStatus.setVisibility(contact != null ? View.VISIBLE : View.GONE);
		}
		// These indicators are hidden on every bind, so a recycled view never keeps them.
		if (h.inContactsLayout != null) h.inContactsLayout.setVisibility(View.GONE);
		if (h.unreadLayout != null) h.unreadLayout.setVisibility(View.GONE);
		if (h.unreadText != null) h.unreadText.setVisibility(View.GONE);
		if (h.alarmImg != null) h.alarmImg.setVisibility(View.GONE);
		if (h.typingImg != null) {
			boolean typing = contact != null && contact.isTyping();
			if (typing) h.typingImg.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_pencil"));
			// Called on every bind with the current flag, not only when the contact is typing.
			IconAnimator.registerTarget(111, h.typingImg, typing, "contactTyping", payload);
			h.typingImg.setVisibility(typing ? View.VISIBLE : View.GONE);
		}

		// Contact menus get "userId;groupId". For example, contact 42 in group 7 gives "42;7", and
		// a contact with no group gives "42;-1". Group menus get the Element itself.
		Object menuTag = isContact ? String.format("%d;%d", el.getId(), group != null ? group.getId() : -1) : el;
		View.OnClickListener menuListener = isContact ? userMenuListener : groupMenuListener;
		// The menu is hidden in select mode, or when no listener exists for this row kind.
		boolean showMenu = !selectMode && menuListener != null;
		if (h.menuBtn != null) {
			h.menuBtn.setTag(menuTag);
			h.menuBtn.setOnClickListener(menuListener);
			h.menuBtn.setVisibility(showMenu ? View.VISIBLE : View.GONE);
		}
		if (h.menuLayout != null) {
			h.menuLayout.setTag(menuTag);
			h.menuLayout.setOnClickListener(menuListener);
			h.menuLayout.setVisibility(showMenu ? View.VISIBLE : View.GONE);
		}

		if (h.checkBox != null) {
			boolean checked;
			if (isContact) {
				checked = selected != null && selected.contains(el);
			} else {
				// A group with no links is never checked. The snapshot covers all links, including
				// contacts hidden by hide-offline, so every one of them must be in the set.
				checked = el.getChildLinkCount() > 0 && selected != null && selected.containsAll(el.getChildLinks().snapshot());
			}
			h.checkBox.setChecked(checked);
			// The tag and listener are set again on each bind, so a recycled check box reports the
			// element now shown.
			h.checkBox.setTag(el);
			h.checkBox.setOnClickListener(checkListener);
		}

		if (h.userPhoto != null) {
			if (contact != null) {
				h.userPhoto.setImageDrawable(AvatarUtils.getAvatar(contact, true));
				h.userPhoto.setTag(Integer.valueOf(contact.getId()));
				h.userPhoto.setOnClickListener(avatarClickListener);
			}
			h.userPhoto.setVisibility(contact != null ? View.VISIBLE : View.GONE);
		}

		// Group rows get a null tag and null listeners, which removes any contact listeners left
		// on a recycled view.
		Object itemTag = isContact ? Integer.valueOf(el.getId()) : null;
		if (h.userName != null) {
			TextStyleUtils.applyTypeface(h.userName, activity);
			TextStyleUtils.setViewTextSize(h.userName, FontSettingsController.getContactsUserNameSize());
			// The style is built on the typeface just applied: contacts are normal and groups
			// bold.
			h.userName.setTypeface(h.userName.getTypeface(), isContact ? Typeface.NORMAL : Typeface.BOLD);
			h.userName.setText(isContact ? OrgNameFormatter.getShortName(contact) : el.getCaption());
			h.userName.setTextColor(Color.parseColor(textColor));
			h.userName.setTag(itemTag);
			h.userName.setOnClickListener(isContact ? itemClickListener : null);
			h.userName.setOnLongClickListener(isContact ? longClickListener : null);
		}
		if (h.userCompany != null) {
			if (contact != null) {
				TextStyleUtils.applyTypeface(h.userCompany, activity);
				TextStyleUtils.setViewTextSize(h.userCompany, FontSettingsController.getContactsOrgNameSize());
				h.userCompany.setText(OrgNameFormatter.getNameInfo(contact).name);
				h.userCompany.setTextColor(Color.parseColor(textColor));
				h.userCompany.setTag(itemTag);
				h.userCompany.setOnClickListener(itemClickListener);
				h.userCompany.setOnLongClickListener(longClickListener);
			}
			h.userCompany.setVisibility(contact != null ? View.VISIBLE : View.GONE);
		}
		if (h.infoLayout != null) {
			h.infoLayout.setTag(itemTag);
			h.infoLayout.setOnClickListener(isContact ? itemClickListener : null);
			h.infoLayout.setOnLongClickListener(isContact ? longClickListener : null);
			// Group rows stay clickable through the list so that they expand and collapse.
			h.infoLayout.setClickable(isContact);
			h.infoLayout.setLongClickable(isContact && longClickListener != null);
		}
		if (h.userName != null) {
			h.userName.setClickable(isContact);
			h.userName.setLongClickable(isContact && longClickListener != null);
		}
		// Only contact rows show the company line, so only they align the pair.
		if (isContact) {
			alignTextPair(h.infoLayout, h.userName, h.userCompany);
		}
		if (h.infoDivider != null) {
			h.infoDivider.setVisibility(isContact && drawSeparator ? View.VISIBLE : View.GONE);
		}
		// Contact and group rows use different background shades.
		h.root.setBackgroundColor(Color.parseColor(isContact ? "#F3F4F7" : "#d5dae4"));
	}

	/**
	 * A field stays null when the layout lacks that id, so bindView checks each one. checkBox
	 * exists only in select mode.
	 */
	public static final class ViewHolder {
		View root;
		TextView userName;
		TextView userCompany;
		ImageView userPhoto;
		ImageView userStatus;
		ImageView alarmImg;
		ImageView typingImg;
		RelativeLayout inContactsLayout;
		TextView unreadText;
		RelativeLayout unreadLayout;
		LinearLayout infoLayout;
		LinearLayout infoDivider;
		ImageView menuBtn;
		RelativeLayout menuLayout;
		ImageView dropDownImg;
		CheckBox checkBox;
	}
}
