/*
 * Turns a list of catalog nodes into a two-level expandable list: each entry of the list is a
 * top-level row, and the children of a non-person entry become its child rows. Both kinds of row
 * inflate the same layout, cache their subviews in a ViewHolder kept as the row's tag, and are
 * then filled by the one routine bindViews. That routine reads the node flags (person, "more"
 * placeholder, or group) and decides, for each row, which subviews are shown, how they look and
 * which node they carry as a tag. The listeners given to the constructor are attached to those
 * subviews, so a listener finds the acted-on node by reading the clicked view's tag. Person
 * entries report no children, so only non-person entries can expand.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.AvatarUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.marks.CatalogPanel;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.UserCatalogUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

/**
 * Person entries, group entries and the "more" placeholder all share the same row layout, and
 * which subviews appear is decided per node on each bind.
 */
public class UserCatalogExpandableAdapter extends BaseExpandableListAdapter
{
	///////////
	// Holder
	///////////////
	
	/**
	 * Хранитель конкретного представления (по кэшированным значениям).
	 */
	public static final class ViewHolder
	{
		/** <b>LinearLayout</b> всего элемента */
		LinearLayout layout; 
		
		/** <b>LinearLayout</b> элемента пользователя */
		LinearLayout infoLayout;

		/** <b>LinearLayout</b> разделителя для <i>infoLayout</i> */
		LinearLayout infoDivider;
		
		/** <b>LinearLayout</b> организации */
		LinearLayout orgLayout;
		
		/** <b>TextView</b> ник пользовтеля */
		TextView nameView;
		
		/** <b>TextView</b> компания */
		TextView companyView;
		
		/** <b>ImageView</b> фото/аватар пользователя */
		ImageView photoView; 
		
		/** <b>ImageView</b> статус пользователя */
		ImageView statusView;
		
		/** <b>Анимация</b> аларма на фото/аватаре */
		ImageView alarmView;
		
		/** <b>Анимация</b> при печатании */
		ImageView typingView;
		
		/** Слой и картинка с символом "+" или "galka" **/
		RelativeLayout inContactsLayout;
		/**
		 * Shown only when bindViews picks an icon resource and the node counts as a contact; it
		 * carries the same tag and listener as its layout.
		 */
		ImageView inContactsImage;
		
		/** <b>Анимация</b> с количеством непрочтенных сообщений */
		TextView unreadText;
		
		/** <b>RelativeLayout</b> для отображения анимации с количеством непрочтенных сообщений */
		RelativeLayout unreadLayout;
		
		/** Слой кнопки меню */
		RelativeLayout menuLayout;
				
		/** <b>ImageView</b> кнопки меню */
		ImageView menuButton;

		/** Стрелка раскрытия группы */
		ImageView dropDownView;

		/**
		 * Looked up only in getGroupView, so in child rows this field, like dropDownView, stays
		 * null and bindViews skips it.
		 */
		LinearLayout dummyLayout;
	}
	
	///////////
	// Data
	///////////
	/** Активити */
	private BaseActivity context;
	
	/** Массив групп */
	private ArrayList<UserCatalogUtils.CatalogNode> groups;
	
	/** LayoutInflater для раздувания лэйаутов */
	private LayoutInflater inflater;

	/**
	 * Static, so one drawable is shared by every adapter instance and every row; it is filled on
	 * first use by loadStatusDrawable.
	 */
	private static Drawable statusDrawable = null;
	
	/** Слушатели */
	private View.OnClickListener menuClickListener = null;
	/**
	 * Any of these may be null; Android then simply registers no listener, and the long-press
	 * wrapper checks for null itself.
	 */
	private View.OnClickListener itemClickListener = null;
	private View.OnLongClickListener longClickListener = null;
	private View.OnClickListener inContactsClickListener = null;
	
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Конструктор
	 * 
	 * @param context - активити, использующее данный адаптер
	 * @param groups - массив узлов дерева-списка
	 * @param menuClickListener - слушатель кнопки меню пользователя
	 * @param itemClickListener - слушатель нажатий на айтемы пользователя/отдела
	 * @param inContactsClickListener - слушатель нажатий на символ '+' или 'v'
	 * @param longClickListener - слушатель долгих нажатий на айтемы пользователя/отдела
	 */
	public UserCatalogExpandableAdapter(BaseActivity context
										, ArrayList<UserCatalogUtils.CatalogNode> groups
										, View.OnClickListener menuClickListener
										, View.OnClickListener itemClickListener
										, View.OnClickListener  inContactsClickListener
										, View.OnLongClickListener longClickListener)
	{	
		this.context = context;
		this.groups = groups;
		// Obtained once and reused by createView for every new row.
		this.inflater = BaseActivity.getLayoutInflater(context);
		this.menuClickListener = menuClickListener;
		this.itemClickListener = itemClickListener;
		this.inContactsClickListener = inContactsClickListener;
		this.longClickListener = longClickListener;
	}
	
