/*
 * Binds a list of mixed row objects (AppItem entries, AvatarUser entries or nulls) to rows
 * inflated from service_item_layout, and reuses row views through a ViewHolder kept as each row's
 * tag. For each row, getView gets catalog id and type from resolveIds and a group element from
 * getForum. It picks an icon through a fallback chain and sets the name and description from
 * getTitle and getDescription. Status, alarm and menu widgets appear only while
 * SessionManager.canAutoAway() is false. The menu icon builds a context menu on every click from
 * the AppItem's catalog element, and its entries call the MoveListener and RemoveListener given to
 * the constructor or open screens through BaseActivity.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.appinfo.ForumCache;
import ru.talvovan.app_288000059642.appinfo.ForumHistorySync;
import ru.talvovan.app_288000059642.appinfo.AppInfo.AppItem;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.catalog.AvatarUser;
import ru.talvovan.app_288000059642.catalog.AvatarUtils;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.ActiveUser;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.IconLoader;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.ContextMenus;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.OrgNameFormatter;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;

public class ServiceListAdapter extends SelectionAdapter
	{
	/**
	 * Receives the clicked AppItem and a direction; the context menu passes 0 for up and 1 for
	 * down.
	 */
	public static interface MoveListener
		{
		public void onMove(AppItem appItem, int direction);
		}

	/**
	 * The remove menu entry calls this with type 0.
	 */
	public static interface RemoveListener
		{
		public void onRemove(AppItem appItem, int type);
		}
		
	private final BaseActivity			activity;
	/**
	 * Stored as passed in and read directly by getCount and getItem, so later changes to this list
	 * appear when rows are rebound; null entries are allowed.
	 */
	private List<Object>				items;

	View.OnClickListener				itemClickListener	= null;
	View.OnClickListener				menuClickListener	= null;
	private MoveListener				moveListener		= null;
	/**
	 * Handed unchanged to IconAnimator.registerTarget on every alarm register and unregister call.
	 */
	private Object						alarmData			= null;
	private RemoveListener				removeListener		= null;
	
	public ServiceListAdapter(BaseActivity activity, List<Object> items, View.OnClickListener itemClickListener,
			MoveListener moveListener, RemoveListener removeListener, View.OnClickListener menuClickListener, Object alarmData)
		{
		super(activity, R.layout.service_item_layout);
		this.activity = activity;
		this.itemClickListener = itemClickListener;
		this.menuClickListener = menuClickListener;
		this.items = items;
		this.moveListener = moveListener;
		this.removeListener = removeListener;
		this.alarmData = alarmData;
		}
		
	/**
	 * Returning false tells the AdapterView not to assume every row is enabled; row clicks come
	 * from listeners set on child views in getView.
	 */
	@Override
	public boolean areAllItemsEnabled()
		{
		return false;
		}

	@Override
	public int getCount()
		{
		return items.size();
		}

	@Override
	public Object getItem(int position)
		{
		return items.get(position);
		}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup)
		{
		View rowView = null;
		// A null entry gets no binding: the recycled view is returned as is, which can itself be
		// null.
		final Object tagObj = getItem(position);
		if (tagObj == null)
			{
			rowView = view;
			}
		else
			{
			ViewHolder holder;
			// Inflation and view lookups happen only when no recycled view is offered; later binds
			// read the cached views from the holder.
			if (view == null)
				{
				rowView = BaseActivity.getInflater(activity).inflate(R.layout.service_item_layout, viewgroup, false);
				holder = new ViewHolder();
				holder.iconImage = (ImageView) rowView.findViewById(R.id.serviceItemIconImage);
				holder.statusImage = (ImageView) rowView.findViewById(R.id.serviceItemStatusImage);
				holder.alarmImage = (ImageView) rowView.findViewById(R.id.serviceItemAlarmAnimationImg);
				holder.nameText = (TextView) rowView.findViewById(R.id.serviceItemNameText);
				holder.descriptionText = (TextView) rowView.findViewById(R.id.serviceItemDescriptionText);
				holder.mainLayout = (LinearLayout) rowView.findViewById(R.id.serviceItemMainLayout);
				holder.totalLayout = (LinearLayout) rowView.findViewById(R.id.serviceItemTotalLayout);
				holder.menuLayout = (RelativeLayout) rowView.findViewById(R.id.serviceItemMenuLayout);
				holder.menuImage = (ImageView) rowView.findViewById(R.id.serviceItemMenuImage);
				holder.bottomLine = (LinearLayout) rowView.findViewById(R.id.serviceItemBottomLine);
				LinearLayout clickableLayout = (LinearLayout) rowView.findViewById(R.id.serviceItemClickableLayout);
				rowView.setTag(holder);
				}
			else
				{
				// A recycled view is assumed to come from this adapter, so its tag is a ViewHolder
				// built in the branch above.
				holder = (ViewHolder) view.getTag();
				rowView = view;
				}
			
			// Holds the AppItem's group, or null for any other row type; it is the second source
			// in the icon fallback chain below.
			Element element = getForum(tagObj);
			// resolveIds puts the catalog id in x and the catalog type in y, and Catalog.getElement
			// takes them in that order.
			SessionManager.IntPair appCatalogIds = resolveIds(tagObj);
			// Because tagObj is non-null here, resolveIds returns a pair; ids stay -1 only for
			// objects that are neither AppItem nor AvatarUser.
			int appCatalogId = -1, appCatalogType = -1;
			if (appCatalogIds != null)
				{
				appCatalogId = appCatalogIds.x;
				appCatalogType = appCatalogIds.y;
				}
			
			Drawable bmpDrawable = null;
			
			Element catalogElement = null;
			
			// Users take their avatar directly, and the catalog lookup is skipped.
			if (tagObj != null && (tagObj instanceof AvatarUser))
				{
				bmpDrawable = AvatarUtils.getAvatar((AvatarUser) tagObj);
				}
			else
				{
				// Id -3 gets a fixed apps drawable; the remove menu entry also excludes elementId
				// -3.
				if (appCatalogId == -3)
					{
					bmpDrawable = DrawableUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_main_menu_item_apps*scale=1.5f");
					}
				else
					{
					catalogElement = null;
					// The catalog lookup runs only for AppItem rows with non-negative id and type.
					if (appCatalogType >= 0 && appCatalogId >= 0)
						{
						if (tagObj != null && (tagObj instanceof AppItem))
							catalogElement = Catalog.getElement(appCatalogId, appCatalogType);
						}
					}
				// Fallback order: the catalog element when it has a non-empty avatar source, then
				// the group element, then the catalog element again whatever its avatar source.
				if (bmpDrawable == null)
					{
					if (catalogElement != null)
						{
						String avatarSource = catalogElement.getAvatarSource();
						if (avatarSource != null && avatarSource.length() > 0)
							{
							bmpDrawable = Element.getAvatarDrawable(catalogElement);
							}
						}
					if (bmpDrawable == null && element != null)
						{
						bmpDrawable = Element.getAvatarDrawable(element);
						}
					if (bmpDrawable == null && catalogElement != null)
						{
						bmpDrawable = Element.getAvatarDrawable(catalogElement);
						}
					}
				}
			// The icon carries the row object as its tag, so menuClickListener can tell which row
			// was tapped. Without a drawable it turns INVISIBLE and still keeps its space in the
			// row.
			if (bmpDrawable != null)
				{
				holder.iconImage.setImageDrawable(bmpDrawable);
				holder.iconImage.setVisibility(View.VISIBLE);
				holder.iconImage.setTag(tagObj);
				holder.iconImage.setOnClickListener(menuClickListener);
				}
			else
				{
				holder.iconImage.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty"));
				holder.iconImage.setVisibility(View.INVISIBLE);
				}
				
			// When canAutoAway() is true, the status icon, the alarm icon and the menu are hidden,
			// and the text colour comes from tagObj instead of the catalog element.
			if (SessionManager.canAutoAway())
				{
				holder.statusImage.setVisibility(View.GONE);
				}
			else
				{
				holder.statusImage.setImageDrawable(IconLoader.getAvatar(Catalog.getElement(appCatalogId, appCatalogType), false));
				holder.statusImage.setVisibility(View.VISIBLE);
				holder.statusImage.setTag(tagObj);
				holder.statusImage.setOnClickListener(menuClickListener);
				}
			
			// Alarm image
			if (holder.alarmImage != null)
				{
				if (!SessionManager.canAutoAway())
					{
					boolean hasAlarms = false;
					Element element3 = Catalog.getElement(appCatalogId, appCatalogType);
					if (element3.getAlarmCount(3) > 0)
						{
						hasAlarms = true;
						}
					if (hasAlarms)
						{
						// Only a non-negative result shows the icon. A positive result also sets a
						// fresh alarm drawable. For example, if dpToPx(3) returns 6, the spec
						// reads "@drawable;vmg_alarm_scale=3*ALIGN=TL|offsetx=6|offsety=6". A
						// result of 0 keeps the current drawable.
						int registered = IconAnimator.registerTarget(111, holder.alarmImage, true, "serviceInListAlarm", alarmData);
						if (registered >= 0)
							{
							if (registered > 0)
								{
								final int dp3 = 3;
								final int x = TextStyleUtils.dpToPx(dp3, activity);
								holder.alarmImage.setImageDrawable(DrawableUtils.getDrawable(String.
								format("@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d",
										new Object[] { Integer.valueOf(dp3), Integer.valueOf(x), Integer.valueOf(x) })));
								}
							holder.alarmImage.setVisibility(View.VISIBLE);
							BaseActivity.animateAlarm(holder.alarmImage);
							}
						}
					else
						{
						// Unregisters the target. When the result is 0, pivot and rotation go back
						// to zero so a recycled row does not keep a rotation set while it was
						// animated.
						if (IconAnimator.registerTarget(111, holder.alarmImage, false, "serviceInListAlarm", alarmData) == 0)
							{
							holder.alarmImage.setPivotX(0.0F);
							holder.alarmImage.setPivotY(0.0F);
							holder.alarmImage.setRotation(0.0F);
							}
						holder.alarmImage.setVisibility(View.GONE);
						}
					}
				else
					{
					holder.alarmImage.setVisibility(View.GONE);
					}
				}
				
			// Color.parseColor throws on anything but a valid color string. getColor falls back to
			// "#4653C8" when it gets no Element, which includes a null catalogElement.
			String textColor = null;
			// getColor returns Element.getColorFor only for an Element argument and "#4653C8"
			// otherwise, so Color.parseColor gets either that colour or the element's one.
			if (SessionManager.canAutoAway())
				{
				textColor = getColor(tagObj);
				}
			else
				{
				textColor = getColor(catalogElement);
				}
				
			if (holder.nameText != null)
				{
				// orDefault turns a null title into "" so the length check works; an empty name
				// becomes INVISIBLE and the row height stays the same.
				String name = StringUtils.orDefault(getTitle(tagObj), "");
				TextStyleUtils.applyFont(holder.nameText, activity);
				TextStyleUtils.setTextSize(holder.nameText, FontSettingsController.getContactsUserNameSize());
				holder.nameText.setSingleLine(true);
				holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
				holder.nameText.setTextColor(Color.parseColor(textColor));
				holder.nameText.setText(name);
				holder.nameText.setVisibility(name.length() <= 0 ? View.INVISIBLE : View.VISIBLE);
				}
			if (holder.descriptionText != null)
				{
				// AvatarUser rows fall back to "Сервис" when they have no status text; AppItem
				// rows get the formatted name with parent.
				String description = getDescription(tagObj);
				TextStyleUtils.applyFont(holder.descriptionText, activity);
				TextStyleUtils.setTextSize(holder.descriptionText, FontSettingsController.getContactsOrgNameSize());
				holder.descriptionText.setSingleLine(true);
				holder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
				holder.descriptionText.setTextColor(Color.parseColor(textColor));
				holder.descriptionText.setText(description);
				holder.descriptionText.setVisibility(description.length() <= 0 ? View.INVISIBLE : View.VISIBLE);
				}
			if (holder.mainLayout != null)
				{
				// The row object is set as the tag so itemClickListener can read it back from the
				// clicked view; the background is reset on each bind because rows are recycled.
				holder.mainLayout.setTag(tagObj);
				holder.mainLayout.setOnClickListener(itemClickListener);
				holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
				}
			if (holder.totalLayout != null)
				{
				holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
				}
			if (holder.menuLayout != null && holder.menuImage != null)
				{
				if (SessionManager.canAutoAway())
					{
					holder.menuLayout.setVisibility(View.GONE);
					}
				else
					{
					// The menu appears only when a MoveListener was supplied, even though its
					// other entries do not use that listener.
					holder.menuLayout.setVisibility(moveListener == null ? View.GONE : View.VISIBLE);
					holder.menuLayout.setTag(tagObj);
					holder.menuImage.setTag(tagObj);
					// A new listener is made on every bind and captures this bind's position and
					// tagObj, so entries reflect the row's place at bind time.
					android.view.View.OnClickListener openMenuListener = new android.view.View.OnClickListener()
						{
						public void onClick(View v1)
							{
							if (v1 == null)
								return;
							Object tag = v1.getTag();
							// Only AppItem tags open a menu; both menu views are tagged with
							// tagObj above, so appItem and tagObj are the same object here.
							if (!(tag instanceof AppItem))
								return;
							AppItem appItem = (AppItem) tag;
							// findForum takes type first and id second and calls
							// Catalog.getElement(id, type), which matches the order used in
							// resolveIds.
							Element forum = findForum(appItem.elementType, appItem.elementId);
							final boolean hasForum = forum != null;
							ArrayList<ContextMenus.MenuEntry> menuItems = new ArrayList<>();
							// position is captured when the row is bound. With a move listener,
							// "up" is offered except on the first row and "down" except on the
							// last. Direction 0 means up and 1 means down.
							if (position > 0 && moveListener != null)
								menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty",
										StringUtils.getString(R.string.action_move_application_up), new android.view.View.OnClickListener()
									{
									public void onClick(View view1)
										{
										moveListener.onMove(appItem, 0);
										}
									}));
							// For example, with getCount() of 5, position 4 gives 4 < 4, which is
							// false, so the last row offers no "down" entry.
							if (position < -1 + getCount() && moveListener != null)
								menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty",
										StringUtils.getString(R.string.action_move_application_down), new android.view.View.OnClickListener()
									{
									public void onClick(View view1)
										{
										moveListener.onMove(appItem, 1);
										}
									}));
							// "Mark as read" is offered only when the forum has unread items; its
							// handler checks the count again at click time before calling
							// ForumCache.removeForum.
							boolean hasUnread = false;
							if (hasForum)
								{
								hasUnread = ForumCache.getUnreadCount(forum) > 0;
								}
							if (hasUnread)
								menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty",
										StringUtils.getString(R.string.action_application_mark_forum_as_read), new android.view.View.OnClickListener()
									{
									public void onClick(View view)
										{
										if (hasForum && ForumCache.getUnreadCount(forum) > 0)
										ForumCache.removeForum(forum);
										}
									}));
							// Removal needs a RemoveListener and an AppItem whose elementId is not
							// -3.
							boolean canRemove = false;
							if (removeListener != null)
								canRemove = true;
							if (canRemove)
								{
								canRemove = tagObj instanceof AppItem && ((AppItem) tagObj).elementId != -3;
								}
							if (canRemove)
								menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_delete",
										StringUtils.getString(R.string.action_remove_application), new android.view.View.OnClickListener()
									{
									public void onClick(View view2)
										{
										removeListener.onRemove(appItem, 0);
										}
									}));
							if (ForumHistorySync.isAvailableAndActive(forum))
								menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_apps_inverted",
										StringUtils.getString(R.string.action_application_open), new android.view.View.OnClickListener()
									{
									public void onClick(View view3)
										{
										// Each entry checks its condition again when clicked,
										// because state can change between showing the menu and
										// choosing an entry.
										if (ForumHistorySync.isAvailableAndActive(forum))
										BaseActivity.openApplication(forum, activity);
										}
									}));
							if (hasForum && forum.isFeedEnabled())
								{
								menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_forums_white",
										StringUtils.getString(R.string.action_application_forum), new android.view.View.OnClickListener()
									{
									public void onClick(View view3)
										{
										if (hasForum)
											BaseActivity.openForum(activity, forum);
										}
									}));
								}
							boolean hasFiles = false;
							if (hasForum)
								{
								hasFiles = BaseActivity.hasCommonFiles(forum.getId(), forum.getType());
								}
							if (hasFiles)
								{
								// When the forum matches the current user, the title is
								// organization files, or community files if GroupSeeder reports a
								// community or a public community; otherwise it is department
								// files.
								final String title = ActiveUser.matchesCurrentUser(forum.getType(), forum.getId())
										? !GroupSeeder.isCommunity() && !GroupSeeder.isPublicCommunity()
												? "Файлы организации"
												: "Файлы сообщества"
										: "Файлы отдела";
								menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", title,
										new android.view.View.OnClickListener()
									{
									public void onClick(View view)
										{
										if (hasForum && BaseActivity.hasCommonFiles(forum.getId(),
												forum.getType()))
										BaseActivity.openFiles(activity, forum, 1, null, null);
										}
									}));
								}
							// Marks and info entries need a resolved catalog element, since both
							// pass it to BaseActivity.
							if (hasForum)
								{
								menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
										StringUtils.getString(R.string.action_application_marks), new android.view.View.OnClickListener()
									{
									public void onClick(View v)
										{
										if (hasForum)
											BaseActivity.openMarks(activity, forum, false);
										}
									}));
								menuItems.add(new ContextMenus.MenuEntry("@drawable;vmg_empty;vmg_context_menu_info",
										StringUtils.getString(R.string.action_application_info), new android.view.View.OnClickListener()
									{
									public void onClick(View v)
										{
										if (hasForum)
											BaseActivity.openApplicationInfo(activity, forum);
										}
									}));
								}
							// The menu opens at the activity's stored menu point and is bounded by
							// the screen size it reports.
							Point point = activity.getMenuPoint();
							ContextMenus.showMenu(menuItems, activity, v1, point.x, point.y, activity.getScreenWidth(),
									activity.getScreenHeight(), false);
							}
						};
					holder.menuLayout.setOnClickListener(openMenuListener);
					holder.menuImage.setOnClickListener(openMenuListener);
					}
				}
			if (holder.mainLayout != null)
				{
				// A long press on the row clicks the menu icon through code, so it runs whichever
				// click listener the icon currently has.
				final ImageView menuIconAnchor = holder.menuImage;
				holder.mainLayout.setOnLongClickListener(new android.view.View.OnLongClickListener()
					{
					// This reuses the menu icon's click handler so a long press opens the same
					// context menu. Returning true consumes the long press.
					public boolean onLongClick(View view)
						{
						if (menuIconAnchor != null)
							menuIconAnchor.performClick();
						return true;
						}
					});
				}
				
			// The separator is hidden only on the last row.
			boolean showSeparator = position != getCount() - 1;
			if (holder.bottomLine != null)
				{
				int iconWidth = DrawableUtils.getIconSize().width;
				// The separator starts after the icon. For example, an icon 48 px wide at a
				// density that makes 1 dp 2 px gives 48 + 2 + 20 = 70 px.
				int leftMargin = iconWidth + TextStyleUtils.dpToPx(1.0F, activity) + TextStyleUtils.dpToPx(10.0F, activity);
				setLeftMargin(holder.bottomLine, leftMargin);
				holder.bottomLine.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
				}
			}
		return rowView;
		}
		
	/**
	 * Returns the AppItem's name or the AvatarUser's display name; any other object yields null,
	 * which getView turns into "".
	 */
	private String getTitle(Object tagObj)
		{
		String s = null;
		if (tagObj != null)
			{
			if (tagObj instanceof AppItem)
				{
				s = ((AppItem) tagObj).name;
				}
			else
				{
				s = null;
				if (tagObj != null)
					{
					s = null;
					if ((tagObj instanceof AvatarUser))
						{
						s = ((AvatarUser) tagObj).getDisplayName();
						}
					}
				}
			}
		return s;
		}
		
	/**
	 * For an AppItem, the catalog element is looked up with (elementId, elementType), and user
	 * flags are set on it and on the group before OrgNameFormatter builds the name, with "Сервис"
	 * passed as the default. For an AvatarUser, it returns the status text or "Сервис". Any other
	 * object yields null.
	 */
	private String getDescription(Object tagObj)
		{
		Object obj = null;
		String s = "Сервис";
		if (tagObj != null)
			{
			if (tagObj instanceof AppItem)
				{
				AppItem appItem = (AppItem) tagObj;
				Element element = Catalog.getElement(appItem.elementId, appItem.elementType);
				SessionManager.setUserFlags(element);
				SessionManager.setUserFlags(appItem.group);
				obj = OrgNameFormatter.getNameWithParent(element, appItem.group, s).name;
				}
			else
				{
				obj = null;
				if (tagObj != null)
					{
					String status = null;
					if ((tagObj instanceof AvatarUser))
						{
						String statusText = ((AvatarUser) tagObj).getStatusText();
						status = StringUtils.orDefault(statusText, s);
						}
					obj = status;
					}
				}
			}
		return ((String) (obj));
		}
		
	/**
	 * Only AppItem rows have a group element; every other case returns null.
	 */
	private Element getForum(Object tagObj)
		{
		Element bridge = null;
		if (tagObj != null)
			{
			if (tagObj instanceof AppItem)
				bridge = ((AppItem)tagObj).group;
			else
				bridge = null;
			}
		return bridge;
		}
		
	/**
	 * x holds the id (elementId or subtype) and y holds the type; types that are neither AppItem
	 * nor AvatarUser keep (-1, -1), and only a null argument yields null.
	 */
	private SessionManager.IntPair resolveIds(Object tagObj)
		{
		if (tagObj == null)
			return null;
		SessionManager.IntPair appCatalogIds = new SessionManager.IntPair(-1, -1);
		if (tagObj instanceof AppItem)
			{
			AppItem appItem = (AppItem) tagObj;
			appCatalogIds.x = appItem.elementId;
			appCatalogIds.y = appItem.elementType;
			}
		else if (tagObj instanceof AvatarUser)
			{
			AvatarUser avatarUser = (AvatarUser) tagObj;
			appCatalogIds.x = avatarUser.getSubtype();
			appCatalogIds.y = avatarUser.getType();
			}
		return appCatalogIds;
		}
		
	/**
	 * A negative type or id returns null without a catalog lookup, and every menu entry that needs
	 * the forum checks for that null.
	 */
	private Element findForum(int type, int id)
		{
		Object obj = null;
		if (type >= 0 && id >= 0)
			obj = Catalog.getElement(id, type);
		return ((Element) (obj));
		}
	
	private String getColor(Object tagObj)
		{
		String s = "#4653C8";
		if (tagObj != null && (tagObj instanceof Element))
			s = Element.getColorFor((Element) tagObj);
		return s;
		}
		
	/**
	 * Edits the existing LinearLayout params in place, sets top, right and bottom margins to 0,
	 * and does nothing when the layout or its params are null.
	 */
	private void setLeftMargin(LinearLayout linearlayout, int margin)
		{
		if (linearlayout == null)
			return;
		android.widget.LinearLayout.LayoutParams layoutparams = (android.widget.LinearLayout.LayoutParams) linearlayout
				.getLayoutParams();
		if (layoutparams != null)
			layoutparams.setMargins(margin, 0, 0, 0);
		}
		
	/**
	 * Caches the row's child views; getView checks most fields for null before use because the
	 * layout may lack some of them.
	 */
	public static final class ViewHolder
		{
		ImageView			iconImage;
		ImageView			statusImage;
		ImageView			alarmImage;
		TextView			nameText;
		TextView			descriptionText;
		LinearLayout		mainLayout;
		LinearLayout		totalLayout;
		RelativeLayout		menuLayout;
		ImageView			menuImage;
		LinearLayout		bottomLine;

		public ViewHolder()
			{
			}
		}
	}
