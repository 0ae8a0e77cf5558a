/*
 * Feeds the main menu's expandable list: each group and child row is a TreeNode inflated from one
 * shared item layout and filled by bindView. Groups come from the list given to the constructor
 * and children from each node's children collection, both looked up by position, with out-of-range
 * positions giving null and zero counts. bindView picks the icon, caption, tick, badge and
 * dropdown arrow from the node's flags and from live counts on the activity and Element. It also
 * registers or unregisters badge and alarm views with IconAnimator. Each such registration is
 * mirrored in checkedItems under the same animation type, so the objects currently registered can
 * be read back.
 */
package ru.talvovan.app_288000059642.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.MainMenuActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.utils.AppLogger;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.ExpandableTextHelper;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.ListItemLayout;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.ViewState;

public class MainMenuAdapter extends BaseExpandableListAdapter
{    
	
	public static interface MenuCallback	{    	

	}
	
    /**
     * Caches the views of one inflated item layout in the row's tag so recycled rows skip
     * findViewById; notificationState and newEventsState are created lazily by bindView and kept,
     * so a recycled row registers and unregisters the same objects with IconAnimator.
     */
    public static final class ViewHolder {
        public TextView caption;
        public ImageView iconImage;
        public ViewState notificationState;
        public ImageView alarmIcon;
        public ImageView checkImage;
        public LinearLayout dummyCaptionLayout; 
        public LinearLayout mainLayout;
        public LinearLayout dividerLayout;
        public LinearLayout bottomDividerLayout;
        public RelativeLayout newEventsLayout;
        public TextView newEventsText;
        public ItemHolder newEventsState;
        public MenuRowHolder versionHolder;
        public ExpandableTextHelper.ExpandState expandState; 
        public ImageView dropdownImage;
    }
  
    private LayoutInflater inflater;    
    private BaseActivity activity;    
	private List<TreeNode> groups;

    // Objects registered with IconAnimator, grouped by animation type
    public HashMap<Integer, HashSet<Object>> checkedItems = new HashMap<Integer, HashSet<Object>>(); 
    
    /**
     * Adds or removes one object in the set for the given type, creating the set on first use; a
     * null object is ignored. The set is put back in every case, so removing an object that was
     * never added still leaves an empty set under that type.
     */
    private void updateChecked (Object what, int type, boolean add)
    {
        if (what == null)
            return;
        // Locks the map so another caller cannot interleave with the get, change and put of a
        // type's set.
        synchronized (checkedItems) {
            HashSet<Object> set = checkedItems.get(type);
            if (set == null)
                set = new HashSet<Object>();
            
            if (add)
                set.add(what);
            else
                set.remove(what);
            
            checkedItems.put(type, set);
        }    	    	
    }
    
    /**
     * The group list is kept by reference, so changes made to it later show up on the next count
     * or position lookup; the inflater comes from the parent activity.
     */
    public MainMenuAdapter(BaseActivity parent, List<TreeNode> _groups, View.OnClickListener clickListener, View.OnTouchListener touchListener, MainMenuActivity.SwipeGestureListener gestureListener, MenuCallback callback)
    {

    	activity = parent; 
        groups = _groups;               
        inflater = BaseActivity.getInflater(parent);
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        if (groups == null)
            return null;
        
        // Positions outside 0..size-1 give null instead of throwing, e.g. position 3 with three
        // groups returns null.
        return (0 <= groupPosition && groupPosition < groups.size()) ? groups.get(groupPosition) : null;
    }

    @Override
    public int getGroupCount()
    {
        if (groups == null)
            return 0;
        
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
    	TreeNode grp = (TreeNode) getGroup(groupPosition);
        // The node's timestamp is the group id that hasStableIds vouches for; a missing group
        // gives 0.
        return (grp != null) ? grp.timestamp : 0;
    }

