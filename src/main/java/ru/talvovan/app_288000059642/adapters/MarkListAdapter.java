/*
 * Binds a list of SearchItem marks to reused rows of an Android list. getView inflates
 * one_mark_row_layout only when no view is being recycled, caches its child views in a
 * MarkViewHolder stored as the view's tag, and passes everything to the static fillViewForMark,
 * which any caller holding a holder may also use. Each row is one of three kinds: a "load more"
 * row (isLoadMore) that shows only the "Ещё" button, a tab row (hasCategory) with a folder
 * picture, or an ordinary row with avatar, star, flag and alarm icons. Alarm images are registered
 * with or released from IconAnimator under id 111 together with the opaque extra object. On API 21
 * and later the visible text lines are measured and shifted to sit centred against the row icon.
 */
package ru.talvovan.app_288000059642.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.catalog.AvatarUtils;
import ru.talvovan.app_288000059642.catalog.Contact;
import ru.talvovan.app_288000059642.catalog.Element;
import ru.talvovan.app_288000059642.catalog.IconLoader;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.marks.FontSettingsController;
import ru.talvovan.app_288000059642.marks.MarkListView;
import ru.talvovan.app_288000059642.network.SessionManager;
import ru.talvovan.app_288000059642.utils.DrawableUtils;
import ru.talvovan.app_288000059642.utils.IconAnimator;
import ru.talvovan.app_288000059642.utils.ScreenUtils;
import ru.talvovan.app_288000059642.utils.TextStyleUtils;
import ru.talvovan.app_288000059642.utils.WebCompat;

public class MarkListAdapter extends ArrayAdapter
{
	/**
	 * Activity used to inflate rows and passed on as the Context for styling, sizing and display
	 * width.
	 */
	private final BaseActivity context;
	/**
	 * Backing list read directly by getCount, getItem and the separator check for tab rows; the
	 * adapter keeps the caller's list reference.
	 */
	private List<SearchItem> marks;
	
	/**
	 * Passed to fillViewForMark in its menuClickListener slot, so it ends up on the menu button
	 * and the menu button layout.
	 */
	private View.OnClickListener itemClickListener;
	
	/**
	 * Callback that receives the mark of the row whose listener fired.
	 */
	public static interface MarkActionListener{
		public void onMarkSelected(SearchItem mark);
	}
	/**
	 * Called with the row's mark by the per-row listener getView attaches to the row body, texts,
	 * dates and action button.
	 */
	private MarkActionListener primaryActionListener;
	/**
	 * Called with the row's mark by the listener getView passes in fillViewForMark's
	 * primaryActionListener slot, which is attached to the image and image layout.
	 */
	private MarkActionListener secondaryActionListener;
	
	/**
	 * Shared touch, long-click and drag listeners; fillViewForMark attaches only the non-null
	 * ones.
	 */
	private View.OnTouchListener touchListener;
	private View.OnLongClickListener longClickListener;
	private View.OnDragListener dragListener;
	
    /**
     * Opaque token forwarded unchanged to every IconAnimator.registerTarget call for this
     * adapter's rows.
     */
    private Object extra = null;
    /**
     * True shows the date in the bottom date field, false in the top one; the other field is
     * always hidden.
     */
    private boolean useBottomDate = true;
    
    public MarkListAdapter(BaseActivity c, List<SearchItem> marks, View.OnClickListener toMessageListener, MarkActionListener primaryActionListener, MarkActionListener secondaryActionListener, View.OnTouchListener touchListener, View.OnLongClickListener dragListener, View.OnDragListener listDragListener, Object extra, boolean useBottomDate)
    {
    	// The superclass gets no list; item count and items come from the overridden getCount and
    	// getItem over marks.
    	super(c, R.layout.one_mark_row_layout);
    	this.context = c;
    	
    	this.itemClickListener = toMessageListener;
    	
    	this.primaryActionListener = primaryActionListener;
    	this.secondaryActionListener = secondaryActionListener;
    	
    	this.touchListener = touchListener;
    	// The long-click listener arrives through the parameter named dragListener, and the drag
    	// listener through listDragListener.
    	this.longClickListener = dragListener;
    	this.dragListener = listDragListener;
    	
    	this.marks = marks;
    	this.extra = extra;
    	this.useBottomDate = useBottomDate;
    }
    
    /**
     * Cache of one row's child views, filled by createViewHolder; a field stays null when the
     * layout lacks that id.
     */
    public static final class MarkViewHolder
    {
		LinearLayout actionTextLayout;
		TextView actionTextView;
		ImageView imageView;
		ImageView favoriteImg;
		ImageView flagImg;
		ImageView alarmImg;
		ImageView reminderImg;
		ImageView alarmAnimationImage;
		LinearLayout reminderLayout;
		HorizontalScrollView elementScrollView;
		TextView dateTopText;
		TextView dateBottomText;
		TextView reminderText;
		TextView titleText;
		TextView elementText;
		RelativeLayout menuBtnLayout;
		ImageView menuBtn;
		LinearLayout totalLayout;
		LinearLayout contentLayout;
		RelativeLayout imageLayout;
		LinearLayout bottomLineLayout;
		ImageView bottomLineTop;
		ImageView bottomLineBottom;
		RelativeLayout allTextParentLayout;
    }
	
