/*
 * Supplies the rows of an ExpandableListView from a list of UserNode groups: each group row shows
 * the node's own element, and each child row shows one member of that group. Both getGroupView and
 * getChildView inflate the same row layout, cache its widgets in a ViewHolder kept as the view's
 * tag, and pass the element to bindView. bindView styles a Contact as a person row (avatar,
 * organization line, in-contacts check, deleted-status icon) and anything else as a group row
 * (bold caption, expand arrow, aggregate check computed by CatalogPanel). The caller's click
 * listeners are attached to several widgets, each tagged with the contact or group node so a
 * handler can tell what was tapped. statusDrawable is static, so every adapter instance shares it
 * once it is loaded.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.AvatarUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.UserNode;
import ru.talvovan.app_288000059642.marks.CatalogPanel;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.OrgNameFormatter;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class ContactsExpandableAdapter extends BaseExpandableListAdapter {
	/**
	 * Shared by every instance and loaded lazily by loadStatusDrawable on the first cached contact
	 * that is bound.
	 */
	private static Drawable statusDrawable;
	private BaseActivity activity;
	/**
	 * Held by reference, not copied, so changes the caller makes to this list appear once the list
	 * view refreshes.
	 */
	private ArrayList<UserNode> groups;
	private LayoutInflater inflater;

	private View.OnClickListener menuClickListener = null;
	private View.OnClickListener itemClickListener = null;
	private View.OnLongClickListener itemLongClickListener = null;
	private View.OnClickListener inContactsClickListener = null;

	public ContactsExpandableAdapter(BaseActivity activity,
			ArrayList<UserNode> _groups, ExpandableListView listView,
			View.OnClickListener _menuClickListener,
			View.OnClickListener _itemClickListener,
			View.OnClickListener _inContactsClickListener,
			View.OnLongClickListener _itemLongClickListener) {
		this.activity = activity;
		this.groups = _groups;
		inflater = BaseActivity.getLayoutInflater(this.activity);

		menuClickListener = _menuClickListener;
		itemClickListener = _itemClickListener;
		inContactsClickListener = _inContactsClickListener;
		itemLongClickListener = _itemLongClickListener;
	}

	/**
	 * Fills one row from user; map is the group node for group rows and null for child rows,
	 * drawSeparator asks for the divider under a contact, and isDown picks the arrow direction.
	 * When holder or user is null the method returns at once, and a recycled row then keeps
	 * whatever it showed before.
	 */
	private void bindView(final ViewHolder holder, final Element user,
			UserNode map, boolean drawSeparator, boolean isDown) {
		if (null == holder) {
			return;
		}

		if (null == user) {
			return;
		}

		boolean isContact = user instanceof Contact;

		Contact contact = null;
		if (isContact) {
			contact = (Contact) user;
		}

		SessionManager.setUserFlags(user);

		if (holder.dropDownImage != null) {
			if (!isContact) {
				// Builds a resource spec such as "@drawable;vmg_contact_group_down" for an
				// expanded group. The arrow is drawn at half the icon size, truncated by the int
				// cast, so a 33x33 icon gives 16x16.
				String iconResName = "@drawable;vmg_contact_group"
						+ (isDown ? "_down" : "_right");
				TextStyleUtils.setImageSize(
						holder.dropDownImage,
						(int) ((float) DrawableUtils.getIconSize().width * 0.5f),
						(int) ((float) DrawableUtils.getIconSize().height * 0.5f));
				holder.dropDownImage.setImageDrawable(DrawableUtils
						.getDrawable(iconResName));
			}

			holder.dropDownImage.setVisibility(isContact ? View.GONE : View.VISIBLE);
		}

		if (null != holder.dummyLayout) {
			holder.dummyLayout.setVisibility(isContact ? View.VISIBLE : View.GONE);
		}

		if (null != holder.userStatus) {
			// The deleted-status icon appears only for cached contacts. A tap on it goes to the
			// item listener with the contact as the tag.
			boolean isStateAnimationAdded = false;

			if (null != contact && contact.isCached()) {
				loadStatusDrawable();
				holder.userStatus.setImageDrawable(statusDrawable);
				holder.userStatus.setTag(contact);
				holder.userStatus.setOnClickListener(itemClickListener);
				isStateAnimationAdded = true;
			}

			holder.userStatus.setVisibility(isStateAnimationAdded ? View.VISIBLE
					: View.GONE);
		}

		// These indicators are hidden on every bind, so a recycled row never carries them over.
		if (null != holder.alarmAnimationImg) {
			holder.alarmAnimationImg.setVisibility(View.GONE);
		}
		if (null != holder.typingAnimationImg) {
			holder.typingAnimationImg.setVisibility(View.GONE);
		}
		if (null != holder.unreadMsgsAnimationText) {
			holder.unreadMsgsAnimationText.setVisibility(View.GONE);
		}
		if (null != holder.unreadMsgsAnimationLayout) {
			holder.unreadMsgsAnimationLayout.setVisibility(View.GONE);
		}
		// For a contact, the check is shown only when the contact is not cached and its id differs
		// from NClient.getRvsId(); isInSection picks the in or not-in icon. For a group, an active
		// selection in the CatalogPanel delta gives the in icon, otherwise any items give the
		// not-in icon, and with neither (or a null delta) the check is hidden.
		if (null != holder.inContactsStatusLayout && null != holder.inContactsStatusImage) {
			boolean addImage = false;
			String iconResName = null;

			if (null != contact) {
				if (contact.getId() != NClient.getRvsId()) {
					addImage = !contact.isCached();

					if (addImage) {
						iconResName = contact.isInSection() ? "vmg_check_in_contacts"
								: "vmg_check_not_in_contacts";
					}
				}
			} else if (null != map) {
				CatalogPanel.ActionState delta = CatalogPanel
						.computeMemberDelta(map);
				if (delta != null) {
					boolean hasAny = delta.hasAnyItems();
					boolean selected = delta.isSelectionActive();

					if (selected) {
						iconResName = "vmg_check_in_contacts";
					} else if (hasAny) {
						iconResName = "vmg_check_not_in_contacts";
					}

					addImage = hasAny || selected;
				}
			}

			if (addImage && (null != iconResName)) {
				// Wraps the icon name in a composite spec, for example
				// "@drawable;vmg_empty_scale=2f;vmg_check_in_contacts".
				iconResName = String.format("@drawable;vmg_empty_scale=2f;%s",
						iconResName);
				holder.inContactsStatusImage.setImageDrawable(DrawableUtils
						.getDrawable(iconResName));
			}

			holder.inContactsStatusImage.setVisibility(addImage ? View.VISIBLE : View.GONE);
			holder.inContactsStatusLayout.setVisibility(addImage ? View.VISIBLE : View.GONE);
			// Tags and listeners are set even when the check is hidden. The handler gets the
			// contact for a contact row and the group node, not its element, for any other row.
			holder.inContactsStatusImage.setTag(isContact ? user : map);
			holder.inContactsStatusLayout.setTag(isContact ? user : map);
			holder.inContactsStatusLayout.setOnClickListener(inContactsClickListener);
			holder.inContactsStatusImage.setOnClickListener(inContactsClickListener);
		}

		// The menu button is always visible and carries the same contact-or-node tag as the check.
		if (null != holder.menuImgBtn) {
			holder.menuImgBtn.setTag(isContact ? user : map);
			holder.menuImgBtn.setOnClickListener(menuClickListener);
			holder.menuImgBtn.setVisibility(View.VISIBLE);
		}

		if (null != holder.menuImgBtnLayout) {
			holder.menuImgBtnLayout.setTag(isContact ? user : map);
			holder.menuImgBtnLayout.setOnClickListener(menuClickListener);
			holder.menuImgBtnLayout.setVisibility(View.VISIBLE);
		}

		if (null != holder.userPhoto) {
			if (!isContact) {
				holder.userPhoto.setVisibility(View.GONE);
			} else {
				Drawable drawable = AvatarUtils.getAvatar(contact, true);
				holder.userPhoto.setImageDrawable(drawable);
				holder.userPhoto.setVisibility(View.VISIBLE);
				holder.userPhoto.setTag(contact);
				holder.userPhoto.setOnClickListener(itemClickListener);
			}
		}

		// Forwards a long press to the caller's listener, but always passes the menu button rather
		// than the pressed view, so the handler reads the contact or group node from the menu
		// button's tag. Returns false when no listener was given, so the press is not consumed.
		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (itemLongClickListener != null) {
					return itemLongClickListener.onLongClick(holder.menuImgBtn);
				}

				return false;
			}

		};

		// Unlike the menu and check widgets, non-contact rows tag this layout with the node's
		// element from map, not with the node itself.
		if (null != holder.orgLayout) {
			if (isContact) {
				holder.orgLayout.setTag(contact);
			} else {
				holder.orgLayout.setTag(map.getUser());
			}

			holder.orgLayout.setOnClickListener(itemClickListener);
			holder.orgLayout.setOnLongClickListener(longClickListener);
		}

		if (null != holder.infoLayout) {
			if (isContact) {
				holder.infoLayout.setTag(contact);
			} else {
				holder.infoLayout.setTag(map.getUser());
			}

			holder.infoLayout.setOnClickListener(itemClickListener);
			holder.infoLayout.setOnLongClickListener(longClickListener);
		}

		// Color.parseColor below throws IllegalArgumentException if this string is not a colour it
		// recognises; for group rows contact is null here.
		String textColor = Element.getColorFor(contact);

		if (null != holder.userName) {
			TextStyleUtils.applyTypeface(holder.userName, activity);
			TextStyleUtils.setViewTextSize(holder.userName,
					FontSettingsController.getContactsUserNameSize());

			String caption = null;

			// The style is set in both branches because a recycled view may still carry the other
			// weight: contacts get a normal-weight short name, groups a bold caption.
			if (null != contact) {
				holder.userName.setTypeface(holder.userName.getTypeface(), Typeface.NORMAL);
				caption = OrgNameFormatter.getShortName(contact);
			} else {
				holder.userName.setTypeface(holder.userName.getTypeface(), Typeface.BOLD);
				caption = user.getCaption();
			}

			holder.userName.setText(caption);

			int color = Color.parseColor(textColor);
			holder.userName.setTextColor(color);

			if (isContact) {
				holder.userName.setTag(contact);
			} else {
				holder.userName.setTag(map.getUser());
			}

			holder.userName.setOnClickListener(itemClickListener);
			holder.userName.setOnLongClickListener(longClickListener);
		}

		if (null != holder.userCompany) {
			TextStyleUtils.applyTypeface(holder.userCompany, activity);
			TextStyleUtils.setViewTextSize(holder.userCompany,
					FontSettingsController.getContactsOrgNameSize());

			// The organization line is shown only for contacts; group rows clear and hide it, so
			// stale text cannot reappear when the view is recycled.
			if (null != contact) {
				OrgNameFormatter.NameResult ni = OrgNameFormatter
						.getNameInfo(contact);
				holder.userCompany.setText(ni.name);
				int color = Color.parseColor(textColor);
				holder.userCompany.setTextColor(color);
				holder.userCompany.setVisibility(View.VISIBLE);
			} else {
				holder.userCompany.setText("");
				holder.userCompany.setVisibility(View.GONE);
			}
		}

		if (null != holder.infoDivider) {
			// Only contact rows ever show the divider, even when drawSeparator is true.
			holder.infoDivider.setVisibility((isContact && drawSeparator) ? View.VISIBLE
					: View.GONE);
		}

		if (null != holder.userLayout) {
			// A lighter background marks contact rows and a darker one marks group rows.
			holder.userLayout.setBackgroundColor(Color
					.parseColor(isContact ? "#F3F4F7" : "#d5dae4"));
		}

		// Contact rows align the name and company through the helper in
		// ContactListExpandableListAdapter; other rows reset both margins to zero so that
		// alignment does not survive recycling.
		if (isContact) {
			ContactListExpandableListAdapter.alignTextPair(holder.infoLayout, holder.userName,
					holder.userCompany);
		} else {
			resetMargins(holder.userName, holder.userCompany);
		}
	}

	/**
	 * Loads the icon only on the first call; after that, every row and every adapter instance
	 * reuses the same Drawable.
	 */
	private void loadStatusDrawable() {
		if (statusDrawable == null) {
			statusDrawable = DrawableUtils.getDrawable(Contact
					.getDeletedStatusIcon());
		}
	}

	public View createView(ViewGroup parent) {
		// attachToRoot is false: the parent only supplies layout params, and the list view
		// attaches the row itself.
		return inflater.inflate(R.layout.contactlist_user_layout, parent, false);
	}

	/**
	 * Both views are assumed to sit in a LinearLayout, since their params are cast to that type.
	 * Nothing happens if either view is null.
	 */
	public void resetMargins(TextView userName, TextView userCompany) {
		if (userName == null || userCompany == null)
			return;
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) userName
				.getLayoutParams();
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) userCompany
				.getLayoutParams();
		lp1.setMargins(0, 0, 0, 0);
		userName.setLayoutParams(lp1);

		lp2.setMargins(0, 0, 0, 0);
		userCompany.setLayoutParams(lp2);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object res = null;
		UserNode group = (UserNode) getGroup(groupPosition);
		if ((null != group) && (group.childCount() != 0)
				&& (childPosition < group.childCount())) {
			ArrayList<UserNode> members = new ArrayList<>(group.getChildren());

			ContactComparator comp = new ContactComparator();
			Collections.sort(members, comp);

			res = members.get(childPosition);

			if (null == res) {
				AppLogger.logError("UCOUA", String.format(
						"!no %d child in group %d", childPosition,
						groupPosition));
			}
		}
		return res;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		long res = 0;

		UserNode map = (UserNode) getChild(groupPosition, childPosition);

		if ((null != map) && (null != map.getUser())) {
			UserNode group = (UserNode) getGroup(groupPosition);
			int groupId = -1;

			if ((null != group) && (null != group.getUser())) {
				groupId = group.getUser().getId();
			}

			res = SessionManager.packLongs(groupId, map.getUser().getId());
		}

		return res;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		UserNode child = (UserNode) getChild(groupPosition, childPosition);

		if (null == convertView) {
			convertView = createView(parent);
			holder = new ViewHolder();

			holder.userName = (TextView) convertView.findViewById(R.id.ContactsUserName);
			holder.userCompany = (TextView) convertView.findViewById(R.id.ContactsUserCompany);
			holder.userPhoto = (ImageView) convertView.findViewById(R.id.ContactsUserPhoto);
			holder.userStatus = (ImageView) convertView.findViewById(R.id.ContactsUserStatus);
			holder.alarmAnimationImg = (ImageView) convertView.findViewById(R.id.ContactsUserAlarmAnimationImg);
			holder.typingAnimationImg = (ImageView) convertView.findViewById(R.id.ContactsUserTypingAnimationImg);
			holder.inContactsStatusLayout = (RelativeLayout) convertView.findViewById(R.id.ContactsUserInContactsStatusLayout);
			holder.inContactsStatusImage = (ImageView) convertView.findViewById(R.id.ContactsUserInContactsStatusImage);
			holder.unreadMsgsAnimationText = (TextView) convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
			holder.unreadMsgsAnimationLayout = (RelativeLayout) convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
			holder.userLayout = (LinearLayout) convertView.findViewById(R.id.contactListUserLayout);
			holder.infoLayout = (LinearLayout) convertView.findViewById(R.id.contactListUserInfoLayout);
			holder.infoDivider = (LinearLayout) convertView.findViewById(R.id.contactListUserInfoDivider);
			holder.orgLayout = (LinearLayout) convertView.findViewById(R.id.ContactsUserOrgLayout);
			holder.menuImgBtnLayout = (RelativeLayout) convertView.findViewById(R.id.ContactsUserMenuImgBtnLayout);
			holder.menuImgBtn = (ImageView) convertView.findViewById(R.id.ContactsUserMenuImgBtn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (null == convertView) {
			AppLogger.logError("UCOUEA",
					"!view null UsersCatalogOwnUsersExpandableAdapter.getChildView");
		}

		// A missing child is hidden rather than removed, so the position stays in the list with
		// zero height.
		if (null != child) {
			bindView(holder, child.getUser(), null, !isLastChild, false);
			convertView.setVisibility(View.VISIBLE);
		} else {
			convertView.setVisibility(View.GONE);
			AppLogger
					.logError(
							"UCOUEA",
							String.format(
									"!child=null UsersCatalogOwnUsersExpandableAdapter.getChildView group=%d child=%d",
									groupPosition, childPosition));
		}

		// Makes the parent list visible whenever a child row is bound.
		if(null!=parent && null!=child) {
			parent.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int res = 0;

		UserNode group = (UserNode) getGroup(groupPosition);
		if ((null != group) && (group.getUser() != null)) {
			if (group.getUser() instanceof Contact) {
				res = 0;
			} else {
				res = group.childCount();
			}
		}

		return res;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return (null != groups) ? groups.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		long res = -1;

		UserNode group = (UserNode) getGroup(groupPosition);
		if ((null != group) && (null != group.getUser())) {
			res = group.getUser().getId();
		}

		return res;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		UserNode group = (UserNode) getGroup(groupPosition);

		if (null == convertView) {
			convertView = createView(parent);

			holder = new ViewHolder();

			holder.userName = (TextView) convertView.findViewById(R.id.ContactsUserName);
			holder.userCompany = (TextView) convertView.findViewById(R.id.ContactsUserCompany);
			holder.userPhoto = (ImageView) convertView.findViewById(R.id.ContactsUserPhoto);
			holder.userStatus = (ImageView) convertView.findViewById(R.id.ContactsUserStatus);
			holder.alarmAnimationImg = (ImageView) convertView.findViewById(R.id.ContactsUserAlarmAnimationImg);
			holder.typingAnimationImg = (ImageView) convertView.findViewById(R.id.ContactsUserTypingAnimationImg);
			holder.inContactsStatusLayout = (RelativeLayout) convertView.findViewById(R.id.ContactsUserInContactsStatusLayout);
			holder.inContactsStatusImage = (ImageView) convertView.findViewById(R.id.ContactsUserInContactsStatusImage);
			holder.unreadMsgsAnimationText = (TextView) convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
			holder.unreadMsgsAnimationLayout = (RelativeLayout) convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
			holder.userLayout = (LinearLayout) convertView.findViewById(R.id.contactListUserLayout);
			holder.infoDivider = (LinearLayout) convertView.findViewById(R.id.contactListUserInfoDivider);
			holder.orgLayout = (LinearLayout) convertView.findViewById(R.id.ContactsUserOrgLayout);
			holder.menuImgBtnLayout = (RelativeLayout) convertView.findViewById(R.id.ContactsUserMenuImgBtnLayout);
			holder.menuImgBtn = (ImageView) convertView.findViewById(R.id.ContactsUserMenuImgBtn);
			holder.dropDownImage = (ImageView) convertView.findViewById(R.id.contactListUserDropDownImageView);
			holder.dummyLayout = (LinearLayout) convertView.findViewById(R.id.contactListDummyLay);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (null == convertView) {
			AppLogger
					.logError("UCOUEA",
							"!view null UsersCatalogOwnUsersExpandableAdapter.getGroupView");
		}

		if (null != group) {
			// A contact group shows the divider only when the next group is also a contact, and
			// the last group never does. For groups [contact A, contact B, group G], A gets a
			// divider while B and G do not.
			boolean drawSeparator = false;
			// determine when we should show a separator for a group
			if (group.getUser() != null) {
				if ((group.getUser() instanceof Contact)
						&& (groupPosition != getGroupCount() - 1)) {
					// not the last group and can be separated by divider
					UserNode nextGroup = (UserNode) getGroup(groupPosition + 1);
					if (nextGroup != null && nextGroup.getUser() != null) {
						drawSeparator = (nextGroup.getUser() instanceof Contact);
					}
				}
			}

			// isExpanded is passed as isDown, so the arrow points down while the group is open.
			bindView(holder, group.getUser(), group, drawSeparator, isExpanded);
			convertView.setVisibility(View.VISIBLE);
		} else {
			convertView.setVisibility(View.GONE);
			AppLogger
					.logError(
							"UCOUEA",
							String.format(
									"!group=null UsersCatalogOwnUsersExpandableAdapter.getGroupView group=%d",
									groupPosition));
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Caches the row's widgets so findViewById runs once per inflated view. A field stays null
	 * when the layout lacks that id or the owning method does not look it up, and bindView checks
	 * each one before use.
	 */
	public static final class ViewHolder {
		LinearLayout userLayout;
		LinearLayout infoLayout;
		LinearLayout infoDivider;
		LinearLayout orgLayout;
		TextView userName;
		TextView userCompany;
		ImageView userPhoto;
		ImageView userStatus;
		ImageView alarmAnimationImg;
		ImageView typingAnimationImg;
		RelativeLayout inContactsStatusLayout;
		ImageView inContactsStatusImage;
		TextView unreadMsgsAnimationText;
		RelativeLayout unreadMsgsAnimationLayout;
		RelativeLayout menuImgBtnLayout;
		ImageView menuImgBtn;
		ImageView dropDownImage;
		LinearLayout dummyLayout;
	}

	/**
	 * Puts null nodes and nodes without an element after those that have one, and otherwise orders
	 * by Element.getCaption. String.compareTo is case-sensitive, so "Zed" sorts before "alice".
	 */
	public static final class ContactComparator implements Comparator<UserNode> {
		@Override
		public int compare(UserNode object1, UserNode object2) {
			if ((null == object1) && (null == object2)) {
				return 0;
			} else if ((null == object2) && (null != object1.getUser())) {
				return -1;
			} else if ((null == object1) && (null != object2.getUser())) {
				return 1;
			}

			Element u1 = object1.getUser();
			Element u2 = object2.getUser();

			if ((null == u1) && (null == u2)) {
				return 0;
			} else if (null == u2) {
				return -1;
			} else if (null == u1) {
				return 1;
			}

			return Element.getCaption(u1).compareTo(Element.getCaption(u2));
		}
	}
}
