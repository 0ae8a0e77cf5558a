/*
 * Binds Row items into recycled contact-list row views, caching view lookups in a
 * ContactViewHolder stored as the view's tag. For rows that are neither the more button nor
 * catalog items, getView resolves a Contact through Catalog and derives from it the deleted state,
 * the membership badge, the avatar, the text colour and the short name. Avatars come from a cache
 * map shared with the caller, which is locked on itself for each read and write. Avatars are built
 * with Element.buildAvatar on a miss. The single default drawable for deleted entries is static
 * and created lazily by ensureDefaultAvatar.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.OrgNameFormatter;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Adapter over Row items for the contact list. A row is either a contact or the "Ещё" button
 * (isMore). Every bind sets each view's state for both kinds, because row views are
 * recycled.
 */
public class ContactSearchAdapter extends ArrayAdapter{

	private BaseActivity context;								//Контекст
	private List<Row> items = null;								//Данные для отрисовки
	/**
	 * Keyed by Row.avatarKey; this adapter synchronizes on the map itself around every get and
	 * put.
	 */
	private HashMap<String, Drawable> avatarCache = null;		//Кэш аватарок
	/**
	 * Static, so all adapter instances share one drawable, built on the first bind of a deleted
	 * row.
	 */
	private static Drawable defaultAvatar;						//Дефолтное изображение удаленного контакта
	/**
	 * Each listener receives the clicked view, whose tag is set to the bound Row in getView.
	 */
	private View.OnClickListener menuListener = null;			//Обработчик нажатия на иконку меню
	private View.OnClickListener statusClickListener = null;
	private View.OnClickListener itemClickListener = null;
	private View.OnLongClickListener itemLongClickListener = null;
	
	//Конструктор
	public ContactSearchAdapter(BaseActivity context, List<Row> items, HashMap<String, Drawable> cache,
			View.OnClickListener menuListener, View.OnClickListener itemListener,
			View.OnClickListener statusListener, View.OnLongClickListener longListener) {
		// Only the layout id goes to the base class; getCount and getItem are overridden to read
		// items, so the base adapter's own list is not used for rows.
		super(context, R.layout.contactlist_user_layout);
		this.items = items;
		this.context = context;
		this.avatarCache = cache;
		this.menuListener = menuListener;
		this.itemClickListener = itemListener;
		this.statusClickListener = statusListener;
		this.itemLongClickListener = longListener;
	}

	private void ensureDefaultAvatar(){
		if (defaultAvatar == null)
		{
			String colorString = Contact.getDeletedStatusIcon();
			defaultAvatar = DrawableUtils.getDrawable(colorString);
		}
	}

	/**
	 * Casts both layout params to LinearLayout.LayoutParams, so both views must sit inside a
	 * LinearLayout. It is used for the more row in place of alignTextPair.
	 */
	public void resetMargins(TextView userName, TextView userCompany){
		
		if (userName != null && userCompany != null){
			LinearLayout.LayoutParams userNameParams = (LinearLayout.LayoutParams)userName.getLayoutParams();
			LinearLayout.LayoutParams userCompanyParams = (LinearLayout.LayoutParams)userCompany.getLayoutParams();
			
			userNameParams.setMargins(0, 0, 0, 0);
			userName.setLayoutParams(userNameParams);
			
			userCompanyParams.setMargins(0, 0, 0, 0);
			userCompany.setLayoutParams(userCompanyParams);
		}
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty.
		return items == null ? 0 : items.size();
	}
	
	@Override
	public Object getItem(int position) {
		// A non-null list throws IndexOutOfBoundsException for a position outside its range.
		return items == null ? null : items.get(position);
	}
	
	/**
	 * Any field can be null if the inflated layout lacks that id, which is why getView checks each
	 * one before use.
	 */
	public static final class ContactViewHolder{
		TextView nameText;
		TextView companyText;
		ImageView photoImage;
		ImageView statusImage;
		ImageView alarmImage;
		ImageView typingImage;
		RelativeLayout inContactsLayout;
		ImageView inContactsImage;
		TextView unreadText;
		RelativeLayout unreadLayout;
		LinearLayout rootLayout;
		LinearLayout infoLayout;
		LinearLayout dividerLayout;
		LinearLayout orgLayout;
		RelativeLayout menuLayout;
		ImageView menuButton;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ContactViewHolder contactViewHolder;
		LayoutInflater inflater;
		View resultView;
		Row row = (Row)getItem(position);
		Drawable contactAvatar = null;
		Contact contact = null;
		