	/**
	 * Sets every part of one row from the mark; a null holder or mark makes the call do nothing.
	 * The flags isLoadMore and hasCategory pick the row kind and almost every block branches on
	 * them, setting visibility and listeners in both branches so a recycled view drops the
	 * previous row's state. position, count and marks are only used for the separator under tab
	 * rows, and bHasElegantText together with API 21 gates elegant text height and the final
	 * vertical alignment pass.
	 */
	public static void fillViewForMark(Context context, SearchItem mark, MarkViewHolder holder, int position, int count, List<SearchItem> marks, View.OnClickListener toMessageListener, View.OnClickListener primaryActionListener, View.OnTouchListener touchListener, View.OnDragListener dragListener, final View.OnLongClickListener longClickListener, View.OnClickListener menuClickListener, Object extra, boolean useBottomDate, boolean bHasElegantText)
	{
		SessionManager.logEvent("MLAFVFM", "fillViewForMark>");
		
		// Необходимо проверить переданные данные очень тщательно, если захватим NULL - падаем, и непонятно почему.
		if ((holder != null) && (mark != null))
		{	
			// The same colour goes to the action layout, content layout and total layout so the
			// whole row looks uniform.
			int byLayColorIntgr = mark.backgroundColor();
			
			// Despite the name, true means this is the "load more" row.
			final boolean b_byLayTypeIsMark = mark.isLoadMore;
			
			// Строка "Ещё" видна только для элемента-действия.
            if (holder.actionTextLayout != null){ 
            	holder.actionTextLayout.setVisibility((b_byLayTypeIsMark ? View.VISIBLE : View.GONE)); 
            	if (b_byLayTypeIsMark){ 
            		holder.actionTextLayout.setTag(mark); 
            		holder.actionTextLayout.setOnClickListener(toMessageListener); 
            		holder.actionTextLayout.setBackgroundColor(byLayColorIntgr); 
            	} 
            }
            if ((holder.actionTextView != null) && b_byLayTypeIsMark) 
            {
            	TextStyleUtils.applyTypeface(holder.actionTextView, context);
            	// The button text is styled like the contact name size and then forced bold on top
            	// of the applied typeface.
            	TextStyleUtils.setViewTextSize(holder.actionTextView, FontSettingsController.getContactsUserNameSize());
            	holder.actionTextView.setTypeface(holder.actionTextView.getTypeface(), Typeface.BOLD);
            	
            	holder.actionTextView.setText("Ещё");
            	
            	Drawable actionTextBg = DrawableUtils.getDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);
        		if (actionTextBg != null)
        			WebCompat.setBackgroundCompat(holder.actionTextView, actionTextBg);
            			
            	// One 5dp unit in pixels; the button gets four units of side padding and one unit
            	// top and bottom, for example 10px units give 40px and 10px.
            	int i_v1 = TextStyleUtils.dpToPx(5, context);
            	holder.actionTextView.setPadding(4 * i_v1, i_v1, 4 * i_v1, i_v1);
            	
            	holder.actionTextView.setTextColor(Color.parseColor("#FFFFFF"));
            	holder.actionTextView.setTag(mark);
            	holder.actionTextView.setOnClickListener(toMessageListener);
            }
            // Held in a final local so the long-click wrapper below can report it as the pressed
            // view.
            final LinearLayout oneMarkContentLayout = holder.contentLayout;
            if (oneMarkContentLayout != null)
            {
            	// A load-more row hides the whole content area; only its action layout is visible.
            	if (b_byLayTypeIsMark) 
            	{ 
            		oneMarkContentLayout.setVisibility(View.GONE); 
            	}
            	else
            	{
            		oneMarkContentLayout.setTag(mark); 
            		oneMarkContentLayout.setOnClickListener(toMessageListener); 
            		oneMarkContentLayout.setBackgroundColor(byLayColorIntgr); 
            		
            		if (touchListener != null)
            			oneMarkContentLayout.setOnTouchListener(touchListener);
            		
            		if (dragListener != null)
            			oneMarkContentLayout.setOnDragListener(dragListener);
            		
            		if (longClickListener != null)
            			oneMarkContentLayout.setOnLongClickListener(longClickListener);
            		
            		oneMarkContentLayout.setVisibility(View.VISIBLE);
            	}
            }
            
            // Долгое нажатие на дочерних элементах передаётся от имени всей строки.
            final View.OnLongClickListener longClickListenerForIgnoreLayoutPressedEffect = new View.OnLongClickListener()
            {
				@Override
				public boolean onLongClick(View v) {
					if (longClickListener != null)
						return longClickListener.onLongClick(oneMarkContentLayout);
					else
						return false;
				}
            };
            
            // True for tab rows; combined with the load-more flag this gives the three row kinds.
            final boolean b_byLayTypeIsTab = mark.hasCategory;
            
            // Below, negative values select the inactive alarm icon and hide the reminder line,
            // zero or more select the active icon and show the line, positive values animate the
            // small alarm on ordinary rows, and exactly 1 shows the large alarm on tab rows.
            final int i_reminderState = mark.clockState();
            
            // Icon square side plus 5dp, set only when the image parts are shown; otherwise it
            // stays 0 and later only shifts the separator line.
            int ui_v_sizeLayoutToImage = 0;
            
            // Устанавливаем картинку для непустой строки.
            if ((holder.imageView != null) && (holder.imageLayout != null)){
            	// A load-more row hides every image part; unregistering the small alarm and, on a
            	// 0 return, zeroing pivot and rotation keeps a recycled view from staying tilted
            	// mid-animation.
            	if (b_byLayTypeIsMark){
            		holder.imageView.setVisibility(View.GONE);
            		
            		holder.imageLayout.setVisibility(View.GONE);
                	holder.favoriteImg.setVisibility(View.GONE);
                	holder.flagImg.setVisibility(View.GONE);
                	holder.alarmImg.setVisibility(View.GONE);
                	
                	if (IconAnimator.registerTarget(111, holder.alarmImg, false, "markInListAlarmImg", extra) == 0){
	                	holder.alarmImg.setPivotX(0);
	                	holder.alarmImg.setPivotY(0);	                	
	                	holder.alarmImg.setRotation(0);
                	}
            	}else{
	            	// Tabs get a folder background chosen by isHidden, other rows get their
	            	// background cleared so a recycled tab's folder does not remain.
	            	if (b_byLayTypeIsTab){
	            		String markImgString = "";
	            		
	            		if (mark.isHidden)
	            			markImgString = "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_up_new";
	            		else
	            			markImgString = "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_new";
	            		
	            		// Устанавливаем картинку для таба.
	            		WebCompat.setBackgroundCompat(holder.imageLayout, DrawableUtils.getDrawable(markImgString));
	            	}else
	            		WebCompat.setBackgroundCompat(holder.imageLayout, null);
	            		
            		// From getView this listener is the one that calls secondaryActionListener.
            		holder.imageLayout.setOnClickListener(primaryActionListener);
               	            		
            		// The load-more flag is already false here, so this branch is the tab case: it
            		// shows the mark's own icon and hides the status icons.
            		if (b_byLayTypeIsTab || b_byLayTypeIsMark){
            			holder.imageView.setImageDrawable(mark.iconDrawable());
            			
            			holder.favoriteImg.setVisibility(View.GONE);
            			holder.flagImg.setVisibility(View.GONE);
            			holder.alarmImg.setVisibility(View.GONE);
            			
            			// Останавливаем анимацию будильника.
                    	if (IconAnimator.registerTarget(111, holder.alarmImg, false, "markInListAlarmImg", extra) == 0){
    	                	holder.alarmImg.setPivotX(0);
    	                	holder.alarmImg.setPivotY(0);	                	
    	                	holder.alarmImg.setRotation(0);
                    	}
            		}else
            		{
	            		// Ordinary row: a Contact category takes its avatar from AvatarUtils, any
	            		// other category, including null, goes through IconLoader.
	            		Element objMark = mark.category;
	            		
	            		Drawable curImgDrawable = null;
	            		if ((objMark != null) && (objMark instanceof Contact))
	            			curImgDrawable = AvatarUtils.getAvatar((Contact)objMark, true);
    					else
    						curImgDrawable = IconLoader.getAvatar(objMark, true);
	            		holder.imageView.setImageDrawable(curImgDrawable);
	            		
	            		// A pending mark for this peer picks the plain star icon, otherwise the
	            		// "_standard" variant is used.
	            		boolean markIsForAsk = MarkManager.hasPendingMark(mark.peerId, mark.peerType);
	            		// Standard icon size; the three status icons are later sized to a third of
	            		// it, for example 48x48 gives 16x16.
	            		int width = DrawableUtils.getIconSize().width;
	            		int height = DrawableUtils.getIconSize().height;
	            		
	            		String iconString = String.format("@drawable;vmg_favorites_star%s", markIsForAsk ? "" : "_standard");
	            		Drawable dr = DrawableUtils.getDrawable(iconString);
	            		holder.favoriteImg.setImageDrawable(dr);
	            		
	            		// The flag icon name is derived from the mark status by MarkListView.
	            		iconString = String.format("@drawable;%s", MarkListView.getFlagDrawableName(mark.status, false));
	            		dr = DrawableUtils.getDrawable(iconString);
	            		holder.flagImg.setImageDrawable(dr);
	            		
	            		
	            		// Active alarm icon for a state of 0 or more, inactive icon for a negative
	            		// state.
	            		boolean b_isClockDrawable = i_reminderState >= 0;
	            		iconString = String.format("@drawable;vmg_alarm%s", b_isClockDrawable ? "" : "_inactive");
	            		
	            		
	            		// A positive state registers the small alarm for animation and starts it
	            		// only when registration returns a non-negative code; otherwise it is
	            		// unregistered and, on a 0 return, put back to an unrotated pose.
	            		if (i_reminderState > 0)
	                	{
	                		// Регистрируем элемент для анимации будильника.
	            			int i_res_a = IconAnimator.registerTarget(111, holder.alarmImg, true, "markInListAlarmImg", extra);
	                		
	                		// Успешная регистрация возвращает код >= 0.
	                		if (i_res_a >= 0){
	                        	BaseActivity.startAlarmAnimation(holder.alarmImg);
	                		}
	                	}else{
	                		// Останавливаем анимацию и возвращаем будильник в начальное положение.
	                		if (IconAnimator.registerTarget(111, holder.alarmImg, false, "markInListAlarmImg", extra) == 0){
	                			holder.alarmImg.setPivotX(0);
	    	                	holder.alarmImg.setPivotY(0);	                	
	    	                	holder.alarmImg.setRotation(0);
	                		}
	                	}
	                	
	            		// The icon name was chosen before registration, so both animation paths
	            		// set the same picture.
	            		dr = DrawableUtils.getDrawable(iconString);
	                	holder.alarmImg.setImageDrawable(dr);
	                	
	            		DrawableUtils.setViewSize(holder.favoriteImg, width / 3, height / 3);
						holder.favoriteImg.setVisibility(View.VISIBLE);
						
	            		DrawableUtils.setViewSize(holder.flagImg, width / 3, height / 3);
						holder.flagImg.setVisibility(View.VISIBLE);
						
						DrawableUtils.setViewSize(holder.alarmImg, width / 3, height / 3);
						holder.alarmImg.setVisibility(View.VISIBLE);
            		}
            		
            		holder.imageView.setOnClickListener(primaryActionListener);
            			
            		// Resizes the image layout to a square that fits the image diagonal and keeps
            		// its side plus 5dp for the separator indent.
            		ui_v_sizeLayoutToImage = sizeLayoutToImage(context, holder.imageLayout, holder.imageView) + TextStyleUtils.dpToPx(5, context);
		    		
					holder.imageView.setVisibility(View.VISIBLE);
            		
            		holder.imageLayout.setVisibility(View.VISIBLE);
            		
            		// Long presses on the picture report the content layout through the wrapper,
            		// and touches go to the shared touch listener.
            		if (longClickListener != null)
                	{
                		holder.imageLayout.setOnLongClickListener(longClickListenerForIgnoreLayoutPressedEffect);
		            	holder.imageView.setOnLongClickListener(longClickListenerForIgnoreLayoutPressedEffect);
                	}
                	
                	if (touchListener != null)
                	{
						holder.imageLayout.setOnTouchListener(touchListener);
		            	holder.imageView.setOnTouchListener(touchListener);
                	}
            	}
            }
            
            // Анимированный будильник показывается только у таба.
            if (holder.alarmAnimationImage != null){
	            // The large alarm is used only on tab rows; every other row kind unregisters it,
	            // resets it and hides it.
	            if (!b_byLayTypeIsMark && b_byLayTypeIsTab){
	            	holder.alarmAnimationImage.setOnClickListener(toMessageListener);
	            	
	            	// Only a state of exactly 1 shows it; any other tab state unregisters, resets
	            	// and hides it.
	            	if (i_reminderState == 1){
	            		// Регистрируем анимируемый объект.
	            		int i_res_a = IconAnimator.registerTarget(111, holder.alarmAnimationImage, true, "markInListAlarm", extra);
	            		if (i_res_a >= 0){
	            			// A positive code sets the drawable and realigns it under the picture;
	            			// a code of 0 skips both and only makes it visible.
	            			if (i_res_a > 0){
		            			// Inside this branch the tab flag is true, so the scale written
		            			// into the drawable name is 3.
		            			String alarmClockIconString = String.format("@drawable;vmg_clock_color_scale=%sf", (b_byLayTypeIsTab ? 3.f : 2.625f));
		            			Drawable alarmClockDrawable = DrawableUtils.getDrawable(alarmClockIconString);
		            			holder.alarmAnimationImage.setImageDrawable(alarmClockDrawable);
		            			
		            			// Выравниваем будильник относительно картинки строки.
		            			alignToAnchor(holder.alarmAnimationImage, holder.imageView);	            			
	            			}
	            			
	            			holder.alarmAnimationImage.setVisibility(View.VISIBLE);
	            		}
	            	}else{
	            		// Останавливаем анимацию.
		            	if (IconAnimator.registerTarget(111, holder.alarmAnimationImage, false, "markInListAlarm", extra) == 0){
		                	holder.alarmAnimationImage.setPivotX(0);
		                	holder.alarmAnimationImage.setPivotY(0);	                	
		                	holder.alarmAnimationImage.setRotation(0);
		            	}
		            	
		            	holder.alarmAnimationImage.setVisibility(View.GONE);
	            	}
		            
		            if (longClickListener != null)
		            	holder.alarmAnimationImage.setOnLongClickListener(longClickListenerForIgnoreLayoutPressedEffect);
			            
		            if (touchListener != null)
		            	holder.alarmAnimationImage.setOnTouchListener(touchListener);	            
	            }else{
	            	// Останавливаем анимацию.
	            	if (IconAnimator.registerTarget(111, holder.alarmAnimationImage, false, "markInListAlarm", extra) == 0){
	                	holder.alarmAnimationImage.setPivotX(0);
	                	holder.alarmAnimationImage.setPivotY(0);	                	
	                	holder.alarmAnimationImage.setRotation(0);
	            	}
	            	
	            	holder.alarmAnimationImage.setVisibility(View.GONE);
	            }
            }

            // One date size serves both date fields and the reminder text.
            final float markInListDateSize = FontSettingsController.getMessagesDateSize();
            
        	// useBottomDate chooses which date field can show; the other is always hidden, and tab
        	// and load-more rows show neither.
        	if (useBottomDate){
        		if (holder.dateBottomText != null){
		            if (b_byLayTypeIsMark){
		            	holder.dateBottomText.setVisibility(View.GONE);
		            }else{
		            	holder.dateBottomText.setOnClickListener(toMessageListener);
			            	            
			            if (!b_byLayTypeIsTab)
			            {
			            	TextStyleUtils.applyTextStyle(holder.dateBottomText, context, markInListDateSize);
			            	holder.dateBottomText.setText(mark.dateText());
		            		
		            		if (bHasElegantText && SessionManager.isSdkAtLeast(21))
			            		holder.dateBottomText.setElegantTextHeight(true);
		            		
			            	holder.dateBottomText.setVisibility(View.VISIBLE);
			            }else{
			            	holder.dateBottomText.setVisibility(View.GONE);
			            }
		            }
        		}
	            
	            if (holder.dateTopText != null)
        			holder.dateTopText.setVisibility(View.GONE);
        	}else{
        		if (holder.dateTopText != null){
	        		if (b_byLayTypeIsMark){
	        			holder.dateTopText.setVisibility(View.GONE);
	        		}else{
	        			holder.dateTopText.setOnClickListener(toMessageListener);

		            	if (!b_byLayTypeIsTab){
		            		TextStyleUtils.applyTextStyle(holder.dateTopText, context, markInListDateSize);
		            		holder.dateTopText.setText(mark.dateText());
		            		
		            		if (bHasElegantText && SessionManager.isSdkAtLeast(21))
	        					holder.dateTopText.setElegantTextHeight(true);
		            		
		            		holder.dateTopText.setVisibility(View.VISIBLE);
		            	}else{
		            		holder.dateTopText.setVisibility(View.GONE);
		            	}
	        		}
        		}
        		
        		if (holder.dateBottomText != null)
        			holder.dateBottomText.setVisibility(View.GONE);
        	}
            
            // These three flags record which text lines are shown; the alignment pass at the end
            // collects and measures only those views.
            boolean textViewIsVisible = false;
            if (holder.titleText != null)
            {
            	if (b_byLayTypeIsMark){
            		holder.titleText.setVisibility(View.GONE);
            	}else{
	            	TextStyleUtils.applyTypeface(holder.titleText, context);
	            	TextStyleUtils.setViewTextSize(holder.titleText, FontSettingsController.getContactsUserNameSize());
	            	// White text for marks with isHidden set, black otherwise.
	            	holder.titleText.setTextColor(mark.isHidden ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000"));
	            	holder.titleText.setTypeface(holder.titleText.getTypeface(), Typeface.BOLD);	            	
	            	
	            	holder.titleText.setSingleLine(true);
	            	holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
	            	
	            	// Line height handed to buildText is 1.1 times the name font size in pixels,
	            	// for example 20px gives 22.
	            	float textHeight = 1.1f * (TextStyleUtils.toPx(FontSettingsController.getContactsUserNameSize(), context));
	    	    	holder.titleText.setText(mark.buildText(textHeight, holder.titleText.getTextSize(), holder.titleText.getPaint()));
	    	    	
	            	holder.titleText.setOnClickListener(toMessageListener);
		            
		            if (longClickListener != null)
		            	holder.titleText.setOnLongClickListener(longClickListenerForIgnoreLayoutPressedEffect);
		            
		            if (touchListener != null)
		            	holder.titleText.setOnTouchListener(touchListener);
		            
		            if (bHasElegantText && SessionManager.isSdkAtLeast(21))
        				holder.titleText.setElegantTextHeight(true);
		            
		            holder.titleText.setVisibility(View.VISIBLE);
		            
		            textViewIsVisible = true;
            	}
            }else{
            	textViewIsVisible = false;
            }
            
            boolean elementViewIsVisible = false;
            if (holder.elementText != null)
            {
            	if (b_byLayTypeIsMark){
            		holder.elementText.setVisibility(View.GONE);
            	}else{	
            		holder.elementText.setOnClickListener(toMessageListener);
            		
            		TextStyleUtils.applyTypeface(holder.elementText, context);
	            	TextStyleUtils.setViewTextSize(holder.elementText, FontSettingsController.getContactsOrgNameSize());
	            	holder.elementText.setTextColor(mark.isHidden ? Color.parseColor("#FFFFFF") : Color.parseColor("#767676"));
	            	
	            	holder.elementText.setEllipsize(TextUtils.TruncateAt.END);
	            	
	            	// The text is set only when the mark has a category.
	            	if (mark.category != null)
	            	{
		            	String elString = mark.categoryPathText();
		            	
		            	holder.elementText.setText(elString);
	            	}
	            	
	            	holder.elementText.setOnClickListener(toMessageListener);
	            	
		            if (longClickListener != null)
		            	holder.elementText.setOnLongClickListener(longClickListenerForIgnoreLayoutPressedEffect);
		            
		            if (touchListener != null)
		            	holder.elementText.setOnTouchListener(touchListener);
		            
		            if (bHasElegantText && SessionManager.isSdkAtLeast(21))
        				holder.elementText.setElegantTextHeight(true);
	            	
		            holder.elementText.setVisibility(View.VISIBLE);
		            
		            elementViewIsVisible = true;
            	}
            }else{
            	elementViewIsVisible = false;
            }
            
            boolean reminderViewIsVisible = false;
            if (holder.reminderLayout != null)
            {	
            	if (b_byLayTypeIsMark){
            		holder.reminderLayout.setVisibility(View.GONE);
            	}else{	
		            holder.reminderLayout.setOnClickListener(toMessageListener);
		            
		            // Tabs never show the reminder line; other rows show it when the state is 0 or
		            // more.
		            if (b_byLayTypeIsTab){
		            	holder.reminderLayout.setVisibility(View.GONE);
		            }else{	            	
		            	reminderViewIsVisible = (i_reminderState >= 0);
		            	if (reminderViewIsVisible)
		            	{
			            	// Устанавливаем картинку для напоминания.
			            	if (holder.reminderImg != null)
			            	{
			            		// The reminder icon is loaded at a scale given inside the drawable
			            		// name string.
			            		String reminderDrawableName = "$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color";
			            		Drawable dr = DrawableUtils.getDrawable(reminderDrawableName);
			            		
			            		holder.reminderImg.setImageDrawable(dr);
			            		
			            		if (longClickListener != null)
			            			holder.reminderImg.setOnLongClickListener(longClickListenerForIgnoreLayoutPressedEffect);
					            
					            if (touchListener != null)
					            	holder.reminderImg.setOnTouchListener(touchListener);
			            	}
			            	
			            	if (holder.reminderText != null)
			            	{
				   		    	// Устанавливаем размер шрифта для текста.
				            	TextStyleUtils.applyTextStyle(holder.reminderText, context, markInListDateSize);
			
				            	holder.reminderText.setText(mark.reminderText());
				            	
				            	if (bHasElegantText && SessionManager.isSdkAtLeast(21))
                    				holder.reminderText.setElegantTextHeight(true);
				            	
				            	if (longClickListener != null)
			            			holder.reminderText.setOnLongClickListener(longClickListenerForIgnoreLayoutPressedEffect);
					            
					            if (touchListener != null)
					            	holder.reminderText.setOnTouchListener(touchListener);
			            	}
		            	}
		            	
		            	// Visibility follows the state check, so a recycled row without a reminder
		            	// hides the line.
		            	holder.reminderLayout.setVisibility(reminderViewIsVisible ? View.VISIBLE : View.GONE);
		            }
		            
		            if (longClickListener != null)
		            	holder.reminderLayout.setOnLongClickListener(longClickListenerForIgnoreLayoutPressedEffect);
		            
		            if (touchListener != null)
		            	holder.reminderLayout.setOnTouchListener(touchListener);
            	}
            }else{
            	reminderViewIsVisible = false;
            }
            
            // Кнопка меню
            if (holder.menuBtn != null){
            	if (b_byLayTypeIsMark){
            		holder.menuBtn.setVisibility(View.GONE);
            	}else{
		        	Drawable menuImgDrawable = DrawableUtils.getDrawable("@drawable;vmg_message_menu");
		        	holder.menuBtn.setImageDrawable(menuImgDrawable);	
		        	
		        	holder.menuBtn.setTag(mark); 
		        	
		        	if (holder != null)
		        		holder.menuBtn.setOnClickListener(menuClickListener);
		        	
		        	// У раскрытого таба кнопка скрыта, но место под неё остаётся.
		        	boolean menuIsInvisible = (mark.hasCategory && mark.isHidden);
		        	
		        	holder.menuBtn.setVisibility(menuIsInvisible ? View.INVISIBLE : View.VISIBLE);			        	
            	}
            }
            
            // Область кнопки меню, назначение обработчика
            if ((menuClickListener != null) && (holder.menuBtnLayout != null)) 
            {       	            	
            	holder.menuBtnLayout.setVisibility(b_byLayTypeIsMark ? View.GONE : View.VISIBLE);
				holder.menuBtnLayout.setTag(mark); 
				holder.menuBtnLayout.setOnClickListener(menuClickListener);
            }
          	            
            // Обработчик перехода для целой строки
            if (holder.totalLayout != null) 
            { 
            	// The typeface is applied to the whole row container, and the row click and
            	// background colour apply to it in all three row kinds.
            	TextStyleUtils.applyTypeface(holder.totalLayout, context);

            	holder.totalLayout.setOnClickListener(toMessageListener);
            	holder.totalLayout.setBackgroundColor(byLayColorIntgr);
            }
            
			// Управление видимостью полос внизу строки
            if (holder.bottomLineLayout != null){
            	if (b_byLayTypeIsMark){
            		holder.bottomLineLayout.setVisibility(View.GONE);
            	}else{
	            	// В конце списка и у раскрытого элемента полосу не рисуем.
	            	boolean b_v1 = !mark.isHidden && (position != count - 1);
	            	
	            	// У таба полоса видна, только если следующий элемент тоже таб.
	            	if (b_byLayTypeIsTab)
	            		if (b_v1 && (position < count - 1))
            			{
	            			SearchItem nextMark = marks.get(position + 1);
	                		if (nextMark != null)
	                			b_v1 = nextMark.hasCategory;
            			}
	            	
	        		// The left indent is the icon square side plus 5dp plus this 5dp, so the line
	        		// starts to the right of the picture.
	        		int i_v1 = TextStyleUtils.dpToPx(5, context);	
	            	
	        		// Сдвигаем отчёркивание с учётом ширины картинки строки.
	        		holder.bottomLineLayout.setPadding(ui_v_sizeLayoutToImage + i_v1, 0, 0, 0);
	            	
	            	// INVISIBLE instead of GONE keeps the line's space, so row height does not
	            	// change with the separator.
	            	holder.bottomLineLayout.setVisibility(b_v1 ? View.VISIBLE : View.INVISIBLE);
	            	
	            	if (b_v1){
		            	// Цвета полос зависят от того, таб это или нет.
		            	if (holder.bottomLineTop != null)
		        			holder.bottomLineTop.setBackgroundColor(Color.parseColor((b_byLayTypeIsTab ? "#F3F4F7" : "#DEE5EB"))); 
		        		if (holder.bottomLineBottom != null)
		        			holder.bottomLineBottom.setBackgroundColor(Color.parseColor((!b_byLayTypeIsTab ? "#D3D7DD" : "#F3F4F7")));
	            	}
            	}
            }
            
            // Прокрутка строки с элементом.
            if (holder.elementScrollView != null)
            {
            	holder.elementScrollView.setVisibility(b_byLayTypeIsMark ? View.GONE : View.VISIBLE); 
            	holder.elementScrollView.setOnClickListener(toMessageListener); 
            }
            
            // Выравниваем видимые строки текста по вертикали (API 21+, elegantTextHeight).
            if (bHasElegantText && SessionManager.isSdkAtLeast(21) && (holder.allTextParentLayout != null))
	        {
            	ArrayList<TextView> textViewsList = new ArrayList<TextView>();
            	if (textViewIsVisible){
	            	textViewsList.add(holder.titleText);
		    	}
            	if (elementViewIsVisible){
		    		textViewsList.add(holder.elementText);
            	}
	    		if (reminderViewIsVisible){		    		
	    			textViewsList.add(holder.reminderText);	
	    		}
			    														
	    		if (textViewsList.size() > 0)
	    		{
	    			int i_sizeForAll = textViewsList.size();
	    			
	    			int[] tViewSpcs = new int[i_sizeForAll];
		    		int[] tViewTops = new int[i_sizeForAll];
		    		
		    		// Width limit for measuring; a Context that is not an Activity gives 0, which
		    		// measures each view with AT_MOST 0.
		    		int displayWidth = context instanceof Activity ? ScreenUtils.getActivityDisplaySize((Activity)context).x : 0;
		    		int allLinesHeight = 0;
		    		
		    		for (int i=0; i < textViewsList.size(); i++){
		    			TextView itemView = (TextView)textViewsList.get(i);
		    			
		    			// Height is left unspecified so each view reports its natural height.
		    			itemView.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	        			
		    			int itemLineHeight = itemView.getMeasuredHeight();
		    			// The baseline is stored as the top part and the height below the baseline
		    			// as the spacing of each line.
		    			tViewTops[i] = itemView.getBaseline();
		    			tViewSpcs[i] = itemLineHeight - tViewTops[i];
		    			
		    			// Each view adds its height minus twice its below-baseline part.
		    			allLinesHeight += itemLineHeight - 2 * tViewSpcs[i];
		    		}
		    					    		
		    		holder.allTextParentLayout.measure(-2, -2);
					// At least the icon height, so text is centred against the picture even when
					// the text block is shorter.
					int oneMarkAllTextLayoutViewHeight = Math.max(holder.allTextParentLayout.getMeasuredHeight(), DrawableUtils.getIconSize().height);
		        	
		        	// Смещаем видимые строки.
		    		float shiftY = 0;
					
					// One line: with a 60px area, line height 20 and baseline 16, spacing is 4 and
					// the lines total 12, so the parent moves down (60 - (12 + 8)) / 2 = 20px.
					if (textViewsList.size() == 1)
					{
						shiftY = (oneMarkAllTextLayoutViewHeight - (allLinesHeight + 2 * tViewSpcs[0])) * 0.5f;
			    		
			        	((View)textViewsList.get(0).getParent()).setTranslationY(shiftY);
					}
					else if (textViewsList.size() == 2)
					{
						// Two lines: spacing 4 and 4 gives linesH 8 and useSpc 6, so the second
						// line's grandparent moves up 2px and the first line's parent moves by the
						// centring shift minus 4.
						int linesH = tViewSpcs[0] + tViewSpcs[1];
						int useSpc = linesH * 3 / 4;
						if (useSpc < tViewSpcs[0])
							useSpc = tViewSpcs[0];
						
			        	((View)textViewsList.get(1).getParent().getParent()).setTranslationY(useSpc - linesH);
			        	
						shiftY = (oneMarkAllTextLayoutViewHeight - allLinesHeight - useSpc) * 0.5f;
			        	((View)textViewsList.get(0).getParent()).setTranslationY(shiftY - tViewSpcs[0] * 1.0f);
					}
					else if (textViewsList.size() == 3)
					{
						// Three lines: both gaps use three quarters of the larger spacing pair,
						// and the first line is centred with two such gaps taken out of the area.
						int firstLinesH = tViewSpcs[0] + tViewSpcs[1];
						int secondLinesH = tViewSpcs[1] + tViewSpcs[2];
						int useSpc = Math.max(firstLinesH, secondLinesH) * 3 / 4;
						
			        	((View)textViewsList.get(1).getParent().getParent()).setTranslationY(useSpc - firstLinesH);
			        	((View)textViewsList.get(2).getParent().getParent()).setTranslationY(useSpc - secondLinesH);
			        	
						shiftY = (oneMarkAllTextLayoutViewHeight - allLinesHeight - useSpc * 2) * 0.5f;
			        	((View)textViewsList.get(0).getParent()).setTranslationY(shiftY - tViewSpcs[0] * 1.0f);
					}
	    		}
	    	}
            
            SessionManager.logEvent("MLAFVFM", "fillViewForMark<");
		}
	}
	