	///////////////////////////////
	// Implementation of abstract class `BaseExpandableListAdapter'
	///////////////////////////////
	/**
	 * Создает вью элемента списка.
	 * 
	 * @param parent - вью родительского контейнера для создаваемого вью
	 * 
	 * @return созданное раздуванием вью
	 */
	public View createView(final ViewGroup parent)
	{	
		// attachToRoot is false because the list view attaches the returned row itself; the parent
		// is passed only so the layout params resolve.
		return inflater.inflate(R.layout.contactlist_user_layout,parent,false);
	}
	
	/**
	 * Лениво загружает общую иконку статуса.
	 */
	private void loadStatusDrawable()
	{
		// Loaded at most once per process, since the field is static and is only ever assigned
		// when null.
		if (statusDrawable == null)
			statusDrawable = DrawableUtils.getDrawable(Contact.getDeletedStatusIcon());
	}
	
	/**
	 * Заполняет холдер данными из полученных записей.
	 * 
	 * @param holder - холдер, для заполнения отображаемыми данными 
	 * @param user - данные пользователя для отображения
	 * @param group - данные группы пользователей для отображения
	 * @param hasNextUser <b>true</b>, если есть слудующий пользователь в списке; <b>false</b>, иначе
	 * @param isExpanded <b>true</b> если список пользователей данной группы развернут {@link UserCatalogExpandableAdapter#getGroupView(int, boolean, View, ViewGroup)}
	 */
	private void bindViews(ViewHolder holder
							, UserCatalogUtils.CatalogNode user
							, UserCatalogUtils.CatalogNode group
							, boolean hasNextUser, final boolean isExpanded)
	{
		
		// Nothing is bound, so a recycled row keeps whatever state its previous bind left.
		if(holder == null || user == null)
			return;

		/** Является ли найденный узел пользователем */
		boolean isUser = user.isPerson;
		
		/** Является ли узел фиктивным (кнопка «Ещё») */
		boolean isFictive = user.isMore;
	
		/** узел, как пользователь */
		UserCatalogUtils.CatalogNode userNode = isUser ? user : null;
		
		// isUser and isFictive are read before this call, so the branches below use the flags as
		// they were before the refresh.
		UserCatalogUtils.refreshNode(user);
		
		boolean isContact = false;
		
		/////// dropDown view
		{
			if(holder.dropDownView != null)
			{
				// Only real groups get the arrow; person rows and the "more" row hide it.
				boolean hasView = !isUser && !isFictive;
				if(hasView)
				{
					// isExpanded chooses the variant; getChildView always passes false, though
					// child rows have no dropDownView anyway.
					String spec = "@drawable;vmg_contact_group" 
										+ (isExpanded ? "_down" : "_right");

					
					// The arrow is sized to half the icon in each direction; a 40x40 icon
					// gives 20x20 before the drawable is set.
					TextStyleUtils.setImageSize(holder.dropDownView, (int)(DrawableUtils.getIconSize().width * 0.5f), (int)(DrawableUtils.getIconSize().height * 0.5f));
					holder.dropDownView.setImageDrawable(DrawableUtils.getDrawable(spec));
				}
				
				// Visibility is set on every bind because rows are recycled between node kinds.
				holder.dropDownView.setVisibility(hasView ? View.VISIBLE : View.GONE);
			}
			
			// Слой-заполнитель показывается только для пользователей
			if(holder.dummyLayout != null)
			{
				// Group rows for person entries show the filler; other entries hide it.
				boolean hasDummyView = isUser && !isFictive;
				holder.dummyLayout.setVisibility(hasDummyView ? View.VISIBLE : View.GONE);
			}
		}

		/////// статус
		{
			
			if(holder.statusView!= null)
			{
				// The deleted-status icon appears only for person nodes whose fired flag is set.
				boolean isContactStatus = !isFictive && userNode != null && userNode.fired;
				
				if(isContactStatus)
				{
					loadStatusDrawable();
					
					holder.statusView.setImageDrawable(statusDrawable);
					holder.statusView.setTag(userNode);
					// Tapping the status icon reaches the item listener with the person node as
					// its tag.
					holder.statusView.setOnClickListener(itemClickListener);
				}
				
				holder.statusView.setVisibility(isContactStatus  ? View.VISIBLE : View.GONE);
			}
		}
		
		/////// сигнализации 
		{
			// Скрываем анимацию аларма
			if(holder.alarmView != null)
				holder.alarmView.setVisibility(View.GONE);
			
			// Скрываем анимацию набора
			if(holder.typingView != null)
				holder.typingView.setVisibility(View.GONE);
			
			// Скрываем счетчик непрочтенных сообщений
			if(holder.unreadText!=null)
				holder.unreadText.setVisibility(View.GONE);
			
			// All four alert views are hidden on every bind, so nothing of a previous row's alerts
			// survives recycling.
			if(holder.unreadLayout!=null)
				holder.unreadLayout.setVisibility(View.GONE);
			
		}
		
		/////// Кнопка "плюсик" или "v"
		{
			// Remains null unless a branch below picks an icon; the icon is drawn only when
			// resource is set and isContact is true.
			String resource = null;

			if(holder.inContactsLayout != null && holder.inContactsImage != null)
			{
				if(userNode != null)
				{
					// Nodes whose subtype equals NClient.getRvsId() get no icon: isContact stays
					// false and the button is hidden.
					if(userNode.getSubtype() != NClient.getRvsId())
					{
						// A person counts as a contact unless they are the placeholder or fired;
						// the icon then shows whether Contact already has that subtype in its
						// group.
						isContact = !isFictive && !userNode.fired;

						if(isContact)
							resource = Contact.hasMemberInGroup(userNode.getSubtype()) ? 
																"vmg_check_in_contacts" 
															:
																"vmg_check_not_in_contacts";
					}
				}
				else if(group != null)
				{
					// Collects the keys of the group's real children, to be passed to
					// computeGroupDelta.
					ArrayList<String> userKeys = new ArrayList<String>();

					// Only a child with isMore clears this flag; ordinary children never change
					// it. Children [A, B] give empty=true and keys [A, B]; children [A, More] give
					// empty=false and keys [A].
					boolean empty = true; // кроме служебных

					for(int i = 0; i < group.children.size(); ++i)
					{
						UserCatalogUtils.CatalogNode u = group.children.get(i);

						if(u == null)
							continue;

						if(u.isMore)
							empty = false;
						else
							userKeys.add(u.key);
					}

					// A null state leaves isContact false, which hides the button for this group.
					CatalogPanel.GroupActionState state = CatalogPanel.computeGroupDelta(group.getType(), group.getSubtype(),
							group.name, group.isMore, empty, userKeys);

					if(state != null)
					{
						// The same true flag is passed to both queries, so both read the deletion
						// side of the state.
						final boolean DELETE = true;

						boolean hasMembers = state.hasAnyMembersFor(DELETE);
						boolean sel = state.isSelectionActiveFor(DELETE);

						// The button appears when the group has members or an active selection;
						// the check icon has priority over the plain icon.
						isContact = !isFictive && (hasMembers || sel);

						if(sel)
							resource = "vmg_check_in_contacts";
						else if(hasMembers)
							resource = "vmg_check_not_in_contacts";
					}
				}

				if(isContact && resource != null)
				{
					// With the check resource this builds
					// "@drawable;vmg_empty_scale=2f;vmg_check_in_contacts", which puts that
					// resource at the given scale.
					String spec = String.format("@drawable;vmg_empty_scale=%sf;%s",
							"2", resource);

					holder.inContactsImage.setImageDrawable(DrawableUtils.getDrawable(spec));
				}

				// Tags and listeners below are set even when the button is hidden. A child row
				// passes group as null, so a non-person child gets a null tag.
				holder.inContactsImage.setVisibility(isContact ? View.VISIBLE : View.GONE);
				holder.inContactsLayout.setVisibility(isContact ? View.VISIBLE : View.GONE);

				holder.inContactsImage.setTag(isUser ? userNode : group);
				holder.inContactsLayout.setTag(isUser ? userNode : group);

				holder.inContactsLayout.setOnClickListener(inContactsClickListener);
				holder.inContactsImage.setOnClickListener(inContactsClickListener);
			}
		}

		// Доступность кнопки меню пользователя.
		boolean enableMenuButton = !isFictive;
		
		/////// меню 
		{
			// Hidden only for the "more" row; every other row carries its node, or the group, as
			// the tag the menu listener reads.
			if(holder.menuButton!=null)
			{
				holder.menuButton.setTag(isUser ? userNode : group);
				holder.menuButton.setOnClickListener(menuClickListener);
				holder.menuButton.setVisibility(enableMenuButton ? View.VISIBLE : View.GONE);
			}
			
			if(holder.menuLayout != null)
			{
				holder.menuLayout.setTag(isUser ? userNode : group);
				holder.menuLayout.setOnClickListener(menuClickListener);
				holder.menuLayout.setVisibility(enableMenuButton ? View.VISIBLE : View.GONE);
			}
		}
		
		/////// аватар 
		{
			if(holder.photoView!=null) 
			{
				// Final so the anonymous AvatarSource below can capture it; it is only non-null
				// for persons.
				final UserCatalogUtils.CatalogNode avatarNode = isUser ? user : null;
				
				if(!isFictive && isUser)
				{
					// The avatar is requested by the node's (type, subtype) pair, and the callback
					// supplies the node's own avatar result when it is asked for.
					Drawable avatar = 
							AvatarUtils.load(
                                    new SessionManager.IntPair(user.getType()
                                    , user.getSubtype())
									, new AvatarUtils.AvatarSource()
									{
											@Override
											public Element.AvatarResult resolve()
											{
												return avatarNode.getAvatar();
											}
									
									});
											
					holder.photoView.setImageDrawable(avatar);
					holder.photoView.setVisibility(View.VISIBLE);
					// Tapping the photo reaches the item listener with the person node as its tag.
					holder.photoView.setTag(userNode);
					holder.photoView.setOnClickListener(itemClickListener);
				}
				else
				{
					// Groups and the "more" row show no photo.
					holder.photoView.setVisibility(View.GONE);
				}
			}
		}
		
		/////// клики и долгие нажатия 
			// The long press forwards holder.menuButton instead of the pressed view, so the
			// listener reads the menu button's tag. That tag is the same node, but it is null when
			// the row has no menu button.
			View.OnLongClickListener processingLongClick = new View.OnLongClickListener()
			{
				
				@Override
				public boolean onLongClick(final View v)
				{
					if(longClickListener!=null)
						return longClickListener.onLongClick(holder.menuButton);
					// Returning false leaves the long press unconsumed, so Android can still
					// deliver a normal click when the touch is released.
					return false;
				}
			};
			
			if(holder.orgLayout != null)
			{
				// The "more" row centres its content, while other rows only centre it vertically.
				holder.orgLayout.setGravity(isFictive ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
				holder.orgLayout.setTag(isUser ? userNode : group);
				holder.orgLayout.setOnClickListener(itemClickListener);
				holder.orgLayout.setOnLongClickListener(processingLongClick);
			}
			
			if(holder.infoLayout != null)
			{
				// info layout кликабельно в случае пользователя или фиктивного узла 
				boolean enableInfoClick = isUser || isFictive;
				 		
				// Only persons and the "more" row make the info area respond to taps; group rows
				// leave it inert.
				holder.infoLayout.setClickable(enableInfoClick);
				holder.infoLayout.setFocusable(enableInfoClick);
				
				if(isFictive)
				{
					// The "more" row has no left inset so its button can sit centred; other rows
					// are indented by 10dp.
					holder.infoLayout.setPadding(0,0,0,0);
				}
				else
				{
					int padding = TextStyleUtils.dpToPx(10, context);
					holder.infoLayout.setPadding(padding,0,0,0);
				}
				
				holder.infoLayout
						.setTag(isUser ? userNode : group);
				holder.infoLayout
						.setOnClickListener(itemClickListener);
				holder.infoLayout
						.setOnLongClickListener(processingLongClick);
			}
		
		/////// цвета текста 
		{
			// Element.colorFor receives true only for a person who is neither fired nor the
			// placeholder; every other row gets the second colour.
			String color = Element.colorFor(!isFictive && userNode != null && !userNode.fired);
			
			if(holder.nameView!=null)
			{
				
				// The background is cleared first so that a row recycled from a "more" row loses
				// the rounded button background.
				WebCompat.setBackgroundCompat(holder.nameView,null);
				TextStyleUtils.applyTypeface(holder.nameView, context);
				TextStyleUtils.setViewTextSize(holder.nameView, FontSettingsController.getContactsUserNameSize());

				if(isFictive)
				{
					holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
					// The placeholder row uses a fixed label in bold instead of the node name.
					holder.nameView.setText("\u0415\u0449\u0451");
					
					Drawable d = DrawableUtils.getDrawable(context,R.drawable.create_talvovan_community_btn_more_rounded);
					
					if(d!=null)
						WebCompat.setBackgroundCompat(holder.nameView,d);
						
					int padding = TextStyleUtils.dpToPx(5,context);
					// The base is 5dp; the horizontal padding is four times that. At density 2
					// this is 10px, giving 40px left and right and 10px top and bottom.
					holder.nameView.setPadding(padding * 4, padding, padding * 4, padding);
					// White text replaces the colour chosen above, to stand out on the button
					// background.
					color = "#FFFFFF";
				}
				else 
				{	
					String nick = null;
					
					if(userNode != null)
					{
						// Persons are drawn in normal weight and group rows in bold, both using
						// name1.
						holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.NORMAL);
						nick = userNode.name1;
					}
					else
					{
						holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
						nick = user.name1;
					}
					
					holder.nameView.setText(nick);
					holder.nameView.setPadding(0, 0, 0, 0);
				}
				
				holder.nameView.setTextColor(Color.parseColor(color));
				holder.nameView.setClickable(isUser || isFictive);
				holder.nameView.setFocusable(isUser || isFictive);
				holder.nameView.setTag(isUser ? userNode : group);
				holder.nameView.setOnClickListener(itemClickListener);
				holder.nameView.setOnLongClickListener(processingLongClick);
			}
			
			if(holder.companyView!=null)
			{	
				if(isUser && !isFictive)
				{
					TextStyleUtils.applyTypeface(holder.companyView, context);
					TextStyleUtils.setViewTextSize(holder.companyView, FontSettingsController.getContactsOrgNameSize());
					
					if(userNode != null)
					{
						// name2 fills the second line of a person row; it takes the same colour as
						// the name.
						String patronymic = userNode.name2;
						
						holder.companyView.setText(patronymic);

						holder.companyView.setTextColor(Color.parseColor(color));						
						holder.companyView.setVisibility(View.VISIBLE);
					}			
				}
				else
				{
					// Non-person rows clear and hide the second line so no text is left over from
					// recycling.
					holder.companyView.setText("");
					holder.companyView.setVisibility(View.GONE);
				}
			}
		}
		
		/////// здесь происходит настройка layout 
		{
			if(holder.infoDivider != null)
			{
				// The divider needs both a person row and a following person. Child rows pass
				// !isLastChild; group rows pass whether the next entry is also a person.
				int visibility = (isUser && hasNextUser) ? View.VISIBLE : View.GONE;
				holder.infoDivider.setVisibility(visibility);
			}
			
			if(holder.layout != null)
			{
				// Person rows get the lighter background and all other rows the darker one.
				String color = isUser ? "#F3F4F7" : "#d5dae4";
				holder.layout.setBackgroundColor(Color.parseColor(color));		
			}
		}

		// Person rows align the two lines with the helper from the other adapter; all other rows
		// have their margins reset to zero.
		if(isUser && !isFictive)
			ContactListExpandableListAdapter.alignTextPair(holder.infoLayout		
					,holder.nameView,holder.companyView);
		else
			resetMargins(holder.nameView, holder.companyView);
	}
	
	
	/**
	 * Sets the margins of both text views to zero. The casts require both views to have
	 * LinearLayout parameters; if either view is null it does nothing.
	 */
	public void resetMargins(final TextView nick,final TextView org) 
	{
		if(nick == null || org == null)
			return;
		
		LinearLayout.LayoutParams nickLp = (LinearLayout.LayoutParams)nick.getLayoutParams();
		LinearLayout.LayoutParams orgLp = (LinearLayout.LayoutParams)org.getLayoutParams();
		nickLp.setMargins(0,0,0,0);
		nick.setLayoutParams(nickLp);
		
		orgLp.setMargins(0,0,0,0);
		org.setLayoutParams(orgLp);
		
	}
	