		// A null row gets convertView back unchanged, which may itself be null.
		if (row == null){
			return convertView;
		}
		
		//Создаём коллекцию из вьюх
		if (convertView == null){
			//Получаем layout
			inflater = BaseActivity.getInflater(context);
			resultView = inflater.inflate(R.layout.contactlist_user_layout, parent, false);
			contactViewHolder = new ContactViewHolder();
			contactViewHolder.nameText = (TextView)resultView.findViewById(R.id.ContactsUserName);
			contactViewHolder.companyText = (TextView)resultView.findViewById(R.id.ContactsUserCompany);
			contactViewHolder.photoImage = (ImageView)resultView.findViewById(R.id.ContactsUserPhoto);
			contactViewHolder.statusImage = (ImageView)resultView.findViewById(R.id.ContactsUserStatus);
			contactViewHolder.alarmImage = (ImageView)resultView.findViewById(R.id.ContactsUserAlarmAnimationImg);
			contactViewHolder.typingImage = (ImageView)resultView.findViewById(R.id.ContactsUserTypingAnimationImg);
			contactViewHolder.inContactsLayout = (RelativeLayout)resultView.findViewById(R.id.ContactsUserInContactsStatusLayout);
			contactViewHolder.inContactsImage = (ImageView)resultView.findViewById(R.id.ContactsUserInContactsStatusImage);
			contactViewHolder.unreadText = (TextView)resultView.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
			contactViewHolder.unreadLayout = (RelativeLayout)resultView.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
			contactViewHolder.rootLayout = (LinearLayout)resultView.findViewById(R.id.contactListUserLayout);
			contactViewHolder.infoLayout = (LinearLayout)resultView.findViewById(R.id.contactListUserInfoLayout);
			contactViewHolder.dividerLayout = (LinearLayout)resultView.findViewById(R.id.contactListUserInfoDivider);
			contactViewHolder.orgLayout = (LinearLayout)resultView.findViewById(R.id.ContactsUserOrgLayout);
			contactViewHolder.menuLayout = (RelativeLayout)resultView.findViewById(R.id.ContactsUserMenuImgBtnLayout);
			contactViewHolder.menuButton = (ImageView)resultView.findViewById(R.id.ContactsUserMenuImgBtn);
			
			// Later binds read the holder back from this tag, so every convertView passed in must
			// have been created here.
			resultView.setTag(contactViewHolder);
		}
		else{
			resultView = convertView;
			contactViewHolder = (ContactViewHolder)resultView.getTag();
		}
		boolean addMore = row.isMore;
		boolean isDeleted = false;
		
		// The more row and catalog items have no Contact; only the remaining rows are looked up,
		// and the result is cast to Contact.
		if (!row.isMore && !row.isCatalogItem){
			contact = ((Contact)Catalog.getOrCreateElement(row.elementId, row.elementType, row.caption));
		}
		// Deleted state comes from the contact's isCached, from row.isFired for catalog items, and
		// stays false for the more row.
		if (contact != null)
			isDeleted = contact.isCached();
		else if (!row.isMore && row.isCatalogItem)
			isDeleted = row.isFired;			
		
		if (contactViewHolder.statusImage != null){
			// The status image doubles as the deleted marker: it gets the default drawable and the
			// item click listener, and it is hidden for every other row.
			if (isDeleted){
				ensureDefaultAvatar();
				contactViewHolder.statusImage.setImageDrawable(defaultAvatar);
				contactViewHolder.statusImage.setTag(row);
				contactViewHolder.statusImage.setOnClickListener(itemClickListener);
			}
			contactViewHolder.statusImage.setVisibility(isDeleted ? View.VISIBLE : View.GONE);
		}
		
		// Alarm, typing and unread indicators are always hidden in this list, whatever a recycled
		// view showed before.
		if (contactViewHolder.alarmImage != null)
			contactViewHolder.alarmImage.setVisibility(View.GONE);
		if (contactViewHolder.typingImage != null)
			contactViewHolder.typingImage.setVisibility(View.GONE);
		if (contactViewHolder.unreadText != null)
			contactViewHolder.unreadText.setVisibility(View.GONE);
		if (contactViewHolder.unreadLayout != null)
			contactViewHolder.unreadLayout.setVisibility(View.GONE);
		