	/**
	 * Looks up each holder field by id in an inflated row; returns null for a null view, and a
	 * field stays null when its id is absent.
	 */
	public static MarkViewHolder createViewHolder(View markView)
	{
		if (markView == null)
			return null;
		
    	MarkViewHolder res = new MarkViewHolder();
    	
    	res.actionTextLayout = (LinearLayout) markView.findViewById(R.id.oneMarkActionTextLayout); 
        res.actionTextView = (TextView)markView.findViewById(R.id.oneMarkActionTextView); 
        
        res.dateTopText = (TextView)markView.findViewById(R.id.oneMarkDateModTextTop);
        res.dateBottomText = (TextView)markView.findViewById(R.id.oneMarkDateModTextBottom);
        res.reminderText = (TextView)markView.findViewById(R.id.oneMarkReminderText);	
        
        res.imageView = (ImageView)markView.findViewById(R.id.oneMarkImageView);
        res.favoriteImg = (ImageView)markView.findViewById(R.id.oneMarkFavoriteImg);
        res.flagImg =  (ImageView)markView.findViewById(R.id.oneMarkFlagImg);
        res.alarmImg = (ImageView)markView.findViewById(R.id.oneMarkAlarmImg);
        
        res.alarmAnimationImage = (ImageView)markView.findViewById(R.id.oneMarkAlarmAnimationImage);
        
        res.reminderImg = (ImageView)markView.findViewById(R.id.oneMarkReminderImg);
        res.reminderLayout = (LinearLayout)markView.findViewById(R.id.oneMarkReminderLayout);
        res.titleText = (TextView)markView.findViewById(R.id.oneMarkTextView);
        res.elementText = (TextView)markView.findViewById(R.id.oneMarkElementTextView);
		
		res.menuBtnLayout = (RelativeLayout) markView.findViewById(R.id.oneMarkMenuBtnLayout); 
		res.menuBtn = (ImageView)markView.findViewById(R.id.oneMarkMenuBtn);
		res.totalLayout = (LinearLayout)markView.findViewById(R.id.oneMarkTotalLayout);
        res.contentLayout = (LinearLayout)markView.findViewById(R.id.oneMarkContentLayout);
        
        res.imageLayout = (RelativeLayout) markView.findViewById(R.id.oneMarkImageRelativeLay);
        res.elementScrollView = (HorizontalScrollView)markView.findViewById(R.id.oneMarkElementScrollView);
        
        res.bottomLineLayout = (LinearLayout) markView.findViewById(R.id.oneMarkBottomLineLayout); 
        res.bottomLineTop = (ImageView) markView.findViewById(R.id.oneMarkBottomLineTopColor);
		res.bottomLineBottom = (ImageView) markView.findViewById(R.id.oneMarkBottomLineBottomColor);
		
		res.allTextParentLayout = (RelativeLayout)markView.findViewById(R.id.oneMarkAllTextParentLayout);
    	
		return res;
	}
	