	@Override
	public Object getChild(final int groupPosition, final int childPosition)
	{
		// Returns null for an empty group or a position past its last child rather than throwing.
		UserCatalogUtils.CatalogNode group = (UserCatalogUtils.CatalogNode)getGroup(groupPosition);
		
		if(group == null || group.children.size() == 0 || group.children.size() <= childPosition)
			return null;
		
		UserCatalogUtils.CatalogNode object = group.children.get(childPosition);
		
		// A null entry in the children list is logged and still returned as null.
		if(object == null)
			AppLogger.logError("UCOUA",String.format("!no %d child in group %d",childPosition,groupPosition));
		
		return object;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) 
	{
		// Null or invalid children get id 0.
		UserCatalogUtils.CatalogNode child = (UserCatalogUtils.CatalogNode)getChild(groupPosition, childPosition);
		
		if(child == null || !child.valid)
			return 0;
		
		UserCatalogUtils.CatalogNode parent = (UserCatalogUtils.CatalogNode)getGroup(groupPosition);
		
		// An invalid or missing parent contributes -1, so such children are told apart only by
		// their own subtype inside packLongs.
		int pid = (parent != null && parent.valid) ? parent.getSubtype() : (int)-1;
		return SessionManager.packLongs(pid, child.getSubtype());
	}
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, final View convertView, final ViewGroup parent)
	{
		UserCatalogUtils.CatalogNode child = (UserCatalogUtils.CatalogNode)getChild(groupPosition, childPosition);

		ViewHolder holder;
		View view;
		// Child rows do not look up dropDownView or dummyLayout, so bindViews skips those views
		// for children.
		if (convertView == null) 
		{
			view = createView(parent);

			holder = 
					new ViewHolder();
			
			holder.nameView = (TextView)view.findViewById(R.id.ContactsUserName);
			holder.companyView = (TextView)view.findViewById(R.id.ContactsUserCompany);
			holder.photoView = (ImageView)view.findViewById(R.id.ContactsUserPhoto);
			holder.statusView = (ImageView)view.findViewById(R.id.ContactsUserStatus);
			holder.alarmView = (ImageView)view.findViewById(R.id.ContactsUserAlarmAnimationImg);
			holder.typingView = (ImageView)view.findViewById(R.id.ContactsUserTypingAnimationImg);
			holder.inContactsLayout = (RelativeLayout)view.findViewById(R.id.ContactsUserInContactsStatusLayout);
			holder.inContactsImage = (ImageView)view.findViewById(R.id.ContactsUserInContactsStatusImage);
			holder.unreadText = (TextView)view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
			holder.unreadLayout = (RelativeLayout)view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
			holder.layout = (LinearLayout)view.findViewById(R.id.contactListUserLayout);
			holder.infoLayout = (LinearLayout)view.findViewById(R.id.contactListUserInfoLayout);
			holder.infoDivider = (LinearLayout)view.findViewById(R.id.contactListUserInfoDivider);
			holder.orgLayout = (LinearLayout)view.findViewById(R.id.ContactsUserOrgLayout);
			holder.menuLayout = (RelativeLayout)view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
			holder.menuButton = (ImageView)view.findViewById(R.id.ContactsUserMenuImgBtn);
			view.setTag(holder);
		}
		else
		{

			view = convertView;
			holder = (ViewHolder)view.getTag();
		}
		
		if(view == null)
			AppLogger.logError("UCOUEA","!view null UsersCatalogOwnUsersExpandableAdapter.getChildView");
		
		if(child != null)
		{
			// Children are bound without a group, with isExpanded false, and with a divider when
			// another child follows.
			bindViews(holder, child, null, !isLastChild, false); 
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			// A missing child keeps its slot but hides the row and logs the positions.
			view.setVisibility(View.GONE);
			AppLogger.logError("UCOUEA",String.format("!child=null UsersCatalogOwnUsersExpandableAdapter.getChildView group=%d child=%d",groupPosition,childPosition));
		}
		
		// The parent list is made visible on every child bind.
		if(parent != null)
			parent.setVisibility(View.VISIBLE);
		
		return view;
	}

	@Override
	public int getChildrenCount(final int groupPosition) 
	{
		UserCatalogUtils.CatalogNode group = (UserCatalogUtils.CatalogNode)getGroup(groupPosition);
		// Person entries never expand: they report 0 even when their children list has entries; a
		// null entry or children list also gives 0.
		int count = 
				group != null && group.children != null ?
							group.isPerson ? 0 : group.children.size()
							: 0;
				
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) 
	{
		// ArrayList.get throws for an index outside 0..size-1, so callers must stay below
		// getGroupCount().
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() 
	{
		// A null list counts as no groups.
		int count = groups == null ? 0 : groups.size();
		
		return count;
	}

	@Override
	public long getGroupId(final int groupPosition) 
	{
		final UserCatalogUtils.CatalogNode group = (UserCatalogUtils.CatalogNode)getGroup(groupPosition);
		
		// The id comes from a hash of the node key instead of the position, which is what
		// hasStableIds promises; an entry without a key gets -1.
		return group != null && group.key != null ? StringUtils.stableHash(group.key) : (int)-1;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			final View convertView, final ViewGroup parent) 
	{
		UserCatalogUtils.CatalogNode group = (UserCatalogUtils.CatalogNode)getGroup(groupPosition);

		ViewHolder holder;
		View view;
		// Group rows look up dropDownView and dummyLayout but not infoLayout, so the info-area
		// settings in bindViews apply only to child rows.
		if (convertView == null) 
		{
			view = createView(parent);

			holder = new ViewHolder();
			holder.nameView = (TextView)view.findViewById(R.id.ContactsUserName);
			holder.companyView = (TextView)view.findViewById(R.id.ContactsUserCompany);
			holder.photoView = (ImageView)view.findViewById(R.id.ContactsUserPhoto);
			holder.statusView = (ImageView)view.findViewById(R.id.ContactsUserStatus);
			holder.alarmView = (ImageView)view.findViewById(R.id.ContactsUserAlarmAnimationImg);
			holder.typingView = (ImageView)view.findViewById(R.id.ContactsUserTypingAnimationImg);
			holder.inContactsLayout = (RelativeLayout)view.findViewById(R.id.ContactsUserInContactsStatusLayout);
			holder.inContactsImage = (ImageView)view.findViewById(R.id.ContactsUserInContactsStatusImage);
			holder.unreadText = (TextView)view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
			holder.unreadLayout = (RelativeLayout)view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
			holder.layout = (LinearLayout)view.findViewById(R.id.contactListUserLayout);
			holder.infoDivider = (LinearLayout)view.findViewById(R.id.contactListUserInfoDivider);
			holder.orgLayout = (LinearLayout)view.findViewById(R.id.ContactsUserOrgLayout);
			holder.menuLayout = (RelativeLayout)view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
			holder.menuButton = (ImageView)view.findViewById(R.id.ContactsUserMenuImgBtn);
			holder.dropDownView = (ImageView) view.findViewById(R.id.contactListUserDropDownImageView) ;
			holder.dummyLayout = (LinearLayout) view.findViewById(R.id.contactListDummyLay);
			view.setTag(holder);
		}
		else
		{
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}
		
		if(view == null)
			AppLogger.logError("UCDUEA","!view null UsersCatalogDBUsersExpandableAdapter.getGroupView");
		
		if(group != null)
		{
			boolean hasMore = false;

			// Adjacent person entries are joined by a divider. With entries [P1, P2, G], P1 gets
			// hasMore=true, P2 false (G is not a person), and G false.
			if(group != null && group.isPerson)
			{
				if(groupPosition != getGroupCount() - 1) 
				{
					final UserCatalogUtils.CatalogNode nextGroup = (UserCatalogUtils.CatalogNode)getGroup(groupPosition + 1);
					
					if(nextGroup != null)
						hasMore = nextGroup.isPerson;
				}
			}
			
			// The same node serves as both the bound node and the group, so group-level branches
			// such as the contacts button read its own children.
			bindViews(holder, group, group, hasMore, isExpanded);
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			view.setVisibility(View.GONE);
			AppLogger.logError("UCOUEA",String.format("!group=null UsersCatalogOwnUsersExpandableAdapter.getGroupView group=%d", groupPosition));
		}
		
		return view;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) 
	{
		// Rows are never selectable as list children; interaction goes through the tagged subviews
		// and their listeners.
		return false;
	}
	
	@Override
	public boolean hasStableIds()
	{
		// True because both getGroupId and getChildId derive ids from node data, not from list
		// position.
		return true;
	}

}