    /**
     * Returns the recycled view unchanged when the position has no group; otherwise inflates a
     * fresh row with a new holder, or takes the holder from the recycled view's tag, and then
     * binds the group.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ViewHolder holder;
        TreeNode group = (TreeNode) getGroup(groupPosition);
        if (group == null)
            return view;

        if (view == null) {
            view = inflater.inflate(R.layout.mainmenu_item_layout, parent, false);
            holder = new ViewHolder();            	
                final TextView caption         = (TextView) view.findViewById(R.id.mainMenuItemCaption);
                final ImageView iconImage      = (ImageView) view.findViewById(R.id.mainMenuItemIcon);
                final ImageView alarmIcon      = (ImageView) view.findViewById(R.id.mainMenuItemAlarmIcon);                
                final ImageView checkImage     = (ImageView) view.findViewById(R.id.mainMenuItemCheckImg);
                final LinearLayout dummyCaptionLayout      = (LinearLayout) view.findViewById(R.id.mainMenuItemDummyCaptionLayout);
                final LinearLayout mainLayout  = (LinearLayout) view.findViewById(R.id.mainMenuItemMainLayout);
                final LinearLayout dividerLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemDividerLayout);
                final LinearLayout bottomDividerLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemBottomDividerLayout);
                final RelativeLayout newEventsLayout  = (RelativeLayout) view.findViewById(R.id.mainMenuItemNewEventsLayout);
                final TextView newEventsText  = (TextView) view.findViewById(R.id.mainMenuItemNewEventsText);
                final ImageView dropdownImage   = (ImageView) view.findViewById(R.id.mainMenuItemDropdownImage);


                holder.dividerLayout     = dividerLayout;
                holder.bottomDividerLayout     = bottomDividerLayout;
                holder.mainLayout     = mainLayout;
                holder.caption        = caption;
                holder.iconImage      = iconImage;
                holder.checkImage     = checkImage;
                holder.dummyCaptionLayout     = dummyCaptionLayout;
                holder.alarmIcon = alarmIcon;
                holder.newEventsLayout = newEventsLayout;
                holder.newEventsText = newEventsText;
                holder.dropdownImage = dropdownImage;

            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();        

        if (view == null)
        	AppLogger.logError("getView", "!view null MainMenuExpandableListAdapter.getGroupView");
        
        // isGroup is true here, so bindView can switch to the pinned, hint and note fields when
        // the group is expanded.
        bindView(group, holder, true, isExpanded, groupPosition);
        
        return view;
    }
    
    /**
     * Fills one row from a node. The node's description picks three special rows: the
     * notifications entry, whose badge and icon follow the activity's new-notification count and
     * BaseActivity.getNotificationState, and two attention entries, whose badge and alarm follow
     * Element.getCountD or Element.getCountDiff. In status mode pinned, hint and note replace
     * selected, title and name. ListItemLayout then lays out the row from the node's isMore,
     * isSection and isDisabled flags.
     */
    public void bindView(TreeNode node, ViewHolder holder, boolean isGroup, boolean expanded, int groupPosition)
    {
        boolean selected;
        // Storing the node on the main layout lets code holding that layout get back the node
        // bound to it.
        if (holder.mainLayout != null)
        	holder.mainLayout.setTag(node);
        
        // Created once per holder and then reused, so rebinding a recycled row works on the same
        // registered object.
        if (holder.notificationState == null)
            holder.notificationState = new ViewState();
        
        holder.notificationState.tag = node.description;
        holder.notificationState.host = activity;
        holder.notificationState.view = holder.iconImage;

        // Exact string matches on description choose the special rows; a null description matches
        // none of them.
        final boolean notificationsNode = (node.description != null) && node.description.equals("talvovan_notifications");
        final boolean attentionOn = (node.description != null) && node.description.equals("my_attention_on");
        final boolean attentionDiffOn = (node.description != null) && node.description.equals("attention_on");
         
        boolean hasNewItems = false;
        boolean hasStatusItems = false;
        // The badge is handled only when the layout has both badge views. It counts as having new
        // items for the notifications row when the activity reports new notifications, for
        // my_attention_on when getCountD is above zero, and for attention_on when getCountDiff is
        // above zero.
        if ((holder.newEventsLayout != null) && (holder.newEventsText != null)) {
            if (holder.newEventsState == null)
                holder.newEventsState = new ItemHolder();

            holder.newEventsState.layout = holder.newEventsLayout;
            holder.newEventsState.label = holder.newEventsText;
            holder.newEventsState.text = node.description;
            holder.newEventsState.payload = activity;
            
            hasNewItems = (notificationsNode && (activity.getNewNotificationCount() > 0)) || 
            ((attentionOn || attentionDiffOn) && (attentionOn ? Element.getCountD() : Element.getCountDiff()) > 0);

            if (hasNewItems) {
                // The badge text gets the app typeface and five sixths of the message text size,
                // e.g. a size of 18 gives 15, before it is registered under type 333.
                TextStyleUtils.applyTypeface(holder.newEventsText, activity);
                holder.newEventsText.setIncludeFontPadding(false);
                TextStyleUtils.setViewTextSize(holder.newEventsText, FontSettingsController.getMessagesTextSize() * 5.0f / 6.0f);
                TextStyleUtils.setDefaultPadding(holder.newEventsText, activity);
                IconAnimator.registerTarget(333, holder.newEventsState, true, "mainMenuItem", null);  
                updateChecked(holder.newEventsState, 333, true);
            }
            else {
               // Otherwise the badge is unregistered and hidden, so a recycled row that showed a
               // badge earlier loses it.
               IconAnimator.registerTarget(333, holder.newEventsState, false, "mainMenuItem", null);  
               updateChecked(holder.newEventsState, 333, false);
               holder.newEventsLayout.setVisibility(View.GONE); 
            }
        }
        
        // Status mode needs a group row that the list reports as expanded, whose node has a
        // children collection, is marked expanded and is not indented; child rows never enter it
        // because they are bound with isGroup false.
        if (isGroup && expanded && (node.children != null) && node.expanded && !node.indented)
            hasStatusItems = true;
        
        if (holder.checkImage != null) {
            // The tick follows pinned in status mode and selected otherwise; its drawable is set
            // only when it is shown.
            selected = hasStatusItems ? node.pinned : node.selected;            
            if (selected)
                holder.checkImage.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty_scale=2f;vmg_menu_tick"));
            holder.checkImage.setVisibility(selected ? View.VISIBLE : View.GONE);            
        }           
        
        if ((holder.iconImage != null) && (holder.alarmIcon != null)) {
        	// A row has an icon when the title, or in status mode the hint, is non-empty; without
        	// one a fixed blank drawable name is used, and the icon is later made INVISIBLE so it
        	// still takes up its space.
        	boolean hasIcon = (node.title != null) && (node.title.length() > 0);
            
        	if (hasStatusItems)
        		hasIcon = ((node.hint != null) && (node.hint.length() > 0));
        	String iconName = hasIcon ? (hasStatusItems ? node.hint : node.title) : "@drawable;vmg_empty_scale=2f";   
        	boolean drawConentment = true;
        	
            // With new notifications, a positive notification state shows the row's own icon and
            // registers it under 333, while any other state puts up a fixed warning drawable and
            // unregisters it. Both paths clear drawConentment so the generic icon step below does
            // not overwrite the choice.
            if (notificationsNode) {
                if (activity.getNewNotificationCount() > 0) {
                      if (BaseActivity.getNotificationState() > 0) {
                          Drawable drawable = DrawableUtils.getDrawable(iconName);
                          holder.iconImage.setImageDrawable(drawable);
                          IconAnimator.registerTarget(333, holder.notificationState, true, "mainMenuItemTalvovanNotif", null);
                          updateChecked(holder.notificationState, 333, true);
                      }
                      else {
                          IconAnimator.registerTarget(333, holder.notificationState, false, "mainMenuItemTalvovanNotif", null);
                          updateChecked(holder.notificationState, 333, false);
                          Drawable drawable = DrawableUtils.getDrawable("@drawable;vmg_menu_warning_yellow_scale=2f");
                          holder.iconImage.setImageDrawable(drawable);                      
                      }
                      drawConentment = false;                      
                } else {
                    // With no new notifications, any ViewState held in the icon's tag is
                    // unregistered.
                    ViewState state = (ViewState) holder.iconImage.getTag();
                    if (state != null) {
                        IconAnimator.registerTarget(333, state, false, "mainMenuItemTalvovanNotif", null);
                        updateChecked(state, 333, false);
                    }
                }
                
                holder.iconImage.setVisibility(View.VISIBLE);
            }
            else {
                // Every other row unregisters the holder's state, so a recycled view that last
                // showed the notifications row stops being registered.
                IconAnimator.registerTarget(333, holder.notificationState, false, "mainMenuItem", null);
                updateChecked(holder.notificationState, 333, false);
            }
            
            boolean dropAlarm = true;
            // An attention row with a positive count shows a fixed flag icon and the alarm; the
            // alarm is recorded and made visible only when registerTarget under 111 returns a
            // non-negative value.
            if ((attentionOn || attentionDiffOn) && (attentionOn ? Element.getCountD() : Element.getCountDiff()) > 0) {
                holder.alarmIcon.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_alarm_scale=2f"));
                if (IconAnimator.registerTarget(111, holder.alarmIcon, true, "mainMenuItemMarks", null) >= 0) { 
                    updateChecked(holder.alarmIcon, 111, true);
                    holder.alarmIcon.setVisibility(View.VISIBLE);
                }    
                
                holder.iconImage.setImageDrawable(DrawableUtils.getDrawable("@drawable;vmg_empty_scale=2f;vmg_flag_icon_without_clock"));
                drawConentment = false;
                dropAlarm = false;
            } 
            
            // In every other case the alarm is hidden; when unregistering returns exactly 0, its
            // pivot and rotation are reset to 0 so no rotation stays on the recycled view.
            if (dropAlarm) {
                if (IconAnimator.registerTarget(111, holder.alarmIcon, false, "mainMenuItemDropAlarms", null) == 0) {
                    updateChecked(holder.alarmIcon, 111, false);
                    holder.alarmIcon.setPivotX(0);
                    holder.alarmIcon.setPivotY(0);
                    holder.alarmIcon.setRotation(0);                            
                } 
                    
                holder.alarmIcon.setVisibility(View.GONE);
            } 
            // Runs only when neither the notifications branch nor the attention branch has already
            // drawn the icon.
            if (drawConentment) {
                Drawable drawable = DrawableUtils.getDrawable(iconName);
                holder.iconImage.setImageDrawable(drawable);
                holder.iconImage.setVisibility(hasIcon ? View.VISIBLE : View.INVISIBLE);
            }
        }

        boolean dropDown = true;
        // The arrow shows only when the node has children and isVisibleFor returns true. Passing
        // expanded makes it read indented for an expanded row and the node's expanded flag
        // otherwise.
        if ((node.children != null) && isVisibleFor(node, expanded))
        	dropDown = false;

        if (holder.caption != null) {
            // In status mode the caption shows node.note, otherwise node.getName().
            String caption = hasStatusItems ? node.note : node.getName();            
            holder.caption.setText(caption);
        }
            
        if (holder.bottomDividerLayout != null)
            holder.bottomDividerLayout.setVisibility(View.GONE);

        // Holders created by getChildView leave dropdownImage null, so those holders skip this
        // block.
        if (holder.dropdownImage != null) {
            holder.dropdownImage.setVisibility(dropDown ? View.GONE : View.VISIBLE);
            if (!dropDown) {
            	// A new mutated copy from the constant state keeps changes to this row's drawable
            	// away from the cached one that others share.
            	Drawable drawable = DrawableUtils.getDrawable("@drawable;vmg_online_status_down").getConstantState().newDrawable().mutate();
            	holder.dropdownImage.setImageDrawable(drawable);
            	// Measuring first gives a size for the pivot, so the arrow turns about its centre:
            	// 180 degrees when expanded and 0 when collapsed.
            	holder.dropdownImage.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            	holder.dropdownImage.setPivotX(holder.dropdownImage.getMeasuredWidth() * 0.5f);
            	holder.dropdownImage.setPivotY(holder.dropdownImage.getMeasuredHeight() * 0.5f);
            	holder.dropdownImage.setRotation(expanded ? 180f : 0);
            }
        }

        if (holder.dummyCaptionLayout != null)
        	holder.dummyCaptionLayout.setVisibility(View.GONE);

        // The dummy caption layout and tick image go to ListItemLayout only when the row is
        // selected; otherwise null is passed for both.
        selected = hasStatusItems ? node.pinned : node.selected;
        ListItemLayout.bindRowWithCheckBox(holder.dividerLayout, holder.mainLayout, holder.iconImage, holder.alarmIcon, holder.caption, selected ? holder.dummyCaptionLayout : null, selected ? holder.checkImage : null, holder.dropdownImage, activity, node.isMore, node.isSection, node.isDisabled, false);    	
    }