	/**
	 * Sets top-left margins on viewForAlign so it is centred horizontally on the anchor with its
	 * bottom edge level with the anchor's; for example a 48x48 anchor and 24x24 view give margins
	 * 12 and 24. Its layout params must be RelativeLayout.LayoutParams or the cast fails.
	 */
	public static void alignToAnchor(ImageView viewForAlign, ImageView anchor)
	{
		if ((viewForAlign != null) && (anchor != null))
		{
			anchor.measure(-2, -2);	        			
			int imageFrameSize = anchor.getMeasuredHeight();
			int anchorFrameSizeWidth = anchor.getMeasuredWidth();
			
			viewForAlign.measure(-2, -2);
			int supportFrameSizeHeightYStyle = viewForAlign.getMeasuredHeight();
			// По горизонтали по центру картинки, по вертикали прижимаем к её нижнему краю.
			int accruedFrameSizeLeftMargin = (anchorFrameSizeWidth - viewForAlign.getMeasuredWidth()) / 2;
			int accruedFrameSizeTopMargin = imageFrameSize - supportFrameSizeHeightYStyle;
			
			RelativeLayout.LayoutParams lip = (RelativeLayout.LayoutParams)viewForAlign.getLayoutParams();
			lip.setMargins(accruedFrameSizeLeftMargin, accruedFrameSizeTopMargin, 0, 0);
			viewForAlign.setLayoutParams(lip);
		}
	}
	
	
	/**
	 * Makes the layout a square large enough to hold the image's diagonal and returns that side,
	 * or 0 when either view is null.
	 */
	public static int sizeLayoutToImage(Context activeContext, RelativeLayout layoutTotal, ImageView imageForDimension)
	{
		int ui_res = 0;
		
		if ((layoutTotal != null) && (imageForDimension != null))
		{
			ViewGroup.LayoutParams parentLp = layoutTotal.getLayoutParams();
			
			imageForDimension.measure(-2, -2);
			int measuredHeight = imageForDimension.getMeasuredHeight();
			int measuredWidth = imageForDimension.getMeasuredWidth();
			
			TextStyleUtils.dpToPx((float)5, activeContext);
        	
			// Сторона квадрата, в который помещается диагональ картинки.
        	int sizeForEach = ((int)(Math.sqrt(measuredHeight * measuredHeight + measuredWidth * measuredWidth) * 0.5) + 1) * 2;
        	ui_res = sizeForEach;
        	
        	parentLp.height = sizeForEach;
        	parentLp.width = sizeForEach;
        	
        	layoutTotal.setLayoutParams(parentLp);
		}
		
		return ui_res;
	}    
    