		boolean inMyContacts = false;
		int id = -1;
		// The more row keeps id -1 and no badge. Other rows take the contact's id, or
		// row.elementId for catalog items, and show a badge unless that id equals
		// NClient.getRvsId().
		if (!addMore)
		{
			if (contact != null)
				id  = contact.getId();
			else
				id = row.elementId;
			inMyContacts = id != NClient.getRvsId();
		}
		
		if (contactViewHolder.inContactsLayout != null && contactViewHolder.inContactsImage != null)
		{
			if (inMyContacts)
			{
				// Deleted entries never show the membership badge.
				inMyContacts = !isDeleted;
			}
			if (inMyContacts)
			{
				String vmg;
				// Contact.hasMemberInGroup chooses between the checked and unchecked icon, both
				// described by a drawable spec string.
				boolean inContacts = Contact.hasMemberInGroup(id);
				
				vmg = String.format("@drawable;vmg_empty_scale=2f;%s", inContacts ? "vmg_check_in_contacts" : "vmg_check_not_in_contacts");
				
				Drawable d = DrawableUtils.getDrawable(vmg);
				
				contactViewHolder.inContactsImage.setImageDrawable(d);
			}
			contactViewHolder.inContactsImage.setVisibility(inMyContacts ? View.VISIBLE : View.GONE);
			contactViewHolder.inContactsLayout.setVisibility(inMyContacts ? View.VISIBLE : View.GONE);
			// Tags and the status listener are set even when the badge is hidden, so any click on
			// it still carries the current row.
			contactViewHolder.inContactsImage.setTag(row);
			contactViewHolder.inContactsLayout.setTag(row);
			contactViewHolder.inContactsLayout.setOnClickListener(statusClickListener);
			contactViewHolder.inContactsImage.setOnClickListener(statusClickListener);
		}
		
		if (contactViewHolder.menuButton != null){
			contactViewHolder.menuButton.setTag(row);
			// The listener is cleared for the more row so that a recycled view does not keep a
			// contact's menu action.
			contactViewHolder.menuButton.setOnClickListener(addMore ? null : menuListener);
			contactViewHolder.menuButton.setVisibility(addMore ? View.GONE : View.VISIBLE);
		}
		if (contactViewHolder.menuLayout != null){
			contactViewHolder.menuLayout.setTag(row);
			contactViewHolder.menuLayout.setOnClickListener(addMore ? null : menuListener);
			contactViewHolder.menuLayout.setVisibility(addMore ? View.GONE : View.VISIBLE);
		}
		
		if (contactViewHolder.photoImage != null){
			if (addMore)
				contactViewHolder.photoImage.setVisibility(View.GONE);
			else{
				String avatarTag = row.avatarKey;
				contactAvatar = null;
				// A null or empty avatarKey skips the cache read and always builds a new avatar.
				if (avatarCache != null && avatarTag != null && avatarTag.length() > 0){
					synchronized (avatarCache) {
						contactAvatar = avatarCache.get(avatarTag);
					}
				}
				if (contactAvatar == null){
					//В кэше отсутствует аватарка, строим её

					String defaultCaption = null;
					String avatarSource = null;

					if (contact != null)
					{
						defaultCaption = contact.getAvatarString();
						avatarSource = contact.getAvatarSource();
					}
					else
					{
						defaultCaption = row.iconName;
					}
 
					// The caption and source come from the contact, or from row.iconName for
					// catalog items. The result is cached only when av.loaded is true, so a
					// placeholder is rebuilt on the next bind.
					Element.AvatarResult av = Element.buildAvatar(avatarTag, true, true,
							null, avatarSource, defaultCaption, new SessionManager.IntPair(row.elementType,row.elementId));
					contactAvatar = av.drawable;
					if (av.loaded && avatarCache != null)
						synchronized (avatarCache){
							avatarCache.put(avatarTag,contactAvatar);
						}
				}
				contactViewHolder.photoImage.setImageDrawable(contactAvatar);
				contactViewHolder.photoImage.setTag(row);
				contactViewHolder.photoImage.setOnClickListener(itemClickListener);
				contactViewHolder.photoImage.setVisibility(View.VISIBLE);
			}
		}
		
