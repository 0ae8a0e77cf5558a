/*
 * Adapts a list of HistoryChunk groups, each holding Notice entries, to an Android expandable
 * list, and draws group headers and children from one inflated row layout. getGroupView and
 * getChildView inflate or reuse a row, keep its subviews in a ViewHolder stored as the row's tag,
 * and pass it to bindView. bindView sets visibility, text, icons, colors and listeners according
 * to the row kind: group, regular child, or "more" row. Each clickable subview is tagged with its
 * Notice or HistoryChunk and wired to a listener given to the constructor, while group header taps
 * reach GroupClickListener with the group position. Photos go through a caller-supplied cache map,
 * and every access to it here is synchronized on the map.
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
import java.util.Comparator;
import java.util.HashMap;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.Catalog;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.CatalogPanel;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class ContactListAdapter extends BaseExpandableListAdapter {
	/**
	 * Receives the position of a tapped group header. bindView only calls it when the position is
	 * zero or more, so child rows, which are bound with -1, never reach it.
	 */
	public interface GroupClickListener {
        public void onGroupClick(int groupPosition);
    }
	/**
	 * Ordering: nulls go last, and entries whose isExpanded() is true go after the rest. Two isExpanded() entries
	 * compare equal. Everything else is ordered by getDisplayText() in natural String order.
	 */
	public static final class ContactComparator implements Comparator<Notice> {
	    @Override
	    public int compare(Notice o1, Notice o2) {
	    	int ret=0;
	    	if (o1==null && o2==null) {
	    		ret=0;
	    	} else if (o2==null) {
	    		ret=-1;
	    	} else if (o1==null) {
	    		ret=1;
	    	} else if (o1.isExpanded() && o2.isExpanded()) {
	    		ret=0;
	    	} else if (o1.isExpanded()) {
	    		ret=1;
	    	} else if (o2.isExpanded()) {
	    		ret=-1;
	    	}
	    	else {
	    		// Both entries are non-null and not expanded here, so plain String order applies.
	    		// It is case-sensitive by character code, so "Zed" sorts before "adam".
	    		ret=o1.getDisplayText().compareTo(o2.getDisplayText());
	    	}
	        return ret;
	    }
	}
	
	/**
	 * Used for dp-to-px conversion and typeface loading while binding rows.
	 */
	private BaseActivity context;
	private LayoutInflater inflater;
	private View.OnClickListener menuClickListener = null;
	private View.OnClickListener itemClickListener = null;
	/**
	 * Shared with the caller and may be null. Keys are Notice.getCaption() values. Every read and
	 * write here locks the map itself, so other code using it should lock the same object.
	 */
	private HashMap<String, Drawable> photoCache = null;
	/**
	 * getGroupCount treats null as empty. getGroup indexes this list directly.
	 */
	private ArrayList<HistoryChunk> groups;
	private GroupClickListener groupClickListener = null;
	private View.OnClickListener inContactsClickListener = null;
	private View.OnLongClickListener longClickListener = null;
	/**
	 * Static, so it is loaded once by ensureStatusIcon and then shared by every adapter instance.
	 */
	private static Drawable statusIcon = null;
	
	/**
	 * Stores the given references as they are. A listener passed as null is set as null on the
	 * views it would serve.
	 */
	public ContactListAdapter(BaseActivity context, ArrayList<HistoryChunk> groups, HashMap<String, Drawable> photoCache, 
			View.OnClickListener menuClickListener, View.OnClickListener itemClickListener,
			GroupClickListener groupClickListener, View.OnClickListener inContactsClickListener,
			View.OnLongClickListener longClickListener) {
		super();	
	    this.context=context;
	    this.photoCache=photoCache;
	    this.groups=groups;
	    this.inflater=BaseActivity.getInflater(context);
	    this.menuClickListener=menuClickListener;
	    this.itemClickListener=itemClickListener;
	    this.groupClickListener=groupClickListener;
	    this.inContactsClickListener=inContactsClickListener;
	    this.longClickListener=longClickListener;
	}
	
	/**
	 * obj must be a Notice (child row) or a HistoryChunk (group row); any other value, or a null
	 * holder, leaves the row unchanged. showUserDivider only affects children, isGroupanded picks
	 * the group arrow, and groupPosition is -1 for children.
	 */
	private void bindView(final ViewHolder holder, Object obj, 
		boolean showUserDivider, boolean isGroupanded,
		final int groupPosition) {
    	if (holder!=null && obj!=null && (obj instanceof Notice || obj instanceof HistoryChunk)) {
    	    final Notice o = (obj instanceof Notice) ? (Notice)obj : null;
    	    final HistoryChunk group=(obj instanceof HistoryChunk) ? (HistoryChunk)obj : null;
    	    final boolean isGroup = !(obj instanceof Notice);
    	    // isGroup is false exactly when o is set, so isChild is simply the Notice case.
    	    boolean isChild = o != null && !isGroup;
    	    // When true, the row is drawn as a "more" button instead of a contact or group. It
    	    // uses isExpanded() for children and isFinished() for groups.
    	    final boolean hasExpandedChats=(group==null) ? o.isExpanded() : group.isFinished();
    	    // Only getGroupView looks this view up. Child holders leave it null, so child rows
    	    // skip this block and keep the layout's default.
    	    if (holder.dropDownView!=null) {
    	    	boolean show = !hasExpandedChats && isGroup;
    	    	if (show) {
    	    		// An expanded group gets the "_down" arrow and a collapsed one the "_right"
    	    		// arrow. The size is half the icon size truncated to int, for example 45
    	    		// becomes 22.
    	    		String ddImgId="@drawable;vmg_contact_group"+(isGroupanded ? "_down" : "_right");
    	    		TextStyleUtils.setImageSize(holder.dropDownView, (int)(DrawableUtils.getIconSize().width*0.5f), (int)(DrawableUtils.getIconSize().height*0.5f));
        	    	holder.dropDownView.setImageDrawable(DrawableUtils.getDrawable(ddImgId));
    	    	}
    	    	holder.dropDownView.setVisibility(show ? View.VISIBLE : View.GONE);
    	    }
    	    // Only group holders have this view, and for groups isChild is false, so in this
    	    // adapter it ends up hidden.
    	    if (holder.dummyLayout!=null) {
    	    	holder.dummyLayout.setVisibility((isChild && !hasExpandedChats) ? View.VISIBLE : View.GONE);
    	    }
    	    if (holder.statusView!=null) {
    	    	// The status icon appears only on a regular (not "more") child that isActive().
    	    	boolean showStatus = !hasExpandedChats && isChild && o.isActive();
    	    	if (showStatus && o!=null && o.isActive()) {
    	    		ensureStatusIcon();
    	    		holder.statusView.setImageDrawable(statusIcon);
    	    		holder.statusView.setTag(o);
    	    		holder.statusView.setOnClickListener(this.itemClickListener);
    	    		holder.statusView.setOnLongClickListener(longClickListener);
    	    		showStatus = true;
    	    	}
    	    	holder.statusView.setVisibility(showStatus ? View.VISIBLE : View.GONE);
    	    }
    	    // Alarm, typing and unread indicators are always hidden by this adapter.
    	    if (holder.alarmView!=null) {
	    	    holder.alarmView.setVisibility(View.GONE);
    	    }
    	    if (holder.typingView!=null) {
	    	    holder.typingView.setVisibility(View.GONE);
    	    }
    	    if (holder.unreadText!=null) {
    	    	holder.unreadText.setVisibility(View.GONE);
    	    }
    	    if (holder.unreadLayout!=null) {
    	    	holder.unreadLayout.setVisibility(View.GONE);
    	    }
    	    /* menu layout */
    	    boolean showMenu = !hasExpandedChats;
    	    // checkbox layout
    	    if (holder.inContactsLayout!=null) {
    	    	holder.inContactsLayout.setVisibility(View.GONE);
    	    	boolean showCheckBox = false;
    	    	String checkImageName=null;
    	    	// Child trace: an expanded child gets no mark. A child whose slot index matches
    	    	// gets "in contacts". An active child gets no mark. Otherwise the mark depends on
    	    	// Contact.hasMemberInGroup(getSlotIndex()): false gives "not in contacts", true
    	    	// gives "in contacts".
    	    	if (isChild) {
    	    		showCheckBox = !o.isExpanded();
    	    		if (showCheckBox) {
    	    			// A child whose getSlotIndex() equals NClient.getRvsId() always shows the in-contacts
    	    			// mark, whatever isActive() is.
    	    			if (o.getSlotIndex()==NClient.getRvsId()) {
    	    				checkImageName = "vmg_check_in_contacts";
    	    			} else {
    	    				showCheckBox = !o.isActive();
	        	    		if (showCheckBox) {
		        	    		if (!Contact.hasMemberInGroup(o.getSlotIndex())) {
		        	    			checkImageName = "vmg_check_not_in_contacts";
		        	    		} else {
		        	    			checkImageName = "vmg_check_in_contacts";
		        	    		}
	        	    		}
    	    			}
    	    		}
    	    	} else {
    	    		// For a group, a null result hides the mark. If both flags are set, isSelectionActive() wins
    	    		// over hasAnyMembers().
    	    		CatalogPanel.GroupActionState gs = CatalogPanel.computeContactDelta(group);
    	    		if (gs!=null) {
    	    			boolean hasActiveMembers = (gs.hasAnyMembers());
    	    			boolean hasChecksOnGroupNotice = (gs.isSelectionActive());
    	    			if (hasChecksOnGroupNotice) {
    	    				checkImageName = "vmg_check_in_contacts";
    	    			} else if (hasActiveMembers) {
    	    				checkImageName = "vmg_check_not_in_contacts";
    	    			}
    	    			// With gs non-null but both flags false, the mark stays hidden and
    	    			// checkImageName stays null.
    	    			showCheckBox = hasActiveMembers || hasChecksOnGroupNotice;
    	    		}
    	    	}
    	    	if (showCheckBox && checkImageName!=null) {
        	    	// The chosen image name is placed into the drawable id pattern understood by
        	    	// DrawableUtils.getDrawable.
        	    	String imgId = String.format("@drawable;vmg_empty_scale=2f;%s", checkImageName);
        	    	holder.inContactsImage.setImageDrawable(DrawableUtils.getDrawable(imgId));
    	    	}
    	    	holder.inContactsImage.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
    	    	holder.inContactsLayout.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
    	    	// Only a group row drawn as "more" (no menu) gets 8dp of right padding, converted
    	    	// to px by dpToPx. Every other row is reset to 0 so a reused row drops old
    	    	// padding.
    	    	int padd_rightinpx = (!isChild && !showMenu) ? TextStyleUtils.dpToPx(8f, context) : 0;
    	    	holder.inContactsLayout.setPadding(0, 0, padd_rightinpx, 0);
    	    	// The tag is the Notice for children and the HistoryChunk for groups, so
    	    	// inContactsClickListener has to handle both types. The same holds for every
    	    	// tagged view below.
    	    	holder.inContactsImage.setTag(isChild ? o : group);
    	    	holder.inContactsLayout.setTag(isChild ? o : group);
        	    holder.inContactsLayout.setOnClickListener(this.inContactsClickListener);
        	    holder.inContactsImage.setOnClickListener(this.inContactsClickListener);
    	    }
    	    /* menu layout */
    	    if (holder.menuButton!=null) {
    	    	holder.menuButton.setTag(isChild ? o : group);
    	    	holder.menuButton.setOnClickListener(this.menuClickListener);
    	    	holder.menuButton.setVisibility(showMenu ? View.VISIBLE : View.GONE);
    	    }
    	    if (holder.menuLayout!=null) {
    	    	holder.menuLayout.setTag(isChild ? o : group);
    	    	holder.menuLayout.setOnClickListener(this.menuClickListener);
    	    	holder.menuLayout.setVisibility(showMenu ? View.VISIBLE : View.GONE);
    	    }
    	    if (holder.photoView!=null) 
    	    {
    	    	// A new photo is looked up only for regular children. Groups and "more" rows hide
    	    	// the photo view.
    	    	boolean showPhoto = !hasExpandedChats && isChild;
    	    	if (showPhoto) {
    	    		final String photoId=o.getCaption();
    	    		Drawable photo=null;
    	    		//get photo from cache
    	    		if (this.photoCache!=null && photoId!=null && photoId.length()>0) {
    	    			synchronized (this.photoCache) {
    	    				photo=this.photoCache.get(photoId);
						}
    	    		}
    	    		// get photo of element
    	    		if (photo==null) {
    	    			Element.AvatarResult ar = Catalog.getOrCreateElement(o.getSlotIndex(),o.getCount(),o.getDisplayText()).getAvatarFor(photoId); 
    	    			photo = ar.drawable;
    	    			// Only a result marked loaded is cached, so a placeholder drawable is
    	    			// asked for again on the next bind.
    	    			if (ar.loaded) {
	    	    			if (this.photoCache!=null) {
	    	    				synchronized (this.photoCache) {
	    							this.photoCache.put(photoId, photo);
	    						}
	    	    			}
    	    			}
    	    		}
    	    		holder.photoView.setImageDrawable(photo);
    	    		holder.photoView.setTag(o);
    	        	holder.photoView.setOnClickListener(this.itemClickListener);
    	        	holder.photoView.setOnLongClickListener(this.longClickListener);
    	        	holder.photoView.setVisibility(View.VISIBLE);
    	    	} else {
	    	    	holder.photoView.setVisibility(View.GONE);
    	    	}
    	    }
    	    //listener - group
    	    View.OnClickListener groupClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ContactListAdapter.this.groupClickListener!=null && groupPosition>=0) {
						ContactListAdapter.this.groupClickListener.onGroupClick(groupPosition);
					}
				}
			};
	    	if (holder.orgLayout!=null) {
	    		holder.orgLayout.setGravity(hasExpandedChats ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
	    		holder.orgLayout.setTag(isChild ? o : group);
	    		// Children use itemClickListener. Groups use the header listener unless they are a
	    		// "more" row, which goes to itemClickListener with the HistoryChunk as tag.
	    		holder.orgLayout.setOnClickListener(isChild ? itemClickListener : (!hasExpandedChats ? groupClickListener : itemClickListener));
	    		holder.orgLayout.setOnLongClickListener(this.longClickListener);
	    	}
	    	// Group holders never look up infoLayout, so in practice this block runs only for
	    	// child rows.
	    	if (holder.infoLayout!=null) {
	    		boolean isClickable = isChild || hasExpandedChats;
		    	holder.infoLayout.setClickable(isClickable);
		    	holder.infoLayout.setFocusable(isClickable);
		    	if (hasExpandedChats) {
		    		holder.infoLayout.setPadding(0, 0, 0, 0);
		    	} else {
			   	    // Regular rows get a 10dp left inset. The "more" row is drawn flush.
			   	    int left_margin=10;
			        int left_margininpx=TextStyleUtils.dpToPx(left_margin,context);
	    			holder.infoLayout.setPadding(left_margininpx, 0, 0, 0);
		    	}
	    		holder.infoLayout.setTag(isChild ? o : group);
	    		holder.infoLayout.setOnClickListener(isChild ? itemClickListener : (!hasExpandedChats ? groupClickListener : itemClickListener));
	    		holder.infoLayout.setOnLongClickListener(this.longClickListener);
	    	}
	    	/* name */
	    	String color="#000000";
	    	if (isChild && !hasExpandedChats) {
	    		color="#4653C8";
	    	}
	    	if (holder.nameView!=null) {
	    		WebCompat.setBackgroundCompat(holder.nameView, null);
	    		TextStyleUtils.applyTypeface(holder.nameView, context);
	    		TextStyleUtils.setViewTextSize(holder.nameView, FontSettingsController.getContactsUserNameSize());
	    		// "More" row: fixed bold label on a rounded background, with 20dp horizontal and
	    		// 5dp vertical padding (four times and once the 5dp unit).
	    		if (hasExpandedChats) {
	    			holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
	    			holder.nameView.setText("Ещё");
	    			color="#FFFFFF";
	    			Drawable d = DrawableUtils.getDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);
	    			if (d!=null) {
	    				WebCompat.setBackgroundCompat(holder.nameView, d);
	    			}
	    			int left_margin=5;
			        int left_margininpx=TextStyleUtils.dpToPx(left_margin,context);
			        holder.nameView.setPadding(left_margininpx*4, left_margininpx, left_margininpx*4, left_margininpx);
	    		} else {
	    			Typeface font = holder.nameView.getTypeface();
	    			String value="";
	    			if (isChild) {
	    				holder.nameView.setTypeface(font, Typeface.NORMAL);
	    				value = o!=null ? o.getDisplayText() : "";
	    			} else {
	    				holder.nameView.setTypeface(font, Typeface.BOLD);
	    				value = (group!=null) ? group.getTitle() : "";
	    			}
	    			holder.nameView.setText(value);
	    			// Clears the padding a reused "more" row may have left.
	    			holder.nameView.setPadding(0, 0, 0, 0);
	    		}
	    		holder.nameView.setTextColor(Color.parseColor(color));
	    		boolean isClickable = isChild || hasExpandedChats;
	    		holder.nameView.setClickable(isClickable);
	    		holder.nameView.setFocusable(isClickable);
	    		holder.nameView.setTag(isChild ? o : group);
	    		holder.nameView.setOnClickListener(isChild ? this.itemClickListener : (!hasExpandedChats ? groupClickListener : itemClickListener));
	    		holder.nameView.setOnLongClickListener(this.longClickListener);
	    	}
	    	if (holder.companyView!=null) {
	    		// The second line, from getLinkText(), is shown only for regular children.
	    		// Otherwise it is emptied and hidden.
	    		if (isChild && !hasExpandedChats) {
	    			TextStyleUtils.applyTypeface(holder.companyView, context);
	    			TextStyleUtils.setViewTextSize(holder.companyView, FontSettingsController.getContactsOrgNameSize());
		    		String value="";
		    		if (o!=null) {
		    			value=o.getLinkText();
		    		}
	    			holder.companyView.setText(value);
	    			holder.companyView.setTextColor(Color.parseColor(color));
	    			holder.companyView.setVisibility(View.VISIBLE);
	    		} else {
	    			holder.companyView.setText("");
	    			holder.companyView.setVisibility(View.GONE);
	    		}
	    	}
	    	if (holder.infoDivider!=null) {
	    		// getChildView passes !isLastChild, so the divider is drawn under every child
	    		// except the last of its group. Groups pass false.
	    		holder.infoDivider.setVisibility(isChild && showUserDivider ? View.VISIBLE : View.GONE);	
	    	}
	    	
	    	if (holder.userLayout!=null) {
	    		// color is reused here after the text views have read it: light background for
	    		// children, darker for groups.
	    		color="#F3F4F7";
	    		if (!isChild) {
	    			color="#d5dae4";
	    		}
	    		holder.userLayout.setBackgroundColor(Color.parseColor(color));
	    	}
	    	
	    	// align name and company texts for contacts, clear their margins otherwise
	    	if (isChild && !hasExpandedChats) {
				ContactListExpandableListAdapter.alignTextPair(holder.infoLayout, holder.nameView, holder.companyView);
			} else {
				resetMargins(holder.nameView, holder.companyView);
			}
    	}
    }
	
	/**
	 * Loads the shared icon on first use only. Later calls reuse it.
	 */
	private void ensureStatusIcon() {
		if (statusIcon==null) {
			statusIcon = DrawableUtils.getDrawable(Contact.getDeletedStatusIcon());
		}
	}
	
	/**
	 * attachToRoot is false because the list adds the returned view itself. The parent is only
	 * used for layout params.
	 */
	public View createView(ViewGroup parent) {
		return inflater.inflate(R.layout.contactlist_user_layout, parent, false);
	}
	
	/**
	 * Both views must have LinearLayout.LayoutParams or the casts throw. If either view is null,
	 * nothing changes.
	 */
	public void resetMargins(TextView nameView, TextView companyView) {
		if (nameView != null && companyView != null) {
		    LinearLayout.LayoutParams nameLayoutParams = (LinearLayout.LayoutParams) nameView.getLayoutParams();
		    LinearLayout.LayoutParams companyLayoutParams = (LinearLayout.LayoutParams) companyView.getLayoutParams();
		    nameLayoutParams.setMargins(0, 0, 0, 0);
			nameView.setLayoutParams(nameLayoutParams);
			companyLayoutParams.setMargins(0, 0, 0, 0);
			companyView.setLayoutParams(companyLayoutParams);
		}
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		HistoryChunk group = (HistoryChunk)getGroup(groupPosition);
		Object child=null;
        if (group!=null) {
        	// getEntryCount() is used as the child count; getEntries() must hold at least that many entries.
        	int childrenCount = group.getEntryCount();        	        
	        if (!(childrenCount==0)) {
	        	boolean isIndexError = (childPosition<0) || (childPosition>childrenCount-1);
	        	if (!isIndexError) {
	        		child=group.getEntries().get(childPosition);
	        		if (child==null) {
	        			AppLogger.logError("UCVA", String.format("!no %d child in group %d", childPosition, groupPosition));
	        		}
	        	} else {
	        		child=null;
	        	}
	        }
        }
        return child;
	}

	/**
	 * Built from getCount() and getSlotIndex() through SessionManager.packLongs, or 0 when the child is missing.
	 * hasStableIds() relies on these staying the same for the same Notice.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		long childID=0;
		Notice o=(Notice)getChild(groupPosition, childPosition); 
		if (o!=null) {
			int uid=o.getCount();
			int gid=o.getSlotIndex();
			childID=SessionManager.packLongs(uid, gid);
		}
        return childID;
	}

	/**
	 * A reused convertView must carry a ViewHolder tag from an earlier inflate. Child holders omit
	 * dropDownView and dummyLayout, so those views are never touched on child rows.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
    	Notice object=(Notice)getChild(groupPosition, childPosition);
    	ViewHolder holder=null;
		if (convertView==null) {			
			convertView=this.createView(parent);
			holder = new ViewHolder();
			holder.nameView=(TextView)convertView.findViewById(R.id.ContactsUserName);
			holder.companyView=(TextView)convertView.findViewById(R.id.ContactsUserCompany);
			holder.photoView=(ImageView)convertView.findViewById(R.id.ContactsUserPhoto);
			holder.statusView=(ImageView)convertView.findViewById(R.id.ContactsUserStatus);
			holder.alarmView=(ImageView)convertView.findViewById(R.id.ContactsUserAlarmAnimationImg);
			holder.typingView=(ImageView)convertView.findViewById(R.id.ContactsUserTypingAnimationImg);
			holder.inContactsLayout=(RelativeLayout)convertView.findViewById(R.id.ContactsUserInContactsStatusLayout);
			holder.inContactsImage=(ImageView)convertView.findViewById(R.id.ContactsUserInContactsStatusImage);
			holder.unreadText=(TextView)convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
			holder.unreadLayout=(RelativeLayout)convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
			holder.userLayout=(LinearLayout)convertView.findViewById(R.id.contactListUserLayout);
			holder.infoLayout = (LinearLayout)convertView.findViewById(R.id.contactListUserInfoLayout);
	    	holder.infoDivider = (LinearLayout)convertView.findViewById(R.id.contactListUserInfoDivider);
	    	holder.orgLayout = (LinearLayout)convertView.findViewById(R.id.ContactsUserOrgLayout);
	    	holder.menuLayout = (RelativeLayout)convertView.findViewById(R.id.ContactsUserMenuImgBtnLayout);
	    	holder.menuButton = (ImageView)convertView.findViewById(R.id.ContactsUserMenuImgBtn);
			convertView.setTag(holder);
		}
		else {
			holder=(ViewHolder)convertView.getTag();
		}
		if (convertView==null) {
			AppLogger.logError("UCVA", "!view null UsersCatalogOwnUsersExpandableAdapter.getChildView");
		}
		// A missing child hides the row rather than leaving stale content, and the miss is logged.
		if (object!=null) {
			bindView(holder, object, !isLastChild, false, -1);
            convertView.setVisibility(View.VISIBLE);
		}
		else {
			convertView.setVisibility(View.GONE);
			AppLogger.logError("UCOUEA", String.format("!child=null UsersCatalogOwnUsersExpandableAdapter.getChildView group=%d child=%d", groupPosition, childPosition));
		}
		if (parent!=null) {
			// The parent is forced visible on every child bind.
			parent.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		HistoryChunk group = (HistoryChunk)getGroup(groupPosition);
		int count;
		if (group==null) {
        	count=0;
        } else {
        	count=group.getEntryCount();
        }
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Indexes the list directly. A position outside the list throws IndexOutOfBoundsException
		// from ArrayList.
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
        // A null list reports no groups, so the list view never calls getGroup.
        return (this.groups==null) ? 0 : this.groups.size();
    }

	/**
	 * Built from getPageSize() and getPageOffset() through SessionManager.packLongs, or 0 when the group is missing.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		long groupId=0;
		HistoryChunk o=(HistoryChunk)getGroup(groupPosition);
		if (o!=null) {
			int uid=o.getPageSize();
			int gid=o.getPageOffset();
			groupId=SessionManager.packLongs(uid, gid);
		}
		return groupId;
	}
	
    /**
     * Caches findViewById results per row. Fields stay null when they were not looked up: child
     * rows have no dropDownView or dummyLayout, and group rows have no infoLayout. bindView
     * null-checks each one.
     */
    public static final class ViewHolder {
    	LinearLayout userLayout;
    	LinearLayout infoLayout;
    	LinearLayout infoDivider;
    	LinearLayout orgLayout;
    	TextView nameView;
    	TextView companyView;
    	RelativeLayout menuLayout;
    	ImageView menuButton;
    	ImageView photoView;
    	ImageView statusView;
    	ImageView alarmView;
    	ImageView typingView;
    	RelativeLayout inContactsLayout;
    	ImageView inContactsImage;
    	TextView unreadText;
    	RelativeLayout unreadLayout;
    	ImageView dropDownView;
    	LinearLayout dummyLayout;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	HistoryChunk object=(HistoryChunk)getGroup(groupPosition);
    	ViewHolder holder=null;
		if (convertView==null) {			
			convertView=this.createView(parent);
			holder = new ViewHolder();
			holder.nameView=(TextView)convertView.findViewById(R.id.ContactsUserName);
			holder.companyView=(TextView)convertView.findViewById(R.id.ContactsUserCompany);
			holder.photoView=(ImageView)convertView.findViewById(R.id.ContactsUserPhoto);
			holder.statusView=(ImageView)convertView.findViewById(R.id.ContactsUserStatus);
			holder.alarmView=(ImageView)convertView.findViewById(R.id.ContactsUserAlarmAnimationImg);
			holder.typingView=(ImageView)convertView.findViewById(R.id.ContactsUserTypingAnimationImg);
			holder.inContactsLayout=(RelativeLayout)convertView.findViewById(R.id.ContactsUserInContactsStatusLayout);
			holder.inContactsImage=(ImageView)convertView.findViewById(R.id.ContactsUserInContactsStatusImage);
			holder.unreadText=(TextView)convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
			holder.unreadLayout=(RelativeLayout)convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
			holder.userLayout=(LinearLayout)convertView.findViewById(R.id.contactListUserLayout);
	    	holder.infoDivider = (LinearLayout)convertView.findViewById(R.id.contactListUserInfoDivider);
	    	holder.orgLayout = (LinearLayout)convertView.findViewById(R.id.ContactsUserOrgLayout);
	    	holder.menuLayout = (RelativeLayout)convertView.findViewById(R.id.ContactsUserMenuImgBtnLayout);
	    	holder.menuButton = (ImageView)convertView.findViewById(R.id.ContactsUserMenuImgBtn);
	    	holder.dropDownView = (ImageView)convertView.findViewById(R.id.contactListUserDropDownImageView);
	    	holder.dummyLayout = (LinearLayout)convertView.findViewById(R.id.contactListDummyLay); 
			convertView.setTag(holder);
		}
		else {
			holder=(ViewHolder)convertView.getTag();
		}
		if (convertView==null) {
			AppLogger.logError("UCOUEA", "!view null UsersCatalogOwnUsersExpandableAdapter.getGroupView");
		}
		// Unlike getChildView, this never forces the parent visible.
		if (object!=null) {
			bindView(holder, object, false, isExpanded, groupPosition);
            convertView.setVisibility(View.VISIBLE);
		}
		else {
			convertView.setVisibility(View.GONE);
			AppLogger.logError("UCVA", String.format("!group=null UserCatalogViewAdapter.getGroupView group=%d", groupPosition));
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are packed from each item's own values in getChildId and getGroupId, so they follow
		// the item rather than its position.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are never selectable through the list. Taps are handled by the listeners set on
		// each child's subviews in bindView.
		return false;
	}
}