	/**
	 * Returning false makes the list ask isEnabled for each position instead of treating every row
	 * as enabled.
	 */
	@Override
	public boolean areAllItemsEnabled()
    {
    	return false;
    }
    
    /**
     * API 21 check that gates elegant text height and the text alignment pass.
     */
    private boolean supportsElegantContent()
    {
    	return SessionManager.isSdkAtLeast(21);
    }
    
	@Override
	public int getCount()
	{
		return marks.size();
	}

	@Override
	public Object getItem(int position)
	{
		return marks.get(position);
	}
	
	/**
	 * Empty string for a null element, otherwise the element's own title.
	 */
	public static String getMarkTitle(Element mark)
	{
		if (mark == null)
			return "";
		
		return mark.getTitle();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final SearchItem mark = (SearchItem) this.getItem(position);
		// A null item returns convertView unchanged, which is null when nothing is being recycled.
		if (mark == null) return convertView;
		
		View markView = convertView;
		// Only freshly inflated rows get a new holder; recycled views reuse the holder kept in
		// their tag.
		if (convertView == null)
		{            
	    	markView = BaseActivity.getInflater(context).inflate(R.layout.one_mark_row_layout, parent, false);
	    	
	    	MarkViewHolder holder = createViewHolder(markView);
	    	
	    	markView.setTag(holder); 
        }
		
		final MarkViewHolder holder = (MarkViewHolder)markView.getTag();
		
		// New listeners are built on every bind and capture this row's mark, so a recycled view
		// always reports its current item.
		View.OnClickListener toMessageListener = new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				if (primaryActionListener != null)
					primaryActionListener.onMarkSelected(mark);
			}
			
		};	    	
		
		View.OnClickListener menuClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				if (secondaryActionListener != null)
					secondaryActionListener.onMarkSelected(mark);
			}
			
		};	    	
		
		// Argument order: toMessageListener is the row and text handler, menuClickListener fills
		// the primaryActionListener slot for image taps, and the itemClickListener field fills the
		// menuClickListener slot.
		fillViewForMark(context, mark, holder, position, this.getCount(), marks, toMessageListener, menuClickListener, touchListener, dragListener, longClickListener, itemClickListener, extra, useBottomDate, supportsElegantContent());
		
		return markView;
	}

}