		if (contactViewHolder.orgLayout != null){
			// Gravity is CENTER for the more row so its button is centred, and CENTER_VERTICAL for
			// contact rows.
			contactViewHolder.orgLayout.setGravity(addMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
			contactViewHolder.orgLayout.setTag(row);
			contactViewHolder.orgLayout.setOnClickListener(itemClickListener);
			contactViewHolder.orgLayout.setOnLongClickListener(addMore ? null : itemLongClickListener);
		}

		// The more row uses white text. Other rows take Element.getColorFor(contact), where
		// contact is null for catalog items. Color.parseColor throws IllegalArgumentException on a
		// malformed string.
		String colorHex = addMore ? "#FFFFFF" : Element.getColorFor(contact);

		if (contactViewHolder.nameText != null){
			// The background is cleared on every bind, because the more row sets a rounded
			// background that a recycled contact row must not keep.
			WebCompat.setBackgroundCompat(contactViewHolder.nameText, null);

			TextStyleUtils.applyTypeface(contactViewHolder.nameText, context);
			TextStyleUtils.setViewTextSize(contactViewHolder.nameText, FontSettingsController.getContactsUserNameSize());
			if (addMore)
			{
				contactViewHolder.nameText.setTypeface(contactViewHolder.nameText.getTypeface(), Typeface.BOLD);
				contactViewHolder.nameText.setText("Ещё");

				Drawable layout = DrawableUtils.getDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);

				if (layout != null)
					WebCompat.setBackgroundCompat(contactViewHolder.nameText, layout);

				// The padding is 5 dp vertically and 20 dp horizontally; at a density of 2, dp is
				// 10 px, giving padding of 40, 10, 40, 10.
				int dp = TextStyleUtils.dpToPx(5,context);

				contactViewHolder.nameText.setPadding(4 * dp,dp,4 * dp,dp);
			} else {

				// Contacts show their short organisation name; catalog items fall back to
				// row.caption.
				String caption = contact != null ? OrgNameFormatter.getShortName(contact) : row.caption;

				contactViewHolder.nameText.setText(caption);
				contactViewHolder.nameText.setPadding(0,0,0,0);
			}
			contactViewHolder.nameText.setTextColor(Color.parseColor(colorHex));
			contactViewHolder.nameText.setTag(row);
			contactViewHolder.nameText.setOnClickListener(itemClickListener);
			// Only contact rows get the long-click action; the more row clears it.
			contactViewHolder.nameText.setOnLongClickListener(addMore ? null : itemLongClickListener);
		}
		
		if (contactViewHolder.companyText != null){
			if (addMore){
				contactViewHolder.companyText.setText("");
				contactViewHolder.companyText.setVisibility(View.GONE);
			} else {
				TextStyleUtils.applyTypeface(contactViewHolder.companyText, context);
				TextStyleUtils.setViewTextSize(contactViewHolder.companyText, FontSettingsController.getContactsOrgNameSize());

				contactViewHolder.companyText.setText(row.subCaption);
				contactViewHolder.companyText.setTextColor(Color.parseColor(colorHex));
				contactViewHolder.companyText.setVisibility(View.VISIBLE);
			}
		}
		
		if (contactViewHolder.dividerLayout != null){
			// The divider is hidden under the last row; with 5 items, only position 4 hides it.
			contactViewHolder.dividerLayout.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
		}
		if (contactViewHolder.rootLayout != null){
			contactViewHolder.rootLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}
		if (contactViewHolder.infoLayout != null){
			if (addMore){
				contactViewHolder.infoLayout.setPadding(0, 0, 0, 0);
			}
			else {
				// Contact rows are indented 10 dp on the left; the more row gets no indent.
				int px = TextStyleUtils.dpToPx(10, context);
				contactViewHolder.infoLayout.setPadding(px, 0, 0, 0);
			}
			contactViewHolder.infoLayout.setTag(row);
			contactViewHolder.infoLayout.setOnClickListener(itemClickListener);
			contactViewHolder.infoLayout.setOnLongClickListener(addMore ? null : itemLongClickListener);
		}
				
		// Contact rows align their name and company through alignTextPair; the more row zeroes
		// both margins instead.
		if (!addMore)
			ContactListExpandableListAdapter.alignTextPair(contactViewHolder.infoLayout,(TextView)contactViewHolder.nameText,(TextView)contactViewHolder.companyText);
		else
			resetMargins((TextView)contactViewHolder.nameText,(TextView)contactViewHolder.companyText);
		
		// возвращаем заполненную строку
		return resultView;
	}
}