    /**
     * A null item counts as visible; for a real item the flag chooses whether indented or expanded
     * answers.
     */
    public boolean isVisibleFor(TreeNode item, boolean tablet)
	{		
		if (item == null)
			return true;
		else
			return tablet ? item.indented : item.expanded;
	}
    
    @Override
    public int getChildrenCount(int groupPosition)
    {
    	TreeNode grp = (TreeNode) getGroup(groupPosition);
        // A missing group or a group with no children collection both count as 0 children.
        return ((grp != null) && (grp.children != null)) ? grp.children.size() : 0;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
    	TreeNode grp = (TreeNode) getGroup(groupPosition);
        if (getChildrenCount(groupPosition) == 0)
            return null;
        
        // Copying into a list allows indexing by position whatever collection type children is; an
        // index outside the copy is caught and gives null.
        ArrayList<TreeNode> list = new ArrayList<TreeNode>();
        list.addAll(grp.children);
        TreeNode result = null;
        try {
        	result = list.get(childPosition);
        } catch (Exception ex) {
        }
        
        return result;
    }
    
    /**
     * Uses the same inflate-or-reuse pattern as getGroupView but never looks up the dropdown
     * image, and binds with isGroup and expanded both false.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ViewHolder holder;
        
        TreeNode child = (TreeNode) getChild(groupPosition, childPosition);
    	if (child == null)
    		return view;

        if (view == null) {
            view = inflater.inflate(R.layout.mainmenu_item_layout, parent, false);
            holder = new ViewHolder();            	
                final TextView caption         = (TextView) view.findViewById(R.id.mainMenuItemCaption);
                final ImageView iconImage      = (ImageView) view.findViewById(R.id.mainMenuItemIcon);
                final ImageView alarmIcon      = (ImageView) view.findViewById(R.id.mainMenuItemAlarmIcon);                
                final ImageView checkImage     = (ImageView) view.findViewById(R.id.mainMenuItemCheckImg);
                final LinearLayout dummyCaptionLayout      = (LinearLayout) view.findViewById(R.id.mainMenuItemDummyCaptionLayout);
                final LinearLayout mainLayout  = (LinearLayout) view.findViewById(R.id.mainMenuItemMainLayout);
                final LinearLayout dividerLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemDividerLayout);
                final LinearLayout bottomDividerLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemBottomDividerLayout);
                final RelativeLayout newEventsLayout  = (RelativeLayout) view.findViewById(R.id.mainMenuItemNewEventsLayout);
                final TextView newEventsText  = (TextView) view.findViewById(R.id.mainMenuItemNewEventsText);

                holder.dividerLayout     = dividerLayout;
                holder.bottomDividerLayout     = bottomDividerLayout;
                holder.mainLayout     = mainLayout;
                holder.caption        = caption;
                holder.iconImage      = iconImage;
                holder.checkImage     = checkImage;
                holder.dummyCaptionLayout     = dummyCaptionLayout;
                holder.alarmIcon = alarmIcon;
                holder.newEventsLayout = newEventsLayout;
                holder.newEventsText = newEventsText;

            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();        

        if (view == null)
        	AppLogger.logError("getView", "!view null MainMenuExpandableListAdapter.getChildView");
        
        bindView(child, holder, false, false, -1);
        
        return view;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
    	TreeNode grp = (TreeNode) getGroup(groupPosition);
        // The child's timestamp is its id; a missing group or child gives 0.
        TreeNode item = (grp == null) ? null : (TreeNode) getChild(groupPosition, childPosition);
        return (item == null) ? 0 : item.timestamp;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Every child row can be selected.
        return true;
    }   
}
